/*
 * A plain data holder for a file's label, list position and path, stored exactly as set with no
 * checks.
 */
package data.file;

public class FileItem {

    public String label;
    public int position;
    public String path;

    public String getPath() {
        return path;
    }

    public int getPosition() {
        return position;
    }

    public String getLabel() {
        return label;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPosition(int position) {
        this.position = position;
    }

}
