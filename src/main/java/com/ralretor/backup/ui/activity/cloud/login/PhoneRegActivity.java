package com.ralretor.backup.ui.activity.cloud.login;

import app.account.SendTimeRegResult;
import app.dialog.LoadingDialog;
import app.model6.KeyValue;
import app.parse.HttpHelper;
import app.parse.RequestBuilder2;
import app.parse.ResponseParser;
import app.util.PhoneValidator;

import android.content.Intent;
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
 * 手机号注册页面：手机号和短信验证码，验证通过后设置密码；注册成功返回 RESULT_OK
 */
public class PhoneRegActivity extends BaseGestureActivity {
    //校验验证码的URL
    private final String URL_VERIFY_CODE = api.ApiUrls.baseUrl + "/BackupService_V2/10046.do";
    //设置密码请求码
    public final int requestCode = 10001;
    //当前上下文
    public PhoneRegActivity activity;
    public ImageButton backButton;
    public EditText phoneNumInput;
    public EditText codeInput;
    public Button getCodeButton;
    public Button nextStepButton;
    //发送验证码和倒计时
    public VerifyCodeSender codeSender;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_reg);
        activity = this;
        initView();
    }

    private void initView() {
        toolbarHelper.titleBar(R.id.toolbar).init();
        backButton = (ImageButton) findViewById(R.id.ib_back);
        phoneNumInput = (EditText) findViewById(R.id.et_phone_num);
        codeInput = (EditText) findViewById(R.id.et_code);
        getCodeButton = (Button) findViewById(R.id.btn_get_code);
        nextStepButton = (Button) findViewById(R.id.btn_next_step);
        codeSender = new VerifyCodeSender(this, phoneNumInput, codeInput, getCodeButton, nextStepButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        nextStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyCode();
            }
        });
    }

    /**
     * 校验验证码，通过后去设置密码
     */
    private void verifyCode() {
        final String phoneNum = phoneNumInput.getText().toString();
        String code = codeInput.getText().toString();
        if (!codeSender.isCodeComplete(code)) {
            return;
        }
        final LoadingDialog loadingDialog = LoadingDialog.getInstance();
        loadingDialog.showWithMessage(this, "正在校验验证码...", true);
        HttpHelper.postJson(this, URL_VERIFY_CODE, RequestBuilder2.buildPhoneVerifyRequest(phoneNum, code, codeSender.sendTime), new LoginActivity.AccountCallback(this, loadingDialog) {
            @Override
            public void onReply(String response) {
                KeyValue keyValue = ResponseParser.parseSimpleCodeResult(response);
                if (keyValue.getIndex() == 0) {
                    Intent intent = new Intent(activity, InputUserPwdActivity.class);
                    intent.putExtra("phone_num", phoneNum);
                    intent.putExtra("sendTime", codeSender.sendTime);
                    startActivityForResult(intent, requestCode);
                } else {
                    ToastUtil.showToast(activity, keyValue.getValue());
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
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

    /**
     * 短信验证码：校验手机号后发送验证码，按钮上倒计时 60 秒；发送成功后锁定手机号，启用验证码输入和下一步按钮，
     * 失败时停止倒计时。注册和重置密码页面共用
     */
    public static class VerifyCodeSender {
        //发送验证码的URL
        private final String URL_SEND_VERIFY_CODE = api.ApiUrls.baseUrl + "/BackupService_V2/10044.do";
        private final BaseGestureActivity activity;
        private final EditText phoneNumInput;
        private final EditText codeInput;
        private final Button getCodeButton;
        private final Button nextButton;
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

        /**
         * 验证码输入和下一步按钮先不可用；点获取验证码按钮时发送
         */
        public VerifyCodeSender(BaseGestureActivity activity, EditText phoneNumInput, EditText codeInput, Button getCodeButton, Button nextButton) {
            this.activity = activity;
            this.phoneNumInput = phoneNumInput;
            this.codeInput = codeInput;
            this.getCodeButton = getCodeButton;
            this.nextButton = nextButton;
            codeInput.setEnabled(false);
            nextButton.setEnabled(false);
            getCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendVerifyCode();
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
            loadingDialog.showWithMessage(activity, "正在发送验证码...", true);
            HttpHelper.postJson(activity, URL_SEND_VERIFY_CODE, RequestBuilder2.buildPhoneNumRequest(phoneNum), new LoginActivity.AccountCallback(activity, loadingDialog) {
                @Override
                public void onReply(String response) {
                    SendTimeRegResult entity = ResponseParser.parseSendTimeRegResult(response);
                    if (entity.getCode() == 0) {
                        ToastUtil.showToast(activity, "验证码已发送，请注意查收");
                        sendTime = entity.getSendTime();
                        phoneNumInput.setEnabled(false);
                        codeInput.setEnabled(true);
                        codeInput.requestFocus();
                        nextButton.setEnabled(true);
                    } else {
                        ToastUtil.showToast(activity, entity.getMessage());
                        stopCountdown();
                    }
                }

                @Override
                public void onFailure(String e) {
                    super.onFailure(e);
                    if (!activity.isFinishing()) {
                        stopCountdown();
                    }
                }
            });
        }

        /**
         * 验证码要填满 6 位，否则提示并返回 false
         */
        public boolean isCodeComplete(String code) {
            if (code.length() == 0) {
                ToastUtil.showToastRes(activity, R.string.please_input_verification_code);
                return false;
            } else if (code.length() < 6) {
                ToastUtil.showToastRes(activity, R.string.please_complete_verification_code);
                return false;
            }
            return true;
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

        /**
         * 页面关闭时停止倒计时
         */
        public void stopCountdownMessages() {
            countdownHandler.removeMessages(countdownMessageId);
        }
    }
}
