package com.ralretor.backup.ui.activity;

import static contacts.ContactTestSupport.addContact;
import static contacts.ContactTestSupport.finished;
import static contacts.ContactTestSupport.phoneContacts;
import static contacts.ContactTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.csvreader.CsvWriter;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ralretor.CustomApp;
import com.ralretor.backup.model.bean.po.Contact;
import com.ralretor.backup.ui.activity.local.contact.ContactEmptyListActivity;
import com.ralretor.backup.ui.activity.local.contact.ContactRmvDuplActivity;
import com.ralretor.backup.ui.activity.qr.QrContactDetailActivity;
import com.ralretor.ui.activity.R;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

import app.contact.ContactManager;
import app.dialog.ExportTaskManager;
import app.model5.ItemGroup;
import app.model5.NamePair;
import db.ExportUploader;
import devicedata.DeviceData;
import entity.CallLogEntry;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import serializer.CalllogSerializer;

/** The phone-side contact jobs through their screens, on the device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CustomApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactJobsTest {

    @Before
    public void setUp() {
        DeviceData.register();
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void detailShowsTheFieldsAndAQrCodeOfTheContact() throws Exception {
        addContact("Zhou", "13800138000", "zhou@example.com", "Acme", "Manager");
        String id = ContactManager.withContext(RuntimeEnvironment.getApplication()).loadContactList().get(0).getSecond();
        Intent intent = new Intent().putExtra("contact_id", id).putExtra("contact_data_src", 0);
        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().get();

        assertEquals("Zhou", ((TextView) detail.findViewById(R.id.tv_name)).getText().toString());
        ListView rows = detail.findViewById(R.id.lv_infos);
        assertEquals(4, rows.getAdapter().getCount());
        View email = row(rows, 1);
        assertEquals("邮箱", ((TextView) email.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("zhou@example.com", ((TextView) email.findViewById(R.id.tv_content)).getText().toString());
        assertEquals(View.GONE, email.findViewById(R.id.ib_call).getVisibility());
        row(rows, 0).findViewById(R.id.ib_call).performClick();
        assertEquals("tel:13800138000", shadowOf(detail).getNextStartedActivity().getData().toString().replace(" ", ""));

        Bitmap qr = ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.iv_qr)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        Contact scanned = new CalllogSerializer().parseContact(text);
        assertEquals("Zhou", scanned.getContactName());
        assertEquals("zhou@example.com", scanned.getContactEmails());
        assertEquals("Manager", scanned.getContactOrganizPosts());
    }

    @Test
    public void scannedContactCardIsSavedToThePhone() {
        String json = "{\"name\":\"Wang\",\"phones\":\"13700137000\",\"emails\":\"wang@example.com\","
                + "\"organiz\":\"Orbit\",\"organizPosts\":\"Clerk\"}";
        QrContactDetailActivity card = Robolectric.buildActivity(QrContactDetailActivity.class,
                new Intent().putExtra("contact_json", json)).setup().get();
        ListView rows = card.findViewById(R.id.lv_infos);
        assertEquals(View.GONE, row(rows, 1).findViewById(R.id.ib_sms).getVisibility());

        card.findViewById(R.id.btn_save).performClick();
        assertTrue(finished(card));
        assertEquals(Activity.RESULT_OK, shadowOf(card).getResultCode());
        Contact saved = phoneContacts().get(0);
        assertEquals("Wang", saved.getContactName());
        assertEquals("wang@example.com", saved.getContactEmails());
        // a card that is not a contact closes the screen without saving
        QrContactDetailActivity bad = Robolectric.buildActivity(QrContactDetailActivity.class,
                new Intent().putExtra("contact_json", "not json")).setup().get();
        assertTrue(bad.isFinishing());
    }

    @Test
    public void backupRecordsReimportCsvXlsAndXlsxThenAreCleared() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        File csv = new File(dir, "contact.csv");
        CsvWriter writer = new CsvWriter(csv.getPath(), ',', Charset.forName("UTF-8"));
        writer.writeRecord(new String[]{"Csv", "13800000001", "", "csv@example.com", "", "", ""});
        writer.close();
        File xls = new File(dir, "contact.xls");
        WritableWorkbook book = Workbook.createWorkbook(xls);
        WritableSheet sheet = book.createSheet("contact", 0);
        String[] header = {"姓名", "手机", "宅电", "Email", "地址", "工作单位", "职位"};
        String[] data = {"Xls", "13800000002", "", "xls@example.com", "", "Acme", "Clerk"};
        for (int i = 0; i < 7; i++) {
            sheet.addCell(new Label(i, 0, header[i]));
            sheet.addCell(new Label(i, 1, data[i]));
        }
        book.write();
        book.close();
        File xlsx = new File(dir, "contact.xlsx");
        try (XSSFWorkbook x = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(xlsx)) {
            XSSFSheet s = x.createSheet("contact");
            XSSFRow h = s.createRow(0);
            XSSFRow r = s.createRow(1);
            for (int i = 0; i < 7; i++) {
                h.createCell(i).setCellValue(header[i]);
                r.createCell(i).setCellValue(data[i].replace("Xls", "Xlsx").replace("0002", "0003"));
            }
            x.write(out);
        }
        ExportUploader store = new ExportUploader(RuntimeEnvironment.getApplication());
        store.upload(new CallLogEntry(0, "2026-01-01_10-00-00", csv.getPath()));
        store.upload(new CallLogEntry(0, "2026-01-02_10-00-00", xls.getPath()));
        store.upload(new CallLogEntry(0, "2026-01-03_10-00-00", xlsx.getPath()));

        ContactRecsListActivity records = Robolectric.buildActivity(ContactRecsListActivity.class).setup().get();
        ListView list = records.findViewById(R.id.lv_recs_contact);
        assertTrue(waitUntil(() -> records.records.get(0).canImport()));
        assertEquals("备份于:2026年01月03日", ((TextView) row(list, 0).findViewById(R.id.tv_time)).getText().toString());
        for (int i = 0; i < 3; i++) {
            final int expected = i + 1;
            row(list, 2 - i).findViewById(R.id.btn_impt).performClick();
            assertTrue(waitUntil(() -> phoneContacts().size() == expected && records.hasChanged));
        }
        ArrayList<Contact> imported = phoneContacts();
        assertEquals("Csv", imported.get(0).getContactName());
        assertEquals("Xls", imported.get(1).getContactName());
        assertEquals("Acme", imported.get(1).getContactOrganizs());
        assertEquals("Xlsx", imported.get(2).getContactName());

        records.findViewById(R.id.btn_clear).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertEquals(0, store.loadCallLogs(0).size());
        assertTrue(csv.exists());
        records.findViewById(R.id.ib_back).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(records).getResultCode());
    }

    @Test
    public void xlsxImportReadsPastABlankRowAndAMissingCellAndKeepsAnEightDigitNumber() throws Exception {
        File xlsx = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "gaps.xlsx");
        try (XSSFWorkbook x = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(xlsx)) {
            XSSFSheet s = x.createSheet("contact");
            s.createRow(0).createCell(0).setCellValue("姓名");
            XSSFRow wang = s.createRow(1);
            wang.createCell(0).setCellValue("Wang");
            wang.createCell(1).setCellValue(12345678d); // a numeric landline; the home cell is left out
            wang.createCell(3).setCellValue("wang@example.com");
            s.createRow(3).createCell(0).setCellValue("Zhao"); // row 2 is blank
            x.write(out);
        }
        Activity host = Robolectric.buildActivity(ContactRecsListActivity.class).setup().get();
        ExportTaskManager.getInstance(host).startImport(0, "", xlsx.getPath(), null);
        assertTrue(waitUntil(() -> phoneContacts().size() == 2));
        assertEquals("12345678", data(Phone.CONTENT_ITEM_TYPE));
        assertEquals("wang@example.com", data(Email.CONTENT_ITEM_TYPE));
    }

    /** The values of all data rows of one kind, joined by ";". */
    private static String data(String mimeType) {
        StringBuilder values = new StringBuilder();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Data.CONTENT_URI,
                new String[]{Data.DATA1}, Data.MIMETYPE + " = ?", new String[]{mimeType}, null)) {
            while (c.moveToNext()) {
                values.append(values.length() == 0 ? "" : ";").append(c.getString(0));
            }
        }
        return values.toString();
    }

    /** The contact list the manager screen's scan hands on (id, name, phones). */
    private static ArrayList<ItemGroup> scannedContacts() {
        ArrayList<ItemGroup> all = new ArrayList<>();
        for (NamePair ref : ContactManager.withContext(RuntimeEnvironment.getApplication()).loadContactList()) {
            ItemGroup g = new ItemGroup();
            g.setGroupId(Integer.parseInt(ref.getSecond()));
            g.setName(ref.getFirst());
            all.add(g);
        }
        return all;
    }

    @Test
    public void twoContactsOfOneNameAreMergedIntoOne() throws Exception {
        addContact("Li", "13800000011", "li@example.com", "Acme", "Clerk");
        addContact("Li", "13800000012", "li@example.com", null, null);
        CustomApp.getInstance().setDownloadTasks(scannedContacts());
        ArrayList<String> names = new ArrayList<>();
        names.add("Li");
        ContactRmvDuplActivity merge = Robolectric.buildActivity(ContactRmvDuplActivity.class,
                new Intent().putStringArrayListExtra("duplNames", names)).setup().get();

        merge.findViewById(R.id.btn_merge).performClick();
        assertTrue(finished(merge));
        assertEquals(Activity.RESULT_OK, shadowOf(merge).getResultCode());
        ArrayList<Contact> left = phoneContacts();
        assertEquals(1, left.size());
        assertEquals("13800000011;13800000012", left.get(0).getContactPhones());
        assertEquals("li@example.com", left.get(0).getContactEmails());
        assertEquals("Acme", left.get(0).getContactOrganizs());
    }

    @Test
    public void contactsMergedByIdAreKeptOnceEvenWithoutAName() throws Exception {
        addContact("", "13800000031", null, null, null);
        addContact("Wu", "13800000032", null, null, null);
        ArrayList<Integer> ids = new ArrayList<>();
        for (ItemGroup g : scannedContacts()) {
            ids.add(g.getGroupId());
        }
        CustomApp.getInstance().setDownloadTasks(scannedContacts());
        ContactRmvDuplActivity merge = Robolectric.buildActivity(ContactRmvDuplActivity.class,
                new Intent().putIntegerArrayListExtra("duplPhoneNumIds", ids)).setup().get();

        merge.findViewById(R.id.btn_merge).performClick();
        assertTrue(finished(merge));
        ArrayList<Contact> left = phoneContacts();
        assertEquals(2, left.size());
        assertEquals("13800000031", left.get(0).getContactPhones());
        assertEquals("Wu", left.get(1).getContactName());
    }

    @Test
    public void emptyContactsAreDeleted() throws Exception {
        addContact("", "13800000021", null, null, null);
        addContact("Kept", "13800000022", null, "Orbit", null);
        ArrayList<ItemGroup> empty = new ArrayList<>();
        for (ItemGroup g : scannedContacts()) {
            if (g.getName() == null || g.getName().length() == 0) {
                empty.add(g);
            }
        }
        CustomApp.getInstance().setUploadTasks(empty);
        ContactEmptyListActivity screen = Robolectric.buildActivity(ContactEmptyListActivity.class).setup().get();
        screen.findViewById(R.id.btn_del).performClick();
        assertTrue(finished(screen));
        ArrayList<Contact> left = phoneContacts();
        assertEquals(1, left.size());
        assertEquals("Kept", left.get(0).getContactName());
        assertEquals("Orbit", left.get(0).getContactOrganizs()); // a company without a title is still read
    }
}
