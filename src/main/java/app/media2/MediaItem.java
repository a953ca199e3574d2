/*
 * Plain data holder for one media entry's file details, tag text, size, duration, status and two
 * flags. Every accessor reads or writes its public field directly, without checks or conversion,
 * so direct field access and the accessors share one state.
 */
package app.media2;

public class MediaItem {
    public int getStatus() {
        return status;
    }

    public long getDuration() {
        return duration;
    }

    public String getAlbum() {
        return album;
    }

    public long getSize() {
        return size;
    }

    public String getExtension() {
        return extension;
    }

    public String getArtist() {
        return artist;
    }

    public String getTitle() {
        return title;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getPath() {
        return path;
    }

    public boolean isFolder() {
        return folder;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String path;
    public String mimeType;
    public String title;
    public String artist;
    public String extension;
    public long size;
    public String album;
    public long duration;
    /**
     * No status values are defined here; the code that writes this field sets their meaning.
     */
    public int status;
    public boolean folder;
    /**
     * Set to false explicitly, which matches the Java default. Strings start null and numbers
     * start at 0 until set.
     */
    public boolean checked=false;
}
