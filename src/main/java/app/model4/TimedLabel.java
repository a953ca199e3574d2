/*
 * Pairs a text label with a long timestamp; the label is null and the timestamp 0 until set.
 */
package app.model4;

public class TimedLabel {
    public long getTimestamp() {
        return timestamp;
    }

    public String getLabel() {
        return label;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public long timestamp;
    public String label;
}
