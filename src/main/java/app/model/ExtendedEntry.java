/*
 * Extends BaseEntry with four text fields: category, heading, note and summary. The fields are
 * public, so direct writes bypass the setters, which only assign.
 */
package app.model;

public class ExtendedEntry extends BaseEntry {
    public String category;
    public String heading;
    public String note;
    public String summary;

    public String getCategory() {
        return category;
    }

    public String getHeading() {
        return heading;
    }

    public String getNote() {
        return note;
    }

    public String getSummary() {
        return summary;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
