/* Stand-in (test class path only) for the SIM card's contact list, authority "icc":
   content://icc/adn with columns _id, name, number; query, and insert for filling the SIM. */
package devicedata;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class IccProvider extends TableProvider {

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE adn (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT)"
        };
    }

    private static void check(Uri uri) {
        if (!"adn".equals(uri.getPath().replace("/", "")))
            throw unknown(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        check(uri);
        return db.query("adn", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        check(uri);
        long id = db.insertOrThrow("adn", null, values);
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete " + uri);
    }
}
