package app.util2;

/**
 * Brings a phone number to the form used to compare numbers: no spaces or dashes, and no +86
 * country prefix.
 */
public class PhoneNumberNormalizer {

    public static String normalize(String number) {
        if (number == null) {
            return null;
        }
        String n = number.replace(" ", "").replace("-", "");
        if (n.startsWith("+86")) {
            n = n.substring(3);
        }
        return n;
    }
}
