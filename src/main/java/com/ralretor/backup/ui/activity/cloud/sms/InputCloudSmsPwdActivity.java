/*
 * Screen that turns the cloud SMS payload held by CustomApp into a list of CloudSms and returns it
 * to the caller. In onCreate, loadCloudData reads the payload. A plain "start_with_" payload is
 * parsed at once; otherwise the user types a six-character password, which decryptPassword tries
 * as the DES key. saveAndFinish strips the prefix, parses the JSON, stores the list in CustomApp
 * and finishes with RESULT_OK and the typed password in the "data_pwd" extra.
 */
package com.ralretor.backup.ui.activity.cloud.sms;

import callback.HttpCallback;

import app.crypto.DesCipher;
import app.dialog.LoadingDialog;
import app.model6.KeyValue;
import app.parse.HttpHelper;
import app.parse.RequestBuilder2;
import app.parse.ResponseParser;
import app.util.ScreenUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import com.ralretor.CustomApp;
import com.ralretor.backup.model.bean.vo.cloud.CloudSms;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.view.passwordView.PasswordInputView;
import com.ralretor.ui.activity.R;

import serializer.CalllogSerializer;

import java.util.ArrayList;

import toast.ToastUtil;

public class InputCloudSmsPwdActivity extends BaseGestureActivity {

	private ImageButton ib_back;
	private PasswordInputView passwordInputView0;
	private CheckBox chk_is_show_src;

	/**
	 * Cloud payload from CustomApp: either prefixed plain JSON or encrypted text in which "/" is
	 * stored as "u005C".
	 */
	private String pCloudSmsPwd;
	private ArrayList<CloudSms> pCloudSmsList;
	private Button btn_del;
	private Activity ma;

	private void initView() {
		toolbarHelper.titleBar(R.id.toolbar).init();
		bindViews();
		bindListeners();
		// 默认获取焦点，准备输入密码
		passwordInputView0.setFocusable(true);
		passwordInputView0.setFocusableInTouchMode(true);
		passwordInputView0.requestFocus();
		// 弹出键盘
		java.util.Timer timer = new java.util.Timer();
		timer.schedule(new java.util.TimerTask() {
			@Override
			public void run() {
				ScreenUtils.showSoftInput(ma, passwordInputView0);
			}
		}, 500);
	}

	private void bindViews() {
		ib_back = (ImageButton) findViewById(R.id.ib_back);
		passwordInputView0 = (PasswordInputView) findViewById(R.id.passwordInputView0);
		chk_is_show_src = (CheckBox) findViewById(R.id.chk_is_show_src);
		btn_del = (Button) findViewById(R.id.btn_del);
	}

	private void finishActivity() {
		finish();
	}

	@Override
	public void onSwipeBack() {

		finishActivity();
	}

	private void bindListeners() {

		ib_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				finishActivity();
			}
		});
		chk_is_show_src.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				passwordInputView0.setShowSrc(isChecked);
			}
		});
		passwordInputView0.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				String pwd = editable.toString();
				// Each time the entry reaches six characters it is tried as the key. A wrong key
				// only shows a toast, so the user can edit and retry.
				if (pwd.length() == 6) {
					if (pCloudSmsPwd != null && pCloudSmsPwd.length() > 0) {
						saveAndFinish(pwd);
					}
				}
			}
		});
		btn_del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	/** 解密数据 */
	private String decryptPassword(String password) {
		// Returns the decrypted text with its prefix still in place. Returns null, after showing
		// the password error, when decryption throws or the prefix is missing.
		String pwdStr = pCloudSmsPwd.replaceAll("u005C", "/");
		String decryptText = null;
		try {
			decryptText = DesCipher.decryptText(password, pwdStr);
			if (!decryptText.startsWith("start_with_")) {
				ToastUtil.showRes(ma, R.string.sms_pwd_input_err);
				return null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			ToastUtil.showRes(ma, R.string.sms_pwd_input_err);
			return null;
		}
		return decryptText;
	}

	private void saveAndFinish(String password) {
		String decryptText;
		// A null password means the payload is already plain, which is what loadCloudData passes.
		// A failed decryption returns early and leaves the screen open.
		if (password != null) {
			decryptText = decryptPassword(password);
			if (decryptText == null)
				return;
		} else {
			decryptText = pCloudSmsPwd;
		}
		// Drops the eleven characters of "start_with_", leaving only the JSON for the serializer.
		decryptText = decryptText.substring(11);
		// 转成列表并保存
		pCloudSmsList = new CalllogSerializer().fromJson(decryptText);
		Intent data = new Intent();
		CustomApp.getInstance().setCloudSmsList(pCloudSmsList);
		// The caller gets the entry's text back in "data_pwd", next to the list stored in
		// CustomApp.
		data.putExtra("data_pwd", passwordInputView0.getText().toString());
		setResult(RESULT_OK, data);
		ScreenUtils.hideSoftInput(ma);// 关闭输入法
		finish();
	}

	private void loadCloudData() {
		String sessId = CustomApp.getInstance().getSessionId();
		pCloudSmsPwd = sessId;
		// A plain payload skips password entry, and the screen finishes from within onCreate.
		if (pCloudSmsPwd.startsWith("start_with_")) {
			// 不需要解密则直接解析并返回
			saveAndFinish(null);
		}
	}

	/** 校验密码后向服务器提交请求 */
	private void downloadCloudSms(String password) {
		// The password is checked locally by decryption before any request is sent. The posted
		// request is built from an empty string, and a reply index of 0 closes the screen.
		String decryptText = decryptPassword(password);
		if (decryptText == null)
			return;
		// 发送请求
		LoadingDialog.getInstance().showWithMessage(ma, "", true);
		HttpHelper.postJson(this, api.ApiUrls.baseUrl + "/ExampleService/10075.do",
				RequestBuilder2.buildSmsRequest(""),
				new HttpCallback() {
					@Override
					public void onFinish() {
						// 判定界面是否已退出
						if (isFinishing())
							return;
						LoadingDialog.getInstance().dismiss();
					}

					@Override
					public void onSuccess(String resultStr) {
						// 判定界面是否已退出
						if (isFinishing())
							return;
						// 当字符串为空时
						if (resultStr == null)
							return;
						// 解析数据
						KeyValue result = ResponseParser.parseReplyResult(resultStr);
						if (result.getIndex() == 0) {// 结果正确
							ToastUtil.showText(ma, "");
							finishActivity();
						} else {// 提示错误信息
							ToastUtil.showText(ma, result.getValue());
						}

					}

					@Override
					public void onError(String errString) {
						// 判定界面是否已退出
						if (isFinishing())
							return;
						// 错误提示
						ToastUtil.showText(ma, errString);
					}
				});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_load_cloud_sms_input_pwd);
		ma = this;
		initView();
		// loadCloudData may finish the screen right away, so it runs after the views and listeners
		// are set up.
		loadCloudData();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishActivity();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
