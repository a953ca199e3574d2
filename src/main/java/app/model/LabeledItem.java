/*
 * Adds a JsonPayload and a text label to KeyValue, each through a public field with plain
 * accessors.
 */
package app.model;

import app.model6.KeyValue;

public class LabeledItem extends KeyValue {
    public JsonPayload payload;
    public String label;

    public JsonPayload getPayload() {
        return payload;
    }

    public String getLabel() {
        return label;
    }

    public void setPayload(JsonPayload payload) {
        this.payload = payload;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
