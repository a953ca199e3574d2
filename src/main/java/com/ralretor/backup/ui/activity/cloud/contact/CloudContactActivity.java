/*
 * Shows a user's cloud-stored contact backup in a sortable list and lets them select, delete,
 * import to the phone or export contacts to CSV, XLS, TXT or VCF files. Loading starts in initData
 * with a POST whose response either carries the contact list directly after a "start_with_" prefix
 * or a session id that sends the user to a password screen, which returns the list through the
 * application object. Selection state lives on each CloudContact's select flag and in
 * selectedCount, and export, delete and import all act on the contacts whose flag is set. Exports
 * run on a background thread that reports progress through handler messages 10001 and 10002 to the
 * ExportTask dialog created just before the thread starts.
 */
package com.ralretor.backup.ui.activity.cloud.contact;

import a_vcard.android.syncml.pim.vcard.ContactStruct;
import a_vcard.android.syncml.pim.vcard.VCardComposer;
import a_vcard.android.syncml.pim.vcard.VCardException;

import app.dialog.ActionSheet;
import app.dialog.ExportTask;
import app.dialog.LoadingDialog;
import app.dialog.TipDialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import permission.PermissionHelper;

import dialog.ConfirmDialog;

import com.csvreader.CsvWriter;
import com.ralretor.CustomApp;
import com.ralretor.backup.model.bean.po.Contact;
import com.ralretor.backup.model.bean.vo.cloud.CloudContact;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.view.sortlistview.SideBar;
import com.ralretor.ui.activity.R;

import androidx.annotation.NonNull;

import sorting.ContactComparator;
import sorting.PersonAdapter;
import sorting.PinyinConverter;

import callback.HttpCallback;
import app.backup.ContactResult;
import app.model6.KeyValue;
import serializer.CalllogSerializer;
import core.ImportCallback;
import session.UserSession;
import menu.MenuItem2;

import app.util.DateFormatter;
import app.util.FileUtil;
import app.util.PermissionUtil;
import app.util.ScreenUtils;
import app.contact.DelimitedStrings;
import app.crypto.DesCipher;
import app.parse.HttpHelper;
import app.parse.RequestBuilder2;
import app.parse.ResponseParser;
import contacts.importer.ContactImporter;
import toast.ToastUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import pub.devrel.easypermissions.AppSettingsDialog;

public class CloudContactActivity extends BaseGestureActivity implements PermissionHelper.PermissionCallback {
    private CloudContactActivity context;
    private ImageButton backButton;
    private TextView titleView;
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private SideBar sideBar;
    private TextView letterDialog;
    private Button downButton;
    private Button deleteButton;
    private RelativeLayout selectLayout;
    private TextView emptyText;
    private ImageView emptyImage;
    private FileUtil storageHelper;
    /**
     * The list shown by the adapter; it is replaced rather than mutated when a load, password
     * result or delete arrives, and the adapter is rebuilt each time.
     */
    private ArrayList<CloudContact> contacts;
    private PersonAdapter contactAdapter;
    private PinyinConverter pinyinHelper;
    private ContactComparator contactComparator;
    /**
     * Count of selected contacts as tracked by taps, long-press and the select-all button; it
     * drives the select button label and the count in the selection title.
     */
    private int selectedCount = 0;
    private RelativeLayout batchLayout;
    private ImageButton closeSelectButton;
    private TextView selectTitle;
    private Button selectButton;
    private ExportTask downloadTask;
    /**
     * Number of selected contacts at the moment an export started; each writer closes its file
     * when its running count reaches this value.
     */
    private int totalCount;
    /**
     * Directory and name of the file being exported; set by the start*Export methods before the
     * thread runs, and fileName is read again by the handler for the completion toast.
     */
    private String filePath;
    private String fileName;
    /**
     * Equal to passwordResultCode, so the request started with this code is matched by the
     * passwordResultCode branch of onActivityResult.
     */
    final int requestPasswordCode = 10001;
    final int requestPermissionCode = 10002;
    /**
     * Set once contacts have been imported to the phone; handleBack then reports RESULT_OK to the
     * caller.
     */
    private boolean hasResult = false;
    // 云端通讯录的密码
    String password;
    /**
     * settingsResultCode is also the request code given to AppSettingsDialog, so returning from
     * system settings lands in its branch of onActivityResult.
     */
    private final int passwordResultCode = 10001;
    private final int settingsResultCode = 10002;

    /**
     * Handles the load request from loadContacts; a null or empty body shows the empty views,
     * codes 0 and 117 both go to handlePasswordResult, code 116 shows a purchase prompt and any
     * other code shows the server message.
     */
    private HttpCallback loadCallback = new HttpCallback() {
        @Override
        public void onFinish() {
            if (isFinishing()) {
                return;
            }
            // The swipe layout is used only as a loading spinner, so it is switched off again once
            // the request ends, whether it succeeded or failed.
            refreshLayout.setRefreshing(false);
            refreshLayout.setEnabled(false);
        }

        @Override
        public void onSuccess(String response) {
            if (isFinishing()) {
                return;
            }
            if (response == null) {
                showEmptyViews();
                return;
            }
            if (response.length() == 0) {
                showEmptyViews();
                return;
            }
            ContactResult result = ResponseParser.parseContactResult(response);
            if (result.getCode() == 0) {
                handlePasswordResult(result);
            } else if (result.getCode() == 116) {
                // 用户尚未购买私有云服务，现在去购买？
                TipDialog.with(context).show("用户尚未购买私有云服务，现在去购买？");
            } else if (result.getCode() == 117) {
                handlePasswordResult(result);
            } else {
                ToastUtil.showText(context, result.getMessage());
            }
        }

        @Override
        public void onFailure(String errorMessage) {
            if (isFinishing()) {
                return;
            }
            ToastUtil.showText(context, errorMessage);
        }
    };

    /**
     * Passed to the contact importer in downloadSelected; a completed import flags that the caller
     * should receive RESULT_OK.
     */
    private ImportCallback deleteCallback = new ImportCallback() {
        @Override
        public void onImported() {
            hasResult = true;
        }
    };

    @Override

    public void onSwipeBack() {

        handleBack();

    }


    /**
     * Back, swipe-back and a cancelled permission all come here: in selection mode it only leaves
     * selection mode, otherwise it closes the screen.
     */
    private void handleBack() {
        // Leaving selection mode marks every contact selected again and hides the checkboxes, so
        // the download and delete paths used outside selection mode then cover the whole list.
        if (selectLayout.getVisibility() == View.VISIBLE) {
            for (CloudContact contact : contacts) {
                contact.setSelect(true);
                contact.setShowChk(false);
            }
            contactAdapter.notifyDataSetChanged();
            selectLayout.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        } else {
            if (hasResult) {
                setResult(RESULT_OK);
            }
            // Pending progress or completion messages from an export thread are dropped so they do
            // not touch the dialog after the activity finishes.
            handler.removeCallbacksAndMessages(null);
            finish();
        }
    }

    /**
     * Decides between the two shapes of the load payload: a "start_with_" prefix means the rest is
     * a serialized contact list ready to show, any other non-empty string is stored as the session
     * id and the password screen is opened to fetch the list.
     */
    private void handlePasswordResult(ContactResult result) {
        String data = result.getData();
        result.getExtra();
        result.getCode().intValue();
        result.getMessage();
        if (data == null) {
            showEmptyViews();
            return;
        }
        if (data.length() == 0) {
            showEmptyViews();
        } else {
            // For example data "start_with_X" leaves "X" for the serializer, and the resulting
            // list is sorted and shown by refreshList without asking for a password, so password
            // stays null.
            if (data.startsWith("start_with_")) {
                String subStr = data.substring("start_with_".length());
                CalllogSerializer helper = new CalllogSerializer();
                contacts = helper.deserialize(subStr);
                refreshList();
            } else {
                // The password screen's result comes back to onActivityResult, which reads the
                // contacts from the application object and keeps the entered password for later
                // uploads.
                Intent intent = new Intent(context, InputCloudContactPwdActivity.class);
                CustomApp.getInstance().setSessionId(data);
                startActivityForResult(intent, requestPasswordCode);
            }
        }
    }

    /**
     * Deletion is done by uploading the contacts that remain: every unselected contact is copied
     * into a Contact and serialized, while the selected names are gathered separately for the
     * upload call.
     */
    private void deleteSelected() {
        LoadingDialog.getInstance().showWithMessage(context, "正在删除联系人...", false);
        ArrayList<Contact> toWriteContacts = new ArrayList<>();
        ArrayList<String> uploadContacts = new ArrayList<String>();
        for (CloudContact contact : contacts) {
            if (!contact.isSelect()) {
                Contact c = new Contact();
                c.setContactName(contact.getContactName());
                c.setContactPhones(contact.getContactPhones());
                c.setContactHomePhones(contact.getContactHomePhones());
                c.setContactEmails(contact.getContactEmails());
                c.setContactAddresses(contact.getContactAddresses());
                c.setContactOrganizs(contact.getContactOrganizs());
                c.setContactOrganizPosts(contact.getContactOrganizPosts());
                toWriteContacts.add(c);
                continue;
            }
            uploadContacts.add(contact.getContactName());
        }
        CalllogSerializer helper = new CalllogSerializer();
        // The "start_with_" prefix matches what handlePasswordResult looks for when the list is
        // loaded again.
        String uploadCon = "start_with_" + helper.serialize(toWriteContacts);
        try {
            // When every contact was selected nothing remains, so an empty string is uploaded
            // instead of a prefixed empty list.
            if (toWriteContacts.size() == 0) {
                uploadCon = "";
            } else {
                // Only a list reached through the password screen has a password, and only then is
                // the payload encrypted and every "/" replaced with the literal text "u005C".
                if (password != null) {
                    uploadCon = DesCipher.encryptText(password, uploadCon);
                    uploadCon = uploadCon.replaceAll("/", "u005C");
                }
            }
            String entity = RequestBuilder2.buildUploadRequest(uploadCon);
            uploadContacts(entity, uploadContacts);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showText(context, "");
            LoadingDialog.getInstance().dismiss();
        }
    }

    /**
     * Counts the selected contacts and asks for confirmation before deleteSelected; with none
     * selected, or no list loaded, only a toast is shown.
     */
    private void showDeleteConfirm() {
        if (contacts == null) {
            ToastUtil.showRes(context, R.string.none_contact_selected);
            return;
        }
        int selectedCount = 0;
        for (CloudContact contact: contacts) {
            if (contact.isSelect()) {
                selectedCount++;
            }
        }
        if (selectedCount == 0) {
            ToastUtil.showRes(context, R.string.none_contact_selected);
            return;
        }
        String content = "";
        // The confirmation text is set only in selection mode; outside it the dialog shows an
        // empty message.
        if (selectLayout.getVisibility() == View.VISIBLE) {
            content = "确认删除选中的联系人备份数据？";
        } else {
            content = "";
        }
        new ConfirmDialog(context, R.style.dialog, content, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                deleteSelected();
            }
        }).setPositiveText("").setNegativeText("").show();
    }

    /**
     * Builds a five-item action sheet whose titles include the selected total; the order the items
     * are added fixes the indexes handled in the switch below.
     */
    private void showExportMenu(final int total) {
        ArrayList<MenuItem2> items = new ArrayList<>();
        items.add(new MenuItem2(R.drawable.ic_local_contacts, getResources().getString(R.string.download_phone_contact)));
        items.add(new MenuItem2(R.drawable.file_xls, getResources().getString(R.string.export_excel)));
        items.add(new MenuItem2(R.drawable.file_vcf, getResources().getString(R.string.export_vcf)));
        items.add(new MenuItem2(R.drawable.file_txt, getResources().getString(R.string.export_txt)));
        items.add(new MenuItem2(R.drawable.file_csv, getResources().getString(R.string.export_csv)));
        String title = getResources().getString(R.string.download_contact) + "(" + getResources().getString(R.string.total) + " "  + total + " " +  getResources().getString(R.string.person) + " )";
        ActionSheet actionSheet = ActionSheet.create(this);
        actionSheet.setItems(R.drawable.item_import, title, items);
        actionSheet.show();
        actionSheet.setActionSheetListener(new ActionSheet.ActionSheetListener() {
            @Override
            public void onItemClick(int index) {
                // Index 0 imports into the phone's contacts and needs the contacts permission,
                // while indexes 1 to 4 write files and first require external storage to be
                // available.
                switch (index) {
                    case 0:
                        checkStoragePermission();
                        break;
                    case 1:
                        if (!ScreenUtils.isSdCardAvailable()) {
                            ToastUtil.showRes(context, R.string.check_sd_tip);
                            return;
                        }
                        startXlsExport(total);
                        break;
                    case 2:
                        if (!ScreenUtils.isSdCardAvailable()) {
                            ToastUtil.showRes(context, R.string.check_sd_tip);
                            return;
                        }
                        startVcfExport(total);
                        break;
                    case 3:
                        if (!ScreenUtils.isSdCardAvailable()) {
                            ToastUtil.showRes(context, R.string.check_sd_tip);
                            return;
                        }
                        startTxtExport(total);
                        break;
                    case 4:
                        if (!ScreenUtils.isSdCardAvailable()) {
                            ToastUtil.showRes(context, R.string.check_sd_tip);
                            return;
                        }
                        startCsvExport(total);
                        break;
                }
            }
        });
    }

    /**
     * Despite its name this checks the contacts permissions; granted or pre-23 devices import
     * straight away, otherwise the request result arrives in onPermissionsGranted or
     * onPermissionsDenied.
     */
    private void checkStoragePermission() {
        // Below API 23 permissions are granted at install time, so no runtime check is needed.
        if (Build.VERSION.SDK_INT >= 23) {
            if (PermissionHelper.hasPermissions(this, PermissionUtil.CONTACTS_PERMISSIONS)) {
                downloadSelected();
            } else {
                requestWritePermission();
            }
        } else {
            downloadSelected();
        }
    }

    /**
     * Runs on the export thread and writes one CSV record per selected contact, with no header
     * row, in the column order name, phones, home phones, emails, addresses, companies, jobs.
     */
    private void writeCsv() {
        String filePathName = filePath + File.separator + fileName;
        storageHelper.getOrCreateFile(filePath, fileName);
        int downloaded = 0;

        // Comma delimiter and UTF-8 encoding are fixed here; the writer is opened once and reused
        // for every record.
        CsvWriter csvWriter = new CsvWriter(filePathName, ',', Charset.forName("UTF-8"));
        for (CloudContact contact: contacts) {
            if (contact.isSelect()) {
                String name = contact.getContactName();
                String phones = contact.getContactPhones();
                String homePhones = contact.getContactHomePhones();
                String emails = contact.getContactEmails();
                String addresses = contact.getContactAddresses();
                String companies = contact.getContactOrganizs();
                String jobs = contact.getContactOrganizPosts();
                downloaded++;

                String[] csvContent = {name, phones, homePhones, emails, addresses, companies, jobs};
                try {
                    csvWriter.writeRecord(csvContent);
                    Message msg = handler.obtainMessage();
                    msg.arg1 = downloaded;
                    msg.obj = name;
                    msg.what = 10001;
                    handler.sendMessage(msg);
                    // The file is flushed and closed inside the loop once the running count
                    // reaches totalCount; with 3 selected contacts that happens right after the
                    // third record.
                    if (downloaded == totalCount) {
                        csvWriter.flush();
                        csvWriter.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The completion message is sent after the loop whether or not a write failed, so the
        // success toast and dialog completion always follow.
        Message msg = handler.obtainMessage();
        msg.what = 10002;
        handler.sendMessage(msg);
    }

    /**
     * Runs on the export thread and writes the selected contacts into a single sheet of a new
     * workbook, one row per contact starting at row 1 under a header row 0.
     */
    private void writeXls() {
        File file = storageHelper.getOrCreateFile(filePath, fileName);
        int downloaded = 0;
        try {
            WritableWorkbook book = Workbook.createWorkbook(file);
            // The sheet is named from a string resource and placed at index 0.
            WritableSheet sheet = book.createSheet(getResources().getString(R.string.contact), 0);
            for (CloudContact contact: contacts) {
                if (contact.isSelect()) {
                    String name = contact.getContactName();
                    String phones = contact.getContactPhones();
                    String homePhones = contact.getContactHomePhones();
                    String emails = contact.getContactEmails();
                    String addresses = contact.getContactAddresses();
                    String companies = contact.getContactOrganizs();
                    String jobs = contact.getContactOrganizPosts();
                    downloaded++;
                    // The seven header cells are rebuilt and added again for every contact, always
                    // at row 0, so the header stays in place however many rows follow.
                    Label nameLabel = new Label(0, 0, "姓名");
                    Label phoneLabel = new Label(1, 0, "手机");
                    Label emailLabel = new Label(2, 0, "宅电");
                    Label homePhoneLabel = new Label(3, 0, "Email");
                    Label addressLabel = new Label(4, 0, "地址");
                    Label companyLabel = new Label(5, 0, "工作单位");
                    Label jobLabel = new Label(6, 0, "职位");
                    try {
                        sheet.addCell(nameLabel);
                        sheet.addCell(phoneLabel);
                        sheet.addCell(emailLabel);
                        sheet.addCell(homePhoneLabel);
                        sheet.addCell(addressLabel);
                        sheet.addCell(companyLabel);
                        sheet.addCell(jobLabel);

                        // downloaded has already been incremented, so the first selected contact
                        // lands in row 1 and the nth in row n, directly under the header.
                        Label nameCell = new Label(0, downloaded, name);
                        Label mobile = new Label(1, downloaded, phones);
                        Label home = new Label(2, downloaded, homePhones);
                        Label email = new Label(3, downloaded, emails);
                        Label address = new Label(4, downloaded, addresses);
                        Label company = new Label(5, downloaded, companies);
                        Label job = new Label(6, downloaded, jobs);

                        sheet.addCell(nameCell);
                        sheet.addCell(mobile);
                        sheet.addCell(home);
                        sheet.addCell(email);
                        sheet.addCell(address);
                        sheet.addCell(company);
                        sheet.addCell(job);

                        Message msg = handler.obtainMessage();
                        msg.arg1 = downloaded;
                        msg.obj = name;
                        msg.what = 10001;
                        handler.sendMessage(msg);
                        // The workbook is only written to disk by write(), so cells added after
                        // this point would not be saved; closing happens once the last selected
                        // contact is in.
                        if (downloaded == totalCount) {
                            book.write();
                            book.close();
                        }
                    } catch (RowsExceededException e) {
                        e.printStackTrace();
                    } catch (WriteException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Sent even when creating the workbook failed, so the dialog is always closed out.
        Message msg = handler.obtainMessage();
        msg.what = 10002;
        handler.sendMessage(msg);
    }

    /**
     * Runs on the export thread and writes each selected contact as seven labelled lines followed
     * by a dashed separator line.
     */
    private void writeTxt() {
        File file = storageHelper.getOrCreateFile(filePath, fileName);
        int downloaded = 0;
        try {
            FileWriter fileWriter = new FileWriter(file);
            BufferedWriter writer = new BufferedWriter(fileWriter);
            for (CloudContact contact: contacts) {
                if (contact.isSelect()) {
                    String name = contact.getContactName();
                    String phones = contact.getContactPhones();
                    String homePhones = contact.getContactHomePhones();
                    String emails = contact.getContactEmails();
                    String addresses = contact.getContactAddresses();
                    String companies = contact.getContactOrganizs();
                    String jobs = contact.getContactOrganizPosts();
                    downloaded++;
                    try {
                        // Each label is followed by a full-width colon and a space, then the raw
                        // field value.
                        writer.write("姓名： " + name);
                        writer.newLine();
                        writer.write("手机： " + phones);
                        writer.newLine();
                        writer.write("宅电： " + homePhones);
                        writer.newLine();
                        writer.write("Email： " + emails);
                        writer.newLine();
                        writer.write("地址： " + addresses);
                        writer.newLine();
                        writer.write("工作单位： " + companies);
                        writer.newLine();
                        writer.write("职位： " + jobs);
                        writer.newLine();
                        writer.write("----------------------------------------------");
                        writer.newLine();
                        try {
                            Message msg = handler.obtainMessage();
                            msg.arg1 = downloaded;
                            msg.obj = name;
                            msg.what = 10001;
                            handler.sendMessage(msg);

                            // Both the buffered writer and the underlying FileWriter are flushed
                            // and closed after the last selected contact, reached when downloaded
                            // equals totalCount.
                            if (downloaded == totalCount) {
                                writer.flush();
                                fileWriter.flush();
                                writer.close();
                                fileWriter.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Message msg = handler.obtainMessage();
        msg.what = 10002;
        handler.sendMessage(msg);
    }

    /**
     * Runs on the export thread and turns each selected contact into a vCard through ContactStruct
     * and VCardComposer, appending one card plus a newline per contact.
     */
    private void writeVcf() {
        File file = storageHelper.getOrCreateFile(filePath, fileName);
        int downloaded = 0;
        ContactStruct contact = null;
        VCardComposer composer = new VCardComposer();

        try {
            FileWriter fileWriter = new FileWriter(file);
            BufferedWriter writer = new BufferedWriter(fileWriter);
            for (CloudContact info: contacts) {
                if (info.isSelect()) {
                    String name = info.getContactName();
                    String phones = info.getContactPhones();
                    String homePhones = info.getContactHomePhones();
                    String emails = info.getContactEmails();
                    String addresses = info.getContactAddresses();
                    String companies = info.getContactOrganizs();
                    String jobs = info.getContactOrganizPosts();
                    downloaded++;

                    // A fresh ContactStruct is built for every contact so phones and organizations
                    // from one card never carry over to the next.
                    contact = new ContactStruct();
                    if (name != null) {
                        contact.name = name;
                    }
                    // Multi-valued fields are stored as delimited strings and split into lists; a
                    // null list or null entry is skipped, and mobile phones are added with type 2
                    // while home phones use type 1.
                    ArrayList<String> phoneLabels = DelimitedStrings.splitToList(phones);
                    if (phoneLabels != null) {
                        for (String number: phoneLabels) {
                            if (number != null) {
                                contact.addPhone(2, number, null, true);
                            }
                        }
                    }

                    // The list variable is reused for the home phones, which are added in the same
                    // way with the other type value.
                    phoneLabels = DelimitedStrings.splitToList(homePhones);
                    if (phoneLabels != null) {
                        for (String number: phoneLabels) {
                            if (number != null) {
                                contact.addPhone(1, number, null, true);
                            }
                        }
                    }

                    ArrayList<String> labels = DelimitedStrings.splitToList(emails);
                    if (labels != null) {
                        for (String sEmail: labels) {
                            if (sEmail != null) {
                                contact.addContactmethod(1, 1, sEmail, null, true);
                            }
                        }
                    }

                    labels = DelimitedStrings.splitToList(addresses);
                    if (labels != null) {
                        for (String sAddress: labels) {
                            if (sAddress != null) {
                                contact.addContactmethod(2, 1, sAddress, null, true);
                            }
                        }
                    }

                    // Companies and job titles are split separately and paired by position.
                    labels = DelimitedStrings.splitToList(companies);
                    ArrayList<String> jobLabels = DelimitedStrings.splitToList(jobs);
                    if (labels != null) {
                        try {
                            for (int i = 0; i < labels.size(); i++) {
                                // If there are two companies but one job title, the first company
                                // gets that title and the second gets null, because the index
                                // check stops at the end of the job list.
                                contact.addOrganization(4, labels.get(i), jobLabels != null && i < jobLabels.size() ? jobLabels.get(i) : null, true);
                            }
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        // The second argument selects the vCard version the composer writes; a
                        // VCardException skips this contact's card but the loop goes on.
                        String vCard = composer.createVCard(contact, 2);
                        writer.write(vCard);
                        writer.newLine();
                        Message msg = handler.obtainMessage();
                        msg.arg1 = downloaded;
                        msg.obj = name;
                        msg.what = 10001;
                        handler.sendMessage(msg);

                        // Closing happens once the count reaches totalCount, after the last card
                        // has been written.
                        if (downloaded == totalCount) {
                            writer.flush();
                            fileWriter.flush();
                            writer.close();
                            fileWriter.close();
                        }
                    } catch (VCardException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Message msg = handler.obtainMessage();
        msg.what = 10002;
        handler.sendMessage(msg);
    }

    private void initViews() {
        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.srl_loading);
        backButton = (ImageButton)findViewById(R.id.ib_back);
        titleView = (TextView)findViewById(R.id.tv_title);
        listView = (ListView)findViewById(R.id.lv_contact);
        downButton = (Button)findViewById(R.id.btn_down);
        deleteButton = (Button)findViewById(R.id.btn_del);
        batchLayout = (RelativeLayout)findViewById(R.id.rl_contact_bak_batch);
        sideBar = (SideBar)findViewById(R.id.sidebar);
        letterDialog = (TextView)findViewById(R.id.dialog);
        emptyImage = (ImageView)findViewById(R.id.iv_empty);
        emptyText = (TextView)findViewById(R.id.tv_empty);
        selectLayout = (RelativeLayout)findViewById(R.id.rl_sel);
        closeSelectButton = (ImageButton)findViewById(R.id.ib_close);
        selectTitle = (TextView)findViewById(R.id.tv_sel_title);
        selectButton = (Button)findViewById(R.id.btn_sel);
    }

    /**
     * Opens the detail screen for the tapped contact, passing it as a Serializable extra under
     * "cloud_contact_detail"; with an expired session only a tip is shown.
     */
    private void openDetail(int position) {
        if (UserSession.getInstance().isValid()) {
            Intent intent = new Intent(this, CloudContactDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("cloud_contact_detail", contacts.get(position));
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            TipDialog.with(context).show(getResources().getString(R.string.out_time_tip));
        }
    }

    private void hideEmptyViews() {
        emptyImage.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
    }

    /**
     * Collects the selected contacts and hands them to the importer, which writes them into the
     * phone's contacts and fires deleteCallback on completion.
     */
    private void downloadSelected() {
        ArrayList<CloudContact> selected = new ArrayList<>();
        for (CloudContact contact : contacts) {
            if (contact.isSelect()) {
                selected.add(contact);
            }
        }
        if (selected.size() == 0) {
            ToastUtil.showRes(context, R.string.none_contact_selected);
        } else {
            ContactImporter.withActivity(context).setCallback(deleteCallback).importCloud(selected);
        }
    }

    /**
     * Starts with an empty list and adapter so the view has something to bind before the network
     * load from loadContacts fills it in.
     */
    private void initData() {
        hasResult = false;
        pinyinHelper = PinyinConverter.getInstance();
        contactComparator = new ContactComparator();
        contacts = new ArrayList<>();
        contactAdapter = new PersonAdapter(this, contacts);
        // The list is still empty here, so this sets selectedCount to 0 until refreshList sets it
        // to the loaded size.
        selectedCount = contacts.size();
        listView.setAdapter(contactAdapter);
        loadContacts();
    }

    /**
     * Binds views and listeners and hides the selection bar, delete button, batch bar, side index
     * and empty views until data arrives.
     */
    private void initUi() {
        toolbarHelper.titleBar(R.id.toolbar).init();
        initViews();
        bindListeners();
        titleView.setText("");
        deleteButton.setVisibility(View.GONE);
        selectLayout.setVisibility(View.GONE);
        batchLayout.setVisibility(View.GONE);
        sideBar.setTextView(letterDialog);
        sideBar.setVisibility(View.GONE);
        hideEmptyViews();

        // Ripple backgrounds are applied only on SDK 21 and later.
        if (CustomApp.getInstance().getSdkVersion() >= 21) {
            listView.setSelector(R.drawable.ripple_bg_white);
            downButton.setBackgroundResource(R.drawable.ripple_bg);
            deleteButton.setBackgroundResource(R.drawable.ripple_bg);
        }
        // Pull-to-refresh is disabled; the layout is driven only programmatically by loadContacts
        // and loadCallback.
        refreshLayout.setEnabled(false);
        refreshLayout.setColorSchemeResources(R.color.blue);
    }

    /**
     * Returns true for an empty list, since the loop never runs.
     */
    private boolean isAllSelected() {
        for (CloudContact contact: contacts) {
            if (!contact.isSelect()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Flips the tapped contact's flag and adjusts selectedCount to match; when the count reaches
     * the list size the select button switches to its deselect-all label "取消".
     */
    private void toggleSelect(int position) {
        if (contacts.get(position).isSelect()) {
            contacts.get(position).setSelect(false);
            selectedCount--;
        } else {
            contacts.get(position).setSelect(true);
            selectedCount++;
        }
        contactAdapter.notifyDataSetChanged();
        // For example, with 5 contacts and 4 selected, selecting the last one makes the count 5
        // and the button shows "取消"; deselecting any returns it to "全选".
        if (selectedCount == contacts.size()) {
            selectButton.setText("取消");

        } else {
            selectButton.setText("全选");
        }
        updateSelectCountText();
    }

    /**
     * Uses request code 10004 with the contacts permissions, with the rationale text shown if the
     * system asks for one.
     */
    private void requestWritePermission() {
        PermissionHelper.requestPermissions(this, "该功能正常运行需要获取手机通讯录读写权限", 10004, PermissionUtil.CONTACTS_PERMISSIONS);
    }

    /**
     * Posts the remaining-contact payload to the upload endpoint; on success the deleted contacts
     * are removed locally and selection mode is left.
     */
    private void uploadContacts(String entity, final ArrayList<String> names) {
        HttpHelper.postJson(this, api.ApiUrls.baseUrl + "/ContactBackuper_V2/10073.do", entity, new HttpCallback() {
            @Override
            public void onFinish() {
                if (isFinishing()) {
                    return;
                }
                LoadingDialog.getInstance().dismiss();
            }

            @Override
            public void onSuccess(String response) {
                if (isFinishing()) {
                    return;
                }
                if (response == null) {
                    return;
                }
                KeyValue keyValue = ResponseParser.parseOperationResult(response);
                // Result code 0 means the upload was accepted; any other code shows the server's
                // message and leaves the list unchanged.
                if (keyValue.getCode() == 0) {
                    ToastUtil.showText(context, "");
                    // Kept contacts are those not selected for deletion; each is marked selected
                    // with its checkbox hidden, matching the state outside selection mode.
                    ArrayList<CloudContact> contactsToKeep = new ArrayList<>();
                    for (CloudContact info: contacts) {
                        if (!info.isSelect()) {
                            info.setSelect(true);
                            info.setShowChk(false);
                            contactsToKeep.add(info);
                        }
                    }
                    selectLayout.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                    // No new sort is needed because removing entries from an already sorted list
                    // keeps the remaining order; only the sort letters are recomputed before the
                    // adapter is rebuilt.
                    contacts = contactsToKeep;
                    for (CloudContact user : contacts) {
                        String pinyin = pinyinHelper.toPinyin(user.getContactName());
                        String sortString = pinyin.substring(0, 1).toUpperCase();
                        if (sortString.matches("[A-Z]")) {
                            user.setSortLetters(sortString.toUpperCase());
                        } else {
                            user.setSortLetters("#");
                        }
                    }
                    // A new adapter is created because contacts now points to a different list
                    // than the old adapter held.
                    contactAdapter = new PersonAdapter(context, contacts);
                    listView.setAdapter(contactAdapter);
                } else {
                    ToastUtil.showText(context, keyValue.getMessage());
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                if (isFinishing()) {
                    return;
                }
                ToastUtil.showText(context, errorMessage);
            }
        });
    }

    /**
     * Shows the spinner and posts the load request; every outcome arrives in loadCallback.
     */
    private void loadContacts() {
        refreshLayout.setRefreshing(true);
        String entity = RequestBuilder2.buildLoadRequest();
        HttpHelper.postJson(this, api.ApiUrls.baseUrl + "/ContactBackuper_V2/10074.do", entity, loadCallback);
    }

    /**
     * Leaves selection mode and resets every contact to selected with hidden checkboxes; null
     * checks allow this to run before any list has loaded.
     */
    private void cancelSelect() {
        selectLayout.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        selectButton.setText("全选");
        if (contacts != null) {
            for (CloudContact contact : contacts) {
                contact.setSelect(true);
                contact.setShowChk(false);
            }
        }
        if (contactAdapter != null) {
            contactAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Gives each contact an index letter from its pinyin, sorts the list with ContactComparator
     * and rebinds a new adapter, treating every loaded contact as selected.
     */
    private void refreshList() {
        for (CloudContact user: contacts) {
            String pinyin = pinyinHelper.toPinyin(user.getContactName());
            // substring(0, 1) needs a non-empty pinyin string; a name whose pinyin starts with "z"
            // gets "Z", while one starting with a digit or symbol fails the [A-Z] check and gets
            // "#".
            String sortString = pinyin.substring(0, 1).toUpperCase();
            if (sortString.matches("[A-Z]")) {
                user.setSortLetters(sortString.toUpperCase());
            } else {
                user.setSortLetters("#");
            }
        }
        Collections.sort(contacts, contactComparator);
        contactAdapter = new PersonAdapter(context, contacts);
        // Matches the start state where all contacts count as selected, so the select button logic
        // starts from a full count.
        selectedCount = contacts.size();
        listView.setAdapter(contactAdapter);
        // The batch bar with the download button appears only when at least one contact loaded;
        // the side index is shown either way.
        if (selectedCount > 0) {
            batchLayout.setVisibility(View.VISIBLE);
        }
        sideBar.setVisibility(View.VISIBLE);
    }

    /**
     * Wires every click and touch handler; most of them branch on whether the selection bar is
     * visible, which serves as the selection-mode flag.
     */
    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In selection mode a tap toggles the contact's checkbox; otherwise it opens the
                // detail screen.
                if (selectLayout.getVisibility() == View.VISIBLE) {
                    toggleSelect(position);
                } else {
                    openDetail(position);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press toggles selection mode: leaving it restores all contacts to
                // selected, entering it clears every flag, shows checkboxes and selects only the
                // pressed contact.
                if (selectLayout.getVisibility() == View.VISIBLE) {
                    for (CloudContact info : contacts) {
                        info.setSelect(true);
                        info.setShowChk(false);
                    }
                    contactAdapter.notifyDataSetChanged();
                    selectLayout.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                } else {
                    for (CloudContact info: contacts) {
                        info.setSelect(false);
                        info.setShowChk(true);
                    }
                    // The pressed contact starts out selected, which is why selectedCount is set
                    // to 1 below.
                    contacts.get(position).setSelect(true);
                    contactAdapter.notifyDataSetChanged();
                    selectLayout.setVisibility(View.VISIBLE);
                    selectedCount = 1;
                    updateSelectCountText();
                    selectButton.setText("全选");
                    deleteButton.setVisibility(View.VISIBLE);
                }
                return true;
            }
        });
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contacts == null || contactAdapter == null) {
                    return;
                }
                // The button's own text serves as its state: "全选" selects all and switches to
                // "取消", "取消" clears all and switches back; any other text changes nothing but
                // still refreshes the view.
                if (selectButton.getText().toString().equals("全选")) {
                    for (CloudContact contact : contacts) {
                        contact.setSelect(true);
                    }
                    selectedCount = contacts.size();
                    selectButton.setText("取消");
                } else if (selectButton.getText().toString().equals("取消")) {
                    for (CloudContact contact : contacts) {
                        contact.setSelect(false);
                    }
                    selectedCount = 0;
                    selectButton.setText("全选");
                }
                contactAdapter.notifyDataSetChanged();
                updateSelectCountText();
            }
        });
        downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exporting requires a valid session; otherwise a timeout tip is shown.
                if (UserSession.getInstance().isValid()) {
                    checkAndExport();
                } else {
                    TipDialog.with(context).show(getResources().getString(R.string.out_time_tip));
                }
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteConfirm();
            }
        });
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // The adapter returns -1 when no contact has that letter, in which case the list
                // is not scrolled.
                int position = contactAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    listView.setSelection(position);
                }
            }
        });
        closeSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancelSelect hides the same bar again and also resets the flags and the delete
                // button.
                selectLayout.setVisibility(View.GONE);
                cancelSelect();
            }
        });
    }

    /**
     * The empty strings only force string conversion, so the title shows the bare count.
     */
    private void updateSelectCountText() {
        selectTitle.setText("" + selectedCount + "");
    }

    private void showEmptyViews() {
        emptyImage.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.VISIBLE);
    }

    /**
     * Creates and shows the progress dialog before the writer thread starts, because the handler
     * updates downloadTask and the writers compare against totalCount.
     */
    private void prepareExportFile(final int contactsCount, int mode) {
        this.totalCount = contactsCount;
        downloadTask = ExportTask.create(this);
        downloadTask.init(totalCount, filePath + File.separator + fileName, mode, null);
        downloadTask.show();
    }

    /**
     * Counts selected contacts and opens the export menu with that total; with no list, an empty
     * list or nothing selected only a toast is shown.
     */
    private void checkAndExport() {
        if (contacts == null) {
            ToastUtil.showRes(context, R.string.none_contact_selected);
            return;
        }
        if (contacts.size() == 0) {
            ToastUtil.showRes(context, R.string.none_contact_selected);
            return;
        }
        int total = 0;
        for (CloudContact contact: contacts) {
            if (contact.isSelect()) {
                total++;
            }
        }
        if (total == 0) {
            ToastUtil.showRes(context, R.string.none_contact_selected);
        } else {
            showExportMenu(total);
        }
    }

    /**
     * Each start*Export method builds a name from the cloud contact string, the current date-time
     * and the extension, places it in the same backup folder under the storage root, shows the
     * dialog and then writes on a new thread.
     */
    private void startCsvExport(int size) {
        String nowDateTime = DateFormatter.getNowDateTime();
        fileName = getResources().getString(R.string.cloud_contact) + nowDateTime + ".csv";
        filePath = storageHelper.getRootPath() + "通讯备份" + File.separator + "联系人";
        prepareExportFile(size, 0);
        // File writing runs off the main thread; progress reaches the UI only through handler
        // messages.
        new Thread(new Runnable() {
            @Override
            public void run() {
                writeCsv();
            }
        }).start();
    }

    private void startXlsExport(int size) {
        String nowDateTime = DateFormatter.getNowDateTime();
        fileName = getResources().getString(R.string.cloud_contact) + nowDateTime + ".xls";
        filePath = storageHelper.getRootPath() + "通讯备份" + File.separator + "联系人";
        prepareExportFile(size, 0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                writeXls();
            }
        }).start();
    }

    private void startTxtExport(int size) {
        String nowDateTime = DateFormatter.getNowDateTime();
        fileName = getResources().getString(R.string.cloud_contact) + nowDateTime + ".txt";
        filePath = storageHelper.getRootPath() + "通讯备份" + File.separator + "联系人";
        prepareExportFile(size, 0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                writeTxt();
            }
        }).start();
    }

    private void startVcfExport(int size) {
        String nowDateTime = DateFormatter.getNowDateTime();
        fileName = getResources().getString(R.string.cloud_contact) + nowDateTime + ".vcf";
        filePath = storageHelper.getRootPath() + "通讯备份" + File.separator + "联系人";
        prepareExportFile(size, 0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                writeVcf();
            }
        }).start();
    }

    /**
     * Created on the main thread with the activity, so its messages are handled on the main thread
     * even when sent from export threads.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 10001 carries the running count in arg1 and the contact name in obj; a null name is
            // shown as an empty string.
            if (msg.what == 10001) {
                String obj = (String)msg.obj;
                if (obj == null) {
                    obj = "";
                }
                downloadTask.updateProgress(msg.arg1, obj);
            } else if (msg.what == 10002) {
                ToastUtil.showText(context, "成功导出至文件:" + fileName);
                downloadTask.complete();
            }
        }
    };

    /**
     * storageHelper and context must be set before initUi and initData, and initUi must bind the
     * views before initData uses listView and refreshLayout to start loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_contact_list);

        storageHelper = new FileUtil();
        context = this;
        initUi();
        initData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed password entry closes the screen, since no contact list can be
        // shown without it.
        if (requestCode == passwordResultCode) {
            if (resultCode == RESULT_OK) {
                // 搜索到云端的联系人
                contacts = CustomApp.getInstance().getCloudContacts();
                // The entered password is kept so that deleteSelected encrypts the remaining list
                // before uploading.
                password = data.getStringExtra("data_pwd");
                refreshList();
            } else {
                finish();
            }
        } else if (requestCode == settingsResultCode) {
            if (PermissionUtil.hasContactsPermission(this)) {
                downloadSelected();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionCancel() {
        handleBack();
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // The import starts only when READ_CONTACTS is among the granted permissions.
        if (perms != null && perms.contains("android.permission.READ_CONTACTS")) {
            downloadSelected();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // The settings dialog uses settingsResultCode, so the user's return from settings is
        // handled in onActivityResult.
        new AppSettingsDialog.Builder(this)
                .setTitle("权限已经被您拒绝").setRationale("如果不打开权限则无法使用该功能,点击确定去打开权限")
                .setRequestCode(settingsResultCode).build()
                .show();
    }
}
