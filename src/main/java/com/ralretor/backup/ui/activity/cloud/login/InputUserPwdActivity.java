package com.ralretor.backup.ui.activity.cloud.login;

import app.crypto.SignUtil;
import app.dialog.LoadingDialog;
import app.parse.HttpHelper;
import app.parse.RequestBuilder2;
import app.util2.EditTextHelper;
import app.util2.PasswordValidator;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.ui.activity.R;

import toast.ToastUtil;

/**
 * 设置密码页面：验证过手机号后设置登录密码并注册账号（带 unionId 时同时绑定微信），成功返回 RESULT_OK
 */
public class InputUserPwdActivity extends BaseGestureActivity {
    //注册URL
    private final String URL_REGISTER = api.ApiUrls.baseUrl + "/BackupService_V2/register.do";
    //当前上下文
    public InputUserPwdActivity activity;
    public ImageButton backButton;
    public EditText pwdInput;
    public EditText pwdAgainInput;
    public Button okButton;
    //手机号
    public String phoneNum;
    //验证码发送时间
    public String sendTime;
    //微信授权后的unionId
    public String unionId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_user_pwd);
        activity = this;
        initView();
        readIntentExtras();
    }

    private void initView() {
        toolbarHelper.titleBar(R.id.toolbar).init();
        backButton = (ImageButton) findViewById(R.id.ib_back);
        pwdInput = (EditText) findViewById(R.id.et_user_pwd);
        pwdAgainInput = (EditText) findViewById(R.id.et_user_pwd_again);
        okButton = (Button) findViewById(R.id.btn_ok);
        EditTextHelper.setup(pwdInput);
        EditTextHelper.setup(pwdAgainInput);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        phoneNum = intent.getStringExtra("phone_num");
        sendTime = intent.getStringExtra("sendTime");
        unionId = intent.getStringExtra("unionId");
    }

    /**
     * 注册
     */
    private void register() {
        String pwd = pwdInput.getText().toString();
        if (!new PasswordValidator(activity).isValidPassword(pwd)) {
            return;
        }
        if (!pwd.equals(pwdAgainInput.getText().toString())) {
            ToastUtil.showToast(activity, "两次输入的密码不一致");
            return;
        }
        final LoadingDialog loadingDialog = LoadingDialog.getInstance();
        loadingDialog.showWithMessage(this, "正在注册...", true);
        HttpHelper.postJson(this, URL_REGISTER, RequestBuilder2.buildRegisterRequest(phoneNum, sendTime, SignUtil.sign(pwd), unionId), new LoginActivity.AccountCallback(this, loadingDialog) {
            @Override
            public void onReply(String response) {
                finishOnResult(response, "注册成功，请登录", phoneNum);
            }
        });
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
