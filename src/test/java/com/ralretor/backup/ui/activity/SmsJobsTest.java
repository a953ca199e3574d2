package com.ralretor.backup.ui.activity;

import static com.ralretor.backup.ui.activity.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.Telephony;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.csvreader.CsvWriter;
import com.ralretor.CustomApp;
import com.ralretor.backup.model.bean.po.SmsInfo;
import com.ralretor.ui.activity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.TreeSet;

import db.ExportUploader;
import devicedata.DeviceData;
import entity.CallLogEntry;

/** The SMS jobs through their screens, on the device stand-ins and the backup-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CustomApp.class)
public class SmsJobsTest {

    /** Bodies with the characters the CSV format has to carry: commas, full-width commas, newlines, tabs, CRs. */
    static final String[] BODIES = {"Hi, are you there?\nCall me，please", "tab\there\r\nand a CR"};

    private ContentResolver resolver;
    private String pkg;

    @Before
    public void setUp() {
        DeviceData.register();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        pkg = RuntimeEnvironment.getApplication().getPackageName();
        grant(Manifest.permission.READ_SMS, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
    }

    /** The provider's messages as "address|body|date|type" rows. */
    private TreeSet<String> messages() {
        TreeSet<String> rows = new TreeSet<>();
        try (Cursor c = resolver.query(Uri.parse("content://sms/"), null, null, null, null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndex("address")) + "|" + c.getString(c.getColumnIndex("body")) + "|"
                        + c.getString(c.getColumnIndex("date")) + "|" + c.getString(c.getColumnIndex("type")));
            }
        }
        return rows;
    }

    /** A backup record of the older five-column format is imported once the app holds the SMS role, then the role goes back. */
    @Test
    public void importAnOlderBackupRecordAsTheDefaultSmsApp() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "通讯备份/短信");
        dir.mkdirs();
        File csv = new File(dir, "短信备份2024-01-02_10-00-00.csv");
        CsvWriter writer = new CsvWriter(csv.getPath(), ',', Charset.forName("UTF-8"));
        TreeSet<String> expected = new TreeSet<>();
        for (int i = 0; i < BODIES.length; i++) {
            String encoded = BODIES[i].replaceAll(",", "c-o-m-m-a").replaceAll("，", "C-O-M-M-A")
                    .replaceAll("\n", "u-0-0-0-a").replaceAll("\t", "u-0-0-0-9").replaceAll("\r", "u-0-0-0-d");
            writer.writeRecord(new String[]{"0", "1380000000" + i, encoded, "170000000000" + i, "1"});
            expected.add("1380000000" + i + "|" + BODIES[i] + "|170000000000" + i + "|1");
        }
        writer.close();
        new ExportUploader(RuntimeEnvironment.getApplication()).add(new CallLogEntry(1, "2024-01-02_10-00-00", csv.getPath()));

        ActivityController<SmsRecsListActivity> controller = Robolectric.buildActivity(SmsRecsListActivity.class).setup();
        SmsRecsListActivity recs = controller.get();
        waitUntil(() -> recs.records.get(0).isExists());
        View row = recs.adapter.getView(0, null, recs.listView);
        row.findViewById(R.id.btn_impt).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        Intent ask = shadowOf(recs).getNextStartedActivity();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, ask.getAction());
        assertEquals(pkg, ask.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));

        ShadowTelephony.ShadowSms.setDefaultSmsPackage(pkg);
        controller.pause().resume();
        row.findViewById(R.id.btn_impt).performClick();
        waitUntil(() -> messages().size() == BODIES.length);
        assertEquals(expected, messages());

        recs.findViewById(R.id.ib_back).performClick();
        Intent handBack = shadowOf(recs).getNextStartedActivity();
        assertEquals("com.android.messaging", handBack.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
    }

    private static String bubble(ListView list, int position, int textId) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
    }

    @Test
    public void oneConversationAsBubblesOldestFirst() {
        ArrayList<SmsInfo> list = new ArrayList<>();
        String[][] rows = {{"2", "1700000002000", "see you"}, {"1", "1700000001000", BODIES[0]}};
        for (String[] r : rows) {
            SmsInfo sms = new SmsInfo();
            sms.setPhoneNumber("10086");
            sms.setType(r[0]);
            sms.setDate(r[1]);
            sms.setSmsbody(r[2]);
            list.add(sms);
        }
        CustomApp.getInstance().setSmsInfos(list);
        SmsDetailActivity detail = Robolectric.buildActivity(SmsDetailActivity.class,
                new Intent().putExtra("phone_num", "10086")).setup().get();
        ListView bubbles = detail.smsList;
        assertEquals("10086", detail.titleView.getText().toString());
        assertEquals(BODIES[0], bubble(bubbles, 0, R.id.tv_left_txt_content));
        assertEquals("see you", bubble(bubbles, 1, R.id.tv_right_txt_content));
    }
}
