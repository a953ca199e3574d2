/* Stand-in (test class path only) for the phone's SMS provider, authority "sms": query of every
   message at content://sms/ and insert at content://sms/inbox (type 1, received, unless given). */
package devicedata;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class SmsProvider extends TableProvider {

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, person INTEGER,"
                + " date INTEGER, read INTEGER DEFAULT 0, type INTEGER, body TEXT, service_center TEXT)"
        };
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!uri.getPathSegments().isEmpty())
            throw unknown(uri);
        return db.query("sms", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!uri.getPathSegments().equals(java.util.Collections.singletonList("inbox")))
            throw unknown(uri);
        ContentValues row = new ContentValues(values);
        if (!row.containsKey("type"))
            row.put("type", 1);
        long id = db.insertOrThrow("sms", null, row);
        changed(uri);
        return ContentUris.withAppendedId(Uri.parse("content://sms"), id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete " + uri);
    }
}
