/*
 * Shows the signed-in user's cloud call-log backup in a list, and lets the user restore selected
 * entries to the phone, export them to an Excel, TXT or CSV file, or delete them from the backup.
 * Loading posts a request, then sends the reply either straight to the deserializer or, when the
 * data lacks the plain-text prefix, to a password screen whose result fills the list. Every entry
 * is normally selected with its checkbox hidden; a long press enters a selection mode, which is
 * tracked by the visibility of the layout held in listView. File exports run on a worker thread
 * that reports progress through handler to an ExportTask dialog. Deletion uploads only the
 * unselected entries as the new backup.
 */
package com.ralretor.backup.ui.activity.cloud.calllog;

import callback.HttpCallback;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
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

import app.calllog.CallLogRestorer;
import app.crypto.DesCipher;
import app.dialog.ActionSheet;
import app.dialog.ExportTask;
import app.dialog.LoadingDialog;
import app.dialog.TipDialog;
import app.model6.KeyValue;
import app.parse.HttpHelper;
import app.parse.RequestBuilder2;
import app.parse.ResponseParser;
import app.ui.adapter.CalllogAdapter;
import app.util.DateFormatter;
import app.util.FileUtil;
import app.util.PermissionUtil;
import app.util.ScreenUtils;
import app.util2.PhoneNumberNormalizer;

import permission.PermissionHelper;

import dialog.ConfirmDialog;

import com.csvreader.CsvWriter;
import com.ralretor.CustomApp;
import com.ralretor.backup.model.bean.po.Calllog;
import com.ralretor.backup.model.bean.to.CalllogBkData;
import com.ralretor.backup.model.bean.vo.cloud.CloudCalllog;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.ui.activity.R;

import app.backup.CallLogResult;

import serializer.CalllogSerializer;
import core.ImportCallback;
import session.UserSession;

import menu.MenuItem2;

import androidx.annotation.NonNull;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import toast.ToastUtil;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import pub.devrel.easypermissions.AppSettingsDialog;

/**
 * 云通讯记录的Activity
 *
 */
public class CloudCalllogActivity extends BaseGestureActivity implements PermissionHelper.PermissionCallback {

    /**
     * Holds this activity so that anonymous listeners and callbacks can pass it as a Context; it
     * is set in onCreate before any view or request is created.
     */
    public CloudCalllogActivity context;

    public FileUtil fileHelper;

    public SwipeRefreshLayout refreshLayout;
    /**
     * The visibility of this layout is the selection-mode flag that handleBack, the list
     * listeners, confirmDelete and clearSelection all check.
     */
    public ImageButton backButton;// 返回按钮
    public TextView titleText;// 标题
    public ListView listView2;// 通讯记录列表ListView
    public Button downloadButton;// 下载通话记录
    public Button deleteButton;// 删除通话记录
    public RelativeLayout batchLayout;// 界面

    public ImageView emptyImage;// 空列表图标
    public TextView emptyText;// 空列表提示信息

    public RelativeLayout listView;
    public ImageButton closeSelectButton;
    public TextView selectTitle;
    public Button selectAllButton;
    public Button reloadButton;

    /**
     * Each entry's select flag decides what download, export and delete act on; outside selection
     * mode every entry is kept selected, so those actions cover the whole list.
     */
    public ArrayList<CloudCalllog> calllogs;// 云通讯记录
    public CalllogAdapter adapter;// 列表适配器
    /**
     * Kept in step with the select flags by toggleSelection, the long-press handler and the
     * select-all button; it is shown by updateCountText and compared with the list size to pick
     * the select-all label.
     */
    public int selectedCount = 0;// 选择的项数

    /**
     * Set only from the password screen's result, and used by deleteSelectedCalllogs to encrypt
     * the re-uploaded data; while null, uploads are sent unencrypted.
     */
    public String password;// 数据密码

    /**
     * Progress dialog for the current file export; prepareExportFile creates it before the writer
     * thread starts, because the handler calls it for every progress message.
     */
    public ExportTask transferTask;

    /**
     * Number of selected entries counted when the export menu opened; the CSV writer closes its
     * file after writing this many records.
     */
    public int exportTotal;

    // 密码界面请求码
    public final int passwordRequestCode = 10001;

    /**
     * Request code passed to the settings dialog shown when the permission is denied, so that
     * onActivityResult can check the permission again on return.
     */
    public final int permissionRequestCode = 10002;

    // 标识需要向外部返回数据
    public boolean needResult = false;

    @Override

    public void onSwipeBack() {

        // A swipe-back gesture behaves like the back button: it first leaves selection mode, and
        // finishes only on a second swipe.
        handleBack();

    }


    /**
     * In selection mode, reselects every entry, hides the checkboxes and hides the delete button,
     * returning to the select-everything default. Otherwise, reports RESULT_OK if a restore
     * happened, drops pending handler messages so no export progress arrives after finishing, and
     * closes the activity.
     */
    private void handleBack() {
        if (this.listView.getVisibility() == View.VISIBLE) {
            for (CloudCalllog c : calllogs) {
                c.setSelect(true);
                c.setShowChk(false);
            }
            adapter.notifyDataSetChanged();

            listView.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        } else {
            if (needResult) {
                setResult(RESULT_OK);
            }
            handler.removeCallbacksAndMessages(null);
            finish();
        }
    }

    /**
     * 检查结果处理
     */
    private void handleCheckResult(CallLogResult result) {
        // The result's data field carries either plain serialized records behind a text prefix, or
        // protected data; null or empty data means no backup exists and shows the empty-state
        // views.
        String sessionId = result.getData();
        result.getServerTime();
        int code = result.getCode();
        String msg = result.getMessage();
        if (sessionId == null) {
            this.displayEmptyView();
            return;
        }
        if (sessionId.length() == 0) {
            this.displayEmptyView();
            return;
        }

        String decode;
        // The prefix "start_with_" is 11 characters long, so substring(11) keeps only the
        // serialized list; for example "start_with_[...]" becomes "[...]".
        if (sessionId.startsWith("start_with_")) {
            decode = sessionId.substring(11);
        } else {// 跳转到数据密码输入界面
            // Data without the prefix is stored in the application object for
            // InputCloudCalllogPwdActivity, whose OK result is read back in onActivityResult under
            // passwordRequestCode.
            Intent pwdIntent = new Intent(context, InputCloudCalllogPwdActivity.class);
            CustomApp.getInstance().setSessionId(sessionId);
            startActivityForResult(pwdIntent, passwordRequestCode);
            return;
        }
        CalllogSerializer parser = new CalllogSerializer();
        calllogs = parser.deserialize(decode);
        refreshAdapter();

    }

    /**
     * 删除通话记录
     */
    private void deleteSelectedCalllogs() {
        // Deletion works by rebuilding the backup from the entries the user did not select and
        // uploading that list; selected entries are the ones removed.
        LoadingDialog.getInstance().showWithMessage(context, "正在删除通话记录...", false);
        ArrayList<Calllog> list = new ArrayList<>();
        ArrayList<String> numbers = new ArrayList<>();
        // Unselected entries are copied field by field into Calllog objects for upload, while the
        // numbers of selected entries are normalized and collected.
        for (CloudCalllog cloudCalllog : calllogs) {
            if (!cloudCalllog.isSelect()) {
                Calllog c = new Calllog();
                c.setPhoneNumber(cloudCalllog.getPhoneNumber());
                c.setDuration(cloudCalllog.getDuration());
                c.setDate(cloudCalllog.getDate());
                c.setType(cloudCalllog.getType());
                c.setName(cloudCalllog.getName());
                list.add(c);
            } else {
                String num = PhoneNumberNormalizer.normalize(cloudCalllog.getPhoneNumber());
                numbers.add(num);
            }
        }

        CalllogSerializer serializer = new CalllogSerializer();
        // The upload carries the same prefix that handleCheckResult looks for to treat loaded data
        // as plain text.
        String jsonString = "start_with_" + serializer.serialize(list);

        try {
            // When every entry was selected, nothing remains, so an empty body is uploaded instead
            // of a prefixed empty list; when a data password is known, the prefixed text is
            // encrypted with it and each "/" in the cipher text is then replaced with the literal
            // text "u005C".
            if (list.size() == 0) {
                jsonString = "";
            } else if (password != null) {
                jsonString = DesCipher.encryptText(password, jsonString);
                jsonString = jsonString.replaceAll("/", "u005C");
            }
            // 执行删除操作
            uploadCalllogs(RequestBuilder2.buildCallLogRequest(jsonString), numbers);
        } catch (Exception e) {
            // A failure while encrypting or building the request dismisses the loading dialog,
            // since no network callback will arrive to close it.
            e.printStackTrace();
            ToastUtil.show(context, "");
            LoadingDialog.getInstance().dismiss();
        }
    }

    /**
     * 删除通讯记录
     */
    private void confirmDelete() {
        // Counts selected entries first; with none selected it only shows a toast and never opens
        // the confirmation dialog.
        int count = 0;
        for (CloudCalllog c : calllogs) {
            if (c.isSelect())
                count++;
        }
        if (count == 0) {
            ToastUtil.showResource(context, R.string.none_calllog_selected);
            return;
        }
        String msg = "";
        // The confirmation text is filled in only in selection mode; outside it the dialog opens
        // with an empty message.
        if (this.listView.getVisibility() == View.VISIBLE) {
            msg = "确认删除选中的通话记录备份数据？";
        }
        new ConfirmDialog(context, R.style.dialog, msg, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                deleteSelectedCalllogs();
            }
        }).setConfirmText("删除").setCancelText("取消").show();
    }

    /**
     * 下载提示，要导出哪种格式的通话记录？
     */
    private void showExportOptions(int total) {
        // Stores the selected count for the export writers and titles the action sheet with it.
        // Menu positions map in order to restore to phone (0), Excel (1), TXT (2) and CSV (3); the
        // three file exports first check that external storage is mounted and stop with a toast if
        // it is not.
        this.exportTotal = total;
        ActionSheet sheet = ActionSheet.create(this);
        ArrayList<MenuItem2> items = new ArrayList<>();
        String title = this.getResources().getString(R.string.download_calllog)
                + "("
                + this.getResources().getString(R.string.total) + " " + total + " " + this.getResources().getString(R.string.num_call_record) + " )";
        items.add(new MenuItem2(R.drawable.ic_local_calllog, this.getResources().getString(R.string.download_phone_calllog)));
        items.add(new MenuItem2(R.drawable.file_xls, this.getResources().getString(R.string.export_excel)));
        items.add(new MenuItem2(R.drawable.file_txt, this.getResources().getString(R.string.export_txt)));
        items.add(new MenuItem2(R.drawable.file_csv, this.getResources().getString(R.string.export_csv)));
        sheet.setHeader(R.drawable.item_import, title, items);
        sheet.setListener(new ActionSheet.ActionSheetListener() {

            @Override
            public void onItemSelected(int position) {
                switch (position) {
                    case 0: {
                        checkPermissionAndExport();
                        break;
                    }
                    case 1: {
                        if (!ScreenUtils.isSdCardMounted()) {
                            ToastUtil.showResource(context, R.string.check_sd_tip);
                            return;
                        }
                        startExcelExport();
                        break;
                    }
                    case 2: {
                        if (!ScreenUtils.isSdCardMounted()) {
                            ToastUtil.showResource(context, R.string.check_sd_tip);
                            return;
                        }
                        startTxtExport();
                        break;
                    }
                    case 3: {
                        if (!ScreenUtils.isSdCardMounted()) {
                            ToastUtil.showResource(context, R.string.check_sd_tip);
                            return;
                        }
                        startCsvExport();
                        break;
                    }
                }
            }
        });

        sheet.show();
    }

    /**
     * 通信记录导入到本地
     */
    private void checkPermissionAndExport() {
        // Runtime permission checks apply only from Android 6.0 (API 23); below that the restore
        // starts directly. Without the permissions, the request goes through
        // requestContactsPermission and the restore resumes in onPermissionsGranted or
        // onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionHelper.hasPermissions(this, PermissionUtil.CALL_LOG_PERMISSIONS)) {
                backupSelected();
            } else {
                requestContactsPermission();
            }
        } else {
            backupSelected();
        }
    }

    /**
     * 写CSV文件
     */
    private void writeCsvFile() {
        // Runs on the worker thread started by startCsvExport and writes one row per selected
        // entry: name, number, date, duration and type, taken from the stored values without
        // formatting.
        fileHelper.getOrCreateFile(savePath, fileName);
        String filePath = savePath + File.separator + fileName;
        final CsvWriter wr = new CsvWriter(filePath, ',', Charset.forName("UTF-8"));
        try {
            int index = 0;
            for (CloudCalllog cloudCalllog : calllogs) {
                if (cloudCalllog.isSelect()) {
                    String name = cloudCalllog.getName();
                    String number = cloudCalllog.getPhoneNumber();
                    String date = cloudCalllog.getDate();
                    String dur = cloudCalllog.getDuration();
                    String type = cloudCalllog.getType();

                    String[] contact = {name, number, date, dur, type};
                    try {
                        wr.writeRecord(contact);
                        // Each written row posts a progress message carrying the running count and
                        // the name, or the number when the name is empty; the handler forwards it
                        // to the export dialog.
                        Message msg = handler.obtainMessage();
                        index++;
                        msg.arg1 = index;
                        if (name != null && name.length() > 0) {
                            msg.obj = name;
                        } else {
                            msg.obj = number;
                        }
                        msg.what = 10001;
                        handler.sendMessage(msg);
                        // The file is flushed and closed when the running count reaches
                        // exportTotal; for example, with 3 selected entries it closes right after
                        // the third row.
                        if (index == exportTotal) {
                            wr.flush();
                            wr.close();
                        }

                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The completion message is sent even after an exception, so the export dialog is always
        // told to finish.
        Message msg = handler.obtainMessage();
        msg.what = 10002;
        handler.sendMessage(msg);
    }

    /**
     * 写入Excel文件
     */
    private void writeExcelFile() {
        // Builds one sheet with a header row at row 0 and one row per selected entry at row i + 1,
        // then writes and closes the workbook; progress is reported per row and completion is
        // reported at the end, including after I/O or write errors.
        File file = fileHelper.getOrCreateFile(savePath, fileName);
        try {
            WritableWorkbook wwb = Workbook.createWorkbook(file);
            // The header holds four columns: contact, call time, duration and type; unlike the CSV
            // export, the phone number appears only when it replaces a missing name.
            WritableSheet sheet = wwb.createSheet(this.getResources().getString(R.string.call_bak), 0);
            // 添加数据
            Label label1 = new Label(0, 0, "联系人");
            Label label2 = new Label(1, 0, "通话时间");
            Label label3 = new Label(2, 0, "通话时长");
            Label label4 = new Label(3, 0, "类型");
            sheet.addCell(label1);
            sheet.addCell(label2);
            sheet.addCell(label3);
            sheet.addCell(label4);

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            ArrayList<CalllogBkData> cloudCalllogs = new ArrayList<>();
            for (CloudCalllog cloudCalllog : calllogs) {
                if (cloudCalllog.isSelect())
                    cloudCalllogs.add(cloudCalllog);
            }
            int k = 0;
            int count = cloudCalllogs.size();
            for (int i = 0; i < count; i++) {
                String name = cloudCalllogs.get(i).getName();
                // A null or empty name falls back to the phone number, so the contact column is
                // never blank when a number exists.
                if (name == null) {
                    name = cloudCalllogs.get(i).getPhoneNumber();
                } else if (name.length() == 0) {
                    name = cloudCalllogs.get(i).getPhoneNumber();
                }

                // 1.获取通话时间
                String date = cloudCalllogs.get(i).getDate();
                // The stored date string is read as milliseconds since the epoch and formatted in
                // the device time zone; for example, "0" becomes 1970-01-01 00:00:00 on a UTC
                // device.
                String callTime = simpleDateFormat.format(new Date(Long.parseLong(date)));
                // 2.获取通话时长
                String duration = cloudCalllogs.get(i).getDuration() + "";
                // 3.获取通话类型
                String typeString = "";
                // The stored type is parsed as an integer and matched against the platform
                // CallLog.Calls constants; incoming, outgoing and missed get names, and any other
                // value is written as unknown.
                int callType = Integer.parseInt(cloudCalllogs.get(i).getType());
                switch (callType) {
                    case CallLog.Calls.INCOMING_TYPE:// 呼入
                        typeString = "拨入";
                        break;
                    case CallLog.Calls.OUTGOING_TYPE:// 拨出
                        typeString = "拨出";
                        break;
                    case CallLog.Calls.MISSED_TYPE:// 未接
                        typeString = "未接";
                        break;
                    default:
                        typeString = "未知";
                        break;
                }

                Label l1name = new Label(0, i + 1, name);
                Label l1callTime = new Label(1, i + 1, callTime);
                Label l1duration = new Label(2, i + 1, duration);
                Label l1typeString = new Label(3, i + 1, typeString);

                sheet.addCell(l1name);
                sheet.addCell(l1callTime);
                sheet.addCell(l1duration);
                sheet.addCell(l1typeString);
                Message msg = handler.obtainMessage();
                k++;
                msg.arg1 = k;
                msg.obj = name;
                msg.what = 10001;
                handler.sendMessage(msg);
            }
            wwb.write();
            wwb.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (WriteException e) {
            e.printStackTrace();
        }

        Message msg = handler.obtainMessage();
        msg.what = 10002;
        handler.sendMessage(msg);
    }

    /**
     * 写入TXT的File
     */
    private void writeTxtFile() {
        // Writes each selected entry as a block of lines: name with the number in parentheses,
        // time, duration in seconds and type, followed by a dashed separator line. For example,
        // name "Ann", number "123", duration "45" and type "2" give "Ann(123)", "时间：…", "时长：45秒"
        // and "类型：拨出".
        File file = fileHelper.getOrCreateFile(savePath, fileName);
        try {
            FileWriter fileWriter = new FileWriter(file);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            ArrayList<CalllogBkData> cloudCalllogs = new ArrayList<>();
            for (CloudCalllog cloudCalllog : calllogs) {
                if (cloudCalllog.isSelect())
                    cloudCalllogs.add(cloudCalllog);
            }
            int count = cloudCalllogs.size();
            for (int j = 0; j < count; j++) {
                CalllogBkData cloudCalllog = cloudCalllogs.get(j);
                String name = cloudCalllog.getName();
                String num = cloudCalllog.getPhoneNumber();
                String callType = cloudCalllog.getType();
                String date = cloudCalllog.getDate();
                String dur = cloudCalllog.getDuration();

                String callTime = "时间：";
                callTime += simpleDateFormat.format(new Date(Long.parseLong(date)));

                String type = "";
                // Types are compared as the strings "1", "2" and "3"; any other value leaves the
                // type text empty rather than marking it as unknown like the Excel export does.
                if (callType.equals("1")) {
                    type = "拨入";
                } else if (callType.equals("2")) {
                    type = "拨出";
                } else if (callType.equals("3")) {
                    type = "未接";
                }

                String duration = "时长：";
                duration += dur + "秒";
                // When the number is empty, the parentheses are left out and only the name is
                // written on the first line.
                if (num.length() == 0) {
                    bufferedWriter.write(name + "");
                    bufferedWriter.newLine();
                    bufferedWriter.write(callTime);
                    bufferedWriter.newLine();
                    bufferedWriter.write(duration);
                    bufferedWriter.newLine();
                    bufferedWriter.write("类型：" + type);
                } else {
                    bufferedWriter.write(name + "(" + num + ")");
                    bufferedWriter.newLine();
                    bufferedWriter.write(callTime);
                    bufferedWriter.newLine();
                    bufferedWriter.write(duration);
                    bufferedWriter.newLine();
                    bufferedWriter.write("类型：" + type);
                }

                bufferedWriter.newLine();
                bufferedWriter.write("----------------------------------------------");
                bufferedWriter.newLine();

                // Progress uses j + 1 so the dialog counts from 1 up to the number of selected
                // entries.
                Message msg = handler.obtainMessage();
                msg.arg1 = j + 1;
                msg.obj = cloudCalllog.getName();
                msg.what = 10001;
                handler.sendMessage(msg);
            }

            // The buffered writer is flushed and closed before the file writer so the buffered
            // text reaches the file.
            bufferedWriter.flush();
            fileWriter.flush();

            bufferedWriter.close();
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Message msg = handler.obtainMessage();
        msg.what = 10002;
        handler.sendMessage(msg);

    }

    /**
     * Binds the view fields to the layout; it must run before bindListeners and before initData
     * sets the adapter, since both use these fields.
     */
    private void findViews() {
        refreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.srl_loading);
        backButton = (ImageButton) this.findViewById(R.id.ib_back);
        titleText = (TextView) this.findViewById(R.id.tv_title);
        listView2 = (ListView) this.findViewById(R.id.lv_calllog);
        downloadButton = (Button) this.findViewById(R.id.btn_down);
        deleteButton = (Button) this.findViewById(R.id.btn_del);
        batchLayout = (RelativeLayout) this.findViewById(R.id.rl_calllog_bak_batch);
        emptyImage = (ImageView) this.findViewById(R.id.iv_empty);
        emptyText = (TextView) this.findViewById(R.id.tv_empty);

        listView = this.findViewById(R.id.rl_sel);
        closeSelectButton = (ImageButton) this.findViewById(R.id.ib_close);
        selectTitle = (TextView) this.findViewById(R.id.tv_sel_title);
        selectAllButton = (Button) this.findViewById(R.id.btn_sel);
        reloadButton = (Button) this.findViewById(R.id.btn_reload);

    }

    private void hideEmptyViews() {
        emptyImage.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
    }

    /**
     * 备份选择的通讯记录数据
     */
    private void backupSelected() {
        // Collects the selected entries into a new list and hands them to CallLogRestorer for
        // writing into the phone's call log; transferCallback marks that data was imported.
        ArrayList<CloudCalllog> tmp = new ArrayList<>();
        int size = calllogs.size();
        for (int i = 0; i < size; i++) {
            if (calllogs.get(i).isSelect()) {
                tmp.add(calllogs.get(i));
            }
        }

        if (tmp.size() == 0) { // 没有选择通讯记录，给用户提示信息
            ToastUtil.showResource(context, R.string.none_calllog_selected);
            return;
        }
        CallLogRestorer.withActivity(context)
                .withCallback(transferCallback)
                .importCloudCallLogs(tmp);
    }

    /**
     * Starts with an empty list and adapter so the ListView has an adapter before the first load,
     * and then requests the backup from the server.
     */
    private void initData() {
        needResult = false;
        calllogs = new ArrayList<>();
        adapter = new CalllogAdapter(this, calllogs);
        selectedCount = calllogs.size();
        listView2.setAdapter(adapter);

        loadCalllogs();
    }

    /**
     * Starts with the delete button, the selection layout, the batch actions and the reload button
     * hidden; refreshAdapter shows the batch actions once records arrive, and the reload button
     * appears only after a failed load.
     */
    private void initViews() {

        toolbarHelper.titleBar(R.id.toolbar).init();

        findViews();

        bindListeners();

        deleteButton.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        batchLayout.setVisibility(View.GONE);

        // Ripple backgrounds are applied only from API 21, the first level whose drawables support
        // them.
        if (CustomApp.getInstance().getSdkVersion() >= 21) {
            listView2.setSelector(R.drawable.ripple_bg_white);
            downloadButton.setBackgroundResource(R.drawable.ripple_bg);
            deleteButton.setBackgroundResource(R.drawable.ripple_bg);
        }

        hideEmptyViews();

        // The swipe layout is used only as a loading spinner; pull-to-refresh stays disabled.
        refreshLayout.setEnabled(false);
        refreshLayout.setColorSchemeResources(R.color.blue);

        reloadButton.setVisibility(View.GONE);
    }

    /**
     * Returns true for an empty list, since no entry is found unselected.
     */
    private boolean isAllSelected() {
        for (CloudCalllog c : calllogs) {
            if (!c.isSelect()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Flips one entry's select flag, adjusts selectedCount by one, and sets the select-all button
     * to "取消" only when every entry is selected, so the next press clears all.
     */
    private void toggleSelection(int position) {
        if (calllogs.get(position).isSelect()) {
            calllogs.get(position).setSelect(false);
            selectedCount -= 1;
        } else {
            calllogs.get(position).setSelect(true);
            selectedCount += 1;

        }
        adapter.notifyDataSetChanged();
        if (selectedCount == calllogs.size()) {
            selectAllButton.setText("取消");
        } else {
            selectAllButton.setText("全选");
        }
        updateCountText();
    }

    /**
     * Uses request code 10006, which the permission helper passes back through
     * onPermissionsGranted or onPermissionsDenied.
     */
    private void requestContactsPermission() {
        PermissionHelper.requestPermissions(this,
                "该功能正常运行需要获取手机通话记录读写权限", 10006,
                PermissionUtil.CALL_LOG_PERMISSIONS);
    }

    @Override
    public void onCancel() {
        // Called when the permission prompt is cancelled; it leaves selection mode or closes the
        // activity, just like the back button.
        this.handleBack();
    }

    /**
     * Handles the load request. Every callback returns early once the activity is finishing, so
     * views are not touched after it closes.
     */
    public HttpCallback requestCallback = new HttpCallback() {

        @Override
        public void onFinish() {
            // Stops the spinner and disables the swipe layout again once a load ends.
            if (isFinishing()) {
                return;
            }
            refreshLayout.setRefreshing(false);
            refreshLayout.setEnabled(false);
        }

        @Override
        public void onSuccess(String content) {
            if (isFinishing()) {
                return;
            }

            if (content == null) {
                displayEmptyView();
                return;
            }
            if (content.length() == 0) {
                displayEmptyView();
                return;
            }

            // Codes 0 and 117 both go on to read the data; 116 shows a tip about buying the
            // private cloud service; any other code shows the server's message.
            final CallLogResult result = ResponseParser.parseCallLogResult(content);
            int code = result.getCode();
            switch (code) {
                case 0: {
                    handleCheckResult(result);
                    break;
                }
                case 116:
                    TipDialog.getInstance(context).setMessage("用户尚未购买私有云服务，现在去购买？");
                    break;
                case 117:
                    handleCheckResult(result);
                    break;

                default:
                    ToastUtil.show(context, result.getMessage());
                    break;
            }
        }

        @Override
        public void onError(String message) {
            if (isFinishing()) {
                return;
            }
            ToastUtil.show(context, message);
            // A failed load shows the reload button, whose click hides it again and repeats
            // loadCalllogs.
            reloadButton.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Posts the rebuilt backup body. The loading dialog opened in deleteSelectedCalllogs is
     * dismissed in onFinish, whatever the outcome.
     */
    private void uploadCalllogs(String bodyString, final ArrayList<String> phoneNumbers) {
        String postUrl = api.ApiUrls.baseUrl + "/ContactBackuper_V2/10077.do";
        HttpHelper.postJson(this, postUrl, bodyString, new HttpCallback() {

            @Override
            public void onFinish() {
                if (isFinishing()) {
                    return;
                }
                LoadingDialog.getInstance().dismiss();
            }

            @Override
            public void onError(String message) {
                if (isFinishing()) {
                    return;
                }
                ToastUtil.show(context, message);
            }

            @Override
            public void onSuccess(String content) {
                if (isFinishing()) {
                    return;
                }
                if (content == null) {
                    return;
                }
                KeyValue kv = ResponseParser.parseReplyResult(content);
                int index = kv.getIndex();
                String msg = kv.getValue();
                // A reply index of 0 means success: the list keeps only the unselected entries,
                // which are reset to selected with hidden checkboxes, selection mode is closed,
                // and a new adapter is bound to the new list.
                if (index == 0) {
                    ToastUtil.show(context, "");
                    ArrayList<CloudCalllog> temp = new ArrayList<>();
                    for (CloudCalllog c : calllogs) {
                        if (!c.isSelect()) {
                            c.setSelect(true);
                            c.setShowChk(false);
                            temp.add(c);
                        }
                    }
                    calllogs = temp;
                    // 更新列表
                    listView.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                    adapter = new CalllogAdapter(context, calllogs);
                    listView2.setAdapter(adapter);
                } else {
                    ToastUtil.show(context, msg);
                }
            }
        });

    }

    /**
     * Shows the spinner before posting; requestCallback.onFinish hides it again.
     */
    private void loadCalllogs() {
        String url = api.ApiUrls.baseUrl + "/ContactBackuper_V2/10078.do";
        refreshLayout.setRefreshing(true);
        HttpHelper.postJson(this, url, RequestBuilder2.buildSkRequest(), requestCallback);
    }

    /**
     * Leaves selection mode and restores the default state where every entry is selected and no
     * checkbox is shown; the adapter check covers calls made before any adapter exists.
     */
    private void clearSelection() {
        this.listView.setVisibility(View.GONE);
        this.deleteButton.setVisibility(View.GONE);

        selectAllButton.setText("全选");
        for (CloudCalllog c : calllogs) {
            c.setSelect(true);
            c.setShowChk(false);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds a new adapter to the current list and counts every entry as selected; the batch
     * download and delete bar appears only when the list has entries.
     */
    private void refreshAdapter() {
        adapter = new CalllogAdapter(this, calllogs);
        selectedCount = calllogs.size();
        listView2.setAdapter(adapter);
        if (selectedCount > 0) {
            batchLayout.setVisibility(View.VISIBLE);
        }
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleBack();
            }
        });

        // A long press toggles selection mode. Entering it clears every selection, shows the
        // checkboxes and selects only the pressed entry, so the count starts at 1. Leaving it
        // restores the select-everything default.
        this.listView2.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {
                if (listView.getVisibility() == View.VISIBLE) {
                    for (CloudCalllog c : calllogs) {
                        c.setSelect(true);
                        c.setShowChk(false);
                    }
                    adapter.notifyDataSetChanged();

                    listView.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                } else {
                    for (CloudCalllog c : calllogs) {
                        c.setSelect(false);
                        c.setShowChk(true);
                    }
                    calllogs.get(position).setSelect(true);
                    adapter.notifyDataSetChanged();

                    listView.setVisibility(View.VISIBLE);
                    selectedCount = 1;
                    updateCountText();
                    selectAllButton.setText("全选");
                    deleteButton.setVisibility(View.VISIBLE);
                }
                return true;
            }
        });

        listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps change selection only in selection mode; outside it they do nothing.
                if (listView.getVisibility() == View.VISIBLE) {
                    toggleSelection(position);
                }
            }
        });

        this.selectAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (calllogs == null) {
                    return;
                }
                if (adapter == null) {
                    return;
                }
                // The button's own text holds its state: "全选" selects every entry and switches to
                // "取消", and "取消" clears every entry and switches back.
                if (selectAllButton.getText().toString().equals("全选")) {
                    for (CloudCalllog c : calllogs) {
                        c.setSelect(true);
                    }
                    selectedCount = calllogs.size();
                    selectAllButton.setText("取消");
                } else if (selectAllButton.getText().toString().equals("取消")) {
                    for (CloudCalllog c : calllogs) {
                        c.setSelect(false);
                    }
                    selectedCount = 0;
                    selectAllButton.setText("全选");
                }
                adapter.notifyDataSetChanged();
                updateCountText();
            }
        });

        this.downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // An expired user session shows a timeout tip instead of opening the export
                // options.
                if (!UserSession.getInstance().isValid()) {
                    TipDialog.getInstance(context).setMessage(getResources().getString(R.string.out_time_tip));
                    return;
                }
                downloadCalllogs();
            }
        });

        this.deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });

        this.closeSelectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listView.setVisibility(View.GONE);
                clearSelection();
            }
        });

        reloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                reloadButton.setVisibility(View.GONE);
                loadCalllogs();
            }
        });
    }

    /**
     * Shows the current selected count as plain digits in the selection title.
     */
    private void updateCountText() {
        selectTitle.setText("" + selectedCount + "");
    }

    /**
     * Opens the progress dialog with the total and the full target path; this must happen before
     * the writer thread starts, because progress messages use transferTask.
     */
    private void prepareExportFile() {
        transferTask = ExportTask.create(this);
        transferTask.start(exportTotal, savePath + File.separator + fileName, 0, null);
        transferTask.execute();
    }

    private void displayEmptyView() {
        emptyImage.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.VISIBLE);
    }

    /**
     * Checks for a null list, an empty list and a list with nothing selected, showing the same
     * toast in each case, and then opens the export options with the selected count.
     */
    private void downloadCalllogs() {
        if (this.calllogs == null) {
            ToastUtil.showResource(context, R.string.none_calllog_selected);
            return;
        }
        int size = calllogs.size();
        if (size == 0) {
            ToastUtil.showResource(context, R.string.none_calllog_selected);
            return;
        }
        int total = 0;
        for (CloudCalllog c : calllogs) {
            if (c.isSelect())
                total++;
        }
        if (total == 0) {// 没有选择通讯记录，给用户提示信息
            ToastUtil.showResource(context, R.string.none_calllog_selected);
            return;
        }

        // 显示导出选项列表
        showExportOptions(total);
    }

    /**
     * Set on the main thread by the start methods before the writer thread starts; the writer
     * thread reads both fields, and the handler shows fileName when the export finishes.
     */
    public String fileName;
    public String savePath;

    /**
     * The file name joins a localized prefix, the current time and the extension, and files go
     * into a fixed two-level folder under the FileUtil root path. The writing runs on a new thread
     * so the UI thread stays free while the dialog shows progress.
     */
    private void startCsvExport() {
        String time = DateFormatter.getCurrentTime();
        fileName = this.getResources().getString(R.string.cloud_calllog) + time + ".csv";
        savePath = fileHelper.getRootPath() + "通讯备份" + File.separator + "通话记录";

        // 准备导出文件信息
        prepareExportFile();

        new Thread(new Runnable() {
            @Override
            public void run() {
                writeCsvFile();
            }
        }).start();
    }

    /**
     * Same naming and folder as the CSV export, with the .xls extension written by the spreadsheet
     * library.
     */
    private void startExcelExport() {
        String time = DateFormatter.getCurrentTime();
        fileName = this.getResources().getString(R.string.cloud_calllog) + time + ".xls";
        savePath = fileHelper.getRootPath() + "通讯备份" + File.separator + "通话记录";

        // 准备导出文件信息
        prepareExportFile();

        new Thread(new Runnable() {

            @Override
            public void run() {
                writeExcelFile();
            }
        }).start();
    }

    /**
     * Same naming and folder as the other exports, with a .txt extension.
     */
    private void startTxtExport() {
        String time = DateFormatter.getCurrentTime();
        fileName = this.getResources().getString(R.string.cloud_calllog) + time + ".txt";
        savePath = fileHelper.getRootPath() + "通讯备份" + File.separator + "通话记录";

        // 准备导出文件信息
        prepareExportFile();

        new Thread(new Runnable() {
            @Override
            public void run() {
                writeTxtFile();
            }
        }).start();

    }

    /**
     * After the password screen, OK loads the decrypted records stored in the application object
     * and keeps the password for later uploads; any other result closes the activity. After the
     * settings screen, the restore continues only if the call-log permission is now granted, and
     * otherwise the activity closes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == passwordRequestCode) {
            if (resultCode == RESULT_OK) {
                calllogs = CustomApp.getInstance().getCloudCallLogs();
                password = data.getStringExtra("");
                refreshAdapter();
            } else {
                finish();
            }
        } else if (requestCode == permissionRequestCode) {
            if (PermissionUtil.hasCallLogPermission(this)) {
                backupSelected();
            } else {
                finish();
            }
        }
    }

    /**
     * The file helper and context are set before initViews and initData, because loading and the
     * callbacks it triggers use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_calllog);

        fileHelper = new FileUtil();

        context = this;

        initViews();
        initData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and sent to handleBack, so in selection mode it only leaves
        // that mode.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Any denial sends the user to the app settings screen; its result comes back to
     * onActivityResult under permissionRequestCode.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // 权限被拒绝时引导用户去设置界面打开权限
        new AppSettingsDialog.Builder(this).setTitle("权限已经被您拒绝").setRationale("如果不打开权限则无法使用该功能,点击确定去打开权限").setRequestCode(permissionRequestCode).build().show();
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // The restore starts only when the granted set includes READ_CALL_LOG; grants that lack it
        // do nothing.
        if (perms != null && perms.contains(Manifest.permission.READ_CALL_LOG)) {
            // 已经获得了通讯记录权限，开始导入通话记录
            backupSelected();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the system result to the permission helper, which calls this activity back with
        // the granted or denied outcome.
        PermissionHelper.handlePermissionResult(requestCode, permissions, grantResults, this);
    }

    public ImportCallback transferCallback = new ImportCallback() {
        @Override
        public void onImported() {
            // Marks that records were written to the phone, so handleBack reports RESULT_OK.
            needResult = true;
        }
    };

    /**
     * These values match the what codes 10001 (progress) and 10002 (done) that the writer threads
     * use in their messages.
     */
    public final int CODE_GET_IMAGAE_SUCCESS = 10001;
    public final int CODE_TASK_COMPLETE = 10002;

    /**
     * Created during activity construction on the main thread, so messages posted by the writer
     * threads are handled on the UI thread, where the export dialog can be updated.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CODE_GET_IMAGAE_SUCCESS:
                    String name = (String) msg.obj;
                    if (name == null) {
                        name = "";
                    }
                    // A null name in the message is replaced with an empty string before it is
                    // passed to the progress dialog.
                    transferTask.updateProgress(msg.arg1, name);
                    break;
                case CODE_TASK_COMPLETE:
                    ToastUtil.show(context, "" + fileName);
                    transferTask.complete();
                    break;

                default:
                    break;
            }
        }
    };

}
