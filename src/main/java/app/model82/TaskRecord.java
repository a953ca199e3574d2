/*
 * Task entry with an integer state, a title and a URL, all public fields with plain accessors;
 * nothing here limits which state values are used.
 */
package app.model82;

/**
 * 任务实体类
 *
 */
public class TaskRecord {
    public int state;
    public String title;
    public String url;

    public int getState() {
        return state;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
