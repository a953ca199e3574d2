/*
 * Shows a screen where the user types or edits a file name and hands that name back to the calling
 * screen as a result. onCreate sets up views and listeners, then fills the title, text and hint
 * from the launching Intent's extras. The OK button is enabled only while the field holds text.
 * Submitting returns the name under "file_original_name" with RESULT_OK. The back button, the back
 * key and a swipe all just finish the screen, so no result is set on those paths.
 */
package com.ralretor.backup.ui.activity.filenamesetting;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.ui.activity.R;

import app.util2.EditTextHelper;
import app.util.ScreenUtils;

import java.util.Timer;
import java.util.TimerTask;

public class InputFileNameActivity extends BaseGestureActivity {

    public ImageButton ib_back;
    public TextView tv_title;
    public Button btn_ok;
    public EditText editText;

    /**
     * Set to this activity in onCreate and passed to the keyboard helpers; it is null until then.
     */
    public InputFileNameActivity instance;

    private void exit() {
        finish();
    }

    private void submitName() {
        String fileName = editText.getText().toString();
        // A name such as "my file" contains a space, so no result is set, yet the screen still
        // finishes and the caller gets Android's default cancelled result.
        if (fileName != null && !fileName.contains(" ") && fileName.length() > 0) {
            Intent intent = new Intent();
            intent.putExtra("file_original_name", fileName);
            setResult(RESULT_OK, intent);
            ScreenUtils.hideSoftInput(this.instance);
        }
        exit();
    }

    private void bindViews() {
        ib_back = (ImageButton) findViewById(R.id.ib_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        btn_ok = (Button) findViewById(R.id.btn_ok);
        editText = (EditText) findViewById(R.id.et_name);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent.hasExtra("title")) {
            this.tv_title.setText(intent.getStringExtra("title"));
        }
        if (intent.hasExtra("file_original_name")) {
            this.editText.setText(intent.getStringExtra("file_original_name"));
        }
        if (intent.hasExtra("hint")) {
            this.editText.setHint(intent.getStringExtra("hint"));
        }
        // Moves the cursor to the end of any prefilled text; for "backup" this is position 6, and
        // for empty text it is 0.
        this.editText.setSelection(this.editText.getText().length());
    }

    private void setupScreen() {
        toolbarHelper.titleBar(R.id.toolbar).init();
        bindViews();
        setListeners();
        EditTextHelper.setup(this.editText);
        // Show the soft keyboard once the layout has settled
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                ScreenUtils.showSoftInput(InputFileNameActivity.this.instance, InputFileNameActivity.this.editText);
            }
        }, 500L);
    }

    private void setListeners() {
        this.ib_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputFileNameActivity.this.exit();
            }
        });
        this.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Because this watcher is attached before readIntentExtras runs, a prefilled name
                // fires it and enables OK straight away.
                if (editable.toString().length() > 0) {
                    InputFileNameActivity.this.btn_ok.setEnabled(true);
                } else {
                    InputFileNameActivity.this.btn_ok.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }
        });
        this.btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputFileNameActivity.this.submitName();
            }
        });
    }

    @Override
    public void onSwipeBack() {
        exit();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_input_file_name);
        this.instance = this;
        // setupScreen must run before readIntentExtras, which writes into views bound there.
        setupScreen();
        readIntentExtras();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so only exit() handles it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
