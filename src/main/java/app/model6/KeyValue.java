package app.model6;

public class KeyValue {
    /**
     * Boxed, so index stays null until setIndex is called.
     */
    public Integer index;
    public String value;

    public Integer getIndex() {
        return index;
    }

    public String getValue() {
        return value;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
