/*
 * Holds a start and end index pair; both begin at -1 until set.
 */
package app.model4;

public class IndexRange {
    public int getEnd() {
        return end;
    }

    public int getStart() {
        return start;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int start=-1,end=-1;
}
