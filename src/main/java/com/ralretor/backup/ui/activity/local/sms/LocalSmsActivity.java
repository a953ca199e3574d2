/*
 * Shows the phone's SMS messages grouped into one row per distinct normalized phone number, and
 * exports the selected groups to text files, a CSV file or the cloud upload screen. On start it
 * checks the SMS permission, reads every message on a background thread into smsList, and
 * loadHandler builds weightedItems on the main thread from it. Selection mode lets the user check
 * rows, and isSelected turns those checked groups back into individual messages for writeTxt,
 * writeCsv and uploadSmsToCloud. Export writers run on worker threads and report through
 * progressHandler to the ExportTask dialog. Storage permission, login and import results return
 * through the permission callbacks and onActivityResult.
 */
package com.ralretor.backup.ui.activity.local.sms;

import callback.HttpCallback;

import app.adapter.LocalSmsAdapter;
import app.cache.AppCachePrefs;
import app.contact.ContactManager;
import app.contact.ListSorter;
import app.contact.SmsReader;
import app.dialog.ActionSheet;
import app.dialog.ExportTask;
import app.dialog.LoadingDialog;
import app.dialog.TipDialog;
import app.parse.HttpHelper;
import app.parse.RequestBuilder2;
import app.parse.ResponseParser;
import app.backup.SmsResult;
import app.util.DateFormatter;
import app.util.FileUtil;
import app.util.PermissionUtil;
import app.util.ScreenUtils;
import app.util2.PhoneNumberNormalizer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import permission.PermissionHelper;

import com.csvreader.CsvWriter;
import com.ralretor.CustomApp;
import com.ralretor.backup.model.bean.po.SmsInfo;
import com.ralretor.backup.ui.activity.SmsDetailActivity;
import com.ralretor.backup.ui.activity.SmsImptWayListActivity;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.activity.cloud.login.LoginActivity;
import com.ralretor.backup.ui.activity.cloud.sms.ExptToCloudSmsActivity;
import com.ralretor.ui.activity.R;

import db.ExportUploader;

import entity.CallLogEntry;

import session.UserSession;

import snackbar.SnackbarHelper;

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

/**
 * One screen holds both the raw message list and its per-number grouping. A row's checked flag is
 * the only record of what is selected, and it is read again at export time.
 */
public class LocalSmsActivity extends BaseGestureActivity implements PermissionHelper.PermissionCallback {
    private ImageButton backButton; //返回
    private Button batchButton;
    private Button exportButton; //导出选中的
    private ListView smsListView;
    private LinearLayout tipLayout;
    private ImageButton iKnowButton;
    private RelativeLayout selectLayout;   //选择框
    private ImageButton closeButton;
    private TextView selectTitle;
    private Button selectAllButton;
    private ImageView emptyImage;
    private TextView emptyText;
    private Button importButton; //导入按钮

    /**
     * Created anew by loadHandler on each load; it stays null until the first non-empty load
     * finishes, which is why several paths check it before use.
     */
    private LocalSmsAdapter smsAdapter;

    /**
     * Holds this activity, for listeners and dialogs that need an Activity or Context.
     */
    private Activity activity; //影子
    /**
     * Written by the background reader thread and read on the main thread only after msgLoadDone
     * is handled, so the handler message orders the hand-off.
     */
    private ArrayList<SmsInfo> smsList; //全部数据（包括多个联系人的）
    /**
     * Each entry stands for one normalized number, with its message count and latest message; the
     * row position in the ListView equals the index here.
     */
    private ArrayList<WeightedItem> weightedItems; //按联系人不重复的记录
    private FileUtil fileUtil;
    /**
     * Counts checked rows (groups), not messages; the export count is computed separately by
     * summing each checked group's message count.
     */
    private int selectedCount = 0;
    /**
     * Set by exportTxt/exportCsv before the worker starts; writeCsv treats it as a file name,
     * writeTxt as a folder name, and the done message shows it in a toast.
     */
    private String fileName;
    private String filePath;
    /**
     * Created by initExporter before a writer thread starts, because progressHandler calls it for
     * every progress and done message.
     */
    private ExportTask exportTask;
    /**
     * Number of messages chosen for export, stored when an export option is picked and passed to
     * the progress dialog as its total.
     */
    private int smsCount; //导出消息总数
    /**
     * Holds 0 (text) or 1 (CSV) while the storage permission request is open, so
     * onPermissionsGranted can resume the same export.
     */
    private int pendingOption; //等待存储卡权限的导出方式
    private final int requestLogin = 10001;
    /**
     * Used both as the storage permission request code and as the request code for the cloud
     * upload screen, so onActivityResult treats its RESULT_OK as a finished upload.
     */
    private final int requestStorage = 10002; //云同步
    /**
     * Passed to the app settings dialog; returning from system settings comes back here so the SMS
     * permission is checked again.
     */
    private final int requestSettings = 10003;//去设置界面打开权限
    private final int requestImport = 10004; //去导入界面


    /**
     * Message codes for progressHandler only; they share values with request codes, but the two
     * are never compared with each other.
     */
    private final int msgProgress = 10001;
    private final int msgDone = 10002;

    /**
     * A swipe-back gesture behaves exactly like the back key.
     */
    @Override
    public void onSwipeBack() {
        handleBack();
    }

    /**
     * Back first leaves selection mode; only when the selection bar is already hidden does it drop
     * queued export messages and close the screen, so a pending progress or done message cannot
     * reach exportTask after finish.
     */
    private void handleBack() {
        if (selectLayout.getVisibility() == View.VISIBLE) {
            hideSelectLayout();
        } else {
            progressHandler.removeCallbacksAndMessages(null);
            finish();
        }
    }

    /**
     * Consumes auto-repeated MENU key events (repeat count above zero), while the first press is
     * passed on as usual.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        //菜单键优化
        if (event.getRepeatCount() > 0 && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Back is fully handled here and returns true, so the default finish never runs while
     * selection mode is open.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * UI is set up before any data load because initData and the handlers use the views found in
     * initUi.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_sms);
        activity = LocalSmsActivity.this;
        initUi();
        // Runtime permissions exist only from API 23; below that the SMS permission was granted at
        // install, so data is read at once.
        if (Build.VERSION.SDK_INT >= 23) {
            if (PermissionHelper.hasPermissions(LocalSmsActivity.this, PermissionUtil.SMS_PERMISSIONS)) {
                initData();
            } else {
                requestSmsPermission();
            }
        } else {
            initData();
        }
    }

    /**
     * Uses request code 10005; the grant path in onPermissionsGranted does not compare this code
     * but checks whether READ_SMS is among the granted permissions.
     */
    private void requestSmsPermission() {
        PermissionHelper.requestPermissions(this, "该功能正常运行需要获取手机短信读写权限", 10005, PermissionUtil.SMS_PERMISSIONS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The login screen's result is ignored; the user must pick the cloud option again after
        // logging in.
        if (requestCode == requestLogin) {
        } else if (requestCode == requestStorage) {
            //手机短信上传云端服务器成功
            if (resultCode == RESULT_OK) {
                String msg = getResources().getString(R.string.asynced_to_cloud_server);
                SnackbarHelper.show(activity, backButton, msg);
            }
        } else if (requestCode == requestSettings) {
            // Returning from settings: load if SMS access is now granted, otherwise close, since
            // the screen has nothing to show without it.
            if (PermissionUtil.hasSmsPermission(this)) {
                initData();
            } else {
                finish();
            }
        } else if (requestCode == requestImport) {
            //刷新
            if (resultCode == RESULT_OK) {
                reloadSms();
            }
        }
    }

    //刷新数据
    private void reloadSms() {
        resetSelection();
        hideEmptyView();
        //准备刷新数据需要先清空数据
        if (weightedItems != null) weightedItems.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                //耗时操作（读取导入后的数据）
                SmsReader smsReader = SmsReader.withActivity(LocalSmsActivity.this);
                smsList = smsReader.readSms();
                loadHandler.sendEmptyMessage(msgLoadDone);
            }
        }).start();
    }

    /**
     * Outside selection mode every row is checked, so an export without explicit selection covers
     * all groups; selectedCount is set to match.
     */
    private void resetSelection() {
        //选择栏复位
        selectLayout.setVisibility(View.GONE);
        selectAllButton.setText("全选");

        //全部为选中状态
        if (weightedItems != null) {
            for (WeightedItem item : weightedItems) {
                item.setChecked(true);
                item.setSelectMode(false);
            }

            selectedCount = weightedItems.size();
            if (smsAdapter != null) smsAdapter.notifyDataSetChanged();
        }
    }

    //权限被拒绝时的回调，引导去设置界面
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        new AppSettingsDialog
                .Builder(this)
                .setTitle("权限已经被您拒绝")
                .setRationale("如果不打开权限则无法使用该功能,点击确定去打开权限")
                .setRequestCode(requestSettings).build().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The helper maps the system result onto onPermissionsGranted or onPermissionsDenied of
        // this callback.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);  //用于回调
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // A grant that includes READ_SMS starts the load; otherwise a grant for requestStorage
        // resumes the export option saved in pendingOption.
        if (perms != null && perms.contains(Manifest.permission.READ_SMS)) {
            initData(); //打开了权限
        } else if (requestCode == requestStorage) {
            onExportOption(pendingOption); //存储卡权限已授予，继续导出
        }
    }

    /**
     * Created at field initialization on the main thread, so it runs there and may touch views; it
     * ignores the message code and always rebuilds the rows from smsList into weightedItems.
     */
    private Handler loadHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {

            // With no messages the list is left without an adapter and the batch and export
            // buttons stay disabled.
            if (smsList.size() == 0) {
                selectLayout.setVisibility(View.GONE);
                showEmptyView();
                return false;
            }

            //生成号码列表
            ArrayList<String> phoneNumberList = new ArrayList<String>();
            for (SmsInfo smsInfo : smsList) {
                String phoneNumber = smsInfo.getPhoneNumber();
                if (phoneNumber != null) {
                    String number = PhoneNumberNormalizer.normalize(phoneNumber);
                    phoneNumberList.add(number);
                }
            }

            //获取所有的号码并且不重复加入到一个数组中
            HashSet<String> phoneNumberSet = new HashSet<String>(phoneNumberList);
            //构造带有权重（出现次数）的数据
            for (String phoneNum : phoneNumberSet) {
                phoneNum = PhoneNumberNormalizer.normalize(phoneNum);
                int freq = Collections.frequency(phoneNumberList, phoneNum);
                SmsInfo smsInfo = findLatestSms(phoneNum);

                // A number whose messages all lack a date has no latest message, so its row is
                // built with null body, date and type.
                if (smsInfo != null) {
                    String abody = smsInfo.getSmsbody();
                    String date = smsInfo.getDate();
                    String type = smsInfo.getType();
                    WeightedItem weightedItem = new WeightedItem(phoneNum, freq,
                            true, false, abody, date, type);
                    weightedItems.add(weightedItem);
                } else {
                    WeightedItem weightedItem = new WeightedItem(phoneNum, freq, true, false, null, null, null);
                    weightedItems.add(weightedItem);
                }
            }

            //按照时间排序
            ListSorter.sortByWeight(weightedItems);
            smsAdapter = new LocalSmsAdapter(LocalSmsActivity.this, weightedItems);
            smsListView.setAdapter(smsAdapter);
            batchButton.setEnabled(true);
            exportButton.setEnabled(true);
            // All rows start checked, so the selected count equals the row count.
            selectedCount = weightedItems.size();
            if (weightedItems.size() > 0) {
                // The tip is shown only while the stored flag allows it; long-press and the
                // dismiss button clear that flag for good.
                if (AppCachePrefs.isShowExptSmsTip()) {
                    tipLayout.setVisibility(View.VISIBLE);
                } else {
                    tipLayout.setVisibility(View.GONE);
                }
            }
            return false;
        }
    });

    //获取指定号码最新一条短信
    private SmsInfo findLatestSms(String phoneNum) {
        SmsInfo retValue = null;
        if (phoneNum != null && phoneNum.length() > 0) {
            ArrayList<SmsInfo> infoList = new ArrayList<>();
            long max = 0;
            for (SmsInfo smsInfo : smsList) {
                String number = PhoneNumberNormalizer.normalize(smsInfo.getPhoneNumber());
                if (phoneNum.equals(number)) {
                    String date = smsInfo.getDate();
                    if (date != null && date.length() > 0) {
                        long currentDate = Long.parseLong(date);
                        // Candidates are kept whenever their date is at least the running maximum,
                        // so the list may also hold older messages seen before the maximum was
                        // reached.
                        if (currentDate >= max) {
                            infoList.add(smsInfo);
                            max = currentDate;
                        }
                    }
                }
            }

            // Picks the first candidate whose date string equals the maximum. Example: dates 5, 9,
            // 9 keep all three with max 9, and the first message dated 9 is returned. The match
            // compares strings, so the stored date must equal the plain decimal form of the parsed
            // value.
            for (SmsInfo smsInfo : infoList) {
                if (smsInfo.getDate().equals("" + max)) {
                    retValue = smsInfo;
                    break;
                }
            }
        }
        return retValue;
    }

    /**
     * Leaving selection mode restores every row to checked, so later exports again cover all
     * groups.
     */
    private void hideSelectLayout() {
        for (WeightedItem weightedItem : weightedItems) {
            weightedItem.setChecked(true);
            weightedItem.setSelectMode(false);
        }

        smsAdapter.notifyDataSetChanged();
        selectLayout.setVisibility(View.GONE);
    }

    private void hideEmptyView() {
        emptyImage.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
    }

    /**
     * Makes the file helper the export methods need, keeps export disabled until loadHandler
     * enables it, and starts with an empty group list.
     */
    private void initData() {
        //新建文件操作对象
        fileUtil = new FileUtil();
        //设置菜单栏不可点击
        exportButton.setEnabled(false);
        weightedItems = new ArrayList<WeightedItem>();

        //影藏选择框
        selectLayout.setVisibility(View.GONE);
        innerReload();
    }

    //进行原始数据加载及过滤操作
    private void innerReload() {
        // When groups already exist it only posts the load message again; otherwise the messages
        // are read on a background thread first.
        if (weightedItems != null && weightedItems.size() > 0) {
            loadHandler.sendEmptyMessage(1001);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //耗时操作（读取短信原始数据记录）
                    SmsReader smsReader = SmsReader.withActivity(LocalSmsActivity.this);
                    smsList = smsReader.readSms();
                    loadHandler.sendEmptyMessage(msgLoadDone);
                }
            }).start();
        }
    }

    /**
     * The value 1001 posted directly in innerReload is this same code.
     */
    private static final int msgLoadDone = 1001;

    private void initUi() {
        toolbarHelper.titleBar(R.id.toolbar).init();
        bindViews();
        bindListeners();
        //隐藏选择栏
        selectLayout.setVisibility(View.GONE);
        //设置水波纹效果
        int sdkVersion = CustomApp.getInstance().getSdkVersion();
        // Ripple drawables need API 21, so older devices keep the default selector and background.
        if (sdkVersion >= 21) {
            smsListView.setSelector(R.drawable.ripple_bg_white);
            exportButton.setBackgroundResource(R.drawable.ripple_bg);
        }
        hideEmptyView();
        // Stays disabled until loadHandler has rows to select.
        batchButton.setEnabled(false);
    }

    /**
     * Maps one message to its group: true only when the message's normalized number equals a
     * checked row's normalized number, false for a null or empty normalized number. Each call
     * scans all rows, so exporting n messages over g rows costs n times g comparisons.
     */
    private boolean isSelected(SmsInfo sms) {
        boolean retValue = false;
        if (sms != null) {
            String sn = PhoneNumberNormalizer.normalize(sms.getPhoneNumber());
            if (sn != null && sn.length() > 0) {
                //从分组数据里面查询
                for (WeightedItem weightedItem : weightedItems) {
                    String phoneNumber = PhoneNumberNormalizer.normalize(weightedItem.getPhoneNumber());
                    if (weightedItem.isChecked() && phoneNumber.equals(sn)) {
                        retValue = true;
                        break;
                    }
                }
            }
        }
        return retValue;
    }

    private void bindViews() {
        backButton = (ImageButton) findViewById(R.id.ib_back);
        exportButton = (Button) findViewById(R.id.btn_export_sms);
        smsListView = (ListView) findViewById(R.id.lv_sms_bak);
        tipLayout = (LinearLayout) findViewById(R.id.ll_tip);
        iKnowButton = (ImageButton) findViewById(R.id.ib_i_know);
        selectLayout = (RelativeLayout) findViewById(R.id.rl_sel);
        closeButton = (ImageButton) findViewById(R.id.ib_close);
        selectTitle = (TextView) findViewById(R.id.tv_sel_title);
        selectAllButton = (Button) findViewById(R.id.btn_sel);
        emptyImage = (ImageView) findViewById(R.id.iv_empty);
        emptyText = (TextView) findViewById(R.id.tv_empty);
        batchButton = (Button) findViewById(R.id.btn_batch);
        importButton = (Button) findViewById(R.id.btn_impt);
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
        // Batch selection starts with nothing checked, unlike the default state where all rows are
        // checked.
        batchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //进入选择模式，全部取消选中
                for (WeightedItem weighted : weightedItems) {
                    weighted.setChecked(false);
                    weighted.setSelectMode(true);
                }
                smsAdapter.notifyDataSetChanged();
                selectedCount = 0;
                // 显示选择框
                selectAllButton.setText("全选");
                showSelectLayout();
            }
        });
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //没有短信记录
                if (smsList == null) {
                    ToastUtil.showResource(LocalSmsActivity.this, R.string.sms_not_exist);
                    return;
                }

                if (smsList.size() == 0) {
                    ToastUtil.showResource(LocalSmsActivity.this, R.string.sms_not_exist);
                    return;
                }

                //检测选中的短信复数量
                int selCount = 0;
                for (WeightedItem weighted : weightedItems) {
                    if (weighted.isChecked()) {
                        selCount += weighted.getCount();
                    }
                }

                if (selCount == 0) {
                    ToastUtil.showResource(LocalSmsActivity.this, R.string.none_sms_selected);
                    return;
                }

                showExportDialog(selCount);
            }
        });

        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (weightedItems == null || smsAdapter == null) return;

                // The button's own label stores the toggle state: with the select-all label every
                // row is checked, with the cancel label every row is cleared.
                if (selectAllButton.getText().toString().equals("全选")) {
                    for (WeightedItem weighted : weightedItems) {
                        weighted.setChecked(true);
                    }
                    selectedCount = weightedItems.size();
                    selectAllButton.setText("取消");
                } else if (selectAllButton.getText().toString().equals("取消")) {
                    for (WeightedItem weighted : weightedItems) {
                        weighted.setChecked(false);
                    }
                    selectedCount = 0;
                    selectAllButton.setText("全选");
                }

                smsAdapter.notifyDataSetChanged();
                updateSelectedTitle();
            }
        });

        smsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In selection mode a tap toggles the row; otherwise it opens the detail screen
                // for that number.
                if (selectLayout.getVisibility() == View.VISIBLE) {
                    toggleItem(position);
                } else {
                    //转到明细界面use CustomApp
                    Intent intent = new Intent(LocalSmsActivity.this, SmsDetailActivity.class);
                    WeightedItem weightedItem = weightedItems.get(position);
                    String selectedPhoneNum = weightedItem.getPhoneNumber();
                    selectedPhoneNum = PhoneNumberNormalizer.normalize(selectedPhoneNum);
                    //最终显示需要设置的数据
                    ArrayList<SmsInfo> smsInfos = new ArrayList<>();

                    // Collects every message whose normalized number matches the tapped row and
                    // hands the list over through the application object, with only the number in
                    // the intent.
                    for (SmsInfo smsInfo : smsList) {
                        String smsNumber = PhoneNumberNormalizer.normalize(smsInfo.getPhoneNumber());
                        if (selectedPhoneNum.equals(smsNumber)) {
                            smsInfos.add(smsInfo);
                        }
                    }

                    CustomApp.getInstance().setSmsInfos(smsInfos);
                    intent.putExtra("phone_num", selectedPhoneNum);
                    startActivity(intent);
                }
            }
        });

        smsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press also counts as having seen the tip, so it is hidden and never shown
                // again.
                AppCachePrefs.setShowExptSmsTip(false);
                tipLayout.setVisibility(View.GONE);
                if (selectLayout.getVisibility() == View.VISIBLE) {
                    hideSelectLayout();
                } else {
                    // Entering selection mode by long press checks only the pressed row, so the
                    // count starts at 1.
                    for (WeightedItem weighted : weightedItems) {
                        weighted.setChecked(false);
                        weighted.setSelectMode(true);
                    }
                    weightedItems.get(position).setChecked(true);
                    smsAdapter.notifyDataSetChanged();
                    selectedCount = 1;
                    // 显示选择框
                    selectAllButton.setText("全选");
                    showSelectLayout();
                }
                return true;
            }
        });

        iKnowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //不再提示
                AppCachePrefs.setShowExptSmsTip(false);
                tipLayout.setVisibility(View.GONE);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //隐藏控件
                selectLayout.setVisibility(View.GONE);
                // resetSelection also hides the bar and checks every row again.
                resetSelection();
            }
        });

        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //跳转到导入界面
                Intent intent = new Intent(activity, SmsImptWayListActivity.class);
                // Started for a result so a successful import triggers reloadSms.
                startActivityForResult(intent, requestImport);
            }
        });
    }

    /**
     * Keeps selectedCount in step with the flag it flips; the select-all label switches to cancel
     * only when every row is checked.
     */
    private void toggleItem(int position) {
        boolean checked = weightedItems.get(position).isChecked();
        if (checked) {
            weightedItems.get(position).setChecked(false);
            selectedCount--;
        } else {
            weightedItems.get(position).setChecked(true);
            selectedCount++;
        }
        smsAdapter.notifyDataSetChanged();

        //设置全选按钮的文字
        if (selectedCount == weightedItems.size()) {
            selectAllButton.setText("取消");
        } else {
            selectAllButton.setText("全选");
        }

        updateSelectedTitle();
    }

    private void updateSelectedTitle() {
        // The title shows the bare count of checked rows.
        selectTitle.setText("" + selectedCount + "");
    }

    private void showSelectLayout() {
        //选择框出现
        selectLayout.setVisibility(View.VISIBLE);
        updateSelectedTitle();
    }

    /**
     * Built with the no-argument constructor on the main thread, so messages sent by the writer
     * threads are handled there; arg1 carries the number of records written and obj the contact
     * name, with null shown as empty text.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            if (what == msgProgress) {
                int progress = msg.arg1;
                String tag = (String) msg.obj;
                if (tag == null) tag = "";
                exportTask.updateProgress(progress, tag);
            } else if (what == msgDone) {
                // The done toast shows the export's file or folder name.
                String msgChunk = "" + fileName;
                ToastUtil.showMessage(activity, msgChunk);
                exportTask.complete();
            }
        }

    };

    /**
     * Runs on a worker thread. Writes one record per selected message with columns name, number,
     * body, date, type, read flag and service center. The done message is sent even after an
     * exception, so the progress dialog always completes.
     */
    private void writeCsv(final String exptTag) {
        //创建文件
        File file = fileUtil.getOrCreateFile(filePath, fileName);
        CsvWriter csvWriter;
        try {
            csvWriter = new CsvWriter(filePath + File.separator + fileName, ',', Charset.forName("UTF-8"));
            int count = 0;
            for (SmsInfo sms : smsList) {
                if (isSelected(sms)) {
                    String name = sms.getName();
                    String phoneNum = sms.getPhoneNumber();
                    String smsBody = sms.getSmsbody();
                    String date = sms.getDate();
                    String type = sms.getType();
                    String read = sms.getRead();
                    String serviceCenter = sms.getServiceCenter();
                    // ASCII and full-width commas, newlines, tabs and carriage returns in the body
                    // are swapped for fixed placeholder tokens, so each message stays on one line
                    // with no extra separators.
                    smsBody = smsBody.replaceAll(",", "c-o-m-m-a").replaceAll("，", "C-O-M-M-A").replaceAll("\n", "u-0-0-0-a")
                            .replaceAll("\t", "u-0-0-0-9").replaceAll("\r", "u-0-0-0-d");
                    // The name written is the contact lookup result for the number, replacing the
                    // name stored on the message.
                    name = ContactManager.withContext(this).findContactNameByNumber(phoneNum);
                    String resultDate = date;
                    String records[] = {name, phoneNum, smsBody, resultDate, type, read, serviceCenter};
                    try {
                        // A failed record is logged and skipped, but it still counts toward
                        // progress.
                        csvWriter.writeRecord(records);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    count++;
                    //通知进度条更新
                    Message message = progressHandler.obtainMessage();
                    message.arg1 = count;
                    message.obj = name;
                    message.what = msgProgress;
                    progressHandler.sendMessage(message);
                }
            }

            csvWriter.flush();
            csvWriter.close();
            // The finished file is queued for upload with the timestamp tag that also names the
            // file.
            ExportUploader exportUploader = new ExportUploader(this);
            String listFile = filePath + File.separator + fileName;
            CallLogEntry entry = new CallLogEntry(1, exptTag, listFile);
            //开始调用上传操作
            exportUploader.add(entry);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Message message = progressHandler.obtainMessage();
        message.what = msgDone;
        progressHandler.sendMessage(message);
    }

    /**
     * Runs on a worker thread. The export name becomes a folder holding one text file per contact
     * name, or per number when no contact matches, so messages of one person collect in the same
     * file.
     */
    private void writeTxt(final String exptTag) {
        //创建文件夹
        fileUtil.makeDir(filePath + File.separator + fileName);
        BufferedWriter bufferedWriter = null;
        FileWriter fileWriter = null;

        //设置导出信息的格式
        SimpleDateFormat formatExpt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            int progress = 0; //进度条
            for (SmsInfo smsInfo : smsList) {
                if (isSelected(smsInfo)) {
                    String name;
                    String phoneNumber = smsInfo.getPhoneNumber();
                    ContactManager contactManager = ContactManager.withContext(this);
                    name = contactManager.findContactNameByNumber(phoneNumber);

                    //生成文件
                    File file;
                    if (name != null) {
                        file = fileUtil.getOrCreateFile(filePath + File.separator + fileName,
                                name + ".txt");
                    } else {
                        file = fileUtil.getOrCreateFile(filePath + File.separator + fileName,
                                phoneNumber + ".txt");
                    }

                    // Append mode lets each message add to the file made for earlier messages of
                    // the same contact; the writers are opened and closed once per message.
                    fileWriter = new FileWriter(file, true);
                    bufferedWriter = new BufferedWriter(fileWriter);

                    //判断姓名
                    if (smsInfo.getType().equals("2")) {
                        bufferedWriter.write("本机号码： " + smsInfo.getSmsbody());
                    } else {
                        if (name != null) {
                            bufferedWriter.write(name + "： " + smsInfo.getSmsbody());
                        } else {
                            bufferedWriter.write(phoneNumber + "： " + smsInfo.getSmsbody());
                        }
                    }

                    bufferedWriter.newLine();
                    String date = smsInfo.getDate();
                    // The date is read as milliseconds since the epoch and formatted with the
                    // pattern above; an empty or missing date leaves the time blank.
                    bufferedWriter.write("时间：" + (date != null && date.length() > 0
                            ? formatExpt.format(new Date(Long.parseLong(date))) : ""));
                    bufferedWriter.newLine();
                    bufferedWriter.write("----------------------------------------------");
                    bufferedWriter.newLine();
                    bufferedWriter.flush();
                    fileWriter.flush();
                    bufferedWriter.close();
                    fileWriter.close();
                    progress++;

                    //通知进度条更新
                    Message message = progressHandler.obtainMessage();
                    message.arg1 = progress;
                    message.obj = name;
                    message.what = msgProgress;
                    progressHandler.sendMessage(message);
                }
            }

            //开始上传文本（标准格式文件）
            ExportUploader exportUploader = new ExportUploader(this);
            String listFile = filePath + File.separator + fileName;
            CallLogEntry entry = new CallLogEntry(1, exptTag, listFile);
            //开始调用上传操作
            exportUploader.add(entry);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Message message = progressHandler.obtainMessage();
        message.what = msgDone;
        progressHandler.sendMessage(message);
    }

    private void initExporter() {
        // The dialog total is smsCount, so progress compares records written with the summed
        // message count picked in the export dialog.
        exportTask = ExportTask.create(this);
        exportTask.setup(smsCount, filePath + File.separator + fileName, 0, null);
        exportTask.show();
    }

    private void showEmptyView() {
        emptyImage.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.VISIBLE);
    }

    /**
     * Offers three actions in the order text folder, CSV and cloud upload; the title shows the
     * message count passed in.
     */
    private void showExportDialog(final int count) {
        ActionSheet actionSheet = ActionSheet.create(this);
        String title = getResources().getString(R.string.export_sms) + "(" +
                getResources().getString(R.string.total) +
                " " + count + " " + getResources().getString(R.string.num_call_record) + " )";

        ArrayList<MenuItem2> items = new ArrayList<>();
        items.add(new MenuItem2(R.drawable.folder, getResources().getString(R.string.export_folder)));
        items.add(new MenuItem2(R.drawable.file_csv, getResources().getString(R.string.export_csv)));
        items.add(new MenuItem2(R.drawable.cloud_upload, getResources().getString(R.string.upload_to_cloud)));

        actionSheet.setContent(R.drawable.item_export, title, items);

        actionSheet.setListener(new ActionSheet.ActionSheetListener() {
            @Override
            public void onItemSelected(int option) {
                //先检测到底有没有文件
                if (smsList.size() == 0) {
                    ToastUtil.showResource(LocalSmsActivity.this, R.string.sms_not_exist);
                    return;
                }

                smsCount = count; //设置选中的条数
                switch (option) {
                    case 0:
                        // File exports need mounted external storage, and on API 23 and later the
                        // storage permission; when it is missing the choice is saved in
                        // pendingOption and resumed from onPermissionsGranted.
                        if (ScreenUtils.isSdCardMounted()) {
                            if (Build.VERSION.SDK_INT >= 23) {
                                if (PermissionHelper.hasPermissions(activity, PermissionUtil.STORAGE_PERMISSIONS)) {
                                    onExportOption(0); //有权限
                                } else {
                                    pendingOption = 0;
                                    PermissionHelper.requestPermissions(activity, "该功能正常运行需要获取存储卡读写权限", requestStorage, PermissionUtil.STORAGE_PERMISSIONS);
                                }
                            } else {
                                onExportOption(0);
                            }
                        } else {
                            ToastUtil.showResource(LocalSmsActivity.this, R.string.check_sd_tip);
                        }
                        break;
                    case 1:
                        if (ScreenUtils.isSdCardMounted()) {
                            if (Build.VERSION.SDK_INT >= 23) {
                                if (PermissionHelper.hasPermissions(activity, PermissionUtil.STORAGE_PERMISSIONS)) {
                                    onExportOption(1); //有权限
                                } else {
                                    pendingOption = 1;
                                    PermissionHelper.requestPermissions(activity, "该功能正常运行需要获取存储卡读写权限", requestStorage, PermissionUtil.STORAGE_PERMISSIONS);
                                }
                            } else {
                                onExportOption(1);
                            }
                        } else {
                            ToastUtil.showResource(LocalSmsActivity.this, R.string.check_sd_tip);
                        }
                        break;
                    case 2:
                        // Cloud upload needs a logged-in user whose service is still valid; an
                        // expired service only shows a tip.
                        boolean isLogged = UserSession.getInstance().isLoggedIn();
                        if (!isLogged) {
                            Intent intent = new Intent(activity, LoginActivity.class);
                            startActivityForResult(intent, requestLogin);
                        } else {
                            //已登录，直接进行上传操作
                            boolean result = UserSession.getInstance().isServiceValid();
                            if (result) {
                                uploadToCloud();
                            } else {
                                String msg = getResources().getString(R.string.out_time_tip);
                                TipDialog.with(activity).show(msg);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        actionSheet.show();
    }

    /**
     * Only 0 (text folder) and 1 (CSV) write files; any other value does nothing.
     */
    private void onExportOption(int option) {
        if (option == 0) {
            exportTxt();
        } else if (option == 1) {
            exportCsv();
        }
    }

    private void exportCsv() {
        // The same formatted time names the file and tags the upload entry, and both fields are
        // set before initExporter reads them.
        final String expt = DateFormatter.formatNow();
        fileName = "短信备份" + expt + ".csv";
        filePath = fileUtil.getRootPath() + "通讯备份" + File.separator + "短信";
        initExporter();
        new Thread(new Runnable() {
            @Override
            public void run() {
                writeCsv(expt);
            }
        }).start();
    }

    private void exportTxt() {
        // No extension here because writeTxt uses this name as a folder.
        final String expt = DateFormatter.formatNow();
        fileName = "短信备份" + expt;
        filePath = fileUtil.getRootPath() + "通讯备份" + File.separator + "短信";
        initExporter();
        new Thread(new Runnable() {
            @Override
            public void run() {
                writeTxt(expt);
            }
        }).start();
    }

    /**
     * Posts the user info request first; the reply in loginCallback supplies the session id the
     * upload screen needs.
     */
    private void uploadToCloud() {
        LoadingDialog.getInstance().showWithMessage(activity,
                getResources().getString(R.string.connecting), true);
        String pack = RequestBuilder2.buildUserInfoRequest();
        HttpHelper.postJson(this, api.ApiUrls.baseUrl + "/backup_v2/10076.do", pack, loginCallback);
    }

    /**
     * Hands only the selected messages and the session id over through the application object, and
     * starts the upload screen with requestStorage so its RESULT_OK shows the synced snackbar.
     */
    private void uploadSmsToCloud(String sessionId) {
        Intent intent = new Intent(this, ExptToCloudSmsActivity.class);
        ArrayList<SmsInfo> smsInfos = new ArrayList<>();
        for (SmsInfo sms : smsList) {
            if (isSelected(sms)) {
                smsInfos.add(sms);
            }
        }

        CustomApp.getInstance().setSmsInfos(smsInfos);
        CustomApp.getInstance().setSessionId(sessionId); //设置session_id;
        startActivityForResult(intent, requestStorage);
    }

    /**
     * Every callback returns early once the activity is finishing, so no dialog or toast is shown
     * on a closing screen.
     */
    private HttpCallback loginCallback = new HttpCallback() {
        @Override
        public void onFinish() {
            if (isFinishing()) return;
            LoadingDialog.getInstance().dismiss();
        }

        @Override
        public void onSuccess(String response) {
            if (isFinishing()) return;
            if (response == null) return;

            SmsResult result = ResponseParser.parseSmsResult(response);
            String sessionId;
            String userId;
            int errorCode = result.getErrorCode();
            String errorMsg;

            switch (errorCode) {
                case 0:
                    //登陆成功
                    sessionId = result.getSessionId();
                    // This fixed literal session id is treated as no session and replaced by an
                    // empty string.
                    if ("start_with_[]".equals(sessionId)) {
                        sessionId = "";
                    }
                    userId = result.getUserId();
                    errorCode = result.getErrorCode();
                    errorMsg = result.getErrorMsg();
                    if (errorCode == 0) {
                        uploadSmsToCloud(sessionId);
                    } else {
                        ToastUtil.showMessage(activity, errorMsg);
                    }
                    break;
                // Codes 116 and 117 each show a tip dialog with a fixed message; any other code
                // shows nothing.
                case 116:
                    errorMsg = "用户尚未购买私有云服务，现在去购买？";
                    TipDialog.with(activity).show(errorMsg);
                    break;
                case 117:
                    errorMsg = getResources().getString(R.string.out_time_tip);
                    TipDialog.with(activity).show(errorMsg);
                    break;
            }
        }

        @Override
        public void onFailure(String error) {
            if (isFinishing()) return;
            // Failures show the error text as a toast; the loading dialog is closed in onFinish.
            ToastUtil.showMessage(activity, error);
        }

    };
}
