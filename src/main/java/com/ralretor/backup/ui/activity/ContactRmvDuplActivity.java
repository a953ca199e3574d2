/*
 * Finds values repeated inside single contacts and then rewrites those contacts without the
 * repeats. Once the contacts permission is present, whether at once, after the runtime request or
 * after returning from the settings screen, startScan runs a background thread that loads the
 * contacts and lets ContactManager.scanDuplicates call back once per contact. Each callback adds
 * list rows for repeated phone, email, address or company values, records the contact id in
 * duplicateIds and sends its position to scanHandler, which moves the progress bar and, after the
 * last contact, shows either the no-duplicates state or the merge button. The merge button runs
 * startMerge on another thread, which rebuilds each recorded contact and deletes its old records,
 * then mergeHandler switches the screen to its finished state. The back key, the back icon and
 * swipe-back all go through exitActivity, which asks for a second press while a scan is running.
 */
package com.ralretor.backup.ui.activity;

import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import androidx.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import app.dialog.LoadingDialog;
import com.ralretor.ui.activity.R;

import dw.ContactManager;
import dw.ListUtil;

import dy.Contact;
import dy.ContactDetail;

import es.DuplicateItem;

import gh.DuplicateItemAdapter;

import toast.ToastUtil;

import app.util.PermissionUtil;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 去除重复数据
 */
public class ContactRmvDuplActivity extends BaseGestureActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * 权限设置页的请求码
     */
    private final int REQUEST_CONTACTS = 10001;
    //数据扫描状态，true表示扫描进行中，false表示扫描完成
    private boolean scanning = true;
    /**
     * 上次按返回按钮的时间
     */
    private long lastBackTime;
    /**
     * Reference to this activity used inside the anonymous runnables as the Context for
     * ContactManager, ContactWriter and toasts.
     */
    private ContactRmvDuplActivity activity;
    //数据扫描线程
    private Thread scanThread = null;
    //待处理重复数据的集合
    private ArrayList<DuplicateItem> items;
    //重复数据中联系人的ID集合
    private ArrayList<Integer> duplicateIds;
    //本机联系人信息
    private ArrayList<Contact> contacts;
    //布局控件
    private LinearLayout topLayout;
    private ProgressBar progressBar;
    private TextView tipText;
    private ListView listView;
    private Button dealButton;
    private TextView yesText;
    private ImageView yesIcon;
    private ImageButton backButton;
    //重复数据适配器
    private DuplicateItemAdapter adapter;

    /**
     * Views are bound before any scan can start, because startScan and its callbacks use listView,
     * progressBar and tipText.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_rmv_dupl);
        activity = this;
        initViews();
        // Below API 23 there are no runtime permissions, so scanning starts at once; from API 23
        // the scan waits for the contacts permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (EasyPermissions.hasPermissions(this, PermissionUtil.CONTACTS_PERMISSIONS)) {
                startScan();
            } else {
                requestContactsPermission();
            }
        } else {
            startScan();
        }
    }

    /**
     * 请求读写联系人权限
     */
    private void requestContactsPermission() {
        // Request code 10004 is not REQUEST_CONTACTS; the grant and denial callbacks below do not
        // check the code.
        EasyPermissions.requestPermissions(this, "该功能正常运行需要获取手机通讯录读写权限", 10004, PermissionUtil.CONTACTS_PERMISSIONS);
    }

    /**
     * Hands the result to EasyPermissions with this activity as the callback receiver.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Starts the scan only when the granted list includes READ_CONTACTS; a grant of other
     * permissions alone does nothing.
     */
    @Override
    public void a(int requestCode, @NonNull List<String> perms) {
        if (perms != null && perms.contains("android.permission.READ_CONTACTS")) {
            startScan();
        }
    }

    /**
     * Builds an AppSettingsDialog with the denial message and passes REQUEST_CONTACTS, the request
     * code onActivityResult checks.
     */
    @Override
    public void b(int requestCode, @NonNull List<String> perms) {
        new AppSettingsDialog.Builder(this)
                .a("权限已经被您拒绝").b("如果不打开权限则无法使用该功能,点击确定去打开权限").f(REQUEST_CONTACTS).build().a();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return from the settings screen, scans if the contacts permission is now held and
        // otherwise closes, since this screen cannot work without it.
        if (requestCode == REQUEST_CONTACTS) {
            if (PermissionUtil.hasContactsPermission(this)) {
                startScan();
            } else {
                finish();
            }
        }
    }

    /**
     * 初始化视图控件
     */
    private void initViews() {
        toolbarHelper.titleBar(R.id.toolbar).init();
        bindViews();
        bindListeners();
        // The merge button stays hidden until scanHandler reports at least one duplicate.
        dealButton.setVisibility(View.GONE);
    }

    /**
     * 开始扫描
     */
    private void startScan() {
        // Each scan starts with a fresh list, adapter and id list, so a second call does not mix
        // in results from the first.
        items = new ArrayList<>();
        adapter = new DuplicateItemAdapter(ContactRmvDuplActivity.this, items);
        listView.setAdapter(adapter);
        duplicateIds = new ArrayList<Integer>();
        // Contacts are queried and scanned off the main thread; rows reach the list through
        // runOnUiThread and progress goes through scanHandler.
        scanThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ContactManager service = ContactManager.getInstance(activity);
                contacts = service.queryContacts();
                // With no contacts, null or empty, only the not-found tip is shown and scanning is
                // cleared; no progress message is sent.
                if (contacts != null && contacts.size() > 0) {
                    // The maximum equals the contact count, so each reported position maps
                    // straight onto the bar: with 120 contacts, position 30 fills a quarter.
                    progressBar.setMax(contacts.size());
                    //逐个扫描联系人中的重复信息
                    ContactManager.getInstance(activity).scanDuplicates(contacts, new ContactManager.ScanCallback() {
                        @Override
                        public void onContactScanned(int contactId, String name, ArrayList<String> phones, ArrayList<String> emails,
                                      ArrayList<String> addresses, ArrayList<String> companies, int position) {
                            handleScanResult(contactId, name, phones, emails, addresses, companies, position);
                            // Marks the scan as running after each contact, because startScan
                            // clears the flag right after it starts the thread.
                            scanning = true;
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tipText.setText(R.string.phone_contact_not_exist);
                            scanning = false;
                        }
                    });
                }
            }
        });
        scanThread.start();
        // Cleared right after start; the first callback sets it again, and scanHandler clears it
        // after the last contact.
        scanning = false;
    }

    /**
     * 处理扫描结果
     *
     * @param contactId 联系人ID
     * @param name      联系人姓名
     * @param phones    电话号码数据
     * @param emails    电子邮件数据
     * @param addresses 地址数据
     * @param companies 公司数据
     * @param position  已扫描的联系人数
     */
    private void handleScanResult(int contactId, String name, ArrayList<String> phones, ArrayList<String> emails, ArrayList<String> addresses, ArrayList<String> companies, int position) {
        // findDuplicates is applied to each category of one contact; only the first value it
        // returns per category becomes a row, so one contact adds at most four rows.
        ArrayList<String> phoneInfo = ListUtil.findDuplicates(phones);
        ArrayList<String> emailInfo = ListUtil.findDuplicates(emails);
        ArrayList<String> addressInfo = ListUtil.findDuplicates(addresses);
        ArrayList<String> companyInfo = ListUtil.findDuplicates(companies);
        if (phoneInfo != null && phoneInfo.size() > 0) {
            addDuplicateInfo(contactId, name, "电话号码：", phoneInfo.get(0));
        }
        if (emailInfo != null && emailInfo.size() > 0) {
            addDuplicateInfo(contactId, name, "邮箱：", emailInfo.get(0));
        }
        if (addressInfo != null && addressInfo.size() > 0) {
            addDuplicateInfo(contactId, name, "地址：", addressInfo.get(0));
        }
        if (companyInfo != null && companyInfo.size() > 0) {
            addDuplicateInfo(contactId, name, "单位：", companyInfo.get(0));
        }
        // Progress is posted even for contacts without duplicates, so the last contact's position
        // reaches scanHandler and ends the scan.
        Message message = scanHandler.obtainMessage();
        message.arg1 = position;
        scanHandler.sendMessage(message);
    }

    /**
     * 添加重复数据到视图
     *
     * @param contactId 联系人ID
     * @param name      联系人姓名
     * @param category  数据类型
     * @param value     信息值
     */
    private void addDuplicateInfo(int contactId, final String name, final String category, final String value) {
        // Each id is recorded once even when several categories repeat, and startMerge rewrites
        // every contact in this list. The id is added on the scan thread while the row is added
        // later on the UI thread.
        if (!duplicateIds.contains(contactId)) {
            duplicateIds.add(contactId);
        }
        // items backs the adapter, so it is changed only on the UI thread, together with
        // notifyDataSetChanged.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DuplicateItem item = new DuplicateItem();
                item.setName(name);
                item.setCategory(category);
                item.setValue(value);
                items.add(item);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Created on the main thread while the activity is constructed, so it runs on the main looper.
     * The scan ends when position equals the contact count: with 120 contacts the 120th message
     * shows the done text and then either the no-duplicates icon or the merge button.
     */
    private Handler scanHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int position = msg.arg1;
            progressBar.setProgress(position);
            if (position == contacts.size()) {
                tipText.setText("扫描完毕");
                if (items.size() == 0) {
                    yesIcon.setVisibility(View.VISIBLE);
                    yesText.setVisibility(View.VISIBLE);
                } else {
                    dealButton.setVisibility(View.VISIBLE);
                }
                scanning = false;
            }
            // Returning false lets the Handler's own handleMessage run too, which adds nothing
            // here.
            return false;
        }
    });
    /**
     * Receives the single empty message sent after every contact is processed; it closes the
     * loading dialog and hides the list and controls in favour of the finished state.
     */
    private Handler mergeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LoadingDialog.getInstance().dismiss();
            items.clear();
            adapter.notifyDataSetChanged();
            listView.setVisibility(View.GONE);
            dealButton.setText("合并完成");
            dealButton.setEnabled(false);
            dealButton.setVisibility(View.GONE);
            yesIcon.setVisibility(View.VISIBLE);
            yesText.setVisibility(View.VISIBLE);
            yesText.setText("合并完成");
            topLayout.setVisibility(View.GONE);
        }
    };

    private void bindViews() {
        topLayout = (LinearLayout) findViewById(R.id.ll_top);
        progressBar = (ProgressBar) findViewById(R.id.pb_loading);
        tipText = (TextView) findViewById(R.id.tv_tip);
        listView = (ListView) findViewById(R.id.lv_items);
        dealButton = (Button) findViewById(R.id.btn_deal);
        yesIcon = (ImageView) findViewById(R.id.iv_yes);
        yesText = (TextView) findViewById(R.id.tv_yes);
        backButton = (ImageButton) findViewById(R.id.ib_back);
    }

    /**
     * The back icon, the tick icon and the back key all go through exitActivity, so the same
     * double-press rule applies to each.
     */
    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitActivity();
            }
        });
        dealButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startMerge();
            }
        });
        yesIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitActivity();
            }
        });
    }

    /**
     * 开始进行数据合并
     */
    private void startMerge() {
        // A null list means no scan has started and an empty one means the scan found nothing;
        // both only show the no-duplicates toast.
        if (duplicateIds == null) {
            ToastUtil.showRes(activity, R.string.nothing_dupl_data);
        } else if (duplicateIds.size() == 0) {
            ToastUtil.showRes(activity, R.string.nothing_dupl_data);
        } else {
            // The loading dialog stays up until mergeHandler dismisses it after the loop.
            LoadingDialog.getInstance().showWithMessage(this, getResources().getString(R.string.dealing_dupl_data), false);
            final fy.ContactWriter merger = fy.ContactWriter.getInstance(activity);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // For each contact with duplicates, reads its full detail, splits each field
                    // into a list, removes repeats, inserts a new contact with the cleaned values
                    // and then deletes the old raw contacts.
                    for (int contactId : duplicateIds) {
                        ContactDetail contact = ContactManager.getInstance(activity).getContactDetail(contactId + "");
                        String name = contact.getName();
                        String phone = contact.getPhones();
                        String email = contact.getEmails();
                        String address = contact.getAddresses();
                        String company = contact.getCompanies();
                        String title = contact.getTitles();
                        String remark = contact.getRemarks();
                        ArrayList<String> phoneList = dw.FieldParser.split(phone);
                        ArrayList<String> emailList = dw.FieldParser.split(email);
                        ArrayList<String> addressList = dw.FieldParser.split(address);
                        ArrayList<String> companyList = dw.FieldParser.split(company);
                        ArrayList<String> titleList = dw.FieldParser.split(title);
                        ArrayList<String> remarkList = dw.FieldParser.split(remark);
                        phoneList = ListUtil.removeDuplicates(phoneList);
                        emailList = ListUtil.removeDuplicates(emailList);
                        addressList = ListUtil.removeDuplicates(addressList);
                        companyList = ListUtil.removeDuplicates(companyList);
                        titleList = ListUtil.removeDuplicates(titleList);
                        remarkList = ListUtil.removeDuplicates(remarkList);
                        // After each list is deduplicated, any email value that also appears among
                        // the phones is removed from the phone list, one match per email.
                        if (phoneList != null && emailList != null) {
                            for (String mail : emailList) {
                                phoneList = removeValue(phoneList, mail);
                            }
                        }
                        // Raw contact ids are read before the insert, so the list holds only the
                        // old records and the new contact is not deleted.
                        ArrayList<Long> rawIds = app.contact.ContactManager.withContext(activity).rawContactIdsOf(contactId);
                        try {
                            // The delete runs only after a successful insert; if the insert
                            // throws, the old contact stays and the loop moves to the next id.
                            merger.insertContact(name, phoneList, emailList, addressList, companyList, titleList, remarkList);
                            app.contact.ContactManager.withContext(activity).deleteRawContacts(rawIds);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        } catch (OperationApplicationException e) {
                            e.printStackTrace();
                        }
                    }
                    // Sent once after all ids, whatever happened to individual contacts.
                    mergeHandler.sendEmptyMessage(0);
                }
            }).start();
        }
    }

    /**
     * Removes at most one element, the last one equal to value, and returns the same list: [a, b,
     * a] with a becomes [a, b]. A null list is returned as null.
     */
    public ArrayList<String> removeValue(ArrayList<String> list, String value) {
        if (list == null) {
            return null;
        } else {
            int position = -1;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).equals(value)) {
                    position = i;
                }
            }
            if (position != -1) {
                list.remove(position);
            }
            return list;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Swallows auto-repeated menu key events; the first press still goes through.
        if (event.getRepeatCount() > 0 && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here, so it goes through exitActivity instead of the default
        // finish.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                exitActivity();
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void exitActivity() {
        // While scanning, the first press only shows a toast and stores lastBackTime; a second
        // press within 2000 ms finishes, provided a back key-up has been seen. Presses at 0 ms and
        // 1500 ms exit; presses at 0 ms and 2500 ms only show the toast again.
        if (scanning) {
            long current = System.currentTimeMillis();
            if ((current - lastBackTime) > 2000) {
                ToastUtil.show(activity, "正在扫描数据，再按一次可退出");
                lastBackTime = System.currentTimeMillis();
            } else if (exitRequested) {
                // The scan thread is interrupted and dropped before finishing; an interrupt only
                // asks the thread to stop.
                if (scanThread != null) {
                    if (!scanThread.isInterrupted()) {
                        scanThread.interrupt();
                        scanThread = null;
                    }
                }
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Becomes true on the first back key-up and is not reset anywhere here; until then a second
     * press inside the window does not exit.
     */
    private boolean exitRequested = false;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                exitRequested = true;
                break;
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Swipe-back follows the same exit rule as the back key.
     */
    @Override
    public void onSwipeBack() {
        exitActivity();
    }
}
