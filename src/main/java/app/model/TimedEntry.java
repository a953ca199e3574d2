/*
 * Pairs a JsonPayload item with a long timestamp on top of KeyValue; the setters only assign.
 */
package app.model;

import app.model6.KeyValue;

public class TimedEntry extends KeyValue {
    public JsonPayload item;
    public long timestamp;

    public JsonPayload getItem() {
        return item;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setItem(JsonPayload item) {
        this.item = item;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
