package util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the payment apps are installed.
 */
public class AppInstallUtil {

    public static boolean isAlipayInstalled(Context context) {
        return isInstalled(context, "com.eg.android.AlipayGphone");
    }

    public static boolean isWechatInstalled(Context context) {
        return isInstalled(context, "com.tencent.mm");
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
