package cipher;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.crypto.Base64Codec;

/**
 * The AES layer of the login reply: Base64 of a 16-byte IV followed by the AES/CBC/PKCS5Padding
 * ciphertext of the UTF-8 JSON text. The key is the UTF-8 bytes of the given key string
 * (SignUtil.signature of the package name).
 */
public class AesCipher {

    /** Returns the clear text, or "" when the data is not a reply encrypted with this key. */
    public static String decrypt(String data, String key) {
        try {
            byte[] bytes = Base64Codec.decodeToBytes(data);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(Arrays.copyOf(bytes, 16)));
            return new String(cipher.doFinal(bytes, 16, bytes.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
