package com.ralretor.backup.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.calllog.CallLogRestorer;
import app.contact.FileOpener;
import app.util.ScreenUtils;

import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.activity.filechoose.FileChooseActivity;
import com.ralretor.ui.activity.R;

import core.ImportCallback;

import toast.ToastUtil;

/**
 * 通话记录导入页面：选择一个CSV文件（姓名、号码、时间、时长、类型），预览后导入系统通话记录
 */
public class ImptCalllogActivity extends BaseGestureActivity {
    public ImageButton backButton;
    public Button chooseButton;
    public TextView nameView;
    public Button importButton;
    public Button previewButton;
    public ImageView flagView;

    public String filePath;
    public boolean imported = false;

    public static final int CHOOSE_REQUEST = 1;

    public ImportCallback importCallback = new ImportCallback() {
        @Override
        public void onImported() {
            imported = true;
            importButton.setText("已导入");
            importButton.setEnabled(false);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_calllog);
        toolbarHelper.titleBar(R.id.toolbar).init();
        initViews();
        bindListeners();
    }

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.ib_back);
        chooseButton = (Button) findViewById(R.id.btn_choose);
        nameView = (TextView) findViewById(R.id.tv_name);
        importButton = (Button) findViewById(R.id.btn_import);
        previewButton = (Button) findViewById(R.id.btn_pre_view);
        flagView = (ImageView) findViewById(R.id.iv_flag);
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });
        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ScreenUtils.isSdCardAvailable()) {
                    ToastUtil.show(ImptCalllogActivity.this, R.string.check_sd_tip);
                    return;
                }
                Intent intent = new Intent(ImptCalllogActivity.this, FileChooseActivity.class);
                intent.putExtra("file_type", new String[]{".csv"});
                startActivityForResult(intent, CHOOSE_REQUEST);
            }
        });
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallLogRestorer.withActivity(ImptCalllogActivity.this).withCallback(importCallback).importCsvFile(filePath);
            }
        });
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileOpener.withContext(ImptCalllogActivity.this).openTextFile(filePath);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a chosen ".csv" file can be previewed and imported.
        if (requestCode == CHOOSE_REQUEST && resultCode == RESULT_OK) {
            String path = data.getStringExtra("path");
            if (path != null && path.endsWith(".csv")) {
                filePath = path;
                nameView.setText(path);
                flagView.setVisibility(View.VISIBLE);
                flagView.setImageResource(R.drawable.file_csv);
                importButton.setText("导入");
                importButton.setEnabled(true);
                previewButton.setEnabled(true);
            }
        }
    }

    private void finishWithResult() {
        if (imported) {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSwipeBack() {
        finishWithResult();
    }
}
