/*
 * Shows the details of one cloud-backed contact that arrives in the launching intent under
 * "cloud_contact_detail". onCreate sets the layout and runs initUi before loadContact, because
 * loadContact writes into the views that initUi binds. loadContact turns the contact's delimited
 * phone, home phone, email and address strings, plus organization and post, into rows for a
 * ContactDetailAdapter. It then builds a Contact from the same data and renders it as a QR code.
 * The back button, swipe-back and the hardware Back key all close the screen through
 * closeActivity.
 */
package com.ralretor.backup.ui.activity.cloud.contact;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.carbs.android.avatarimageview.library.AvatarImageView;

import app.adapter.ContactDetailAdapter;
import app.util.ListViewUtil;
import app.util.ScreenUtils;
import app.contact.DelimitedStrings;
import app.contact.SmsUtils;

import com.ralretor.backup.model.bean.po.Contact;
import com.ralretor.backup.model.bean.vo.cloud.CloudContact;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.ui.activity.R;

import serializer.CalllogSerializer;

import app.bean.ContactDetailItem;

import java.util.ArrayList;

import qrcode.QrCodeEncoder;

/**
 * 云端备份联系人明细Activity
 */
public class CloudContactDetailActivity extends BaseGestureActivity {

    /**
     * Holds this activity; showQrCode passes it to ScreenUtils to measure the screen width.
     */
    public Activity activity;

    public ImageButton backButton;
    public AvatarImageView avatarImage;
    public TextView nameText;
    public ListView infoList;
    /**
     * Rows in display order: mobiles (type 0), home phones (1), emails (2), addresses (3),
     * organization (4) and post (5). The type of the previous row decides whether a new row keeps
     * its title.
     */
    public ArrayList<ContactDetailItem> infoItems;
    public ContactDetailAdapter infoAdapter;
    public ImageView qrImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_contact_detail);
        this.activity = this;
        initUi();
        loadContact();
    }

    private void initUi() {
        toolbarHelper.titleBar(R.id.toolbar).init();

        bindViews();
        setBackListener();
        // The detail list is made non-focusable, so it does not take focus itself.
        infoList.setFocusable(false);
    }

    private void bindViews() {
        backButton = (ImageButton) findViewById(R.id.ib_back);
        avatarImage = (AvatarImageView) findViewById(R.id.iv_avatar);
        nameText = (TextView) findViewById(R.id.tv_name);
        infoList = (ListView) findViewById(R.id.lv_infos);
        qrImage = (ImageView) findViewById(R.id.iv_qr);
    }

    private void setBackListener() {
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                closeActivity();
            }
        });
    }

    /**
     * 关闭当前活动
     */
    private void closeActivity(){
        finish();
    }

    @Override
    public void onSwipeBack() {
        closeActivity();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeActivity();
            return true;
        }
        // Back is reported as handled and closes the screen.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only repeated Menu events, as sent while the key is held, are consumed here. A single
        // Menu press and every other key go to the default dispatch.
        if (event.getRepeatCount() > 0 && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    private void loadContact() {

        // The caller must put a CloudContact under this key; the name and list rows below are all
        // read from it.
        CloudContact cloudContact = (CloudContact) this.getIntent().getSerializableExtra("cloud_contact_detail");

        String contactName = cloudContact.getContactName();
        // A null or empty name leaves the name and avatar blank. Otherwise the avatar shows the
        // first character and takes its color seed from the full name, e.g. "张三" shows "张".
        if (contactName == null || contactName.length() < 1) {
            nameText.setText("");
            avatarImage.setTextAndColorSeed("", "");
        } else {
            nameText.setText(contactName);
            avatarImage.setTextAndColorSeed(contactName.substring(0, 1), contactName);
        }

        infoItems = new ArrayList<ContactDetailItem>();

        String mobilesValue = cloudContact.getContactPhones();
        if (mobilesValue != null) {
            // The stored value is one delimited string. A null result from splitting adds no
            // mobile rows.
            ArrayList<String> mobileArrayList = DelimitedStrings.splitToList(mobilesValue);
            if (mobileArrayList != null) {
                // Numbers pass through formatPhoneNumbers before rows are built, and blank results
                // are skipped.
                for (String mobile : SmsUtils.formatPhoneNumbers(mobileArrayList)) {
                    if (mobile == null || mobile.length() <= 0) {
                        continue;
                    }
                    ContactDetailItem item = new ContactDetailItem();
                    item.setTitle("手机");
                    // Example: two mobiles and then one home phone give the titles "手机", "" and
                    // "电话".
                    int size = infoItems.size();
                    // consecutive entries of the same type show the label only once
                    if (size >= 1 && infoItems.get(size-1).getType() == 0) {
                        item.setTitle("");
                    }
                    item.setType(0);
                    item.setContent(mobile);
                    infoItems.add(item);
                }
            }
        }

        String homesValue = cloudContact.getContactHomePhones();
        if (homesValue != null) {
            ArrayList<String> homeArrayList = DelimitedStrings.splitToList(homesValue);
            if (homeArrayList != null) {
                for (String home : SmsUtils.formatPhoneNumbers(homeArrayList)) {
                    if (home == null || home.length() <= 0) {
                        continue;
                    }
                    ContactDetailItem item = new ContactDetailItem();
                    item.setTitle("电话");
                    int size = infoItems.size();
                    // Mobiles are all added before home phones, so only the first home phone keeps
                    // the "电话" title.
                    if (size >= 1 && infoItems.get(size-1).getType() == 1) {
                        item.setTitle("");
                    }
                    item.setType(1);
                    item.setContent(home);
                    infoItems.add(item);
                }
            }
        }

        String emailsValue = cloudContact.getContactEmails();
        if (emailsValue != null) {
            ArrayList<String> emailArrayList = DelimitedStrings.splitToList(emailsValue);
            if (emailArrayList != null) {
                // Emails are passed through distinctNonNull instead of phone formatting; empty
                // entries are still skipped.
                for (String email : SmsUtils.distinctNonNull(emailArrayList)) {
                    if (email == null || email.length() <= 0) {
                        continue;
                    }
                    ContactDetailItem item = new ContactDetailItem();
                    item.setTitle("邮箱");
                    int size = infoItems.size();
                    if (size >= 1 && infoItems.get(size-1).getType() == 2) {
                        item.setTitle("");
                    }
                    item.setType(2);
                    item.setContent(email);
                    infoItems.add(item);
                }
            }
        }

        String addressesValue = cloudContact.getContactAddresses();
        if (addressesValue != null) {
            ArrayList<String> addressesArrayList = DelimitedStrings.splitToList(addressesValue);
            if (addressesArrayList != null) {
                // Addresses use the same distinctNonNull pass as emails and get type 3.
                for (String address : SmsUtils.distinctNonNull(addressesArrayList)) {
                    if (address == null || address.length() <= 0) {
                        continue;
                    }
                    ContactDetailItem item = new ContactDetailItem();
                    item.setTitle("地址");
                    int size = infoItems.size();
                    if (size >= 1 && infoItems.get(size-1).getType() == 3) {
                        item.setTitle("");
                    }
                    item.setType(3);
                    item.setContent(address);
                    infoItems.add(item);
                }
            }
        }

        String organizsValue = cloudContact.getContactOrganizs();
        // After normalizeText, organization adds at most one row and only when non-empty, so no
        // title suppression is needed.
        organizsValue = SmsUtils.normalizeText(organizsValue);
        if (organizsValue != null && organizsValue.length() > 0) {
            ContactDetailItem item = new ContactDetailItem();
            item.setTitle("单位");
            item.setType(4);
            item.setContent(organizsValue);
            infoItems.add(item);
        }

        String organizPostsValue = cloudContact.getContactOrganizPosts();
        // The post field follows the same single-row rule as organization, with type 5.
        organizPostsValue = SmsUtils.normalizeText(organizPostsValue);
        if (organizPostsValue != null && organizPostsValue.length() > 0) {
            ContactDetailItem item = new ContactDetailItem();
            item.setTitle("职位");
            item.setType(5);
            item.setContent(organizPostsValue);
            infoItems.add(item);
        }

        infoAdapter = new ContactDetailAdapter(this, infoItems);
        infoList.setAdapter(infoAdapter);

        // Runs after setAdapter, because the list height is computed from the adapter's rows.
        ListViewUtil.setListViewHeightBasedOnChildren(infoList);

        // The QR payload mixes raw and processed values. Name, phones, home phones and post are
        // copied from cloudContact as stored. The organization is the normalized value, while
        // emails and addresses are the unsplit strings read earlier.
        Contact contact = new Contact();
        contact.setContactName(cloudContact.getContactName());
        contact.setContactPhones(cloudContact.getContactPhones());
        contact.setContactHomePhones(cloudContact.getContactHomePhones());
        contact.setContactOrganizPosts(cloudContact.getContactOrganizPosts());
        contact.setContactOrganizs(organizsValue);
        contact.setContactAddresses(addressesValue);
        contact.setContactEmails(emailsValue);
        showQrCode(contact);
    }

    private void showQrCode(Contact contact) {
        // The QR side is two thirds of the screen width in pixels, e.g. a 1080 px wide screen
        // gives 720.
        int size = ScreenUtils.getScreenWidth(activity) * 2 / 3;
        String text = new CalllogSerializer().serialize(contact);
        // When serialization yields null, no QR code is drawn and the image view keeps its layout
        // content. A null bitmap from the encoder is handled the same way.
        if (text == null) {
            return ;
        }

        QrCodeEncoder encoder = new QrCodeEncoder();
        Bitmap qrBitmap = encoder.encode(text, size);
        if (qrBitmap != null) {
            qrImage.setImageBitmap(qrBitmap);
        }
    }

}
