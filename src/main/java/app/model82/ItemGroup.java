/*
 * Labelled group of TaskRecord items that also carries StateHolder's count and enabled flag.
 */
package app.model82;

import java.util.ArrayList;

/**
 * 存储一组任务的实体类
 *
 */
public class ItemGroup extends StateHolder {

    public String label;

    /**
     * Null until setItems runs; the setter stores the given list itself and the getter returns it
     * as is.
     */
    public ArrayList<TaskRecord> items;

    public ArrayList<TaskRecord> getItems() {
        return items;
    }

    public String getLabel() {
        return label;
    }

    public void setItems(ArrayList<TaskRecord> items) {
        this.items = items;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
