package com.ralretor.backup.ui.activity.cloud.login;

import callback.HttpCallback;

import app.account.LoginResponse;
import app.cache.AppCachePrefs;
import app.crypto.SignUtil;
import app.dialog.LoadingDialog;
import app.model6.KeyValue;
import app.parse.HttpHelper;
import app.parse.RequestBuilder2;
import app.parse.ResponseParser;
import app.util2.EditTextHelper;
import app.util2.PasswordValidator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cipher.AesCipher;

import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.activity.cloud.acc.resetpwd.ResetPwdInputPhoneNumActivity;
import com.ralretor.ui.activity.R;

import quota.StorageQuota;

import session.UserSession;

import signin.WeixinSignInActivity;

import toast.ToastUtil;

/**
 * 登录页面：账号（手机号或用户名）和密码登录，成功后返回 RESULT_OK
 */
public class LoginActivity extends BaseGestureActivity {
    //登录URL
    private final String URL_LOGIN = api.ApiUrls.baseUrl + "/ContactBackuper_V2/10054.do";
    //注册请求码
    public final int requestReg = 10001;
    //重置密码请求码
    public final int requestResetPwd = 10002;
    //微信授权请求码
    public final int requestWeixinAuth = 10003;
    //绑定微信账号请求码
    public final int requestBindWeixin = 10004;
    //当前上下文
    public LoginActivity activity;
    //返回按钮控件
    public ImageButton backButton;
    //账号控件
    public EditText accountInput;
    //密码控件
    public EditText pwdInput;
    //登录按钮控件
    public Button loginButton;
    //注册控件
    public TextView regText;
    //忘记密码控件
    public TextView forgetPwdText;
    //微信登录按钮控件
    public Button weixinButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        activity = this;
        initView();
    }

    /**
     * 初始化界面
     */
    private void initView() {
        toolbarHelper.titleBar(R.id.toolbar).init();
        findViews();
        setListeners();
        EditTextHelper.setup(accountInput);
        EditTextHelper.setup(pwdInput);
        showLastLoginAcc();
    }

    /**
     * 查找控件Id
     */
    private void findViews() {
        backButton = (ImageButton) findViewById(R.id.ib_back);
        accountInput = (EditText) findViewById(R.id.et_user_acc);
        pwdInput = (EditText) findViewById(R.id.et_user_pwd);
        loginButton = (Button) findViewById(R.id.btn_login);
        regText = (TextView) findViewById(R.id.tv_reg);
        forgetPwdText = (TextView) findViewById(R.id.tv_forget_pwd);
        weixinButton = (Button) findViewById(R.id.btn_weixin);
    }

    /**
     * 显示上次登录的账号
     */
    private void showLastLoginAcc() {
        String lastAcc = AppCachePrefs.getLastLoginAcc();
        if (lastAcc != null) {
            accountInput.setText(lastAcc);
            accountInput.setSelection(lastAcc.length());
        }
    }

    /**
     * 设置控件监听器
     */
    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        regText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, RegModeActivity.class);
                startActivityForResult(intent, requestReg);
            }
        });
        forgetPwdText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ResetPwdInputPhoneNumActivity.class);
                startActivityForResult(intent, requestResetPwd);
            }
        });
        weixinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, WeixinSignInActivity.class);
                startActivityForResult(intent, requestWeixinAuth);
            }
        });
    }

    /**
     * 登录
     */
    private void login() {
        final String account = accountInput.getText().toString().trim();
        String pwd = pwdInput.getText().toString();
        if (account.length() == 0) {
            ToastUtil.showToast(activity, "请输入手机号或用户名");
            return;
        }
        if (!new PasswordValidator(activity).isValidPassword(pwd)) {
            return;
        }
        final String signedPwd = SignUtil.sign(pwd);
        final LoadingDialog loadingDialog = LoadingDialog.getInstance();
        loadingDialog.showWithMessage(this, "正在登录...", true);
        HttpHelper.postJson(this, URL_LOGIN, RequestBuilder2.buildUserAccountRequest(account, signedPwd), new AccountCallback(this, loadingDialog) {
            @Override
            public void onReply(String response) {
                // 登录结果是密文，密钥由包名得出
                String result = AesCipher.decrypt(response, SignUtil.signature(getPackageName()));
                LoginResponse info = ResponseParser.parseUserInfoResult(result);
                Integer code = info.getCode();
                if (code != null && code == 0) {
                    saveLoginInfo(info, account, signedPwd);
                    ToastUtil.showToast(activity, "登录成功");
                    setResult(RESULT_OK);
                    finish();
                } else {
                    String msg = info.getMessage();
                    ToastUtil.showToast(activity, msg == null || msg.length() == 0 ? "登录失败" : msg);
                }
            }
        });
    }

    /**
     * 保存登录信息：容量、会话、服务时间、文件服务器地址、维护状态
     */
    private void saveLoginInfo(LoginResponse info, String account, String signedPwd) {
        CustomApp app = CustomApp.getInstance();
        app.setStartTime(info.getQuotaGb() * 1024L * 1024L * 1024L);
        StorageQuota quota = info.getQuota();
        if (quota != null) {
            app.setEndTime(quota.getEndTime());
            app.setLastSyncTime(quota.getLastSyncTime());
            app.setTotalSize(quota.getTotalSize());
            app.setTimestamp(quota.getTimestamp());
            app.setWallpaperCount(quota.getTotalCount());
        }
        UserSession.getInstance().saveSession(info.getSessionId(), info.getUserName(), info.getUserId(), signedPwd,
                info.getRealName(), info.getAccountType(), info.getLoginType(), info.getPhoneNumber(),
                info.getNickname(), info.getUserSk(), info.getAvatarUrl());
        AppCachePrefs.setPayUser(info.payUser);
        AppCachePrefs.setInActiveTime(info.inActiveTime);
        AppCachePrefs.setActiveTime(info.activeTime);
        AppCachePrefs.setFileServerInterfaceAddr(info.fileServerInterfaceAddr);
        AppCachePrefs.setFileServerDownloadAddr(info.fileServerDownloadAddr);
        AppCachePrefs.setDjFileServerInterfaceAddr(info.djFileServerInterfaceAddr);
        AppCachePrefs.setMaintenance(info.isMaintenance());
        AppCachePrefs.setMaintenanceTip(info.getMaintenanceTip());
        AppCachePrefs.setLastLoginAcc(account);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == requestReg || requestCode == requestResetPwd) {
            // 注册或重置密码后，用新账号密码登录
            pwdInput.setText("");
            showLastLoginAcc();
        } else if (requestCode == requestWeixinAuth) {
            // 微信授权后绑定手机号
            Intent intent = new Intent(activity, BindWeixinAccountActivity.class);
            intent.putExtra("unionId", data.getStringExtra("unionId"));
            startActivityForResult(intent, requestBindWeixin);
        } else if (requestCode == requestBindWeixin) {
            ToastUtil.showToast(activity, "微信绑定成功，请登录");
        }
    }

    /**
     * 账号页面（登录、注册、设置密码、重置密码）共用的请求回调：页面已关闭时不再处理；有回复时交给 onReply，
     * 失败时提示原因，结束时关闭加载框
     */
    public abstract static class AccountCallback extends HttpCallback {
        private final Activity activity;
        private final LoadingDialog loadingDialog;

        public AccountCallback(Activity activity, LoadingDialog loadingDialog) {
            this.activity = activity;
            this.loadingDialog = loadingDialog;
        }

        /**
         * 处理服务器的回复（不为 null，页面还在）
         */
        public abstract void onReply(String response);

        @Override
        public void onSuccess(String response) {
            if (activity.isFinishing() || response == null) {
                return;
            }
            onReply(response);
            // onReply 关闭了页面时 onFinish 不再处理，加载框在这里关闭
            if (activity.isFinishing()) {
                loadingDialog.dismiss();
            }
        }

        @Override
        public void onFailure(String e) {
            if (activity.isFinishing()) {
                return;
            }
            ToastUtil.showToast(activity, e);
        }

        @Override
        public void onFinish() {
            if (activity.isFinishing()) {
                return;
            }
            loadingDialog.dismiss();
        }

        /**
         * 只带结果码的回复：成功时提示 okMessage、记下登录账号并返回 RESULT_OK，否则提示服务器给的原因
         */
        public void finishOnResult(String response, String okMessage, String account) {
            KeyValue keyValue = ResponseParser.parseResultOnly(response);
            if (keyValue.getIndex() == 0) {
                ToastUtil.showToast(activity, okMessage);
                AppCachePrefs.setLastLoginAcc(account);
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            } else {
                ToastUtil.showToast(activity, keyValue.getValue());
            }
        }
    }

    @Override
    public void onSwipeBack() {
        finish();
    }

    /**
     * 监听回退按钮
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
