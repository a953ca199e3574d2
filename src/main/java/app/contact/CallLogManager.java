/*
 * Reads and deletes the device call log through the content resolver of an Activity held by one
 * shared instance. withActivity stores the Activity on INSTANCE and must run before any other
 * method, since each one calls through that field; the last call wins for everyone using INSTANCE.
 * Every query sorts by date descending, so index 1 and list position 0 are the newest entry.
 */
package app.contact;

import android.app.Activity;
import android.database.Cursor;
import android.provider.CallLog;

import com.ralretor.backup.model.bean.po.Calllog;

import java.util.ArrayList;

public class CallLogManager {

    public static CallLogManager INSTANCE = new CallLogManager();

    public Activity activity;

    public interface CallLogCallback {

        public void onCallLog(String name, String phoneNumber, String date, String duration, String type, int index);
    }

    public static CallLogManager withActivity(Activity activity) {
        INSTANCE.activity = activity;
        return INSTANCE;
    }

    /**
     * Deletes by number, not by row id, so one delete removes every row with that number, and
     * later entries repeating that number find nothing left to remove.
     */
    public void deleteCallLogs() {
        ArrayList<Calllog> list = this.getCallLogs();
        if(list.size() == 0)
            return;

        for (Calllog calllog : list) {
            this.activity.getContentResolver().delete(CallLog.Calls.CONTENT_URI, "number=?", new String[]{calllog.getPhoneNumber()});
        }

    }

    /**
     * Passes index as a 1-based count in newest-first order and replaces a null name with an empty
     * string; every column, including type, date and duration, is read as a String.
     */
    public void readCallLogs(CallLogCallback callback) {
        Cursor cursor = this.activity.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, "date DESC");

        int count = cursor.getCount();
        for (int i = 0; i < count; i++) {
            cursor.moveToPosition(i);
            String phoneNumber = cursor.getString(cursor.getColumnIndex("number"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String type = cursor.getString(cursor.getColumnIndex("type"));
            String date = cursor.getString(cursor.getColumnIndex("date"));
            String duration = cursor.getString(cursor.getColumnIndex("duration"));

            callback.onCallLog(name == null ? "" : name, phoneNumber, date, duration, type, i+1);
        }
        cursor.close();

    }

    /**
     * A null cursor gives an empty list. The Calllog constructor takes number, name, type,
     * duration, date, which differs from the callback's argument order.
     */
    public ArrayList<Calllog> getCallLogs() {
        ArrayList<Calllog> callLogs = new ArrayList<Calllog>();
        Cursor cursor = this.activity.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, "date DESC");

        if(cursor == null) {
            return callLogs;
        } else {
            int count = cursor.getCount();

            for(int i = 0; i < count; ++i) {
                cursor.moveToPosition(i);
                String phoneNumber = cursor.getString(cursor.getColumnIndex("number"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String type = cursor.getString(cursor.getColumnIndex("type"));
                String date = cursor.getString(cursor.getColumnIndex("date"));
                String duration = cursor.getString(cursor.getColumnIndex("duration"));
                callLogs.add(new Calllog(phoneNumber, name == null ? "" : name, type, duration, date));
            }
            cursor.close();
            return callLogs;
        }
    }
}
