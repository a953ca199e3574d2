package com.ralretor.backup.ui.activity.setting;

import static contacts.ContactTestSupport.addContact;
import static contacts.ContactTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralretor.CustomApp;
import com.ralretor.backup.model.service.NewVersionDownloadService;
import com.ralretor.backup.model.service.VersionUpdateService;
import com.ralretor.backup.service.NewDataRemindService;
import com.ralretor.backup.ui.activity.ExptRecActivity;
import com.ralretor.backup.ui.activity.SplashActivity;
import com.ralretor.backup.ui.activity.cloud.acc.CloudSettingActivity;
import com.ralretor.backup.ui.activity.cloud.login.LoginActivity;
import com.ralretor.backup.ui.activity.down.DownloadListActivity;
import com.ralretor.backup.ui.activity.local.contact.LocalContactMgrActivity;
import com.ralretor.backup.ui.activity.web.WebActivity;
import com.ralretor.ui.activity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import app.cache.AppCachePrefs;
import app.cache.ContactCacheStore;
import app.util2.StringListUtil;
import devicedata.DeviceData;
import stubs.server.BackupServer;

/** The settings page's entries, cache clearing, the version check and the new-data reminders. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CustomApp.class)
public class SettingsJobsTest {

    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Before
    public void pointAtStandIn() {
        api.ApiUrls.baseUrl = BackupServer.start();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static ListView rows(Activity settings, int id) {
        return settings.findViewById(id);
    }

    private static Intent started(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    private static void logIn(String phone) {
        BackupServer.markPaid(BackupServer.register(phone, "secret1"), 10);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.accountInput.setText(phone);
        login.pwdInput.setText("secret1");
        login.loginButton.performClick();
        assertTrue(waitUntil(login::isFinishing));
    }

    @Test
    public void eachEntryOpensItsScreen() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView top = rows(settings, R.id.lv_items_top);
        ListView centre = rows(settings, R.id.lv_items_cent);
        ListView bottom = rows(settings, R.id.lv_items_bottom);
        // logged out: the user centre and the download list ask for a login first
        tapRow(top, 0);
        assertEquals(LoginActivity.class.getName(), started(settings).getComponent().getClassName());
        tapRow(top, 1);
        assertEquals(LocalContactMgrActivity.class.getName(), started(settings).getComponent().getClassName());
        tapRow(centre, 0);
        assertEquals(ExptRecActivity.class.getName(), started(settings).getComponent().getClassName());
        tapRow(centre, 1);
        assertEquals(NewDataRemindActivity.class.getName(), started(settings).getComponent().getClassName());
        tapRow(centre, 2);
        assertEquals(LoginActivity.class.getName(), started(settings).getComponent().getClassName());
        tapRow(bottom, 1);
        Intent help = started(settings);
        assertEquals(WebActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("http://www.app.example/help_android.html", help.getStringExtra("url"));
        tapRow(bottom, 2);
        assertEquals(AboutActivity.class.getName(), started(settings).getComponent().getClassName());

        logIn("13700000001");
        tapRow(top, 0);
        assertEquals(CloudSettingActivity.class.getName(), started(settings).getComponent().getClassName());
        tapRow(centre, 2);
        assertEquals(DownloadListActivity.class.getName(), started(settings).getComponent().getClassName());

        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void clearCacheEmptiesTheCacheFolders() throws Exception {
        File disk = new File(app().getCacheDir(), "image_manager_disk_cache");
        File external = new File(app().getExternalCacheDir(), "image_manager_disk_cache");
        for (File dir : new File[]{disk, external}) {
            assertTrue(dir.mkdirs() || dir.isDirectory());
            try (FileOutputStream out = new FileOutputStream(new File(dir, "thumb.0"))) {
                out.write(new byte[2048]);
            }
        }
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView bottom = rows(settings, R.id.lv_items_bottom);
        TextView size = tapValue(bottom);
        assertEquals("2.00KB", size.getText().toString());

        tapRow(bottom, 0);
        assertTrue(waitUntil(() -> empty(disk) && !external.exists()));
        assertEquals("0B", tapValue(bottom).getText().toString());
        assertEquals("已清除", ShadowToast.getTextOfLatestToast());
    }

    private static TextView tapValue(ListView bottom) {
        return bottom.getAdapter().getView(0, null, bottom).findViewById(R.id.tv_txt_sub);
    }

    private static boolean empty(File dir) {
        String[] left = dir.list();
        return left == null || left.length == 0;
    }

    @Test
    public void versionCheckShowsTheUpdateDialogRemembersIgnoreAndStartsTheDownload() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView bottom = rows(settings, R.id.lv_items_bottom);
        // the installed version is the newest
        CustomApp.getInstance().versionCode = 1;
        tapRow(bottom, 3);
        assertTrue(waitUntil(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(ShadowDialog.getLatestDialog());

        // a newer one published: the update dialog; ignore remembers the offered version
        BackupServer.publishNewestPackage(2, "2.0", new byte[]{2});
        try {
            tapRow(bottom, 3);
            assertTrue(waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("版本升级（2.0）", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
            assertTrue(CustomApp.getInstance().isLoggedIn());
            dialog.findViewById(R.id.ib_ignore).performClick();
            assertFalse(dialog.isShowing());
            assertEquals(2, AppCachePrefs.getIgnoreVerCode());

            // update: the storage grant comes first, then the download service gets the package link
            tapRow(bottom, 3);
            assertTrue(waitUntil(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing()));
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
            assertNull(shadowOf(settings).getNextStartedService());
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
            settings.onRequestPermissionsResult(settings.requestStorage, STORAGE, new int[]{0, 0});
            Intent download = shadowOf(settings).getNextStartedService();
            assertEquals(VersionUpdateService.class.getName(), download.getComponent().getClassName());
            assertEquals(api.ApiUrls.baseUrl + "/files/newest.apk", download.getStringExtra("url"));
        } finally {
            BackupServer.publishNewestPackage(1, "1.0", null);
        }
    }

    @Test
    public void theNewVersionDownloadInstallsNoPackageThatIsNotThisApp() {
        BackupServer.publishNewestPackage(2, "2.0", new byte[]{2});
        try {
            Intent start = new Intent().putExtra("url", api.ApiUrls.baseUrl + "/files/newest.apk")
                    .putExtra("notificationId", 7).putExtra("name", "2.0");
            NewVersionDownloadService service = Robolectric.buildService(NewVersionDownloadService.class, start).create().get();
            service.onStart(start, 1);
            assertTrue(waitUntil(() -> "2.0下载失败".equals(ShadowToast.getTextOfLatestToast())));
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            BackupServer.publishNewestPackage(1, "1.0", null);
        }
    }

    @Test
    public void reminderTogglesStartAndStopTheServiceWhichNotifiesANewContact() throws Exception {
        DeviceData.register();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
        NewDataRemindActivity remind = Robolectric.buildActivity(NewDataRemindActivity.class).setup().get();
        // nothing saved yet: every reminder is on (contacts as the permission is granted)
        remind.onSwipeBack();
        assertEquals(Arrays.asList("contact", "pic", "video"), StringListUtil.loadList());
        assertEquals(NewDataRemindService.class.getName(), shadowOf(remind).getNextStartedService().getComponent().getClassName());

        NewDataRemindActivity off = Robolectric.buildActivity(NewDataRemindActivity.class).setup().get();
        for (int i = 0; i < 3; i++) {
            View row = off.listView.getAdapter().getView(i, null, off.listView);
            row.findViewById(R.id.switch_show).performClick();
        }
        off.onSwipeBack();
        assertEquals(0, StringListUtil.loadList().size());
        assertEquals(NewDataRemindService.class.getName(), shadowOf(off).getNextStoppedService().getComponent().getClassName());

        // contacts only: a contact that the cloud backup doesn't hold posts the reminder, which opens the app
        StringListUtil.saveList(new java.util.ArrayList<>(Arrays.asList("contact")));
        ContactCacheStore.saveContacts("[{\"name\":\"Zhou\"}]");
        addContact("Zhou", "13800138000", null, null, null);
        ServiceController<NewDataRemindService> service = Robolectric.buildService(NewDataRemindService.class).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        addContact("Li", "13900139000", null, null, null);
        assertTrue(waitUntil(() -> shadowOf(notifications).getAllNotifications().size() == 1));
        Notification note = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("手机通讯录新增联系人", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(SplashActivity.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());

        // photos (saved as "pic"): a new picture in DCIM/Camera posts the photo reminder
        File camera = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/Camera");
        assertTrue(camera.mkdirs());
        StringListUtil.saveList(new java.util.ArrayList<>(Arrays.asList("pic")));
        service.startCommand(0, 2);
        new FileOutputStream(new File(camera, "IMG_0001.jpg")).close();
        assertTrue(waitUntil(() -> shadowOf(notifications).getAllNotifications().size() == 1
                && "手机新增照片".equals(shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE))));
        service.destroy();
    }
}
