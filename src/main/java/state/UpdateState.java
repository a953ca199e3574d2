package state;

/**
 * What the server's version/notice reply (10088) last said, for the screens that show it: whether
 * this is the free trial version and the notice (ad) text that goes with it.
 */
public class UpdateState {

    public static boolean updateEnabled;

    public static String noticeText;

    /** The user agreed to download over mobile data (asked once per run). */
    public static boolean mobileDownloadAllowed;
}
