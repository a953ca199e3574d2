/*
 * Checks a password using the context given at construction; it shows a toast with the reason and
 * returns false for a space, an empty value or fewer than 6 characters.
 */
package app.util2;

import android.content.Context;

import toast.ToastUtil;

public class PasswordValidator {
	public Context context;

	public PasswordValidator(Context context) {
		this.context = context;
	}

	/*
		密码
			不能有空格，去除空格后大于等于6位，不然toast
	*/
	public boolean isValidPassword(String passWord) {

		if (passWord.contains(" ")) {
			ToastUtil.show(context, "密码中不能包含空格");
			return false;
		}
		passWord = passWord.replace(" ", "");
		if (passWord.length() == 0) {
			ToastUtil.show(context, "请输入密码");
			return false;
		}
		// Example: "abc12" has length 5 and fails; "abc123" passes.
		if (passWord.length() < 6) {
			ToastUtil.show(context, "密码至少6位");
			return false;
		}

		return true;
	}
}
