package com.ralretor.backup.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.apps.LocalAppActivity;
import com.ralretor.backup.ui.activity.cloud.audio.CloudAudioListActivity;
import com.ralretor.backup.ui.activity.cloud.calllog.CloudCalllogActivity;
import com.ralretor.backup.ui.activity.cloud.contact.CloudContactActivity;
import com.ralretor.backup.ui.activity.cloud.doc.CloudFileListActivity;
import com.ralretor.backup.ui.activity.cloud.login.LoginActivity;
import com.ralretor.backup.ui.activity.cloud.pic.CloudPicActivity;
import com.ralretor.backup.ui.activity.cloud.sms.CloudSmsActivity;
import com.ralretor.backup.ui.activity.cloud.video.CloudVideoActivity;
import com.ralretor.backup.ui.activity.cloud.wallpaper.CloudWallpaperListActivity;
import com.ralretor.backup.ui.activity.local.audio.LocalAudioListActivity;
import com.ralretor.backup.ui.activity.local.calllog.LocalCalllogActivity;
import com.ralretor.backup.ui.activity.local.contact.LocalContactActivity;
import com.ralretor.backup.ui.activity.local.doc.LocalDocActivity;
import com.ralretor.backup.ui.activity.local.pic.LocalPicListActivity;
import com.ralretor.backup.ui.activity.local.sms.LocalSmsActivity;
import com.ralretor.backup.ui.activity.local.video.LocalVideoListActivity;
import com.ralretor.backup.ui.activity.local.wallpaper.LocalWallpaperActivity;
import com.ralretor.ui.activity.R;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import api.ApiUrls;
import app.cache.AppCachePrefs;
import data.file.FileItem;
import session.UserSession;
import stubs.server.BackupServer;

/** Each item of Home's two grids opens its screen, or its storage-permission, maintenance or login gate. */
@RunWith(RobolectricTestRunner.class)
public class HomeGridTest {
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    @Before
    public void setUp() {
        ApiUrls.baseUrl = BackupServer.start();
        AppCachePrefs.setShowHomeTip(false);
        CustomApp.getInstance().setVersionCode(1);   // the installed version code, as SplashActivity sets it
    }

    private static HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** As after SplashActivity's auto-login. */
    private static void loggedIn() {
        UserSession.getInstance().saveSession(null, "user", "100001", "signed", null, 0, 0, "13700000009", null, "sk", null);
        CustomApp app = CustomApp.getInstance();
        app.setAppPackageName(app.getPackageName());
        app.setStartTime(1024L * 1024 * 1024);
    }

    /** Taps the grid item with this label: the class name of the screen it opened (a system intent's action), or null. */
    private static String tap(HomeActivity home, int gridId, String label) {
        GridView grid = home.findViewById(gridId);
        for (int i = 0; i < grid.getCount(); i++) {
            if (((FileItem) grid.getItemAtPosition(i)).getLabel().equals(label)) {
                grid.performItemClick(null, i, i);
                Intent next = shadowOf(home).getNextStartedActivity();
                if (next == null) return null;
                return next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
            }
        }
        throw new AssertionError("no item " + label);
    }

    @Test
    public void localItemsOpenTheirScreens() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        Map<String, Class<?>> screens = new LinkedHashMap<>();
        screens.put("联系人", LocalContactActivity.class);
        screens.put("短信", LocalSmsActivity.class);
        screens.put("通话记录", LocalCalllogActivity.class);
        screens.put("照片", LocalPicListActivity.class);
        screens.put("视频", LocalVideoListActivity.class);
        screens.put("文档", LocalDocActivity.class);
        screens.put("音频", LocalAudioListActivity.class);
        screens.put("壁纸", LocalWallpaperActivity.class);
        screens.put("应用程序", LocalAppActivity.class);
        HomeActivity home = home();
        assertEquals(screens.size(), ((GridView) home.findViewById(R.id.gv_local)).getCount());
        for (Map.Entry<String, Class<?>> e : screens.entrySet()) {
            assertEquals(e.getKey(), e.getValue().getName(), tap(home, R.id.gv_local, e.getKey()));
        }
    }

    @Test
    public void fileItemsAskForTheStoragePermissionFirst() {
        HomeActivity home = home();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", tap(home, R.id.gv_local, "照片"));
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertEquals(LocalContactActivity.class.getName(), tap(home, R.id.gv_local, "联系人"));
    }

    @Test
    public void maintenanceHoldsTheFileItemsOfALoggedInUser() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        loggedIn();
        AppCachePrefs.setMaintenance(true);
        HomeActivity home = home();
        assertNull(tap(home, R.id.gv_local, "视频"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        assertNull(tap(home, R.id.gv_cloud, "照片"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(CloudSmsActivity.class.getName(), tap(home, R.id.gv_cloud, "短信"));
    }

    /** A newer version published on the server: the next start shows the update prompt and the dot beside 设置. */
    @Test
    public void aNewerVersionShowsTheUpdatePromptAndTheRedDot() {
        loggedIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        StartDriver app = new StartDriver();
        HomeActivity home = home();
        app.waitFor(() -> AppCachePrefs.getShareApkDownUrl() != null);   // the version reply is in
        assertEquals(View.GONE, home.findViewById(R.id.iv_red_dot).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());

        BackupServer.publishNewestPackage(2, "2.0", new byte[]{2});
        try {
            HomeActivity next = home();
            View dot = next.findViewById(R.id.iv_red_dot);
            app.waitFor(() -> dot.getVisibility() == View.VISIBLE);
            Dialog prompt = ShadowDialog.getLatestDialog();
            assertEquals("新版本（2.0）", ((TextView) prompt.findViewById(R.id.tv_title)).getText().toString());
            prompt.findViewById(R.id.btn_ok).performClick();
            Intent download = shadowOf(next).getNextStartedService();
            assertEquals(ApiUrls.baseUrl + "/files/newest.apk", download.getStringExtra("url"));
            assertEquals(1, CustomApp.getInstance().getVersionCode());   // the installed app is as it was
        } finally {
            BackupServer.publishNewestPackage(1, "1.0", null);
        }
    }

    @Test
    public void theCloudGridWaitsForALogin() {
        HomeActivity home = home();
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_unlogin).getVisibility());
        assertFalse(home.findViewById(R.id.gv_cloud).isEnabled());
        home.findViewById(R.id.btn_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cloudItemsOpenTheirScreensForALoggedInUser() {
        loggedIn();
        AppCachePrefs.setHomeDefShowItem(1);
        Map<String, Class<?>> screens = new LinkedHashMap<>();
        screens.put("联系人", CloudContactActivity.class);
        screens.put("短信", CloudSmsActivity.class);
        screens.put("通话记录", CloudCalllogActivity.class);
        screens.put("照片", CloudPicActivity.class);
        screens.put("视频", CloudVideoActivity.class);
        screens.put("文档", CloudFileListActivity.class);
        screens.put("音频", CloudAudioListActivity.class);
        screens.put("壁纸", CloudWallpaperListActivity.class);
        HomeActivity home = home();
        assertEquals(1, ((ViewPager) home.findViewById(R.id.vp)).getCurrentItem());   // the tab chosen in the settings
        assertEquals(View.GONE, home.findViewById(R.id.rl_unlogin).getVisibility());
        for (Map.Entry<String, Class<?>> e : screens.entrySet()) {
            assertEquals(e.getKey(), e.getValue().getName(), tap(home, R.id.gv_cloud, e.getKey()));
        }
    }
}
