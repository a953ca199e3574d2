package app.video;

/**
 * One uploaded video in the short list (parseVideoListResult).
 */
public class FileItem {
    public String encodeName;
    public String originalName;
    public long size;

    public long getSize() {
        return size;
    }

    public long getLength() {
        return size;
    }

    public String getFileOriginalName() {
        return originalName;
    }

    public String getPath() {
        return encodeName;
    }

    public void setEncodeName(String encodeName) {
        this.encodeName = encodeName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
