/*
 * Downloads an APK from the "url" extra of the start intent and shows its progress in a
 * notification. The APK goes to the installer only if its package name and set of signers match
 * the running app. onStartCommand calls startDownload, which checks the network, builds the
 * notification (with a silent channel on API 26+) and then calls downloadApk. downloadApk fetches
 * the file into external storage through AsyncHttpClient callbacks. The callbacks share the
 * builder, notificationManager and progress fields to keep updating one notification id. onCreate
 * must run first because it sets notificationManager and context.
 */
package com.ralretor.backup.model.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.ralretor.ui.activity.R;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import app.util.ApkUtil;
import app.util.NetworkUtils;
import toast.ToastUtil;

/**
 * 描述: 版本更新下载服务, 适配android8.0通知渠道
 */
public class VersionUpdateService extends Service {

    public NotificationManager notificationManager;
    public Notification.Builder builder;
    public Notification notification;
    public Context context;

    public String channelId = "com.ralretor.txbf.newversion";
    public String channelName = "版本更新";

    /**
     * Last whole percentage posted to the notification; onProgress compares against it to skip
     * redundant updates, and onCreate resets it to 0.
     */
    public int progress = 0;//记录当前的tag 保证和当前进度一致

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and works only when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        progress = 0;
        context = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent there is no url, so this start is stopped and START_NOT_STICKY asks
        // the system not to recreate the service for it.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // The fixed id 1072 names both the notification and the temporary file tmp_1072.apk.
        startDownload(intent.getStringExtra("url"), 1072);
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * 启动下载的界面部分
     *
     * @param url
     * @param notificationId
     */
    private void startDownload(final String url, final int notificationId) {
        //如果网络不可用就终止并提示
        if (!NetworkUtils.isNetworkAvailable(context)) {
            // Only a toast is shown here; no notification is posted and no download starts.
            ToastUtil.show(context, "网络连接不可用，请检查~~~");
            return;
        }
        //notification相关的处理
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        // Notification channels exist from API 26. Lights, vibration and sound are disabled so
        // each high-importance progress update arrives silently.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName,
                    NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mChannel.setVibrationPattern(new long[]{0});
            mChannel.setSound(null, null);
            notificationManager.createNotificationChannel(mChannel);
            // Kept in a field because onProgress rebuilds the notification from this builder.
            builder = new Notification.Builder(this, channelId);
        } else {
            builder = new Notification.Builder(context);
        }
        notification = builder.
                setAutoCancel(true)
                .setContentTitle("通讯备份")
                .setContentText("版本升级")
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.download_anim)
                .setWhen(System.currentTimeMillis())
                .build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.contentIntent = pendingIntent;
        notificationManager.notify(notificationId, notification);
        downloadApk(url, notificationId);
    }

    /**
     * 根据url下载apk文件到 /txbf/down/ 目录下
     *
     * @param url
     * @param notificationId
     */
    private void downloadApk(final String url, final int notificationId) {
        AsyncHttpClient client = new AsyncHttpClient();
        File downloadDir = new File(Environment.getExternalStorageDirectory(), "/txbf/down/");
        if (!downloadDir.exists() && !downloadDir.isDirectory()) {
            downloadDir.mkdirs();
        }
        // With id 1072 the path is <external storage>/txbf/down/tmp_1072.apk.
        final File apkFile = new File(Environment.getExternalStorageDirectory(), "/txbf/down/tmp_" + notificationId + ".apk");
        //删除下载缓存，再次覆盖
        if (apkFile.exists())
            apkFile.delete();
        // Up to 2 retries, with a 10000 ms timeout.
        client.setMaxRetriesAndTimeout(2, 10000);
        client.get(url, new FileAsyncHttpResponseHandler(apkFile) {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Runs when the request ends whether it succeeded or failed, so the notification
                // is removed and the service stops in both cases.
                notificationManager.cancel(notificationId);
                stopSelf();
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
                // Example: 512000 of 2048000 bytes gives 0.25 * 100 = 25. If totalSize is 0, the
                // double division yields infinity or NaN, which the cast turns into
                // Integer.MAX_VALUE or 0.
                int tmpProgress = (int) ((1.0 * bytesWritten / totalSize) * 100);
                // Callbacks within the same whole percent post nothing.
                if (progress != tmpProgress) {
                    builder.setContentText("版本升级 " + tmpProgress + "%");
                    notificationManager.notify(notificationId, builder.build());
                    progress = tmpProgress;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File response) {
                // The APK is installed only after the package name and signer check passes; a
                // rejected file is deleted so it is not left on storage.
                if (!isSignedLikeThisApp(context, apkFile)) {
                    if (apkFile.exists()) {
                        apkFile.delete();
                    }
                    ToastUtil.show(context, "下载失败");
                    return;
                }
                ApkUtil.installApk(apkFile, context);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File errorResponse) {
                // Removes any partial download.
                if (apkFile.exists()) {
                    apkFile.delete();
                }
                ToastUtil.show(context, "下载失败");
            }
        });
    }

    /**
     * 校验下载的apk与当前应用包名及签名一致
     */
    static boolean isSignedLikeThisApp(Context context, File apk) {
        PackageManager pm = context.getPackageManager();
        // Parses the downloaded archive with its signatures without installing it.
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // Rejects an unparsable archive, one with no signatures, or one whose package name differs
        // from this app.
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null) {
                return false;
            }
            // Compares the signers as sets, so order and duplicates do not matter but the sets
            // must be equal: archive {A, B} against installed {A} returns false.
            return new HashSet<>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
