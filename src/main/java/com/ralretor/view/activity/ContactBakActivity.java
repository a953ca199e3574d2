/*
 * Lists the device's contact names and exports every contact to a timestamped file on the SD card
 * as an Excel sheet, vCard, plain text or CSV. The export button checks the card and the name
 * list, then opens a format picker. Picking a format builds a non-cancelable progress dialog,
 * which also fixes maxValue from the name count, and starts a background thread running that
 * format's export method. Each export gives ContactPicker.export a listener whose onRead writes
 * one contact, posts its count to pbHandler, and closes the output when count reaches maxValue.
 * pbHandler moves the bar and percentage, and dismisses the dialog on completion or on a what-1
 * failure message.
 */
package com.ralretor.view.activity;

import a_vcard.android.syncml.pim.vcard.ContactStruct;
import a_vcard.android.syncml.pim.vcard.VCardComposer;
import a_vcard.android.syncml.pim.vcard.VCardException;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.csvreader.CsvWriter;
import com.ralretor.model.ContactPicker;
import com.ralretor.model.vo.ContactExportOpera;
import com.ralretor.model.vo.Person;
import com.ralretor.utils.DeviceUtil;
import com.ralretor.utils.FileUtil;
import app.util.DateFormatter;
import com.ralretor.view.adapter.ContactBakOperaAdapter;
import com.ralretor.view.adapter.ContactListAdapter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

/**
 * State here is shared between the UI thread and the export threads: fileName and maxValue are
 * written on one side and read on the other.
 */
public class ContactBakActivity extends Activity {

    private ImageButton ibBack;
    private ListView lvContact;
    private Button btnExport;
    private ContactListAdapter adapter;
    /**
     * Holds one Person per loaded name and backs the contact list; it is only built when names is
     * non-empty.
     */
    private ArrayList<Person> persons;
    /**
     * Loaded once in initLv; its size both guards the export button and becomes maxValue.
     */
    private ArrayList<String> names;

    /**
     * Rebuilt on each export click that passes the card and empty-list checks.
     */
    private Dialog dlgExportContact;
    private Dialog dlgProgressbar;
    private ProgressBar pb;
    private TextView tvTip;
    /**
     * Set by whichever export method is running, on its worker thread, and read by pbHandler for
     * the result toast; each export overwrites it.
     */
    private String fileName;
    /**
     * Total contact count, taken from names in buildDlgProgressbar. Every onRead compares count
     * against it to decide when to close the file, and pbHandler divides by it.
     */
    private int maxValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_bak);
        initView();
        // initView runs first but its click listener reads names, which initLv fills here before
        // any click can happen.
        initLv();
    }

    private void initView() {
        ibBack = (ImageButton) findViewById(R.id.ib_back);
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactBakActivity.this.finish();
            }
        });
        btnExport = (Button) findViewById(R.id.btn_export_contact);
        btnExport.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // check sd card
                if (!DeviceUtil.checkSDCard()) {
                    // Returns before any dialog opens, so nothing is written when the card check
                    // fails.
                    Toast.makeText(ContactBakActivity.this, R.string.check_sd_tip, 5000).show();
                    return;
                }
                // Refusing an empty list also keeps maxValue above zero, and pbHandler divides by
                // maxValue.
                if (names.size() == 0) {
                    Toast.makeText(ContactBakActivity.this, R.string.contact_not_exist, 5000).show();
                    return;
                }
                exportContact(names.size());
            }
        });
    }

    private void initLv() {
        lvContact = (ListView) findViewById(R.id.lv_contact_bak);
        // ContactPicker is taken via getInstance, and the same call is repeated in each export
        // method.
        ContactPicker contactPicker = ContactPicker.getInstance(this);
        names = contactPicker.pickAllContactNames();
        System.out.println("names.size()--->" + names.size());
        // With no names, no adapter is set and the list stays empty; the export button's own check
        // then blocks exporting.
        if (names.size() != 0) {
            persons = new ArrayList<Person>();
            for (String name : names) {
                persons.add(new Person(name));
            }
            adapter = new ContactListAdapter(this, persons);
            lvContact.setAdapter(adapter);
        } else {
            Toast.makeText(this, R.string.contact_not_exist, 5000).show();
        }
    }

    private void exportContact(int num) {
        buildDlgExportContact(num);
        dlgExportContact.show();
    }

    private void buildDlgExportContact(int num) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dlgView = inflater.inflate(R.layout.dlg_bak_opera, null);
        // The title is the export label, then a parenthesised part with the total label, the count
        // and the person label. For num 12, "12" sits directly before the person label.
        String title = getResources().getString(R.string.export_contact) + "(";
        title += getResources().getString(R.string.total) + " ";
        title += num + getResources().getString(R.string.person) + " ";
        title += ")";
        builder.setTitle(title);
        builder.setIcon(R.drawable.item_export);
        builder.setView(dlgView);
        ListView lv = (ListView) dlgView.findViewById(R.id.lv_dlg_bak_opera);
        ArrayList<ContactExportOpera> operas = new ArrayList<ContactExportOpera>();

        ContactExportOpera o_1 = new ContactExportOpera(R.drawable.file_xls,
                getResources().getString(R.string.export_contact_excel));
        ContactExportOpera o_2 = new ContactExportOpera(R.drawable.file_vcf,
                getResources().getString(R.string.export_contact_vfc));
        ContactExportOpera o_3 = new ContactExportOpera(R.drawable.file_txt,
                getResources().getString(R.string.export_contact_txt));
        ContactExportOpera o_4 = new ContactExportOpera(R.drawable.file_csv,
                getResources().getString(R.string.export_contact_csv));

        // The add order fixes the row positions that the click switch relies on: 0 Excel, 1 vCard,
        // 2 text, 3 CSV. Reordering here means reordering the cases.
        operas.add(o_1);
        operas.add(o_2);
        operas.add(o_3);
        operas.add(o_4);
        ContactBakOperaAdapter adapter = new ContactBakOperaAdapter(this, operas);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                case 0:
                    // export as excel type file
                    startExportExcel();
                    break;
                case 1:
                    // export as vcf type file
                    startExportVcf();
                    break;
                case 2:
                    // export as txt type file
                    startExportTxt();
                    break;
                case 3:
                    // export as csv type file
                    startExportCsv();
                    break;
                default:
                    break;
                }
                // The picker closes after any choice; by then the progress dialog is already
                // showing and the thread has started.
                dlgExportContact.dismiss();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dlgExportContact.dismiss();
            }
        });
        // Kept in the field so the item click listener and the cancel button can dismiss it.
        dlgExportContact = builder.create();
    }

    private void startExportExcel() {
        // Must run before the thread starts. It sets maxValue, pb and tvTip, which the export's
        // close check and pbHandler both read, and it creates a dialog, which belongs on the UI
        // thread.
        showDlg();
        // The file work runs off the UI thread; its only contact back is messages sent to
        // pbHandler.
        Thread readThread = new Thread(new Runnable() {

            @Override
            public void run() {
                exportExcel();
            }
        });
        readThread.start();
    }

    private void startExportTxt() {
        // Same order as the Excel path: dialog and maxValue first, then the writer thread.
        showDlg();
        Thread readThread = new Thread(new Runnable() {

            @Override
            public void run() {
                exportTxt();
            }
        });
        readThread.start();
    }

    private void startExportCsv() {
        // showDlg precedes the thread here too, because exportCsv's close check reads maxValue.
        showDlg();
        Thread readThread = new Thread(new Runnable() {

            @Override
            public void run() {
                exportCsv();
            }
        });
        readThread.start();
    }

    private void startExportVcf() {
        // The vCard export follows the same dialog-then-thread order as the other three formats.
        showDlg();
        Thread readThread = new Thread(new Runnable() {

            @Override
            public void run() {
                exportVcf();
            }
        });
        readThread.start();
    }

    private void exportExcel() {
        FileUtil fileUtil = new FileUtil();
        // The name is the contact label, the current time from DateFormatter, and the extension.
        // The file is placed two folder levels below the SD root, joined by fileUtil.separator.
        fileName = getResources().getString(R.string.contact) + DateFormatter.getCurrentTime() + ".xls";
        File file = fileUtil.createFileInSdCard("通讯备份" + fileUtil.separator
                + "联系人", fileName);

        StringBuffer datas = new StringBuffer();
        try {
            // createWorkbook opens the output for file, but no cell reaches disk until
            // workbook.write() runs.
            WritableWorkbook workbook = Workbook.createWorkbook(file);
            WritableSheet sheet = workbook.createSheet(getResources().getString(R.string.contact), 0);

            ContactPicker contactPicker = ContactPicker.getInstance(this);
            // onRead gets one contact's seven fields plus its count.
            contactPicker.export(new ContactPicker.ReadListener() {

                @Override
                public void onRead(String table_header_name, String table_header_mobile_phone,
                        String table_header_home_phone, String table_header_email, String table_header_address,
                        String table_header_organiz_company, String table_header_organiz_post, int count) {

                    String strName = "姓名";
                    String strPhone = "手机";
                    String strHomePhone = "宅电";
                    String strEmail = "Email";
                    String strAddress = "地址";
                    String strOrganizCompany = "工作单位";
                    String strOrganizPost = "职位";

                    // Label arguments are column, row, text. These header cells fill row 0 and are
                    // rewritten with the same text on every callback.
                    Label labelStrName = new Label(0, 0, strName);
                    Label labelStrPhoneNumber = new Label(1, 0, strPhone);
                    Label labelStrHomePhoneNumber = new Label(2, 0, strHomePhone);
                    Label labelStrEmail = new Label(3, 0, strEmail);
                    Label labelStrAddress = new Label(4, 0, strAddress);
                    Label labelStrOrganizCompany = new Label(5, 0, strOrganizCompany);
                    Label labelStrOrganizPost = new Label(6, 0, strOrganizPost);
                    try {
                        sheet.addCell(labelStrName);
                        sheet.addCell(labelStrPhoneNumber);
                        sheet.addCell(labelStrHomePhoneNumber);
                        sheet.addCell(labelStrEmail);
                        sheet.addCell(labelStrAddress);
                        sheet.addCell(labelStrOrganizCompany);
                        sheet.addCell(labelStrOrganizPost);

                        // Each contact's row index is its count, so the header in row 0 stays
                        // intact as long as count is never 0. The columns follow the header order.
                        Label labelName = new Label(0, count, table_header_name);
                        Label labelPhoneNumber = new Label(1, count, table_header_mobile_phone);
                        Label labelHomePhoneNumber = new Label(2, count, table_header_home_phone);
                        Label labelEmail = new Label(3, count, table_header_email);
                        Label labelAddress = new Label(4, count, table_header_address);
                        Label labelOrganizCompany = new Label(5, count, table_header_organiz_company);
                        Label labelOrganizPost = new Label(6, count, table_header_organiz_post);
                        sheet.addCell(labelName);
                        sheet.addCell(labelPhoneNumber);
                        sheet.addCell(labelHomePhoneNumber);
                        sheet.addCell(labelEmail);
                        sheet.addCell(labelAddress);
                        sheet.addCell(labelOrganizCompany);
                        sheet.addCell(labelOrganizPost);
                        // 交给handler处理进度条
                        Message msg = pbHandler.obtainMessage();
                        msg.arg1 = count;
                        pbHandler.sendMessage(msg);
                        // Only the callback whose count equals maxValue saves the sheet. write()
                        // must come before close(), since close ends the workbook.
                        if (count == maxValue) {
                            workbook.write();
                            workbook.close();
                        }
                    } catch (RowsExceededException e) {
                        e.printStackTrace();
                    } catch (WriteException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (IOException e1) {
            e1.printStackTrace();
            pbHandler.sendEmptyMessage(1);
        }
    }

    private void exportTxt() {
        FileUtil fileUtil = new FileUtil();
        fileName = getResources().getString(R.string.contact) + DateFormatter.getCurrentTime() + ".txt";
        File file = fileUtil.createFileInSdCard("通讯备份" + fileUtil.separator
                + "联系人", fileName);
        StringBuffer datas = new StringBuffer();
        try {
            // FileWriter encodes with the platform default charset.
            FileWriter fileWriter = new FileWriter(file);
            // bWriter and fw are final so the anonymous listener can use them across callbacks.
            final BufferedWriter bWriter = new BufferedWriter(fileWriter);
            final FileWriter fw = fileWriter;
            ContactPicker contactPicker = ContactPicker.getInstance(this);
            contactPicker.export(new ContactPicker.ReadListener() {

                @Override
                public void onRead(final String table_header_name, final String table_header_mobile_phone,
                        final String table_header_home_phone, final String table_header_email,
                        final String table_header_address, final String table_header_organiz_company,
                        final String table_header_organiz_post, int count) {

                    String strName = "姓名";
                    String strPhone = "手机";
                    String strHomePhone = "宅电";
                    String strEmail = "Email";
                    String strAddress = "地址";
                    String strOrganizCompany = "工作单位";
                    String strOrganizPost = "职位";
                    try {
                        // Each contact becomes seven lines of label, a full-width colon, a space
                        // and the value, then a dashed separator line. A null field is written as
                        // the text "null" by string concatenation.
                        bWriter.write(strName + "： " + table_header_name);
                        bWriter.newLine();
                        bWriter.write(strPhone + "： " + table_header_mobile_phone);
                        bWriter.newLine();
                        bWriter.write(strHomePhone + "： " + table_header_home_phone);
                        bWriter.newLine();
                        bWriter.write(strEmail + "： " + table_header_email);
                        bWriter.newLine();
                        bWriter.write(strAddress + "： " + table_header_address);
                        bWriter.newLine();
                        bWriter.write(strOrganizCompany + "： " + table_header_organiz_company);
                        bWriter.newLine();
                        bWriter.write(strOrganizPost + "： " + table_header_organiz_post);
                        bWriter.newLine();
                        bWriter.write("----------------------------------------------");
                        bWriter.newLine();
                        // 交给handler处理进度条
                        Message msg = pbHandler.obtainMessage();
                        msg.arg1 = count;
                        pbHandler.sendMessage(msg);
                        // Writes are buffered until the last contact. Closing bWriter also flushes
                        // and closes the FileWriter it wraps.
                        if (count == maxValue) {
                            bWriter.flush();
                            fw.flush();
                            bWriter.close();
                            fw.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (IOException e) {
            // Same failure path as the Excel export: what 1 makes pbHandler show the failure toast
            // and close the dialog.
            e.printStackTrace();
            pbHandler.sendEmptyMessage(1);
        }
    }

    private void exportCsv() {
        FileUtil fileUtil = new FileUtil();
        fileName = getResources().getString(R.string.contact) + DateFormatter.getCurrentTime() + ".csv";
        // CsvWriter opens this path string, so it must name the same file that createFileInSdCard
        // builds from the same folder and fileName.
        String filePath = fileUtil.getSdCardRoot() + "通讯备份" + File.separator
                + "联系人" + File.separator + fileName;
        File newFile = fileUtil.createFileInSdCard("通讯备份" + File.separator
                + "联系人", fileName);

        // Records are comma-separated and encoded as UTF-8.
        final CsvWriter writer = new CsvWriter(filePath, ',', Charset.forName("UTF-8"));

        try {
            ContactPicker contactPicker = ContactPicker.getInstance(this);
            contactPicker.export(new ContactPicker.ReadListener() {

                @Override
                public void onRead(String table_header_name, String table_header_mobile_phone,
                        String table_header_home_phone, String table_header_email, String table_header_address,
                        String table_header_organiz_company, String table_header_organiz_post, int count) {
                    // The field order matches the Excel columns. No header record is written.
                    String[] contactStrings = new String[] { table_header_name, table_header_mobile_phone,
                            table_header_home_phone, table_header_email, table_header_address,
                            table_header_organiz_company, table_header_organiz_post };
                    try {
                        // writeRecord emits the seven values as one record, separated by commas.
                        writer.writeRecord(contactStrings);
                        // 交给handler处理进度条
                        Message msg = pbHandler.obtainMessage();
                        msg.arg1 = count;
                        System.out.println("count--->" + count);
                        pbHandler.sendMessage(msg);
                        // flush then close on the final contact; records are buffered inside
                        // CsvWriter until then.
                        if (count == maxValue) {
                            writer.flush();
                            writer.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void exportVcf() {
        FileUtil fileUtil = new FileUtil();
        fileName = getResources().getString(R.string.contact) + DateFormatter.getCurrentTime() + ".vcf";
        File file = fileUtil.createFileInSdCard("通讯备份" + fileUtil.separator
                + "联系人", fileName);
        // One composer is reused for every contact.
        final VCardComposer composer = new VCardComposer();
        try {
            FileWriter fileWriter = new FileWriter(file);
            final BufferedWriter bWriter = new BufferedWriter(fileWriter);
            final FileWriter fw = fileWriter;
            ContactPicker contactPicker = ContactPicker.getInstance(this);
            contactPicker.export(new ContactPicker.ReadListener() {

                @Override
                public void onRead(final String table_header_name, final String table_header_mobile_phone,
                        final String table_header_home_phone, final String table_header_email,
                        final String table_header_address, final String table_header_organiz_company,
                        final String table_header_organiz_post, int count) {
                    // A new ContactStruct per callback keeps one contact's phones and methods out
                    // of the next card.
                    ContactStruct contactStruct = new ContactStruct();
                    // Each null field is skipped, so the card has no property for it instead of an
                    // empty one.
                    if (table_header_name != null) {
                        contactStruct.name = table_header_name;
                    }
                    // phone types: 2 = mobile, 1 = home
                    if (table_header_mobile_phone != null) {
                        contactStruct.addPhone(2, table_header_mobile_phone, null, true);
                    }
                    if (table_header_home_phone != null) {
                        contactStruct.addPhone(1, table_header_home_phone, null, true);
                    }
                    // contact method kinds: 1 = email, 2 = postal address
                    if (table_header_email != null) {
                        contactStruct.addContactmethod(1, 1,
                                table_header_email, null, true);
                    }
                    if (table_header_address != null) {
                        contactStruct.addContactmethod(2, 1,
                                table_header_address, null, true);
                    }
                    // The organization is added only when a company is present; the post is passed
                    // along with it and may be null.
                    if (table_header_organiz_company != null) {
                        contactStruct.addOrganization(4, table_header_organiz_company,
                                table_header_organiz_post, true);
                    }

                    try {
                        // createVCard returns the text of one card, which is written and followed
                        // by a line break, so cards follow one another in the file.
                        String createVCard = composer.createVCard(contactStruct, 2);
                        bWriter.write(createVCard);
                        bWriter.newLine();
                        // 交给handler处理进度条
                        Message msg = pbHandler.obtainMessage();
                        msg.arg1 = count;
                        pbHandler.sendMessage(msg);
                        // The last contact flushes and closes both writers; earlier cards stay
                        // buffered.
                        if (count == maxValue) {
                            bWriter.flush();
                            fw.flush();
                            bWriter.close();
                            fw.close();
                        }
                    } catch (VCardException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (IOException e) {
            // Failure is reported with what 1, as in the text and Excel paths.
            e.printStackTrace();
            pbHandler.sendEmptyMessage(1);
        }
    }

    /**
     * The progress dialog is rebuilt for every export, so pb, tvTip and maxValue always match the
     * current names list.
     */
    private void showDlg() {
        buildDlgProgressbar();
        dlgProgressbar.show();
    }

    private void buildDlgProgressbar() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dlgView = inflater.inflate(R.layout.dlg_progressbar, null);
        pb = (ProgressBar) dlgView.findViewById(R.id.pb);
        // Progressbar设置最大值为联系人数量
        maxValue = names.size();
        pb.setMax(maxValue);
        builder.setView(dlgView);
        tvTip = (TextView) dlgView.findViewById(R.id.tv_tip);
        dlgProgressbar = builder.create();
        // 设置dlg不能取消
        dlgProgressbar.setCancelable(false);
    }

    /**
     * The Handler is created during activity construction on the UI thread, so handleMessage runs
     * there and may touch pb, tvTip and toasts. The export threads only send messages.
     */
    private Handler pbHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            pb.setProgress(msg.arg1);
            // Integer percentage: count 3 of 8 gives 300 / 8 = 37%. A failure message carries arg1
            // 0 and shows 0%.
            tvTip.setText(msg.arg1 * 100 / maxValue + "%");
            // These are the only places the progress dialog is dismissed. If the last callback
            // never reports count == maxValue and no failure (what 1) comes, the dialog stays open.
            if (msg.arg1 == maxValue) {
                Toast.makeText(ContactBakActivity.this, "成功导出至文件:" + fileName, 5000).show();
                dlgProgressbar.dismiss();
            } else if (msg.what == 1) {
                Toast.makeText(ContactBakActivity.this, "导出失败:" + fileName, 5000).show();
                dlgProgressbar.dismiss();
            }
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Repeated events of a held menu key are consumed. The first press, and every other key,
        // go on to the normal dispatch.
        if (event.getRepeatCount() > 0) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
