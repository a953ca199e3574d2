package com.ralretor.backup.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import com.ralretor.CustomApp;
import com.ralretor.ui.activity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;

import api.ApiUrls;
import app.cache.AppCachePrefs;
import app.crypto.SignUtil;
import devicedata.DeviceData;
import session.UserSession;
import stubs.server.BackupServer;

/** The start: from the launcher through Splash (consent, permission, guide, auto-login) to Home. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
    private final StartDriver app = new StartDriver();
    private Context ctx;

    @Before
    public void setUp() {
        DeviceData.register();
        ApiUrls.baseUrl = BackupServer.start();
        ctx = RuntimeEnvironment.getApplication();
    }

    private Activity launch() throws Exception {
        return app.start(ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()));
    }

    @Test
    public void firstLaunchWalksConsentPermissionAndGuideToHome() throws Exception {
        assertTrue(launch() instanceof SplashActivity);
        app.settle(300);
        assertTrue(app.tap(R.id.tv_agree));
        app.settle(300);
        assertTrue(app.tap(R.id.dialog_confirm_btn));
        assertTrue(app.answerPermissions(true));
        app.settle(2500);
        assertTrue(app.follow());
        assertTrue(app.current instanceof GuideActivity);
        assertTrue(app.tap(R.id.btn_start));
        assertTrue(app.follow());
        assertTrue(app.current instanceof SplashActivity);
        assertTrue(app.follow());
        assertTrue(app.current instanceof HomeActivity);
        assertFalse(AppCachePrefs.isFirstLaunchV3());
    }

    @Test
    public void turningDownTheConsentEndsTheApp() throws Exception {
        Activity splash = launch();
        app.settle(300);
        assertTrue(app.tap(R.id.tv_exit));
        app.settle(3000);
        assertTrue(splash.isFinishing());
        assertFalse(app.follow());
    }

    @Test
    public void secondLaunchGoesStraightToHome() throws Exception {
        AppCachePrefs.setFirstLaunchV3(false);
        launch();
        app.settle(2500);
        assertNull(app.dialog());
        assertTrue(app.follow());
        assertTrue(app.current instanceof HomeActivity);
    }

    @Test
    public void aSavedSessionLogsInAgainstTheServer() throws Exception {
        String userId = BackupServer.register("13700000001", "secret1");
        AppCachePrefs.setFirstLaunchV3(false);
        AppCachePrefs.setUserPhoneNum("13700000001");
        AppCachePrefs.setUserLoginPwd(SignUtil.sign("secret1"));
        AppCachePrefs.setUserSk("from-last-time");
        Activity splash = launch();
        app.waitFor(() -> shadowOf(splash).peekNextStartedActivityForResult() != null);
        assertEquals(userId, AppCachePrefs.getUserId());
        assertNotEquals("from-last-time", AppCachePrefs.getUserSk());
        assertEquals(1024L * 1024 * 1024, CustomApp.getInstance().getStartTime());
        assertTrue(app.follow());
        assertTrue(app.current instanceof HomeActivity);
        assertTrue(UserSession.getInstance().isLoggedIn());
    }

    @Test
    public void aRefusedAutoLoginEndsTheSession() throws Exception {
        BackupServer.register("13700000002", "secret1");
        AppCachePrefs.setFirstLaunchV3(false);
        AppCachePrefs.setUserPhoneNum("13700000002");
        AppCachePrefs.setUserLoginPwd(SignUtil.sign("changed-elsewhere"));
        AppCachePrefs.setUserSk("from-last-time");
        Activity splash = launch();
        app.waitFor(() -> shadowOf(splash).peekNextStartedActivityForResult() != null);
        assertFalse(UserSession.getInstance().isLoggedIn());
        assertTrue(app.follow());
        assertTrue(app.current instanceof HomeActivity);
    }

    /** A reply with no body (204) or one that doesn't decrypt (an empty 200) ends the session and goes Home. */
    @Test
    public void anEmptyOrUnreadableAutoLoginReplyStillGoesHome() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int[] status = {204};
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(status[0], -1);
            ex.close();
        });
        server.start();
        ApiUrls.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        AppCachePrefs.setFirstLaunchV3(false);
        AppCachePrefs.setUserPhoneNum("13700000003");
        AppCachePrefs.setUserLoginPwd(SignUtil.sign("secret1"));
        try {
            for (int code : new int[] {204, 200}) {
                status[0] = code;
                AppCachePrefs.setUserSk("from-last-time");
                Activity splash = launch();
                app.waitFor(() -> shadowOf(splash).peekNextStartedActivityForResult() != null);
                assertFalse(UserSession.getInstance().isLoggedIn());
                assertTrue(app.follow());
                assertTrue(app.current instanceof HomeActivity);
            }
        } finally {
            server.stop(0);
        }
    }

    /** Home sends a logged-in user with no capacity back to Splash to log in, but only once. */
    @Test
    public void homeAndSplashCannotSendEachOtherRound() {
        AppCachePrefs.setUserSk("sk");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(home.isFinishing());
        Intent back = shadowOf(home).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), back.getComponent().getClassName());

        CustomApp.getInstance().setAppPackageName(ctx.getPackageName());   // Splash ran; the login reported no capacity
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertFalse(home.isFinishing());
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
