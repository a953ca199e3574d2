/*
 * Pairs a count with a list of ExtendedEntry items; the setters never sync count with
 * items.size().
 */
package app.model;

import app.model6.KeyValue;

import java.util.List;

public class ItemPage extends KeyValue {
    public int count;
    public List<ExtendedEntry> items;

    public List<ExtendedEntry> getItems() {
        return items;
    }

    public int getCount() {
        return count;
    }

    public void setItems(List<ExtendedEntry> items) {
        this.items = items;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
