package app.update;

import app.model6.KeyValue;

/**
 * Reply of a file upload: the new used bytes of that file type.
 */
public class LengthResult extends KeyValue {
    public long length;

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }
}
