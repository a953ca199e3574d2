package com.ralretor.backup.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app under Robolectric as a user would see it: the main looper runs in app time while the
 * server's replies arrive in real time, the screens a screen starts are opened in turn and results
 * go back to the screen that asked. Used by the launcher and the start tests.
 */
public final class StartDriver {
    /** The screen on top. */
    public Activity current;
    private final Deque<Object[]> below = new ArrayDeque<>();   // {parent activity, IntentForResult}
    private ShadowActivity.PermissionsRequest answered;

    public Activity start(Intent intent) throws ClassNotFoundException {
        current = build(intent);
        return current;
    }

    @SuppressWarnings("unchecked")
    private static Activity build(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Runs the main looper for ms of app time (delayed messages, animations, server replies). */
    public void settle(long ms) {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            pause(10);
        }
    }

    /** Runs the main looper until the condition holds (at most 10 s of real time). */
    public void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            pause(20);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The dialog on screen, or null. */
    public Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** What is on top: the dialog's window or the screen's. */
    public View topView() {
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : current.getWindow().getDecorView();
    }

    /** Taps the view with this id if the top window shows it. */
    public boolean tap(int id) {
        if (dialog() == null && current.isFinishing()) return false;
        View v = topView().findViewById(id);
        if (v == null || !v.isShown()) return false;
        v.performClick();
        return true;
    }

    /** Answers the top screen's open permission request the way the user chooses. */
    public boolean answerPermissions(boolean grant) {
        ShadowActivity.PermissionsRequest r = shadowOf(current).getLastRequestedPermission();
        if (r == null || r == answered) return false;
        answered = r;
        int[] results = new int[r.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(current.getApplication()).grantPermissions(r.requestedPermissions);
        current.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
        return true;
    }

    /**
     * Opens the screen the top screen started, or, when the top screen has finished, goes back to
     * the screen below it with the result. False when neither happened.
     */
    public boolean follow() throws ClassNotFoundException {
        ShadowActivity top = shadowOf(current);
        ShadowActivity.IntentForResult started = top.getNextStartedActivityForResult();
        while (started != null && started.intent.getComponent() == null) {
            started = top.getNextStartedActivityForResult();   // the system's (a permission request)
        }
        if (started != null) {
            below.push(new Object[] {current, started});
            current = build(started.intent);
            return true;
        }
        if (current.isFinishing() && !below.isEmpty()) {
            Object[] e = below.pop();
            ShadowActivity.IntentForResult asked = (ShadowActivity.IntentForResult) e[1];
            current = (Activity) e[0];
            if (asked.requestCode >= 0) {
                shadowOf(current).receiveResult(asked.intent, top.getResultCode(), top.getResultIntent());
            }
            return true;
        }
        return false;
    }
}
