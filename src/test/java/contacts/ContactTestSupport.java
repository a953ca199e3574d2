package contacts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ralretor.CustomApp;
import com.ralretor.backup.model.bean.po.Contact;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import app.cache.AppCachePrefs;
import app.contact.ContactManager;
import app.crypto.SignUtil;
import app.model5.NamePair;
import cipher.AesCipher;
import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import stubs.server.BackupServer;

/** Test plumbing for the contact jobs: contacts on the device stand-in, a paid user on the server stand-in. */
public class ContactTestSupport {

    private static int phone;

    /** Inserts a contact the way ContactImporter does; a null value adds no row. */
    public static void addContact(String name, String mobile, String email, String company, String title) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
        row(ops, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, CommonDataKinds.StructuredName.DISPLAY_NAME, name, null, null);
        row(ops, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.NUMBER, mobile, CommonDataKinds.Phone.TYPE, "2");
        row(ops, CommonDataKinds.Email.CONTENT_ITEM_TYPE, CommonDataKinds.Email.DATA, email, CommonDataKinds.Email.TYPE, "2");
        row(ops, CommonDataKinds.Organization.CONTENT_ITEM_TYPE, CommonDataKinds.Organization.COMPANY, company,
                CommonDataKinds.Organization.TITLE, title);
        RuntimeEnvironment.getApplication().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    private static void row(ArrayList<ContentProviderOperation> ops, String mime, String column, String value,
                            String column2, String value2) {
        if (value == null) {
            return;
        }
        ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, mime).withValue(column, value);
        if (column2 != null) {
            b.withValue(column2, value2);
        }
        ops.add(b.build());
    }

    /** The phone's contacts as the app reads them, by name order. */
    public static ArrayList<Contact> phoneContacts() {
        ContactManager manager = ContactManager.withContext(RuntimeEnvironment.getApplication());
        ArrayList<Contact> contacts = new ArrayList<>();
        for (NamePair ref : manager.loadContactList()) {
            contacts.add(manager.readContact(ref.getSecond()));
        }
        return contacts;
    }

    /** Registers, logs in and pays for a new user on the server stand-in, and keeps the session as the app does. */
    public static String signInPaid() throws Exception {
        String base = BackupServer.start();
        api.ApiUrls.baseUrl = base;
        String number = "136" + String.format("%08d", ++phone);
        String userId = BackupServer.register(number, "secret");
        BackupServer.markPaid(userId, 10);
        String reply = post(base + "/ContactBackuper_V2/10054.do", new JSONObject().put("account", number)
                .put("userLoginPwd", SignUtil.sign("secret")).toString());
        String sk = new JSONObject(AesCipher.decrypt(reply, SignUtil.signature("com.ralretor.ui.activity"))).getString("sk");
        AppCachePrefs.setUserId(userId);
        AppCachePrefs.setUserSk(sk);
        AppCachePrefs.setPayUser(1);
        AppCachePrefs.setInActiveTime(1);
        CustomApp.getInstance().setLoggedIn(true);
        return userId;
    }

    private static String post(String url, String json) throws Exception {
        final String[] out = new String[1];
        new SyncHttpClient().post(null, url, new StringEntity(json, "UTF-8"), "application/json;charset=UTF-8",
                new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int status, Header[] headers, String body) {
                        out[0] = body;
                    }

                    @Override
                    public void onFailure(int status, Header[] headers, String body, Throwable t) {
                    }
                });
        return out[0];
    }

    /** Runs the main looper until done holds (worker threads and HTTP replies post to it), at most ten seconds. */
    public static boolean waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    public static boolean finished(Activity activity) {
        return waitUntil(activity::isFinishing);
    }
}
