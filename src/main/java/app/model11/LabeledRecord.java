/*
 * Plain holder of three strings, key, label and value, with public fields and getters and setters
 * that neither check nor derive anything.
 */
package app.model11;

public class LabeledRecord {
    public String key;
    public String label;
    public String value;

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    public void setLabel (String label) {
        this.label = label;
    }

    public void setValue (String value) {
        this.value = value;
    }

    public void setKey (String key) {
        this.key = key;
    }
}
