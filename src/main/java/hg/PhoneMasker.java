package hg;

/**
 * Hides the middle of a phone number for display: "13812345678" becomes "138****5678".
 */
public class PhoneMasker {

    /** Numbers shorter than 8 characters, and null, are returned as they are. */
    public static String mask(String phone) {
        if (phone == null || phone.length() < 8) {
            return phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }
}
