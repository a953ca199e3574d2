/*
 * Adds a JsonPayload field with plain accessors to the inherited KeyValue type.
 */
package app.model;

import app.model6.KeyValue;

public class ContentHolder extends KeyValue {
    public JsonPayload payload;

    public JsonPayload getPayload() {
        return payload;
    }

    public void setPayload(JsonPayload payload) {
        this.payload = payload;
    }
}
