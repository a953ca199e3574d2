package com.ralretor.backup.ui.activity.cloud.doc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ralretor.backup.ui.activity.cloud.login.LoginActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.cache.AppCachePrefs;
import app.cache.FileListCache;
import app.crypto.SignUtil;
import app.model11.TitledRecord;
import app.scan.ScanTask;
import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import stubs.server.BackupServer;

/** Test plumbing for the document screens: a logged-in user on the server stand-in, files, the scan. */
public class DocTestSupport {
    public static String base;
    private static int phones;
    private static final Map<String, Service> services = new HashMap<>();

    /**
     * Storage mounted and granted; registers a user (paid when asked: the test's own payment) and
     * logs in through the login screen.
     */
    public static String logIn(boolean paid) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        base = BackupServer.start();
        api.ApiUrls.baseUrl = base;
        services.clear();
        String phone = "136" + String.format("%08d", ++phones);
        String userId = BackupServer.register(phone, "secret");
        if (paid) {
            BackupServer.markPaid(userId, 1);
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.accountInput.setText(phone);
        login.pwdInput.setText("secret");
        login.loginButton.performClick();
        waitUntil(login::isFinishing);
        return userId;
    }

    /**
     * FileProvider keeps the roots it read in a static cache, while each test gets its own external
     * storage folder: the cache is emptied so the viewer's file address is made for this test's folder.
     */
    public static void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** A file on external storage. */
    public static File write(String path, String text) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** The storage scan, its document lists saved as the start screens save them. */
    public static void scan() {
        final FileListCache cache = new FileListCache(RuntimeEnvironment.getApplication());
        ScanTask task = new ScanTask(RuntimeEnvironment.getApplication());
        task.setListener(new ScanTask.ScanListener() {
            public void onExcelDocs(List<TitledRecord> list) { cache.saveDocExcelFiles(list); }
            public void onDocuments(List<TitledRecord> list) { cache.saveDocFiles(list); }
            public void onWordDocs(List<TitledRecord> list) { cache.saveDocWordWpsFiles(list); }
            public void onPdfPptDocs(List<TitledRecord> list) { cache.saveDocPptPdfFiles(list); }
            public void onPictures(List<TitledRecord> list) { }
            public void onAudioFiles(List<TitledRecord> list) { }
            public void onVideos(List<TitledRecord> list) { }
        });
        task.doInBackground();
    }

    /** Stores a document for the logged-in user on the stand-in, in cloud folder dir ("" = root). */
    public static void upload(String dir, String name, byte[] data) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), data);
        RequestParams p = new RequestParams();
        p.add("userId", AppCachePrefs.getUserId());
        p.add("token", SignUtil.sign(AppCachePrefs.getUserSk()));
        p.add("fileOriginalName", name);
        p.add("cloudDir", dir);
        p.put("srcFile", f);
        new SyncHttpClient().post(null, base + "/FileServer/docUpload.do", p, handler(new String[1]));
    }

    /** A call on the stand-in as the logged-in user, e.g. docList (the tree) or docCreateFolder. */
    public static JSONObject call(String name, JSONObject body) throws Exception {
        body.put("userId", AppCachePrefs.getUserId()).put("sk", AppCachePrefs.getUserSk());
        String[] out = new String[1];
        new SyncHttpClient().post(null, base + "/FileServer/" + name + ".do", new StringEntity(body.toString(), "UTF-8"),
                "application/json;charset=UTF-8", handler(out));
        return new JSONObject(out[0]);
    }

    /** The documents (original names) in one cloud folder of the tree, e.g. "dj_doc_root/work". */
    public static String cloudFiles(String folder) throws Exception {
        JSONObject files = new JSONObject(call("docList", new JSONObject()).getString("doc")).getJSONObject("files");
        StringBuilder names = new StringBuilder();
        if (files.has(folder)) {
            for (int i = 0; i < files.getJSONArray(folder).length(); i++) {
                names.append(i == 0 ? "" : ",").append(files.getJSONArray(folder).getJSONObject(i).getString("fileOriginalName"));
            }
        }
        return names.toString();
    }

    private static TextHttpResponseHandler handler(final String[] out) {
        return new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, String body) {
                out[0] = body;
            }

            @Override
            public void onFailure(int status, Header[] headers, String body, Throwable t) {
                throw new AssertionError(body, t);
            }
        };
    }

    /**
     * Runs the main looper (server replies arrive on it) and every service the app started (Robolectric
     * runs none by itself) until the condition holds; fails after ten seconds.
     */
    public static void waitUntil(BooleanSupplier condition) {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                Service service = services.get(name);
                if (service == null) {
                    try {
                        service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                    services.put(name, service);
                }
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
