/*
 * Keeps process-wide state for the app as its Application subclass. When Android creates it,
 * onCreate stores the object in the static instance, assigns the AppCachePrefs preferences file,
 * sets up FileDownloader and initialises Tiny, so other code can reach all of this through
 * getInstance afterward. The rest is a mutable holder for login and session values, counts and
 * times, and lists of local and cloud records (contacts, call records, SMS, media, files, upload
 * and download task groups), which callers fill and read through setters and getters. None of it
 * is synchronized, and every field is also public, so any class or thread can write it directly.
 */
package com.ralretor;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.ralretor.backup.model.bean.po.SmsInfo;
import com.ralretor.backup.model.bean.vo.CallRec;
import com.ralretor.backup.model.bean.vo.Person;
import com.ralretor.backup.model.bean.vo.cloud.CloudCalllog;
import com.ralretor.backup.model.bean.vo.cloud.CloudContact;
import com.ralretor.backup.model.bean.vo.cloud.CloudSms;
import com.zxy.tiny.Tiny;

import java.util.ArrayList;

import app.cache.AppCachePrefs;
import app.model4.TimedLabel;
import com.liulishuo.filedownloader.FileDownloader;
import app.video.FileItem;
import gallery.CloudPicItem;
import app.data.MediaItem;
import app.model2.RecordItem;
import app.model5.ItemGroup;

public class CustomApp extends MultiDexApplication {

    /**
     * Static handle assigned in onCreate; it stays null until the platform creates this
     * application, so getInstance called earlier returns null.
     */
    public static CustomApp instance;

    public static CustomApp getInstance() {
        return instance;
    }

    /**
     * Reports the loggedIn flag, which starts false and changes only through setLoggedIn or a
     * direct write to the public field.
     */
    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * versionCode stays 0 and appPackageName, sessionId, userName and deviceName stay null until
     * their setters run; nothing in this class fills them.
     */
    public int versionCode;        // 版本号

    public String appPackageName;        // 包名
    public String sessionId;

    public String userName;   // 用户名称

    public String deviceName;          // 设备名称

    /**
     * The Android SDK level. Starts at Build.VERSION.SDK_INT, so it
     * holds before SplashActivity sets it again.
     */
    public int sdkVersion = android.os.Build.VERSION.SDK_INT;  // SDK版本号
    public boolean loggedIn = false;    // 登录标志

    /**
     * These counts and times all start at 0 and are never updated inside this class, so they
     * change only through their setters or direct field writes.
     */
    public int wallpaperCount;  //云端壁纸数
    public long startTime = 0;  // 启动时间
    public long endTime = 0;  // 结束时间
    public long lastSyncTime = 0;  // 上次同步时间

    public long timestamp = 0;
    public long totalSize = 0;  // 总大小
    /**
     * Each list starts null and is never created here; a setter stores the caller's list reference
     * and the getter returns that same object, so every holder of it sees the others' additions
     * and removals.
     */
    public ArrayList<Person> persons;  // 联系人
    public ArrayList<CallRec> callRecords;  // 通话记录
    public ArrayList<MediaItem> mediaItems;  // 媒体列表
    public ArrayList<SmsInfo> smsInfos;  // 短信
    public ArrayList<FileItem> fileItems;  // 文档列表
    public ArrayList<ItemGroup> uploadTasks;  // 上传任务
    public ArrayList<ItemGroup> downloadTasks;  // 下载任务
    public ArrayList<CloudCalllog> cloudCallLogs;
    public ArrayList<CloudSms> cloudSmsList;
    public ArrayList<CloudContact> cloudContacts;
    public ArrayList<TimedLabel> cacheItems;
    public ArrayList<CloudPicItem> dataGroups;
    public ArrayList<RecordItem> docItems;

    /**
     * Setters store what they are given with no checks, so null lists, empty strings or negative
     * numbers pass straight through.
     */
    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setCloudCallLogs(ArrayList<CloudCalllog> cloudCallLogs) {
        this.cloudCallLogs = cloudCallLogs;
    }

    public void setCloudContacts(ArrayList<CloudContact> cloudContacts) {
        this.cloudContacts = cloudContacts;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setDataGroups(ArrayList<CloudPicItem> dataGroups) {
        this.dataGroups = dataGroups;
    }

    public void setDocItems(ArrayList<RecordItem> docItems) {
        this.docItems = docItems;
    }

    public void setCloudSmsList(ArrayList<CloudSms> cloudSmsList) {
        this.cloudSmsList = cloudSmsList;
    }

    public void setFileItems(ArrayList<FileItem> fileItems) {
        this.fileItems = fileItems;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public void setCacheItems(ArrayList<TimedLabel> cacheItems) {
        this.cacheItems = cacheItems;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public void setCallRecords(ArrayList<CallRec> callRecords) {
        this.callRecords = callRecords;
    }

    public void setPersons(ArrayList<Person> persons) {
        this.persons = persons;
    }

    public void setMediaItems(ArrayList<MediaItem> mediaItems) {
        this.mediaItems = mediaItems;
    }

    public void setSmsInfos(ArrayList<SmsInfo> smsInfos) {
        this.smsInfos = smsInfos;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setAppPackageName(final String appPackageName) {
        this.appPackageName = appPackageName;
    }

    public void setDownloadTasks(ArrayList<ItemGroup> downloadTasks) {
        this.downloadTasks = downloadTasks;
    }

    public void setUploadTasks(ArrayList<ItemGroup> uploadTasks) {
        this.uploadTasks = uploadTasks;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setSessionId(final String sessionId) {
        this.sessionId = sessionId;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setSdkVersion(int sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setLastSyncTime(final long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public ArrayList<CloudCalllog> getCloudCallLogs() {
        return cloudCallLogs;
    }

    public void setWallpaperCount(final int wallpaperCount) {
        this.wallpaperCount = wallpaperCount;
    }

    public ArrayList<CloudContact> getCloudContacts() {
        return cloudContacts;
    }

    public long getStartTime() {
        return startTime;
    }

    public ArrayList<CloudPicItem> getDataGroups() {
        return dataGroups;
    }

    public ArrayList<RecordItem> getDocItems() {
        return docItems;
    }

    public ArrayList<CloudSms> getCloudSmsList() {
        return cloudSmsList;
    }

    public ArrayList<FileItem> getFileItems() {
        return this.fileItems;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public ArrayList<TimedLabel> getCacheItems() {
        return cacheItems;
    }

    public ArrayList<CallRec> getCallRecords() {
        return callRecords;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before the init steps, because initSdk passes this static field to
        // FileDownloader.setup; moving it later would pass null.
        instance = this;
        // Assigns AppCachePrefs.prefs early in start-up, so any cache read made after onCreate
        // finds the preferences file already set.
        initPreferences();
        initServices(getApplicationContext());
        initSdk();
        // Hands this application to Tiny's singleton as its context; it runs once per process, as
        // onCreate does.
        Tiny.getInstance().init(this);
    }

    public ArrayList<Person> getPersons() {
        return persons;
    }

    private void initServices(Context c) {

    }

    public ArrayList<MediaItem> getMediaItems() {
        return mediaItems;
    }

    public ArrayList<SmsInfo> getSmsInfos() {
        return smsInfos;
    }

    public long getEndTime() {
        return endTime;
    }

    private void initPreferences() {
        // AppCachePrefs' file of this application object (each test makes a new one).
        AppCachePrefs.prefs = getSharedPreferences("txbf_cache_info", Context.MODE_PRIVATE);
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public ArrayList<ItemGroup> getDownloadTasks() {
        return downloadTasks;
    }

    public ArrayList<ItemGroup> getUploadTasks() {
        return uploadTasks;
    }

    /**
     * Gives FileDownloader the process-wide application object rather than an activity context.
     */
    private void initSdk() {
        FileDownloader.setup(instance);
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getSdkVersion() {
        return sdkVersion;
    }
    /**
     * Returns 0 until setLastSyncTime runs; the unit is whatever the caller stored.
     */
    public long getLastSyncTime() {return lastSyncTime;}
    public int getWallpaperCount() {
        return wallpaperCount;
    }
}
