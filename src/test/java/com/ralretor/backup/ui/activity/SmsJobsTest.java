package com.ralretor.backup.ui.activity;

import static com.ralretor.backup.ui.activity.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.Telephony;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.csvreader.CsvReader;
import com.csvreader.CsvWriter;
import com.ralretor.CustomApp;
import com.ralretor.backup.model.bean.po.SmsInfo;
import com.ralretor.backup.ui.activity.cloud.sms.CloudSmsActivity;
import com.ralretor.backup.ui.activity.cloud.sms.ExptToCloudSmsActivity;
import com.ralretor.backup.ui.activity.cloud.sms.InputCloudSmsPwdActivity;
import com.ralretor.backup.ui.activity.local.sms.LocalSmsActivity;
import com.ralretor.ui.activity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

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

    private void addSms(String address, String body, String date, String type) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("body", body);
        v.put("date", date);
        v.put("type", type);
        v.put("read", "1");
        resolver.insert(Uri.parse("content://sms/inbox"), v);
    }

    private void addMessages() {
        addSms("13800000001", BODIES[0], "1700000000000", "1");
        addSms("13800000001", BODIES[1], "1700000100000", "2");
        addSms("10086", "Balance: 12.50", "1700000200000", "1");
    }

    /** Starts the SMS list and waits for it to show the provider's conversations. */
    private LocalSmsActivity openSmsList() {
        LocalSmsActivity list = Robolectric.buildActivity(LocalSmsActivity.class).setup().get();
        ListView conversations = (ListView) list.findViewById(R.id.lv_sms_bak);
        waitUntil(() -> conversations.getAdapter() != null);
        list.findViewById(R.id.btn_export_sms).performClick();
        return list;
    }

    /** Holds the SMS role from now on (what the system's change-default dialog does on "yes"). */
    private void becomeDefaultSmsApp(ActivityController<?> controller) {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(pkg);
        controller.pause().resume();
    }

    /** The list exports to CSV; read back, the file holds every message with its body encoded on one line. */
    @Test
    public void exportToCsvThenImportItIntoAnEmptyProvider() throws Exception {
        addMessages();
        TreeSet<String> before = messages();
        LocalSmsActivity list = openSmsList();
        pickSheetItem(1);
        ExportUploader records = new ExportUploader(list);
        waitUntil(() -> records.getRecords(1).size() == 1);
        String path = records.getRecords(1).get(0).getPath();
        CsvReader reader = new CsvReader(path, ',', Charset.forName("UTF-8"));
        TreeSet<String> exported = new TreeSet<>();
        while (reader.readRecord()) {
            assertEquals(7, reader.getColumnCount());
            exported.add(reader.get(1) + "|" + reader.get(2) + "|" + reader.get(3) + "|" + reader.get(4));
        }
        reader.close();
        assertTrue(exported.contains("13800000001|tabu-0-0-0-9hereu-0-0-0-du-0-0-0-aand a CR|1700000100000|2"));
        assertEquals(before.size(), exported.size());

        list.findViewById(R.id.btn_export_sms).performClick();
        pickSheetItem(0);
        waitUntil(() -> records.getRecords(1).size() == 2);
        File folder = new File(records.getRecords(1).get(1).getPath());
        assertEquals(2, folder.list().length);
        String thread = new String(java.nio.file.Files.readAllBytes(new File(folder, "13800000001.txt").toPath()), "UTF-8");
        assertTrue(thread, thread.contains("本机号码： " + BODIES[1]) && thread.contains("13800000001： " + BODIES[0]));

        DeviceData.register();
        list.findViewById(R.id.btn_impt).performClick();
        SmsImptWayListActivity ways = Robolectric.buildActivity(SmsImptWayListActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        ways.listView.performItemClick(null, 0, 0);
        ActivityController<ImptSmsActivity> controller = Robolectric.buildActivity(ImptSmsActivity.class,
                shadowOf(ways).getNextStartedActivityForResult().intent).setup();
        ImptSmsActivity impt = controller.get();
        impt.chooseButton.performClick();
        Intent chooser = shadowOf(impt).getNextStartedActivityForResult().intent;
        assertEquals(".csv", chooser.getStringArrayExtra("file_type")[0]);
        shadowOf(impt).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("path", path));
        impt.importButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertEquals(pkg, shadowOf(impt).getNextStartedActivity().getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        becomeDefaultSmsApp(controller);
        impt.importButton.performClick();
        waitUntil(() -> impt.imported);
        assertEquals(before, messages());
    }

    /** A message stored without a date, which the list's loading skips, is still written to the TXT export. */
    @Test
    public void aMessageWithoutADateIsExportedToTxtWithAnEmptyTime() throws Exception {
        addSms("13800000001", "dated", "1700000000000", "1");
        addSms("13800000001", "undated", "", "1");
        LocalSmsActivity list = openSmsList();
        ExportUploader records = new ExportUploader(list);
        assertEquals(0, records.getRecords(1).size());
        pickSheetItem(0);
        waitUntil(() -> records.getRecords(1).size() == 1);
        File txt = new File(records.getRecords(1).get(0).getPath(), "13800000001.txt");
        String thread = new String(java.nio.file.Files.readAllBytes(txt.toPath()), "UTF-8");
        assertTrue(thread, thread.contains("13800000001： undated\n时间：\n"));
    }

    /** Selected SMS go to the cloud encrypted; the cloud copy needs the password, then goes back into the phone. */
    @Test
    public void uploadViewAndRestoreThroughTheCloud() {
        addMessages();
        TreeSet<String> before = messages();
        logInPaid("13900000201");
        LocalSmsActivity list = openSmsList();
        pickSheetItem(2);
        ExptToCloudSmsActivity upload = Robolectric.buildActivity(ExptToCloudSmsActivity.class,
                waitForStart(list).intent).setup().get();
        ((EditText) upload.findViewById(R.id.passwordInputView0)).setText("246810");
        ((EditText) upload.findViewById(R.id.passwordInputView1)).setText("246810");
        upload.findViewById(R.id.btn_start_expt).performClick();
        waitUntil(upload::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());

        DeviceData.register();
        ActivityController<CloudSmsActivity> controller = Robolectric.buildActivity(CloudSmsActivity.class).setup();
        CloudSmsActivity cloud = controller.get();
        ShadowActivity.IntentForResult toPwd = waitForStart(cloud);
        InputCloudSmsPwdActivity pwd = Robolectric.buildActivity(InputCloudSmsPwdActivity.class, toPwd.intent).setup().get();
        EditText pwdInput = (EditText) pwd.findViewById(R.id.passwordInputView0);
        pwdInput.setText("135790");
        assertFalse(pwd.isFinishing());
        assertEquals(cloud.getString(R.string.sms_pwd_input_err), ShadowToast.getTextOfLatestToast());
        pwdInput.setText("246810");
        assertEquals(Activity.RESULT_OK, shadowOf(pwd).getResultCode());
        shadowOf(cloud).receiveResult(toPwd.intent, Activity.RESULT_OK, shadowOf(pwd).getResultIntent());
        assertEquals(2, ((ListView) cloud.findViewById(R.id.lv_sms)).getAdapter().getCount());

        becomeDefaultSmsApp(controller);
        cloud.findViewById(R.id.btn_down).performClick();
        pickSheetItem(0);
        waitUntil(() -> messages().size() == before.size());
        assertEquals(before, messages());
    }

    /** An encrypted upload with no message selected is refused with a tip, and no progress window is left open. */
    @Test
    public void encryptedUploadWithNoMessagesSelectedIsRefused() {
        CustomApp.getInstance().setSmsInfos(new ArrayList<SmsInfo>());
        ExptToCloudSmsActivity upload = Robolectric.buildActivity(ExptToCloudSmsActivity.class).setup().get();
        ((EditText) upload.findViewById(R.id.passwordInputView0)).setText("246810");
        ((EditText) upload.findViewById(R.id.passwordInputView1)).setText("246810");
        upload.findViewById(R.id.btn_start_expt).performClick();
        assertEquals(upload.getString(R.string.none_sms_selected), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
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
