/*
 * Accepts 11-digit strings that start with 1 and have a second digit from 3 to 9, e.g.
 * 13812345678. Null input and pattern mismatches print a Chinese message to standard output before
 * returning false.
 */
package app.util;

public class PhoneValidator {
    public static final String PHONE_REGEX = "^1[3-9]\\d{9}$";

    public static boolean isValidPhoneNumber(String phoneNumber) {
        if (phoneNumber == null) {
            System.out.println("手机号码不能为空！");
            return false;
        } else if (!phoneNumber.matches(PHONE_REGEX)) {
            System.out.println("手机号输入有误，请重新输入");
            return false;
        } else if (phoneNumber.length() != 11) {
            return false;
        }
        return true;
    }
}
