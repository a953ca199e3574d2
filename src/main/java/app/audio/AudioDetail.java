package app.audio;

/**
 * One cloud audio file. CloudAudioListActivity shows getWeek as the name and getSize as the
 * duration; getAudioPath (the encoded name) is its paging cursor and delete key.
 */
public class AudioDetail {
    public String relativePath;
    public long length;
    public String encodeName;
    public String originalName;
    public String uploadTime;
    public String lastModified;
    public long duration;

    public String getRemoteName() {
        return relativePath;
    }

    public long getFileLength() {
        return length;
    }

    public String getAudioPath() {
        return encodeName;
    }

    public String getWeek() {
        return originalName;
    }

    public String getDate() {
        return uploadTime;
    }

    public String getFileName() {
        return lastModified;
    }

    public long getSize() {
        return duration;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public void setFileLength(long length) {
        this.length = length;
    }

    public void setEncodeName(String encodeName) {
        this.encodeName = encodeName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public void setUploadTime(String uploadTime) {
        this.uploadTime = uploadTime;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
