package com.ralretor.backup.ui.activity.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.cloud.app.CloudAppListActivity;
import com.ralretor.backup.ui.activity.cloud.login.LoginActivity;
import com.ralretor.ui.activity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.balance.BalanceItem;
import app.cache.AppCachePrefs;
import app.dialog.UploadDialog;
import devicedata.DeviceData;
import session.UserSession;
import stubs.server.BackupServer;

/** Apps on the phone and in the cloud, through their screens, against the backup-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CustomApp.class)
public class AppsJobsTest {
    private static int phone;
    private Application app;
    private PackageManager pm;
    private final Map<String, Service> services = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pm = app.getPackageManager();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DeviceData.register();
        // FileProvider keeps the roots it resolved in a static map; each test has its own storage folder
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void installedAppsAreListedAndTheSelectedApksExported() throws Exception {
        byte[] notes = install("com.example.notes", "Notes", 0);
        byte[] maps = install("com.example.maps", "Maps", 0);
        install("com.example.dialer", "Dialer", ApplicationInfo.FLAG_SYSTEM);

        LocalAppActivity screen = Robolectric.buildActivity(LocalAppActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.lv_apps_bak);
        waitUntil(() -> list.getAdapter() != null);
        assertTrue(row(list, "Notes") >= 0);
        assertEquals(-1, row(list, "Dialer"));
        TextView summary = list.getAdapter().getView(row(list, "Notes"), null, list).findViewById(R.id.tv_summary);
        assertTrue(summary.getText().toString().contains("1.0.7"));

        // long-press starts the selection with Notes; a tap adds Maps
        int at = row(list, "Notes");
        list.getOnItemLongClickListener().onItemLongClick(list, null, at, at);
        at = row(list, "Maps");
        list.performItemClick(null, at, at);
        screen.findViewById(R.id.btn_export_apps).performClick();
        pickSheetItem(0);
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("导出至"));

        File dir = new File(Environment.getExternalStorageDirectory(), "通讯备份/应用程序安装包");
        assertEquals(2, dir.list().length);
        assertArrayEquals(notes, Files.readAllBytes(new File(dir, "Notes.apk").toPath()));
        assertArrayEquals(maps, Files.readAllBytes(new File(dir, "Maps.apk").toPath()));
    }

    @Test
    public void anApkOnStorageIsListedAndInstalledThroughTheFileProvider() throws Exception {
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/old/Game.APK");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), "game package".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(apk.getParentFile(), "notes.txt").toPath(), new byte[] {1});
        shadowOf(pm).setPackageArchiveInfo(apk.getPath(), info("com.example.game", "Game", 0, null));

        AppsImptWayListActivity ways = Robolectric.buildActivity(AppsImptWayListActivity.class).setup().get();
        ListView wayList = ways.findViewById(R.id.lv_ways);
        wayList.performItemClick(null, 0, 0);
        Intent next = shadowOf(ways).getNextStartedActivity();
        assertEquals(LocalApksListActivity.class.getName(), next.getComponent().getClassName());

        LocalApksListActivity screen = Robolectric.buildActivity(LocalApksListActivity.class, next).setup().get();
        waitUntil(() -> screen.topLayout.getVisibility() == View.GONE);
        assertEquals("本地安装包(1个安装包)", screen.titleView.getText().toString());
        TextView label = screen.listView.getAdapter().getView(0, null, screen.listView).findViewById(R.id.tv_title);
        assertEquals("Game", label.getText().toString());

        screen.listView.performItemClick(null, 0, 0);
        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = install.getData();
        assertEquals("com.ralretor.view.activity.fileprovider", uri.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertEquals("game package", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void anAppBackedUpToTheCloudIsMarkedListedDownloadedAndDeleted() throws Exception {
        api.ApiUrls.baseUrl = BackupServer.start();
        logIn("1390000" + String.format("%04d", 1500 + ++phone));
        byte[] notes = install("com.example.notes", "Notes", 0);
        install("com.example.maps", "Maps", 0);

        // back up Notes from the phone's app list
        LocalAppActivity local = Robolectric.buildActivity(LocalAppActivity.class).setup().get();
        ListView list = local.findViewById(R.id.lv_apps_bak);
        waitUntil(() -> list.getAdapter() != null);
        int at = row(list, "Notes");
        list.getOnItemLongClickListener().onItemLongClick(list, null, at, at);
        local.findViewById(R.id.btn_export_apps).performClick();
        pickSheetItem(1);
        waitUntil(() -> item(list, "Notes").isExpanded());

        // a new visit marks it from the server's record (10082)
        LocalAppActivity again = Robolectric.buildActivity(LocalAppActivity.class).setup().get();
        ListView list2 = again.findViewById(R.id.lv_apps_bak);
        waitUntil(() -> list2.getAdapter() != null && item(list2, "Notes").isExpanded());
        assertFalse(item(list2, "Maps").isExpanded());

        // gone from the phone, it is downloaded from the cloud list and offered for install
        shadowOf(pm).deletePackage("com.example.notes");
        CloudAppListActivity cloud = Robolectric.buildActivity(CloudAppListActivity.class).setup().get();
        RecyclerView rv = cloud.findViewById(R.id.rv_apps);
        waitUntil(() -> rv.getAdapter() != null && "下载".equals(operation(rv).getText().toString()));
        assertEquals("Notes", ((TextView) rowView(rv).findViewById(R.id.tv_title)).getText().toString());
        operation(rv).performClick();
        File apk = new File(Environment.getExternalStorageDirectory(), "通讯备份/应用程序安装包/Notes.apk");
        runServicesUntil(() -> "安装".equals(operation(rv).getText().toString()));
        assertArrayEquals(notes, Files.readAllBytes(apk.toPath()));
        operation(rv).performClick();
        ShadowActivity.IntentForResult install = shadowOf(cloud).getNextStartedActivityForResult();
        assertEquals("application/vnd.android.package-archive", install.intent.getType());
        assertEquals("com.ralretor.view.activity.fileprovider", install.intent.getData().getAuthority());

        // batch delete
        rowView(rv).performLongClick();
        cloud.findViewById(R.id.btn_del).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        waitUntil(() -> rv.getAdapter().getItemCount() == 0);
        CloudAppListActivity reopened = Robolectric.buildActivity(CloudAppListActivity.class).setup().get();
        waitUntil(() -> reopened.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void appsWhoseCheckTheServerRefusesAreSkippedAndTheUploadEnds() throws Exception {
        api.ApiUrls.baseUrl = BackupServer.start();
        logIn("1390000" + String.format("%04d", 1500 + ++phone));
        install("com.example.notes", "Notes", 0);
        install("com.example.maps", "Maps", 0);

        LocalAppActivity local = Robolectric.buildActivity(LocalAppActivity.class).setup().get();
        ListView list = local.findViewById(R.id.lv_apps_bak);
        waitUntil(() -> list.getAdapter() != null);
        int at = row(list, "Notes");
        list.getOnItemLongClickListener().onItemLongClick(list, null, at, at);
        at = row(list, "Maps");
        list.performItemClick(null, at, at);
        AppCachePrefs.setUserSk("expired"); // the server answers each check with an error status
        local.findViewById(R.id.btn_export_apps).performClick();
        pickSheetItem(1);
        waitUntil(() -> !UploadDialog.INSTANCE.dialog.isShowing());
    }

    /** Installs a package whose APK holds a few bytes; returns them. */
    private byte[] install(String pkg, String label, int flags) throws Exception {
        File apk = new File(app.getCacheDir(), pkg + ".apk");
        byte[] bytes = ("apk of " + pkg).getBytes(StandardCharsets.UTF_8);
        Files.write(apk.toPath(), bytes);
        shadowOf(pm).installPackage(info(pkg, label, flags, apk.getPath()));
        return bytes;
    }

    private static PackageInfo info(String pkg, String label, int flags, String sourceDir) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0.7";
        info.versionCode = 107;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.applicationInfo.sourceDir = sourceDir;
        return info;
    }

    private static BalanceItem item(ListView list, String label) {
        return (BalanceItem) list.getAdapter().getItem(row(list, label));
    }

    private static int row(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(((BalanceItem) list.getAdapter().getItem(i)).getLabel())) {
                return i;
            }
        }
        return -1;
    }

    private static View rowView(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv.findViewHolderForAdapterPosition(0).itemView;
    }

    private static Button operation(RecyclerView rv) {
        return rowView(rv).findViewById(R.id.btn_operation);
    }

    private static void pickSheetItem(int index) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        ListView items = sheet.findViewById(R.id.lv_items);
        items.performItemClick(items.getAdapter().getView(index, null, items), index, index);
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

    /** Runs the main looper until the condition holds (server replies and worker threads report there). */
    private static void waitUntil(BooleanSupplier condition) {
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

    /** As waitUntil, also running the services the app starts (Robolectric runs none by itself). */
    private void runServicesUntil(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
            }
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                Service service = services.get(name);
                if (service == null) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                    service = Robolectric.buildService(type, intent).create().get();
                    services.put(name, service);
                }
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }
}
