package app.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.ApiUrls;
import app.account.LoginResponse;
import app.backup.ContactResult;
import app.crypto.SignUtil;
import callback.HttpCallback;
import cipher.AesCipher;
import stubs.server.BackupServer;

/**
 * The app's transport, ciphers and parser against the backup-server stand-in. The request bodies carry
 * the keys RequestBuilder2 sends; src/test/pending/app/parse/CloudCallsTest.java makes them with
 * RequestBuilder2 itself and replaces this file once CustomApp compiles.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudCallsTest {

    private static final String PWD = "pass123";

    private static int accounts;

    private String phone;
    private String userId;

    @Before
    public void setUp() {
        ApiUrls.baseUrl = BackupServer.start();
        phone = String.format("1381000%04d", ++accounts);
        userId = BackupServer.register(phone, PWD);
    }

    @Test
    public void loginReplyDecryptsWithThePackageKeyAndAWrongPasswordFails() throws Exception {
        String reply = post("/ContactBackuper_V2/10054.do", login(PWD));
        assertFalse(reply.startsWith("{"));
        LoginResponse info = decryptLogin(reply);
        assertEquals(0, info.getCode().intValue());
        assertEquals(userId, info.getUserId());
        assertEquals(phone, info.getPhoneNumber());
        assertEquals(32, info.getUserSk().length());
        assertTrue(info.getQuotaGb() > 0);

        LoginResponse wrong = decryptLogin(post("/ContactBackuper_V2/10054.do", login("pass124")));
        assertNotEquals(0, wrong.getCode().intValue());
        assertNull(wrong.getUserSk());
    }

    @Test
    public void contactBackupIsRefusedUnpaidThenStoredReturnedAndWiped() throws Exception {
        String sk = decryptLogin(post("/ContactBackuper_V2/10054.do", login(PWD))).getUserSk();
        String payload = "start_with_[{\"name\":\"张三\",\"phones\":\"13900000000\"}]";

        ContactResult unpaid = ResponseParser.parseContactResult(post("/ContactBackuper_V2/10074.do", session(sk).toString()));
        assertEquals(116, unpaid.getCode().intValue());

        BackupServer.markPaid(userId, 30);
        String stored = post("/ContactBackuper_V2/10073.do", session(sk).put("contactData", payload).toString());
        assertEquals(0, ResponseParser.parseOperationResult(stored).getCode().intValue());
        ContactResult loaded = ResponseParser.parseContactResult(post("/api/10074.do", session(sk).toString()));
        assertEquals(0, loaded.getCode().intValue());
        assertEquals(payload, loaded.getData());

        post("/ContactBackuper_V2/10073.do", session(sk).put("contactData", "").toString());
        assertEquals("", ResponseParser.parseContactResult(post("/ContactBackuper_V2/10074.do", session(sk).toString())).getData());
    }

    private String login(String pwd) throws Exception {
        return new JSONObject().put("account", phone)
                .put("userLoginPwd", SignUtil.sign(pwd)).toString();
    }

    private JSONObject session(String sk) throws Exception {
        return new JSONObject().put("userId", userId).put("sk", sk);
    }

    private static LoginResponse decryptLogin(String reply) {
        String key = SignUtil.signature(RuntimeEnvironment.getApplication().getPackageName());
        return ResponseParser.parseUserInfoResult(AesCipher.decrypt(reply, key));
    }

    /** HttpHelper.postJson, waiting on the main looper for its callback. */
    static String post(String path, String json) throws InterruptedException {
        final String[] reply = new String[1];
        final boolean[] done = new boolean[1];
        HttpHelper.postJson(RuntimeEnvironment.getApplication(), ApiUrls.baseUrl + path, json, new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                reply[0] = response;
            }

            @Override
            public void onFinish() {
                done[0] = true;
            }
        });
        for (int i = 0; i < 500 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return reply[0];
    }
}
