/*
 * Wraps a single private preferences file, "txbf_cache_info", in static typed getters, setters and
 * removers, one group per key. User identity, server addresses, UI tip flags and raw cached server
 * responses all share this file. Each getter supplies its own default for a missing key. Each
 * setter or clear opens an editor, changes one key and commits at once. Other classes read and
 * write cached data through these methods, for example ContactCacheStore with the contact cache
 * key.
 */
package app.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.ralretor.CustomApp;

/**
 * 应用全局配置缓存信息
 */
public class AppCachePrefs {
    /**
     * Initialised when the class is first loaded, so CustomApp.getInstance() must already return a
     * usable Context at that point; every method here shares this one instance.
     */
    public static SharedPreferences prefs = CustomApp.getInstance().getSharedPreferences("txbf_cache_info", Context.MODE_PRIVATE);

    public static boolean isShowHomeTip() {
        // Defaults to true, so the tip shows until setShowHomeTip(false) has been committed.
        return prefs.getBoolean("is_show_home_tip", true);
    }

    public static void setShowHomeTip(boolean isShowHomeTip) {
        Editor editor = prefs.edit();
        editor.putBoolean("is_show_home_tip", isShowHomeTip);
        // commit writes to disk on the calling thread and returns a success flag; every setter and
        // clear in this class drops that flag, so a failed write goes unreported.
        editor.commit();
    }

    public static String getMaintenanceTip() {
        // Returns null until a tip has been stored.
        return prefs.getString("maintenance_tip", null);
    }

    public static void setMaintenanceTip(String maintenanceTip) {
        Editor editor = prefs.edit();
        // Putting a null string through an Editor removes the key, so setMaintenanceTip(null)
        // makes the getter return null again.
        editor.putString("maintenance_tip", maintenanceTip);
        editor.commit();
    }

    public static boolean isMaintenance() {
        // Defaults to false, so a missing key means no maintenance.
        return prefs.getBoolean("is_maintenance", false);
    }

    public static void setMaintenance(boolean maintenance) {
        Editor editor = prefs.edit();
        editor.putBoolean("is_maintenance", maintenance);
        editor.commit();
    }

    public static String getUserId() {
        // Returns null when no user is stored or after clearUserId.
        return prefs.getString("user_id", null);
    }

    public static void setUserId(String userId) {
        Editor editor = prefs.edit();
        editor.putString("user_id", userId);
        editor.commit();
    }

    public static String getUserPhoneNum() {
        return prefs.getString("user_phone_num", null);
    }

    public static void setUserPhoneNum(String userPhoneNum) {
        Editor editor = prefs.edit();
        editor.putString("user_phone_num", userPhoneNum);
        editor.commit();
    }

    public static String getUserName() {
        return prefs.getString("user_name", null);
    }

    public static void setUserName(String userName) {
        Editor editor = prefs.edit();
        editor.putString("user_name", userName);
        editor.commit();
    }

    public static String getUserLoginPwd() {
        return prefs.getString("user_login_pwd", null);
    }

    public static void setUserLoginPwd(String userLoginPwd) {
        Editor editor = prefs.edit();
        editor.putString("user_login_pwd", userLoginPwd);
        editor.commit();
    }

    public static String getUserLoginAesKey() {
        return prefs.getString("user_login_aes_key", null);
    }

    public static void setUserLoginAesKey(String userLoginAesKey) {
        Editor editor = prefs.edit();
        editor.putString("user_login_aes_key", userLoginAesKey);
        editor.commit();
    }

    /**
     * Each clear removes only its own key, so resetting the stored user takes separate calls for
     * id, phone, name, password, key, sk and pay flag; no method here removes them all.
     */
    public static void clearUserId() {
        Editor editor = prefs.edit();
        editor.remove("user_id");
        editor.commit();
    }

    public static void clearUserPhoneNum() {
        Editor editor = prefs.edit();
        editor.remove("user_phone_num");
        editor.commit();
    }

    public static void clearUserName() {
        Editor editor = prefs.edit();
        editor.remove("user_name");
        editor.commit();
    }

    public static void clearUserLoginPwd() {
        Editor editor = prefs.edit();
        editor.remove("user_login_pwd");
        editor.commit();
    }

    public static void clearUserLoginAesKey() {
        Editor editor = prefs.edit();
        editor.remove("user_login_aes_key");
        editor.commit();
    }

    public static int getIgnoreVerCode() {
        // Returns -1 until a value has been stored.
        return prefs.getInt("ignore_ver_code", -1);
    }

    public static void setIgnoreVerCode(int verCode) {
        Editor editor = prefs.edit();
        editor.putInt("ignore_ver_code", verCode);
        editor.commit();
    }

    public static String getLastLoginAcc() {
        // No clear method exists for this key, so it outlives the user-field clears.
        return prefs.getString("last_login_acc", null);
    }

    public static void setLastLoginAcc(String acc) {
        Editor editor = prefs.edit();
        editor.putString("last_login_acc", acc);
        editor.commit();
    }

    public static String getShareApkDownUrl() {
        return prefs.getString("share_apk_down_url", null);
    }

    public static void setShareApkDownUrl(String url) {
        Editor editor = prefs.edit();
        editor.putString("share_apk_down_url", url);
        editor.commit();
    }

    public static String getCloudPicListCacheData() {
        // Cached payloads are opaque strings here; this class neither parses nor checks them.
        return prefs.getString("cloud_pic_list_cache_data", null);
    }

    public static void setCloudPicListCacheData(String data) {
        Editor editor = prefs.edit();
        editor.putString("cloud_pic_list_cache_data", data);
        editor.commit();
    }

    /**
     * After removal the getter returns null again, the same as a never-written key.
     */
    public static void clearCloudPicListCacheData() {
        Editor editor = prefs.edit();
        editor.remove("cloud_pic_list_cache_data");
        editor.commit();
    }

    /**
     * The item cache and the list cache for audio use separate keys, so clearing one leaves the
     * other in place; the video and doc pairs behave the same way.
     */
    public static String getCloudAudioCacheData() {
        return prefs.getString("cloud_audio_cache_data", null);
    }

    public static void setCloudAudioCacheData(String data) {
        Editor editor = prefs.edit();
        editor.putString("cloud_audio_cache_data", data);
        editor.commit();
    }

    public static void clearCloudAudioCacheData() {
        Editor editor = prefs.edit();
        editor.remove("cloud_audio_cache_data");
        editor.commit();
    }

    public static String getCloudAudioListCacheData() {
        return prefs.getString("cloud_audio_list_cache_data", null);
    }

    public static void setCloudAudioListCacheData(String data) {
        Editor editor = prefs.edit();
        editor.putString("cloud_audio_list_cache_data", data);
        editor.commit();
    }

    public static void clearCloudAudioListCacheData() {
        Editor editor = prefs.edit();
        editor.remove("cloud_audio_list_cache_data");
        editor.commit();
    }

    public static String getCloudVideoCacheData() {
        return prefs.getString("cloud_video_cache_data", null);
    }

    public static void setCloudVideoCacheData(String data) {
        Editor editor = prefs.edit();
        editor.putString("cloud_video_cache_data", data);
        editor.commit();
    }

    public static void clearCloudVideoCacheData() {
        Editor editor = prefs.edit();
        editor.remove("cloud_video_cache_data");
        editor.commit();
    }

    public static String getCloudVideoListCacheData() {
        return prefs.getString("cloud_video_list_cache_data", null);
    }

    public static void setCloudVideoListCacheData(String data) {
        Editor editor = prefs.edit();
        editor.putString("cloud_video_list_cache_data", data);
        editor.commit();
    }

    public static void clearCloudVideoListCacheData() {
        Editor editor = prefs.edit();
        editor.remove("cloud_video_list_cache_data");
        editor.commit();
    }

    public static String getCloudDocCacheData() {
        return prefs.getString("cloud_doc_cache_data", null);
    }

    public static void setCloudDocCacheData(String data) {
        Editor editor = prefs.edit();
        editor.putString("cloud_doc_cache_data", data);
        editor.commit();
    }

    public static void clearCloudDocCacheData() {
        Editor editor = prefs.edit();
        editor.remove("cloud_doc_cache_data");
        editor.commit();
    }

    public static String getCloudDocListCacheData() {
        return prefs.getString("cloud_doc_list_cache_data", null);
    }

    public static void setCloudDocListCacheData(String data) {
        Editor editor = prefs.edit();
        editor.putString("cloud_doc_list_cache_data", data);
        editor.commit();
    }

    public static void clearCloudDocListCacheData() {
        Editor editor = prefs.edit();
        editor.remove("cloud_doc_list_cache_data");
        editor.commit();
    }

    public static void setPayUser(int isUser) {
        Editor editor = prefs.edit();
        editor.putInt("is_pay_user", isUser);
        editor.commit();
    }

    public static int getPayUser() {
        // Defaults to 0 when unset or after clearPayUser.
        return prefs.getInt("is_pay_user", 0);
    }

    public static void clearPayUser() {
        Editor editor = prefs.edit();
        editor.remove("is_pay_user");
        editor.commit();
    }

    public static String getUserSk() {
        // Returns null when unset or after clearUserSk.
        return prefs.getString("user_sk", null);
    }

    public static void setUserSk(String userSk) {
        Editor editor = prefs.edit();
        editor.putString("user_sk", userSk);
        editor.commit();
    }

    public static void clearUserSk() {
        Editor editor = prefs.edit();
        editor.remove("user_sk");
        editor.commit();
    }

    public static String getFileServerInterfaceAddr() {
        // The server addresses default to null and have no clear methods; only a setter call with
        // null removes them.
        return prefs.getString("file_server_interface_addr", null);
    }

    public static void setFileServerInterfaceAddr(String fileServerInterfaceAddress) {
        Editor editor = prefs.edit();
        editor.putString("file_server_interface_addr", fileServerInterfaceAddress);
        editor.commit();
    }

    public static String getFileServerDownloadAddr() {
        return prefs.getString("file_server_download_addr", null);
    }

    public static void setFileServerDownloadAddr(String fileServerDownloadAddress) {
        Editor editor = prefs.edit();
        editor.putString("file_server_download_addr", fileServerDownloadAddress);
        editor.commit();
    }

    public static String getDjFileServerInterfaceAddr() {
        return prefs.getString("dj_file_server_interface_addr", null);
    }

    public static void setDjFileServerInterfaceAddr(String djFileServerInterfaceAddr) {
        Editor editor = prefs.edit();
        editor.putString("dj_file_server_interface_addr", djFileServerInterfaceAddr);
        editor.commit();
    }

    public static void setInActiveTime(int minute) {
        Editor editor = prefs.edit();
        // A key must keep the same value type, because reading a string key with getInt (or the
        // reverse) throws ClassCastException; the int here and the string under "active_time" use
        // different keys.
        editor.putInt("is_in_active_time", minute);
        editor.commit();
    }

    public static int getInActiveTime() {
        // Returns 0 when unset or after clearInActiveTime.
        return prefs.getInt("is_in_active_time", 0);
    }

    public static void clearInActiveTime() {
        Editor editor = prefs.edit();
        editor.remove("is_in_active_time");
        editor.commit();
    }

    public static void setActiveTime(String minute) {
        Editor editor = prefs.edit();
        // Stored as a string despite the parameter name, so callers must convert any numeric value
        // themselves.
        editor.putString("active_time", minute);
        editor.commit();
    }

    public static String getActiveTime() {
        return prefs.getString("active_time", null);
    }

    public static void clearActiveTime() {
        Editor editor = prefs.edit();
        editor.remove("active_time");
        editor.commit();
    }

    public static boolean isFirstLaunchV3() {
        // Defaults to true, so a fresh install reports a first launch until the flag is set to
        // false.
        return prefs.getBoolean("is_first_launch_v3.0", true);
    }

    public static void setFirstLaunchV3(boolean isFirstLaunchV3) {
        Editor editor = prefs.edit();
        editor.putBoolean("is_first_launch_v3.0", isFirstLaunchV3);
        editor.commit();
    }

    public static int getHomeDefShowItem() {
        // Returns 0 when nothing has been stored.
        return prefs.getInt("home_def_show_item", 0);
    }

    public static void setHomeDefShowItem(int itemRes) {
        Editor editor = prefs.edit();
        editor.putInt("home_def_show_item", itemRes);
        editor.commit();

    }

    public static String getHomeShowItems() {
        // Stored as a single string, null when unset; any structure inside it is up to the caller.
        return prefs.getString("home_show_items", null);
    }

    public static void setHomeShowItems(String items) {
        Editor editor = prefs.edit();
        editor.putString("home_show_items", items);
        editor.commit();
    }

    public static boolean isNeedSmsAppTip() {
        // Defaults to true, like the four export tip flags below, each of which is kept under its
        // own key.
        return prefs.getBoolean("is_need_sms_app_tip", true);
    }

    public static void setNeedSmsAppTip(boolean isNeedTip) {
        Editor editor = prefs.edit();
        editor.putBoolean("is_need_sms_app_tip", isNeedTip);
        editor.commit();
    }

    public static String getNewDataRemindItems() {
        return prefs.getString("new_data_remind_items", null);
    }

    public static void setNewDataRemindItems(String remindItems) {
        Editor editor = prefs.edit();
        editor.putString("new_data_remind_items", remindItems);
        editor.commit();
    }

    public static boolean isShowExptAppTip() {
        return prefs.getBoolean("is_show_expt_app_tip", true);
    }

    public static void setShowExptAppTip(boolean isShowTip) {
        Editor editor = prefs.edit();
        editor.putBoolean("is_show_expt_app_tip", isShowTip);
        editor.commit();
    }

    public static boolean isShowExptCalllogTip() {
        return prefs.getBoolean("is_show_expt_calllog_tip", true);
    }

    public static void setShowExptCalllogTip(boolean isShowTip) {
        Editor editor = prefs.edit();
        editor.putBoolean("is_show_expt_calllog_tip", isShowTip);
        editor.commit();
    }

    public static boolean isShowExptContactTip() {
        return prefs.getBoolean("is_show_expt_contact_tip", true);
    }

    public static void setShowExptContactTip(boolean isShowTip) {
        Editor editor = prefs.edit();
        editor.putBoolean("is_show_expt_contact_tip", isShowTip);
        editor.commit();
    }

    public static boolean isShowExptSmsTip() {
        return prefs.getBoolean("is_show_expt_sms_tip", true);
    }

    public static void setShowExptSmsTip(boolean isShowTip) {
        Editor editor = prefs.edit();
        editor.putBoolean("is_show_expt_sms_tip", isShowTip);
        editor.commit();
    }

    public static String getDefaultSmsApp() {
        // Holds a package name string, null until set.
        return prefs.getString("default_sms_app", null);
    }

    public static void setDefaultSmsApp(String packageName) {
        Editor editor = prefs.edit();
        editor.putString("default_sms_app", packageName);
        editor.commit();
    }

    public static String getCloudContactCacheInfo() {
        // Read by ContactCacheStore.loadContacts, which parses it as a JSON array;
        // ContactCacheStore.saveContacts writes it, and no clear method exists.
        return prefs.getString("cloud_contact_cache_info", null);
    }

    public static void setCloudContactCacheInfo(String contactInfo) {
        Editor editor = prefs.edit();
        editor.putString("cloud_contact_cache_info", contactInfo);
        editor.commit();
    }

    public static String getPicDetailCacheData() {
        // Returns null until set.
        return prefs.getString("pic_detail_cache_data", null);
    }

    public static void setPicDetailCacheData(String data) {
        Editor editor = prefs.edit();
        editor.putString("pic_detail_cache_data", data);
        editor.commit();
    }

}
