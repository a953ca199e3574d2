/*
 * Holds a title, summary, integer progress and done flag for one item, with plain accessors;
 * nothing here ties done to progress or limits progress to a range.
 */
package app.model82;

public class ProgressInfo {

    public String title;

    public String summary;

    public int progress;

    public boolean done;

    public int getProgress() {
        return progress;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
