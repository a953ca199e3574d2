package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import entity.CallLogEntry;

/**
 * The local export records (contacts, SMS, call log files written to storage), kept in a small
 * SQLite table in the order they were added.
 */
public class ExportUploader extends SQLiteOpenHelper {

    private static final String TABLE = "tab_expt_recs";

    public ExportUploader(Context context) {
        super(context, TABLE, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (type INTEGER, time VARCHAR(100), path VARCHAR(300))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public void upload(CallLogEntry entry) {
        ContentValues values = new ContentValues();
        values.put("type", entry.type);
        values.put("time", entry.time);
        values.put("path", entry.path);
        SQLiteDatabase db = getWritableDatabase();
        db.insert(TABLE, null, values);
        db.close();
    }

    public void add(CallLogEntry entry) {
        upload(entry);
    }

    /** The records of one type, oldest first. */
    public ArrayList<CallLogEntry> loadCallLogs(int type) {
        ArrayList<CallLogEntry> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE, new String[]{"time", "path"}, "type=?",
                new String[]{String.valueOf(type)}, null, null, "rowid");
        while (cursor.moveToNext()) {
            list.add(new CallLogEntry(type, cursor.getString(0), cursor.getString(1)));
        }
        cursor.close();
        db.close();
        return list;
    }

    public ArrayList<CallLogEntry> loadRecords(int type) {
        return loadCallLogs(type);
    }

    public ArrayList<CallLogEntry> getRecords(int type) {
        return loadCallLogs(type);
    }

    /** Removes the record (not the file) of that type and time. */
    public void deleteRecord(int type, String time) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE, "type=? AND time=?", new String[]{String.valueOf(type), time});
        db.close();
    }
}
