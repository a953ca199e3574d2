/*
 * Converts between text and hex-encoded RSA ciphertext using RSA/ECB/PKCS1Padding, and loads RSA
 * keys from Base64 or PEM-style text. Encryption splits the input into chunks that each fit one
 * RSA block, encrypts each chunk and joins the uppercase hex of every result. Decryption reverses
 * this: it turns the hex back into bytes, cuts them into modulus-sized blocks and decrypts each
 * block. The key readers strip header lines and pass the remaining Base64 text to the parse
 * methods, which build X.509 public or PKCS#8 private keys through KeyFactory. No state is kept
 * between calls apart from the constants.
 */
package app.crypto2;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

public class RsaUtil {

    /**
     * 加密算法RSA
     */
    public static final String ALGORITHM = "RSA";
    public static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    /**
     * Base64 text of an X.509-encoded public key; loadDefaultPublicKey parses it and
     * encryptByDefaultKey encrypts with the result.
     */
    public static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCyUDWNTw7o1kDjq3HS05CwSIdZSPJ6SuS+BNVDj0EPNNtGcji/jq2OraR2mp4TFD8ISJjMTH84hJhWvCYg3PrZi4qd3rtLiAtvKeirtBlchz69dOjalExwvn8uC6fcOMjcmh6+YWMh4Yb3mCQcESyf7OOouiGuWq3CZfIUddArwQIDAQAB";

    /**
     * 十六进制字符转为字节数组
     */
    public static byte[] hex2Bytes(byte[] src, int len) {
        // Two hex characters make one byte, so len characters give len / 2 bytes.
        byte[] ret = new byte[len / 2];
        int r = 0, i = 0;
        for (; i < (len + 1) / 2; i++) {
            ret[i] = hexChar2Byte(src[r++]);
            // High nibble first: the pair "3F" gives (3 << 4) + 15 = 63.
            ret[i] = (byte) ((ret[i] << 4) + (r < len ? hexChar2Byte(src[r++]) : 0));
        }
        return ret;
    }

    /**
     * Maps an ASCII hex digit to its value: '0'-'9' give 0-9, and 'A'-'F' and 'a'-'f' give 10-15,
     * e.g. 'b' (0x62) gives 0x62 - 0x61 + 10 = 11.
     */
    public static byte hexChar2Byte(byte b) {
        byte ret;
        if (b >= 0x30 && b <= 0x39)
            ret = (byte) (b - 0x30);
        else if (b >= 0x41 && b <= 0x46)
            ret = (byte) (b - 0x41 + 10);
        else if (b >= 0x61 && b <= 0x66)
            ret = (byte) (b - 0x61 + 10);
        else
            ret = (byte) (b - 0x30);
        return ret;
    }

    /**
     * Writes two uppercase hex characters per byte, high nibble first. A nibble above 9 is offset
     * from 'A' (0x41) and any other from '0' (0x30), so the byte 0x3F becomes "3F" and a 128-byte
     * RSA block becomes 256 characters.
     */
    public static String bytes2Hex(byte[] src) {
        char[] b = new char[src.length * 2];
        char c;
        for (int i = 0; i < src.length; i++) {
            c = (char) (((src[i] & 0xF0) >> 4) & 0x0F);
            b[i * 2] = (char) (c > 9 ? (c - 10 + 0x41) : (c + 0x30));
            c = (char) (src[i] & 0x0F);
            b[i * 2 + 1] = (char) (c > 9 ? (c - 10 + 0x41) : (c + 0x30));
        }
        return new String(b);
    }

    /**
     * 使用私钥解密
     */
    public static String decryptByPrivateKey(String src, RSAPrivateKey privateKey) throws Exception {
        // 对密文解密
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        // For a 1024-bit modulus this is 128, the length of every ciphertext block that PKCS#1
        // encryption with this key pair produces.
        int blockSize = privateKey.getModulus().bitLength() / 8;// 获取私钥的模长（可直接跟据密钥生成）
        byte[] inByte = src.getBytes();
        // The input is hex text, so 512 characters become 256 bytes and then two 128-byte blocks.
        inByte = hex2Bytes(inByte, inByte.length);
        byte[][] inByteBlock = splitBytes(inByte, blockSize);
        String str = "";
        for (byte[] bytes : inByteBlock) {
            // Each block is decoded on its own; encryptByPublicKey splits its input with
            // splitUtf8, so no UTF-8 sequence crosses a block boundary.
            str += new String(cipher.doFinal(bytes), "UTF-8");
        }
        return str;
    }

    /**
     * 使用公钥解密
     *
     */
    public static String decryptByPublicKey(String src, RSAPublicKey publicKey) throws Exception {
        // 对密文解密
        int blockSize = publicKey.getModulus().bitLength() / 8;// 获取公钥的模长（可直接跟据密钥生成）
        byte[] inByte = src.getBytes();
        inByte = hex2Bytes(inByte, inByte.length);
        byte[][] inByteBlock = splitBytes(inByte, blockSize);
        String str = "";
        for (byte[] bytes : inByteBlock) {
            // Each block gets a new Cipher through decryptBlockByPublicKey, and the plaintext
            // bytes are decoded with the platform default charset.
            str += new String(decryptBlockByPublicKey(bytes, publicKey));
        }
        return str;
    }

    /**
     * Creates and initialises a new Cipher on every call, so no cipher state carries over from one
     * block to the next.
     */
    public static byte[] decryptBlockByPublicKey(byte[] src, RSAPublicKey publicKey) throws Exception {
        // 对密文解密
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        return cipher.doFinal(src);
    }

    /**
     * 使用私钥加密
     */
    public static String encryptByPrivateKey(String src, RSAPrivateKey privateKey) throws Exception {
        // PKCS#1 v1.5 padding uses 11 bytes of each block, so a 1024-bit key leaves 128 - 11 = 117
        // plaintext bytes per block.
        int blockSize = privateKey.getModulus().bitLength() / 8 - 11;
        String[] inStrBlock = splitUtf8(src, blockSize);
        String str = "";
        for (String s : inStrBlock) {
            str += bytes2Hex(encryptBlockByPrivateKey(s.getBytes(), privateKey));
        }
        return str;
    }

    public static byte[] encryptBlockByPrivateKey(byte[] src, RSAPrivateKey privateKey) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, privateKey);
        return cipher.doFinal(src);
    }

    /**
     * 使用公钥加密
     */
    public static String encryptByPublicKey(String src, RSAPublicKey publicKey) throws Exception {
        // One Cipher serves every chunk: doFinal returns it to its initialised state, so the next
        // chunk is encrypted without calling init again.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);

        int blockSize = publicKey.getModulus().bitLength() / 8 - 11;
        String[] inStrBlock = splitUtf8(src, blockSize);
        String str = "";
        for (String s : inStrBlock) {
            str += bytes2Hex(cipher.doFinal(s.getBytes("UTF-8")));
        }
        return str;
    }

    /**
     * Cuts src into pieces whose UTF-8 encoding is at most maxBytes and moves only whole code
     * points, so a surrogate pair or multi-byte character is never split. With maxBytes 117 and
     * text made of three-byte characters, 39 characters (117 bytes) fill a block and the 40th
     * starts the next one. An empty string gives an empty array.
     */
    private static String[] splitUtf8(String src, int maxBytes) throws Exception {
        List<String> blocks = new ArrayList<>();
        int start = 0, bytes = 0;
        for (int i = 0; i < src.length(); ) {
            int cp = src.codePointAt(i);
            // UTF-8 length of this single code point, from 1 to 4 bytes.
            int n = new String(Character.toChars(cp)).getBytes("UTF-8").length;
            // Adding this code point would overflow the block, so the block is closed before it
            // and the byte count restarts.
            if (bytes + n > maxBytes) {
                blocks.add(src.substring(start, i));
                start = i;
                bytes = 0;
            }
            bytes += n;
            i += Character.charCount(cp);
        }
        // Adds the final partial block, which the loop never closes itself.
        if (start < src.length()) {
            blocks.add(src.substring(start));
        }
        return blocks.toArray(new String[0]);
    }

    /**
     * 使用默认公钥加密
     *
     * @return String
     */
    public static String encryptByDefaultKey(String src) {
        String str;
        // Any failure, whether in parsing the key or in encrypting, is printed and turned into a
        // null return, so callers must check for null.
        try {
            str = RsaUtil.encryptByPublicKey(src, loadDefaultPublicKey());
        } catch (Exception e) {
            e.printStackTrace();
            str = null;
        }
        return str;
    }

    public static RSAPublicKey loadDefaultPublicKey() throws Exception {
        byte[] keyBytes;
        keyBytes = Base64.decode(PUBLIC_KEY, Base64.DEFAULT);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
        return (RSAPublicKey) keyFactory.generatePublic(keySpec);
    }

    /**
     * 导入私钥
     *
     * @return RSAPrivateKey
     * @throws Exception
     */
    public static RSAPrivateKey readPrivateKey(InputStream ins) throws Exception {
        String privateKey;
        try {
            StringBuilder keyBuilder = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(ins));
            String readLine;
            while ((readLine = br.readLine()) != null) {
                // Skips blank lines and lines starting with '-', such as PEM BEGIN and END
                // markers, so only the Base64 body is kept.
                if (readLine.isEmpty() || readLine.charAt(0) == '-') {
                    continue;
                } else {
                    keyBuilder.append(readLine);
                    keyBuilder.append('\r');
                }
            }
            privateKey = keyBuilder.toString();
        } catch (IOException e) {
            throw new Exception("私钥数据读取错误");
        } catch (NullPointerException e) {
            throw new Exception("私钥输入流为空");
        }
        return parsePrivateKey(privateKey);
    }

    /**
     * 得到私钥
     *
     * @param privateKey 密钥字符串（经过base64编码）
     */
    public static RSAPrivateKey parsePrivateKey(String privateKey) throws Exception {
        RSAPrivateKey privateKeyCompute;
        try {
            // Bytes that do not form a valid PKCS#8 RSA key make generatePrivate throw
            // InvalidKeySpecException, which is rethrown below as a plain Exception.
            byte[] keyBytes = Base64.decode(privateKey, Base64.DEFAULT);
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
            privateKeyCompute = (RSAPrivateKey) keyFactory.generatePrivate(keySpec);
        } catch (NoSuchAlgorithmException e) {
            throw new Exception("无此算法");
        } catch (InvalidKeySpecException e) {
            throw new Exception("私钥非法");
        } catch (NullPointerException e) {
            throw new Exception("私钥数据为空");
        }
        return privateKeyCompute;
    }

    /**
     * 导入公钥
     *
     * @return RSAPublicKey
     * @throws Exception
     */
    public static RSAPublicKey readPublicKey(InputStream inputStream) throws Exception {
        String publicKeyString;
        try {
            StringBuilder keyBuilder = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            String readLine;
            while ((readLine = br.readLine()) != null) {
                // Same line filtering as readPrivateKey; the joined text is then parsed as an
                // X.509 public key.
                if (readLine.isEmpty() || readLine.charAt(0) == '-') {
                    continue;
                } else {
                    keyBuilder.append(readLine);
                    keyBuilder.append('\r');
                }
            }
            publicKeyString = keyBuilder.toString();
        } catch (IOException e) {
            throw new Exception("公钥数据流读取错误");
        } catch (NullPointerException e) {
            throw new Exception("公钥输入流为空");
        }
        return parsePublicKey(publicKeyString);
    }

    /**
     * 得到公钥
     *
     * @param publicKey 密钥字符串（经过base64编码）
     */
    public static RSAPublicKey parsePublicKey(String publicKey) throws Exception {
        try {
            // Decodes the same way as loadDefaultPublicKey, but each failure is reported as an
            // Exception with its own message.
            byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
            KeyFactory factory = KeyFactory.getInstance(ALGORITHM);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            return (RSAPublicKey) factory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            throw new Exception("无此算法");
        } catch (InvalidKeySpecException e) {
            throw new Exception("公钥非法");
        } catch (NullPointerException e) {
            throw new Exception("公钥数据为空");
        }
    }

    /**
     * 拆分字节数组
     */
    public static byte[][] splitBytes(byte[] src, int len) {
        // Cuts src into x full blocks of len bytes, plus one more block when there is a remainder
        // y. Every block is allocated with len bytes, so for 300 bytes and len 128 the third block
        // holds 44 copied bytes followed by 84 zeros. A len of zero throws ArithmeticException.
        int x = src.length / len;
        int y = src.length % len;
        int z = 0;
        if (y != 0) {
            z = 1;
        }
        byte[][] bytes = new byte[x + z][];
        for (int i = 0; i < x + z; i++) {
            byte[] in = new byte[len];
            if (i == x + z - 1 && y != 0) {
                System.arraycopy(src, i * len, in, 0, y);
            } else {
                System.arraycopy(src, i * len, in, 0, len);
            }
            bytes[i] = in;
        }
        return bytes;
    }

    /**
     * 拆分字符串
     */
    public static String[] splitString(String src, int len) {
        // Counts pieces the same way as splitBytes but on chars, and the last piece keeps its
        // shorter length: "0123456789" with len 4 gives "0123", "4567" and "89".
        int x = src.length() / len;
        int y = src.length() % len;
        int z = 0;
        if (y != 0) {
            z = 1;
        }
        String[] stringBlock = new String[x + z];
        for (int i = 0; i < x + z; i++) {
            String s;
            if (i == x + z - 1 && y != 0) {
                s = src.substring(i * len, i * len + y);
            } else {
                s = src.substring(i * len, i * len + len);
            }
            stringBlock[i] = s;
        }
        return stringBlock;
    }
}
