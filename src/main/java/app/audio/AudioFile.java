package app.audio;

/**
 * One uploaded audio file in the short list (parseAudioListResult).
 */
public class AudioFile {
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

    // AudioListUtil drops deleted files from the cached list by the names the delete call sent,
    // which are the encoded names (as FileItem.getPath gives for videos).
    public String getOriginName() {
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
