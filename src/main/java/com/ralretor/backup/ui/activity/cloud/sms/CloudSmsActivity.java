/*
 * Shows the user's cloud-stored text messages as one row per normalized phone number and lets the
 * user import, export or delete the messages of chosen rows. onCreate builds the views, then
 * initAdapter posts a load request. The response is either read directly or sent through
 * InputCloudSmsPwdActivity, and either way buildContactList turns smsList into contactList rows.
 * Selection lives on the rows, and isSmsSelected maps each message back to its row, so import,
 * export and delete all act on messages whose number belongs to a selected row. Exports run on
 * worker threads that report to an ExportTask through messageHandler.
 */
package com.ralretor.backup.ui.activity.cloud.sms;

import callback.HttpCallback;

import app.cache.AppCachePrefs;
import app.cache.BackupStore;
import app.contact.ContactManager;
import app.contact.ListSorter;
import app.crypto.DesCipher;
import app.dialog.ActionSheet;
import app.dialog.ExportTask;
import app.dialog.LoadingDialog;
import app.dialog.TipDialog;
import app.model6.KeyValue;
import app.parse.HttpHelper;
import app.parse.RequestBuilder2;
import app.parse.ResponseParser;
import app.sms.SmsImportManager;
import app.ui.adapter.SmsAdapter;
import app.util.DateFormatter;
import app.util.FileUtil;
import app.util.PermissionUtil;
import app.util.ScreenUtils;
import app.util2.PhoneNumberNormalizer;

import app.backup.SmsResult;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import permission.PermissionHelper;

import dialog.ConfirmDialog;
import app.confirm.ConfirmDialog2;

import com.csvreader.CsvWriter;
import com.ralretor.CustomApp;
import com.ralretor.backup.model.bean.po.SmsInfo;
import com.ralretor.backup.model.bean.to.SmsBkData;
import com.ralretor.backup.model.bean.vo.cloud.CloudSms;
import com.ralretor.backup.ui.activity.SmsDetailActivity;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.ui.activity.R;

import serializer.CalllogSerializer;
import core.ImportCallback;
import session.UserSession;

import androidx.annotation.NonNull;

import menu.MenuItem2;
import app.item.WeightedItem;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import toast.ToastUtil;

import pub.devrel.easypermissions.AppSettingsDialog;

public class CloudSmsActivity extends BaseGestureActivity implements PermissionHelper.PermissionCallback {
    /**
     * One row per distinct normalized number, built from smsList. The key is the number, the count
     * is how many messages it has, and the preview comes from its latest message.
     */
    private ArrayList<WeightedItem> contactList;
    private SmsAdapter contactAdapter;
    /**
     * Holds this activity so the anonymous listeners and callbacks can pass it as a context
     * without qualifying this.
     */
    private CloudSmsActivity activity;
    /**
     * The full message list from the last load. After a successful delete it is replaced by the
     * messages that remain.
     */
    private ArrayList<CloudSms> smsList;
    private ImageButton backButton;
    private TextView titleText;
    private ListView listView;
    private Button downButton;
    private Button deleteButton;
    private RelativeLayout batchBar;
    private ImageView emptyImage;
    private TextView emptyText;
    private RelativeLayout selectBar;
    private ImageButton closeSelectButton;
    private TextView selectTitle;
    private Button selectAllButton;
    private FileUtil fileHelper;
    /**
     * Total number of messages in the selection. It is set when an export option is picked and
     * sizes the ExportTask progress.
     */
    private int totalCount;
    /**
     * Name of the export target. For the text export it is a folder and for CSV it is the file
     * itself. It must be set before startExport reads it.
     */
    private String fileName;
    private String filePath;
    /**
     * Counts selected rows, not messages. Outside selection mode it equals contactList.size(),
     * because every row is selected there.
     */
    private int selectedCount = 0;
    private ExportTask exporter;
    /**
     * Stays null when the data arrived unencrypted. It is set from the password screen's result
     * and reused to encrypt the remaining messages on delete.
     */
    private String password;
    private SwipeRefreshLayout swipeRefresh;
    private Button reloadButton;

    /**
     * Has the same value as inputPwdRequest. Both are constant variables, which lets
     * onActivityResult use them as switch labels.
     */
    private final int pwdRequestCode = 10001;
    /**
     * Has the same value as settingsRequest, so the app-settings dialog opened from
     * onPermissionDenied also returns into this case of onActivityResult.
     */
    private final int smsRequestCode = 10002;

    /**
     * Refreshed in every onResume by comparing this package with the system's default SMS package.
     */
    private boolean isDefaultSmsApp = false;
    /**
     * Set when the change-default request is launched, so that only the next onResume that finds
     * this app as default shows the confirmation toast.
     */
    private boolean waitingDefaultSms = false;
    /**
     * Set by changeCallback after an import. The back action then reports RESULT_OK to the caller.
     */
    private boolean resultOk = false;

    private final int inputPwdRequest = 10001;
    private final int settingsRequest = 10002;

    /**
     * Keeps a second copy of the original default SMS package, so it survives when the value in
     * AppCachePrefs is absent.
     */
    private BackupStore smsHelper;

    /**
     * The helpers are created before initViews and initAdapter because initAdapter reads smsHelper
     * and uses listView, which bindViews assigns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_sms);
        fileHelper = new FileUtil();
        smsHelper = new BackupStore();
        activity = this;
        initViews();
        initAdapter();
    }

    @Override
    public void onSwipeBack() {
        handleBackAction();
    }

    /**
     * Back from the toolbar, the hardware key and the swipe gesture all come here. The first back
     * leaves selection mode. If this app holds the SMS role, back opens the settings to return the
     * role and does not finish. Only otherwise does it close the activity.
     */
    private void handleBackAction() {
        if (selectBar.getVisibility() == View.VISIBLE) {
            clearSelection();
        } else if (isDefaultSmsApp) {
            setDefaultSmsIfNeeded();
        } else {
            if (resultOk) {
                setResult(RESULT_OK);
            }
            // Drops any pending export progress or done messages so the handler does not touch the
            // exporter after the activity finishes.
            messageHandler.removeCallbacksAndMessages(null);
            finish();
        }
    }

    /**
     * Records the current default SMS package once, before this app can take the role.
     * AppCachePrefs is read first, then the backup store, then the system. The value found is
     * written to both so openDefaultSmsSettings can restore it later.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void initAdapter() {
        resultOk = false;
        String defaultApp = AppCachePrefs.getDefaultSmsApp();
        if (defaultApp == null) {
            defaultApp = smsHelper.readBackup();
            if (defaultApp == null) {
                defaultApp = Telephony.Sms.getDefaultSmsPackage(this);
            }
            AppCachePrefs.setDefaultSmsApp(defaultApp);
            smsHelper.writeBackup(defaultApp);
        }
        contactList = new ArrayList<>();
        contactAdapter = new SmsAdapter(this, contactList);
        // The list was just created, so this sets selectedCount to 0. buildContactList sets the
        // real count once data arrives.
        selectedCount = contactList.size();
        listView.setAdapter(contactAdapter);
        loadCloudSms();
    }

    /**
     * The swipe layout is kept disabled, so it works only as a loading spinner that loadCloudSms
     * and loadCallback switch on and off.
     */
    private void initViews() {
        toolbarHelper.titleBar(R.id.toolbar).init();
        bindViews();
        bindListeners();
        titleText.setText("云端短信");
        deleteButton.setVisibility(View.GONE);
        selectBar.setVisibility(View.GONE);
        batchBar.setVisibility(View.GONE);

        // Ripple drawables are applied only on API 21 and later. Older versions keep the layout's
        // default backgrounds.
        if (CustomApp.getInstance().getSdkVersion() >= 21) {
            listView.setSelector(R.drawable.ripple_bg_white);
            downButton.setBackgroundResource(R.drawable.ripple_bg);
            deleteButton.setBackgroundResource(R.drawable.ripple_bg);
        }

        hideEmptyView();
        swipeRefresh.setEnabled(false);
        swipeRefresh.setColorSchemeResources(R.color.blue);
        reloadButton.setVisibility(View.GONE);
    }

    private void bindViews() {
        swipeRefresh = findViewById(R.id.srl_loading);
        backButton = findViewById(R.id.ib_back);
        titleText = findViewById(R.id.tv_title);
        listView = findViewById(R.id.lv_sms);
        downButton = findViewById(R.id.btn_down);
        deleteButton = findViewById(R.id.btn_del);
        batchBar = findViewById(R.id.rl_sms_bak_batch);
        emptyImage = findViewById(R.id.iv_empty);
        emptyText = findViewById(R.id.tv_empty);
        selectBar = findViewById(R.id.rl_sel);
        closeSelectButton = findViewById(R.id.ib_close);
        selectTitle = findViewById(R.id.tv_sel_title);
        selectAllButton = findViewById(R.id.btn_sel);
        reloadButton = findViewById(R.id.btn_reload);
    }

    /**
     * The select-all button's label doubles as its state: the select-all label means a press
     * selects every row, and the cancel label means a press clears them.
     */
    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBackAction();
            }
        });

        // A long press toggles selection mode. Leaving it marks every row selected again and hides
        // the checkboxes. Entering it clears all rows, makes them checkable and selects only the
        // pressed row, so the count starts at 1.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (selectBar.getVisibility() == View.VISIBLE) {
                    for (WeightedItem item : contactList) {
                        item.setSelected(true);
                        item.setCheckable(false);
                    }
                    contactAdapter.notifyDataSetChanged();
                    selectBar.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                } else {
                    for (WeightedItem item : contactList) {
                        item.setSelected(false);
                        item.setCheckable(true);
                    }
                    contactList.get(i).setSelected(true);
                    contactAdapter.notifyDataSetChanged();
                    selectBar.setVisibility(View.VISIBLE);
                    selectedCount = 1;
                    updateSelectedText();
                    selectAllButton.setText("全选");
                    deleteButton.setVisibility(View.VISIBLE);
                }
                return true;
            }
        });

        // In selection mode a tap flips the row's checkbox. Otherwise it opens that number's
        // conversation.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (selectBar.getVisibility() == View.VISIBLE) {
                    toggleSelection(i);
                } else {
                    openSmsDetail(i);
                }
            }
        });

        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guards against a press that comes before initAdapter has created the list and
                // adapter.
                if (contactList == null || contactAdapter == null) return;
                String buttonText = selectAllButton.getText().toString();
                if (buttonText.equals("全选")) {
                    for (WeightedItem item : contactList) {
                        item.setSelected(true);
                    }
                    selectedCount = contactList.size();
                    selectAllButton.setText("取消");
                } else if (buttonText.equals("取消")) {
                    for (WeightedItem item : contactList) {
                        item.setSelected(false);
                    }
                    selectedCount = 0;
                    selectAllButton.setText("全选");
                }
                contactAdapter.notifyDataSetChanged();
                updateSelectedText();
            }
        });

        downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exporting needs a logged-in session. Without one, a timeout tip is shown
                // instead.
                if (!UserSession.getInstance().isLoggedIn()) {
                    TipDialog.create(activity)
                            .show(getResources().getString(R.string.out_time_tip));
                    return;
                }
                exportSelected();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelete();
            }
        });

        closeSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectBar.setVisibility(View.GONE);
                clearSelection();
            }
        });

        // The reload button appears only after a failed load. Hiding it first stops it from being
        // pressed twice while the request is in flight.
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadButton.setVisibility(View.GONE);
                loadCloudSms();
            }
        });
    }

    /**
     * The label shows the number of selected rows, that is, distinct numbers, not messages.
     */
    private void updateSelectedText() {
        selectTitle.setText("选中 " + selectedCount + " 人");
    }

    private void hideEmptyView() {
        emptyImage.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
    }

    private void showEmptyView() {
        emptyImage.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.VISIBLE);
    }

    /**
     * Asks the system to make this app the default SMS app, which importing needs on API 19 and
     * later. The result is not returned here. onResume checks it when the user comes back.
     */
    @SuppressLint("NewApi")
    private void requestDefaultSms() {
        if (CustomApp.getInstance().getSdkVersion() < 19) return;
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
        startActivity(intent);
        waitingDefaultSms = true;
    }

    /**
     * Opens the system change-default prompt for the package recorded in initAdapter, so the user
     * can give the SMS role back to the original app.
     */
    @SuppressLint("NewApi")
    public void openDefaultSmsSettings() {
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        String defaultApp = AppCachePrefs.getDefaultSmsApp();
        if (defaultApp == null) {
            defaultApp = smsHelper.readBackup();
        }
        if (defaultApp == null) {
            // Fixed fallback package, used when neither store has a recorded default.
            defaultApp = "com.android.mms";
        }
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, defaultApp);
        startActivity(intent);
    }

    /**
     * Called from the back action. It only prompts to restore the original default and leaves
     * isDefaultSmsApp to onResume.
     */
    private void setDefaultSmsIfNeeded() {
        if (CustomApp.getInstance().getSdkVersion() < 19) return;
        if (isDefaultSmsApp) {
            openDefaultSmsSettings();
        }
    }

    /**
     * Collects the messages of selected rows and imports them into the phone. Before API 19, or
     * when this app already holds the SMS role, it imports at once. Otherwise it only asks for the
     * role, and this call starts no import.
     */
    private void proceedWithSelection() {
        ArrayList<CloudSms> result = new ArrayList<>();
        for (CloudSms sms : smsList) {
            if (isSmsSelected(sms)) {
                result.add(sms);
            }
        }

        // Nothing is collected when no row is selected, or when every selected row's messages have
        // empty normalized numbers.
        if (result.size() == 0) {
            ToastUtil.showToast(activity, R.string.none_sms_selected);
        } else {
            if (CustomApp.getInstance().getSdkVersion() < 19) {
                SmsImportManager.withActivity(activity)
                        .withListener(changeCallback)
                        .importCloudSms(result);
                return;
            }

            if (isDefaultSmsApp) {
                SmsImportManager.withActivity(activity)
                        .withListener(changeCallback)
                        .importCloudSms(result);
            } else {
                // When the tip is enabled, a confirm dialog comes before the role request. Ticking
                // its checkbox turns the tip off for later calls.
                if (AppCachePrefs.isNeedSmsAppTip()) {
                    new ConfirmDialog2(activity, R.style.dialog, new ConfirmDialog2.ConfirmCallback() {
                        @Override
                        public void onConfirm(Dialog dialog, boolean checked) {
                            dialog.dismiss();
                            requestDefaultSms();
                            if (checked) {
                                AppCachePrefs.setNeedSmsAppTip(false);
                            }
                        }
                    }).show();
                } else {
                    requestDefaultSms();
                }
            }
        }
    }

    /**
     * Runs when SmsImportManager reports a finished import. It marks the result so the back action
     * returns RESULT_OK.
     */
    private ImportCallback changeCallback = new ImportCallback() {
        @Override
        public void onImported() {
            resultOk = true;
        }
    };

    /**
     * Request code 10005 is not checked by the permission callbacks below. They act on the granted
     * permission names instead.
     */
    private void requestSmsPermission() {
        PermissionHelper.showRationaleAndRequest(this, "该功能正常运行需要获取手机短信读写权限", 10005,
                PermissionUtil.SMS_PERMISSIONS);
    }

    /**
     * Groups smsList by normalized number. For example, numbers A, A and B give rows A with count
     * 2 and B with count 1. Each row takes the body, date and type of its latest message as a
     * preview. Messages with a null number are skipped.
     */
    private void buildContactList() {
        ArrayList<String> addressList = new ArrayList<>();
        for (CloudSms sms : smsList) {
            String phone = sms.getPhoneNumber();
            if (phone != null) {
                addressList.add(PhoneNumberNormalizer.normalize(phone));
            }
        }

        // HashSet iteration order is arbitrary, so the rows are sorted by weight afterwards to get
        // a stable order.
        HashSet<String> uniqueAddresses = new HashSet<>(addressList);
        for (String address : uniqueAddresses) {
            int count = Collections.frequency(addressList, address);
            SmsBkData latestSms = findLatestSms(address);
            if (latestSms != null) {
                String body = latestSms.getSmsbody();
                String date = latestSms.getDate();
                String type = latestSms.getType();
                contactList.add(new WeightedItem(address, count, true, false, body, date, type));
            } else {
                contactList.add(new WeightedItem(address, count, true, false, null, null, null));
            }
        }
        ListSorter.sortByWeight(contactList);

        // A new adapter is set on the list, so the rows just appended are shown.
        contactAdapter = new SmsAdapter(activity, contactList);
        listView.setAdapter(contactAdapter);
        // Every new row starts selected, so the count equals the row count. The batch bar appears
        // only when there is at least one row.
        selectedCount = contactList.size();
        if (selectedCount > 0) {
            batchBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sums the message counts of the selected rows. For example, rows with 3 and 2 messages give
     * 5. With no loaded messages or no selected rows, a toast is shown instead of the menu.
     */
    private void exportSelected() {
        if (smsList == null) {
            ToastUtil.showToast(activity, R.string.none_sms_selected);
            return;
        } else if (smsList.size() == 0) {
            ToastUtil.showToast(activity, R.string.none_sms_selected);
            return;
        }

        int total = 0;
        for (WeightedItem item : contactList) {
            if (item.isSelected()) {
                total += item.getCount();
            }
        }

        if (total == 0) {
            ToastUtil.showToast(activity, R.string.none_sms_selected);
        } else {
            showExportDialog(total);
        }
    }

    /**
     * Offers three actions for the selection, in menu order: import into the phone (0), export to
     * a text folder (1) and export to a CSV file (2). The menu position picks the branch.
     */
    private void showExportDialog(final int count) {
        ActionSheet dialog = ActionSheet.create(this);
        String title = getResources().getString(R.string.download_sms) + "(" +
                getResources().getString(R.string.total) + " " + count + " " +
                getResources().getString(R.string.num_call_record) + " )";

        ArrayList<MenuItem2> items = new ArrayList<>();
        items.add(new MenuItem2(R.drawable.ic_local_sms,
                getResources().getString(R.string.download_phone_sms)));
        items.add(new MenuItem2(R.drawable.folder,
                getResources().getString(R.string.export_folder)));
        items.add(new MenuItem2(R.drawable.file_csv,
                getResources().getString(R.string.export_csv)));

        dialog.setHeader(R.drawable.item_import, title, items);
        dialog.setListener(new ActionSheet.ActionSheetListener() {
            @Override
            public void onItemSelected(int position) {
                // Stored before any branch so the ExportTask created in startExport can size its
                // progress.
                totalCount = count;
                switch (position) {
                    case 0:
                        checkStoragePermission();
                        break;
                    case 1:
                        // Both file exports first check storage availability and stop with a toast
                        // when there is none.
                        if (!ScreenUtils.isSdCardAvailable()) {
                            ToastUtil.showToast(activity, R.string.check_sd_tip);
                            return;
                        }
                        startBackupExport();
                        break;
                    case 2:
                        if (!ScreenUtils.isSdCardAvailable()) {
                            ToastUtil.showToast(activity, R.string.check_sd_tip);
                            return;
                        }
                        startCsvExport();
                        break;
                }
            }
        });
        dialog.show();
    }

    /**
     * On API 23 and later it checks the SMS permission set. If the permissions are missing it asks
     * for them, and the grant callback continues the import. Earlier versions grant at install
     * time and go straight on.
     */
    private void checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionHelper.isGranted(this, PermissionUtil.SMS_PERMISSIONS)) {
                proceedWithSelection();
            } else {
                requestSmsPermission();
            }
        } else {
            proceedWithSelection();
        }
    }

    /**
     * Posts the user-info request to the load endpoint with the spinner on. loadCallback handles
     * the reply.
     */
    private void loadCloudSms() {
        swipeRefresh.setRefreshing(true);
        String url = api.ApiUrls.baseUrl + "/backup_service/10076.do";
        String sessionData = RequestBuilder2.buildUserInfoRequest();
        HttpHelper.postJson(this, url, sessionData, loadCallback);
    }

    /**
     * Every callback first returns if the activity is finishing, so no views are touched after
     * close.
     */
    private HttpCallback loadCallback = new HttpCallback() {
        @Override
        public void onSuccess(String response) {
            if (isFinishing()) return;
            if (response == null) {
                showEmptyView();
                return;
            }

            if (response.length() == 0) {
                showEmptyView();
                return;
            }

            // Codes 0 and 117 both go to handleLoadResult. 116 shows a tip dialog. Any other code
            // shows the server's message.
            SmsResult result = ResponseParser.parseSmsResult(response);
            switch (result.getCode()) {
                case 0:
                    handleLoadResult(result);
                    break;
                case 116:
                    TipDialog.create(activity).show("用户尚未购买私有云服务，现在去购买？");
                    break;
                case 117:
                    handleLoadResult(result);
                    break;
                default:
                    ToastUtil.showToast(activity, result.getMessage());
                    break;
            }
        }

        @Override
        public void onFailure(String errorInfo) {
            if (isFinishing()) return;
            ToastUtil.showToast(activity, errorInfo);
            // After a failed load, the reload button is the only way to retry.
            reloadButton.setVisibility(View.VISIBLE);
        }

        // Runs after either outcome, so the spinner always stops.
        @Override
        public void onFinish() {
            if (isFinishing()) return;
            swipeRefresh.setRefreshing(false);
            swipeRefresh.setEnabled(false);
        }
    };

    /**
     * Empty data means no backup and shows the empty view. Otherwise the data is either read
     * directly or handed to the password screen, which returns through onActivityResult with
     * pwdRequestCode.
     */
    private void handleLoadResult(SmsResult result) {
        String data = result.getData();
        String extra = result.getExtra();
        int code = result.getCode();
        String message = result.getMessage();
        if (data == null) {
            showEmptyView();
        } else {
            if (data.length() == 0) {
                showEmptyView();
                return;
            }

            // Data with the "start_with_" prefix is read directly; anything else goes through the password screen.
            if (data.startsWith("start_with_")) {
                // 11 is the length of the prefix, so only the serialized payload goes to the
                // deserializer.
                String rawData = data.substring(11);
                CalllogSerializer serializer = new CalllogSerializer();
                smsList = serializer.deserialize(rawData);
                buildContactList();
            } else {
                // The encrypted payload goes through CustomApp's session id rather than the
                // intent. onActivityResult later reads the decoded list from CustomApp.
                Intent intent = new Intent(activity, InputCloudSmsPwdActivity.class);
                CustomApp.getInstance().setSessionId(data);
                startActivityForResult(intent, pwdRequestCode);
            }
        }
    }

    /**
     * Shows the progress dialog for totalCount items at filePath/fileName. The worker thread's
     * messages then drive it.
     */
    private void startExport() {
        exporter = ExportTask.obtain(this);
        String path = filePath + File.separator + fileName;
        exporter.start(totalCount, path, 0, null);
        exporter.execute();
    }

    /**
     * fileName and filePath must be set before startExport, which builds the path from them. The
     * writing then moves off the main thread.
     */
    private void startBackupExport() {
        fileName = "云端短信备份" + DateFormatter.formatNow();
        filePath = fileHelper.getRootPath() + "通讯备份" + File.separator + "短信";
        startExport();

        new Thread(new Runnable() {
            @Override
            public void run() {
                exportTxt();
            }
        }).start();
    }

    /**
     * Writes one text file per contact inside a folder named fileName. Each file is named after
     * the contact's name, or the number when no contact matches. Files are opened in append mode,
     * so every message adds a block to its contact's file: a sender line, a time line and a dash
     * separator.
     */
    private void exportTxt() {
        String path = filePath + File.separator + fileName;
        fileHelper.makeDir(path);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            int count = 0;
            for (CloudSms sms : smsList) {
                if (isSmsSelected(sms)) {
                    String phone = sms.getPhoneNumber();
                    String name = ContactManager.withContext(activity).findContactNameByNumber(phone);
                    // This local name shadows the field, so the field keeps the folder name for
                    // the completion toast.
                    String fileName;
                    if (name == null) {
                        fileName = phone + ".txt";
                    } else {
                        fileName = name + ".txt";
                    }

                    String absolutePath = path;
                    File file = fileHelper.getOrCreateFile(absolutePath, fileName);
                    // The writers are reopened for each message in append mode, so earlier
                    // messages of the same contact stay in the file.
                    FileWriter fileWriter = new FileWriter(file, true);
                    BufferedWriter bw = new BufferedWriter(fileWriter);
                    String type = sms.getType();
                    // Type "2" is labelled with the fixed own-number prefix. Other types use the
                    // contact name, or the number when there is none.
                    if (type.equals("2")) {
                        bw.write("本机号码： " + sms.getSmsbody());
                    } else if (name != null) {
                        bw.write(name + "： " + sms.getSmsbody());
                    } else {
                        bw.write(phone + "： " + sms.getSmsbody());
                    }

                    bw.newLine();
                    String timeStr = sms.getDate();
                    String result;
                    // The date is read as epoch milliseconds. A value that does not parse, such as
                    // "abc", leaves the time line empty.
                    try {
                        long time = Long.parseLong(timeStr);
                        result = formatter.format(new Date(time));
                    } catch (NumberFormatException e) {
                        result = "";
                    }
                    bw.write("时间：" + result);
                    bw.newLine();
                    bw.write("----------------------------------------------");
                    bw.newLine();
                    bw.flush();
                    fileWriter.flush();
                    bw.close();
                    fileWriter.close();

                    count++;
                    // Posts progress with the running count and the contact name. The name is null
                    // when no contact matched.
                    Message msg = messageHandler.obtainMessage();
                    msg.arg1 = count;
                    msg.obj = name;
                    msg.what = 0x2711;
                    messageHandler.sendMessage(msg);
                }
            }
        } catch (IOException e) {
            // An IOException stops the remaining messages, but the done message below is still
            // sent, so the progress dialog always closes.
            e.printStackTrace();
        }

        Message msg = messageHandler.obtainMessage();
        msg.what = 0x2712;
        messageHandler.sendMessage(msg);
    }

    /**
     * Builds a timestamped CSV file name in the same backup folder and writes the file on a worker
     * thread.
     */
    private void startCsvExport() {
        String time = DateFormatter.formatNow();
        fileName = getResources().getString(R.string.cloud_sms) + time + ".csv";
        filePath = fileHelper.getRootPath() + "通讯备份" + File.separator + "短信";
        startExport();

        new Thread(new Runnable() {
            @Override
            public void run() {
                exportCsv();
            }
        }).start();
    }

    /**
     * Writes one CSV record per selected message. The columns are the contact name found on the
     * device, the number, the escaped body, the date, the type, the read state and the service
     * center.
     */
    private void exportCsv() {
        fileHelper.getOrCreateFile(filePath, fileName);
        try {
            String path = filePath + File.separator + fileName;
            CsvWriter writer = new CsvWriter(path, ',', Charset.forName("UTF-8"));
            int count = 0;
            for (CloudSms sms : smsList) {
                if (isSmsSelected(sms)) {
                    String name = sms.getName();
                    String phone = sms.getPhoneNumber();
                    String content = sms.getSmsbody();
                    String date = sms.getDate();
                    String type = sms.getType();
                    String readState = sms.getRead();
                    String center = sms.getServiceCenter();
                    // Replace separators and line breaks with placeholders so each message stays one CSV field.
                    content = content.replaceAll(",", "c-o-m-m-a");
                    // For example, the body "hi,\nyo" becomes "hic-o-m-m-au-0-0-0-ayo". None of
                    // these patterns contains regex metacharacters, so replaceAll matches them
                    // literally.
                    content = content.replaceAll("，", "C-O-M-M-A");
                    content = content.replaceAll("\n", "u-0-0-0-a");
                    content = content.replaceAll("\t", "u-0-0-0-9");
                    content = content.replaceAll("\r", "u-0-0-0-d");
                    String displayName = ContactManager.withContext(activity).findContactNameByNumber(phone);
                    String[] data = {displayName, phone, content, date, type, readState, center};
                    // A failed record is skipped without counting, so progress can end below
                    // totalCount.
                    try {
                        writer.writeRecord(data);
                        count++;
                        Message msg = messageHandler.obtainMessage();
                        msg.arg1 = count;
                        msg.obj = displayName;
                        msg.what = 0x2711;
                        messageHandler.sendMessage(msg);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The writer is flushed and closed only when the loop finishes without an exception.
            writer.flush();
            writer.close();
        } catch (Exception e) {
            // Any setup or write failure still falls through to the done message, so the progress
            // dialog is closed.
            e.printStackTrace();
        }

        Message msg = messageHandler.obtainMessage();
        msg.what = 0x2712;
        messageHandler.sendMessage(msg);
    }

    /**
     * Created on the main thread, so worker-thread messages are handled where views and the
     * ExportTask may be touched.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // One kind of message carries progress: arg1 is the running count and obj is the name.
            // The other kind ends the export with a toast naming the target.
            if (msg.what == 0x2711) {
                String name = (String) msg.obj;
                // The name is null when no contact matched, and the progress display gets an empty
                // string instead.
                if (name == null) name = "";
                exporter.updateProgress(msg.arg1, name);
            } else if (msg.what == 0x2712) {
                ToastUtil.showToast(activity, "导出至:" + fileName);
                exporter.finishExport();
            }
        }
    };

    /**
     * Finds the latest message for a normalized number. Candidates are messages whose number
     * matches and whose date is a non-empty parsable number, kept whenever the date is at least
     * the running maximum. For example, dates 5, 9 and 7 keep 5 and 9, and the maximum is 9.
     */
    private CloudSms findLatestSms(String phone) {
        // An empty or null number has no row to preview, so it returns null at once.
        if (phone == null || phone.length() <= 0) return null;
        ArrayList<CloudSms> result = new ArrayList<>();
        long maxTime = 0;
        for (CloudSms sms : smsList) {
            String smsPhone = sms.getPhoneNumber();
            smsPhone = PhoneNumberNormalizer.normalize(smsPhone);
            if (phone.equals(smsPhone)) {
                String sTime = sms.getDate();
                if (sTime == null || sTime.length() <= 0) continue;
                long time;
                try {
                    time = Long.parseLong(sTime);
                } catch (NumberFormatException e) {
                    continue;
                }
                // The >= keeps later messages with the same date as candidates, but the loop below
                // returns the first one added among those.
                if (time >= maxTime) {
                    result.add(sms);
                    maxTime = time;
                }
            }
        }

        // The message is found again by comparing its date string with the decimal text of the
        // maximum.
        for (CloudSms sms : result) {
            if (sms.getDate().equals("" + maxTime)) {
                return sms;
            }
        }
        return null;
    }

    /**
     * Flips one row and adjusts selectedCount. When every row ends up selected, the button shows
     * the cancel label. For example, with 3 rows and 2 selected, tapping the third gives 3, the
     * row count.
     */
    private void toggleSelection(int adapterPosition) {
        WeightedItem item = contactList.get(adapterPosition);
        if (item.isSelected()) {
            item.setSelected(false);
            selectedCount--;
        } else {
            item.setSelected(true);
            selectedCount++;
        }
        contactAdapter.notifyDataSetChanged();

        if (selectedCount == contactList.size()) {
            selectAllButton.setText("取消");
        } else {
            selectAllButton.setText("全选");
        }
        updateSelectedText();
    }

    /**
     * Gathers every message whose normalized number equals the row key and hands them to the
     * detail screen through CustomApp. The row key is also passed as the phone_num extra.
     */
    private void openSmsDetail(int adapterPosition) {
        if (!UserSession.getInstance().isLoggedIn()) {
            TipDialog.create(activity).show(getResources().getString(R.string.out_time_tip));
            return;
        }

        Intent intent = new Intent(activity, SmsDetailActivity.class);
        String contactName = contactList.get(adapterPosition).getKey();
        String phone = contactName;
        ArrayList<SmsInfo> selectedList = new ArrayList<>();
        for (CloudSms sms : smsList) {
            String smsPhone = sms.getPhoneNumber();
            smsPhone = PhoneNumberNormalizer.normalize(smsPhone);
            if (phone.equals(smsPhone)) {
                SmsInfo smsInfo = new SmsInfo();
                smsInfo.setServiceCenter(sms.getServiceCenter());
                smsInfo.setRead(sms.getRead());
                smsInfo.setType(sms.getType());
                smsInfo.setDate(sms.getDate());
                smsInfo.setName(sms.getName());
                smsInfo.setPhoneNumber(sms.getPhoneNumber());
                smsInfo.setSmsbody(sms.getSmsbody());
                selectedList.add(smsInfo);
            }
        }
        CustomApp.getInstance().setSmsInfos(selectedList);
        intent.putExtra("phone_num", contactName);
        startActivity(intent);
    }

    private boolean isSmsSelected(CloudSms sms) {
        if (sms == null) return false;
        String phone = sms.getPhoneNumber();
        phone = PhoneNumberNormalizer.normalize(phone);
        // Messages whose number normalizes to empty match no row. They are never exported or
        // imported, and a delete keeps them.
        if (phone == null || phone.length() <= 0) return false;
        // Both sides are normalized before comparing. The check runs over every row for each
        // message, so the cost grows with messages times rows.
        for (WeightedItem item : contactList) {
            boolean selected = item.isSelected();
            String contactPhone = item.getKey();
            contactPhone = PhoneNumberNormalizer.normalize(contactPhone);
            if (selected) {
                if (contactPhone.equals(phone)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts selected rows and asks for confirmation. The wording depends on whether selection
     * mode is open.
     */
    private void confirmDelete() {
        int count = 0;
        for (WeightedItem item : contactList) {
            if (item.isSelected()) count++;
        }
        if (count == 0) {
            ToastUtil.showToast(activity, R.string.none_sms_selected);
            return;
        }

        String message;
        if (selectBar.getVisibility() == View.VISIBLE) {
            message = "确认删除选中的短信备份数据？";
        } else {
            message = "确认删除短信备份数据？";
        }
        new ConfirmDialog(activity, R.style.dialog, message,
                new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(Dialog dialog) {
                        dialog.dismiss();
                        deleteSelectedSms();
                    }
                }).setTitle("提示").setConfirmText("删除").show();
    }

    /**
     * Sends the set of messages to keep, not the deleted ones. deleteSmsList holds the unselected
     * messages, despite its name. The payload takes the same prefixed serialized form that
     * handleLoadResult reads directly.
     */
    private void deleteSelectedSms() {
        LoadingDialog.getInstance().showWithMessage(activity, "正在删除短信...", false);
        ArrayList<SmsInfo> deleteSmsList = new ArrayList<>();
        ArrayList<String> addressList = new ArrayList<>();
        for (CloudSms cloudSms : smsList) {
            if (isSmsSelected(cloudSms)) {
                String address = cloudSms.getPhoneNumber();
                address = PhoneNumberNormalizer.normalize(address);
                addressList.add(address);
            } else {
                SmsInfo smsInfo = new SmsInfo();
                smsInfo.setSmsbody(cloudSms.getSmsbody());
                smsInfo.setPhoneNumber(cloudSms.getPhoneNumber());
                smsInfo.setName(cloudSms.getName());
                smsInfo.setDate(cloudSms.getDate());
                smsInfo.setRead(cloudSms.getRead());
                smsInfo.setServiceCenter(cloudSms.getServiceCenter());
                smsInfo.setType(cloudSms.getType());
                deleteSmsList.add(smsInfo);
            }
        }

        String data = "start_with_" + new CalllogSerializer().serialize(deleteSmsList);
        try {
            String encryptedData = data;
            // When nothing remains, an empty string is sent. Otherwise the payload is encrypted
            // only if the data was loaded through the password screen.
            if (deleteSmsList.size() == 0) {
                encryptedData = "";
            } else if (password != null) {
                encryptedData = DesCipher.encryptText(password, data);
                // Slashes in the encrypted text are replaced with a fixed token before the text
                // goes into the request.
                encryptedData = encryptedData.replaceAll("/", "u005C");
            }

            // Any failure here, including in encryption, reports an error and closes the loading
            // dialog, because no request was sent.
            String postData = RequestBuilder2.buildSmsRequest(encryptedData);
            sendDeleteRequest(postData, addressList);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showToast(activity, "加密失败");
            LoadingDialog.getInstance().dismiss();
        }
    }

    private void clearSelection() {
        for (WeightedItem item : contactList) {
            item.setSelected(true);
            item.setCheckable(false);
        }
        contactAdapter.notifyDataSetChanged();
        selectBar.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        selectedCount = contactList.size();
    }

    private boolean isAllSelected() {
        for (WeightedItem item : contactList) {
            if (!item.isSelected()) return false;
        }
        return true;
    }

    /**
     * Posts the remaining set to the delete endpoint. If the server accepts it, the rows are
     * rebuilt from the messages that stay.
     */
    private void sendDeleteRequest(String data, final ArrayList<String> addressList) {
        String url = api.ApiUrls.baseUrl + "/backup_service/10075.do";
        HttpHelper.postJson(this, url, data, new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                if (isFinishing()) return;
                if (response == null) return;
                // Index 0 means the delete succeeded. Any other index shows the returned value as
                // the error.
                KeyValue result = ResponseParser.parseReplyResult(response);
                if (result.getIndex() == 0) {
                    ToastUtil.showToast(activity, "已删除");
                    List<CloudSms> deleteList = new ArrayList<>();
                    for (CloudSms sms : smsList) {
                        if (!isSmsSelected(sms)) {
                            deleteList.add(sms);
                        }
                    }

                    selectBar.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);

                    // The rows are rebuilt the same way as in buildContactList, except that
                    // contactList is cleared first.
                    ArrayList<String> newAddressList = new ArrayList<>();
                    for (CloudSms sms : deleteList) {
                        String address = sms.getPhoneNumber();
                        if (address == null) continue;
                        address = PhoneNumberNormalizer.normalize(address);
                        newAddressList.add(address);
                    }

                    HashSet<String> uniqueAddresses = new HashSet<>(newAddressList);
                    contactList.clear();
                    for (String address : uniqueAddresses) {
                        int count = Collections.frequency(newAddressList, address);
                        // findLatestSms still scans the old smsList here. This gives the same
                        // answer, because a kept number belonged to no selected row and so none of
                        // its messages were removed.
                        SmsBkData latestSms = findLatestSms(address);
                        if (latestSms != null) {
                            String body = latestSms.getSmsbody();
                            String date = latestSms.getDate();
                            String type = latestSms.getType();
                            contactList.add(new WeightedItem(address, count, true, false, body, date, type));
                        } else {
                            contactList.add(new WeightedItem(address, count, true, false, null, null, null));
                        }
                    }
                    ListSorter.sortByWeight(contactList);

                    // smsList is swapped only after the rows are rebuilt, and a new adapter shows
                    // them.
                    smsList = (ArrayList<CloudSms>) deleteList;
                    contactAdapter = new SmsAdapter(activity, contactList);
                    listView.setAdapter(contactAdapter);
                } else {
                    ToastUtil.showToast(activity, result.getValue());
                }
            }

            @Override
            public void onFailure(String errorInfo) {
                if (isFinishing()) return;
                ToastUtil.showToast(activity, errorInfo);
            }

            @Override
            public void onFinish() {
                // The loading dialog opened in deleteSelectedSms is closed on success and on
                // failure.
                if (isFinishing()) return;
                LoadingDialog.getInstance().dismiss();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // On success the decoded list is read from CustomApp and the password is kept for
            // later deletes. Cancelling the password screen closes this activity, because there is
            // nothing to show.
            case pwdRequestCode:
                if (resultCode == RESULT_OK) {
                    smsList = CustomApp.getInstance().getCloudSmsList();
                    password = data.getStringExtra("data_pwd");
                    buildContactList();
                } else {
                    finish();
                }
                break;

            // Reached both from the SMS-permission flow and from the app-settings dialog, since
            // they share this code. Without permission the activity closes.
            case smsRequestCode:
                if (PermissionUtil.hasSmsPermission(this)) {
                    proceedWithSelection();
                } else {
                    finish();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes this as the callback, so a grant or denial reaches onPermissionGranted or
        // onPermissionDenied.
        PermissionHelper.handleRequestResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Runs when the user returns from the system change-default prompt, among other times. It
     * records whether this app now holds the SMS role, which the import and back logic depend on.
     */
    @Override
    @SuppressLint("NewApi")
    public void onResume() {
        super.onResume();
        // Before API 19 there is no default SMS role, so the flag stays false.
        if (CustomApp.getInstance().getSdkVersion() < 19) return;
        String packageName = getPackageName();
        String defaultPackage = Telephony.Sms.getDefaultSmsPackage(this);
        if (!packageName.equals(defaultPackage)) {
            isDefaultSmsApp = false;
        } else {
            // The confirmation toast appears only once, after a change this activity asked for.
            if (waitingDefaultSms) {
                ToastUtil.showToast(this, "已设置为系统短信应用");
                waitingDefaultSms = false;
            }
            isDefaultSmsApp = true;
        }
    }

    @Override
    public void onPermissionGranted(int requestCode, @NonNull List<String> perms) {
        // Continues only when READ_SMS is among the granted permissions. A grant of other
        // permissions alone does nothing.
        if (perms == null || !perms.contains(Manifest.permission.READ_SMS)) return;
        proceedWithSelection();
    }

    @Override
    public void onPermissionDenied(int requestCode, @NonNull List<String> perms) {
        // Offers the app settings. The result comes back with settingsRequest, where the
        // permission is checked again.
        new AppSettingsDialog.Builder(this)
                .setTitle("权限已经被您拒绝")
                .setRationale("如果不打开权限则无法使用该功能,点击确定去打开权限")
                .setRequestCode(settingsRequest).build().show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed and sent to handleBackAction, so it never finishes the
        // activity directly in selection mode or while this app holds the SMS role.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackAction();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
