/*
 * Plain holder of title, author and date strings. getName and setName read and write title, and
 * getPath and setPath read and write author, so each pair shares one field: after setPath("p"),
 * getAuthor() returns "p".
 */
package app.model11;

public class AuthoredRecord {
    public String title;
    public String author;
    public String date;

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getDate() {
        return date;
    }

    public void setTitle (String title) {
        this.title = title;
    }

    public void setAuthor (String author) {
        this.author = author;
    }

    public void setDate (String date) {
        this.date = date;
    }

    // The local audio scan's names: name = title, path = author.
    public String getName() {
        return title;
    }

    public void setName(String name) {
        this.title = name;
    }

    /**
     * There is no separate path field, so setAuthor and setPath overwrite each other.
     */
    public String getPath() {
        return author;
    }

    public void setPath(String path) {
        this.author = path;
    }
}
