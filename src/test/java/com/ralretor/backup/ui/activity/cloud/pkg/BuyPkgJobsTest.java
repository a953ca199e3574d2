package com.ralretor.backup.ui.activity.cloud.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.cloud.acc.CloudCapacityActivity;
import com.ralretor.backup.ui.activity.cloud.acc.CloudSettingActivity;
import com.ralretor.backup.ui.activity.cloud.login.LoginActivity;
import com.ralretor.ui.activity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.cache.AppCachePrefs;
import app.parse.HttpHelper;
import app.parse.RequestBuilder2;
import app.parse.ResponseParser;
import app.util.DateFormatter;
import callback.HttpCallback;
import stubs.server.BackupServer;
import wxpay.WxAuthState;

/** Packages, payment and cloud capacity through their screens, against the server stand-in (payment answers unpaid). */
@RunWith(RobolectricTestRunner.class)
@Config(application = CustomApp.class)
public class BuyPkgJobsTest {

    private static final long GB = 1024L * 1024 * 1024;

    @Before
    public void pointAtStandIn() {
        api.ApiUrls.baseUrl = BackupServer.start();
    }

    @Test
    public void pricesComeFromTheStandInAndFollowTheChoice() {
        BackupServer.register("13700000001", "secret1");
        logIn("13700000001", "secret1");
        BuyPkgActivity buy = openBuyPkg();
        assertEquals("30G", buy.capacityText.getText().toString());
        assertEquals("60.0元", buy.priceText.getText().toString());   // 30G for a year: 5 a month

        buy.capacityGrid.performItemClick(null, 1, 1);
        assertEquals("100G", buy.capacityText.getText().toString());
        assertEquals("120.0元", buy.priceText.getText().toString());
        buy.durationGrid.performItemClick(null, 3, 3);
        assertEquals("240.0元", buy.priceText.getText().toString());
        assertEquals("至：" + DateFormatter.format(DateFormatter.addMonths(null, 24)), buy.activeTimeView.getText().toString());
    }

    @Test
    public void payingLeavesTheAccountUnpaidAndTheBackupRefused() {
        BackupServer.register("13700000002", "secret1");
        logIn("13700000002", "secret1");
        install("com.eg.android.AlipayGphone");
        BuyPkgActivity buy = openBuyPkg();
        buy.capacityGrid.performItemClick(null, 2, 2);
        ShadowToast.reset();
        buy.payButton.performClick();   // order 10069, then the Alipay SDK answers
        waitUntil(() -> "未支付".equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(buy.isFinishing());
        assertEquals(0, AppCachePrefs.getPayUser());
        assertEquals(116, contactBackupCode());
    }

    @Test
    public void anOrderConfirmsOnlyOnceTheTestMarksTheUserPaidWhoThenSeesItsCapacity() {
        String userId = BackupServer.register("13700000003", "secret1");
        logIn("13700000003", "secret1");
        install("com.tencent.mm");
        ActivityController<BuyPkgActivity> controller = Robolectric.buildActivity(BuyPkgActivity.class, new Intent()).setup();
        BuyPkgActivity buy = controller.get();
        waitUntil(buy.payButton::isEnabled);
        buy.capacityGrid.performItemClick(null, 1, 1);
        buy.payWayGrid.performItemClick(null, 1, 1);
        buy.payButton.performClick();   // order 10072
        waitUntil(() -> buy.pendingOrderId != null);

        // Back from WeChat with its "paid" answer: the server still has no payment.
        WxAuthState.resultCode = 0;
        buy.waitingWxPayResult = true;
        controller.pause().resume();
        waitUntil(() -> "订单未支付".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(buy.isFinishing());
        assertEquals(0, AppCachePrefs.getPayUser());

        BackupServer.markPaid(userId, 100);
        buy.waitingWxPayResult = true;
        controller.pause().resume();
        waitUntil(buy::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(buy).getResultCode());
        assertEquals(1, AppCachePrefs.getPayUser());
        assertEquals(100 * GB, CustomApp.getInstance().getStartTime());
        assertEquals(0, contactBackupCode());

        CloudSettingActivity setting = Robolectric.buildActivity(CloudSettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("100", text(setting, R.id.tv_total_capacity));
        assertEquals("服务时间至：" + DateFormatter.formatDate(AppCachePrefs.getActiveTime()), text(setting, R.id.tv_useable_time));
        assertEquals("续费", text(setting, R.id.tv_buy));
    }

    @Test
    public void wipingACategoryAfterThePasswordCheckEmptiesItOnTheStandIn() {
        String userId = BackupServer.register("13700000004", "secret1");
        BackupServer.markPaid(userId, 30);
        logIn("13700000004", "secret1");
        assertEquals(0, ResponseParser.parseOperationResult(post("10073", RequestBuilder2.buildContactsRequest("BEGIN:VCARD"))).getCode().intValue());

        CloudSettingActivity setting = Robolectric.buildActivity(CloudSettingActivity.class).setup().get();
        ((ListView) setting.findViewById(R.id.lv_top_items)).performItemClick(null, 0, 0);
        Intent toCapacity = shadowOf(setting).getNextStartedActivityForResult().intent;
        CloudCapacityActivity capacity = Robolectric.buildActivity(CloudCapacityActivity.class, toCapacity).setup().get();
        waitUntil(() -> capacity.items.get(0).isDone());   // contacts stored: the row offers to delete them
        assertFalse(capacity.items.get(1).isDone());

        capacity.adapter.getView(0, null, capacity.listView).findViewById(R.id.tv_del).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        Dialog pwd = ShadowDialog.getLatestDialog();
        ((EditText) pwd.findViewById(R.id.et_pwd)).setText("secret2");
        pwd.findViewById(R.id.btn_confirm).performClick();
        assertEquals("BEGIN:VCARD", ResponseParser.parseContactResult(post("10074", RequestBuilder2.buildSessionRequest())).getData());

        ((EditText) pwd.findViewById(R.id.et_pwd)).setText("secret1");
        pwd.findViewById(R.id.btn_confirm).performClick();
        waitUntil(() -> !capacity.items.get(0).isDone());
        assertEquals("", ResponseParser.parseContactResult(post("10074", RequestBuilder2.buildSessionRequest())).getData());
    }

    private static BuyPkgActivity openBuyPkg() {
        BuyPkgActivity buy = Robolectric.buildActivity(BuyPkgActivity.class, new Intent()).setup().get();
        waitUntil(buy.payButton::isEnabled);   // prices loaded (10071)
        return buy;
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[] {new Signature("00")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The contact backup, a paid job: its reply code for the logged-in user (116 = not purchased). */
    private static int contactBackupCode() {
        return ResponseParser.parseContactResult(post("10074", RequestBuilder2.buildSessionRequest())).getCode();
    }

    private static String post(String code, String body) {
        String[] reply = new String[1];
        HttpHelper.postJson(RuntimeEnvironment.getApplication(), api.ApiUrls.baseUrl + "/ContactBackuper_V2/" + code + ".do", body,
                new HttpCallback() {
                    @Override
                    public void onSuccess(String response) {
                        reply[0] = response;
                    }
                });
        waitUntil(() -> reply[0] != null);
        return reply[0];
    }

    private static void logIn(String account, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.accountInput.setText(account);
        login.pwdInput.setText(password);
        login.loginButton.performClick();
        waitUntil(login::isFinishing);
    }

    /** Runs the main looper until the condition holds (the server's replies arrive on it). */
    private static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        boolean met;
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue("timed out; last toast: " + ShadowToast.getTextOfLatestToast(), met);
    }
}
