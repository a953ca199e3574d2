/*
 * First step of changing the bound phone: the user re-enters the account password. It is checked
 * locally, then sent in signed form with the cached user id for server verification. When the
 * server answers with index 0, InputOldPhoneNumActivity is opened for a result under request code
 * 10001. If that chain later reports RESULT_OK, this screen also finishes with RESULT_OK, so a
 * completed change closes every step. Any other result leaves the user here.
 */
package com.ralretor.backup.ui.activity.cloud.acc;

import callback.HttpCallback;

import app.crypto.SignUtil;
import app.dialog.LoadingDialog;
import app.model6.KeyValue;
import app.parse.HttpHelper;
import app.parse.RequestBuilder2;
import app.parse.ResponseParser;
import app.util.ScreenUtils;
import app.util2.EditTextHelper;
import app.util2.PasswordValidator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import app.cache.AppCachePrefs;

import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.view.DrawableLeftBottomEditText;
import com.ralretor.ui.activity.R;

import toast.ToastUtil;

/**
 * 修改绑定手机  输入密码验证页
 */
public class ChangePhoneNumInputPwdActivity extends BaseGestureActivity {

    public DrawableLeftBottomEditText pwdEdit;
    public Button nextButton;
    public ImageButton backButton;
    /**
     * This activity itself, used as the context for the validator, toasts and the next screen's
     * intent inside callbacks.
     */
    public Activity hostActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone_input_pwd);

        this.hostActivity = this;

        initViews();
        initExtras();
    }

    private void initExtras() {

    }

    private void initViews() {
        toolbarHelper.titleBar(R.id.toolbar).init();
        bindViews();
        bindListeners();

        EditTextHelper.setup(pwdEdit);
        // Sizes the left password icon to 18 dp square; top and bottom become the bounds' width
        // and height. setCompoundDrawables draws the drawable with its bounds as given, so
        // setBounds must come first.
        int toppx = 18;
        int bottompx = 18;
        int top = ScreenUtils.dpToPx(hostActivity, toppx);
        int bottom = ScreenUtils.dpToPx(hostActivity, bottompx);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_pwd);
        drawable.setBounds(0, 0, top, bottom);
        pwdEdit.setCompoundDrawables(drawable, null, null, null);
    }

    private void bindViews() {
        backButton = findViewById(R.id.ib_back);
        pwdEdit = findViewById(R.id.et_user_pwd);
        nextButton = findViewById(R.id.btn_next);
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishPage();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestVerify();
            }
        });
    }

    private void requestVerify() {
        String uid = AppCachePrefs.getUserId();
        String inputPwd = pwdEdit.getText().toString();
        // A password the validator rejects stops here, and no request is sent.
        PasswordValidator validator = new PasswordValidator(hostActivity);
        if (!validator.isValidPassword(inputPwd)) {
            return;
        }

        final LoadingDialog loadingDialog = LoadingDialog.getInstance();
        loadingDialog.showWithMessage(this, "正在验证...", true);
        String url = api.ApiUrls.baseUrl + "/ContactBackuper_V2/10059.do";
        // The password reaches the request builder only in signed form.
        String json = RequestBuilder2.buildPasswordRequest(uid, SignUtil.sign(inputPwd));
        HttpHelper.postJson(this, url, json, new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                if (isFinishing()) return;
                if (response == null) return;
                KeyValue kv = ResponseParser.parseResultOnly(response);
                // Index 0 means the password was accepted. Any other index carries the server's
                // message in the value, which is shown as a toast.
                if (kv.getIndex() == 0) {
                    Intent intent = new Intent(getHostActivity(), InputOldPhoneNumActivity.class);
                    startActivityForResult(intent,requestCode);
                } else {
                    ToastUtil.showToast(getHostActivity(), kv.getValue());
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                if (isFinishing()) return;
                ToastUtil.showToast(getHostActivity(), errorMessage);
            }

            @Override
            public void onFinish() {
                if (isFinishing()) return;
                // Runs after either outcome, so the loading dialog closes whichever way the
                // request ends.
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Matched in onActivityResult to recognise the reply from InputOldPhoneNumActivity.
     */
    public final int requestCode = 10001;
    private void finishPage(){
        finish();
    }

    @Override
    public void onSwipeBack() {
        finishPage();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key, back button and swipe-back all leave without setting a result, so the
        // caller sees the default cancelled result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishPage();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // A RESULT_OK from the next step means the phone was changed; passing it up and finishing
        // closes this step as well.
        if (reqCode == requestCode && resultCode == RESULT_OK) {
            this.setResult(RESULT_OK);
            this.finish();
        }
    }

    public Activity getHostActivity() {
        return hostActivity;
    }
}
