/*
 * Holds a path, title and size, each exposed both as a public field and through plain accessors
 * that add no logic.
 */
package app.model;

public class BaseEntry {
    public String path;
    public String title;
    public long size;

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public long getSize() {
        return size;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
