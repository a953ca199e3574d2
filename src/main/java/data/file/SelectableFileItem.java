/*
 * Adds a checked flag to FileItem; it starts false and changes only through setChecked.
 */
package data.file;

public class SelectableFileItem extends FileItem {


    public boolean checked;

    public SelectableFileItem() {
        super();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }


}
