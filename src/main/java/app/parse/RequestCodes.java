/*
 * Holds numeric request codes; three are boxed Integer constants, which unbox when compared with
 * the int ones.
 */
package app.parse;

public class RequestCodes {

    public static final int CODE_NONE = 0;
    public static final Integer CODE_ONE = 1;
    public static final Integer CODE_TWO = 102;
    public static final int CODE_THREE = 116;
    public static final int CODE_FOUR = 117;
    public static final Integer CODE_FIVE = 123;

}
