/*
 * Offers decrypt with the key-and-cipher-text shape of DesCipher.decryptText, but it yields no
 * plaintext.
 */
package app.crypto;

public class CipherStub {
	// Not implemented; always returns null.
	public static String decrypt (String key, String cipherText) {
		return null;
	}
}
