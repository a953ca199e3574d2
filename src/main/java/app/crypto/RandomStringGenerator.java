/*
 * Builds a 64-character string in which each character is, with equal chance, a digit or a letter;
 * a letter is 'A' (65) or 'a' (97) plus 0-25, so any one digit has chance 1/20 and any one letter
 * 1/104.
 */
package app.crypto;

import java.util.Random;

public class RandomStringGenerator {
	public static String generateRandomString () {
		String s = "";
		Random rd = new Random();
		for (int i = 0; i < 64; i ++) {

			String str = "";
			if (rd.nextInt(2) % 2 == 0) {
				str = "char"; //字母
			} else {
				str = "num"; //数字
			}
			if ("char".equalsIgnoreCase(str)) { //字符串
				int choice = rd.nextInt(2) % 2 == 0 ? 65 : 97; //取得大写字母还是小写字母
				s += (char)(choice + rd.nextInt(26));
			} else if ("num".equalsIgnoreCase(str)) { //数字
				s += String.valueOf(rd.nextInt(10));
			}
		}
		return s;
	}
}
