/*
 * Returns current as a float percentage of all, e.g. 3 of 4 gives 75.0.
 */
package app.util;

public class PercentUtil {
    public static float percentage(int current, int all) {
        float percentage = (float)current / (float)all * 100;
        return percentage;
    }
}
