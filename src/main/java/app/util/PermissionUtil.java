/*
 * Groups each permission request as a request code, a Chinese explanation text and a permission
 * array. The has* checks pass one array to PermissionHelper.checkPermissions. openAppSettings
 * opens this app's page in the system settings.
 */
package app.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import permission.PermissionHelper;

public class PermissionUtil {
    /**
     * Codes run from 10001 to 10008, one per group, so a permission result can be matched back to
     * the group that asked for it.
     */
    public static final int REQUEST_CODE_PHONE_STATE = 10001;
    public static final String PHONE_STATE_MESSAGE = "该应用程序正常运行需要获取手机状态访问权限";
    public static final String[] PHONE_STATE_PERMISSIONS = new String[] {Manifest.permission.READ_PHONE_STATE};

    public static final int REQUEST_CODE_STORAGE = 10002;
    public static final String STORAGE_MESSAGE = "该功能正常运行需要获取存储卡读写权限";
    /**
     * Same two permissions as DEVICE_STORAGE_PERMISSIONS; the two groups differ only in request
     * code and message.
     */
    public static final String[] STORAGE_PERMISSIONS = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    public static final int REQUEST_CODE_DEVICE_STORAGE = 10003;
    public static final String DEVICE_STORAGE_MESSAGE = "该应用程序正常运行需要获取设备存储卡读写权限";
    public static final String[] DEVICE_STORAGE_PERMISSIONS = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    public static final int REQUEST_CODE_CONTACTS = 10004;
    public static final String CONTACTS_MESSAGE = "该功能正常运行需要获取手机通讯录读写权限";
    public static final String[] CONTACTS_PERMISSIONS = new String[] {Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS};

    public static final int REQUEST_CODE_SMS = 10005;
    public static final String SMS_MESSAGE = "该功能正常运行需要获取手机短信读写权限";
    public static final String[] SMS_PERMISSIONS = new String[] {Manifest.permission.READ_SMS};

    public static final int REQUEST_CODE_CALL_LOG = 10006;
    public static final String CALL_LOG_MESSAGE = "该功能正常运行需要获取手机通话记录读写权限";
    public static final String[] CALL_LOG_PERMISSIONS = new String[] {Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_CALL_LOG};

    public static final int REQUEST_CODE_CAMERA = 10007;
    public static final String CAMERA_MESSAGE = "该功能正常运行需要获取手机视频拍照权限";
    public static final String[] CAMERA_PERMISSIONS = new String[] {Manifest.permission.CAMERA };

    public static final int REQUEST_CODE_CONTACTS_CALL_LOG = 10008;
    public static final String CONTACTS_CALL_LOG_MESSAGE = "该功能正常运行需要获取手机通讯录读写权限和手机通话记录读写权限";
    /**
     * The contacts and call-log arrays combined, so one request covers both groups.
     */
    public static final String[] CONTACTS_CALL_LOG_PERMISSIONS = new String[] {
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_CALL_LOG
    };

    /**
     * Delegates to PermissionHelper.checkPermissions with the given array; each has* method below
     * makes this call with one fixed group.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        return PermissionHelper.checkPermissions(context, permissions);
    }

    public static boolean hasPhoneStatePermission(Context context) {
        return PermissionUtil.hasPermissions(context, PermissionUtil.PHONE_STATE_PERMISSIONS);
    }

    public static boolean hasStoragePermission(Context context) {
        return PermissionUtil.hasPermissions(context, PermissionUtil.STORAGE_PERMISSIONS);
    }

    public static boolean hasDeviceStoragePermission(Context context) {
        return PermissionUtil.hasPermissions(context, PermissionUtil.DEVICE_STORAGE_PERMISSIONS);
    }

    public static boolean hasContactsPermission(Context context) {
        return PermissionUtil.hasPermissions(context, PermissionUtil.CONTACTS_PERMISSIONS);
    }

    public static boolean hasSmsPermission(Context context) {
        return PermissionUtil.hasPermissions(context, PermissionUtil.SMS_PERMISSIONS);
    }

    public static boolean hasCallLogPermission(Context context) {
        return PermissionUtil.hasPermissions(context, PermissionUtil.CALL_LOG_PERMISSIONS);
    }

    public static boolean hasCameraPermission(Context context) {
        return PermissionUtil.hasPermissions(context, PermissionUtil.CAMERA_PERMISSIONS);
    }

    public static boolean hasContactsCallLogPermission(Context context) {
        return PermissionUtil.hasPermissions(context, PermissionUtil.CONTACTS_CALL_LOG_PERMISSIONS);
    }

    /**
     * NEW_TASK lets this method start from a non-Activity context. API 9 and later open the app
     * details screen for a package: URI built from this app's package name. API 8 and earlier
     * launch the settings app's InstalledAppDetails component with the package name as an extra.
     * Because FROYO is 8 and GINGERBREAD is 9, the two branches cover every API level.
     */
    public static void openAppSettings(Context context) {
        Intent appSettingsIntent = new Intent();
        appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            appSettingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            appSettingsIntent.setData(uri);
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            appSettingsIntent.setAction(Intent.ACTION_VIEW);
            appSettingsIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            appSettingsIntent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
        }

        context.startActivity(appSettingsIntent);
    }
}
