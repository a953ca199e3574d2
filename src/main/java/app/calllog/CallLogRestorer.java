/*
 * Restores call-log entries into the device's call log, from either a list of cloud records or a
 * CSV file. Both import methods turn their input into string maps keyed name, phoneNumber, date,
 * duration and type. If the list is empty they show a toast and stop; otherwise they size a
 * progress dialog to the record count and start a worker thread. The worker inserts each map
 * through the ContentResolver and posts progress and done messages to the handler, which updates
 * the dialog, calls the callback and finishes. withActivity must run before an import, since the
 * shared instance's activity feeds the resolver, toasts and dialog.
 */
package app.calllog;

import core.ImportCallback;
import app.dialog.ExportTask;
import toast.ToastUtil;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;

import com.csvreader.CsvReader;
import com.ralretor.backup.model.bean.to.CalllogBkData;
import com.ralretor.backup.model.bean.vo.cloud.CloudCalllog;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

public class CallLogRestorer {

    /**
     * Single shared instance; withActivity and withCallback configure it and return it, so
     * successive imports reuse and overwrite its fields.
     */
    public static CallLogRestorer instance = new CallLogRestorer();

    public Activity activity;
    public ExportTask progressDialog;
    public ArrayList<HashMap<String, String>> records;
    public int total;
    public ImportCallback callback;

    /**
     * Message codes: a progress message carries the 1-based record count in arg1 and a display
     * label in obj, and a done message carries nothing.
     */
    public final int progressWhat = 10001;
    public final int doneWhat = 10002;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so
     * messages posted by the worker thread are handled there, not on the worker.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == progressWhat) {
                String name = (String) msg.obj;
                // A null label becomes an empty string, so updateProgress never receives null.
                if (name == null)
                    name = "";
                getProgressDialog(CallLogRestorer.this).updateProgress(msg.arg1, name);
            } else if (msg.what == doneWhat) {
                // The callback is optional; the toast and the dialog finish run either way.
                if (getCallback(CallLogRestorer.this) != null)
                    getCallback(CallLogRestorer.this).onImported();
                ToastUtil.show(getActivity(CallLogRestorer.this), "已导入至通话记录");
                getProgressDialog(CallLogRestorer.this).finish();
            }
        }
    };

    public static Handler getHandler(CallLogRestorer self) {
        return self.handler;
    }

    /**
     * Static entry point that stores the activity on the shared instance and returns it for
     * chaining.
     */
    public static CallLogRestorer withActivity(Activity from) {
        instance.activity = from;
        return instance;
    }

    /**
     * Stores the callback on the shared instance and returns that instance.
     */
    public CallLogRestorer withCallback(ImportCallback callback) {
        instance.callback = callback;
        return instance;
    }

    public static ExportTask getProgressDialog(CallLogRestorer self) {
        return self.progressDialog;
    }


    public static ImportCallback getCallback(CallLogRestorer self) {
        return self.callback;
    }

    public static Activity getActivity(CallLogRestorer self) {
        return self.activity;
    }

    private void showProgressDialog() {
        // Reads total, so callers set total before this; the dismiss listener drops every pending
        // handler message, so progress or done messages still queued are not handled after
        // dismissal.
        progressDialog = ExportTask.create(activity);
        progressDialog.init(total, null, 1, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                getHandler(CallLogRestorer.this).removeCallbacksAndMessages(null);
            }
        });
        progressDialog.show();
    }

    /**
     * Any exception while converting records or opening the dialog is caught and shown as the
     * format-error toast.
     */
    public void importCloudCallLogs(ArrayList<CloudCalllog> calllogBkData) {
        records = new ArrayList<>();
        try {
            for (CalllogBkData item : calllogBkData) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("name", item.getName());
                map.put("phoneNumber", item.getPhoneNumber());
                map.put("date", item.getDate());
                map.put("duration", item.getDuration());
                map.put("type", item.getType());
                records.add(map);
            }

            // An empty input shows the error toast and returns before any dialog or thread is
            // created.
            if (records.size() < 1) {
                ToastUtil.show(activity, "格式有误，或数据不存在");
                return;
            }

            total = records.size();
            showProgressDialog();
            // Insertion runs on a new thread so the calling thread is not blocked while rows are
            // written.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    startImport(CallLogRestorer.this);
                }
            }).start();
        } catch (Exception ignored) {
            ignored.printStackTrace();
            ToastUtil.show(activity, "格式有误，或数据不存在");
        }
    }

    public void importCsvFile(String path) {
        records = new ArrayList<>();
        try {
            // Reads every row of a comma-separated UTF-8 file; no header row is skipped, so the
            // first row is imported as data too.
            CsvReader reader = new CsvReader(path, ',', Charset.forName("UTF-8"));
            ArrayList<String[]> listData = new ArrayList<>();
            while (reader.readRecord()) {
                listData.add(reader.getValues());
            }
            reader.close();

            // Each row must have at least five columns in the order name, number, date, duration,
            // type; a row with four values throws at index 4, the catch shows the error toast and
            // nothing is imported.
            for (int i = 0; i < listData.size(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("name", listData.get(i)[0]);
                map.put("phoneNumber", listData.get(i)[1]);
                map.put("date", listData.get(i)[2]);
                map.put("duration", listData.get(i)[3]);
                map.put("type", listData.get(i)[4]);
                records.add(map);
            }
            if (records.size() < 1) {
                ToastUtil.show(activity, "格式有误，或数据不存在");
                return;
            }

            total = records.size();
            showProgressDialog();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    startImport(CallLogRestorer.this);
                }
            }).start();
        } catch (Exception ignored) {
            ignored.printStackTrace();
            ToastUtil.show(activity, "格式有误，或数据不存在");
        }
    }

    private void insertCallLogs() {
        // Walks the records in list order; this local total shadows the field.
        int total = records.size();
        ContentResolver cr = activity.getContentResolver();
        String name, phoneNumber, date, duration, type;
        for (int i = 0; i < total; i++) {
            HashMap<String, String> singleInfo = records.get(i);
            name = singleInfo.get("name");
            phoneNumber = singleInfo.get("phoneNumber");
            date = singleInfo.get("date");
            duration = singleInfo.get("duration");
            type = singleInfo.get("type");

            ContentValues values = new ContentValues();
            values.put(CallLog.Calls.CACHED_NAME, name);
            values.put(CallLog.Calls.NUMBER, phoneNumber);
            values.put(CallLog.Calls.DATE, date);
            values.put(CallLog.Calls.DURATION, duration);
            values.put(CallLog.Calls.TYPE, type);

            // One insert per record into the system call-log provider.
            cr.insert(CallLog.Calls.CONTENT_URI, values);

            Message m = handler.obtainMessage();
            // A missing or empty name falls back to the phone number, but only for the progress
            // label; the row was already inserted with the original name.
            if (name == null || (name != null && name.length() == 0)) {
                name = phoneNumber;
            }
            // Count is 1-based, so with 3 records the dialog receives 1, 2, then 3, ending at
            // total.
            m.arg1 = i + 1;
            m.obj = name;
            m.what = progressWhat;
            handler.sendMessage(m);
        }
        // Sent after the loop, so it is queued behind every progress message and handled last.
        Message m = handler.obtainMessage();
        m.what = doneWhat;
        handler.sendMessage(m);
    }

    /**
     * Static trampoline the worker threads call to run the insertion.
     */
    public static void startImport(CallLogRestorer self) {
        self.insertCallLogs();
    }

}
