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
import android.os.Environment;
import android.provider.CallLog;

import com.csvreader.CsvReader;
import com.csvreader.CsvWriter;
import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.cloud.calllog.CloudCalllogActivity;
import com.ralretor.backup.ui.activity.cloud.calllog.ExptToCloudCalllogActivity;
import com.ralretor.backup.ui.activity.cloud.calllog.InputCloudCalllogPwdActivity;
import com.ralretor.backup.ui.activity.local.calllog.LocalCalllogActivity;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.TreeSet;

import db.ExportUploader;
import devicedata.DeviceData;
import entity.CallLogEntry;
import jxl.Sheet;
import jxl.Workbook;

/** The call-log jobs through their screens, on the device stand-ins and the backup-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CustomApp.class)
public class CalllogJobsTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        DeviceData.register();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        grant(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        addCall("Li Lei, Jr.", "13800000001", "1700000000000", "65", CallLog.Calls.INCOMING_TYPE);
        addCall("", "10086", "1700000100000", "0", CallLog.Calls.MISSED_TYPE);
    }

    private void addCall(String name, String number, String date, String duration, int type) {
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.CACHED_NAME, name);
        v.put(CallLog.Calls.NUMBER, number);
        v.put(CallLog.Calls.DATE, date);
        v.put(CallLog.Calls.DURATION, duration);
        v.put(CallLog.Calls.TYPE, type);
        resolver.insert(CallLog.Calls.CONTENT_URI, v);
    }

    /** The call log as "name|number|date|duration|type" rows. */
    private TreeSet<String> callLog() {
        TreeSet<String> rows = new TreeSet<>();
        try (Cursor c = resolver.query(CallLog.Calls.CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndex("name")) + "|" + c.getString(c.getColumnIndex("number")) + "|"
                        + c.getString(c.getColumnIndex("date")) + "|" + c.getString(c.getColumnIndex("duration")) + "|"
                        + c.getString(c.getColumnIndex("type")));
            }
        }
        return rows;
    }

    /** Starts the call-log list, waits for it to show the calls, and opens the export sheet. */
    private LocalCalllogActivity openCalllogList() {
        LocalCalllogActivity list = Robolectric.buildActivity(LocalCalllogActivity.class).setup().get();
        waitUntil(() -> list.adapter != null);
        list.btn_export_calllog.performClick();
        return list;
    }

    /** Exports the calls to .xls, .txt and .csv (read back), then imports the CSV into an emptied call log. */
    @Test
    public void exportEachFormatThenImportTheCsv() throws Exception {
        TreeSet<String> before = callLog();
        LocalCalllogActivity list = openCalllogList();
        ExportUploader records = new ExportUploader(list);
        for (int format = 0; format < 3; format++) {
            if (format > 0) {
                list.btn_export_calllog.performClick();
            }
            pickSheetItem(format);
            int count = format + 1;
            waitUntil(() -> records.getRecords(2).size() == count);
        }
        ArrayList<CallLogEntry> files = records.getRecords(2);

        Sheet sheet = Workbook.getWorkbook(new File(files.get(0).getPath())).getSheet(0);
        assertTrue(files.get(0).getPath().endsWith(".xls"));
        assertEquals("类型", sheet.getCell(3, 0).getContents());
        TreeSet<String> rows = new TreeSet<>();
        for (int r = 1; r < sheet.getRows(); r++) {
            rows.add(sheet.getCell(0, r).getContents() + "|" + sheet.getCell(2, r).getContents() + "|" + sheet.getCell(3, r).getContents());
        }
        assertEquals(new TreeSet<>(java.util.Arrays.asList("10086|0|未接", "Li Lei, Jr.|65|拨入")), rows);

        String txt = new String(java.nio.file.Files.readAllBytes(new File(files.get(1).getPath()).toPath()), "UTF-8");
        assertTrue(txt, txt.contains("(13800000001)\n时间：2023-11-1") && txt.contains("65秒\n类型：拨入"));

        CsvReader reader = new CsvReader(files.get(2).getPath(), ',', Charset.forName("UTF-8"));
        TreeSet<String> csvRows = new TreeSet<>();
        while (reader.readRecord()) {
            csvRows.add(String.join("|", reader.getValues()));
        }
        reader.close();
        assertEquals(before, csvRows);

        resolver.delete(CallLog.Calls.CONTENT_URI, null, null);
        list.btn_impt.performClick();
        CalllogImptWayListActivity ways = Robolectric.buildActivity(CalllogImptWayListActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        ways.wayList.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult toImport = shadowOf(ways).getNextStartedActivityForResult();
        ImptCalllogActivity impt = Robolectric.buildActivity(ImptCalllogActivity.class, toImport.intent).setup().get();
        impt.chooseButton.performClick();
        Intent chooser = shadowOf(impt).getNextStartedActivityForResult().intent;
        shadowOf(impt).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("path", files.get(2).getPath()));
        impt.importButton.performClick();
        waitUntil(() -> impt.imported);
        assertEquals(before, callLog());
        impt.backButton.performClick();
        shadowOf(ways).receiveResult(toImport.intent, shadowOf(impt).getResultCode(), null);
        ways.backButton.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(ways).getResultCode());
    }

    /** A call-log backup record's CSV goes back into an emptied call log; clearing drops the records, not the file. */
    @Test
    public void importABackupRecordThenClearTheRecords() throws Exception {
        TreeSet<String> before = callLog();
        File dir = new File(Environment.getExternalStorageDirectory(), "通讯备份/通话记录");
        dir.mkdirs();
        File csv = new File(dir, "通话记录2024-01-02_10-00-00.csv");
        CsvWriter writer = new CsvWriter(csv.getPath(), ',', Charset.forName("UTF-8"));
        for (String row : before) {
            writer.writeRecord(row.split("\\|", -1));
        }
        writer.close();
        new ExportUploader(RuntimeEnvironment.getApplication()).add(new CallLogEntry(2, "2024-01-02_10-00-00", csv.getPath()));
        resolver.delete(CallLog.Calls.CONTENT_URI, null, null);

        CalllogRecsListActivity recs = Robolectric.buildActivity(CalllogRecsListActivity.class).setup().get();
        waitUntil(() -> recs.records.get(0).isFileExists());
        recs.recordAdapter.getView(0, null, recs.recordList).findViewById(R.id.btn_impt).performClick();
        waitUntil(() -> recs.resultChanged);
        assertEquals(before, callLog());

        recs.clearButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertEquals(0, new ExportUploader(recs).getRecords(2).size());
        assertTrue(csv.exists());
        recs.backButton.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(recs).getResultCode());
    }

    @Test
    public void uploadViewAndRestoreThroughTheCloud() {
        TreeSet<String> before = callLog();
        logInPaid("13900000101");

        LocalCalllogActivity list = openCalllogList();
        pickSheetItem(3);
        ExptToCloudCalllogActivity upload = Robolectric.buildActivity(ExptToCloudCalllogActivity.class,
                waitForStart(list).intent).setup().get();
        upload.pwdInput.setText("246810");
        upload.pwdConfirmInput.setText("246810");
        upload.startButton.performClick();
        waitUntil(upload::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());

        resolver.delete(CallLog.Calls.CONTENT_URI, null, null);
        CloudCalllogActivity cloud = Robolectric.buildActivity(CloudCalllogActivity.class).setup().get();
        ShadowActivity.IntentForResult toPwd = waitForStart(cloud);
        InputCloudCalllogPwdActivity pwd = Robolectric.buildActivity(InputCloudCalllogPwdActivity.class, toPwd.intent).setup().get();
        pwd.pwdInput.setText("135790");
        assertFalse(pwd.isFinishing());
        assertEquals(cloud.getString(R.string.calllog_pwd_input_err), ShadowToast.getTextOfLatestToast());
        pwd.pwdInput.setText("246810");
        assertEquals(Activity.RESULT_OK, shadowOf(pwd).getResultCode());
        shadowOf(cloud).receiveResult(toPwd.intent, Activity.RESULT_OK, shadowOf(pwd).getResultIntent());
        assertEquals(2, cloud.listView2.getAdapter().getCount());

        cloud.downloadButton.performClick();
        pickSheetItem(0);
        waitUntil(() -> callLog().size() == 2);
        assertEquals(before, callLog());
    }
}
