/*
 * Lists four ways to import contacts and sends each tap to another screen: local file import
 * (after storage permission), cloud contacts (after login), local backup records, or a QR scan
 * (after camera permission). Child screens are started for a result, and any started with
 * importRequestCode that returns RESULT_OK sets the imported flag. Every exit path (back button,
 * back key, swipe) goes through finishWithResult, which reports RESULT_OK to the caller only when
 * that flag is set. Permission outcomes arrive through onPermissionGranted and onPermissionDenied,
 * and the return from the settings dialog is handled in onActivityResult.
 */
package com.ralretor.backup.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import app.adapter.ImportWayAdapter;
import app.util.PermissionUtil;

import item.ImportWay;

import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.activity.cloud.contact.CloudContactActivity;
import com.ralretor.backup.ui.activity.cloud.login.LoginActivity;
import com.ralretor.backup.ui.activity.qr.QrContactDetailActivity;
import com.ralretor.libzxing.zxing.activity.CaptureActivity;
import com.ralretor.ui.activity.R;

import session.UserSession;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import permission.PermissionHelper;

import pub.devrel.easypermissions.AppSettingsDialog;

import toast.ToastUtil;

public class ContactImptWayListActivity extends BaseGestureActivity implements PermissionHelper.PermissionCallback {

    /**
     * Request codes that onActivityResult and onPermissionGranted branch on. The camera permission
     * request uses its own literal, 10007, instead.
     */
    public final int scanRequestCode = 10001;
    public final int permissionRequestCode = 10002;
    public final int settingsRequestCode = 10003;
    public final int importRequestCode = 10004;

    /**
     * Set in onCreate before setupViews and initWayItems. Click handlers and the adapter use it as
     * their context.
     */
    public ContactImptWayListActivity activity;

    public ImageButton backButton;
    public ListView wayList;

    public ArrayList<ImportWay> wayItems;
    public ImportWayAdapter wayAdapter;

    /**
     * Becomes true when any child started with importRequestCode returns RESULT_OK. It is reset
     * whenever the list is built.
     */
    public boolean imported = false;

    public static void handleBackClick(ContactImptWayListActivity self) {
        self.finishWithResult();
    }

    public static void handleLocalImportClick(ContactImptWayListActivity self) {
        self.startLocalImport();
    }

    /**
     * Returns the stored activity field, not the argument, so it depends on onCreate having run.
     */
    public static ContactImptWayListActivity getSelf(ContactImptWayListActivity self) {
        return self.activity;
    }

    public static void handleCameraClick(ContactImptWayListActivity self) {
        self.checkCameraPermission();
    }

    private void finishWithResult() {
        // Without an import the result stays unset, which the caller receives as RESULT_CANCELED.
        if (imported) {
            setResult(RESULT_OK);
        }
        finish();
    }

    private void bindViews() {
        backButton = (ImageButton) findViewById(R.id.ib_back);
        wayList = (ListView) findViewById(R.id.lv_ways);
    }

    private void startLocalImport() {
        // From API 23 on, storage is a runtime permission. If it is held, the import screen opens
        // at once; if not, a request goes out under permissionRequestCode and onPermissionGranted
        // opens the screen. Older versions grant it at install, so the screen opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionHelper.hasPermissions(activity, PermissionUtil.STORAGE_PERMISSIONS)) {
                startActivityForResult(new Intent(activity, ImptContactActivity.class), importRequestCode);
            } else { // 没有存储卡读写权限，动态申请
                PermissionHelper.requestPermissions(activity, "该功能正常运行需要获取存储卡读写权限", permissionRequestCode, PermissionUtil.STORAGE_PERMISSIONS);
            }
        } else {
            startActivityForResult(new Intent(activity, ImptContactActivity.class), importRequestCode);
        }
    }

    private void initWayItems() {
        imported = false;

        wayItems = new ArrayList<ImportWay>();

        // The order of items here is the position mapping used by the click switch: 0 local file,
        // 1 cloud, 2 backup records, 3 QR scan. Changing one requires changing the other.
        ImportWay item0 = new ImportWay();
        item0.setIcon(R.drawable.ic_file);
        item0.setTitle(R.string.local_file);
        wayItems.add(item0);

        ImportWay item1 = new ImportWay();
        item1.setIcon(R.drawable.cloud_download);
        item1.setTitle(R.string.cloud_contact);
        wayItems.add(item1);

        ImportWay item2 = new ImportWay();
        item2.setIcon(R.drawable.ic_history);
        item2.setTitle(R.string.local_bk_rec);
        wayItems.add(item2);

        ImportWay item3 = new ImportWay();
        item3.setIcon(R.drawable.ic_qr);
        item3.setTitle(R.string.scan_qr_add_contact);
        wayItems.add(item3);

        wayAdapter = new ImportWayAdapter(activity, wayItems);
        wayList.setAdapter(wayAdapter);
    }

    private void setupViews() {
        toolbarHelper.titleBar(R.id.toolbar).init();

        bindViews();

        bindListeners();

        // The ripple selector is applied only when the app reports Lollipop or later.
        if (CustomApp.getInstance().getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            wayList.setSelector(R.drawable.ripple_bg);
        }
    }

    /**
     * 请求照相机权限
     */
    private void requestCameraPermission() {
        // Uses 10007 rather than one of the request-code fields. onPermissionGranted recognizes
        // the camera grant by permission name, not by code.
        PermissionHelper.requestPermissions(this, "该功能正常运行需要获取手机视频拍照权限", 10007, PermissionUtil.CAMERA_PERMISSIONS);
    }

    /**
     * 检查照相机权限
     */
    private void checkCameraPermission() {
        // Same version split as startLocalImport: below API 23 the camera permission is granted at
        // install, so the scanner opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionHelper.hasPermissions(this, PermissionUtil.CAMERA_PERMISSIONS)) {  // 有照相机权限
                startCaptureActivity();
            } else {  // 没有照相机权限，动态申请
                requestCameraPermission();
            }
        } else {
            startCaptureActivity();
        }
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackClick(activity);
            }
        });

        wayList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                switch (position) {
                    case 0:  // 本地联系人文件
                        handleLocalImportClick(activity);
                        break;
                    case 1:  // 云端联系人
                        // A user who isn't logged in goes to LoginActivity under
                        // permissionRequestCode. That code's branch in onActivityResult does
                        // nothing, so the cloud list does not open afterwards. A logged-in user
                        // goes straight to cloud contacts under importRequestCode.
                        if (!UserSession.getInstance().isLoggedIn()) {
                            intent = new Intent(getSelf(activity), LoginActivity.class);
                            startActivityForResult(intent, permissionRequestCode);
                        } else {
                            intent = new Intent(getSelf(activity), CloudContactActivity.class);
                            startActivityForResult(intent, importRequestCode);
                        }
                        break;
                    case 2:  // 本地备份记录
                        // ContactRecsListActivity returns RESULT_OK only when its hasChanged flag
                        // was set, and that marks this screen as imported.
                        intent = new Intent(getSelf(activity), ContactRecsListActivity.class);
                        startActivityForResult(intent, importRequestCode);
                        break;
                    case 3:  // 扫描二维码导入
                        handleCameraClick(activity);
                        break;
                }
            }
        });
    }

    /**
     * 启动二维码扫描界面
     */
    private void startCaptureActivity() {
        Intent intent = new Intent(this, CaptureActivity.class);
        startActivityForResult(intent, scanRequestCode);
    }

    /**
     * 处理滑动返回
     */
    @Override
    public void onSwipeBack() {
        finishWithResult();
    }

    @Override
    public void onPermissionDenied(int requestCode, @NonNull List<String> perms) {
        // Any denied request shows the settings dialog tagged with settingsRequestCode. Returning
        // from it only rechecks the camera permission.
        new AppSettingsDialog
                .Builder(this)
                .setTitle("权限已经被您拒绝")
                .setRationale("如果不打开权限则无法使用该功能,点击确定去打开权限")
                .setRequestCode(settingsRequestCode).build().show();
    }

    /**
     * 屏蔽 Menu 键
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getRepeatCount() > 0 && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onPermissionGranted(int requestCode, @NonNull List<String> perms) {
        // The camera grant is checked first, by permission name, so it works whatever code the
        // request used. Otherwise, only a grant under permissionRequestCode opens the import
        // screen.
        if (perms != null && perms.contains(Manifest.permission.CAMERA)) {
            startCaptureActivity();
        } else if (requestCode == permissionRequestCode) {  // 存储卡读写权限已授予
            startActivityForResult(new Intent(activity, ImptContactActivity.class), importRequestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == scanRequestCode) { // 扫描二维码结果
            // A scan result must be non-empty and both start with "{" and end with "}". Each
            // failed check shows a toast and stops. For example, plain text like hello stops at
            // the opening-brace check.
            if (resultCode == RESULT_OK && data != null) {
                String json = data.getStringExtra("result");

                if (json == null || (json != null && json.length() == 0)) { // 内容为空
                    ToastUtil.showToast(activity, "");
                    return;
                }

                if (!json.startsWith("{")) { // 不符合条件
                    ToastUtil.showToast(activity, "");
                    return;
                }

                if (!json.endsWith("}")) { // 不符合条件
                    ToastUtil.showToast(activity, "");
                    return;
                }

                if (json.startsWith("http:") || json.startsWith("https:") || json.startsWith("www.")) { // 链接
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(json));
                    startActivity(intent);
                } else { // 有效的二维码
                    // Braced text is passed as the contact_json extra to QrContactDetailActivity,
                    // started with importRequestCode, so a RESULT_OK from it marks this screen as
                    // imported.
                    Intent intent = new Intent(activity, QrContactDetailActivity.class);
                    intent.putExtra("contact_json", json);
                    startActivityForResult(intent, importRequestCode);
                }
            }
        } else if (requestCode == permissionRequestCode) {
        } else if (requestCode == settingsRequestCode) {
            // Returning from system settings reopens the scanner only if the camera permission is
            // now held; a storage denial is not retried here.
            if (PermissionUtil.hasCameraPermission(this)) {
                startCaptureActivity();
            }
        } else if (requestCode == importRequestCode) {  // 导入联系人成功后
            if (resultCode == RESULT_OK) {
                // 已导入联系人
                imported = true;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_impt_contact_way);
        // Assigned before setupViews and initWayItems, both of which read it.
        activity = this;

        setupViews();

        initWayItems();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and routed through finishWithResult, so the import result is
        // still reported.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Raw grant results go to PermissionHelper, with this activity as its callback.
        PermissionHelper.handlePermissionResult(requestCode, permissions, grantResults, this);
    }
}
