/*
 * Pairs an integer code with a text value in public, mutable fields; the no-argument constructor
 * leaves code at 0 and value null until a setter runs.
 */
package app.model5;

/**
 * 本质：就是一个数字多了一句话说明。
 */

public class CodedValue {
    public int code;
    public String value;

    public CodedValue(){

    }

    public CodedValue(int code, String value) {
        this.code = code;
        this.value = value;
    }

    public int getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
