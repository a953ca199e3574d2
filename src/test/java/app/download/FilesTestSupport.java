package app.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import api.ApiUrls;
import app.cache.AppCachePrefs;
import app.crypto.SignUtil;
import cipher.AesCipher;
import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import stubs.server.BackupServer;

/** Test plumbing for the files area: a signed-in user on the server stand-in, started services run. */
public class FilesTestSupport {
    public static String base;
    public static String userId;
    public static String sk;
    private static int phone;
    private static final Map<String, Service> services = new HashMap<>();

    /** Registers and logs a new user in on the stand-in, and stores the session as the app does. */
    public static void signIn() throws Exception {
        base = BackupServer.start();
        ApiUrls.baseUrl = base;
        String number = "137" + String.format("%08d", ++phone);
        userId = BackupServer.register(number, "secret");
        String reply = post(base + "/ContactBackuper_V2/10054.do", new JSONObject().put("account", number)
                .put("userLoginPwd", SignUtil.sign("secret")).toString());
        sk = new JSONObject(AesCipher.decrypt(reply, SignUtil.signature("com.ralretor.ui.activity"))).getString("sk");
        AppCachePrefs.setUserId(userId);
        AppCachePrefs.setUserSk(sk);
    }

    public static String post(String url, String json) throws Exception {
        final String[] out = new String[1];
        new SyncHttpClient().post(null, url, new StringEntity(json, "UTF-8"), "application/json;charset=UTF-8",
                new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int status, Header[] headers, String body) {
                        out[0] = body;
                    }

                    @Override
                    public void onFailure(int status, Header[] headers, String body, Throwable t) {
                        out[0] = null;
                    }
                });
        return out[0];
    }

    /** The signed-in user's session fields for a JSON call. */
    public static JSONObject session() throws Exception {
        return new JSONObject().put("userId", userId).put("sk", sk);
    }

    /**
     * Runs the main looper (advancing its clock) and every service the app started, until done
     * holds or ten seconds pass. Robolectric does not run started services by itself.
     */
    public static boolean runUntil(BooleanSupplier done) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                Service service = services.get(name);
                if (service == null || shadowOf(service).isStoppedBySelf()) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                    service = Robolectric.buildService(type, intent).create().get();
                    services.put(name, service);
                }
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** Forgets the services of an earlier test (each test has its own application). */
    public static void reset() {
        services.clear();
    }
}
