/*
 * Shows one contact's details. onCreate sets the layout, binds the views and the back button, then
 * calls loadContact. loadContact reads the contact named by the launching intent and fills the
 * name, the avatar and a labelled list of phones, emails, addresses, company and title, then draws
 * a QR code from the serialized contact. The activity field must be set before loadContact runs,
 * because showQrCode measures the screen through it. The back button, the back key and swipe-back
 * all end in finishScreen, which closes the screen without setting a result.
 */
package com.ralretor.backup.ui.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.ContactDetailAdapter;
import app.contact.ContactManager;
import app.contact.DelimitedStrings;
import app.contact.SmsUtils;
import app.util.ListViewUtil;
import app.util.ScreenUtils;

import app.bean.ContactDetailItem;

import cn.carbs.android.avatarimageview.library.AvatarImageView;

import com.ralretor.backup.model.bean.po.Contact;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.ui.activity.R;

import serializer.CalllogSerializer;

import java.util.ArrayList;

import qrcode.QrCodeEncoder;

public class ContactDetailActivity extends BaseGestureActivity {

    /**
     * Points to this instance. It is assigned in onCreate and used by showQrCode as the context
     * for the screen width.
     */
    public Activity activity;

    public ImageButton backButton;
    public AvatarImageView avatarView;
    public TextView nameView;
    public ListView infoList;

    /**
     * Rows for the detail list, rebuilt on each loadContact call. Each item's type (0 mobile, 1
     * phone, 2 email, 3 address, 4 company, 5 title) drives the label grouping below.
     */
    public ArrayList<ContactDetailItem> infoItems;
    public ContactDetailAdapter infoAdapter;

    public ImageView qrView;

    /**
     * Static entry point used by the back button listener; it only delegates to finishScreen.
     */
    public static void handleBackClick(ContactDetailActivity self) {
        self.finishScreen();
    }

    private void finishScreen() {
        finish();
    }

    private void bindViews() {
        backButton = (ImageButton) findViewById(R.id.ib_back);
        avatarView = (AvatarImageView) findViewById(R.id.iv_avatar);
        nameView = (TextView) findViewById(R.id.tv_name);
        infoList = (ListView) findViewById(R.id.lv_infos);
        qrView = (ImageView) findViewById(R.id.iv_qr);
    }

    private void loadContact() {
        // contact_data_src picks the source: 0 uses readContact and 1 uses readSimContact. A
        // missing extra gives -1, which, like any other value, leaves contact null.
        String contactId = getIntent().getStringExtra("contact_id");
        int dataSrc = getIntent().getIntExtra("contact_data_src", -1);

        // 读取联系人
        Contact contact = null;
        if (dataSrc == 0) {
            contact = ContactManager.withContext(this).readContact(contactId);
        } else if (dataSrc == 1) {
            contact = ContactManager.withContext(this).readSimContact(contactId);
        }

        // With no contact the method returns before the list and QR code are built, so the name,
        // avatar, list and QR image keep their layout defaults.
        if (contact == null) { // 联系人不存在
            return;
        }

        String name = contact.getContactName();
        // The avatar shows the first character and seeds its color from the whole name, so "Alice"
        // shows "A". A null or empty name blanks both.
        if (name != null && name.length() >= 1) {
            nameView.setText(name);
            avatarView.setTextAndColorSeed(name.substring(0, 1), name);
        } else {
            nameView.setText("");
            avatarView.setTextAndColorSeed("", "");
        }

        infoItems = new ArrayList<>();
        String phonesText = contact.getContactPhones();
        if (phonesText != null) {
            ArrayList<String> phones = DelimitedStrings.splitToList(phonesText);
            if (phones != null) {
                for (String phone : SmsUtils.formatPhoneNumbers(phones)) {
                    // Numbers that come back from formatting as null or empty are skipped, so they
                    // add no row and don't affect the next row's label.
                    if (phone != null && phone.length() > 0) {
                        ContactDetailItem item = new ContactDetailItem();
                        item.setLabel("手机");
                        // Only the first entry in a run of the same type keeps its label, so each
                        // group reads as one block. Two mobile numbers followed by one home number
                        // get the labels 手机, "" and 电话. The check compares against the previous
                        // item's type, and since groups are appended one after another, blanking
                        // never crosses groups.
                        if (infoItems.size() >= 1 &&
                                infoItems.get(infoItems.size() - 1).getType() == 0) {
                            item.setLabel("");
                        }
                        item.setType(0);
                        item.setValue(phone);
                        infoItems.add(item);
                    }
                }
            }
        }

        phonesText = contact.getContactHomePhones();
        if (phonesText != null) {
            ArrayList<String> phones = DelimitedStrings.splitToList(phonesText);
            if (phones != null) {
                for (String phone : SmsUtils.formatPhoneNumbers(phones)) {
                    if (phone != null && phone.length() > 0) {
                        ContactDetailItem item = new ContactDetailItem();
                        item.setLabel("电话");
                        if (infoItems.size() >= 1 &&
                                infoItems.get(infoItems.size() - 1).getType() == 1) {
                            item.setLabel("");
                        }
                        item.setType(1);
                        item.setValue(phone);
                        infoItems.add(item);
                    }
                }
            }
        }

        String emailsText = contact.getContactEmails();
        if (emailsText != null) {
            ArrayList<String> emails = DelimitedStrings.splitToList(emailsText);
            if (emails != null) {
                // Emails and addresses go through distinctNonNull instead of phone formatting; the
                // length check still drops empty entries.
                for (String email : SmsUtils.distinctNonNull(emails)) {
                    if (email != null && email.length() > 0) {
                        ContactDetailItem item = new ContactDetailItem();
                        item.setLabel("邮箱");
                        if (infoItems.size() >= 1 &&
                                infoItems.get(infoItems.size() - 1).getType() == 2) {
                            item.setLabel("");
                        }
                        item.setType(2);
                        item.setValue(email);
                        infoItems.add(item);
                    }
                }
            }
        }

        String addressesText = contact.getContactAddresses();
        if (addressesText != null) {
            ArrayList<String> addresses = DelimitedStrings.splitToList(addressesText);
            if (addresses != null) {
                for (String address : SmsUtils.distinctNonNull(addresses)) {
                    if (address != null && address.length() > 0) {
                        ContactDetailItem item = new ContactDetailItem();
                        item.setLabel("地址");
                        if (infoItems.size() >= 1 &&
                                infoItems.get(infoItems.size() - 1).getType() == 3) {
                            item.setLabel("");
                        }
                        item.setType(3);
                        item.setValue(address);
                        infoItems.add(item);
                    }
                }
            }
        }

        // Company and title are single values, so each adds at most one row and always keeps its
        // label.
        String organ = SmsUtils.normalizeText(contact.getContactOrganizs());
        if (organ != null && organ.length() > 0) {
            ContactDetailItem item = new ContactDetailItem();
            item.setLabel("单位");
            item.setType(4);
            item.setValue(organ);
            infoItems.add(item);
        }

        String post = SmsUtils.normalizeText(contact.getContactOrganizPosts());
        if (post != null && post.length() > 0) {
            ContactDetailItem item = new ContactDetailItem();
            item.setLabel("职位");
            item.setType(5);
            item.setValue(post);
            infoItems.add(item);
        }

        infoAdapter = new ContactDetailAdapter(this, infoItems);
        infoList.setAdapter(infoAdapter);
        ListViewUtil.setListViewHeightBasedOnChildren(infoList);

        // 显示二维码
        showQrCode(contact);
    }

    private void initView() {
        toolbarHelper.titleBar(R.id.toolbar).init();
        // Must run before setBackListener and loadContact, which use the fields found here.
        bindViews();
        setBackListener();
        infoList.setFocusable(false);
    }

    /**
     * 显示二维码
     *
     * @param contact 联系人
     */
    private void showQrCode(Contact contact) {
        // 计算二维码的宽度 (手机屏幕宽度的 2/3)
        int w = ScreenUtils.getScreenWidth(activity) * 2 / 3;

        CalllogSerializer serializer = new CalllogSerializer();

        String qrContent = serializer.serialize(contact);
        // A null serialization ends here, and no QR code is shown.
        if (qrContent == null) {
            return;
        }

        // w is two thirds of the screen width, so a 1080-pixel screen gives 720. If the encoder
        // returns null, the image view keeps whatever it already showed.
        Bitmap bitmap = new QrCodeEncoder().encode(qrContent, w);
        if (bitmap != null) {
            qrView.setImageBitmap(bitmap);
        }
    }

    private void setBackListener() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackClick(ContactDetailActivity.this);
            }
        });
    }

    /**
     * 处理滑动返回
     */
    @Override
    public void onSwipeBack() {
        finishScreen();
    }

    /**
     * 屏蔽 Menu 键
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Consumes only repeated menu key events (repeat count above 0); a first press still goes
        // to the superclass.
        if (event.getRepeatCount() > 0 && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_detail);
        // Must be set before loadContact, since showQrCode reads it.
        activity = this;

        initView();

        loadContact();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and closes the screen through the same path as the back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishScreen();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
