package sorting;

import java.util.Comparator;

import base.BaseBkData;

/**
 * Orders contact rows by their sort letter, A to Z, with "#" (names that start with no letter)
 * last.
 */
public class ContactComparator implements Comparator<BaseBkData> {

    @Override
    public int compare(BaseBkData a, BaseBkData b) {
        String x = a.getSortLetters() == null ? "#" : a.getSortLetters();
        String y = b.getSortLetters() == null ? "#" : b.getSortLetters();
        if (x.equals(y)) {
            return 0;
        }
        if (x.equals("#")) {
            return 1;
        }
        if (y.equals("#")) {
            return -1;
        }
        return x.compareTo(y);
    }
}
