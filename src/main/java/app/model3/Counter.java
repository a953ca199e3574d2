/*
 * Holds an int count and an enabled flag. The setters store values without range checks.
 */
package app.model3;

public class Counter {

    public int count;

    /**
     * Starts false; count starts at zero.
     */
    public boolean enabled=false;

    public int getCount() {
        return count;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
