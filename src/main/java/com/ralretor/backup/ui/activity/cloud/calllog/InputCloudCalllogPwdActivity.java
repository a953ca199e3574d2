/*
 * Asks for a six-digit password to open the stored cloud call-log backup and returns the recovered
 * records to the caller. loadStoredData reads the stored string from CustomApp. If that string
 * already carries the "start_with_" marker, the screen finishes at once; otherwise the pwdInput
 * watcher tries each six-character entry. finishWithResult either decrypts the stored text or
 * takes it as is, drops the 11-character marker and deserializes the rest. It then places the list
 * on CustomApp and finishes with RESULT_OK, putting the typed password in the result intent.
 */
package com.ralretor.backup.ui.activity.cloud.calllog;

import app.dialog.LoadingDialog;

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

import callback.HttpCallback;

import app.crypto.DesCipher;
import app.model6.KeyValue;
import app.parse.HttpHelper;
import app.parse.RequestBuilder2;
import app.parse.ResponseParser;
import app.util.ScreenUtils;
import serializer.CalllogSerializer;
import toast.ToastUtil;

import com.ralretor.CustomApp;
import com.ralretor.backup.model.bean.vo.cloud.CloudCalllog;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.view.passwordView.PasswordInputView;
import com.ralretor.ui.activity.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class InputCloudCalllogPwdActivity extends BaseGestureActivity {
    public Activity activity;

    public ImageButton backButton;
    public PasswordInputView pwdInput;
    public CheckBox showSrcCheck;
    public Button deleteButton;
    /**
     * Same string as CustomApp.getSessionId(): marker-prefixed plain records or ciphertext with
     * "/" written as "u005C".
     */
    public String storedData;
    public ArrayList<CloudCalllog> cloudCalllogs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load_cloud_calllog_input_pwd);

        this.activity = this;

        initView();
        loadStoredData();
    }

    /**
     * Runs after initView; plain stored data finishes the screen during onCreate, so no password
     * is asked for.
     */
    private void loadStoredData() {
        this.storedData = CustomApp.getInstance().getSessionId();

        if (storedData != null && storedData.startsWith("start_with_")) {
            finishWithResult(null);
        }
    }

    private void initView() {
        toolbarHelper.titleBar(R.id.toolbar).init();
        bindViews();
        bindListeners();

        pwdInput.setFocusable(true);
        pwdInput.setFocusableInTouchMode(true);
        pwdInput.requestFocus();

        // Shows the keyboard 500 ms later from a Timer thread rather than during onCreate.
        Timer timer = new Timer();
        final Activity activity = this;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ScreenUtils.showSoftInput(activity, pwdInput);
            }
        }, 500);
    }

    private void bindViews() {
        backButton = findViewById(R.id.ib_back);
        pwdInput = findViewById(R.id.passwordInputView0);
        showSrcCheck = findViewById(R.id.chk_is_show_src);
        deleteButton = findViewById(R.id.btn_del);
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        showSrcCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                pwdInput.setShowSrc(isChecked);
            }
        });

        pwdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String pwd = s.toString();

                // Each time the text reaches six characters and stored data exists, a decrypt is
                // attempted. A wrong password only shows a toast and leaves the screen open for
                // another try.
                if (pwd.length() == 6 && storedData != null && storedData.length() > 0) {
                    finishWithResult(pwd);
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * A null pwd means storedData is already plain. A non-null pwd must decrypt to marker-prefixed
     * text, or the method returns without finishing. For "start_with_X" the serializer receives
     * "X".
     */
    private void finishWithResult(String pwd) {
        String result = null;

        if (pwd != null) {
            String decryptedString = decryptStoredPassword(pwd);

            if (decryptedString == null) {
                return;
            }
            result = decryptedString;
        } else {
            result = storedData;
        }

        String jsonStr = result.substring(11);

        CalllogSerializer cs = new CalllogSerializer();
        cloudCalllogs = cs.deserialize(jsonStr);

        Intent data = new Intent();
        CustomApp.getInstance().setCloudCallLogs(cloudCalllogs);
        // The extra's value is whatever pwdInput holds, which is nothing typed on the automatic
        // path from loadStoredData.
        data.putExtra("", pwdInput.getText().toString());

        setResult(Activity.RESULT_OK, data);
        ScreenUtils.hideSoftInput(InputCloudCalllogPwdActivity.this.activity);
        finish();
    }

    /**
     * Turns "u005C" back into "/" before decrypting. It returns null after a toast when decryption
     * throws or the plaintext lacks the marker, and callers treat null as staying on the screen.
     */
    private String decryptStoredPassword(String pwd) {
        String key = storedData.replaceAll("u005C", "/");

        String decryptedString;
        try {
            decryptedString = DesCipher.decryptText(pwd, key);

            // 防止解析出来的字符串不是以start_with_开头，而是乱码
            if (!decryptedString.startsWith("start_with_")) {
                ToastUtil.showToast(activity, R.string.calllog_pwd_input_err);
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showToast(activity, R.string.calllog_pwd_input_err);
            return null;
        }

        return decryptedString;
    }

    /**
     * Checks pwd against storedData locally first, and nothing is posted if that fails. It then
     * posts a call-log request built from an empty string to the same endpoint the export screen
     * uses. A reply index of 0 shows a toast and closes the screen; any other index shows the
     * reply's value.
     */
    private void verifyPasswordWithServer(String pwd) {
        String decryptedString = decryptStoredPassword(pwd);

        if (decryptedString == null) {
            return;
        }

        LoadingDialog.getInstance().showWithMessage(activity, "", true);

        HttpHelper.postJson(this, api.ApiUrls.baseUrl + "/ContactBackuper_V2/10077.do", RequestBuilder2.buildCallLogRequest(""), new HttpCallback() {
            @Override
            public void onFinish() {
                if (isFinishing()) {
                    return;
                }

                LoadingDialog.getInstance().dismiss();
            }

            @Override
            public void onSuccess(String response) {
                if (isFinishing()) {
                    return;
                }

                if (response == null) {
                    return;
                }

                KeyValue keyValue = ResponseParser.parseReplyResult(response);

                if (keyValue.getIndex() == 0) {
                    ToastUtil.showText(activity, "");
                    closeActivity();
                } else {
                    ToastUtil.showText(activity, keyValue.getValue());
                }
            }

            @Override
            public void onError(String msg) {
                if (isFinishing()) {
                    return;
                }

                ToastUtil.showText(activity, msg);
            }
        });
    }

    private void closeActivity() {
        finish();
    }

    /**
     * Back is consumed and closes the screen without setting a result.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                closeActivity();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSwipeBack() {
        closeActivity();
    }
}
