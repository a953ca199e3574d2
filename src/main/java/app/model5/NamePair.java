/*
 * Holds two strings, first and second, set together by the only constructor and changeable
 * afterwards through setters or the public fields.
 */
package app.model5;

/**
 * 名字对
 */

public class NamePair {
    public String first;
    public String second;

    public NamePair(String first, String second){
        this.first = first;
        this.second = second;
    }

    public String getSecond() {
        return second;
    }

    public String getFirst() {
        return first;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    public void setFirst(String first) {
        this.first = first;
    }
}
