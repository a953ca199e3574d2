/* Replacement for the a_vcard library (not served by Maven Central): the error a vCard can't be written with. */
package a_vcard.android.syncml.pim.vcard;

public class VCardException extends Exception {

    public VCardException(String message) {
        super(message);
    }
}
