package permission;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Runtime permissions through EasyPermissions: check, ask with a rationale, and hand the result on
 * to the screen's PermissionCallback. The several names are the forms the screens call.
 */
public class PermissionHelper {

    /** The screens implement one form of each pair; EasyPermissions calls the first. */
    public interface PermissionCallback extends EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {
        @Override
        default void onPermissionsGranted(int requestCode, List<String> perms) {
            onPermissionGranted(requestCode, perms);
        }

        @Override
        default void onPermissionsDenied(int requestCode, List<String> perms) {
            onPermissionDenied(requestCode, perms);
        }

        default void onPermissionGranted(int requestCode, List<String> perms) {
        }

        default void onPermissionDenied(int requestCode, List<String> perms) {
        }

        @Override
        default void onRationaleAccepted(int requestCode) {
        }

        /** The user turned down the rationale dialog. */
        @Override
        default void onRationaleDenied(int requestCode) {
            onPermissionCancel();
        }

        default void onPermissionCancel() {
            onCancel();
        }

        default void onCancel() {
        }
    }

    public static boolean hasPermissions(Context context, String... perms) {
        return EasyPermissions.hasPermissions(context, perms);
    }

    public static boolean hasPermission(Context context, String... perms) {
        return hasPermissions(context, perms);
    }

    public static boolean checkPermissions(Context context, String... perms) {
        return hasPermissions(context, perms);
    }

    public static boolean isGranted(Context context, String... perms) {
        return hasPermissions(context, perms);
    }

    public static void requestPermissions(Activity activity, String rationale, int requestCode, String... perms) {
        EasyPermissions.requestPermissions(activity, rationale, requestCode, perms);
    }

    public static void requestPermission(Activity activity, String rationale, int requestCode, String... perms) {
        requestPermissions(activity, rationale, requestCode, perms);
    }

    public static void requestWithMessage(Activity activity, String rationale, int requestCode, String... perms) {
        requestPermissions(activity, rationale, requestCode, perms);
    }

    public static void showRationaleAndRequest(Activity activity, String rationale, int requestCode, String... perms) {
        requestPermissions(activity, rationale, requestCode, perms);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Object... receivers) {
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, receivers);
    }

    public static void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults, Object... receivers) {
        onRequestPermissionsResult(requestCode, permissions, grantResults, receivers);
    }

    public static void handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults, Object... receivers) {
        onRequestPermissionsResult(requestCode, permissions, grantResults, receivers);
    }

    public static void handleRequestResult(int requestCode, String[] permissions, int[] grantResults, Object... receivers) {
        onRequestPermissionsResult(requestCode, permissions, grantResults, receivers);
    }

    public static void handleResult(int requestCode, String[] permissions, int[] grantResults, Object... receivers) {
        onRequestPermissionsResult(requestCode, permissions, grantResults, receivers);
    }
}
