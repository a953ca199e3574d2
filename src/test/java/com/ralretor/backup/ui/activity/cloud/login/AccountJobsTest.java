package com.ralretor.backup.ui.activity.cloud.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.cloud.acc.ChangeBindPhoneActivity;
import com.ralretor.backup.ui.activity.cloud.acc.ChangePhoneNumInputPwdActivity;
import com.ralretor.backup.ui.activity.cloud.acc.CloudSettingActivity;
import com.ralretor.backup.ui.activity.cloud.acc.InputOldPhoneNumActivity;
import com.ralretor.backup.ui.activity.cloud.acc.resetpwd.ResetPwdInputPhoneNumActivity;
import com.ralretor.ui.activity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import app.cache.AppCachePrefs;
import app.dialog.LoadingDialog;
import app.parse.HttpHelper;
import app.parse.RequestBuilder2;
import app.parse.ResponseParser;
import callback.HttpCallback;
import session.UserSession;
import stubs.server.BackupServer;

/** The account jobs through their screens, against the backup-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CustomApp.class)
public class AccountJobsTest {

    @Before
    public void pointAtStandIn() {
        api.ApiUrls.baseUrl = BackupServer.start();
    }

    @Test
    public void logInShowsTheLoggedInState() {
        String userId = BackupServer.register("13900000001", "secret1");
        LoginActivity login = logIn("13900000001", "secret1");
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(UserSession.getInstance().isLoggedIn());
        assertEquals(userId, AppCachePrefs.getUserId());
        assertEquals("13900000001", AppCachePrefs.getUserPhoneNum());
        assertNotNull(AppCachePrefs.getUserSk());
        assertNotNull(AppCachePrefs.getFileServerInterfaceAddr());
        assertEquals(1024L * 1024 * 1024, CustomApp.getInstance().getStartTime());
        waitUntil(() -> !LoadingDialog.getInstance().dialog.isShowing());
    }

    @Test
    public void aWrongPasswordIsRefused() {
        BackupServer.register("13900000002", "secret1");
        LoginActivity login = logIn("13900000002", "secret2");
        assertFalse(login.isFinishing());
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(UserSession.getInstance().isLoggedIn());
    }

    @Test
    public void registerANewPhoneThenLogInWithIt() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.regText.performClick();
        ShadowActivity.IntentForResult toRegMode = shadowOf(login).getNextStartedActivityForResult();
        RegModeActivity regMode = Robolectric.buildActivity(RegModeActivity.class, toRegMode.intent).setup().get();
        ((CheckBox) regMode.findViewById(R.id.chk_protocol)).setChecked(true);
        regMode.findViewById(R.id.btn_phone).performClick();
        ShadowActivity.IntentForResult toPhoneReg = shadowOf(regMode).getNextStartedActivityForResult();

        PhoneRegActivity phoneReg = Robolectric.buildActivity(PhoneRegActivity.class, toPhoneReg.intent).setup().get();
        phoneReg.phoneNumInput.setText("13900000003");
        phoneReg.getCodeButton.performClick();
        waitUntil(() -> phoneReg.nextStepButton.isEnabled());
        phoneReg.codeInput.setText(BackupServer.smsCode("13900000003"));
        phoneReg.nextStepButton.performClick();
        ShadowActivity.IntentForResult toPwd = waitForStart(phoneReg);

        InputUserPwdActivity pwd = Robolectric.buildActivity(InputUserPwdActivity.class, toPwd.intent).setup().get();
        pwd.pwdInput.setText("secret3");
        pwd.pwdAgainInput.setText("secret3");
        pwd.okButton.performClick();
        waitUntil(pwd::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pwd).getResultCode());

        shadowOf(phoneReg).receiveResult(toPwd.intent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(phoneReg).getResultCode());
        shadowOf(regMode).receiveResult(toPhoneReg.intent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(regMode).getResultCode());
        shadowOf(login).receiveResult(toRegMode.intent, Activity.RESULT_OK, null);
        assertEquals("13900000003", login.accountInput.getText().toString());

        login.pwdInput.setText("secret3");
        login.loginButton.performClick();
        waitUntil(login::isFinishing);
        assertTrue(UserSession.getInstance().isLoggedIn());
        assertEquals("13900000003", AppCachePrefs.getUserPhoneNum());
    }

    @Test
    public void resetThePasswordThenLogInWithTheNewOne() {
        BackupServer.register("13900000004", "secret1");
        ResetPwdInputPhoneNumActivity reset = Robolectric.buildActivity(ResetPwdInputPhoneNumActivity.class).setup().get();
        reset.phoneNumInput.setText("13900000004");
        reset.getCodeButton.performClick();
        waitUntil(() -> reset.okButton.isEnabled());
        reset.codeInput.setText(BackupServer.smsCode("13900000004"));
        reset.pwdInput.setText("secret4");
        reset.okButton.performClick();
        waitUntil(reset::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
        logIn("13900000004", "secret4");
        assertTrue(UserSession.getInstance().isLoggedIn());
    }

    @Test
    public void changeTheBoundPhone() {
        BackupServer.register("13900000005", "secret1");
        logIn("13900000005", "secret1");
        ChangePhoneNumInputPwdActivity checkPwd = Robolectric.buildActivity(ChangePhoneNumInputPwdActivity.class).setup().get();
        checkPwd.pwdEdit.setText("secret1");
        checkPwd.nextButton.performClick();
        Intent toOld = waitForStart(checkPwd).intent;

        InputOldPhoneNumActivity old = Robolectric.buildActivity(InputOldPhoneNumActivity.class, toOld).setup().get();
        old.phoneEdit.setText("13900000005");
        old.nextButton.performClick();
        Intent toNew = waitForStart(old).intent;

        ChangeBindPhoneActivity change = Robolectric.buildActivity(ChangeBindPhoneActivity.class, toNew).setup().get();
        change.phoneEdit.setText("13900000006");
        change.codeButton.performClick();
        waitUntil(() -> change.okButton.isEnabled());
        change.codeEdit.setText(BackupServer.smsCode("13900000006"));
        change.okButton.performClick();
        waitUntil(change::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        assertEquals("13900000006", AppCachePrefs.getUserPhoneNum());

        logIn("13900000006", "secret1");
        assertTrue(UserSession.getInstance().isLoggedIn());
    }

    @Test
    public void setAUserNameThenLogInWithIt() {
        String userId = BackupServer.register("13900000007", "secret1");
        logIn("13900000007", "secret1");
        Intent intent = new Intent().putExtra("user_id", userId).putExtra("is_from_cloud", true);
        InputUserNameActivity name = Robolectric.buildActivity(InputUserNameActivity.class, intent).setup().get();
        name.userNameInput.setText("backup_user7");
        name.saveButton.performClick();
        waitUntil(name::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(name).getResultCode());
        assertEquals("backup_user7", AppCachePrefs.getLastLoginAcc());
        waitUntil(() -> !LoadingDialog.getInstance().dialog.isShowing());

        LoginActivity login = logIn("backup_user7", "secret1");
        assertTrue(login.isFinishing());
        assertEquals("backup_user7", AppCachePrefs.getUserName());
    }

    @Test
    public void bindWeixinToARegisteredPhoneFromTheLoginScreen() {
        BackupServer.register("13900000008", "secret1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.weixinButton.performClick();
        ShadowActivity.IntentForResult toSignIn = shadowOf(login).getNextStartedActivityForResult();
        Activity signIn = Robolectric.buildActivity(signin.WeixinSignInActivity.class, toSignIn.intent).setup().get();
        Intent signedIn = shadowOf(signIn).getResultIntent();
        shadowOf(login).receiveResult(toSignIn.intent, shadowOf(signIn).getResultCode(), signedIn);
        Intent toBind = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(signedIn.getStringExtra("unionId"), toBind.getStringExtra("unionId"));

        BindWeixinAccountActivity bind = Robolectric.buildActivity(BindWeixinAccountActivity.class, toBind).setup().get();
        bind.phoneNumInput.setText("13900000008");
        bind.getCodeButton.performClick();
        waitUntil(() -> bind.nextStepButton.isEnabled());
        assertTrue(bind.phoneNumRegistered);
        bind.codeInput.setText(BackupServer.smsCode("13900000008"));
        bind.nextStepButton.performClick();
        waitUntil(bind::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
        assertEquals(toBind.getStringExtra("unionId"), shadowOf(bind).getResultIntent().getStringExtra("unionId"));
    }

    @Test
    public void logOutFromTheAccountPageClearsTheSessionEverywhere() {
        BackupServer.register("13900000009", "secret1");
        logIn("13900000009", "secret1");
        CloudSettingActivity setting = Robolectric.buildActivity(CloudSettingActivity.class).setup().get();
        assertEquals("13900000009", ((TextView) setting.findViewById(R.id.tv_user_acc)).getText().toString());
        ((ListView) setting.findViewById(R.id.lv_bottom_items)).performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();

        assertTrue(setting.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        assertFalse(UserSession.getInstance().isLoggedIn());
        assertFalse(CustomApp.getInstance().isLoggedIn());
        assertNull(AppCachePrefs.getUserId());
        assertNull(AppCachePrefs.getUserSk());
        assertNull(AppCachePrefs.getUserLoginPwd());
        assertNull(AppCachePrefs.getActiveTime());
        // What the app sends now carries no session, and the server refuses it.
        String[] reply = new String[1];
        HttpHelper.postJson(setting, api.ApiUrls.baseUrl + "/ContactBackuper_V2/10071.do", RequestBuilder2.buildSessionRequest(),
                new HttpCallback() {
                    @Override
                    public void onSuccess(String response) {
                        reply[0] = response;
                    }
                });
        waitUntil(() -> reply[0] != null);
        assertEquals(117, ResponseParser.parsePayInfoResult(reply[0]).getCode().intValue());
    }

    /** Logs in through the login screen; returns it (finished on success, still open on a refusal). */
    private static LoginActivity logIn(String account, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.accountInput.setText(account);
        login.pwdInput.setText(password);
        ShadowToast.reset();
        login.loginButton.performClick();
        waitUntil(() -> login.isFinishing() || ShadowToast.getLatestToast() != null);
        return login;
    }

    private static ShadowActivity.IntentForResult waitForStart(Activity activity) {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return started[0];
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
