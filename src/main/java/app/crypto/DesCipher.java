/*
 * Encrypts and decrypts UTF-8 text with Triple DES (DESede) in CBC mode with PKCS5 padding,
 * carrying the cipher text as Base64 through Base64Codec. Both text methods pass the key string
 * through SignUtil.unsign and use the UTF-8 bytes of the result as the key. Each byte method
 * builds a fresh key and Cipher, so calls share nothing but IV. runSelfTest prints one encryption
 * and one decryption, printing any exception instead of rethrowing it.
 */
package app.crypto;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesCipher {
	// fixed IV for the DESede CBC cipher
	public static final byte[] IV = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 };

	public static String decryptText(String key, String data) throws Exception {
		String result;
		String unsigned = SignUtil.unsign(key);
		byte[] byteKey = unsigned.getBytes("UTF-8");
		byte[] decoded = Base64Codec.decodeToBytes(data);
		byte[] clear = decryptBytes(byteKey, decoded);
		result = new String(clear, "UTF-8");
		return result;
	}

	public static byte[] decryptBytes(byte[] key, byte[] data)
			throws Exception {
		// DESedeKeySpec needs at least 24 key bytes and uses the first 24; a shorter key throws
		// InvalidKeyException.
		DESedeKeySpec keySpec = new DESedeKeySpec(key);
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
		SecretKey key2 = keyFactory.generateSecret(keySpec);
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		IvParameterSpec ips = new IvParameterSpec(IV);
		cipher.init(Cipher.DECRYPT_MODE, key2, ips);

		// Throws if data is not a whole number of 8-byte blocks or its padding doesn't check out,
		// as happens when the key or IV differ from those used to encrypt.
		return cipher.doFinal(data);
	}

	public static String encryptText (String key, String text) throws Exception {
		String unsigned = SignUtil.unsign(key);
		byte[] plain = text.getBytes("UTF-8");
		// E.g. the 16-byte self-test text pads to 24 bytes, which encode to 32 Base64 characters
		// with no '='.
		byte[] cipher = encryptBytes(unsigned.getBytes("UTF-8"), plain);
		return Base64Codec.encode(cipher);
	}

	public static byte[] encryptBytes (byte[] key, byte[] data)
			throws Exception {
		DESedeKeySpec keySpec = new DESedeKeySpec(key);
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
		SecretKey key2 = keyFactory.generateSecret(keySpec);
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		IvParameterSpec ips = new IvParameterSpec(IV);
		cipher.init(Cipher.ENCRYPT_MODE, key2, ips);

		return cipher.doFinal(data);
	}

	public static void runSelfTest (String[] args) {
		String key = "YOUR_DES_KEY_PLACEHOLDER";
		String text = "8627180106107271";
		try {
			String encoded = encryptText(key, text);
			System.out.println(encoded);
			System.out.println(decryptText(key, "ze+tQVaB7ei4jjaa4FiA0R1fI29lMFbD"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
