/*
 * Imports text messages into the phone's SMS inbox from a local CSV file or from a list of cloud
 * records. Callers take the shared instance through withActivity, may chain withListener, then
 * call importCsv or importCloudSms. Both methods check the input, set total, open a progress
 * dialog and start a worker thread. The worker inserts one row per message through the content
 * resolver and posts progress, completion or failure to the handler. The handler moves the
 * dialog's progress, or at the end notifies the listener, shows a toast and closes the dialog.
 */
package app.sms;

import app.dialog.ExportTask;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.csvreader.CsvReader;
import com.ralretor.backup.model.bean.po.SmsInfo;
import com.ralretor.backup.model.bean.to.SmsBkData;
import com.ralretor.backup.model.bean.vo.cloud.CloudSms;

import core.ImportCallback;

import toast.ToastUtil;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Description: 导入短信的工具类
 *                          （1）本地CSV导入；（2）云端导入
 *              两种情况都写入系统短信收件箱
 */

public class SmsImportManager {

    // region / -------------- 单例 -------------- /
    public static SmsImportManager instance;
    /**
     * Used for every toast, for the content resolver and to build the dialog, so withActivity must
     * run before either import method.
     */
    public Activity activity;
    public ExportTask dialog;
    /**
     * Message count of the current import; it is set before showProgressDialog because the dialog
     * is set up with it.
     */
    public int total;
    /**
     * Filled by importCsv on the calling thread and read by the worker thread that runs
     * importSmsInfos; each CSV import replaces it.
     */
    public ArrayList<SmsInfo> smsInfos;
    public ImportCallback listener;

    static {
        instance = new SmsImportManager();
    }

    public SmsImportManager() {

    }
    // endregion -------------- 单例 -------------- //

    // region / -------------- 线程消息处理 -------------- /
    public final int progressMessage = 10001;
    /**
     * The three what codes only have to differ from one another; the worker sets them and
     * handleMessage dispatches on them.
     */
    public final int doneMessage = 10002;
    public final int errorMessage = 10003;

    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == progressMessage) { // 这里是消息带label的方式传递

                String label = (String) msg.obj;
                // A null label comes from a record that has neither a name nor a phone, and it is
                // shown as an empty string.
                if (label == null) {
                    label = "";
                }
                dialog.updateProgress(msg.arg1, label);

            } else if (msg.what == doneMessage) {

                if (listener != null) {
                    listener.onImported();
                }

                ToastUtil.show(activity, "已导入至短信");
                dialog.dismiss();

            } else if (msg.what == errorMessage) {
                ToastUtil.show(activity, "格式有误，或数据不存在");
                dialog.dismiss();
            }
        }
    };
    // endregion / -------------- 线程消息处理 -------------- /

    // region / -------------- 上下文管理器 -------------- /
    public static SmsImportManager withActivity(Activity act) {
        // Static so it can start the chain; it stores the activity on the shared instance and
        // returns that instance.
        instance.activity = act;
        return instance;
    }
    // endregion -------------- 上下文管理器 -------------- //

    // region / -------------- 导入回调监听管理器 -------------- /
    public SmsImportManager withListener(ImportCallback l) {
        // Sets the listener on the shared instance; it stays in place for later imports until
        // another call replaces it.
        instance.listener = l;
        return instance;
    }
    // endregion / -------------- 导入回调监听管理器 -------------- /

    // region / -------------- 导入 -------------- /
    public void importCsv(String sdCardPath) {

        smsInfos = new ArrayList<SmsInfo>();
        try {
            // Fields are split on commas and decoded as UTF-8; every row is read into memory and
            // the reader is closed before any row is mapped.
            CsvReader reader = new CsvReader(sdCardPath, ',', Charset.forName("UTF-8"));
            ArrayList<String[]> records = new ArrayList<String[]>();
            while (reader.readRecord()){
                records.add(reader.getValues());
            }
            reader.close();

            int size = records.size();

            for (int i = 0; i < size; i++) {
                SmsInfo smsInfo = new SmsInfo();

                // Column order is name, phone, body, date, type[, read[, service_center]]. A row
                // with fewer than five fields throws, which aborts the import before any insert.
                smsInfo.setName(((String[]) records.get(i))[0]);
                smsInfo.setPhoneNumber(((String[]) records.get(i))[1]);
                // Placeholder tokens are turned back into an ASCII comma, a full-width comma, a
                // newline, a tab and a carriage return, as the export wrote them.
                smsInfo.setSmsbody(
                        ((String[]) records.get(i))[2]
                                .replaceAll("c-o-m-m-a",",")
                                .replaceAll("C-O-M-M-A","，")
                                .replaceAll("u-0-0-0-a","\n")
                                .replaceAll("u-0-0-0-9","\t")
                                .replaceAll("u-0-0-0-d","\r")
                );
                smsInfo.setDate(((String[]) records.get(i))[3]);
                smsInfo.setType(((String[]) records.get(i))[4]);
                // Older backups have five columns (no read flag) and the list export adds the
                // service centre as a seventh; a missing column is left null.
                String[] row = (String[]) records.get(i);
                smsInfo.setRead(row.length > 5 ? row[5] : null);
                smsInfo.setServiceCenter(row.length > 6 ? row[6] : null);
                smsInfos.add(smsInfo);
            }

            // An empty file ends here with a toast; no dialog is shown and no thread is started.
            if (smsInfos.size() < 1) {
                ToastUtil.show(activity, "格式有误，或数据不存在");
                return;
            }
            total = smsInfos.size();

            // 在后台线程中导入
            showProgressDialog();
            // The dialog is created on the calling thread before the worker starts, so dialog is
            // already set when the first progress message is handled.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    importSmsInfos();
                }
            }).start();

        } catch (Exception e) {
            // File and mapping errors land here before the dialog or the worker exists, so nothing
            // has been written to the inbox.
            e.printStackTrace();
            ToastUtil.show(activity, "格式有误，或数据不存在");
        }
    }

    public void importCloudSms(final ArrayList<CloudSms> records) {

        if (records == null) {
            ToastUtil.show(activity, "格式有误，或数据不存在");
            return;
        }

        if (records.size() < 1) {
            ToastUtil.show(activity, "格式有误，或数据不存在");
            return;
        }
        total = records.size();

        // 在后台线程中导入
        showProgressDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                importCloudRecords(records);
            }
        }).start();
    }

    /**
     * Inserts each parsed message into the SMS inbox in list order, one insert per row, posting
     * progress after every row and done after the last.
     */
    private void importSmsInfos() {

        int count; // 每添加一条记录，加一！


        try {
            int size = smsInfos.size();

            ContentResolver resolver = activity.getContentResolver();

            Uri uriTSBase = Uri.parse("content://sms/inbox");

            for (count = 0; count < size; count++) {

                SmsInfo smsInfo = (SmsInfo) smsInfos.get(count);

                String name = smsInfo.getName();
                String phone = smsInfo.getPhoneNumber();
                String body = smsInfo.getSmsbody();
                String date = smsInfo.getDate();
                String type = smsInfo.getType();
                String read = smsInfo.getRead();
                String centerN = smsInfo.getServiceCenter();

                ContentValues values = new ContentValues();

                values.put("address", phone);
                values.put("body", body);
                values.put("date", date);
                // read is null for five-column rows and service_center is null for rows with fewer
                // than seven columns; both are put as null.
                values.put("read", read);
                values.put("type", type);
                values.put("service_center", centerN);

                // Rows are not batched, so a failure partway through leaves the rows already
                // inserted in place.
                resolver.insert(uriTSBase, values);


                // 更新进度：显示联系人名字，没有名字时显示号码
                Message message = handler.obtainMessage();
                // arg1 counts finished rows starting at 1, so after the last insert it equals
                // total; with 3 rows the dialog receives 1, 2 and 3.
                message.arg1 = count + 1;

                // Label choice: a name of "0" with phone "555" shows "555", an empty or null name
                // shows the phone, and any other name shows itself.
                if (name != null && name.length() > 0) {
                    if (name.equals("0") && (phone != null && phone.length() > 0)) {
                        message.obj = phone;
                    } else {
                        message.obj = name;
                    }
                } else {
                    message.obj = phone;
                }

                message.what = progressMessage;
                handler.sendMessage(message);
            }

            Message message = handler.obtainMessage();
            message.what = doneMessage;
            handler.sendMessage(message);
        } catch (Exception e) {
            // Any exception stops the loop and reports an error; rows inserted before it stay in
            // the inbox.
            e.printStackTrace();

            Message message = handler.obtainMessage();
            message.what = errorMessage;
            handler.sendMessage(message);
        }
    }

    /**
     * Same insert and progress flow as importSmsInfos, applied to cloud records; each CloudSms
     * element is read through its SmsBkData getters.
     */
    private void importCloudRecords(ArrayList<CloudSms> records) {


        int count; // 每添加一条记录，加一！


        try {
            int size = records.size();

            ContentResolver resolver = activity.getContentResolver();

            Uri uriTSBase = Uri.parse("content://sms/inbox");

            for (count = 0; count < size; count++) {


                SmsBkData smsInfo = records.get(count);

                String name = smsInfo.getName();
                String phone = smsInfo.getPhoneNumber();
                String body = smsInfo.getSmsbody();
                String date = smsInfo.getDate();
                String type = smsInfo.getType();
                String read = smsInfo.getRead();
                String centerN = smsInfo.getServiceCenter();

                ContentValues values = new ContentValues();

                values.put("address", phone);
                values.put("body", body);
                values.put("date", date);
                values.put("read", read);
                values.put("type", type);
                values.put("service_center", centerN);

                resolver.insert(uriTSBase, values);


                // 更新进度：显示联系人名字，没有名字时显示号码
                Message message = handler.obtainMessage();
                message.arg1 = count + 1;

                if (name != null && name.length() > 0) {
                    if (name.equals("0") && (phone != null && phone.length() > 0)) {
                        message.obj = phone;
                    } else {
                        message.obj = name;
                    }
                } else {
                    message.obj = phone;
                }

                message.what = progressMessage;
                handler.sendMessage(message);
            }

            Message message = handler.obtainMessage();
            message.what = doneMessage;
            handler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();

            Message message = handler.obtainMessage();
            message.what = errorMessage;
            handler.sendMessage(message);
        }

    }
    // endregion -------------- 导入 -------------- //

    // region / -------------- 显示对话框 -------------- /
    private void showProgressDialog() {

        // A new dialog is built for each import and replaces the field that the handler uses.
        dialog = ExportTask.create(activity);

        dialog.setup(total, null, 1, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                // Clears every message still queued on the handler once the dialog closes, so
                // queued updates are not applied to it afterwards.
                handler.removeCallbacksAndMessages(null);

            }
        });
        dialog.show(); // 显示对话框
    }
    // endregion / -------------- 显示对话框 -------------- /
}
