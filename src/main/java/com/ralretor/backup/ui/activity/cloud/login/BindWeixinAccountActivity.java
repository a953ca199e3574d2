/*
 * Links a phone number to the unionId passed in by the caller. The user first requests a
 * verification code and then submits it. sendVerifyCode checks the number, starts a 60-second
 * countdown on a worker thread that ticks countdownHandler, and posts the number. Its response
 * supplies sendTime and phoneNumRegistered and unlocks the code field and the next button. The
 * next button feeds bindOrVerify, which picks one of two endpoints from phoneNumRegistered. Either
 * successful path ends by returning RESULT_OK with the unionId, directly or through
 * onActivityResult after InputUserPwdActivity reports success.
 */
package com.ralretor.backup.ui.activity.cloud.login;

import callback.HttpCallback;

import app.dialog.LoadingDialog;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.model6.KeyValue;

import app.parse.HttpHelper;
import app.parse.RequestBuilder2;
import app.parse.ResponseParser;

import app.util.PhoneValidator;

import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.activity.web.WebActivity;
import com.ralretor.ui.activity.R;

import app.account.SendTimeRegResult;

import toast.ToastUtil;

public class BindWeixinAccountActivity extends BaseGestureActivity {
   /**
    * Set to this in onCreate so anonymous listeners and HTTP callbacks can pass the activity as a
    * context.
    */
   public BindWeixinAccountActivity activity;
   //Activity请求码
   public final int requestCode = 10001;
   //手机号已注册时绑定的URL
   private final String URL_PHONE_NUM_REGISTER_SUCCESS = api.ApiUrls.baseUrl + "/BackupService_V2/10043.do";
   //手机号未注册时校验验证码的URL
   private final String URL_PHONE_NUM_FIRST_USE_SUCCESS = api.ApiUrls.baseUrl + "/BackupService_V2/10046.do";
   //发送验证码的URL
   private final String URL_SEND_VERIFY_CODE = api.ApiUrls.baseUrl + "/BackupService_V2/10044.do";
   //验证码控件
   public EditText codeInput;
   //手机号控件
   public EditText phoneNumInput;
   //获取验证码按钮控件
   public Button getCodeButton;
   //下一步按钮控件
   public Button nextStepButton;
   //返回按钮控件
   public ImageButton backButton;
   //验证码发送时间
   public String sendTime;
   //是否正在倒计时
   public boolean countingDown = false;
   //倒计时秒数变量
   public int countdownSeconds = 60;
   //倒计时消息常量
   public final int countdownMessageId = 10001;
   //倒计时处理器，每条消息刷新一次按钮上的秒数
   public Handler countdownHandler = new Handler(new Handler.Callback() {
      // The Handler is built during construction on the main thread, so ticks sent from the
      // countdown thread are handled there and may touch views.
      @Override
      public boolean handleMessage(Message msg) {
         // Shows the counter as it reads now, not as it was when the tick was sent. At 0 it clears
         // the flag, drops queued ticks and re-enables the button for a resend; any other value
         // keeps the button disabled so no second send starts mid-countdown.
         getCodeButton.setText(countdownSeconds + "");
         if (countdownSeconds == 0) {
            countingDown = false;
            countdownHandler.removeMessages(countdownMessageId);
            getCodeButton.setEnabled(true);
            getCodeButton.setText("重新发送");
         } else {
            getCodeButton.setEnabled(false);
         }
         return false;
      }
   });
   //指示手机号是否已注册的变量
   public boolean phoneNumRegistered;
   /**
    * 绑定或者验证验证码
    *
    * @param phoneNum 手机号
    * @param verifiedPhoneCode 验证码
    */
   private void bindOrVerify(final String phoneNum, final String verifiedPhoneCode) {
      // phoneNumRegistered comes from the latest successful send-code response. A registered
      // number is bound right away with unionId; for an unregistered one the code is only checked
      // here, and the account is finished on the password screen.
      if (phoneNumRegistered) {
         LoadingDialog.getInstance().showWithMessage(this, "正在绑定...", true);
         // sendTime from the send-code response travels with the code, so a code can only be
         // submitted after a send has succeeded.
         HttpHelper.postJson(this, URL_PHONE_NUM_REGISTER_SUCCESS, RequestBuilder2.buildBindRequest(phoneNum, verifiedPhoneCode, sendTime, unionId), new HttpCallback() {
            @Override
            public void onFinish() {
               // Callbacks can arrive after the user has left, so UI work is skipped once the
               // activity is finishing.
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
               KeyValue keyValue = ResponseParser.parseEmptyResult(response);
               // Index 0 means success: the caller gets the unionId back and this screen closes.
               // Any other index carries a message for the toast, and the screen stays open for a
               // retry.
               if (keyValue.getIndex() == 0) {
                  Intent intent = new Intent();
                  intent.putExtra("unionId", unionId);
                  setResult(RESULT_OK, intent);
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
         });
      } else {
         LoadingDialog.getInstance().showWithMessage(this, "正在校验验证码...", true);
         HttpHelper.postJson(this, URL_PHONE_NUM_FIRST_USE_SUCCESS, RequestBuilder2.buildPhoneVerifyRequest(phoneNum, verifiedPhoneCode, sendTime), new HttpCallback() {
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
               KeyValue keyValue = ResponseParser.parseSimpleCodeResult(response);
               if (keyValue.getIndex() == 0) {
                  // Phone, sendTime and unionId are forwarded to the password screen. Its
                  // RESULT_OK comes back through onActivityResult under requestCode.
                  Intent intent = new Intent(activity, InputUserPwdActivity.class);
                  intent.putExtra("phone_num", phoneNum);
                  intent.putExtra("sendTime", sendTime);
                  intent.putExtra("unionId", unionId);
                  startActivityForResult(intent, requestCode);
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
         });
      }
   }

   //获取微信授权后的unionId
   public String unionId;

   /**
    * 发送验证码
    */
   private void sendVerifyCode() {
      // Rejects an empty number, one shorter than 11 characters, or one failing PhoneValidator,
      // each with its own message, before any countdown or request starts.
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
      // The countdown starts before the request so the button is disabled at once. Both failure
      // branches below undo it.
      startCountdown();
      final LoadingDialog loadingDialog = LoadingDialog.getInstance();
      loadingDialog.showWithMessage(this, "正在发送验证码...", true);
      HttpHelper.postJson(this, URL_SEND_VERIFY_CODE, RequestBuilder2.buildPhoneNumRequest(phoneNum), new HttpCallback() {
         @Override
         public void onFinish() {
            if (isFinishing()) {
               return;
            }
            loadingDialog.dismiss();
         }

         @Override
         public void onSuccess(String response) {
            if (isFinishing()) {
               return;
            }
            if (response == null) {
               return;
            }
            SendTimeRegResult entity = ResponseParser.parseSendTimeRegResult(response);
            if (entity.getCode() == 0) {
               ToastUtil.showToast(activity, "验证码已发送，请注意查收");
               // Success unlocks the code field and the next button, which initView left disabled.
               // It also locks the phone field, so the number submitted later is the one the code
               // was sent to.
               codeInput.setFocusable(true);
               codeInput.setFocusableInTouchMode(true);
               codeInput.requestFocus();
               phoneNumInput.setEnabled(false);
               nextStepButton.setEnabled(true);
               codeInput.setEnabled(true);
               // These are the two values bindOrVerify depends on; a later successful resend
               // overwrites both.
               sendTime = entity.getSendTime();
               phoneNumRegistered = entity.isPhoneNumRegistered();
               Log.i("isPhoneNumReged--->", phoneNumRegistered + "");
            } else {
               ToastUtil.showToast(activity, entity.getMessage());
               // Clearing countingDown makes the worker loop exit at its next check, up to a
               // second later. Removing queued ticks stops a pending one from disabling the button
               // again.
               countingDown = false;
               countdownHandler.removeMessages(countdownMessageId);
               getCodeButton.setEnabled(true);
               getCodeButton.setText("重新发送");
            }
         }

         @Override
         public void onFailure(String e) {
            if (isFinishing()) {
               return;
            }
            ToastUtil.showToast(activity, e);
            countingDown = false;
            countdownHandler.removeMessages(countdownMessageId);
            getCodeButton.setEnabled(true);
            getCodeButton.setText("重新发送");
         }
      });
   }

   /**
    * 关闭当前Activity
    */
   private void closeActivity() {
      finish();
   }

   /**
    * 查找控件Id
    */
   private void findViews() {
      backButton = (ImageButton) findViewById(R.id.ib_back);
      getCodeButton = (Button) findViewById(R.id.btn_get_code);
      nextStepButton = (Button) findViewById(R.id.btn_next_step);
      phoneNumInput = (EditText) findViewById(R.id.et_phone_num);
      codeInput = (EditText) findViewById(R.id.et_code);
      protocolText = (TextView) findViewById(R.id.tv_protocol);
      privacyText = (TextView) findViewById(R.id.tv_privacy);
   }

   //协议TextView控件
   public TextView protocolText;
   //隐私TextView控件
   public TextView privacyText;

   /**
    * 读取Intent中的Extras
    */
   private void readIntentExtras() {
      unionId = getIntent().getStringExtra("unionId");
   }

   /**
    * 初始化界面
    */
   private void initView() {
      // findViews must run before setListeners and the paint changes, because they use the fields
      // it assigns.
      toolbarHelper.titleBar(R.id.toolbar).init();
      findViews();
      setListeners();
      protocolText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
      protocolText.getPaint().setAntiAlias(true);
      privacyText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
      privacyText.getPaint().setAntiAlias(true);
      // The code field and next button stay disabled until a send succeeds.
      codeInput.setEnabled(false);
      nextStepButton.setEnabled(false);
   }

   @Override
   public void onSwipeBack() {
      closeActivity();
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Only the password screen launched from bindOrVerify uses this request code. On its success
      // the unionId is passed up just as after a direct bind; on cancel this screen stays open.
      if (requestCode == this.requestCode) {
         if (resultCode == RESULT_OK) {
            Intent intent = new Intent();
            intent.putExtra("unionId", unionId);
            setResult(RESULT_OK, intent);
            finish();
         }
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_cloud_bind_wx_account);
      activity = this;
      // initView runs before readIntentExtras without harm, because unionId is first read inside
      // click handlers and callbacks.
      initView();
      readIntentExtras();
   }

   /**
    * 监听回退按钮
    */
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back is consumed and only finishes, without setting a result.
      switch (keyCode) {
         case KeyEvent.KEYCODE_BACK:
            closeActivity();
            return true;
      }
      return super.onKeyDown(keyCode, event);
   }

   /**
    * 设置控件监听器
    */
   private void setListeners() {
      backButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            closeActivity();
         }
      });
      getCodeButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            sendVerifyCode();
         }
      });
      nextStepButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            String phoneNum = phoneNumInput.getText().toString();
            String verifiedPhoneCode = codeInput.getText().toString();
            // Repeats the phone length checks but not PhoneValidator, which is not needed because
            // the phone field is locked after a successful send. The code must be at least 6
            // characters; longer input goes through to the server.
            if (phoneNum.length() == 0) {
               ToastUtil.showToastRes(activity, R.string.please_input_phone_num);
               return;
            } else if (phoneNum.length() < 11) {
               ToastUtil.showToastRes(activity, R.string.please_complete_phone_num);
               return;
            } else if (verifiedPhoneCode.length() == 0) {
               ToastUtil.showToastRes(activity, R.string.please_input_verification_code);
               return;
            } else if (verifiedPhoneCode.length() < 6) {
               ToastUtil.showToastRes(activity, R.string.please_complete_verification_code);
               return;
            }
            bindOrVerify(phoneNum, verifiedPhoneCode);
         }
      });
      protocolText.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Intent intent = new Intent(activity, WebActivity.class);
            intent.putExtra("url", "http://www.vendor.example/user_protocol_android.html");
            activity.startActivity(intent);
         }
      });
      privacyText.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Intent intent = new Intent(activity, WebActivity.class);
            intent.putExtra("url", "http://www.vendor.example/privacy_policy_android.html");
            activity.startActivity(intent);
         }
      });
   }

   /**
    * 开始倒计时
    */
   private void startCountdown() {
      // Each call resets the counter to 60, so a resend after a failure or after reaching 0 starts
      // a full minute again.
      countingDown = true;
      countdownSeconds = 60;
      Thread thread = new Thread(new Runnable() {
         @Override
         public void run() {
            // Each pass sends a tick, then decrements and sleeps a second, so 60 ticks go out over
            // about a minute and the display normally runs from 59 down to 0. The loop also stops
            // as soon as countingDown is cleared by a failed send or by the handler at 0.
            while (countingDown && countdownSeconds > 0) {
               if (countdownSeconds > 0) {
                  countdownHandler.sendEmptyMessage(countdownMessageId);
                  countdownSeconds--;
                  try {
                     Thread.currentThread().sleep(1000);
                  } catch (InterruptedException e) {
                     e.printStackTrace();
                  }
               }
            }
         }
      });
      thread.start();
   }
}
