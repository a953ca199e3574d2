/*
 * Asks for the six-digit password of stored cloud contact data, decrypts it, caches and
 * deserializes the contacts, and returns RESULT_OK with the password under "data_pwd".
 * loadPresetData reads the session string: if it already starts with the "start_with_" prefix,
 * finishWithResult(null) uses it directly without a password. Otherwise the password watcher calls
 * finishWithResult each time six characters are typed, and verifyPassword decides whether the
 * activity may finish.
 */
package com.ralretor.backup.ui.activity.cloud.contact;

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
import com.ralretor.backup.model.bean.vo.cloud.CloudContact;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.view.passwordView.PasswordInputView;
import com.ralretor.ui.activity.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import app.cache.ContactCacheStore;
import app.crypto.DesCipher;
import app.util.ScreenUtils;

import serializer.CalllogSerializer;

import toast.ToastUtil;

public class InputCloudContactPwdActivity extends BaseGestureActivity {

	public ImageButton backButton;
	public PasswordInputView passwordInput;
	public CheckBox showSrcCheckBox;
	public Button deleteButton;

	public Activity activity;
	/**
	 * Session string: the prefix plus serialized contacts, or its encrypted form with "/" stored
	 * as "u005C".
	 */
	public String rawCloudData;
	public ArrayList<CloudContact> cloudContacts;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSwipeBack() {
		finishActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_load_cloud_contact_input_pwd);
		activity = this;
		initViews();
		loadPresetData();
	}

	/**
	 * 初始化界面
	 */
	private void initViews() {
		toolbarHelper.titleBar(R.id.toolbar).init();
		bindViews();
		bindListeners();
		passwordInput.setFocusable(true);
		passwordInput.setFocusableInTouchMode(true);
		passwordInput.requestFocus();
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				ScreenUtils.showKeyboard(activity, passwordInput);
			}
		}, 500);
	}

	/**
	 * 绑定视图
	 */
	private void bindViews() {
		backButton = (ImageButton) findViewById(R.id.ib_back);
		passwordInput = (PasswordInputView) findViewById(R.id.passwordInputView0);
		showSrcCheckBox = (CheckBox) findViewById(R.id.chk_is_show_src);
		deleteButton = (Button) findViewById(R.id.btn_del);
	}

	private void finishActivity() {
		finish();
	}

	/**
	 * 载入之前设置的参数
	 */
	private void loadPresetData() {
		CustomApp app = CustomApp.getInstance();
		rawCloudData = app.getSessionId();
		// getSessionId must be non-null here. Plain data needs no password, so the activity
		// returns its result from within onCreate.
		if (rawCloudData.startsWith("start_with_")) {
			finishWithResult(null);
		}
	}

	/**
	 * 绑定监听
	 */
	private void bindListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishActivity();
			}
		});
		showSrcCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				passwordInput.setShowSrc(isChecked);
			}
		});
		passwordInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String pwd = s.toString();
				// A wrong password only shows an error and leaves the activity open, so the user
				// can edit the field and try again.
				if (pwd.length() == 6) {
					if (rawCloudData != null && rawCloudData.length() > 0) {
						finishWithResult(pwd);
					}
				}
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
	}

	private void finishWithResult(String password) {
		// With a null password the session text is used as it is; otherwise verifyPassword returns
		// the decrypted text, or null after it has shown an error.
		String text = rawCloudData;
		if (password != null) {
			text = verifyPassword(password);
			if (text == null) {
				return;
			}
		}
		// Strips the 11-character prefix, so ContactCacheStore and the deserializer receive only
		// the serialized payload.
		text = text.substring(11);
		ContactCacheStore.saveContacts(text);
		CalllogSerializer serializer = new CalllogSerializer();
		cloudContacts = serializer.deserialize(text);
		Intent intent = new Intent();
		CustomApp app = CustomApp.getInstance();
		app.setCloudContacts(cloudContacts);
		// The value comes from the field, not from password, so the plain-data path returns
		// whatever the field holds during onCreate.
		intent.putExtra("data_pwd", passwordInput.getText().toString());
		setResult(RESULT_OK, intent);
		ScreenUtils.hideKeyboard(activity);
		finish();
	}

	/**
	 * 验证密码
	 * 
	 * @param password
	 */
	private String verifyPassword(String password) {
		// Reverses the "u005C" substitution, decrypts, and accepts only text starting with the
		// prefix; a thrown exception and a missing prefix both show the same toast and return
		// null.
		String mac = rawCloudData;
		mac = mac.replaceAll("u005C", "/");
		String text = null;
		try {
			text = DesCipher.decryptText(password, mac);
			if (!text.startsWith("start_with_")) {
				ToastUtil.showToast(activity, R.string.contact_pwd_input_err);
				return null;
			}
			return text;
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtil.showToast(activity, R.string.contact_pwd_input_err);
			return null;
		}
	}
}
