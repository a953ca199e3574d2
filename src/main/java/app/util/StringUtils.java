package app.util;

/**
 * String helpers.
 */
public class StringUtils {

    /** How many times part occurs in s, without overlaps. */
    public static int countOccurrences(String s, String part) {
        if (s == null || part == null || part.length() == 0) {
            return 0;
        }
        int count = 0;
        for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + part.length())) {
            count++;
        }
        return count;
    }
}
