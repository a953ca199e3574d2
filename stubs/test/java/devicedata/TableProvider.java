/* Stand-in (test class path only): common part of the device-data stand-in providers of this package,
   each a plain in-memory SQLite table set that starts empty and holds only what was inserted. */
package devicedata;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

abstract class TableProvider extends ContentProvider {

    protected SQLiteDatabase db;

    /** The CREATE statements of this provider's tables, views and triggers. */
    protected abstract String[] schema();

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String sql : schema())
            db.execSQL(sql);
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update " + uri);
    }

    protected static IllegalArgumentException unknown(Uri uri) {
        return new IllegalArgumentException("Unknown URI " + uri);
    }

    protected void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
