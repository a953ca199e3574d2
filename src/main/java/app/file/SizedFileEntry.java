/*
 * Adds integer width and height to FileEntry, with no units or checks, through public fields and
 * plain accessors.
 */
package app.file;

public class SizedFileEntry extends FileEntry {
    public int width;
    public int height;

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight (int height) {
        this.height = height;
    }

    public void setWidth (int width) {
        this.width = width;
    }
}
