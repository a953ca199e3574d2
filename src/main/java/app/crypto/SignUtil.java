package app.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One-way digests shared by the app and the backup server: request signatures, the stored login
 * password, file-server tokens, the DES key of the backup data and the AES key of the login reply.
 * Each result is lowercase hex, so it is plain ASCII.
 */
public class SignUtil {

    /** MD5 of the text as 32 hex chars (null stays null). */
    public static String sign(String text) {
        return digest("MD5", text);
    }

    /** The token form some download requests send; the same digest as {@link #sign}. */
    public static String encode(String text) {
        return sign(text);
    }

    /** Key material for DesCipher from the user's data password: SHA-256 as 64 hex chars (DESede uses the first 24). */
    public static String unsign(String key) {
        return digest("SHA-256", key);
    }

    /** Key of the login reply's AES layer: the first 16 chars of {@link #sign}, i.e. 16 bytes for AES-128. */
    public static String signature(String text) {
        String signed = sign(text);
        return signed == null ? null : signed.substring(0, 16);
    }

    private static String digest(String algorithm, String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] hash = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
