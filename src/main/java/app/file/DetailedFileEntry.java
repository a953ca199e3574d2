/*
 * Adds to FileEntry a description and a long timestamp, held in public fields with plain getters
 * and setters.
 */
package app.file;

public class DetailedFileEntry extends FileEntry {
    public String description;
    public long timestamp;

    public String getDescription() {
        return description;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setDescription (String description) {
        this.description = description;
    }

    public void setTimestamp (long timestamp) {
        this.timestamp = timestamp;
    }
}
