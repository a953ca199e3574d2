/*
 * Holds one integer and one string, and exposes them under several accessor names so that reply
 * parsing and the screens can each use their own terms for the same pair.
 */
package app.model6;

public class KeyValue {
    /**
     * Boxed, so every code-style getter returns null until one of the setters has run.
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

    /**
     * ResponseParser fills index with a reply's retCode and value with its retMsg.
     */
    public void setRetCode(int retCode) {
        this.index = retCode;
    }

    /**
     * Writes the same field as setValue, so whichever setter runs last wins.
     */
    public void setRetMsg(String retMsg) {
        this.value = retMsg;
    }

    // The screens read retCode and retMsg back under these names.
    public Integer getCode() {
        return index;
    }

    public Integer getStatus() {
        return index;
    }

    public Integer getRetCode() {
        return index;
    }

    public Integer getErrorCode() {
        return index;
    }

    public Integer getErrcode() {
        return index;
    }

    public String getMessage() {
        return value;
    }

    public String getRetMsg() {
        return value;
    }

    public String getMsg() {
        return value;
    }

    public String getErrorMsg() {
        return value;
    }

    public String getErrmsg() {
        return value;
    }
}
