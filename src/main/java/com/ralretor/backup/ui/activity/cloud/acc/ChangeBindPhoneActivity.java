/*
 * Final step of changing the bound phone: the user enters a new number, requests an SMS code, then
 * submits the number and code. Requesting a code starts a 60-second worker-thread countdown that
 * posts one message per second to a main-thread Handler. That Handler rewrites the code button's
 * label and re-enables the button at zero; a failed request stops both the worker and the Handler.
 * A successful send locks the phone field and unlocks the code field and OK button. The phone
 * field's enabled state later decides whether leaving asks for confirmation. A successful submit
 * caches the new number and returns RESULT_OK to the screen that opened this one.
 */
package com.ralretor.backup.ui.activity.cloud.acc;

import callback.HttpCallback;

import app.dialog.LoadingDialog;
import app.model6.KeyValue;
import app.parse.HttpHelper;
import app.parse.RequestBuilder2;
import app.parse.ResponseParser;
import app.util.ScreenUtils;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import app.cache.AppCachePrefs;

import dialog.ConfirmDialog;

import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.ui.activity.R;

import java.util.Timer;
import java.util.TimerTask;

import toast.ToastUtil;

/**
 * 修改绑定手机页面
 */

public class ChangeBindPhoneActivity extends BaseGestureActivity {

    public EditText phoneEdit;
    public EditText codeEdit;
    public Button codeButton;
    public Button okButton;
    public ImageButton backButton;
    /**
     * Holds this activity so the anonymous callbacks can pass it as the context for toasts and
     * dialogs.
     */
    public ChangeBindPhoneActivity hostActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because its findViewById calls rely on it.
        setContentView(R.layout.activity_cloud_change_bind_pwd);

        this.hostActivity = this;

        initViews();
    }

    private void initViews() {
        // toolbarHelper is created by the base class's onCreate, so this works only after
        // super.onCreate has run.
        toolbarHelper.titleBar(R.id.toolbar).init();

        bindViews();
        bindListeners();

        // Until a code has actually been sent, the code field and OK button stay disabled;
        // requestSmsCode's success path turns them on.
        codeEdit.setEnabled(false);
        okButton.setEnabled(false);
    }

    private void bindViews() {
        backButton = findViewById(R.id.ib_back);
        codeButton = findViewById(R.id.btn_get_code);
        okButton = findViewById(R.id.btn_ok);
        phoneEdit = findViewById(R.id.et_phone_num);
        codeEdit = findViewById(R.id.et_code);
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitPage();
            }
        });

        codeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSmsCode();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitChange();
            }
        });
    }

    /**
     * Seconds left before another code may be requested. startCountdown resets it to 60 and the
     * worker thread decrements it.
     */
    public int countdown = 60;
    /**
     * While true, the worker thread keeps ticking; clearing it stops the loop at its next check.
     */
    public boolean counting = false;
    /**
     * The 'what' value of every tick message, also used to drop queued ticks when counting stops.
     */
    public final int countdownMessage = 10001;

    /**
     * Checks the number locally, starts the countdown, then posts a phone-check request; a
     * response whose index is 0 means the code was sent.
     */
    private void requestSmsCode() {
        String phone = phoneEdit.getText().toString();
        if (phone.length() == 0) {
            ToastUtil.showToast(hostActivity, "请输入手机号码");
            return;
        }
        // Any entry shorter than 8 characters is rejected as incomplete, so a 7-digit number never
        // reaches the server.
        if (phone.length() < 8) {
            ToastUtil.showToastRes(hostActivity, R.string.please_complete_phone_num);
            return;
        }
        // A request for a code to the number already bound is refused before any request is made.
        if (phone.equals(AppCachePrefs.getUserPhoneNum())) {
            ToastUtil.showToast(hostActivity, "与已绑定号码重复");
            return;
        }

        // The countdown starts before the request, so the first tick disables the button without
        // waiting for the server.
        startCountdown();

        final LoadingDialog loadingDialog = LoadingDialog.getInstance();
        loadingDialog.showWithMessage(this, "正在发送验证码...", true);
        String url = api.ApiUrls.baseUrl + "/ContactBackuper_V2/10045.do";
        String json = RequestBuilder2.buildPhoneCheckRequest(phone);
        HttpHelper.postJson(this, url, json, new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                // Callbacks do nothing once the activity is finishing, so no view is touched after
                // the user has left.
                if (isFinishing()) return;
                if (response == null) return;
                KeyValue kv = ResponseParser.parseSendTimeResult(response);
                if (kv.getIndex() == 0) {
                    ToastUtil.showToast(getHostActivity(), "验证码已发送，请注意查收");

                    getCodeEdit().setFocusable(true);
                    getCodeEdit().setFocusableInTouchMode(true);
                    getCodeEdit().requestFocus();

                    // Once a code is sent, the phone number is frozen and the code field and OK
                    // button are unlocked. exitPage reads the disabled phone field as a change in
                    // progress.
                    getCodeButton().setEnabled(false);
                    getPhoneEdit().setEnabled(false);
                    getCodeEdit().setEnabled(true);
                    getOkButton().setEnabled(true);
                    getCodeEdit().setEnabled(true);
                    getCodeEdit().setFocusable(true);

                    // The keyboard is opened on the just-focused code field by a Timer task 500 ms
                    // later.
                    Timer ti = new Timer();
                    ti.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            ScreenUtils.showKeyboard(getHostActivity(), getCodeEdit());
                        }
                    }, 500);

                } else {
                    // On a server refusal, the response's message is shown and the countdown is
                    // cancelled. Clearing counting ends the worker loop, removing queued ticks
                    // stops stale labels, and the button offers a resend.
                    ToastUtil.showToast(getHostActivity(), kv.getValue());
                    counting = false;
                    getHandler().removeMessages(countdownMessage);
                    getCodeButton().setEnabled(true);
                    getCodeButton().setText("重新发送");
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                if (isFinishing()) return;
                // A transport failure unwinds the countdown the same way a refusal does.
                ToastUtil.showToast(getHostActivity(), errorMessage);
                counting = false;
                getHandler().removeMessages(countdownMessage);
                getCodeButton().setEnabled(true);
                getCodeButton().setText("重新发送");
            }

            @Override
            public void onFinish() {
                if (isFinishing()) return;
                // The loading dialog is closed here rather than in onSuccess or onFailure, so it
                // is dismissed for either outcome.
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Built during activity construction, so it handles ticks on the main thread's looper and may
     * touch views. Each tick reads the current countdown field, not data carried in the message.
     * At 0 it stops counting and turns the button back into a resend button.
     */
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            getCodeButton().setText("" + getCountdown());
            if (getCountdown() == 0) {
                setCounting(false);
                getHandler().removeMessages(countdownMessage);
                getCodeButton().setEnabled(true);
                getCodeButton().setText("重新发送");
            } else {
                getCodeButton().setEnabled(false);
            }
            return false;
        }
    });

    /**
     * Resets the counter and starts a worker that sends one tick, decrements, then sleeps one
     * second. Starting at 60, it sends ticks while countdown is 60 down to 1. After the last
     * decrement to 0 the loop exits, and the handler, reading 0, re-enables the button.
     */
    private void startCountdown() {
        counting = true;
        countdown = 60;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isCounting() && getCountdown() > 0) {
                    if (getCountdown() > 0) {
                        getHandler().sendEmptyMessage(countdownMessage);
                        decrementCountdown();
                        try {
                            Thread.currentThread().sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Validates the new number and a code of at least 6 characters. It then sends the change
     * request, which carries the cached login password, old number and user id along with the new
     * number and code.
     */
    private void submitChange() {
        String phone = phoneEdit.getText().toString();
        String code = codeEdit.getText().toString();
        if (phone.length() == 0) {
            ToastUtil.showToast(hostActivity, "请输入手机号码");
            return;
        }
        if (phone.length() < 8) {
            ToastUtil.showToastRes(hostActivity, R.string.please_complete_phone_num);
            return;
        }
        if (code.length() == 0) {
            ToastUtil.showToast(hostActivity, "请输入验证码");
            return;
        }
        if (code.length() < 6) {
            ToastUtil.showToast(hostActivity, "请补全验证码");
            return;
        }

        final LoadingDialog loadingDialog = LoadingDialog.getInstance();
        loadingDialog.showWithMessage(this, "正在保存...", true);
        String url = api.ApiUrls.baseUrl + "/ContactBackuper_V2/10048.do";
        String json = RequestBuilder2.buildChangePhoneRequest(
                AppCachePrefs.getUserLoginPwd(),
                AppCachePrefs.getUserPhoneNum(),
                phone,
                AppCachePrefs.getUserId(),
                code);
        // Kept final so the callback caches exactly the number that was submitted.
        final String newPhone = phone;
        HttpHelper.postJson(this, url, json, new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                if (isFinishing()) return;
                if (response == null) return;
                KeyValue kv = ResponseParser.parseResultOnly(response);
                if (kv.getIndex() == 0) {
                    ToastUtil.showToast(getHostActivity(), "修改成功");
                    // The cache is updated only after the server accepts, so later comparisons
                    // with the bound number, such as the one in requestSmsCode, see the new value.
                    AppCachePrefs.setUserPhoneNum(newPhone);
                    // RESULT_OK is what InputOldPhoneNumActivity's onActivityResult waits for
                    // before it closes in turn.
                    ChangeBindPhoneActivity.this.setResult(RESULT_OK);
                    ChangeBindPhoneActivity.this.finish();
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
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * An enabled phone field means no code has been sent yet, so the page closes at once; once a
     * code is out, leaving asks for confirmation first.
     */
    private void exitPage() {
        if (phoneEdit.isEnabled()) {
            finish();
        } else {
            new ConfirmDialog(hostActivity, R.style.dialog, "放弃修改？", new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm(Dialog dialog) {
                    dialog.dismiss();
                    finish();
                }
            }).setTitle("提示").show();
        }
    }

    @Override
    public void onSwipeBack() {
        exitPage();
    }

    /**
     * Back is consumed here so it goes through the same confirm logic as the back button and the
     * swipe.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitPage();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * These accessors are what the anonymous callbacks, the Handler and the worker thread use to
     * reach views and countdown state.
     */
    public Button getCodeButton() {
        return codeButton;
    }

    public Button getOkButton() {
        return okButton;
    }

    public boolean isCounting() {
        return counting;
    }

    /**
     * Returns the value just set.
     */
    public boolean setCounting(boolean counting) {
        this.counting = counting;
        return counting;
    }

    public int getCountdown() {
        return countdown;
    }

    /**
     * Post-decrement returns the value before subtracting: it returns 60 while the field becomes
     * 59. The worker ignores the result.
     */
    public int decrementCountdown() {
        return countdown--;
    }

    public Handler getHandler() {
        return handler;
    }

    public EditText getPhoneEdit() {
        return phoneEdit;
    }

    public ChangeBindPhoneActivity getHostActivity() {
        return hostActivity;
    }

    public EditText getCodeEdit() {
        return codeEdit;
    }
}
