/* Stand-in (test class path only) for the phone's contacts provider, authority "com.android.contacts".
   Tables contacts / raw_contacts / data (data1..data15 under a mimetype: name, phone, email, postal
   address, organization, note, ...), one contact per raw contact. Supports:
   query   Contacts (_id, display_name from the name row, has_phone_number), Data, Phone, Email and
           StructuredPostal CONTENT_URIs (data rows with contact_id and display_name joined in),
           PhoneLookup.CONTENT_FILTER_URI/<number> (phone rows matched by PhoneNumberUtils.compare);
   insert  RawContacts (creates its contact) and Data, also through applyBatch (one transaction);
   delete  Contacts and RawContacts, with their raw contacts and data rows. */
package devicedata;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;

public class ContactsProvider extends TableProvider {

    private static final int CONTACTS = 1, RAW_CONTACTS = 2, DATA = 3, PHONES = 4, EMAILS = 5,
            POSTALS = 6, PHONE_LOOKUP = 7;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/emails", EMAILS);
        MATCHER.addURI(a, "data/postals", POSTALS);
        MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
    }

    private boolean inBatch;

    @Override
    protected String[] schema() {
        StringBuilder dataColumns = new StringBuilder();
        for (int i = 1; i <= 15; i++)
            dataColumns.append(", data").append(i).append(" TEXT");
        String contactOf = " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
                + " WHERE r.contact_id = contacts._id AND d.mimetype = ";
        return new String[] {
            "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT)",
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_name TEXT, account_type TEXT)",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                + " mimetype TEXT NOT NULL, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0"
                + dataColumns + ")",
            "CREATE VIEW view_contacts AS SELECT contacts._id AS _id,"
                + " (SELECT d.data1" + contactOf + "'" + CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                + "' ORDER BY d._id LIMIT 1) AS display_name,"
                + " EXISTS (SELECT 1" + contactOf + "'" + CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                + "') AS has_phone_number FROM contacts",
            "CREATE VIEW view_data AS SELECT data.*, r.contact_id AS contact_id, c.display_name AS display_name"
                + " FROM data JOIN raw_contacts r ON data.raw_contact_id = r._id"
                + " JOIN view_contacts c ON c._id = r.contact_id",
            "CREATE TRIGGER contacts_deleted AFTER DELETE ON contacts BEGIN"
                + " DELETE FROM raw_contacts WHERE contact_id = OLD._id; END",
            "CREATE TRIGGER raw_contacts_deleted AFTER DELETE ON raw_contacts BEGIN"
                + " DELETE FROM data WHERE raw_contact_id = OLD._id;"
                + " DELETE FROM contacts WHERE _id = OLD.contact_id"
                + " AND NOT EXISTS (SELECT 1 FROM raw_contacts WHERE contact_id = OLD.contact_id); END"
        };
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                qb.setTables("view_contacts");
                break;
            case DATA:
                qb.setTables("view_data");
                break;
            case PHONES:
                return dataOfKind(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, projection, selection, selectionArgs, sortOrder);
            case EMAILS:
                return dataOfKind(CommonDataKinds.Email.CONTENT_ITEM_TYPE, projection, selection, selectionArgs, sortOrder);
            case POSTALS:
                return dataOfKind(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, projection, selection, selectionArgs, sortOrder);
            case PHONE_LOOKUP:
                return phoneLookup(uri.getLastPathSegment(), projection);
            default:
                throw unknown(uri);
        }
        return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    private Cursor dataOfKind(String mimetype, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("view_data");
        qb.appendWhere("mimetype = ");
        qb.appendWhereEscapeString(mimetype);
        return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** One row per phone data row whose number matches, with the PhoneLookup columns. */
    private Cursor phoneLookup(String number, String[] projection) {
        Cursor phones = db.rawQuery("SELECT contact_id AS _id, display_name, data1 AS number, data2 AS type,"
                + " data3 AS label FROM view_data WHERE mimetype = ?",
                new String[] { CommonDataKinds.Phone.CONTENT_ITEM_TYPE });
        try {
            String[] columns = projection != null ? projection : phones.getColumnNames();
            MatrixCursor result = new MatrixCursor(columns);
            while (phones.moveToNext()) {
                if (!PhoneNumberUtils.compare(number, phones.getString(2)))
                    continue;
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++)
                    row[i] = phones.getString(phones.getColumnIndexOrThrow(columns[i]));
                result.addRow(row);
            }
            return result;
        } finally {
            phones.close();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                ContentValues raw = new ContentValues(values);
                raw.put("contact_id", db.insertOrThrow("contacts", "_id", new ContentValues()));
                id = db.insertOrThrow("raw_contacts", null, raw);
                break;
            case DATA:
                id = db.insertOrThrow("data", null, values);
                break;
            default:
                throw unknown(uri);
        }
        changed();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                count = db.delete("contacts", selection, selectionArgs);
                break;
            case RAW_CONTACTS:
                count = db.delete("raw_contacts", selection, selectionArgs);
                break;
            default:
                throw unknown(uri);
        }
        changed();
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        db.beginTransaction();
        inBatch = true;
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            inBatch = false;
            db.endTransaction();
            changed();
        }
    }

    /** Every change shows in the contact list, where the app's observer listens. */
    private void changed() {
        if (!inBatch)
            changed(ContactsContract.Contacts.CONTENT_URI);
    }
}
