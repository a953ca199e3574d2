package com.ralretor.backup.ui.activity.local.contact;

import static contacts.ContactTestSupport.addContact;
import static contacts.ContactTestSupport.phoneContacts;
import static contacts.ContactTestSupport.signInPaid;
import static contacts.ContactTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.provider.CallLog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.csvreader.CsvReader;
import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.ContactImptWayListActivity;
import com.ralretor.backup.ui.activity.ImptContactActivity;
import com.ralretor.backup.ui.activity.cloud.contact.ExptToCloudContactActivity;
import com.ralretor.backup.ui.activity.cloud.login.LoginActivity;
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
import java.nio.file.Files;

import app.contact.CallLogManager;
import db.ExportUploader;
import devicedata.DeviceData;

/** The phone contact list, its exports and the contact manager, through their screens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CustomApp.class)
public class LocalContactJobsTest {

    private static final File DIR = new File(Environment.getExternalStorageDirectory(), "通讯备份/联系人");

    @Before
    public void setUp() throws Exception {
        DeviceData.register();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG, Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        addContact("Zhou", "13800138000", "zhou@example.com", "Acme", "Manager");
        addContact("陈", "13900139000", null, "Orbit", null);
    }

    private static LocalContactActivity openList() {
        LocalContactActivity list = Robolectric.buildActivity(LocalContactActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.lv_contact_bak);
        assertTrue(waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2));
        return list;
    }

    private static void chooseExport(LocalContactActivity list, int way) {
        list.findViewById(R.id.btn_export_contact).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_items)).performItemClick(null, way, way);
    }

    private static File exported(String extension) {
        String[] names = DIR.list();
        for (String name : names == null ? new String[0] : names) {
            if (name.endsWith(extension)) {
                return new File(DIR, name);
            }
        }
        return null;
    }

    @Test
    public void exportsEachFormatWithARecordAndReadsItBack() throws Exception {
        LocalContactActivity list = openList();
        ListView rows = list.findViewById(R.id.lv_contact_bak);
        TextView first = rows.getAdapter().getView(0, null, rows).findViewById(R.id.tv_catalog);
        assertEquals("C", first.getText().toString());
        String[] extensions = {".xls", ".vcf", ".txt", ".csv"};
        for (int way = 0; way < 4; way++) {
            final int records = way + 1;
            chooseExport(list, way);
            assertTrue(waitUntil(() -> new ExportUploader(list).loadCallLogs(0).size() == records));
            assertTrue(exported(extensions[way]) != null);
        }
        jxl.Sheet sheet = jxl.Workbook.getWorkbook(exported(".xls")).getSheet(0);
        assertEquals("姓名", sheet.getCell(0, 0).getContents());
        assertEquals("Zhou", sheet.getCell(0, 1).getContents());
        assertEquals("zhou@example.com", sheet.getCell(3, 1).getContents());
        assertEquals("陈", sheet.getCell(0, 2).getContents());
        String vcf = new String(Files.readAllBytes(exported(".vcf").toPath()), "UTF-8");
        assertTrue(vcf.contains("FN:Zhou") && vcf.contains("TEL;TYPE=CELL:13800138000") && vcf.contains("ORG:Acme"));
        assertTrue(vcf.contains("ORG:Orbit")); // a company without a title is still exported
        String txt = new String(Files.readAllBytes(exported(".txt").toPath()), "UTF-8");
        assertTrue(txt.contains("姓名： Zhou") && txt.contains("职位： Manager"));
        CsvReader csv = new CsvReader(exported(".csv").getPath(), ',', Charset.forName("UTF-8"));
        assertTrue(csv.readRecord());
        assertEquals("Zhou", csv.getValues()[0]);
        csv.close();
        assertEquals(4, new ExportUploader(list).loadCallLogs(0).size());
    }

    @Test
    public void anExportThatCannotWriteItsFileClosesTheProgressWithATip() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "通讯备份/联系人");
        dir.getParentFile().mkdirs();
        assertTrue(dir.createNewFile());   // a plain file where the export folder should be
        LocalContactActivity list = openList();
        chooseExport(list, 0);
        assertTrue(waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("导出失败"));
    }

    @Test
    public void pickingTheSourceAlreadyShownKeepsTheList() {
        LocalContactActivity list = openList();
        ListView rows = list.findViewById(R.id.lv_contact_bak);
        list.findViewById(R.id.tv_src).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_phone).performClick();
        assertEquals(2, rows.getAdapter().getCount());
    }

    @Test
    public void uploadGoesToLoginThenToTheUploadScreenForAPaidUser() throws Exception {
        LocalContactActivity list = openList();
        chooseExport(list, 4);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(list).getNextStartedActivityForResult().intent.getComponent().getClassName());

        signInPaid();
        chooseExport(list, 4);
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        assertTrue(waitUntil(() -> (next[0] = shadowOf(list).getNextStartedActivityForResult()) != null));
        assertEquals(ExptToCloudContactActivity.class.getName(), next[0].intent.getComponent().getClassName());
        assertEquals(0, next[0].intent.getIntExtra("contact_data_src", -1));
        assertEquals(2, CustomApp.getInstance().getPersons().size());
        assertEquals("", CustomApp.getInstance().getSessionId());
    }

    @Test
    public void importsAContactFileChosenForTheImportScreen() throws Exception {
        ContactImptWayListActivity ways = Robolectric.buildActivity(ContactImptWayListActivity.class).setup().get();
        ((ListView) ways.findViewById(R.id.lv_ways)).performItemClick(null, 0, 0);
        Intent toImport = shadowOf(ways).getNextStartedActivityForResult().intent;
        ImptContactActivity screen = Robolectric.buildActivity(ImptContactActivity.class, toImport).setup().get();
        File csv = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "people.csv");
        Files.write(csv.toPath(), "Wang,13700137000,,wang@example.com,,,\n".getBytes("UTF-8"));
        screen.findViewById(R.id.btn_choose).performClick();
        Intent toChooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(toChooser, Activity.RESULT_OK, new Intent().putExtra("path", csv.getPath()));
        screen.findViewById(R.id.btn_import).performClick();
        assertTrue(waitUntil(() -> screen.imported));
        assertEquals(3, phoneContacts().size());

        // a scanned contact card opens the card screen
        ((ListView) ways.findViewById(R.id.lv_ways)).performItemClick(null, 3, 3);
        Intent toScanner = shadowOf(ways).getNextStartedActivityForResult().intent;
        String card = "{\"name\":\"Wang\",\"phones\":\"13700137000\"}";
        shadowOf(ways).receiveResult(toScanner, Activity.RESULT_OK, new Intent().putExtra("result", card));
        Intent toCard = shadowOf(ways).getNextStartedActivityForResult().intent;
        assertEquals(com.ralretor.backup.ui.activity.qr.QrContactDetailActivity.class.getName(),
                toCard.getComponent().getClassName());
        assertEquals(card, toCard.getStringExtra("contact_json"));
    }

    @Test
    public void managerCountsScansAndClearsContactsAndCalls() {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, "10086");
        call.put(CallLog.Calls.DATE, "1600000000000");
        call.put(CallLog.Calls.DURATION, "5");
        call.put(CallLog.Calls.TYPE, "1");
        RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        LocalContactMgrActivity opened = Robolectric.buildActivity(LocalContactMgrActivity.class).setup().get();
        opened.findViewById(R.id.ib_back).performClick();
        assertTrue(opened.isFinishing());   // nothing scans at open: back closes the manager

        LocalContactMgrActivity mgr = Robolectric.buildActivity(LocalContactMgrActivity.class).setup().get();
        TextView count = mgr.findViewById(R.id.tv_contact_count);
        assertTrue(waitUntil(() -> count.getText().toString().equals("2")));
        // back is refused while a scan runs
        mgr.findViewById(R.id.ll_rmv_dupl).performClick();
        mgr.findViewById(R.id.ib_back).performClick();
        assertFalse(mgr.isFinishing());
        assertTrue(waitUntil(() -> mgr.findViewById(R.id.ll_scan).getVisibility() != View.VISIBLE));

        mgr.findViewById(R.id.ll_clear_calllog).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertTrue(waitUntil(() -> CallLogManager.withActivity(mgr).getCallLogs().size() == 0));
        mgr.findViewById(R.id.ll_clear_contact).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertTrue(waitUntil(() -> phoneContacts().size() == 0));
    }
}
