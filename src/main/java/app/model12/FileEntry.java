/*
 * Plain data holder for one file row: name, date text, thumbnail, path, size, MIME type and
 * progress, each with a getter and setter. Nothing is checked or derived; strings start null and
 * numbers start 0 until set.
 */
package app.model12;

public class FileEntry {

    public String name;
    public String date;
    public String thumbnail;
    public String path;
    public int size;
    public String mimeType;
    public int progress;

    public FileEntry() {
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getPath() {
        return path;
    }

    public int getSize() {
        return size;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

}
