/*
 * Immutable pair of DataCharacters joined by a FinderPattern, with a flag; a null to marks the end
 * step. Equality and hashing cover from, to and path but not flag, so steps that differ only in
 * flag are equal and hash alike.
 */
package app.route;

import com.google.zxing.oned.rss.DataCharacter;
import com.google.zxing.oned.rss.FinderPattern;

public final class Step {

    public final DataCharacter from;

    public final DataCharacter to;

    public final FinderPattern path;

    public final boolean flag;

    public Step(DataCharacter from, DataCharacter to, FinderPattern path, boolean flag) {
        this.from = from;
        this.to = to;
        this.path = path;
        this.flag = flag;
    }

    /**
     * True when both are null, or when a equals b.
     */
    public static boolean equalsNullSafe(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Zero for null, so hashCode can XOR fields that may be null.
     */
    public static int hashNullSafe(Object a) {
        return a == null ? 0 : a.hashCode();
    }

    public FinderPattern getPath() {
        return path;
    }

    public DataCharacter getFrom() {
        return from;
    }

    public DataCharacter getTo() {
        return to;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Step)) {
            return false;
        }
        Step other = (Step) obj;
        return equalsNullSafe(from, other.from) && equalsNullSafe(to, other.to) && equalsNullSafe(path, other.path);
    }

    public boolean isFlag() {
        return flag;
    }

    public boolean isEnd() {
        return to == null;
    }

    @Override
    public int hashCode() {
        // XOR ignores order, so swapping from and to gives the same hash, while equals still tells
        // those steps apart unless from equals to.
        return hashNullSafe(from) ^ hashNullSafe(to) ^ hashNullSafe(path);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("[ ");
        result.append(from);
        result.append(" , ");
        result.append(to);
        result.append(" : ");
        // path is null-checked here, while a null from or to is appended by StringBuilder as
        // "null".
        result.append(path == null ? "null" : path.getValue());
        result.append(" ]");
        return result.toString();
    }
}
