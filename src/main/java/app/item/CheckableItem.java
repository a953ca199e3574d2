/*
 * Adds a public checked flag, with getter and setter, to MediaItem; it starts false.
 */
package app.item;

import app.model10.MediaItem;

public class CheckableItem extends MediaItem {
    //是否被选中
    public boolean checked;

    public CheckableItem() {
        super();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
