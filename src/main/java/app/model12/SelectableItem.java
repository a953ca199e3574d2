/*
 * Extends KeyValue with a selected flag that starts false and is read and written through
 * isSelected and setSelected.
 */
package app.model12;

import app.model6.KeyValue;

public class SelectableItem extends KeyValue {

    public boolean selected = false;

    public SelectableItem() {
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
