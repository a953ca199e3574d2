/*
 * Adds a single JsonPayload field with plain accessors to KeyValue.
 */
package app.model;

import app.model6.KeyValue;

public class SingleItemHolder extends KeyValue {
    public JsonPayload payload;

    public JsonPayload getPayload() {
        return payload;
    }

    public void setPayload(JsonPayload payload) {
        this.payload = payload;
    }
}
