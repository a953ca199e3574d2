package com.ralretor.backup.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.ralretor.backup.ui.activity.cloud.login.LoginActivity;
import com.ralretor.ui.activity.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.function.BooleanSupplier;

import stubs.server.BackupServer;

/** What the SMS and call-log job tests share: waiting on the main looper, a paid login, the action sheet. */
final class JobSupport {

    private JobSupport() {
    }

    /** Runs the main looper until the condition holds (server replies and worker threads report there). */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Points the app at the server stand-in and logs a paid user in through the login screen. */
    static void logInPaid(String phone) {
        api.ApiUrls.baseUrl = BackupServer.start();
        BackupServer.markPaid(BackupServer.register(phone, "secret1"), 10);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.accountInput.setText(phone);
        login.pwdInput.setText("secret1");
        login.loginButton.performClick();
        waitUntil(login::isFinishing);
    }

    /** A phone with its external storage mounted and these permissions granted. */
    static void grant(String... permissions) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Taps a row of the action sheet on screen. */
    static void pickSheetItem(int index) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        ListView items = (ListView) sheet.findViewById(R.id.lv_items);
        items.performItemClick(items.getAdapter().getView(index, null, items), index, index);
    }

    static ShadowActivity.IntentForResult waitForStart(Activity activity) {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return started[0];
    }
}
