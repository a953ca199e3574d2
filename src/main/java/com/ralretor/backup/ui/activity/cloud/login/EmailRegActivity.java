/*
 * Shows the email registration screen, whose only wired behavior is leaving it. The toolbar back
 * button and the hardware Back key both go through finishActivity, which finishes the activity
 * without setting a result.
 */
package com.ralretor.backup.ui.activity.cloud.login;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.ralretor.backup.ui.activity.base.BaseActivity;
import com.ralretor.ui.activity.R;

/**
 * 功能：注册页面（邮件方式）
 */
public class EmailRegActivity extends BaseActivity {

    // 返回键
    private ImageButton backButton;

    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(R.layout.activity_cloud_reg_by_email);
        // Must run after setContentView so findViews can locate ib_back in the inflated layout;
        // otherwise backButton would be null when the click listener is attached.
        initViews();
    }

    /**
     * 功能：初始化控件
     */
    private void initViews() {
        findViews();
        setListeners();
    }

    /**
     * 功能：查找页面控件
     */
    private void findViews() {
        backButton = (ImageButton) findViewById(R.id.ib_back);
    }

    /**
     * 功能：设置监听器
     */
    private void setListeners() {
        // onclick
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
    }

    /**
     * 功能：按键事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finishActivity();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 功能：结束当前Activity
     */
    private void finishActivity() {
        this.finish();
    }
}
