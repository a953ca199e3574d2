package app.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

import app.account.LoginResponse;
import app.backup.CallLogResult;
import app.backup.SmsResult;
import app.media.MediaItem;
import app.media.MediaPage;
import app.model.TimedEntry;
import app.model6.KeyValue;
import app.update.AppVersionResult;
import quota.StorageQuota;

public class ResponseParserTest {

    @Test
    public void loginReplyGivesAccountAndUsedSpace() {
        LoginResponse login = ResponseParser.parseUserInfoResult("{\"retCode\":\"0\",\"userId\":\"7\","
                + "\"userName\":\"amy\",\"phoneNum\":\"13800000000\",\"sk\":\"s1\",\"capacity\":30,"
                + "\"isMaintenance\":true,\"maintenanceTip\":\"later\",\"fileServerResp\":{\"retCode\":0,"
                + "\"picLen\":11,\"videoLen\":12,\"docLen\":13,\"audioLen\":14,\"wallpaperSize\":2}}");
        assertEquals(0, (int) login.getCode());
        assertEquals("7", login.getUserId());
        assertEquals("13800000000", login.getPhoneNumber());
        assertEquals("s1", login.getUserSk());
        assertEquals(30, login.getQuotaGb());
        assertTrue(login.isMaintenance());
        assertEquals("later", login.getMaintenanceTip());
        StorageQuota quota = login.getQuota();
        assertEquals(11, quota.getEndTime());
        assertEquals(12, quota.getLastSyncTime());
        assertEquals(13, quota.getTotalSize());
        assertEquals(14, quota.getTimestamp());
        assertEquals(2, quota.getTotalCount());
    }

    @Test
    public void refusalsAndMalformedRepliesKeepWhatWasRead() {
        KeyValue refused = ResponseParser.parseReplyResult("{\"retCode\":116,\"retMsg\":\"not bought\"}");
        assertEquals(116, (int) refused.getCode());
        assertEquals("not bought", refused.getMessage());
        LoginResponse broken = ResponseParser.parseUserInfoResult("{\"retCode\":117,\"userId\":");
        assertNull(broken.getCode());
        assertNull(broken.getQuota());
    }

    @Test
    public void backupStringsReachEveryNameTheScreensReadThemBy() {
        SmsResult sms = ResponseParser.parseSmsResult("{\"retCode\":0,\"userId\":\"7\",\"smsData\":\"start_with_[]\"}");
        assertEquals("start_with_[]", sms.getData());
        assertEquals("start_with_[]", sms.getSessionId());
        assertEquals("7", sms.getExtra());
        CallLogResult calls = ResponseParser.parseCallLogResult("{\"retCode\":0,\"calllogData\":\"x\"}");
        assertEquals("x", calls.getSk());
    }

    @Test
    public void nestedJsonStringsAreParsedAgain() {
        AppVersionResult version = ResponseParser.parseAppVersionResult("{\"retCode\":0,"
                + "\"is_free_trial_version\":true,\"app_version_info\":"
                + "\"{\\\"isHasNewestPkg\\\":true,\\\"newestPkgVerCode\\\":9,\\\"newestPkgUrl\\\":\\\"u\\\"}\"}");
        assertTrue(version.isUpdateEnabled());
        assertTrue(version.getUpdateInfo().hasNewVersion());
        assertEquals(9, (int) version.getUpdateInfo().getVersionCode());
        assertEquals("u", version.getUpdateInfo().getDownloadUrl());

        TimedEntry deleted = ResponseParser.parseDocWithLenResult("{\"retCode\":0,\"docLen\":5,"
                + "\"doc\":\"{\\\"folders\\\":[\\\"dj_doc_root\\\",\\\"dj_doc_root/a/\\\"],\\\"files\\\":{}}\"}");
        assertEquals(5, deleted.getTimestamp());
        assertEquals(Arrays.asList("dj_doc_root/", "dj_doc_root/a/"), deleted.getItem().getTags());
    }

    @Test
    public void wallpaperPageFillsTheFieldsTheListScreenReads() {
        MediaPage page = ResponseParser.parseWallpaperPageResult("{\"retCode\":0,\"pageSizeLimit\":20,"
                + "\"wallpaper\":[{\"relativePath\":\"w/a.jpg\",\"thumbRelativePath\":\"w/t.jpg\",\"length\":9,"
                + "\"width\":640,\"height\":480,\"fileEncodeName\":\"e1\",\"uploadTime\":\"20240102030405\"}]}");
        assertEquals(20, page.getTotal());
        MediaItem item = page.getItems().get(0);
        assertEquals("w/a.jpg", item.getName());
        assertEquals("w/t.jpg", item.getPath());
        assertEquals(640, item.getStatus());
        assertEquals(480, item.getCount());
        assertEquals("e1", item.getUrl());
        assertEquals("20240102030405", item.getThumbnail());
    }
}
