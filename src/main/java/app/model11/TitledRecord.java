/*
 * Plain holder of title, summary and url strings. url is declared after its getter, which Java
 * allows because field order doesn't matter to methods.
 */
package app.model11;

public class TitledRecord {
    public String title;
    public String summary;

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getUrl() {
        return url;
    }

    public String url;

    public void setTitle (String title) {
        this.title = title;
    }

    public void setSummary (String summary) {
        this.summary = summary;
    }

    public void setUrl (String url) {
        this.url = url;
    }
}
