/*
 * Lists locally saved contact backup records. loadRecords reads the entries from ExportUploader
 * and shows them in reverse of the loaded order, then a background thread marks which record files
 * still exist. Each row has a swipe menu that opens the file with a viewer chosen by extension.
 * After confirmation, the clear button deletes all entries. Every exit passes through
 * finishWithResult, which reports RESULT_OK only if changedListener has set hasChanged.
 */
package com.ralretor.backup.ui.activity;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapter.ContactRecsAdapter;
import app.contact.FileChecker;
import app.contact.FileOpener;
import app.util.FileUtil;
import app.util.ScreenUtils;

import app.bean.ContactRecFile;

import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.view.swipe.SwipeMenuListView;
import com.ralretor.ui.activity.R;

import core.ImportCallback;

import dialog.ConfirmDialog;

import entity.CallLogEntry;

import java.util.ArrayList;

import db.ExportUploader;

import swipemenu.SwipeMenu;
import swipemenu.SwipeMenuCreator;
import swipemenu.SwipeMenuItem;

import toast.ToastUtil;

public class ContactRecsListActivity extends BaseGestureActivity {

    public ContactRecsListActivity activity;

    public ImageButton backButton;
    public Button clearButton;
    public SwipeMenuListView recordList;
    public ImageView emptyImage;
    public TextView emptyText;

    public ArrayList<ContactRecFile> records;
    public ContactRecsAdapter recordAdapter;

    /**
     * Set only by changedListener.onImported; clearing records does not set it.
     */
    public boolean hasChanged = false;

    public static void handleBackClick(ContactRecsListActivity self) {
        self.finishWithResult();
    }

    public static void handleClearClick(ContactRecsListActivity self) {
        self.showClearConfirm();
    }

    public static void clearRecords(ContactRecsListActivity self, boolean removeRec) {
        self.clearAllRecords(removeRec);
    }

    private void finishWithResult() {
        // With no change the result stays unset, which the caller sees as RESULT_CANCELED.
        if (hasChanged) {
            setResult(RESULT_OK);
        }
        finish();
    }

    private void loadRecordSizes() {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // 检查记录文件是否存在
                FileChecker checker = new FileChecker();
                // Iterates a snapshot, so changes to records during the loop on this worker thread
                // can't break the iteration. Each record's exists flag, set to true when loaded,
                // is replaced by the result of the check on its path.
                for (ContactRecFile r : new ArrayList<>(records)) {
                    r.setExists(checker.exists2(r.getPath()));
                }
                // The adapter is notified on the UI thread, once, after all checks finish.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recordAdapter.notifyDataSetChanged();
                    }
                });
            }
        });

        thread.start();
    }

    /**
     * 显示清除所有记录确认对话框
     */
    private void showClearConfirm() {
        // clearAllRecords uses recordAdapter, which loadRecords creates only when entries exist.
        // This empty check keeps it from being reached when there are none.
        if (records.size() == 0) {
            ToastUtil.showToast(this, R.string.nothing_bk_local_rec);
            return;
        }

        ConfirmDialog dialog = new ConfirmDialog(
                activity, R.style.dialog, "清除本地所有联系人备份记录？", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(Dialog d) {
                d.dismiss();
                // The confirm path passes false, so record files on storage are kept and only
                // their entries are removed.
                clearRecords(ContactRecsListActivity.this, false);
            }
        });

        dialog
                .setPositiveText("")
                .setNegativeText("")
                .show();
    }

    /**
     * 清除所有记录
     *
     * @param removeRec 是否删除记录文件
     */
    private void clearAllRecords(boolean removeRec) {
        // 删除记录
        if (removeRec) {
            FileUtil fileUtil = new FileUtil();
            // Files are deleted by path only when removeRec is true, before their entries are
            // removed.
            for (ContactRecFile record : records) {
                String path = record.getPath();
                fileUtil.deleteFile(path); // 删除记录文件
            }
        }

        // 删除记录实体
        ExportUploader uploader = new ExportUploader(this);
        // Each entry is removed by its id, with the same 0 argument that loadRecords passes to
        // loadCallLogs.
        for (ContactRecFile record : records) {
            uploader.deleteRecord(0, record.getId());
        }

        // The in-memory list is emptied after the stored entries are deleted, and the adapter then
        // shows an empty list.
        records.clear();
        recordAdapter.notifyDataSetChanged();

        ToastUtil.showToast(this, "已删除");
    }

    private void bindViews() {
        backButton = (ImageButton) findViewById(R.id.ib_back);
        clearButton = (Button) findViewById(R.id.btn_clear);
        recordList = (SwipeMenuListView) findViewById(R.id.lv_recs_contact);
        emptyImage = (ImageView) findViewById(R.id.iv_empty);
        emptyText = (TextView) findViewById(R.id.tv_empty);
    }

    private void loadRecords() {
        hasChanged = false;
        records = new ArrayList<>();

        ExportUploader uploader = new ExportUploader(this);
        ArrayList<CallLogEntry> list = uploader.loadCallLogs(0);
        // With no entries, the empty image and text are shown and the method returns before the
        // adapter, swipe menu and existence check are set up.
        if (list.size() == 0) {
            emptyImage.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            return;
        }

        // Inserting each entry at index 0 reverses the loaded order, so entries A, B, C are listed
        // as C, B, A. Every record starts marked as existing until loadRecordSizes checks it.
        for (CallLogEntry log : list) {
            // 添加在前面
            records.add(0, new ContactRecFile(log.getPath(), log.getId(), true));
        }

        recordAdapter = new ContactRecsAdapter(this, records);
        recordList.setAdapter(recordAdapter);

        // 设置滑动菜单
        final SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // Each row gets a single menu item, 90 dp wide, so the click handler ignores the
                // index.
                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9, 0xCE)));
                deleteItem.setWidth(ScreenUtils.dpToPx(ContactRecsListActivity.this, 90));
                deleteItem.setTitle("文件预览");
                deleteItem.setTitleSize(16);
                deleteItem.setTitleColor(Color.rgb(255, 255, 255));
                menu.addMenuItem(deleteItem);
            }
        };

        recordList.setMenuCreator(creator);

        recordList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // The position indexes records directly, matching the adapter built on the same
                // list. A record whose file was found missing shows a toast instead of opening.
                ContactRecFile record = records.get(position);
                if (!record.isExists()) {    // 文件不存在
                    ToastUtil.showToast(ContactRecsListActivity.this, R.string.file_not_exist);
                    return false;
                }

                openRecord(record.getPath());

                return false;
            }
        });

        // 检查记录文件是否存在
        loadRecordSizes();
    }

    private void initViews() {
        toolbarHelper.titleBar(R.id.toolbar).init();

        bindViews();

        bindListeners();

        // The ripple selector is applied only when the app reports Lollipop or later.
        if (CustomApp.getInstance().getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            recordList.setSelector(R.drawable.ripple_bg_white);
        }
    }

    private void openRecord(String path) {
        // Matching uses a lower-cased copy, so backup.VCF counts as .vcf. Any extension other than
        // the five listed opens nothing.
        String lowerPath = path.toLowerCase();

        FileOpener opener = FileOpener.withContext(this);
        if (lowerPath.endsWith(".xls") || lowerPath.endsWith(".xlsx")) {
            opener.openSpreadsheet(path);
        } else if (lowerPath.endsWith(".vcf")) {
            opener.openLogFile(path);
        } else if (lowerPath.endsWith(".csv")) {
            opener.openTextFile(path);
        } else if (lowerPath.endsWith(".txt")) {
            opener.openPlainText(path);
        }
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackClick(ContactRecsListActivity.this);
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClearClick(ContactRecsListActivity.this);
            }
        });
    }

    /**
     * 处理滑动返回
     */
    @Override
    public void onSwipeBack() {
        finishWithResult();
    }

    /**
     * 屏蔽 Menu 键
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getRepeatCount() > 0 && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_recs_list);
        activity = this;

        initViews();

        // The views must already be bound, since loadRecords writes to the empty views and the
        // list.
        loadRecords();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and routed through finishWithResult, so hasChanged is reported.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Marks the list as changed so that finishWithResult returns RESULT_OK to the caller.
     */
    public ImportCallback changedListener = new ImportCallback() {
        @Override
        public void onImported() {
            hasChanged = true;
        }
    };
}
