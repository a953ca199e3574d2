/*
 * Runs the launch screen. A first launch shows a privacy dialog, then a storage-permission
 * explanation and request, before startup work begins; later launches start it at once.
 * initAfterPermission stores device and package info in CustomApp and calls prepareData.
 * prepareData either auto-logs in with cached credentials or posts a delayed message, and always
 * starts a background file scan that caches results by category. The Handler turns msgGoHome and
 * msgGuide into HomeActivity or GuideActivity. Pending messages are cleared in goHome, finishApp
 * and onDestroy so nothing navigates after the screen is gone.
 */
package com.ralretor.backup.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import callback.HttpCallback;

import app.cache.AppCachePrefs;
import app.cache.FileListCache;
import app.crypto.SignUtil;
import app.parse.HttpHelper;
import app.parse.RequestBuilder2;
import app.parse.ResponseParser;
import app.scan.ScanTask;
import app.util.ContactListUtils;
import app.util.PermissionUtil;
import app.util.ScreenUtils;

import permission.PermissionHelper;

import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.base.BaseActivity;
import com.ralretor.ui.activity.R;

import app.account.LoginResponse;

import dialogs.PermissionDialog;
import dialogs.PrivacyDialogHelper;

import session.UserSession;

import androidx.annotation.NonNull;

import java.util.List;

import app.model11.TitledRecord;

import cipher.AesCipher;

import quota.StorageQuota;

import com.gyf.immersionbar.ImmersionBar;

public class SplashActivity extends BaseActivity implements PermissionHelper.PermissionCallback {
    public Activity activity;
    /**
     * Checked in onActivityResult: when this screen returns, storage permission is re-checked and
     * startup continues or the activity finishes.
     */
    public final int settingsRequestCode = 10001;
    /**
     * Serves both as the storage permission request code and as the request code for
     * GuideActivity.
     */
    public final int guideRequestCode = 10003;

    public final int msgGoHome = 2;
    public final int msgGuide = 3;
    public boolean firstLaunch = false;

    /**
     * The isFinishing check stops a message delivered after finish from starting another screen.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) return;
            switch (msg.what) {
                case msgGoHome:
                    goHome();
                    break;
                case msgGuide:
                    startGuide();
                    break;
            }
        }
    };

    /**
     * Before API 23 permissions are granted at install, so startup continues at once. On 23+ a
     * missing permission first shows an explanation dialog, and only its confirm button triggers
     * the system request.
     */
    private void checkStoragePermission() {
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= 23) {
            if (PermissionHelper.hasPermissions(this, PermissionUtil.DEVICE_STORAGE_PERMISSIONS)) {
                initAfterPermission();
            } else {
                PermissionDialog dialog = new PermissionDialog(activity);
                dialog.setListener(new PermissionDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        requestDeviceStorage();
                    }
                });
                dialog.show();
            }
        } else {
            initAfterPermission();
        }
    }

    /**
     * Pending messages are removed first so a queued home or guide message cannot launch a screen
     * after exit.
     */
    private void finishApp() {
        handler.removeCallbacksAndMessages(null);
        finish();
    }

    /**
     * Stores the SDK level and package data in CustomApp, where other screens read the SDK level
     * and autoLogin reads the package name for its key. If the package lookup fails, the trace is
     * printed and these fields stay unset.
     */
    private void initAppInfo() {
        CustomApp app = CustomApp.getInstance();
        int sdkVersion = Build.VERSION.SDK_INT;
        try {
            String pkgName = getPackageName();
            PackageManager pm = getPackageManager();
            PackageInfo pInfo = pm.getPackageInfo(pkgName, 0);
            String versionName = pInfo.versionName;
            int versionCode = pInfo.versionCode;

            app.setSdkVersion(sdkVersion);
            app.setAppPackageName(pkgName);
            app.setVersionCode(versionCode);
            app.setUserName(versionName);
            app.setDeviceName(ScreenUtils.getDeviceName());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Only the logged-out path posts a message here, after 2000 ms; the logged-in path posts its
     * own from autoLogin's callbacks. The file scan runs in parallel and navigation does not wait
     * for it.
     */
    private void prepareData() {
        boolean logged = UserSession.getInstance().isLoggedIn();
        if (logged) {
            autoLogin();
        } else {
            if (firstLaunch) {
                handler.sendEmptyMessageDelayed(msgGuide, 2000);
            } else {
                handler.sendEmptyMessageDelayed(msgGoHome, 2000);
            }
        }

        // Scan files in the background and cache the results by category
        final FileListCache cache = new FileListCache(activity);
        ScanTask scanTask = new ScanTask(activity);
        scanTask.setListener(new ScanTask.ScanListener() {
            @Override
            public void onExcelDocs(List<TitledRecord> files) {
                cache.saveDocExcelFiles(files);
            }

            @Override
            public void onDocuments(List<TitledRecord> files) {
                cache.saveDocFiles(files);
            }

            @Override
            public void onVideos(List<TitledRecord> files) {
                // Only the video list is deduplicated before caching; the other categories are
                // saved as delivered.
                files = ContactListUtils.dedupe(files);
                cache.saveVideoFiles(files);
            }

            @Override
            public void onPictures(List<TitledRecord> files) {
                cache.savePicFiles(files);
            }

            @Override
            public void onPdfPptDocs(List<TitledRecord> files) {
                cache.saveDocPptPdfFiles(files);
            }

            @Override
            public void onAudioFiles(List<TitledRecord> files) {
                cache.saveAudioFiles(files);
            }

            @Override
            public void onWordDocs(List<TitledRecord> files) {
                cache.saveDocWordWpsFiles(files);
            }
        });
        scanTask.execute();
    }

    private void initStatusBar() {
        ImmersionBar.with(this)
                .transparentStatusBar()
                .statusBarDarkFont(true, 0.2F)
                .navigationBarDarkIcon(true, 0.2F)
                .statusBarColor(R.color.white).init();
    }

    /**
     * The account is the cached user name, or the phone number when no name is cached. If either
     * the account or the password is missing, the session is cleared and home opens after 2000 ms
     * without a network call.
     */
    private void autoLogin() {
        String account = AppCachePrefs.getUserName();
        if (account == null) {
            account = AppCachePrefs.getUserPhoneNum();
        }
        String password = AppCachePrefs.getUserLoginPwd();

        if (account == null || password == null) {
            UserSession.getInstance().clear();
            handler.sendEmptyMessageDelayed(msgGoHome, 2000);
            return;
        }

        String json = RequestBuilder2.buildUserAccountRequest(account, password);
        String url = api.ApiUrls.baseUrl + "/ContactBackuper_V2/10054.do";
        HttpHelper.postJsonWithTimeout(this, url, json, new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                // The reply is decrypted with a key from SignUtil.signature over the package name
                // stored by initAppInfo, then parsed into a LoginResponse.
                if (isFinishing()) return;
                CustomApp app = CustomApp.getInstance();
                if (response == null) {
                    // A null reply takes the failure path, so the session is cleared the same way.
                    onFailure(null);
                    return;
                }
                String keyStr = SignUtil.signature(app.getAppPackageName());
                String result = AesCipher.decrypt(response, keyStr);
                LoginResponse info = ResponseParser.parseUserInfoResult(result);
                Integer code = info.getCode();
                // Only a code of 0 counts as success; a null or any other code clears the session.
                if (code != null && code == 0) {
                    String sessionId = info.getSessionId();
                    String userId = info.getUserId();
                    int accountType = info.getAccountType();
                    int type = info.getLoginType();
                    String trueName = info.getRealName();
                    String uName = info.getUserName();
                    String phone = info.getPhoneNumber();
                    String nick = info.getNickname();
                    String avatarUrl = info.getAvatarUrl();
                    String userSk = info.getUserSk();
                    int quotaGb = info.getQuotaGb();
                    StorageQuota quota = info.getQuota();
                    long endTime = quota.getEndTime();
                    long lastSyncTime = quota.getLastSyncTime();
                    long totalSize = quota.getTotalSize();
                    long timestamp = quota.getTimestamp();
                    int totalCount = quota.getTotalCount();

                    // The gigabyte quota is converted to bytes in long arithmetic: 5 becomes 5 ×
                    // 1024³ = 5,368,709,120, beyond the int range, which is why the factors are
                    // 1024L.
                    long spaceSize = quotaGb * 1024L * 1024L * 1024L;
                    app.setStartTime(spaceSize);
                    app.setEndTime(endTime);
                    app.setLastSyncTime(lastSyncTime);
                    app.setTotalSize(totalSize);
                    app.setTimestamp(timestamp);
                    app.setWallpaperCount(totalCount);

                    // The password saved is the cached one sent in the request, not a value from
                    // the reply.
                    UserSession.getInstance().saveSession(sessionId, uName, userId, password,
                            trueName, accountType, type, phone, nick, userSk, avatarUrl);
                    boolean isMaintenance = info.isMaintenance();
                    String tip = info.getMaintenanceTip();
                    AppCachePrefs.setMaintenance(isMaintenance);
                    AppCachePrefs.setMaintenanceTip(tip);
                    // Success, rejection and failure all open home after 1500 ms, so a logged-in
                    // launch never shows the guide.
                    handler.sendEmptyMessageDelayed(msgGoHome, 1500);
                } else {
                    UserSession.getInstance().clear();
                    handler.sendEmptyMessageDelayed(msgGoHome, 1500);
                }
            }

            @Override
            public void onFailure(String error) {
                if (isFinishing()) return;
                UserSession.getInstance().clear();
                handler.sendEmptyMessageDelayed(msgGoHome, 1500);
            }

            @Override
            public void onFinish() {
            }
        }, 4);
    }

    /**
     * App info must be stored before prepareData, because autoLogin needs the package name for its
     * decryption key.
     */
    private void initAfterPermission() {
        initAppInfo();
        prepareData();
    }

    /**
     * Checks again because the permission may already be held. The request uses guideRequestCode,
     * and its result returns through onRequestPermissionsResult.
     */
    private void requestDeviceStorage() {
        if (PermissionHelper.hasPermissions(this, PermissionUtil.DEVICE_STORAGE_PERMISSIONS)) {
            initAfterPermission();
        } else {
            String tip = "该应用程序正常运行需要获取设备存储卡读写权限";
            PermissionHelper.requestWithMessage(this, tip, guideRequestCode, PermissionUtil.DEVICE_STORAGE_PERMISSIONS);
        }
    }

    /**
     * The guide's result decides what happens next in onActivityResult.
     */
    private void startGuide() {
        if (isFinishing()) return;
        Intent intent = new Intent(this, GuideActivity.class);
        startActivityForResult(intent, guideRequestCode);
    }

    /**
     * Clears any remaining messages so a second queued message cannot start HomeActivity again,
     * then fades to home and finishes.
     */
    private void goHome() {
        if (isFinishing()) return;
        handler.removeCallbacksAndMessages(null);
        Intent intent = new Intent(activity, HomeActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.enter_alpha, R.anim.exit_alpha);
        finish();
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // The request code is not checked, so any grant continues startup.
        initAfterPermission();
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Startup continues only when the denied list names both the read and the write storage
        // permission; other denials leave the splash without a pending message.
        if (perms != null) {
            if (perms.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                    perms.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                initAfterPermission();
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (event.getRepeatCount() > 0) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == settingsRequestCode) {
            boolean has = PermissionUtil.hasDeviceStoragePermission(this);
            if (has) {
                initAfterPermission();
            } else {
                finish();
            }
        } else if (requestCode == guideRequestCode) {
            // RESULT_OK opens home and RESULT_CANCELED exits; any other result leaves the splash
            // open with nothing queued.
            if (resultCode == Activity.RESULT_OK) {
                goHome();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                finishApp();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        activity = this;

        initStatusBar();
        // Read once here and used in prepareData to choose between the guide and home for a
        // logged-out user.
        firstLaunch = AppCachePrefs.isFirstLaunchV3();
        if (firstLaunch) {
            PrivacyDialogHelper helper = PrivacyDialogHelper.withActivity(activity);
            helper.createDialog();
            helper.setAgreeListener(new PrivacyDialogHelper.AgreeListener() {
                @Override
                public void onAgree() {
                    checkStoragePermission();
                }
            });
            helper.setExitListener(new PrivacyDialogHelper.ExitListener() {
                @Override
                public void onExit() {
                    finishApp();
                }
            });
            helper.show();
        } else {
            initAfterPermission();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes pending messages so a delayed navigation cannot fire after destruction.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and home keys finish the app and clear pending messages, but the event is still
        // passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            finishApp();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
