/*
 * Loads the device contact list on a background thread once permissions allow, shows the contact
 * and call-log counts, and offers four actions: a duplicate scan, an empty-contact scan, deleting
 * all contacts and deleting all call logs. Each scan runs on a worker thread that calls
 * ContactManager.exportContactDetails with a per-contact callback. The callback appends to list
 * fields on the activity and reports progress through onScanProgress, which switches to the UI
 * thread and, once progress reaches the total, sends a delayed message to resultHandler. That
 * handler either shows a check mark and resets the page, or hands the findings to a follow-up
 * activity started for result. When that activity returns RESULT_OK, the list is cleared and
 * reloaded through the permission check.
 */
package com.ralretor.backup.ui.activity.local.contact;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dialog.LoadingDialog;
import app.util.PermissionUtil;
import app.util.ScreenUtils;
import app.util.ViewAnimUtil;

import permission.PermissionHelper;

import dialog.ConfirmDialog;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.skyfishjy.library.RippleBackground;
import com.ralretor.CustomApp;
import com.ralretor.backup.model.bean.po.Calllog;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.activity.local.calllog.LocalCalllogActivity;
import com.ralretor.ui.activity.R;

import androidx.annotation.NonNull;

import toast.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import app.contact.CallLogManager;
import app.contact.ContactManager;
import app.contact.SmsUtils;

import app.model5.ItemGroup;
import app.model5.NamePair;

import pub.devrel.easypermissions.AppSettingsDialog;

/**
 * 本地通讯录管理页面：去重、清空通话记录。
 */
public class LocalContactMgrActivity extends BaseGestureActivity implements PermissionHelper.PermissionCallback {

    public ImageButton backButton;
    public ImageView bgImage;
    public LinearLayout rmvDuplLayout;
    public LinearLayout delEmptyLayout;
    public LinearLayout clearContactLayout;
    public LinearLayout clearCalllogLayout;
    public CircleProgressBar progressBar;
    public TextView contactCount;
    public TextView calllogCount;

    /**
     * Request codes that select the branch in onActivityResult; permissionRequestCode is also used
     * for the permission request and for the settings dialog shown after a denial.
     */
    public final int rmvDuplRequestCode = 10001;
    public final int emptyRequestCode = 10002;
    public final int permissionRequestCode = 10003;
    /**
     * Assigned to this in onCreate and used as the Context inside anonymous classes and inside the
     * static scan tasks, which reach it through their owner reference.
     */
    public LocalContactMgrActivity activity;

    public TextView scanText;
    public TextView scanPercent;
    public ImageView yesIcon;
    public LinearLayout scanLayout;

    /**
     * Space-stripped names seen during a duplicate scan: uniqueNames holds every distinct name,
     * and duplNames holds names seen at least twice. Both are recreated in launchDuplicateThread.
     */
    public ArrayList<String> uniqueNames;
    public ArrayList<String> duplNames;

    /**
     * Ids of contacts whose phone, email, address or organization list makes
     * SmsUtils.findDuplicatePhones return a non-empty result; these are filled on the worker
     * thread by recordDuplicate.
     */
    public ArrayList<Integer> phoneNumIds;
    public ArrayList<Integer> emailIds;
    public ArrayList<Integer> addressIds;
    public ArrayList<Integer> organizIds;

    public RippleBackground rippleView;
    /**
     * Holds the most recently started scan thread; each new scan replaces it.
     */
    public Thread workerThread = null;

    /**
     * Set by loadContacts and null until the first load finishes, which is why every scan and
     * clear entry point checks it for null before use.
     */
    public ArrayList<NamePair> contacts;
    /**
     * Every named contact collected by the duplicate scan, handed to the next screen through
     * CustomApp.setDownloadTasks rather than as an intent extra.
     */
    public ArrayList<ItemGroup> allContacts;
    public ArrayList<Calllog> calllogs;

    /**
     * Contacts judged empty by the empty scan; a new list is created at the start of each scan.
     */
    public ArrayList<ItemGroup> emptyContacts;

    /**
     * Message codes: resultHandler switches on the done and reset codes, countHandler ignores the
     * code it receives, and rippleHandler uses msgHideRipple only to cancel and re-send its
     * pending stop.
     */
    public final int msgContactsLoaded = 1001;
    public final int msgDuplDone = 1002;
    public final int msgReset = 1003;
    public final int msgEmptyDone = 1004;
    public final int msgHideRipple = 1000;

    /**
     * Passed to onScanProgress so that, at completion, it knows whether to send msgDuplDone or
     * msgEmptyDone.
     */
    public final int scanTypeDupl = 1;
    public final int scanTypeEmpty = 2;

    /**
     * Created while the activity is constructed on the main thread, so its callback runs on the
     * main looper and may touch views; scan threads reach it only through the UI-thread post in
     * onScanProgress.
     */
    public Handler resultHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case msgDuplDone:
                    progressBar.setProgress(0);
                    scanPercent.setVisibility(View.GONE);
                    // The duplicate scan found nothing only when all five result lists are empty:
                    // the check icon is shown, the scan text is cleared, and msgReset restores the
                    // page 1.5 s later.
                    if (duplNames.size() == 0 && addressIds.size() == 0 && emailIds.size() == 0 && organizIds.size() == 0 && phoneNumIds.size() == 0) {
                        ViewAnimUtil.animateVisibility(yesIcon, View.VISIBLE, 500L);
                        scanText.setText("");
                        resultHandler.sendEmptyMessageDelayed(msgReset, 1500L);
                    } else {
                        setButtonsEnabled(true);
                        yesIcon.setVisibility(View.GONE);
                        scanLayout.setVisibility(View.GONE);
                        ViewAnimUtil.animateVisibility(scanLayout, 1, 80L);
                        Intent intent = new Intent(activity, ContactRmvDuplActivity.class);
                        intent.putStringArrayListExtra("duplNames", duplNames);
                        intent.putIntegerArrayListExtra("duplPhoneNumIds", phoneNumIds);
                        intent.putIntegerArrayListExtra("duplEmailIds", emailIds);
                        intent.putIntegerArrayListExtra("duplAddressIds", addressIds);
                        intent.putIntegerArrayListExtra("duplOrganizIds", organizIds);
                        // allContacts goes to the application singleton, not the intent;
                        // handleBack sets it back to null when the page is left.
                        CustomApp.getInstance().setDownloadTasks(allContacts);
                        startActivityForResult(intent, rmvDuplRequestCode);
                    }
                    break;
                case msgEmptyDone:
                    progressBar.setProgress(0);
                    scanPercent.setVisibility(View.GONE);
                    // Same outcome pattern as the duplicate case: an empty list shows the check
                    // icon and schedules a reset, otherwise the list is stored through
                    // CustomApp.setUploadTasks for ContactEmptyListActivity.
                    if (emptyContacts.size() == 0) {
                        ViewAnimUtil.animateVisibility(yesIcon, View.VISIBLE, 500L);
                        scanText.setText("");
                        resultHandler.sendEmptyMessageDelayed(msgReset, 1500L);
                    } else {
                        setButtonsEnabled(true);
                        yesIcon.setVisibility(View.GONE);
                        scanLayout.setVisibility(View.GONE);
                        ViewAnimUtil.animateVisibility(scanLayout, 1, 80L);
                        Intent intent = new Intent(activity, ContactEmptyListActivity.class);
                        CustomApp.getInstance().setUploadTasks(emptyContacts);
                        startActivityForResult(intent, emptyRequestCode);
                    }
                    break;
                // Sent 1.5 s after a scan that found nothing; it re-enables the buttons and hides
                // the scan UI, which also lets handleBack leave the page again.
                case msgReset:
                    setButtonsEnabled(true);
                    yesIcon.setVisibility(View.GONE);
                    scanLayout.setVisibility(View.GONE);
                    scanPercent.setVisibility(View.GONE);
                    ViewAnimUtil.animateVisibility(scanLayout, 1, 80L);
                    break;
            }
            return false;
        }
    });

    /**
     * Stops the ripple on any message it receives; scheduleRippleStop is its only sender.
     */
    public Handler rippleHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            rippleView.stopRippleAnimation();
            return false;
        }
    });

    /**
     * Runs on the main thread after loadContacts finishes, so every reload of contacts also
     * refreshes the contact count and then the call-log count.
     */
    public Handler countHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (contacts != null && contacts.size() > 0) {
                // The size is concatenated with empty strings only to turn the number into text.
                contactCount.setText("" + contacts.size() + "");
            } else {
                contactCount.setText("\u672c\u5730\u901a\u8baf\u5f55\u8054\u7cfb\u4eba\u4e3a\u7a7a");
            }
            checkCalllogPermission();
            return false;
        }
    });

    /**
     * Runnable for the empty-contact scan. total is contacts.size() taken when the scan starts,
     * and is used both for the percentage and to detect the last callback.
     */
    public static class EmptyScanTask implements Runnable {
        private final LocalContactMgrActivity owner;
        private final int total;

        EmptyScanTask(LocalContactMgrActivity owner, int total) {
            this.owner = owner;
            this.total = total;
        }

        @Override
        public void run() {
            // Completion is detected only when a callback reports progress equal to total, so the
            // scan UI finishes only if the export reaches that value.
            ContactManager.withContext(owner.activity).exportContactDetails(owner.contacts, new EmptyScanCallback(this));
        }

        public static class EmptyScanCallback implements ContactManager.ContactDetailCallback {
            private final EmptyScanTask task;

            EmptyScanCallback(EmptyScanTask task) {
                this.task = task;
            }

            @Override
            public void onContactDetails(int id, String name, ArrayList<String> phones, ArrayList<String> emails, ArrayList<String> addresses, ArrayList<String> organizations, int progress) {
                if (name == null || name.length() <= 0) {
                    ItemGroup contact = new ItemGroup();
                    contact.setGroupId(id);
                    contact.setName("");
                    contact.setMembers(phones);
                    task.owner.emptyContacts.add(contact);
                } else {
                    String trimmed = name.replace(" ", "");
                    if (trimmed.length() == 0) {
                        ItemGroup contact = new ItemGroup();
                        contact.setGroupId(id);
                        contact.setName("");
                        contact.setMembers(phones);
                        task.owner.emptyContacts.add(contact);
                    } else if (phones == null) {
                        ItemGroup contact = new ItemGroup();
                        contact.setGroupId(id);
                        contact.setName(trimmed);
                        contact.setMembers(null);
                        task.owner.emptyContacts.add(contact);
                    } else if (phones.size() > 0 && task.owner.isAllBlank(phones)) {
                        ItemGroup contact = new ItemGroup();
                        contact.setGroupId(id);
                        contact.setName(trimmed);
                        contact.setMembers(null);
                        task.owner.emptyContacts.add(contact);
                    }
                }
                // Progress is reported for every contact, including the ones that are not added,
                // so the bar advances once per contact.
                task.owner.onScanProgress(task.owner.scanTypeEmpty, task.total, progress);
            }
        }
    }

    /**
     * Runnable for the duplicate scan, built the same way as EmptyScanTask but with a callback
     * that feeds allContacts and the duplicate lists.
     */
    public static class DuplicateScanTask implements Runnable {
        private final LocalContactMgrActivity owner;
        private final int total;

        DuplicateScanTask(LocalContactMgrActivity owner, int total) {
            this.owner = owner;
            this.total = total;
        }

        @Override
        public void run() {
            ContactManager.withContext(owner.activity).exportContactDetails(owner.contacts, new DuplicateScanCallback(this));
        }

        public static class DuplicateScanCallback implements ContactManager.ContactDetailCallback {
            private final DuplicateScanTask task;

            DuplicateScanCallback(DuplicateScanTask task) {
                this.task = task;
            }

            @Override
            public void onContactDetails(int id, String name, ArrayList<String> phones, ArrayList<String> emails, ArrayList<String> addresses, ArrayList<String> organizations, int progress) {
                if (name != null && name.length() > 0) {
                    ItemGroup group = new ItemGroup();
                    group.setGroupId(id);
                    group.setName(name);
                    group.setMembers(phones);
                    task.owner.allContacts.add(group);
                    task.owner.recordDuplicate(id, name, phones, emails, addresses, organizations, progress);
                }
                task.owner.onScanProgress(task.owner.scanTypeDupl, task.total, progress);
            }
        }
    }

    /**
     * Called on the worker thread for each contact and posts all UI work to the main thread. The
     * percentage uses integer division: progress 3 of total 7 gives 300 / 7 = 42%. total is never
     * zero here, because both scans start only when contacts is non-empty.
     */
    private void onScanProgress(int scanType, int total, int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scanPercent.setText((progress * 100 / total) + "%");
                progressBar.setProgress(progress);
                // On the last contact, the done message is delayed 500 ms so the full bar and 100%
                // stay visible briefly; the ripple then fades over 2 s.
                if (progress == total) {
                    if (scanType == scanTypeDupl) {
                        resultHandler.sendEmptyMessageDelayed(msgDuplDone, 500L);
                    } else if (scanType == scanTypeEmpty) {
                        resultHandler.sendEmptyMessageDelayed(msgEmptyDone, 500L);
                    }
                    scheduleRippleStop();
                }
            }
        });
    }

    /**
     * Runs on the worker thread once per named contact. Names are compared with spaces removed:
     * the first occurrence goes into uniqueNames and the second into duplNames, while later ones
     * change nothing. For example, "Ann", "A nn", "Ann" leaves uniqueNames ["Ann"] and duplNames
     * ["Ann"]. Each id is added at most once to each of the four id lists per call.
     */
    private void recordDuplicate(int id, String name, ArrayList<String> phones, ArrayList<String> emails, ArrayList<String> addresses, ArrayList<String> organizations, int i) {
        ArrayList<String> duplicatePhones = SmsUtils.findDuplicatePhones(phones);
        ArrayList<String> duplicateEmails = SmsUtils.findDuplicatePhones(emails);
        ArrayList<String> duplicateAddresses = SmsUtils.findDuplicatePhones(addresses);
        ArrayList<String> duplicateOrganizs = SmsUtils.findDuplicatePhones(organizations);

        String trimmedName = name == null ? "" : name.replace(" ", "");
        if (!uniqueNames.contains(trimmedName)) {
            uniqueNames.add(trimmedName);
        } else if (!duplNames.contains(trimmedName)) {
            duplNames.add(trimmedName);
        }
        if (duplicatePhones != null && duplicatePhones.size() > 0) {
            phoneNumIds.add(id);
        }
        if (duplicateEmails != null && duplicateEmails.size() > 0) {
            emailIds.add(id);
        }
        if (duplicateAddresses != null && duplicateAddresses.size() > 0) {
            addressIds.add(id);
        }
        if (duplicateOrganizs != null && duplicateOrganizs.size() > 0) {
            organizIds.add(id);
        }
    }

    /**
     * Returns null when there are no collected contacts or the name is null or empty. Otherwise it
     * returns every collected group whose space-stripped name equals the space-stripped argument,
     * which may be an empty list.
     */
    private ArrayList<ItemGroup> findByName(String name) {
        if (allContacts == null || allContacts.size() <= 0 || name == null || name.length() <= 0) {
            return null;
        }
        ArrayList<ItemGroup> result = new ArrayList<>();
        for (ItemGroup group : allContacts) {
            String groupName = group.getName().replace(" ", "");
            String target = name.replace(" ", "");
            if (groupName.equals(target)) {
                result.add(group);
            }
        }
        return result;
    }

    private ArrayList<ItemGroup> findByNames(ArrayList<String> names) {
        if (allContacts == null || allContacts.size() <= 0 || names == null || names.size() <= 0) {
            return null;
        }
        ArrayList<ItemGroup> result = new ArrayList<>();
        for (String name : names) {
            result.addAll(findByName(name));
        }
        return null;
    }

    /**
     * Returns true for a null or empty list and for a list whose items are all null or made only
     * of spaces, and false at the first item with any other character. For example, ["", null, "
     * "] gives true and ["", "5"] gives false.
     */
    private boolean isAllBlank(ArrayList<String> items) {
        if (items != null && items.size() > 0) {
            for (String item : items) {
                if (item != null && item.replace(" ", "").length() != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * activity must be assigned before initView and the permission check, because the listeners
     * and background threads use it as their Context.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_contact_mgr);
        activity = this;
        initView();
        checkContactsPermission();
    }

    /**
     * The background height is set each time the window gains focus, to half the screen height; a
     * 1920 px screen gives 960 px.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            adjustBgHeight();
        }
    }

    /**
     * The back key is consumed (returns true) so that leaving always goes through handleBack and
     * its scan-in-progress check.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Forwards the raw results to PermissionHelper, passing this activity as its
     * PermissionCallback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * The swipe-back gesture from BaseGestureActivity follows the same path as the back key and
     * back button.
     */
    @Override

    public void onSwipeBack() {

        handleBack();

    }


    /**
     * Leaving is refused while the scan layout is visible, which stays true from the start of a
     * scan until msgReset or the result branch hides it. On exit, the contacts stored in CustomApp
     * by the duplicate scan are released.
     */
    private void handleBack() {
        if (scanLayout.getVisibility() == View.VISIBLE) {
            ToastUtil.show(activity, "");
            return;
        }
        CustomApp.getInstance().setDownloadTasks(null);
        finish();
    }

    private void adjustBgHeight() {
        double screenHeight = ScreenUtils.getScreenHeight(activity);
        ScreenUtils.getScreenWidth(activity);
        ViewGroup.LayoutParams params = bgImage.getLayoutParams();
        params.height = (int) (screenHeight * 0.5);
        bgImage.setLayoutParams(params);
    }

    /**
     * On SDK 21 and above the four action rows get the ripple_bg drawable as their background.
     */
    private void initView() {
        toolbarHelper.titleBar(R.id.top_view).init();
        bindViews();
        setClickListeners();
        if (CustomApp.getInstance().getSdkVersion() >= 21) {
            rmvDuplLayout.setBackgroundResource(R.drawable.ripple_bg);
            delEmptyLayout.setBackgroundResource(R.drawable.ripple_bg);
            clearContactLayout.setBackgroundResource(R.drawable.ripple_bg);
            clearCalllogLayout.setBackgroundResource(R.drawable.ripple_bg);
        }
        progressBar.setProgressFormatter(null);
    }

    private void bindViews() {
        backButton = findViewById(R.id.ib_back);
        bgImage = findViewById(R.id.iv_bg);
        rmvDuplLayout = findViewById(R.id.ll_rmv_dupl);
        delEmptyLayout = findViewById(R.id.ll_del_empty);
        clearContactLayout = findViewById(R.id.ll_clear_contact);
        clearCalllogLayout = findViewById(R.id.ll_clear_calllog);
        progressBar = findViewById(R.id.line_progress);
        contactCount = findViewById(R.id.tv_contact_count);
        calllogCount = findViewById(R.id.tv_calllog_count);
        scanLayout = findViewById(R.id.ll_scan);
        scanText = findViewById(R.id.tv_scan);
        scanPercent = findViewById(R.id.tv_scan_pb);
        yesIcon = findViewById(R.id.iv_yes);
        rippleView = findViewById(R.id.ripple);
    }

    /**
     * Wires the back button and the four action rows; each row's handler checks its own
     * preconditions before doing anything.
     */
    private void setClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBack();
            }
        });
        rmvDuplLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDuplicateScan();
            }
        });
        delEmptyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startEmptyScan();
            }
        });
        clearContactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showClearContactDialog();
            }
        });
        clearCalllogLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showClearCalllogDialog();
            }
        });
    }

    /**
     * Refuses to start when contacts is not loaded yet (null) or is empty. Disabling the buttons
     * before the thread starts keeps a second scan or a delete from starting while this one runs.
     */
    private void startDuplicateScan() {
        if (contacts == null) {
            ToastUtil.show(activity, "");
            return;
        }
        if (contacts.size() == 0) {
            ToastUtil.show(activity, "");
            return;
        }
        scanLayout.setVisibility(View.VISIBLE);
        scanText.setVisibility(View.VISIBLE);
        scanText.setText("\u6b63\u5728\u626b\u63cf\u8054\u7cfb\u4eba\u6570\u636e...");
        scanPercent.setVisibility(View.VISIBLE);
        scanPercent.setText("0%");
        yesIcon.setVisibility(View.GONE);
        setButtonsEnabled(false);
        ViewAnimUtil.animateVisibility(scanLayout, View.VISIBLE, 80L);
        startRippleAnimation();
        launchDuplicateThread();
    }

    /**
     * emptyContacts and the progress maximum are reset before the thread starts, because the
     * callback appends to that list and reports progress values from 0 up to total.
     */
    private void startEmptyScan() {
        if (contacts == null) {
            ToastUtil.show(activity, "");
            return;
        }
        if (contacts.size() == 0) {
            ToastUtil.show(activity, "");
            return;
        }
        scanLayout.setVisibility(View.VISIBLE);
        scanText.setVisibility(View.VISIBLE);
        scanText.setText("\u6b63\u5728\u626b\u63cf\u8054\u7cfb\u4eba\u6570\u636e...");
        scanPercent.setVisibility(View.VISIBLE);
        scanPercent.setText("0%");
        yesIcon.setVisibility(View.GONE);
        setButtonsEnabled(false);
        ViewAnimUtil.animateVisibility(scanLayout, View.VISIBLE, 80L);
        emptyContacts = new ArrayList<>();
        int total = contacts.size();
        progressBar.setMax(total);
        progressBar.setProgress(0);
        startRippleAnimation();
        workerThread = new Thread(new EmptyScanTask(this, total));
        workerThread.start();
    }

    private void startRippleAnimation() {
        ViewAnimUtil.animateVisibility(rippleView, View.VISIBLE, 2000L);
        rippleView.startRippleAnimation();
    }

    /**
     * All result lists are recreated before the thread starts, so results from an earlier scan
     * never mix with the new one. The progress maximum equals the contact count, so callback
     * progress maps straight onto the bar.
     */
    private void launchDuplicateThread() {
        uniqueNames = new ArrayList<>();
        duplNames = new ArrayList<>();
        phoneNumIds = new ArrayList<>();
        emailIds = new ArrayList<>();
        addressIds = new ArrayList<>();
        organizIds = new ArrayList<>();
        allContacts = new ArrayList<>();
        int total = contacts.size();
        progressBar.setMax(total);
        progressBar.setProgress(0);
        workerThread = new Thread(new DuplicateScanTask(this, total));
        workerThread.start();
    }

    /**
     * Removing any pending stop first keeps exactly one stop scheduled, 2 s from the latest call.
     */
    private void scheduleRippleStop() {
        rippleHandler.removeMessages(msgHideRipple);
        rippleHandler.sendEmptyMessageDelayed(msgHideRipple, 2000L);
        ViewAnimUtil.animateVisibility(rippleView, 1, 2000L);
    }

    /**
     * Affects only the four action rows; the back button stays enabled, and handleBack guards
     * against leaving mid-scan instead.
     */
    private void setButtonsEnabled(boolean enabled) {
        rmvDuplLayout.setEnabled(enabled);
        delEmptyLayout.setEnabled(enabled);
        clearContactLayout.setEnabled(enabled);
        clearCalllogLayout.setEnabled(enabled);
    }

    /**
     * On API 23 and above, contacts load only once the combined contacts and call-log permissions
     * are held; otherwise a request is made and loading continues from onPermissionGranted. Below
     * API 23 the load starts directly.
     */
    private void checkContactsPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionHelper.hasPermissions(this, PermissionUtil.CONTACTS_CALL_LOG_PERMISSIONS)) {
                loadContacts();
            } else {
                PermissionHelper.requestPermissions(this, "\u8be5\u529f\u80fd\u6b63\u5e38\u8fd0\u884c\u9700\u8981\u83b7\u53d6\u624b\u673a\u901a\u8baf\u5f55\u8bfb\u5199\u6743\u9650\u548c\u624b\u673a\u901a\u8bdd\u8bb0\u5f55\u8bfb\u5199\u6743\u9650", permissionRequestCode, PermissionUtil.CONTACTS_CALL_LOG_PERMISSIONS);
            }
        } else {
            loadContacts();
        }
    }

    /**
     * A missing call-log permission triggers no request; the call-log count simply stays hidden.
     */
    private void checkCalllogPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionHelper.hasPermissions(this, PermissionUtil.CALL_LOG_PERMISSIONS)) {
                loadCalllogCount();
            }
        } else {
            loadCalllogCount();
        }
    }

    /**
     * The contact query runs off the UI thread; the field is assigned on that thread before
     * countHandler is signalled to update the views.
     */
    private void loadContacts() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContactManager manager = ContactManager.withContext(activity);
                contacts = manager.loadContactList();
                countHandler.sendEmptyMessage(msgContactsLoaded);
            }
        }).start();
    }

    /**
     * Runs on the main thread when called from countHandler. The list is kept so
     * showClearCalllogDialog can check whether there is anything to delete.
     */
    private void loadCalllogCount() {
        CallLogManager manager = CallLogManager.withActivity(activity);
        calllogs = manager.getCallLogs();
        if (calllogs != null) {
            int count = calllogs.size();
            calllogCount.setText(" " + count + "");
            calllogCount.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Contacts reload only when the granted list contains all four contact and call-log read/write
     * permissions; a partial grant does nothing here.
     */
    @Override
    public void onPermissionGranted(int requestCode, @NonNull List<String> perms) {
        if (perms != null && perms.contains(Manifest.permission.WRITE_CONTACTS) && perms.contains(Manifest.permission.READ_CONTACTS) && perms.contains(Manifest.permission.WRITE_CALL_LOG) && perms.contains(Manifest.permission.READ_CALL_LOG)) {
            loadContacts();
        }
    }

    /**
     * The settings dialog uses permissionRequestCode, so when the user returns, onActivityResult
     * re-checks the permission and closes the page if it is still missing.
     */
    @Override
    public void onPermissionDenied(int requestCode, @NonNull List<String> perms) {
        new AppSettingsDialog.Builder(this).setTitle("\u6743\u9650\u5df2\u7ecf\u88ab\u60a8\u62d2\u7edd").setRationale("\u5982\u679c\u4e0d\u6253\u5f00\u6743\u9650\u5219\u65e0\u6cd5\u4f7f\u7528\u8be5\u529f\u80fd,\u70b9\u51fb\u786e\u5b9a\u53bb\u6253\u5f00\u6743\u9650").setRequestCode(permissionRequestCode).build().show();
    }

    /**
     * Cancelling the permission flow leaves the page through handleBack.
     */
    @Override
    public void onCancel() {
        handleBack();
    }

    /**
     * Confirming deletes every raw contact, while cancelling opens LocalContactActivity instead of
     * simply closing the dialog.
     */
    private void showClearContactDialog() {
        if (contacts == null) {
            ToastUtil.show(activity, "");
            return;
        }
        if (contacts.size() == 0) {
            ToastUtil.show(activity, "");
            return;
        }
        new ConfirmDialog(activity, R.style.dialog, "\u786e\u8ba4\u5220\u9664\u672c\u5730\u901a\u8baf\u5f55\u4e2d\u6240\u6709\u8054\u7cfb\u4eba?", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(Dialog dlg) {
                dlg.dismiss();
                deleteAllContacts();
            }
        }).setTitle("").setConfirmText("").setCancelText("").setCancelListener(new ConfirmDialog.CancelCallback() {
            @Override
            public void onCancel(Dialog dlg) {
                dlg.dismiss();
                startActivity(new Intent(activity, LocalContactActivity.class));
            }
        }).show();
    }

    /**
     * The dialog is refused only when the call logs were loaded and are empty; a null list, for
     * example when the call-log permission is missing, still shows it.
     */
    private void showClearCalllogDialog() {
        if (calllogs != null && calllogs.size() == 0) {
            ToastUtil.show(activity, "");
            return;
        }
        new ConfirmDialog(activity, R.style.dialog, "\u786e\u8ba4\u5220\u9664\u672c\u5730\u6240\u6709\u901a\u8bdd\u8bb0\u5f55?", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(Dialog dlg) {
                dlg.dismiss();
                deleteAllCalllogs();
            }
        }).setTitle("").setConfirmText("").setCancelText("").setCancelListener(new ConfirmDialog.CancelCallback() {
            @Override
            public void onCancel(Dialog dlg) {
                dlg.dismiss();
                startActivity(new Intent(activity, LocalCalllogActivity.class));
            }
        }).show();
    }

    /**
     * The deletion runs on a background thread with a loading dialog; the dialog is dismissed and
     * the count hidden back on the UI thread.
     */
    private void deleteAllCalllogs() {
        LoadingDialog.getInstance().showWithMessage(activity, "\u6b63\u5728\u5220\u9664\u901a\u8bdd\u8bb0\u5f55...", false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                CallLogManager manager = CallLogManager.withActivity(activity);
                manager.deleteCallLogs();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.getInstance().dismiss();
                        ToastUtil.show(activity, "");
                        calllogCount.setVisibility(View.GONE);
                        // the call log list may not have been loaded yet
                        if (calllogs != null) {
                            calllogs.clear();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Clearing contacts after the deletion makes later scan and clear actions hit the empty-list
     * guard until the list is reloaded.
     */
    private void deleteAllContacts() {
        LoadingDialog.getInstance().showWithMessage(activity, "\u6b63\u5728\u5220\u9664\u8054\u7cfb\u4eba...", false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContactManager manager = ContactManager.withContext(activity);
                manager.deleteAllRawContacts();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.getInstance().dismiss();
                        contactCount.setText("");
                        ToastUtil.show(activity, "");
                        contacts.clear();
                    }
                });
            }
        }).start();
    }

    /**
     * RESULT_OK from either follow-up screen means contacts changed, so the list is cleared and
     * reloaded, which also refreshes both counts. Any other result code leaves the current list in
     * place.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == rmvDuplRequestCode) {
            if (resultCode == RESULT_OK) {
                contacts.clear();
                checkContactsPermission();
            }
        } else if (requestCode == emptyRequestCode) {
            if (resultCode == RESULT_OK) {
                contacts.clear();
                checkContactsPermission();
            }
        } else if (requestCode == permissionRequestCode) {
            // Reached on return from the settings dialog: contacts load if the permissions are now
            // held, otherwise the page closes.
            if (PermissionUtil.hasContactsCallLogPermission(this)) {
                loadContacts();
            } else {
                finish();
            }
        }
    }
}
