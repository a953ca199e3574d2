package com.ralretor.backup.ui.activity.cloud.acc.resetpwd;

import app.crypto.SignUtil;
import app.dialog.LoadingDialog;
import app.parse.HttpHelper;
import app.parse.RequestBuilder2;
import app.util2.PasswordValidator;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.activity.cloud.login.LoginActivity;
import com.ralretor.backup.ui.activity.cloud.login.PhoneRegActivity;
import com.ralretor.ui.activity.R;

import toast.ToastUtil;

/**
 * 重置密码页面：手机号、短信验证码和新密码，成功后返回 RESULT_OK
 */
public class ResetPwdInputPhoneNumActivity extends BaseGestureActivity {
    //重置密码的URL
    private final String URL_RESET_PWD = api.ApiUrls.baseUrl + "/BackupService_V2/resetPwd.do";
    //当前上下文
    public ResetPwdInputPhoneNumActivity activity;
    public ImageButton backButton;
    public EditText phoneNumInput;
    public EditText codeInput;
    public Button getCodeButton;
    public EditText pwdInput;
    public Button okButton;
    //发送验证码和倒计时
    public PhoneRegActivity.VerifyCodeSender codeSender;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pwd_input_phone_num);
        activity = this;
        initView();
    }

    private void initView() {
        toolbarHelper.titleBar(R.id.toolbar).init();
        backButton = (ImageButton) findViewById(R.id.ib_back);
        phoneNumInput = (EditText) findViewById(R.id.et_phone_num);
        codeInput = (EditText) findViewById(R.id.et_code);
        getCodeButton = (Button) findViewById(R.id.btn_get_code);
        pwdInput = (EditText) findViewById(R.id.et_user_pwd);
        okButton = (Button) findViewById(R.id.btn_ok);
        codeSender = new PhoneRegActivity.VerifyCodeSender(this, phoneNumInput, codeInput, getCodeButton, okButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPwd();
            }
        });
    }

    /**
     * 重置密码
     */
    private void resetPwd() {
        final String phoneNum = phoneNumInput.getText().toString();
        String code = codeInput.getText().toString();
        String pwd = pwdInput.getText().toString();
        if (!codeSender.isCodeComplete(code)) {
            return;
        }
        if (!new PasswordValidator(activity).isValidPassword(pwd)) {
            return;
        }
        final LoadingDialog loadingDialog = LoadingDialog.getInstance();
        loadingDialog.showWithMessage(this, "正在重置密码...", true);
        HttpHelper.postJson(this, URL_RESET_PWD, RequestBuilder2.buildResetPwdRequest(phoneNum, code, codeSender.sendTime, SignUtil.sign(pwd)), new LoginActivity.AccountCallback(this, loadingDialog) {
            @Override
            public void onReply(String response) {
                finishOnResult(response, "密码已重置，请用新密码登录", phoneNum);
            }
        });
    }

    @Override
    public void onDestroy() {
        codeSender.stopCountdownMessages();
        super.onDestroy();
    }

    @Override
    public void onSwipeBack() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
