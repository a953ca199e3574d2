/*
 * Starts the system package installer for an APK file, either expecting a result back in an
 * activity or from any context, and converts byte counts to megabytes. From Android 7.0 the file
 * is exposed through a FileProvider content URI with a read grant, since plain file URIs shared
 * with other apps are refused there; older versions use the file URI directly.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.math.BigDecimal;

public class ApkUtil {
    /**
     * 安装Apk
     */
    public static void installApkForResult(File apkFile, Activity context, int requestCode) {
        Intent actionIntent = new Intent(Intent.ACTION_VIEW);
        Uri uri = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, "com.ralretor.view.activity.fileprovider", apkFile);
            // NEW_TASK is left out on both branches, because startActivityForResult must deliver
            // its result back to this activity.
            actionIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apkFile);
            actionIntent.setAction(Intent.ACTION_VIEW);
        }

        actionIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivityForResult(actionIntent, requestCode);
    }

    public static void installApk(File apkFile, Context context) {
        Intent actionIntent = new Intent(Intent.ACTION_VIEW);
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, "com.ralretor.view.activity.fileprovider",
                    apkFile);   //在AndroidManifest中的android:authorities值
            // NEW_TASK is needed because startActivity may be called from a context that is not an
            // activity.
            actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apkFile);
            actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            actionIntent.setAction(Intent.ACTION_VIEW);
        }
        actionIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(actionIntent);
    }

    public static BigDecimal toMegabytes(int size) {
        // The result is truncated, not rounded, to two decimals: 1048575 bytes is about 0.999999
        // MB and comes out as 0.99.
        double megaByteSize = size / (1024.00 * 1024.00);
        BigDecimal b1 = new BigDecimal(megaByteSize);

        BigDecimal res1 = b1.setScale(2, BigDecimal.ROUND_DOWN);
        return res1;
    }
}
