/*
 * Runs as a background service that watches for new phone contacts and for new files in the camera
 * folder, and posts a reminder notification when it finds one. Which watchers run depends on a
 * saved list of keys ("contact", "pic", "video") from StringListUtil.loadList(). onStartCommand
 * reads that list and registers or stops the contact ContentObserver and the camera FileObserver.
 * Each callback reads the list again before acting, so removing a key silences its reminders even
 * while its observer is still attached. Both detection paths end in showNotification, which posts
 * under one fixed id, so a newer reminder replaces the one still showing.
 */
package com.ralretor.backup.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;

import app.cache.ContactCacheStore;

import app.model5.NamePair;

import com.ralretor.backup.model.bean.po.CacheContact;
import com.ralretor.backup.ui.activity.SplashActivity;
import com.ralretor.ui.activity.R;

import java.io.File;
import java.util.ArrayList;

import app.util.FileTypeUtil;

import app.contact.ContactManager;

import app.util2.StringListUtil;

/**
 * 新增数据提醒服务
 */
public class NewDataRemindService extends Service {
    /**
     * Set to the service itself in onCreate; showNotification and checkNewContacts use it as their
     * Context.
     */
    public Context context;
    /**
     * resolver and contactObserver stay null until registerContactObserver runs, and every
     * unregister call checks both first.
     */
    public ContentResolver resolver = null;
    public ContactObserver contactObserver = null;
    /**
     * Null until startCameraWatch runs; onDestroy and onStartCommand only stop it when it has been
     * created.
     */
    public FileObserver cameraObserver = null;
    /**
     * Used both as the notification id and as the PendingIntent request code, so each new reminder
     * replaces the previous one rather than stacking.
     */
    public int notificationId = 99999; //通知编号
    /**
     * Only used on API 26+, where a notification must name a channel.
     */
    public String channelId = "com.ralretor.txbf.newfile"; //8.0通知所需的渠道id
    public String channelName = "新增文件提醒"; //8.0通知栏所需的渠道名称

    @Override
    public void onCreate() { //服务创建时触发
        super.onCreate();
        this.context = this;
    }

    @Override
    public void onDestroy() { //服务销毁时触发
        super.onDestroy();

        //停止监听联系人变化
        if (resolver != null && contactObserver != null) {
            resolver.unregisterContentObserver(contactObserver);
        }

        //停止监听本地新增文件
        if (cameraObserver != null) {
            cameraObserver.stopWatching(); //停止监听
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { //服务启动时触发
        // A null or empty list means no category is enabled, so both watchers are stopped and no
        // observer is left running.
        ArrayList<String> list = StringListUtil.loadList();
        if (list == null) {
            if (resolver != null && contactObserver != null) {
                resolver.unregisterContentObserver(contactObserver);
            }

            if (cameraObserver != null) {
                cameraObserver.stopWatching(); //停止监听
            }

            // START_STICKY asks the system to recreate the service if it is killed.
            return START_STICKY;
        }

        if (list.size() == 0) {
            if (resolver != null && contactObserver != null) {
                resolver.unregisterContentObserver(contactObserver);
            }

            if (cameraObserver != null) {
                cameraObserver.stopWatching(); //停止监听
            }

            return START_STICKY;
        }

        //启动联系人变化监听
        if (list.contains("contact")) {
            registerContactObserver();
        } else { //停止监听联系人变化
            if (resolver != null && contactObserver != null) {
                resolver.unregisterContentObserver(contactObserver);
            }
        }

        //启动本地新增文件监听
        if (list.contains("pic") || list.contains("video")) {
            startCameraWatch();
        } else {
            if (cameraObserver != null) {
                cameraObserver.stopWatching(); //停止监听
            }
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 监听联系人变化
     */
    private void registerContactObserver() {
        // A Handler built without arguments uses the calling thread's Looper, here the main thread
        // of onStartCommand, so onChange is delivered there.
        contactObserver = new ContactObserver(new Handler());
        // The registration below passes notifyForDescendants true, so changes to URIs beneath
        // Contacts.CONTENT_URI also fire onChange.
        resolver = getContentResolver();
        //注册内容观察者
        resolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactObserver);
    }

    //联系人内容观察者
    public class ContactObserver extends ContentObserver {
        public ContactObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) { //一般在onChange这个回调方法中做数据的更新
            super.onChange(selfChange);
            // Re-checks the saved keys on every change, so a change is ignored once "contact" has
            // been removed.
            ArrayList<String> list = StringListUtil.loadList();
            if (list == null) {
                return;
            }

            if (list.size() == 0) {
                return;
            }

            if (!list.contains("contact")) {
                return;
            }

            checkNewContacts(); //检查新增的联系人信息
        }
    }

    /**
     * 检查新增的联系人信息
     */
    private void checkNewContacts() {
        // A null or empty cache returns without a notification: with no earlier snapshot, no
        // contact can be judged new.
        ArrayList<CacheContact> cacheContacts = ContactCacheStore.loadContacts(); //先加载缓存的上次联系人
        if (cacheContacts == null) {
            return;
        }

        if (cacheContacts.size() == 0) {
            return;
        }

        // Compares by name only: each phone contact's getFirst() is matched against the cached
        // getContactName() values.
        ArrayList<NamePair> phoneContacts = ContactManager.withContext(context).loadContactList(); //加载手机联系人
        boolean hasNew = false;
        // Stops at the first name not in the cache, so one reminder covers any number of new
        // contacts. Example: cache {A, B}, phone {A, B, C} → C is missing → notify; phone {A} → no
        // reminder, because removed contacts are never checked.
        for (NamePair contact : phoneContacts) { //比对最新通讯录与缓存的上次通讯录，如果有新增的联系人，则发送通知
            if (!containsContact(cacheContacts, contact.getFirst())) {
                hasNew = true;
                break;
            }
        }

        if (hasNew) {
            showNotification("手机通讯录新增联系人"); //手机通讯录新增联系人
        }
    }

    /**
     * 监听本地新增文件
     */
    private void startCameraWatch() {
        // Builds <external storage>/DCIM/Camera/. The observer covers only that directory itself,
        // not its subfolders.
        String SD_CARD = Environment.getExternalStorageDirectory() + File.separator; //SD卡路径
        String camPath = SD_CARD + Environment.DIRECTORY_DCIM + File.separator + "Camera" + File.separator; //相机文件夹路径
        // The one-argument constructor watches every event type; onEvent keeps only CREATE.
        cameraObserver = new CameraFileObserver(camPath);
        cameraObserver.startWatching(); //启动文件监听
    }

    /**
     * 本地文件夹内容观察者
     */
    public class CameraFileObserver extends FileObserver {
        public CameraFileObserver(String path) {
            super(path);
        }

        public CameraFileObserver(String path, int mask) {
            super(path, mask);
        }

        /**
         * FileObserver有个抽象方法onEvent(int event,String path)，
         * 当被监听的目录下的状态发生改变时就会触发该回调方法，
         * 比如新建一个文件、修改一个文件、删除一个文件等都会触发该回调方法。
         */
        @Override
        public void onEvent(int event, String path) {
            // Masking with ALL_EVENTS clears the flag bits above the event range, so a CREATE that
            // carries extra flags still matches the case.
            switch (event & FileObserver.ALL_EVENTS) {
                case FileObserver.CREATE: //文件或子目录被创建
                    // path is the name of the created entry relative to the watched folder, and
                    // FileTypeUtil judges it by that name.
                    ArrayList<String> list = StringListUtil.loadList();
                    if (list == null) {
                        return;
                    }

                    if (list.size() == 0) {
                        return;
                    }

                    // The photo and video checks are independent. If both match, the second
                    // notification replaces the first, because both use the same id.
                    if (list.contains("pic")) {
                        if (FileTypeUtil.isImageFile(path)) {
                            showNotification("手机新增照片");
                        }
                    }

                    if (list.contains("video")) {
                        if (FileTypeUtil.isVideoFile(path)) {
                            showNotification("手机新增视频");
                        }
                    }

                    break;
            }
        }
    }

    /**
     * Returns false for a null list or a null name and skips cached entries with no name. The
     * match is an exact, case-sensitive equals.
     */
    private boolean containsContact(ArrayList<CacheContact> list, String contact) {
        if (list == null) {
            return false;
        }

        if (contact == null) {
            return false;
        }

        for (CacheContact item : list) {
            String value = item.getContactName();
            if (value != null) {
                if (value.equals(contact)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 显示新增数据提醒通知
     */
    private void showNotification(String content) {
        //获得通知管理器
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Tapping the reminder opens SplashActivity.
        Intent it = new Intent(context, SplashActivity.class); //启动页
        PendingIntent pending = PendingIntent.getActivity(context, notificationId, it, PendingIntent.FLAG_IMMUTABLE);

        Notification note; //通知
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) { //8.0版本
            // High importance, but lights, vibration and sound are all switched off below, so the
            // reminder arrives silently.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH); //设置渠道id和名称，importance高代表有声音
            channel.enableLights(false); //是否开启指示灯
            channel.enableVibration(false); //是否震动
            channel.setVibrationPattern(new long[]{0}); //设置震动模式
            channel.setSound(null, null); //取消通知的声音
            manager.createNotificationChannel(channel); //创建通知渠道

            Notification.Builder builder = new Notification.Builder(NewDataRemindService.this, channelId);
            note = builder.setAutoCancel(true) //设置点击之后通知是否消失
                    .setContentTitle(content)
                    .setContentText("")
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon)) //大图标
                    .setContentIntent(pending)
                    .setSmallIcon(R.drawable.ic_remind_flag) //小图标
                    .setWhen(System.currentTimeMillis()) //设置通知的时间
                    .build();
        } else { //8.0以下版本
            // Builds without a channel below API 26.
            Notification.Builder builder = new Notification.Builder(context);
            note = builder.setAutoCancel(true) //设置点击之后通知是否消失
                    .setContentTitle(content)
                    .setContentText("")
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon)) //大图标
                    .setContentIntent(pending)
                    .setSmallIcon(R.drawable.ic_remind_flag) //小图标
                    .setWhen(System.currentTimeMillis()) //设置通知的时间
                    .build();
        }

        // Replaces all flags with FLAG_AUTO_CANCEL and sets the same PendingIntent again after
        // build, so both hold whatever the builder set.
        note.flags = Notification.FLAG_AUTO_CANCEL; //点击后自动清除通知
        note.contentIntent = pending; //设置内容Intent
        manager.notify(notificationId, note); //发送通知
    }
}
