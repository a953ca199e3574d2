/*
 * Queues batches of file downloads into the shared DownloadManager and keeps one notification
 * showing how many have finished. onCreate caches the user id and signed token, builds the
 * per-type folders under external storage and registers downloadListener. onStartCommand unpacks a
 * cmd_add_task list of DownloadTaskBean, skips paths already downloading and enqueues the rest
 * through addDownloadTask. The listener saves a record for each finished file, refreshes the
 * counts through notifyProgress and, once nothing is left, calls scheduleStop, which removes the
 * notification and stops the service after a short delay. onDestroy unregisters the listener so
 * the manager stops calling into this instance.
 */
package com.ralretor.backup.model.service.download;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.ralretor.backup.ui.activity.down.DownloadListActivity;
import com.ralretor.ui.activity.R;

import androidx.annotation.Nullable;
import app.cache.AppCachePrefs;
import app.crypto.SignUtil;
import app.db.RecordStore;
import app.download.DownloadManager;
import app.util.ScreenUtils;

import app.download.DownloadRecord;
import app.download.TaskListUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;

/**
 * 描述: 文件下载的服务
 */
public class FileDownloadService extends Service {

    public Context context;
    public NotificationManager notificationManager;
    public Notification notification;
    /**
     * Fixed id used for every notify, cancel and PendingIntent request code, so all batches share
     * one notification.
     */
    public int notificationId = 871110;
    public String channelId = "com.ralretor.txbf.filedownload";
    public String channelName = "文件下载";
    public Notification.Builder builder;
    public RemoteViews remoteViews;
    /**
     * userId and token are set once in onCreate and then passed to every enqueueDownload call
     * without being read again.
     */
    public String userId;
    public String token;

    /**
     * 各类文件的目录路径
     */
    public String photoDir;
    public String videoDir;
    public String documentDir;
    public String appDir;
    public String audioDir;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        userId = AppCachePrefs.getUserId();
        // The token is what SignUtil.sign returns for the cached user key.
        token = SignUtil.sign(AppCachePrefs.getUserSk());
        //确定下载的文件的路径
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "通讯备份";
        //各类文件的子目录
        photoDir = dir + File.separator + "照片";
        videoDir = dir + File.separator + "视频";
        documentDir = dir + File.separator + "文档";
        appDir = dir + File.separator + "应用程序安装包";
        audioDir = dir + File.separator + "音频";
        initNotifications();
        // Registered after initNotifications because the callbacks post through
        // notificationManager; it is removed again in onDestroy.
        DownloadManager.getInstance().addListener(downloadListener);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        DownloadManager.getInstance().removeListener(downloadListener);
        // Also unbinds FileDownloader's background service when this service goes away.
        FileDownloader.getImpl().unBindService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            //命令为添加任务时, 把任务列表加入下载
            if (intent.hasExtra("cmd") && intent.getStringExtra("cmd").equals("cmd_add_task")) {
                // Unchecked cast: each element must be a DownloadTaskBean, or the cast inside the
                // loop throws ClassCastException.
                ArrayList<Serializable> taskList =
                        (ArrayList<Serializable>) intent.getSerializableExtra("taskList");
                if (taskList != null) {
                    boolean isAddNew = false;
                    for (Iterator<Serializable> it = taskList.iterator(); it.hasNext(); ) {
                        DownloadTaskBean taskBean = (DownloadTaskBean) it.next();
                        int fileType = taskBean.getFileType();
                        String path = taskBean.getUrl();
                        String fileName = taskBean.getOutputFileName();
                        String subDir = taskBean.getSubDir();

                        //防止重复添加下载记录
                        if (!TaskListUtils.containsTaskName(
                                DownloadManager.getInstance().getDownloadingTasks(), path)) {
                            // The duplicate check covers only the downloading list, matched by
                            // URL.
                            addDownloadTask(path, fileType, fileName, subDir);
                            isAddNew = true;
                            DownloadManager.getInstance().removeTaskName(path);
                        }
                    }

                    // loadTasks and the notification run once per batch, and only when at least
                    // one task was new; a batch made entirely of duplicates leaves the
                    // notification unchanged.
                    if (isAddNew) {
                        DownloadManager.getInstance().loadTasks();
                        showDownloadNotification();
                    }
                }
            }
            // Both paths return the base class value; with no cmd_add_task extra nothing else
            // happens.
            return super.onStartCommand(intent, flags, startId);
        }
        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 添加下载任务
     *
     * @param path
     * @param fileName
     * @param pathName
     */
    private void addDownloadTask(String path, int fileType, String fileName, String pathName) {
        // The folder comes from fileType; a code outside FileType falls through the switch and
        // nothing is enqueued.
        switch (fileType) {
            case DownloadTaskBean.FileType.PHOTO:
                DownloadManager.getInstance().enqueueDownload(
                        userId, token, path, photoDir + "/" + fileName);
                break;
            case DownloadTaskBean.FileType.VIDEO:
                DownloadManager.getInstance().enqueueDownload(
                        userId, token, path, videoDir + "/" + fileName);
                break;
            case DownloadTaskBean.FileType.DOCUMENT:
                DownloadManager.getInstance().enqueueDownload(
                        userId, token, path, documentDir + "/" + (pathName == null ? "" : pathName) + fileName);
                break;
            case DownloadTaskBean.FileType.APK:
                DownloadManager.getInstance().enqueueDownload(
                        userId, token, path, appDir + "/" + fileName);
                break;
            case DownloadTaskBean.FileType.AUDIO:
                DownloadManager.getInstance().enqueueDownload(
                        userId, token, path, audioDir + "/" + fileName);
                break;
        }
    }

    /**
     * Callbacks from DownloadManager for every task; only onCompleted, onRemoved, onPaused and
     * onProgress act, and the rest are empty.
     */
    public DownloadManager.Listener downloadListener = new DownloadManager.Listener() {
        @Override
        public void onCompleted(BaseDownloadTask task) {
            //保存下载记录
            DownloadRecord record = new DownloadRecord();
            record.setFileName(task.getFilename());
            record.setFilePath(task.getTargetFilePath());
            record.setDownloadTime(System.currentTimeMillis());
            new RecordStore(context).insert(record);
            // The finished figure is the size of the manager's paused list; with 3 of 5 counted
            // tasks there, the text reads "( 3 / 5 )".
            int finishedNumber = DownloadManager.getInstance().getPausedTasks().size();
            int totalNumber = getTotalTaskCount();
            notifyProgress(finishedNumber, totalNumber);
            // The saved file's path is passed to ScreenUtils.refreshMediaStore after the record is
            // stored.
            ScreenUtils.refreshMediaStore(context, task.getTargetFilePath());
            // Stops once every counted task is in the paused list.
            if (finishedNumber == totalNumber) {
                scheduleStop();
            }
        }

        @Override
        public void onRemoved(BaseDownloadTask task) {
            ArrayList<BaseDownloadTask> downloadTaskArr = DownloadManager.getInstance().getDownloadingTasks();
            ArrayList<BaseDownloadTask> waitTaskArr = DownloadManager.getInstance().getWaitingTasks();
            ArrayList<BaseDownloadTask> finishTaskArr = DownloadManager.getInstance().getFinishedTasks();
            ArrayList<BaseDownloadTask> failedTaskArr = DownloadManager.getInstance().getFailedTasks();
            // This sum leaves out the paused list, so the service also stops when every remaining
            // task is paused.
            int size = downloadTaskArr.size() + waitTaskArr.size() + finishTaskArr.size() + failedTaskArr.size();
            if (size == 0) {
                scheduleStop();
            }
        }

        @Override
        public void onStarted(BaseDownloadTask task) {
        }

        @Override
        public void onConnected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
        }

        @Override
        public void onPaused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            //没有正在下载的任务时停止服务
            ArrayList<BaseDownloadTask> downloadTaskArr = DownloadManager.getInstance().getDownloadingTasks();
            // A null or empty downloading list counts as nothing in progress.
            if (downloadTaskArr == null || downloadTaskArr.size() <= 0) {
                scheduleStop();
            }
        }

        @Override
        public void onBlockComplete(BaseDownloadTask task) {
        }

        @Override
        public void onError(BaseDownloadTask task, Throwable t) {

        }

        @Override
        public void onWarn(BaseDownloadTask task) {

        }

        @Override
        public void onProgress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            // Progress is shown as task counts only; soFarBytes and totalBytes are not used.
            int finishedNumber = DownloadManager.getInstance().getPausedTasks().size();
            int totalNumberAll = getTotalTaskCount();
            notifyProgress(finishedNumber, totalNumberAll);
        }

        @Override
        public void onPending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }
    };

    /**
     * 延时中断服务
     */
    @SuppressLint("WrongConstant")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void scheduleStop() {
        // The 500 ms wait runs on its own thread so the listener's thread isn't blocked; each call
        // starts a new thread, and stopSelf() with no start id stops the service whatever requests
        // came later.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                    notificationManager.cancel(notificationId);
                    stopSelf();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    private void initNotifications() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // This Notification is replaced when showDownloadNotification builds one through the
        // builder.
        notification = new Notification(R.drawable.download_anim, null,
                System.currentTimeMillis());
        // Views are inflated from the notif_down_file layout and kept in remoteViews.
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.notif_down_file);
    }

    @SuppressLint("WrongConstant")
    /** Shows "finished / total" on the download notification, building it first if the service has none yet. */
    private void notifyProgress(int finishedNumber, int totalNumber) {
        if (builder == null) {
            showDownloadNotification();
        }
        // Example: 2 paused out of 4 gives "文件下载中... ( 2 / 4 )", posted under the shared
        // notificationId so it replaces the previous text.
        builder.setContentText("文件下载中... ( " + finishedNumber + " / " + totalNumber + " )");
        notification = builder.build();
        notificationManager.notify(notificationId, notification);
    }

    private void showDownloadNotification() {
        // Tapping the notification opens DownloadListActivity with extra index 0.
        Intent intent = new Intent(context, DownloadListActivity.class);
        intent.putExtra("index", 0);
        // the app targets SDK 34: a PendingIntent must say whether it is mutable
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_IMMUTABLE);

        // The channel is created again on each call; creating one with an existing id leaves the
        // user's settings for it in place.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName,
                    NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mChannel.setVibrationPattern(new long[]{0});
            mChannel.setSound(null, null);
            notificationManager.createNotificationChannel(mChannel);
            // Each call replaces the builder field, so notifyProgress afterwards edits the newest
            // builder.
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
        }
        notification = builder.
                setAutoCancel(true)
                .setContentTitle("下载数据")
                .setContentText("文件下载中...")
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.download_anim)
                .setWhen(System.currentTimeMillis())
                .setOngoing(true).build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(notificationId, notification);
    }

    /**
     * 所有下载任务的数量(成功, 失败, 正在下载, 等待下载)
     *
     * @return
     */
    private int getTotalTaskCount() {
        // The total adds five lists, including the paused list used as the finished figure; for
        // example 3 paused, 1 downloading and 1 waiting, with none finished or failed, gives 5.
        ArrayList<BaseDownloadTask> finishedTaskArr = DownloadManager.getInstance().getPausedTasks();
        ArrayList<BaseDownloadTask> downloadingTaskArr = DownloadManager.getInstance().getDownloadingTasks();
        ArrayList<BaseDownloadTask> waitTaskArr = DownloadManager.getInstance().getWaitingTasks();
        ArrayList<BaseDownloadTask> finishTaskArr = DownloadManager.getInstance().getFinishedTasks();
        ArrayList<BaseDownloadTask> failedTaskArr = DownloadManager.getInstance().getFailedTasks();
        int totalNumber = finishedTaskArr.size() + downloadingTaskArr.size() + waitTaskArr.size() +
                finishTaskArr.size() + failedTaskArr.size();
        return totalNumber;
    }
}
