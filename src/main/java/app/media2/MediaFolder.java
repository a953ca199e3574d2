/*
 * Holds a named group of MediaItem entries at a path, plus selected and expanded flags that start
 * false.
 */
package app.media2;

import java.util.ArrayList;

public class MediaFolder {
    public ArrayList<MediaItem> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setItems(ArrayList<MediaItem> items) {
        this.items = items;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String name;
    public String path;
    /**
     * Null until setItems runs. getItems returns this same list, so edits to it change the folder.
     */
    public ArrayList<MediaItem> items;
    public boolean selected=false;
    public boolean expanded=false;
}
