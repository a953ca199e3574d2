/*
 * Adds a long timestamp to KeyValue, with a plain getter and setter.
 */
package app.model2;

import app.model6.KeyValue;

public class TimedRecord extends KeyValue {
    public long timestamp;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
