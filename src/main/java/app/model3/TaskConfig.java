/*
 * Mutable settings record for a task: text fields, three ints and two flags, plus six int state
 * constants. Fields are public and every setter stores its value as given, so no state, range or
 * consistency rule is enforced here.
 */
package app.model3;

public class TaskConfig {

    /**
     * The STATE_ constants run from 0 to 5. No field in this class is typed to them or checked
     * against them, so code that stores one in an int field must keep it in range itself.
     */
    public static final int STATE_IDLE = 0;

    public static final int STATE_WAITING = 1;

    public static final int STATE_RUNNING = 2;

    public static final int STATE_PAUSED = 3;

    public static final int STATE_DONE = 4;

    public static final int STATE_FAILED = 5;

    public String title;

    /**
     * summary, detail and note start as empty strings, while title and label start null. Only the
     * latter two need null checks unless a setter stored null.
     */
    public String summary="";

    public int count=0;

    public String label;

    public String detail="";

    public int code;

    public int level=0;

    /**
     * enabled defaults to true and running to false. The two flags are independent, and nothing
     * stops a task from being running while disabled.
     */
    public boolean enabled=true;

    public boolean running=false;

    public String note="";

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public int getCount() {
        return count;
    }

    public String getLabel() {
        return label;
    }

    public String getDetail() {
        return detail;
    }

    public int getCode() {
        return code;
    }

    public int getLevel() {
        return level;
    }

    public String getNote() {
        return note;
    }

    public boolean isEnabled() {

        return enabled;
    }

    public boolean isRunning() {
        return running;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
