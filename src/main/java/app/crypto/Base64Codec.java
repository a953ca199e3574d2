/*
 * Converts between bytes and standard Base64 text. encode turns each three bytes into four
 * characters of s_alphabet and pads a one- or two-byte tail with '='. decodeToStream undoes this:
 * it skips whitespace, such as the spaces encode inserts, only between four-character groups, and
 * it stops at the first padded group. decodeToBytes collects decodeToStream's output in memory.
 */
package app.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64Codec {

	public static final char[] s_alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	/**
	 * Inverse of s_alphabet, e.g. 'c' gives 2 + 26 = 28. '=' counts as 0, so padding adds no bits,
	 * and any other character, whitespace included, throws.
	 */
	public static int decodeChar (char ch) {
		int offset = 0;
		if (ch >= 'A' && ch <= 'Z') {
			offset = (int) ch - (int) 'A';
			offset += 0;
		} else if (ch >= 'a' && ch <= 'z') {
			offset = (int) ch - (int) 'a';
			offset += 26;
		} else if (ch >= '0' && ch <= '9') {
			offset = (int) ch - (int) '0';
			offset += 52;
		} else if (ch == '+') {
			return 0x3E;
		} else if (ch == '/') {
			return 0x3F;
		} else if (ch == '=') {
			return 0;	// padding
		} else {
			throw new RuntimeException("unexpected code: " + ch);
		}
		return offset;
	}

	/**
	 * Text must hold whole four-character groups; characters up to ' ' are skipped only between
	 * groups.
	 */
	public static void decodeToStream (String text, OutputStream out) throws IOException {
		int value;
		int length = text.length();
		int i = 0;

		while (true) {
			// read 4 characters
			value = 0;
			// skip the characters less than 0x21
			while (i < length && text.charAt(i) <= ' ') {
				i++;
			}
			// no more characters
			if (i == length) {
				break;
			}

			// Each character adds 6 bits: "TWFu" gives 19, 22, 5 and 46, which pack to 0x4D616E
			// and are written as 0x4D, 0x61, 0x6E.
			value = value + (decodeChar(text.charAt(i)) << 18);
			value = value + (decodeChar(text.charAt(i + 1)) << 12);
			value = value + (decodeChar(text.charAt(i + 2)) << 6);
			value = value + (decodeChar(text.charAt(i + 3)) << 0);

			// write 3 bytes
			out.write((value >> 16) & 0xff);

			// '=' in the third slot means this group holds one byte, and in the fourth slot two;
			// either one ends decoding.
			if (text.charAt(i + 2) == '=')
				break;
			out.write((value >> 8) & 0xff);

			if (text.charAt(i + 3) == '=')
				break;
			out.write(value & 0xff);

			i += 4;
		}
	}

	public static byte[] decodeToBytes (String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			decodeToStream(text, out);
		} catch (IOException e) {
			throw new RuntimeException();
		}
		byte[] result = out.toByteArray();
		try {
			out.close();
		} catch (IOException e) {
			System.err.println("Error while decoding BASE64: " + e.toString());
		}
		return result;
	}

	public static String encode(byte bytes[])
	{
		int j = bytes.length;
		char acStack[] = s_alphabet;
		StringBuffer stringbuf = new StringBuffer((j * 3) / 2);
		// k is the last index at which a full three-byte group starts.
		int k = j - 3;
		int i = 0;
		int groups = 0;
		while (i <= k) 
		{
			int l = ((bytes[i] & 0xff) << 16 | (bytes[i + 1] & 0xff) << 8 | bytes[i + 2] & 0xff) & 0xffffff;
			stringbuf.append(acStack[l >> 18 & 0x3f]);
			stringbuf.append(acStack[l >> 12 & 0x3f]);
			stringbuf.append(acStack[l >> 6 & 0x3f]);
			stringbuf.append(acStack[l & 0x3f]);
			i += 3;
			// a space after every 15 groups (60 characters)
			if (groups++ >= 14) {
				stringbuf.append(" ");
				groups = 0;
			}
		}
		// For the tail, 5 bytes leave i = 3 = k + 1, giving three characters and '='. 4 bytes
		// leave i = 3, which matches only after the second increment and gives two characters and
		// '=='.
		k += 1;
		if (i == k) {
			int i1 = ((bytes[i] & 0xff) << 16 | (bytes[i + 1] & 0xff) << 8) & 0xffffff;
			stringbuf.append(acStack[i1 >> 18 & 0x3f]);
			stringbuf.append(acStack[i1 >> 12 & 0x3f]);
			stringbuf.append(acStack[i1 >> 6 & 0x3f]);
			stringbuf.append("=");
		} else {
			k++;
			if (i == k)
			{
				int j1 = ((bytes[i] & 0xff) << 16) & 0xffffff;
				stringbuf.append(acStack[j1 >> 18 & 0x3f]);
				stringbuf.append(acStack[j1 >> 12 & 0x3f]);
				stringbuf.append("==");
			}
		}
		return stringbuf.toString();

	}
}
