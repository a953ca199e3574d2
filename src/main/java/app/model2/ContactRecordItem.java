package app.model2;

public class ContactRecordItem extends RecordItem {
    public String label;
    public String value;
    public String category;
    public String note;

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
}
