package app.model3;

/**
 * Holds a first and a last name part as public, unchecked strings.
 */
public class NameParts {
    public String first;
    public String last;

    public String getLast() {
        return last;
    }

    public String getFirst() {

        return first;
    }

    public void setLast(String last) {
        this.last = last;
    }

    public void setFirst(String first) {
        this.first = first;
    }
}
