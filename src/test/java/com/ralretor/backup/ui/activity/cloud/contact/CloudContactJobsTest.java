package com.ralretor.backup.ui.activity.cloud.contact;

import static contacts.ContactTestSupport.addContact;
import static contacts.ContactTestSupport.finished;
import static contacts.ContactTestSupport.phoneContacts;
import static contacts.ContactTestSupport.signInPaid;
import static contacts.ContactTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.csvreader.CsvReader;
import com.ralretor.CustomApp;
import com.ralretor.backup.model.bean.vo.Person;
import com.ralretor.ui.activity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;

import app.contact.ContactManager;
import app.model5.NamePair;
import devicedata.DeviceData;

/** Uploading phone contacts to the cloud and the cloud contact screens, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CustomApp.class)
public class CloudContactJobsTest {

    @Before
    public void setUp() throws Exception {
        DeviceData.register();
        signInPaid();
        addContact("Zhou", "13800138000", "zhou@example.com", "Acme", "Manager");
        addContact("Chen", "13900139000", null, null, null);
    }

    /** The upload screen as the phone contact list starts it, with nothing stored in the cloud yet. */
    private static ExptToCloudContactActivity uploadScreen() {
        ArrayList<Person> persons = new ArrayList<>();
        for (NamePair ref : ContactManager.withContext(RuntimeEnvironment.getApplication()).loadContactList()) {
            persons.add(new Person(ref.getFirst(), ref.getSecond(), true, false));
        }
        CustomApp.getInstance().setPersons(persons);
        CustomApp.getInstance().setSessionId("");
        return Robolectric.buildActivity(ExptToCloudContactActivity.class,
                new Intent().putExtra("contact_data_src", 0)).setup().get();
    }

    private static int rows(CloudContactActivity cloud) {
        ListView list = cloud.findViewById(R.id.lv_contact);
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    @Test
    public void uploadUnderAPasswordThenViewOnlyWithThatPassword() {
        ExptToCloudContactActivity upload = uploadScreen();
        upload.passwordInput.setText("123456");
        upload.confirmPasswordInput.setText("123456");
        upload.startButton.performClick();
        assertTrue(finished(upload));
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());

        CloudContactActivity cloud = Robolectric.buildActivity(CloudContactActivity.class).setup().get();
        ShadowActivity.IntentForResult[] ask = new ShadowActivity.IntentForResult[1];
        assertTrue(waitUntil(() -> (ask[0] = shadowOf(cloud).getNextStartedActivityForResult()) != null));
        InputCloudContactPwdActivity pwd = Robolectric.buildActivity(InputCloudContactPwdActivity.class, ask[0].intent)
                .setup().get();
        pwd.passwordInput.setText("654321");
        assertFalse(pwd.isFinishing());
        assertEquals(pwd.getString(R.string.contact_pwd_input_err), ShadowToast.getTextOfLatestToast());
        pwd.passwordInput.setText("123456");
        assertTrue(pwd.isFinishing());
        shadowOf(cloud).receiveResult(ask[0].intent, shadowOf(pwd).getResultCode(), shadowOf(pwd).getResultIntent());
        assertEquals(2, rows(cloud));

        ListView list = cloud.findViewById(R.id.lv_contact);
        list.performItemClick(null, 1, 1);
        CloudContactDetailActivity detail = Robolectric.buildActivity(CloudContactDetailActivity.class,
                shadowOf(cloud).getNextStartedActivity()).setup().get();
        assertEquals("Zhou", ((TextView) detail.findViewById(R.id.tv_name)).getText().toString());
        assertNotNull(((ImageView) detail.findViewById(R.id.iv_qr)).getDrawable());
    }

    @Test
    public void plainBackupIsRestoredExportedAndPartlyDeleted() throws Exception {
        ExptToCloudContactActivity upload = uploadScreen();
        upload.encryptCheckBox.setChecked(false);
        upload.startButton.performClick();
        assertTrue(finished(upload));
        ContactManager.withContext(RuntimeEnvironment.getApplication()).deleteAllRawContacts();

        CloudContactActivity cloud = Robolectric.buildActivity(CloudContactActivity.class).setup().get();
        assertTrue(waitUntil(() -> rows(cloud) == 2));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
        cloud.findViewById(R.id.btn_down).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_items)).performItemClick(null, 0, 0);
        assertTrue(waitUntil(() -> phoneContacts().size() == 2));
        assertEquals("zhou@example.com", phoneContacts().get(1).getContactEmails());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cloud.findViewById(R.id.btn_down).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_items)).performItemClick(null, 4, 4);
        File dir = new File(Environment.getExternalStorageDirectory(), "通讯备份/联系人");
        assertTrue(waitUntil(() -> dir.list() != null && dir.list().length == 1));
        CsvReader csv = new CsvReader(new File(dir, dir.list()[0]).getPath(), ',', Charset.forName("UTF-8"));
        assertTrue(csv.readRecord());
        assertEquals("Chen", csv.getValues()[0]);
        assertTrue(csv.readRecord());
        assertEquals("13800138000", csv.getValues()[1]);
        csv.close();

        ListView list = cloud.findViewById(R.id.lv_contact);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        cloud.findViewById(R.id.btn_del).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertTrue(waitUntil(() -> rows(cloud) == 1));
        CloudContactActivity again = Robolectric.buildActivity(CloudContactActivity.class).setup().get();
        assertTrue(waitUntil(() -> rows(again) == 1));
        assertEquals("Zhou", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_name)).getText().toString());
    }
}
