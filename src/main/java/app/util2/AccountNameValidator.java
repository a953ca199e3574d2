/*
 * Checks an account name and stops at the first failed rule, showing a toast with the reason and
 * returning false. The rules are: no spaces, then a length of 2 to 24 characters.
 */
package app.util2;

import android.content.Context;

import toast.ToastUtil;

public class AccountNameValidator {
	/*
		账号
			名中不能有空格，不然toast提示
			去除空格后大于等于2位
			不超过24位
	*/

	public static boolean isValidAccountName(Context context, String accountName) {
		// A null name throws NullPointerException here.
		if (accountName.contains(" ")) {
			ToastUtil.show(context, "账号不能包含空格");
			return false;
		}
		accountName = accountName.replace(" ", "");
		if ((accountName.length() < 2)) {
			ToastUtil.show(context, "账号至少2个字符长度，请重新输入");
			return false;
		}
		if (accountName.length() > 24) {
			ToastUtil.show(context, "账号最多24个字符长度，请重新输入");
			return false;
		}
		return true;
	}

}
