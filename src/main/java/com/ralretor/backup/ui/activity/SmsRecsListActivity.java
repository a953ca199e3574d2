/*
 * Lists the locally stored SMS backup records and lets the user preview or clear them, and tracks
 * whether this app holds the default SMS role. onCreate binds the views and listeners, then
 * initList loads the records through ExportUploader, wraps them in BackupRecord objects and shows
 * them in a swipe-menu list. A background thread then marks each record's file as present or
 * missing, and the adapter is refreshed on the UI thread. On API 19 and up, the package that held
 * the SMS role before is saved once, so that leaving the screen while this app is default can
 * request the role back for that package.
 */
package com.ralretor.backup.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapter.SmsRecsAdapter;
import app.cache.AppCachePrefs;
import app.cache.BackupStore;
import app.contact.FileChecker;
import app.contact.FileOpener;
import app.util.FileUtil;
import app.util.ScreenUtils;

import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.view.swipe.SwipeMenuListView;
import com.ralretor.ui.activity.R;

import dialog.ConfirmDialog;

import db.ExportUploader;

import entity.CallLogEntry;

import core.ImportCallback;

import model.BackupRecord;

import swipemenu.SwipeMenu;
import swipemenu.SwipeMenuCreator;
import swipemenu.SwipeMenuItem;

import java.util.ArrayList;

import toast.ToastUtil;

public class SmsRecsListActivity extends BaseGestureActivity {
    public SmsRecsListActivity activity;
    public Button clearButton;
    public TextView emptyText;
    public ImageView emptyIcon;
    public ImageButton backButton;
    public SmsRecsAdapter adapter;
    public SwipeMenuListView listView;
    /**
     * Shares one list instance with the adapter, so in-place edits such as clear() appear after
     * notifyDataSetChanged; it is reassigned only in initList.
     */
    public ArrayList<BackupRecord> records;
    /**
     * Refreshed in every onResume on API 19 and up by comparing the system default SMS package
     * with this package; it decides whether going back finishes the screen.
     */
    public boolean defaultSmsApp = false;
    /**
     * Set after the change-default dialog is launched so that the next onResume that finds this
     * app as default shows its confirmation toast exactly once.
     */
    public boolean waitingDefault = false;
    public BackupStore backupStore;
    /**
     * Becomes true when importCallback fires, and makes a normal back exit report RESULT_OK;
     * initList resets it to false.
     */
    public boolean resultOk = false;

    public ImportCallback importCallback = new ImportCallback() {
        @Override
        public void onImported() {
            resultOk = true;
        }
    };

    /**
     * Every exit path (toolbar back button, swipe-back gesture, hardware back key) goes through
     * here.
     */
    private void handleBack() {
        // While this app is the default SMS app, hand the role back instead of leaving
        if (defaultSmsApp) {
            handleDefaultSmsBack();
        } else {
            if (resultOk) {
                setResult(Activity.RESULT_OK);
            }
            this.finish();
        }
    }

    /**
     * Runs the file checks off the UI thread and copies the list first, so a concurrent clear() on
     * the UI thread cannot break the iteration. The adapter is refreshed once per record, so rows
     * update as each check finishes.
     */
    private void checkFileExistence() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileChecker fileChecker = new FileChecker();
                for (BackupRecord record : new ArrayList<>(records)) {
                    boolean exist = fileChecker.exists2(record.getPath());
                    record.setExists(exist);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }).start();
    }

    private void confirmClear() {
        // When the list is empty, the adapter may never have been created, because initList
        // returns before assigning it. This early exit keeps deleteRecords from running in that
        // state.
        if (records.size() == 0) {
            ToastUtil.show(this, R.string.nothing_bk_local_rec);
        } else {
            new ConfirmDialog(activity, R.style.dialog, "清除本地所有短信备份记录？", new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm(Dialog dialog) {
                    dialog.dismiss();
                    deleteRecords(false);
                }
            }).setTitle("提示").setConfirmText("清空").show();
        }
    }

    /**
     * With deleteFiles true, each record's file is removed before its stored entry. The entries
     * are then removed by name under category 1, the same category initList loads, and the shared
     * list is emptied and the adapter refreshed.
     */
    private void deleteRecords(boolean deleteFiles) {
        if (deleteFiles) {
            FileUtil fileUtil = new FileUtil();
            for (BackupRecord record : records) {
                fileUtil.deleteFile(record.getPath());
            }
        }
        ExportUploader uploader = new ExportUploader(this);
        for (BackupRecord record : records) {
            uploader.deleteRecord(1, record.getName());
        }

        records.clear();
        adapter.notifyDataSetChanged();
        ToastUtil.showText(this, "已删除");
    }

    private void bindViews() {
        backButton = (ImageButton) findViewById(R.id.ib_back);
        listView = (SwipeMenuListView) findViewById(R.id.lv_recs_sms);
        clearButton = (Button) findViewById(R.id.btn_clear);
        emptyIcon = (ImageView) findViewById(R.id.iv_empty);
        emptyText = (TextView) findViewById(R.id.tv_empty);
    }

    @SuppressLint("NewApi")
    private void initList() {
        // Reset here so that a reload does not carry over an earlier import result.
        resultOk = false;
        records = new ArrayList<BackupRecord>();
        ExportUploader uploader = new ExportUploader(this);
        ArrayList<CallLogEntry> logs = uploader.loadRecords(1);

        // On an empty result the method returns before the adapter, the swipe menu, the file check
        // and the SMS-role backup are set up.
        if (logs.size() == 0) {
            emptyIcon.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            return;
        }

        for (CallLogEntry entry : logs) {
            // Inserting at index 0 reverses the loaded order: entries A, B, C end up listed as C,
            // B, A. Each record starts marked as existing until the background check runs.
            records.add(0, new BackupRecord(entry.getPath(), entry.getName(), true));
        }

        adapter = new SmsRecsAdapter(this, records);
        listView.setAdapter(adapter);

        SwipeMenuCreator creator = new SwipeMenuCreator() {
            private void buildItem(SwipeMenu menu) {
                SwipeMenuItem item = new SwipeMenuItem(getApplicationContext());
                item.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9, 0xCE)));
                item.setWidth(ScreenUtils.dp2px(SmsRecsListActivity.this, 90));
                item.setTitle("文件预览");
                item.setTitleSize(16);
                item.setTitleColor(Color.rgb(255, 255, 255));
                menu.addMenuItem(item);
            }

            @Override
            public void create(SwipeMenu menu) {
                // Only rows of view type 0 get the preview item; any other type gets an empty
                // menu.
                switch (menu.getViewType()) {
                    case 0:
                        buildItem(menu);
                        break;
                }
            }
        };

        listView.setMenuCreator(creator);
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // The position maps straight into records because the adapter was built on this
                // same list instance.
                BackupRecord record = records.get(position);
                if (!record.isExists()) {
                    ToastUtil.show(SmsRecsListActivity.this, R.string.file_not_exist);
                } else {
                    openRecord(record.getPath());
                }
                return false;
            }
        });

        checkFileExistence();

        CustomApp app = CustomApp.getInstance();
        int osVersion = app.getSdkVersion();
        // The default-SMS-package APIs used below need API 19 (KitKat).
        if (osVersion < 19) {
            return;
        }
        // Remember the current default SMS app so it can be restored later
        if (AppCachePrefs.getDefaultSmsApp() == null) {
            String bkDefault = backupStore.readBackup();
            String current = bkDefault;
            if (current == null) {
                current = Telephony.Sms.getDefaultSmsPackage(this);
            }
            AppCachePrefs.setDefaultSmsApp(current);
            backupStore.writeBackup(current);
        }
    }

    private void initUi() {
        toolbarHelper.titleBar(R.id.toolbar).init();
        bindViews();
        bindListeners();

        CustomApp app = CustomApp.getInstance();
        int osVersion = app.getSdkVersion();
        // Ripple drawables are only available from API 21.
        if (osVersion >= 21) {
            listView.setSelector(R.drawable.ripple_bg_white);
        }
    }

    private void openRecord(String path) {
        // The extension match ignores case, so "LOG.TXT" opens as plain text. Paths with any other
        // extension are ignored without feedback.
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

    private void handleDefaultSmsBack() {
        CustomApp app = CustomApp.getInstance();
        int osVersion = app.getSdkVersion();
        if (osVersion < 19) {
            return;
        }
        // When the role is not held, this does nothing, and handleBack does not finish the screen
        // either.
        if (defaultSmsApp) {
            requestDefaultSmsApp();
        }
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmClear();
            }
        });
    }

    @Override
    public void onSwipeBack() {
        handleBack();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Repeated MENU key events (repeat count above zero) are consumed; the first press and
        // every other key pass through to the default handling.
        if (event.getRepeatCount() > 0) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK is consumed here, so the system never finishes the activity by itself; handleBack
        // decides.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @SuppressLint("NewApi")
    public void openDefaultSmsSettings() {
        CustomApp app = CustomApp.getInstance();
        int osVersion = app.getSdkVersion();
        if (osVersion < 19) {
            return;
        }
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
        startActivity(intent);
        // Set only after the system dialog has been launched; onResume reads it when the user
        // comes back.
        waitingDefault = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_recs_list);
        activity = this;
        backupStore = new BackupStore();
        initUi();
        // initList must run after initUi because it uses the views bound there and the backupStore
        // created above.
        initList();
    }

    @Override
    @SuppressLint("NewApi")
    public void onResume() {
        super.onResume();
        CustomApp app = CustomApp.getInstance();
        int osVersion = app.getSdkVersion();
        if (osVersion < 19) {
            return;
        }
        String pkgName = getPackageName();
        // A null result (no default set) also fails the equals check, which clears the flag.
        String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(this);
        if (!pkgName.equals(defaultSmsApp)) {
            this.defaultSmsApp = false;
        } else {
            if (waitingDefault) {
                ToastUtil.showText(this, "已设置为系统短信应用");
                waitingDefault = false;
            }
            this.defaultSmsApp = true;
        }
    }

    @SuppressLint("NewApi")
    public void requestDefaultSmsApp() {
        CustomApp app = CustomApp.getInstance();
        int osVersion = app.getSdkVersion();
        if (osVersion < 19) {
            return;
        }
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        // The package to restore is looked up first in the prefs cache, then in backupStore, and
        // finally falls back to a fixed package name. This means a request is always made with a
        // non-null package.
        String cache = AppCachePrefs.getDefaultSmsApp();
        String defaultApp = cache;
        if (defaultApp == null) {
            defaultApp = backupStore.readBackup();
        }
        if (defaultApp == null) {
            defaultApp = "com.android.mms";
        }
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, defaultApp);
        startActivity(intent);
    }
}
