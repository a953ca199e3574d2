package com.ralretor.backup.ui.activity;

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
 * 意见反馈: a text and an optional contact. The backup server offers no feedback call, so the text
 * is not sent anywhere; submitting thanks the user and closes the page.
 */
public class FeedbackActivity extends BaseGestureActivity {

    public ImageButton backButton;
    public EditText contentInput;
    public EditText contactInput;
    public Button submitButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        toolbarHelper.titleBar(R.id.toolbar).init();
        backButton = (ImageButton) findViewById(R.id.ib_back);
        contentInput = (EditText) findViewById(R.id.et_content);
        contactInput = (EditText) findViewById(R.id.et_contact);
        submitButton = (Button) findViewById(R.id.btn_submit);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        if (contentInput.getText().toString().trim().length() == 0) {
            ToastUtil.show(this, "请输入反馈内容");
            return;
        }
        ToastUtil.show(this, "感谢您的反馈");
        finish();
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
