/* Stand-in (test class path only) for the phone's call log provider, authority "call_log":
   CallLog.Calls.CONTENT_URI (content://call_log/calls) with query, insert and delete. */
package devicedata;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class CallLogProvider extends TableProvider {

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
                + " duration INTEGER, type INTEGER, name TEXT)"
        };
    }

    private static void check(Uri uri) {
        if (!"calls".equals(uri.getPath().replace("/", "")))
            throw unknown(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        check(uri);
        return db.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        check(uri);
        long id = db.insertOrThrow("calls", null, values);
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        check(uri);
        int count = db.delete("calls", selection, selectionArgs);
        changed(uri);
        return count;
    }
}
