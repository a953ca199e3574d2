/*
 * Plain data holder for a media entry's descriptive text, its cover reference and a count, with a
 * getter and a setter for each public field.
 */
package app.model6;

public class MediaItem {
    /**
     * The fields are public, so code can bypass the setters; the accessors add no checks or
     * conversion.
     */
    public String name;
    public String title;
    public String tag;
    public String cover;
    public String author;
    public String summary;
    public String note;
    /**
     * Boxed, so it stays null until setCount runs, and unboxing that null into an int throws
     * NullPointerException.
     */
    public Integer count;
    public String category;

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getTag() {
        return tag;
    }

    public String getAuthor() {
        return author;
    }

    public String getSummary() {
        return summary;
    }

    public String getNote() {
        return note;
    }

    public String getCategory() {
        return category;
    }

    public Integer getCount() {
        return count;
    }

    public String getCover() {
        return cover;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }
}
