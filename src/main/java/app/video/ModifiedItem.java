package app.video;

/**
 * One cloud video. relativePath and thumbRelativePath follow the file server's download address.
 * CloudVideoActivity pages, deletes and selects by getFileOrigName and names the local file by
 * getFileEncodeName, so the first gives the encoded name and the second the original name.
 */
public class ModifiedItem {
    public String relativePath;
    public String thumbRelativePath;
    public long size;
    public String encodeName;
    public String originalName;
    public String lastModified;
    public String uploadTime;
    public long duration;

    public String getVideoPath() {
        return relativePath;
    }

    public String getThumbPath() {
        return thumbRelativePath;
    }

    public long getSize() {
        return size;
    }

    public String getFileOrigName() {
        return encodeName;
    }

    public String getFileEncodeName() {
        return originalName;
    }

    public String getModDatetime() {
        return lastModified;
    }

    public String getUploadDatetime() {
        return uploadTime;
    }

    public long getDuration() {
        return duration;
    }

    // ListSorter.sortByModified orders by this value, newest first, as the server pages.
    public String getValue() {
        return uploadTime;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public void setThumbRelativePath(String thumbRelativePath) {
        this.thumbRelativePath = thumbRelativePath;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setEncodeName(String encodeName) {
        this.encodeName = encodeName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public void setUploadTime(String uploadTime) {
        this.uploadTime = uploadTime;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
