/*
 * Lets the user pick a registration method, and makes that depend on agreeing to the user
 * protocol. The protocol checkbox switches the phone and email buttons on and off, and tapping the
 * underlined protocol text opens a web page. The phone screen is started for a result under
 * requestCode. When it returns RESULT_OK, this screen passes RESULT_OK to its own caller and
 * finishes, so a completed registration closes the whole chain. The email button is hidden during
 * setup, so only the phone path can be reached from the UI.
 */
package com.ralretor.backup.ui.activity.cloud.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralretor.backup.ui.activity.base.BaseActivity;
import com.ralretor.backup.ui.activity.web.WebActivity;
import com.ralretor.ui.activity.R;

import state.UpdateState;

/**
 * 功能：注册方式页面
 */
public class RegModeActivity extends BaseActivity {

    // 返回键
    private ImageButton backButton;

    // 手机注册按钮
    private Button phoneButton;

    // 邮箱注册按钮
    private Button emailButton;

    // 协议选择框
    private CheckBox protocolCheckBox;

    // 协议文字
    private TextView protocolText;

    // activity实例
    private Activity activity;

    /**
     * Identifies results that come back from the phone registration screen; onActivityResult
     * compares against this field, not against its parameter of the same name.
     */
    private final int requestCode = 10001;

    // 广告文字
    private TextView adText;

    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(R.layout.activity_reg_mode);
        activity = this;
        // setupViews must run before initAdText, because adText is only assigned in findViews.
        setupViews();

        initAdText();
    }

    /**
     * 功能：初始化页面控件
     */
    private void setupViews() {
        toolbarHelper.titleBar(R.id.toolbar).init();

        // 1. 查找控件
        findViews();

        // 2. 设置监听器
        setListeners();

        // 3. 设置协议文字显示样式
        protocolText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // Underline and anti-aliasing are set on the text's Paint, so the protocol text is drawn
        // like a link.
        protocolText.getPaint().setAntiAlias(true);

        // 隐藏邮箱注册
        emailButton.setVisibility(View.GONE);
    }

    private void findViews() {
        backButton = (ImageButton) findViewById(R.id.ib_back);
        phoneButton = (Button) findViewById(R.id.btn_phone);
        emailButton = (Button) findViewById(R.id.btn_email);
        protocolCheckBox = (CheckBox) findViewById(R.id.chk_protocol);
        protocolText = (TextView) findViewById(R.id.tv_protocol);
        adText = (TextView) findViewById(R.id.tv_ad);
    }

    private void setListeners() {
        // onclick
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegModeActivity.this, PhoneRegActivity.class);
                startActivityForResult(intent, requestCode);
            }
        });
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegModeActivity.this, EmailRegActivity.class);
                startActivity(intent);
            }
        });
        protocolCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both buttons follow the checkbox state directly, so unchecking it disables
                // registration again.
                phoneButton.setEnabled(isChecked);
                emailButton.setEnabled(isChecked);
            }
        });
        protocolText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, WebActivity.class);
                intent.putExtra("url", "http://www.sample-app.example/user_protocol_android.html");
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful phone registration is forwarded; a cancel or any other request code
        // leaves this screen open.
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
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
     * 功能：初始化广告文字
     */
    private void initAdText() {
        adText.setVisibility(View.INVISIBLE);
        // The view is made invisible first, and notice text is copied in only when updates are
        // enabled and a notice exists; its visibility stays INVISIBLE in this method.
        if (UpdateState.updateEnabled && UpdateState.noticeText != null) {
            adText.setText(UpdateState.noticeText);
        }
    }

    /**
     * 功能：结束当前Activity
     */
    private void finishActivity() {
        this.finish();
    }
}
