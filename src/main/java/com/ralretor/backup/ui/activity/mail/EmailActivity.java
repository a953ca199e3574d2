/*
 * A screen that shows the email-backup layout and only offers a way out: the toolbar back button
 * and the hardware back key both end in closeScreen, which finishes the activity.
 */
package com.ralretor.backup.ui.activity.mail;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.ralretor.backup.ui.activity.base.BaseActivity;
import com.ralretor.ui.activity.R;

/**
 * 邮件备份主页面
 */
public class EmailActivity extends BaseActivity {

    public ImageButton backButton;
    public Activity activity;

    private void bindViews() {
        this.backButton = (ImageButton) findViewById(R.id.ib_back);
    }

    private void initViews() {
        this.bindViews();
        this.bindListeners();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_email_main);
        activity = this;
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key after closing, so the superclass never handles it;
        // other keys fall through unchanged.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeScreen();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void closeScreen() {
        finish();
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack(EmailActivity.this);
            }
        });
    }

    /**
     * Static entry point that lets the anonymous click listener reach the private closeScreen.
     */
    public static void goBack(EmailActivity self) {
        self.closeScreen();
    }

}
