package state;

/**
 * What the server's version/notice reply (10088) last said, for the screens that show it: whether
 * this is the free trial version and the notice (ad) text that goes with it.
 */
public class UpdateState {

    public static boolean updateEnabled;

    public static String noticeText;
}
