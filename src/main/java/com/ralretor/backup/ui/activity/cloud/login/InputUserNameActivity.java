/*
 * Lets the user rename the account given by the user_id extra, then returns to the caller. The
 * save button checks the name with AccountNameValidator and posts userId with the name. On result
 * index 0 it caches the name as the last login account, sets RESULT_OK and closes. Every other
 * exit goes through finishWithResult, whose result depends on the is_from_cloud extra.
 */
package com.ralretor.backup.ui.activity.cloud.login;

import callback.HttpCallback;

import app.dialog.LoadingDialog;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.cache.AppCachePrefs;

import app.model6.KeyValue;

import app.parse.HttpHelper;
import app.parse.RequestBuilder2;
import app.parse.ResponseParser;

import app.util.ScreenUtils;

import app.util2.AccountNameValidator;
import app.util2.EditTextHelper;

import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.ui.activity.R;

import toast.ToastUtil;

public class InputUserNameActivity extends BaseGestureActivity {
    //编辑用户名URL
    private final String URL_EDIT_USER_NAME = api.ApiUrls.baseUrl + "/BackupService_V2/10052.do";
    //当前上下文
    public InputUserNameActivity activity;
    //关闭按钮控件
    public ImageButton closeButton;
    //保存按钮控件
    public Button saveButton;
    //取消按钮控件
    public Button cancelButton;
    //用户名控件
    public EditText userNameInput;
    //用户ID
    public String userId;
    //标题
    public TextView titleText;
    //是否从云端进入
    public boolean isFromCloud = false;

    /**
     * 关闭当前Activity
     */
    private void finishWithResult() {
        // Leaving without saving still reports RESULT_OK unless the screen was opened with
        // is_from_cloud true. In that case no result is set, and the caller gets Android's default
        // cancelled result.
        if (!isFromCloud) {
            setResult(RESULT_OK);
        }
        finish();
    }

    /**
     * 查找控件Id
     */
    private void findViews() {
        closeButton = (ImageButton) findViewById(R.id.ib_close);
        titleText = (TextView) findViewById(R.id.tv_title);
        saveButton = (Button) findViewById(R.id.btn_save);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        userNameInput = (EditText) findViewById(R.id.et_user_name);
    }

    /**
     * 读取Intent中的Extras
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        userId = intent.getStringExtra("user_id");
        // Without the extra, isFromCloud keeps its false default, so the caller is told RESULT_OK
        // on any exit.
        if (intent.hasExtra("is_from_cloud")) {
            isFromCloud = intent.getBooleanExtra("is_from_cloud", false);
        }
    }

    /**
     *  初始化界面
     */
    private void initView() {
        toolbarHelper.titleBar(R.id.toolbar).init();
        findViews();
        setListeners();
        titleText.setText("编辑用户名");
        EditTextHelper.setup(userNameInput);
        // setCompoundDrawables draws with the drawable's own bounds, so the icon is sized here to
        // an 18dp square, converted to pixels for the screen density.
        int imageWidth = ScreenUtils.dpToPx(activity, 18);
        int imageHeight = ScreenUtils.dpToPx(activity, 18);
        Drawable userNameIcon = getResources().getDrawable(R.drawable.ic_acc);
        userNameIcon.setBounds(0, 0, imageWidth, imageHeight);
        userNameInput.setCompoundDrawables(userNameIcon, null, null, null);
    }

    @Override
    public void onSwipeBack() {
        finishWithResult();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_input_user_name);
        activity = this;
        // activity is assigned first because initView passes it to ScreenUtils. userId is read
        // after the views, which works because it is only used when saving.
        initView();
        readIntentExtras();
    }

    /**
     * 监听回退按钮
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finishWithResult();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 设置控件监听器
     */
    private void setListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithResult();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveUserName();
            }
        });
    }

    /**
     * 保存用户名
     */
    private void saveUserName() {
        final String userName = userNameInput.getText().toString();
        // An invalid name stops here with no request and no toast from this method.
        if (!AccountNameValidator.isValidAccountName(activity, userName)) {
            return;
        }
        final LoadingDialog loadingDialog = LoadingDialog.getInstance();
        loadingDialog.showWithMessage(this, "正在保存用户名...", true);
        HttpHelper.postJson(this, URL_EDIT_USER_NAME, RequestBuilder2.buildUserNameRequest(userId,
                userName), new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                // A response arriving after the screen has started finishing is ignored.
                if (isFinishing()) {
                    return;
                }
                if (response == null) {
                    return;
                }
                KeyValue keyValue = ResponseParser.parseGenericResult(response);
                int resultCode = keyValue.getIndex();
                // On success RESULT_OK is set whatever isFromCloud holds, unlike the exits through
                // finishWithResult.
                if (resultCode == 0) {
                    ToastUtil.showToast(activity, "用户名保存成功，请登录");
                    AppCachePrefs.setLastLoginAcc(userName);
                    setResult(RESULT_OK);
                    loadingDialog.dismiss();
                    finish();
                } else {
                    // On a non-zero index the screen stays open with the server message shown, so
                    // the user can edit the name and retry.
                    ToastUtil.showToast(activity, keyValue.getValue());
                }
            }

            @Override
            public void onFinish() {
                if (isFinishing()) {
                    return;
                }
                loadingDialog.dismiss();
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
