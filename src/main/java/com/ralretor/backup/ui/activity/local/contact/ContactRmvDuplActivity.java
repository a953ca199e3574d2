/*
 * Shows duplicate contacts and merges the ones the user leaves selected. loadDuplicates combines
 * intent extras (duplicate names and four lists of contact ids) with the app-wide download task
 * list, building one same-name group row per name and one single-contact row per id, each starting
 * selected. mergeSelected splits the selection by getCount: groups go to mergeGroups, which
 * inserts one combined contact per group, deletes the originals and then hands the single ids to
 * mergeByIds; with no groups mergeByIds runs alone. Both report through the handler, whose done
 * message sets RESULT_OK and closes the screen via clearAndFinish, clearing the shared download
 * task list.
 */
package com.ralretor.backup.ui.activity.local.contact;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.ralretor.CustomApp;
import com.ralretor.backup.model.bean.po.Contact;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.ui.activity.R;

import contacts.importer.ContactImporter;

import app.contact.ContactManager;
import app.contact.DelimitedStrings;
import app.contact.SmsUtils;


import app.ui.DuplicateGroupAdapter;

import java.util.ArrayList;

import app.dialog.LoadingDialog;

import toast.ToastUtil;

import app.model82.FileRecord;
import app.model82.ItemGroup;
import app.model82.StateHolder;
import app.model82.TaskRecord;

public class ContactRmvDuplActivity extends BaseGestureActivity {


    /**
     * Message codes shared by the worker threads and the handler: msgProgress carries a contact
     * name in obj, and msgDone has no payload and is sent once per merge run.
     */
    private final int msgProgress = 0, msgDone = 1;
    private ContactRmvDuplActivity activity;

    private DuplicateGroupAdapter adapter;
    private ArrayList<StateHolder> items;

    private ImageButton backButton;
    private Button selectButton;
    private ListView listView;
    private Button mergeButton;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String title = "";
            switch (msg.what) {
                case msgProgress:
                    title = String.valueOf(msg.obj);
                    LoadingDialog.getInstance().setMessage("\u6b63\u5728\u5408\u5e76...   " + title);
                    break;
                case msgDone:
                    LoadingDialog.getInstance().dismiss();
                    ToastUtil.show(activity, "\u5408\u5e76\u5b8c\u6210");
                    // The row list is emptied and the adapter refreshed before the list is hidden;
                    // RESULT_OK is set before clearAndFinish so the caller receives it when this
                    // screen closes.
                    items.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    mergeButton.setText("\u5408\u5e76\u5b8c\u6210");
                    mergeButton.setEnabled(false);
                    setResult(Activity.RESULT_OK);
                    clearAndFinish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onSwipeBack() {
        clearAndFinish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Ignore a held-down menu key
        if (event.getRepeatCount() > 0) {
            int key = event.getKeyCode();
            if (key == KeyEvent.KEYCODE_MENU) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_rmv_dupl);
        activity = this;
        // Must be assigned before any merge can start, since the merge button listener set in
        // initUi leads to insertGroupedContact on it.
        mergeService = ContactImporter.withActivity(this);
        initUi();
        loadDuplicates();
    }

    private void clearAndFinish() {
        // Clears the shared download task list before finishing, so it no longer holds the groups
        // used here.
        CustomApp.getInstance().setDownloadTasks(null);
        finish();
    }

    /**
     * For each id, the contact is read and its name is reported. Each delimited field is split and
     * passed through formatPhoneNumbers (phones) or distinctNonNull (the other fields). A contact
     * with the same fields is inserted, then the original's raw contacts are deleted; when the
     * insert fails the original is kept. An id without a readable name is skipped. Insert errors
     * are only printed, the loop continues, and done is still sent.
     */
    private void mergeByIds(final ArrayList<Integer> ids) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int id : ids) {
                    Contact contact = ContactManager.withContext(activity).readContact("" + id);
                    if (contact == null) continue;
                    String name = contact.getContactName();
                    // 读不到姓名(已被删除等)的联系人无法重新插入，跳过且不删除
                    if (name == null || name.length() <= 0) continue;
                    String tmpPh = contact.getContactPhones();
                    String tmpHp = contact.getContactHomePhones();
                    String tmpEm = contact.getContactEmails();
                    String tmpAd = contact.getContactAddresses();
                    String tmpOr = contact.getContactOrganizs();
                    String tmpOp = contact.getContactOrganizPosts();
                    // The progress message is sent only after the name check, so skipped ids never
                    // show in the dialog.
                    Message m = handler.obtainMessage();
                    m.obj = name;
                    m.what = msgProgress;
                    handler.sendMessage(m);
                    ArrayList<String> phones = SmsUtils.formatPhoneNumbers(DelimitedStrings.splitToList(tmpPh));
                    ArrayList<String> homePhones = SmsUtils.formatPhoneNumbers(DelimitedStrings.splitToList(tmpHp));
                    ArrayList<String> emails = SmsUtils.distinctNonNull(DelimitedStrings.splitToList(tmpEm));
                    ArrayList<String> addresses = SmsUtils.distinctNonNull(DelimitedStrings.splitToList(tmpAd));
                    ArrayList<String> organizs = SmsUtils.distinctNonNull(DelimitedStrings.splitToList(tmpOr));
                    ArrayList<String> organizPosts = SmsUtils.distinctNonNull(DelimitedStrings.splitToList(tmpOp));
                    // Numbers kept as home phones are not stored again as phones
                    if (phones != null && homePhones != null) {
                        for (String hp : homePhones) {
                            // removeValue drops one occurrence per home phone, so a number listed
                            // twice in phones loses only its last copy.
                            phones = removeValue(phones, hp);
                        }
                    }
                    // The original's raw contact ids are read before the insert and deleted only
                    // if insertGroupedContact returns without throwing.
                    ArrayList<Long> rawIds = ContactManager.withContext(activity).rawContactIdsOf(id);
                    try {
                        mergeService.insertGroupedContact(name,
                                phones, homePhones,
                                emails, addresses,
                                organizs, organizPosts);
                        ContactManager.withContext(activity).deleteRawContacts(rawIds);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (OperationApplicationException e) {
                        e.printStackTrace();
                    }
                }
                handler.sendEmptyMessage(msgDone);
            }
        }).start();
    }

    /**
     * Assigned in onCreate and used from the worker threads by both merge paths.
     */
    private ContactImporter mergeService;

    /**
     * Runs on a worker thread started by mergeSelected. For each group it reads every member
     * contact by the id kept in TaskRecord.getState, collects each field's non-empty values across
     * members without repeats in first-seen order, and gathers all their raw contact ids. Example:
     * member A with formatted phones 111, 222 and member B with phones 222, 333 and home phone 333
     * give phones [111, 222, 333] and home phones [333]; removing home phones leaves [111, 222].
     * One contact is inserted under the group label with these lists, then the raw contacts of A
     * and B are deleted.
     */
    private void mergeGroups(ArrayList<ItemGroup> groups, ArrayList<Integer> phoneNumbers) {
        for (ItemGroup group : groups) {
            String name = group.getLabel();
            ArrayList<TaskRecord> records = group.getItems();
            // Progress is reported once per group using its label, not once per member.
            Message m = handler.obtainMessage();
            m.obj = name;
            m.what = msgProgress;
            handler.sendMessage(m);
            ArrayList<String> all = new ArrayList<>();
            ArrayList<String> hp = new ArrayList<>();
            ArrayList<String> emails = new ArrayList<>();
            ArrayList<String> addresses = new ArrayList<>();
            ArrayList<String> organizs = new ArrayList<>();
            ArrayList<String> organizPosts = new ArrayList<>();
            ArrayList<Long> rawIds = new ArrayList<>();
            if (null != records && records.size() > 0) {
                for (TaskRecord r : records) {
                    int id = r.getState();
                    Contact contact = ContactManager.withContext(activity).readContact("" + id);
                    // A member that cannot be read adds no fields and no raw ids; the group is
                    // still inserted from the other members.
                    if (contact == null) continue;
                    String tmpPh = contact.getContactPhones();
                    String tmpHp = contact.getContactHomePhones();
                    String tmpEm = contact.getContactEmails();
                    String tmpAd = contact.getContactAddresses();
                    String tmpOr = contact.getContactOrganizs();
                    String tmpOp = contact.getContactOrganizPosts();
                    ArrayList<String> phones = SmsUtils.formatPhoneNumbers(DelimitedStrings.splitToList(tmpPh));
                    if (phones != null && phones.size() > 0) {
                        for (String p : phones) {
                            if (p != null && p.length() > 0 && !all.contains(p)) {
                                all.add(p);
                            }
                        }
                    }
                    ArrayList<String> homePhones = SmsUtils.formatPhoneNumbers(DelimitedStrings.splitToList(tmpHp));
                    if (homePhones != null && homePhones.size() > 0) {
                        for (String p : homePhones) {
                            if (p != null && p.length() > 0 && !hp.contains(p)) {
                                hp.add(p);
                            }
                        }
                    }

                    ArrayList<String> e = SmsUtils.distinctNonNull(DelimitedStrings.splitToList(tmpEm));
                    if (e != null && e.size() > 0) {
                        for (String p : e) {
                            if (p != null && p.length() > 0 && !emails.contains(p)) {
                                emails.add(p);
                            }
                        }
                    }
                    ArrayList<String> a = SmsUtils.distinctNonNull(DelimitedStrings.splitToList(tmpAd));
                    if (a != null && a.size() > 0) {
                        for (String p : a) {
                            if (p != null && p.length() > 0 && !addresses.contains(p)) {
                                addresses.add(p);
                            }
                        }
                    }
                    ArrayList<String> o1 = SmsUtils.distinctNonNull(DelimitedStrings.splitToList(tmpOr));
                    if (o1 != null && o1.size() > 0) {
                        for (String p : o1) {
                            if (p != null && p.length() > 0 && !organizs.contains(p)) {
                                organizs.add(p);
                            }
                        }
                    }
                    ArrayList<String> o2 = SmsUtils.distinctNonNull(DelimitedStrings.splitToList(tmpOp));
                    if (o2 != null && o2.size() > 0) {
                        for (String p : o2) {
                            if (p != null && p.length() > 0 && !organizPosts.contains(p)) {
                                organizPosts.add(p);
                            }
                        }
                    }

                    // Raw ids build up across members so a single deleteRawContacts call removes
                    // every original of the group.
                    rawIds.addAll(ContactManager.withContext(activity).rawContactIdsOf(id));
                }
            }
            // all holds each phone only once, so removing a home phone takes it out of the phone
            // list entirely.
            for (String s : hp) {
                all = removeValue(all, s);
            }
            // A failed insert skips the delete, so the originals are kept; any exception is
            // printed and the loop moves on to the next group.
            try {
                mergeService.insertGroupedContact(name,
                        all, hp,
                        emails, addresses,
                        organizs, organizPosts);
                // 删除原手机联系人
                ContactManager.withContext(activity).deleteRawContacts(rawIds);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // mergeByIds starts its own thread and sends msgDone itself, so done is sent here only
        // when there are no single ids.
        if (null != phoneNumbers && phoneNumbers.size() > 0) {
            mergeByIds(phoneNumbers);
        } else {
            handler.sendEmptyMessage(msgDone);
        }
    }

    private void loadDuplicates() {
        Intent intent = getIntent();
        ArrayList<String> duplNames = null;
        ArrayList<Integer> duplPhoneNumIds = null;
        ArrayList<Integer> duplEmailIds = null;
        ArrayList<Integer> duplAddressIds = null;
        ArrayList<Integer> duplOrganizIds = null;
        // Every extra is optional; a missing one leaves its list null and its loop below is
        // skipped.
        if (intent.hasExtra("duplNames")) {
            duplNames = intent.getStringArrayListExtra("duplNames");
        }
        if (intent.hasExtra("duplPhoneNumIds")) {
            duplPhoneNumIds = intent.getIntegerArrayListExtra("duplPhoneNumIds");
        }
        if (intent.hasExtra("duplEmailIds")) {
            duplEmailIds = intent.getIntegerArrayListExtra("duplEmailIds");
        }
        if (intent.hasExtra("duplAddressIds")) {
            duplAddressIds = intent.getIntegerArrayListExtra("duplAddressIds");
        }
        if (intent.hasExtra("duplOrganizIds")) {
            duplOrganizIds = intent.getIntegerArrayListExtra("duplOrganizIds");
        }
        // The download task list supplies the names, group ids and members that the names and ids
        // are matched against; without it there is nothing to show and the screen closes.
        ArrayList<app.model5.ItemGroup> group = CustomApp.getInstance().getDownloadTasks();
        if (null == group) {
            clearAndFinish();
            return;
        }
        if (0 == group.size()) {
            clearAndFinish();
            return;
        }
        items = new ArrayList<>();
        if (duplNames != null && duplNames.size() > 0) {
            for (String name : duplNames) {
                if (name == null || name.length() <= 0)
                    continue;
                // Spaces are removed so names that differ only in spacing match; a name made only
                // of spaces is skipped.
                name = name.replace(" ", "");
                if (name.length() <= 0)
                    continue;
                ArrayList<TaskRecord> result = findContactsByName(name, group);
                ItemGroup holder = new ItemGroup();
                holder.setEnabled(true);
                holder.setLabel(name);
                holder.setItems(result);
                // Count 1 marks a same-name group row for mergeSelected.
                holder.setCount(1);
                items.add(holder);
            }
        }
        if (duplPhoneNumIds != null && duplPhoneNumIds.size() > 0) {
            for (int id : duplPhoneNumIds) {
                app.model5.ItemGroup contact = findContactById(id, group);
                // Each id row is a FileRecord whose size field carries the contact id and whose
                // count of 0 marks it as a single-contact row; only the type text differs by the
                // extra the id came from.
                FileRecord record = new FileRecord();
                record.setEnabled(true);
                record.setType("\u5b58\u5728\u91cd\u590d\u7684\u7535\u8bdd\u53f7\u7801");
                record.setName(contact.getName());
                record.setSize(id);
                record.setCount(0);
                items.add(record);
            }
        }
        // Email, address and organization ids produce the same kind of row, so mergeSelected sends
        // them to mergeByIds together with the phone ids.
        if (duplEmailIds != null && duplEmailIds.size() > 0) {
            for (int id : duplEmailIds) {
                app.model5.ItemGroup contact = findContactById(id, group);
                FileRecord record = new FileRecord();
                record.setEnabled(true);
                record.setType("\u5b58\u5728\u91cd\u590d\u7684\u7535\u5b50\u90ae\u7bb1");
                record.setName(contact.getName());
                record.setSize(id);
                record.setCount(0);
                items.add(record);
            }
        }
        if (duplAddressIds != null && duplAddressIds.size() > 0) {
            for (int id : duplAddressIds) {
                app.model5.ItemGroup contact = findContactById(id, group);
                FileRecord record = new FileRecord();
                record.setEnabled(true);
                record.setType("\u5b58\u5728\u91cd\u590d\u7684\u5730\u5740\u4fe1\u606f");
                record.setName(contact.getName());
                record.setSize(id);
                record.setCount(0);
                items.add(record);
            }
        }
        if (duplOrganizIds != null && duplOrganizIds.size() > 0) {
            for (int id : duplOrganizIds) {
                app.model5.ItemGroup contact = findContactById(id, group);
                FileRecord record = new FileRecord();
                record.setEnabled(true);
                record.setType("\u5b58\u5728\u91cd\u590d\u7684\u5355\u4f4d\u4fe1\u606f");
                record.setName(contact.getName());
                record.setSize(id);
                record.setCount(0);
                items.add(record);
            }
        }
        adapter = new DuplicateGroupAdapter(this, items);
        listView.setAdapter(adapter);
    }

    private void initUi() {
        toolbarHelper.titleBar(R.id.toolbar).init();
        bindViews();
        setListeners();
        // Starts on the label that updateSelectButton uses for the all-selected state, matching
        // the rows loadDuplicates creates enabled.
        selectButton.setText("\u53d6\u6d88");
    }

    private void bindViews() {
        listView = (ListView) findViewById(R.id.lv_items);
        mergeButton = (Button) findViewById(R.id.btn_merge);
        backButton = (ImageButton) findViewById(R.id.ib_back);
        selectButton = (Button) findViewById(R.id.btn_sel);
    }

    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAndFinish();
            }
        });
        mergeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mergeSelected();
            }
        });
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelectAll();
            }
        });
    }

    private void toggleSelectAll() {
        // The label doubles as the selection state; text that matches neither label makes the
        // press do nothing.
        String title = selectButton.getText().toString();
        if (title.equals("\u53d6\u6d88")) {
            adapter.deselectAll();
            selectButton.setText("\u5168\u9009");
        }
        else if (title.equals("\u5168\u9009")) {
            adapter.selectAll();
            selectButton.setText("\u53d6\u6d88");
        }
    }

    /**
     * Public so that code outside this class can keep the label in step with the rows; true gives
     * the label toggleSelectAll sets after selectAll.
     */
    public void updateSelectButton(boolean isAllSelected) {
        if (isAllSelected) {
            selectButton.setText("\u53d6\u6d88");
        } else {
            selectButton.setText("\u5168\u9009");
        }
    }

    private void mergeSelected() {
        ArrayList<StateHolder> all = adapter.getAllItems();
        if (null == all)
            return;
        if (0 == all.size())
            return;
        // A row counts as selected when isEnabled is true.
        ArrayList<StateHolder> selected = new ArrayList<>();
        for (StateHolder p : all) {
            if (p.isEnabled()) {
                selected.add(p);
            }
        }
        if (selected.size() == 0) {
            ToastUtil.show(activity, "\u6ca1\u6709\u8054\u7cfb\u4eba\u88ab\u9009\u4e2d");
            return;
        }
        // Type 0: single contact ids, type 1: groups of same-name contacts
        final ArrayList<Integer> phoneIds = new ArrayList<>();
        final ArrayList<ItemGroup> groups = new ArrayList<>();
        // Rows whose count is neither 0 nor 1 are ignored; if both lists stay empty, no dialog is
        // shown and nothing runs.
        for (StateHolder holder : selected) {
            if (holder.getCount() == 0) {
                phoneIds.add(((FileRecord) holder).getSize());
            } else if (holder.getCount() == 1) {
                groups.add(((ItemGroup) holder));
            }
        }
        // With groups present, one thread runs mergeGroups, which passes the ids to mergeByIds
        // only after its loop; mergeByIds starts a second thread, so all groups are merged before
        // the single ids begin.
        if (groups.size() > 0) {
            LoadingDialog.getInstance().showWithMessage(this,
                    getResources().getString(R.string.dealing_dupl_data),
                    false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mergeGroups(groups, phoneIds);
                }
            }).start();
        } else if (phoneIds.size() > 0) {
            LoadingDialog.getInstance().showWithMessage(this,
                    getResources().getString(R.string.dealing_dupl_data),
                    false);
            // mergeByIds starts its own thread, so it is called directly from the main thread
            // here.
            mergeByIds(phoneIds);
        }
    }

    /**
     * Matches on getGroupId, the id also stored in app.model5.ItemGroup rows. Returns null for an empty
     * list or when no match is found.
     */
    private app.model5.ItemGroup findContactById(int id, ArrayList<app.model5.ItemGroup> contactsList) {
        if (contactsList == null || contactsList.size() <= 0)
            return null;
        for (app.model5.ItemGroup p : contactsList) {
            if (p.getGroupId() == id)
                return p;
        }
        return null;
    }

    /**
     * Returns null for an empty name or list, otherwise a list that may be empty. Both names are
     * compared with spaces removed; each match becomes a TaskRecord whose state is the group id
     * that mergeGroups later reads as the contact id, with the members joined into its url.
     */
    private ArrayList<TaskRecord> findContactsByName(String name, ArrayList<app.model5.ItemGroup> contactsList) {
        if (name == null || name.length() <= 0)
            return null;
        if (contactsList == null || contactsList.size() <= 0)
            return null;
        ArrayList<TaskRecord> results = new ArrayList<>();
        for (app.model5.ItemGroup p : contactsList) {
            String n = p.getName();
            n = n.replace(" ", "");
            name = name.replace(" ", "");
            int key = p.getGroupId();
            if (name.equals(n)) {
                TaskRecord bean = new TaskRecord();
                bean.setTitle(name);
                bean.setState(key);
                bean.setUrl(DelimitedStrings.joinList(p.getMembers()));
                results.add(bean);
            }
        }
        return results;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and closes the screen
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                clearAndFinish();
                return true;
            case KeyEvent.KEYCODE_MENU:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Changes the given list in place and returns it, or returns null for a null list. Example:
     * [a, b, a] with value a becomes [a, b]; a value that is not present leaves the list
     * unchanged.
     */
    public ArrayList<String> removeValue(ArrayList<String> items, String value) {
        if (items == null)
            return null;
        // Removes only the last matching entry
        int del = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).equals(value)) {
                del = i;
            }
        }
        if (del != -1) {
            items.remove(del);
        }
        return items;
    }
}
