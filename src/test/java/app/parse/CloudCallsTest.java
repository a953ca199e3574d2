package app.parse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.ralretor.CustomApp;
import com.ralretor.backup.model.service.upload.UploadTaskBean;

import cz.msebera.android.httpclient.Header;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;

import api.ApiUrls;
import app.account.LoginResponse;
import app.backup.ContactResult;
import app.crypto.SignUtil;
import app.model2.ContactGroup;
import app.model2.ContactRecordItem;
import app.upload2.UploadListener;
import app.upload2.UploadManager;
import callback.HttpCallback;
import cipher.AesCipher;
import session.UserSession;
import stubs.server.BackupServer;

/**
 * Cloud jobs through the app's own request builders, HttpHelper, ciphers, uploader and parser against
 * the backup-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudCallsTest {

    private static final String PWD = "pass123";
    private static int accounts;

    private String phone;
    private String userId;
    private LoginResponse session;

    @Before
    public void setUp() {
        ApiUrls.baseUrl = BackupServer.start();
        phone = String.format("1381000%04d", ++accounts);
        userId = BackupServer.register(phone, PWD);
    }

    @Test
    public void loginWithTheAccountAndAWrongPasswordFails() throws Exception {
        LoginResponse wrong = login("pass124");
        assertNotEquals(0, wrong.getCode().intValue());
        assertNull(wrong.getUserSk());

        LoginResponse info = login(PWD);
        assertEquals(0, info.getCode().intValue());
        assertEquals(userId, info.getUserId());
        assertEquals(phone, info.getPhoneNumber());
        assertTrue(info.getQuotaGb() > 0);
    }

    @Test
    public void contactBackupIsRefusedUnpaidThenStoredReturnedAndWiped() throws Exception {
        login(PWD);
        String payload = "start_with_[{\"name\":\"张三\",\"phones\":\"13900000000\"}]";
        String load = ApiUrls.baseUrl + "/ContactBackuper_V2/10074.do";
        String store = ApiUrls.baseUrl + "/ContactBackuper_V2/10073.do";

        assertEquals(116, ResponseParser.parseContactResult(post(load, RequestBuilder2.buildLoadRequest())).getCode().intValue());

        BackupServer.markPaid(userId, 30);
        assertEquals(0, ResponseParser.parseOperationResult(post(store, RequestBuilder2.buildContactsRequest(payload))).getCode().intValue());
        ContactResult loaded = ResponseParser.parseContactResult(post(load, RequestBuilder2.buildLoadRequest()));
        assertEquals(0, loaded.getCode().intValue());
        assertEquals(payload, loaded.getData());

        post(store, RequestBuilder2.buildUploadRequest(""));
        assertEquals("", ResponseParser.parseContactResult(post(load, RequestBuilder2.buildLoadRequest())).getData());
    }

    @Test
    public void pictureUploadedByMultipartIsListedAndDownloadedByteForByte() throws Exception {
        login(PWD);
        byte[] bytes = new byte[5000];
        new Random(7).nextBytes(bytes);
        File picture = File.createTempFile("beach", ".jpg");
        Files.write(picture.toPath(), bytes);

        final boolean[] done = new boolean[2];
        UploadManager uploader = UploadManager.getInstance(CustomApp.getInstance());
        uploader.setListener(new UploadListener() {
            @Override
            public void onQueueEmpty() {
                done[0] = true;
            }

            @Override
            public void onUploadListChanged(ArrayList<UploadTaskBean> uploadList) {
            }

            @Override
            public void onUploadStarted(UploadTaskBean task) {
                done[1] = true;   // the server took the file (code 0)
            }

            @Override
            public void onUploadProgress(UploadTaskBean task, int progress) {
            }

            @Override
            public void onUploadFailed(UploadTaskBean task) {
                done[0] = true;
            }
        });
        uploader.addTask(picture, 0, "Camera");
        for (int i = 0; i < 500 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done[1]);
        assertEquals(bytes.length, CustomApp.getInstance().getEndTime());

        ContactGroup page = ResponseParser.parsePicListResult(
                post(ApiUrls.getPicListUrl(), RequestBuilder.buildOldestFileStatusRequest(null)));
        assertEquals(0, page.getCode().intValue());
        assertEquals(1, page.getContacts().size());
        ContactRecordItem item = page.getContacts().get(0);
        assertEquals(picture.getName(), item.getFileName());
        assertEquals("Camera", page.getNames().get(0));

        final byte[][] downloaded = new byte[1][];
        new SyncHttpClient().get(session.fileServerDownloadAddr + item.getValue(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                downloaded[0] = body;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
            }
        });
        assertArrayEquals(bytes, downloaded[0]);
    }

    /** Logs in as SplashActivity does and keeps the session for the next requests. */
    private LoginResponse login(String pwd) throws Exception {
        String signed = SignUtil.sign(pwd);
        String reply = post(ApiUrls.baseUrl + "/ContactBackuper_V2/10054.do", RequestBuilder2.buildUserAccountRequest(phone, signed));
        assertFalse(reply.startsWith("{"));
        CustomApp app = CustomApp.getInstance();
        LoginResponse info = ResponseParser.parseUserInfoResult(
                AesCipher.decrypt(reply, SignUtil.signature(app.getPackageName())));
        if (info.getCode() == 0) {
            UserSession.getInstance().saveSession(info.getSessionId(), info.getUserName(), info.getUserId(), signed,
                    info.getRealName(), info.getAccountType(), info.getLoginType(), info.getPhoneNumber(),
                    info.getNickname(), info.getUserSk(), info.getAvatarUrl());
            session = info;
        }
        return info;
    }

    /** HttpHelper.postJson, waiting on the main looper for its callback. */
    private static String post(String url, String json) throws InterruptedException {
        final String[] reply = new String[1];
        final boolean[] done = new boolean[1];
        HttpHelper.postJson(CustomApp.getInstance(), url, json, new HttpCallback() {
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
