/*
 * Shows a contact decoded from a string passed in the launching intent and lets the user insert it
 * into the phone's address book. onCreate sets the layout, wires the views through setupView and
 * then calls populateContact. That method parses the extra into the contact field and closes the
 * screen if no name is found. Otherwise it turns each phone, home phone, email, address, company
 * and job title into a labelled row of the detail list. The save button later reads the same
 * contact field in saveToPhone, while the back key, swipe and toolbar back only finish.
 */
package com.ralretor.backup.ui.activity.qr;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.carbs.android.avatarimageview.library.AvatarImageView;

import app.adapter.ContactDetailAdapter;
import serializer.CalllogSerializer;
import app.contact.DelimitedStrings;
import app.contact.SmsUtils;
import app.bean.ContactDetailItem;
import toast.ToastUtil;
import app.util.ListViewUtil;
import contacts.importer.ContactImporter;

import com.ralretor.backup.model.bean.po.Contact;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.ui.activity.R;

import java.util.ArrayList;

/**
 * 扫码查看联系人信息
 */
public class QrContactDetailActivity extends BaseGestureActivity {

    public Context context;
    public ImageButton backButton;
    public ImageView avatarImage;
    public TextView nameView;
    public ListView infoList;
    public Button saveButton;
    public ArrayList<ContactDetailItem> infoItems;
    public ContactDetailAdapter infoAdapter;
    public AvatarImageView avatarWidget;
    public Contact contact; //当前联系人

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_qr_contact_detail);
        context = this;
        setupView();
        populateContact();
    }

    @Override
    public void onSwipeBack() {
        closeScreen();
    }

    private void closeScreen() {
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Swallows repeated MENU key events from the key being held down, so only the first press
        // reaches the superclass; every other key goes through unchanged.
        if (event.getRepeatCount() > 0 && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeScreen();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void bindViews() {
        this.backButton = (ImageButton) findViewById(R.id.ib_back);
        this.avatarImage = (ImageView) findViewById(R.id.iv_avatar);
        this.nameView = (TextView) findViewById(R.id.tv_name);
        this.infoList = (ListView) findViewById(R.id.lv_infos);
        this.saveButton = (Button) findViewById(R.id.btn_save);
        // Looks up the same id as avatarImage, so both fields point at one view, here typed as the
        // avatar widget that can draw initials.
        this.avatarWidget = (AvatarImageView) findViewById(R.id.iv_avatar);
    }

    private void setupView() {
        toolbarHelper.titleBar(R.id.toolbar).init();
        bindViews();
        bindListeners();
        infoList.setFocusable(false);
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack(QrContactDetailActivity.this);
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveContact(QrContactDetailActivity.this);
            }
        });
    }

    public static void goBack(QrContactDetailActivity self) {
        self.closeScreen();
    }

    public static void saveContact(QrContactDetailActivity self) {
        self.saveToPhone();
    }

    private void populateContact() {
        // Reads the serialized contact from the launching intent; the name check below is what
        // stops the screen when parsing yields no contact or no name.
        String contactJson = getIntent().getStringExtra("contact_json");
        CalllogSerializer serializer = new CalllogSerializer();
        contact = serializer.parseContact(contactJson);
        String name = contact == null ? null : contact.getContactName();
        // A null contact or an empty name shows an error toast and finishes. The return is needed
        // because finish only schedules the close, and the rest of the method would otherwise
        // still run against the contact.
        if (name == null || (name != null && name.length() == 0)) {
            ToastUtil.show(context, "数据异常");
            finish();
            return;
        }
        if (name != null && name.length() >= 1) {
            nameView.setText(name);
            // The avatar shows the first character and uses the whole name as its color seed; for
            // example, the name 张三 gives the text 张 with the seed 张三.
            this.avatarWidget.setTextAndColorSeed(name.substring(0, 1), name);
        } else {
            nameView.setText("");
            this.avatarWidget.setTextAndColorSeed("", "");
        }
        infoItems = new ArrayList<ContactDetailItem>();
        // Each multi-value field is split into a list and normalised, and each non-empty value
        // becomes one row, so one field can yield several rows. Phone rows keep the item's default
        // type, while the later rows get types 1 to 5.
        String phones = contact.getContactPhones();
        if (phones != null) {
            ArrayList<String> array = DelimitedStrings.splitToList(phones);
            if (array != null) {
                // Mobile and home numbers go through the phone formatter, whereas emails and
                // addresses only go through distinctNonNull; the length check still drops empty
                // results.
                ArrayList<String> newItems = SmsUtils.formatPhoneNumbers(array);
                for (String ss : newItems) {
                    if (ss != null && ss.length() > 0) {
                        ContactDetailItem item = new ContactDetailItem();
                        item.setLabel("手机");
                        item.setValue(ss);
                        infoItems.add(item);
                    }
                }
            }
        }
        String homephones = contact.getContactHomePhones();
        if (homephones != null) {
            ArrayList<String> array = DelimitedStrings.splitToList(homephones);
            if (array != null) {
                ArrayList<String> newItems = SmsUtils.formatPhoneNumbers(array);
                for (String ss : newItems) {
                    if (ss != null && ss.length() > 0) {
                        ContactDetailItem item = new ContactDetailItem();
                        item.setLabel("电话");
                        item.setType(1);
                        item.setValue(ss);
                        infoItems.add(item);
                    }
                }
            }
        }
        String emails = contact.getContactEmails();
        if (emails != null) {
            ArrayList<String> array = DelimitedStrings.splitToList(emails);
            if (array != null) {
                ArrayList<String> newItems = SmsUtils.distinctNonNull(array);
                for (String ss : newItems) {
                    if (ss != null && ss.length() > 0) {
                        ContactDetailItem item = new ContactDetailItem();
                        item.setLabel("邮箱");
                        item.setType(2);
                        item.setValue(ss);
                        infoItems.add(item);
                    }
                }
            }
        }
        String address = contact.getContactAddresses();
        if (address != null) {
            ArrayList<String> array = DelimitedStrings.splitToList(address);
            if (array != null) {
                ArrayList<String> newItems = SmsUtils.distinctNonNull(array);
                for (String ss : newItems) {
                    if (ss != null && ss.length() > 0) {
                        ContactDetailItem item = new ContactDetailItem();
                        item.setLabel("地址");
                        item.setType(3);
                        item.setValue(ss);
                        infoItems.add(item);
                    }
                }
            }
        }
        String organiz = contact.getContactOrganizs();
        // Company and job title are single values: each is normalised once and adds at most one
        // row, and only when non-empty.
        organiz = SmsUtils.normalizeText(organiz);
        if (organiz != null && organiz.length() > 0) {
            ContactDetailItem item = new ContactDetailItem();
            item.setLabel("单位");
            item.setType(4);
            item.setValue(organiz);
            infoItems.add(item);
        }
        String organizPost = contact.getContactOrganizPosts();
        organizPost = SmsUtils.normalizeText(organizPost);
        if (organizPost != null && organizPost.length() > 0) {
            ContactDetailItem item = new ContactDetailItem();
            item.setLabel("职位");
            item.setType(5);
            item.setValue(organizPost);
            infoItems.add(item);
        }
        // Rows appear in the order they were added: mobile, home, email, address, company, then
        // job title.
        infoAdapter = new ContactDetailAdapter(this, infoItems);
        infoList.setAdapter(infoAdapter);
        ListViewUtil.setListViewHeightBasedOnChildren(infoList);
    }

    private void saveToPhone() {
        // Guards the case where no contact was parsed.
        if (contact == null) {
            ToastUtil.show(context, "联系人不存在");
            return;
        }
        String name = contact.getContactName();
        String phones = contact.getContactPhones();
        String homephones = contact.getContactHomePhones();
        String emails = contact.getContactEmails();
        String address = contact.getContactAddresses();
        String organiz = contact.getContactOrganizs();
        String organizPost = contact.getContactOrganizPosts();
        try {
            // Passes the raw, still-delimited field strings, not the formatted rows shown in the
            // list. On success the caller gets RESULT_OK and the screen closes; any exception
            // keeps the screen open with a failure toast so the user can retry.
            ContactImporter.withActivity(this).insertContactPlain(name, phones, homephones, emails, address, organiz, organizPost);
            ToastUtil.show(this, "已保存到手机通讯录");
            setResult(RESULT_OK);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show(this, "数据异常，保存失败");
        }
    }
}
