/*
 * Extends RecordItem with contact fields (label, value, category, note) and picture fields (file
 * name, size, album). The two names of a picture sit in different fields: setEncodeName writes the
 * inherited name, and setOriginalName writes fileName. album has a getter but no setter in this
 * class, so it stays null unless assigned directly.
 */
package app.model2;

public class ContactRecordItem extends RecordItem {
    public String label;
    public String value;
    public String category;
    public String note;
    /**
     * A cloud picture (parsePicItem): name is its encoded name, fileName the original one. album
     * has no key in the list reply.
     */
    public String fileName;
    /**
     * A long, so sizes beyond the int range fit.
     */
    public long size;
    public String album;

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public String getCategory() {
        return category;
    }

    public String getNote() {
        return note;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getFileName() {
        return fileName;
    }

    public long getSize() {
        return size;
    }

    public String getAlbum() {
        return album;
    }

    /**
     * Writes RecordItem's name, so getName returns the encoded name afterwards.
     */
    public void setEncodeName(String encodeName) {
        this.name = encodeName;
    }

    public void setOriginalName(String originalName) {
        this.fileName = originalName;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
