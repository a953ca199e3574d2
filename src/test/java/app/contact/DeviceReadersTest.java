package app.contact;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.ralretor.backup.model.bean.po.Calllog;
import com.ralretor.backup.model.bean.po.Contact;
import com.ralretor.backup.model.bean.po.SmsInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.model5.NamePair;
import devicedata.DeviceData;

/** The phone's contacts, SMS and call log, as the app reads them, hold what was put in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceReadersTest {

    private Activity activity;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        DeviceData.register();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        resolver = activity.getContentResolver();
    }

    private static ContentProviderOperation row(String mimetype, String column, String value, String column2, String value2) {
        return ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, mimetype).withValue(column, value).withValue(column2, value2).build();
    }

    /** Inserts a contact the way ContactImporter does: a raw contact, then its data rows in one batch. */
    private void addContact(String name, String phone, String email, String company, String title) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
        ops.add(row(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, CommonDataKinds.StructuredName.DISPLAY_NAME, name,
                CommonDataKinds.StructuredName.GIVEN_NAME, name));
        ops.add(row(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.NUMBER, phone,
                CommonDataKinds.Phone.TYPE, "2"));
        if (email != null)
            ops.add(row(CommonDataKinds.Email.CONTENT_ITEM_TYPE, CommonDataKinds.Email.DATA, email,
                    CommonDataKinds.Email.TYPE, "1"));
        ops.add(row(CommonDataKinds.Organization.CONTENT_ITEM_TYPE, CommonDataKinds.Organization.COMPANY, company,
                CommonDataKinds.Organization.TITLE, title));
        resolver.applyBatch(ContactsContract.AUTHORITY, ops);
    }

    @Test
    public void phoneAndSimContactsReadBackAsInserted() throws Exception {
        addContact("Zhou", "13800138000", "zhou@example.com", "Acme", "Manager");
        addContact("Chen", "13900139000", null, "Orbit", "Clerk");
        ContactManager manager = ContactManager.withContext(activity);

        ArrayList<NamePair> refs = manager.loadContactList();
        assertEquals(2, refs.size());
        assertEquals("Chen", refs.get(0).getFirst());
        assertEquals("Zhou", refs.get(1).getFirst());

        Contact zhou = manager.readContact(refs.get(1).getSecond());
        assertEquals("Zhou", zhou.getContactName());
        assertEquals("13800138000", zhou.getContactPhones());
        assertEquals("zhou@example.com", zhou.getContactEmails());
        assertEquals("Acme", zhou.getContactOrganizs());
        assertEquals("Manager", zhou.getContactOrganizPosts());
        assertEquals("Zhou", manager.findContactNameByNumber("+86 138 0013 8000"));
        assertEquals("10086", manager.findContactNameByNumber("10086"));

        manager.deleteContact(Integer.parseInt(refs.get(1).getSecond()));
        assertEquals(1, manager.loadContactList().size());
        manager.deleteAllRawContacts();
        assertEquals(0, manager.loadContactList().size());

        ContentValues sim = new ContentValues();
        sim.put("name", "Wang");
        sim.put("number", "13700137000");
        Uri simUri = resolver.insert(Uri.parse("content://icc/adn"), sim);
        ArrayList<NamePair> simRefs = manager.loadSimContactRefs();
        assertEquals(1, simRefs.size());
        assertEquals("Wang", simRefs.get(0).getFirst());
        assertEquals("13700137000", manager.readSimContact(simUri.getLastPathSegment()).getContactPhones());
    }

    @Test
    public void aNumberThatIsPartOfAnotherIsKept() throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
        ops.add(row(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, CommonDataKinds.StructuredName.DISPLAY_NAME, "Li",
                CommonDataKinds.StructuredName.GIVEN_NAME, "Li"));
        ops.add(row(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.NUMBER, "13800138000",
                CommonDataKinds.Phone.TYPE, "2"));
        ops.add(row(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.NUMBER, "800138",
                CommonDataKinds.Phone.TYPE, "1"));
        resolver.applyBatch(ContactsContract.AUTHORITY, ops);
        ContactManager manager = ContactManager.withContext(activity);

        Contact li = manager.readContact(manager.loadContactList().get(0).getSecond());
        assertEquals("13800138000", li.getContactPhones());
        assertEquals("800138", li.getContactHomePhones());
    }

    @Test
    public void smsReadsBackNewestFirst() {
        insertSms("10086", "older", "1500000000000", "1");
        insertSms("13800138000", "newer", "1600000000000", "2");

        ArrayList<SmsInfo> sms = SmsReader.withActivity(activity).readSms();
        assertEquals(2, sms.size());
        assertEquals("13800138000", sms.get(0).getPhoneNumber());
        assertEquals("newer", sms.get(0).getSmsbody());
        assertEquals("1600000000000", sms.get(0).getDate());
        assertEquals("2", sms.get(0).getType());
        assertEquals("older", sms.get(1).getSmsbody());
    }

    /** Inserts a message the way SmsImportManager does. */
    private void insertSms(String address, String body, String date, String type) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        values.put("read", "1");
        values.put("type", type);
        values.put("service_center", "+8613800100500");
        resolver.insert(Uri.parse("content://sms/inbox"), values);
    }

    @Test
    public void callLogReadsBackNewestFirstAndIsDeleted() {
        insertCall("Zhou", "13800138000", "1500000000000", "30", CallLog.Calls.INCOMING_TYPE);
        insertCall("", "10086", "1600000000000", "0", CallLog.Calls.MISSED_TYPE);
        CallLogManager manager = CallLogManager.withActivity(activity);

        ArrayList<Calllog> calls = manager.getCallLogs();
        assertEquals(2, calls.size());
        assertEquals("10086", calls.get(0).getPhoneNumber());
        assertEquals("Zhou", calls.get(1).getName());
        assertEquals("30", calls.get(1).getDuration());
        assertEquals("1", calls.get(1).getType());

        manager.deleteCallLogs();
        assertEquals(0, manager.getCallLogs().size());
    }

    /** Inserts a call the way CallLogRestorer does. */
    private void insertCall(String name, String number, String date, String duration, int type) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.CACHED_NAME, name);
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, duration);
        values.put(CallLog.Calls.TYPE, String.valueOf(type));
        resolver.insert(CallLog.Calls.CONTENT_URI, values);
    }
}
