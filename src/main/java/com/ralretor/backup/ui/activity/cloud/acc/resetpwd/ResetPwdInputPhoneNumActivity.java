package com.ralretor.backup.ui.activity.cloud.acc.resetpwd;

import callback.HttpCallback;

import app.account.SendTimeRegResult;
import app.cache.AppCachePrefs;
import app.crypto.SignUtil;
import app.dialog.LoadingDialog;
import app.model6.KeyValue;
import app.parse.HttpHelper;
import app.parse.RequestBuilder2;
import app.parse.ResponseParser;
import app.util.PhoneValidator;
import app.util2.PasswordValidator;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.ui.activity.R;

import toast.ToastUtil;

/**
 * 重置密码页面：手机号、短信验证码和新密码，成功后返回 RESULT_OK
 */
public class ResetPwdInputPhoneNumActivity extends BaseGestureActivity {
    //发送验证码的URL
    private final String URL_SEND_VERIFY_CODE = api.ApiUrls.baseUrl + "/BackupService_V2/10044.do";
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
    //验证码发送时间
    public String sendTime;
    //倒计时秒数
    public int countdownSeconds;
    //倒计时消息
    public final int countdownMessageId = 10001;
    //倒计时处理器，每秒刷新一次按钮上的秒数
    public Handler countdownHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (countdownSeconds <= 0) {
                getCodeButton.setEnabled(true);
                getCodeButton.setText("重新发送");
            } else {
                getCodeButton.setEnabled(false);
                getCodeButton.setText(countdownSeconds + "");
                countdownSeconds--;
                countdownHandler.sendEmptyMessageDelayed(countdownMessageId, 1000);
            }
            return true;
        }
    });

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
        codeInput.setEnabled(false);
        okButton.setEnabled(false);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVerifyCode();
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
     * 发送验证码
     */
    private void sendVerifyCode() {
        String phoneNum = phoneNumInput.getText().toString();
        if (phoneNum.length() == 0) {
            ToastUtil.showToastRes(activity, R.string.please_input_phone_num);
            return;
        } else if (phoneNum.length() < 11) {
            ToastUtil.showToastRes(activity, R.string.please_complete_phone_num);
            return;
        } else if (!PhoneValidator.isValidPhoneNumber(phoneNum)) {
            ToastUtil.showToastRes(activity, R.string.phone_num_is_err);
            return;
        }
        startCountdown();
        final LoadingDialog loadingDialog = LoadingDialog.getInstance();
        loadingDialog.showWithMessage(this, "正在发送验证码...", true);
        HttpHelper.postJson(this, URL_SEND_VERIFY_CODE, RequestBuilder2.buildPhoneNumRequest(phoneNum), new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                if (isFinishing() || response == null) {
                    return;
                }
                SendTimeRegResult entity = ResponseParser.parseSendTimeRegResult(response);
                if (entity.getCode() == 0) {
                    ToastUtil.showToast(activity, "验证码已发送，请注意查收");
                    sendTime = entity.getSendTime();
                    phoneNumInput.setEnabled(false);
                    codeInput.setEnabled(true);
                    codeInput.requestFocus();
                    okButton.setEnabled(true);
                } else {
                    ToastUtil.showToast(activity, entity.getMessage());
                    stopCountdown();
                }
            }

            @Override
            public void onFailure(String e) {
                if (isFinishing()) {
                    return;
                }
                ToastUtil.showToast(activity, e);
                stopCountdown();
            }

            @Override
            public void onFinish() {
                if (isFinishing()) {
                    return;
                }
                loadingDialog.dismiss();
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
        if (code.length() == 0) {
            ToastUtil.showToastRes(activity, R.string.please_input_verification_code);
            return;
        } else if (code.length() < 6) {
            ToastUtil.showToastRes(activity, R.string.please_complete_verification_code);
            return;
        }
        if (!new PasswordValidator(activity).isValidPassword(pwd)) {
            return;
        }
        final LoadingDialog loadingDialog = LoadingDialog.getInstance();
        loadingDialog.showWithMessage(this, "正在重置密码...", true);
        HttpHelper.postJson(this, URL_RESET_PWD, RequestBuilder2.buildResetPwdRequest(phoneNum, code, sendTime, SignUtil.sign(pwd)), new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                if (isFinishing() || response == null) {
                    return;
                }
                KeyValue keyValue = ResponseParser.parseResultOnly(response);
                if (keyValue.getIndex() == 0) {
                    ToastUtil.showToast(activity, "密码已重置，请用新密码登录");
                    AppCachePrefs.setLastLoginAcc(phoneNum);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    ToastUtil.showToast(activity, keyValue.getValue());
                }
            }

            @Override
            public void onFailure(String e) {
                if (isFinishing()) {
                    return;
                }
                ToastUtil.showToast(activity, e);
            }

            @Override
            public void onFinish() {
                if (isFinishing()) {
                    return;
                }
                loadingDialog.dismiss();
            }
        });
    }

    private void startCountdown() {
        countdownSeconds = 60;
        countdownHandler.sendEmptyMessage(countdownMessageId);
    }

    private void stopCountdown() {
        countdownHandler.removeMessages(countdownMessageId);
        countdownSeconds = 0;
        countdownHandler.sendEmptyMessage(countdownMessageId);
    }

    @Override
    public void onDestroy() {
        countdownHandler.removeMessages(countdownMessageId);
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
        }
        return true;
    }
}
