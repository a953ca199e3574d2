/*
 * Lists local call-log backup records, lets the user preview a record's file from a swipe menu,
 * and clears all records on confirmation. initRecordList reads the entries from ExportUploader and
 * shows them newest-inserted first. A background thread then checks whether each record's file
 * still exists and refreshes the list on the UI thread. Clearing removes the stored records but
 * keeps their files. resultChanged is set only when resultCallback.onImported is called, and
 * finishWithResult turns it into RESULT_OK for the caller.
 */
package com.ralretor.backup.ui.activity;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapter.CalllogRecsAdapter;

import app.contact.FileChecker;
import app.contact.FileOpener;

import app.util.FileUtil;
import app.util.ScreenUtils;

import dialog.ConfirmDialog;

import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.view.swipe.SwipeMenuListView;
import com.ralretor.ui.activity.R;

import db.ExportUploader;

import entity.CallLogEntry;

import core.ImportCallback;

import model.BackupRecord;

import swipemenu.SwipeMenu;
import swipemenu.SwipeMenuCreator;
import swipemenu.SwipeMenuItem;

import java.util.ArrayList;

import toast.ToastUtil;

/**
 * 通话记录备份记录列表
 */
public class CalllogRecsListActivity extends BaseGestureActivity {
    public CalllogRecsListActivity self;
    //控件
    public ImageButton backButton;
    public Button clearButton;
    public SwipeMenuListView recordList;
    public ImageView emptyImage;
    public TextView emptyText;
    //数据
    public ArrayList<BackupRecord> records;
    public CalllogRecsAdapter recordAdapter;

    public boolean resultChanged = false; //结果是否有改动
    /**
     * Each onImported call marks the result as changed for finishWithResult.
     */
    public ImportCallback resultCallback = new ImportCallback() {
        @Override
        public void onImported() {
            CalllogRecsListActivity.this.resultChanged = true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calllog_recs_list);

        self = this;
        setupViews();
        initRecordList();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { //设备返回键事件监听方法
        if (keyCode == KeyEvent.KEYCODE_BACK) { //点击设备的后退键触发的事件
            finishWithResult();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 触屏后退返回键触发的事件
     */
    @Override
    public void onSwipeBack() {
        finishWithResult();
    }

    /**
     * 按下菜单键时触发的事件
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getRepeatCount() > 0 && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * 往回退出页面
     */
    private void finishWithResult() {
        // Without a change no result is set, so the caller gets the default RESULT_CANCELED.
        if (resultChanged) {
            setResult(RESULT_OK);
        }

        finish();
    }

    private void setupViews() {
        toolbarHelper.titleBar(R.id.toolbar).init();
        bindViews();
        setupListeners();

        int version = CustomApp.getInstance().getSdkVersion(); //SDK版本号
        if (version >= 21) {
            recordList.setSelector(R.drawable.ripple_bg_white);
        }
    }

    private void bindViews() {
        backButton = (ImageButton) findViewById(R.id.ib_back);
        clearButton = (Button) findViewById(R.id.btn_clear);
        recordList = (SwipeMenuListView) findViewById(R.id.lv_recs_calllog);
        emptyImage = (ImageView) findViewById(R.id.iv_empty);
        emptyText = (TextView) findViewById(R.id.tv_empty);
    }

    private void setupListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithResult();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmClear();
            }
        });
    }

    /**
     * 初始化记录列表
     */
    private void initRecordList() {
        resultChanged = false; //初始化
        records = new ArrayList<>();

        ExportUploader uploader = new ExportUploader(this);
        // This 2 must match the 2 that deleteRecords passes, so that the same set of records is
        // listed and deleted.
        ArrayList<CallLogEntry> list = uploader.getRecords(2);
        // Returns before the adapter and swipe menu are set, leaving recordAdapter null.
        // confirmClear stops at the empty records first, so deleteRecords never runs against it.
        if (list.size() == 0) { //暂无通话记录备份文件
            emptyImage.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            return;
        }

        for (CallLogEntry data : list) {
            // Inserting at index 0 reverses the order: entries [a, b, c] become [c, b, a]. Each
            // record starts marked as existing until loadRecordDetails checks it.
            records.add(0, new BackupRecord(data.getFilePath(), data.getRecordKey(), true));
        }

        recordAdapter = new CalllogRecsAdapter(this, records);
        recordList.setAdapter(recordAdapter);

        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem item = new SwipeMenuItem(getApplicationContext());
                item.setBackground(new ColorDrawable(Color.rgb(201, 201, 206)));
                // Each swipe button is 90dp wide on a grey background.
                item.setWidth(ScreenUtils.dpToPx(CalllogRecsListActivity.this, 90));
                item.setTitle("文件预览");
                item.setTitleSize(16);
                item.setTitleColor(Color.rgb(0xFF, 0xFF, 0xFF));
                menu.addMenuItem(item);
            }
        };

        recordList.setMenuCreator(creator);
        recordList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                // position indexes records directly, because the adapter shows that same list.
                final BackupRecord data = records.get(position);
                // Uses the existence flag set by loadRecordDetails. Before that check finishes,
                // the flag still holds its initial true.
                if (!data.isFileExists()) { //源文件不存在提示
                    ToastUtil.showRes(CalllogRecsListActivity.this, R.string.file_not_exist);
                } else {
                    openRecordFile(data.getFilePath()); //打开记录文件
                }

                return false;
            }
        });

        loadRecordDetails();
    }

    /**
     * 加载记录详情
     */
    private void loadRecordDetails() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                FileChecker checker = new FileChecker();
                // Loops over a copy, so a clear on the UI thread cannot break the iteration, while
                // the flags are still set on the shared record objects. The list refreshes after
                // each file.
                for (BackupRecord data : new ArrayList<>(records)) {
                    boolean exists = checker.exists2(data.getFilePath());
                    data.setFileExists(exists);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recordAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });

        thread.start();
    }

    /**
     * 打开记录文件
     */
    private void openRecordFile(String filePath) {
        // Lowercased only to match the extension; the original path goes to the opener. Any other
        // extension opens nothing.
        String path = filePath.toLowerCase();
        FileOpener fileOpener = FileOpener.withContext(self);

        if (path.endsWith(".xls") ||
                path.endsWith(".xlsx")) {
            fileOpener.openSpreadsheet(filePath);
        } else if (path.endsWith(".vcf")) {
            fileOpener.openLogFile(filePath);
        } else if (path.endsWith(".csv")) {
            fileOpener.openTextFile(filePath);
        } else if (path.endsWith(".txt")) {
            fileOpener.openPlainText(filePath);
        }
    }

    /**
     * 确认清除操作
     */
    private void confirmClear() {
        // With no records a toast is shown and the dialog is skipped.
        if (records.size() == 0) {
            ToastUtil.showRes(this, R.string.nothing_bk_local_rec);
            return;
        }

        String message = "清除本地所有通话记录备份数据？";
        ConfirmDialog dialog = new ConfirmDialog(self, R.style.dialog, message, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                // false keeps the source files and removes only the stored records.
                deleteRecords(false); //不删除源文件
            }
        });

        dialog.setConfirmText("清空").setCancelText("取消").show(); //按钮文字
    }

    /**
     * 删除本地记录
     */
    private void deleteRecords(boolean deleteSource) {
        if (deleteSource) { //删除源文件
            FileUtil fileUtil = new FileUtil();
            for (BackupRecord data : records) {
                fileUtil.deleteFile(data.getFilePath()); //删除
            }
        }

        ExportUploader uploader = new ExportUploader(this);
        for (BackupRecord record : records) {
            // Uses the same 2 as getRecords, so the rows listed earlier are the ones deleted.
            uploader.deleteRecord(2, record.getRecordKey()); //删除记录
        }

        // Clearing the adapter's own list and then notifying empties the screen; the empty-state
        // views are not shown here.
        records.clear();
        recordAdapter.notifyDataSetChanged();

        String message = "已删除";
        ToastUtil.showText(this, message);
    }
}
