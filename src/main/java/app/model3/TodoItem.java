/*
 * Mutable to-do entry with a title, a tag, an int priority and done and pinned flags. All fields
 * are public, and the setters store values without checks.
 */
package app.model3;

public class TodoItem {
    public String title;
    public String tag;
    /**
     * Both flags default to false and priority to zero. No range or ordering of priority is
     * enforced in this class.
     */
    public boolean done;
    public boolean pinned;
    public int priority;

    public int getPriority() {
        return priority;
    }

    public String getTag() {
        return tag;
    }


    public String getTitle() {
        return title;
    }

    public boolean isPinned() {
        return pinned;
    }

    public boolean isDone() {
        return done;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
