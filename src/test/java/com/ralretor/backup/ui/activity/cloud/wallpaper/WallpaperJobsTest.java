package com.ralretor.backup.ui.activity.cloud.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.cloud.login.LoginActivity;
import com.ralretor.backup.ui.activity.local.wallpaper.LocalWallpaperActivity;
import com.ralretor.ui.activity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import devicedata.WallpaperService;
import session.UserSession;
import stubs.server.BackupServer;

/** Local and cloud wallpaper jobs through their screens, against the backup-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CustomApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperJobsTest {

    private WallpaperManager wallpaperManager;

    @Before
    public void setUp() throws Exception {
        api.ApiUrls.baseUrl = BackupServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        wallpaperManager = WallpaperManager.getInstance(RuntimeEnvironment.getApplication());
        Bitmap system = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        system.eraseColor(Color.rgb(30, 140, 60));
        wallpaperManager.setBitmap(system);
        WallpaperService.install(RuntimeEnvironment.getApplication());
    }

    @Test
    public void saveThenUploadTheSystemWallpaperAndTheCloudListShowsIt() {
        LocalWallpaperActivity local = Robolectric.buildActivity(LocalWallpaperActivity.class).setup().get();
        local.btnSaveLocal.performClick();
        File[] saved = new File(Environment.getExternalStorageDirectory(), "通讯备份/壁纸").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("wallpaper"));
        Bitmap back = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(64, back.getWidth());
        assertEquals(48, back.getHeight());

        logIn("13900001201");
        uploadFrom(local);

        CloudWallpaperListActivity list = Robolectric.buildActivity(CloudWallpaperListActivity.class).setup().get();
        waitUntil(() -> list.wallpapers != null && list.wallpapers.size() == 1);
        assertEquals(64, list.wallpapers.get(0).getType());
        assertEquals(48, list.wallpapers.get(0).getRead());
    }

    @Test
    public void openACloudWallpaperSetItAsTheSystemOneThenDeleteIt() throws Exception {
        logIn("13900001202");
        uploadFrom(Robolectric.buildActivity(LocalWallpaperActivity.class).setup().get());
        wallpaperManager.clear();

        CloudWallpaperListActivity list = Robolectric.buildActivity(CloudWallpaperListActivity.class).setup().get();
        waitUntil(() -> list.wallpapers != null && list.wallpapers.size() == 1);
        list.onOpenItem(0);
        ShadowActivity.IntentForResult open = shadowOf(list).getNextStartedActivityForResult();
        CloudWallpaperActivity detail = Robolectric.buildActivity(CloudWallpaperActivity.class, open.intent).setup().get();
        waitUntil(() -> detail.applyLayout.getVisibility() == View.VISIBLE);

        detail.applyLayout.performClick();
        waitUntil(() -> "壁纸已应用".equals(detail.applyTipText.getText().toString()));
        Bitmap applied = shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertNotNull(applied);
        assertEquals(64, applied.getWidth());

        detail.deleteView.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_confirm).performClick();
        waitUntil(detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        shadowOf(list).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        assertEquals(0, list.wallpapers.size());

        CloudWallpaperListActivity again = Robolectric.buildActivity(CloudWallpaperListActivity.class).setup().get();
        waitUntil(() -> again.emptyText.getVisibility() == View.VISIBLE);

        // A refresh that finds a wallpaper again shows the list in place of the empty view.
        uploadFrom(Robolectric.buildActivity(LocalWallpaperActivity.class).setup().get());
        Method refresh = CloudWallpaperListActivity.class.getDeclaredMethod("refreshList");
        refresh.setAccessible(true);
        refresh.invoke(again);
        waitUntil(() -> again.wallpapers != null && again.wallpapers.size() == 1);
        assertEquals(View.VISIBLE, again.picList.getVisibility());
    }

    private void uploadFrom(LocalWallpaperActivity local) {
        local.llAsyncToServer.performClick();
        String done = local.getString(R.string.asynced_to_cloud_server);
        waitUntil(() -> done.equals(local.tvTip.getText().toString()));
    }

    private static void logIn(String phone) {
        BackupServer.register(phone, "secret1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.accountInput.setText(phone);
        login.pwdInput.setText("secret1");
        login.loginButton.performClick();
        waitUntil(login::isFinishing);
        assertTrue(UserSession.getInstance().isLoggedIn());
    }

    /** Runs the main looper until the condition holds (replies and worker results arrive on it). */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
