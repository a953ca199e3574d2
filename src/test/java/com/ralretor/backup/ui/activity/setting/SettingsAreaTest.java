package com.ralretor.backup.ui.activity.setting;

import static contacts.ContactTestSupport.addContact;
import static contacts.ContactTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralretor.CustomApp;
import com.ralretor.backup.model.service.VersionUpdateService;
import com.ralretor.backup.ui.activity.ExptRecActivity;
import com.ralretor.backup.ui.activity.FeedbackActivity;
import com.ralretor.backup.ui.activity.local.contact.LocalContactActivity;
import com.ralretor.backup.ui.activity.web.WebActivity;
import com.ralretor.ui.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import app.barcode.QrBitmapDecoder;
import app.cache.AppCachePrefs;
import app.util2.PrefListStore;
import devicedata.DeviceData;
import stubs.server.BackupServer;

/** The screens Settings and About lead to, and the update download, through their own code. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CustomApp.class)
public class SettingsAreaTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static String startedClass(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void aboutRowsOpenFeedbackRateShareAndTheProtocolPagesAndCopyTheQqNumber() {
        AppCachePrefs.setShareApkDownUrl("http://127.0.0.1/files/newest.apk");
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ListView rows = about.findViewById(R.id.lv_items);
        assertEquals(3, rows.getAdapter().getCount());
        tapRow(rows, 0);
        assertEquals(FeedbackActivity.class.getName(), startedClass(about));
        tapRow(rows, 1);
        Intent rate = shadowOf(about).getNextStartedActivity();
        assertEquals("market://details?id=" + about.getPackageName(), rate.getDataString());
        tapRow(rows, 2);
        assertEquals(ShareAppActivity.class.getName(), startedClass(about));

        about.qqText.performClick();
        ClipboardManager clipboard = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("123456789", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        Spanned links = (Spanned) about.protocolText.getText();
        ClickableSpan[] spans = links.getSpans(0, links.length(), ClickableSpan.class);
        assertEquals(2, spans.length);
        spans[0].onClick(about.protocolText);
        assertTrue(shadowOf(about).getNextStartedActivity().getStringExtra("url").contains("user_protocol"));
        spans[1].onClick(about.protocolText);
        assertTrue(shadowOf(about).getNextStartedActivity().getStringExtra("url").contains("privacy_policy"));

        // without a cached download link there is nothing to share
        AppCachePrefs.setShareApkDownUrl("");
        ListView fewer = Robolectric.buildActivity(AboutActivity.class).setup().get().findViewById(R.id.lv_items);
        assertEquals(2, fewer.getAdapter().getCount());
    }

    @Test
    public void feedbackNeedsTextThenThanksAndCloses() {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        feedback.submitButton.performClick();
        assertFalse(feedback.isFinishing());
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        feedback.contentInput.setText("导出很好用");
        feedback.submitButton.performClick();
        assertTrue(feedback.isFinishing());
        assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareAppSendsTheDownloadLinkAndShowsItAsAQrCode() {
        String url = BackupServer.start() + "/files/newest.apk";
        AppCachePrefs.setShareApkDownUrl(url);
        ShareAppActivity share = Robolectric.buildActivity(ShareAppActivity.class).setup().get();
        Bitmap qr = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.iv_qr)).getDrawable()).getBitmap();
        assertEquals(url, QrBitmapDecoder.decodeQrCode(qr).getText());

        tapRow(share.listView, 0);
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(share.getString(R.string.apk_down_info) + url, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void homeDisplaySettingSavesTheShownItemsAndTheDefaultTab() {
        HomeShowSettingActivity setting = Robolectric.buildActivity(HomeShowSettingActivity.class).setup().get();
        // nothing saved yet: every item shows; switching off "sms" and leaving saves the rest
        assertTrue(setting.items.get(1).isChecked());
        View smsRow = setting.optionList.getAdapter().getView(1, null, setting.optionList);
        smsRow.findViewById(R.id.switch_show).performClick();
        setting.defaultShowButton.performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        tapRow((ListView) menu.getContentView().findViewById(R.id.lv_menu), 1);
        assertEquals(1, AppCachePrefs.getHomeDefShowItem());
        assertEquals("云端", setting.defaultShowButton.getText().toString());
        setting.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(setting.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        assertEquals(Arrays.asList("contact", "calllog", "pic", "video", "doc", "audio", "wallpaper"), PrefListStore.loadList());

        // the saved list is shown again; leaving it unchanged reports no change
        HomeShowSettingActivity again = Robolectric.buildActivity(HomeShowSettingActivity.class).setup().get();
        assertFalse(again.items.get(1).isChecked());
        assertEquals("云端", again.defaultShowButton.getText().toString());
        again.onSwipeBack();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());

        // switching every item off is refused and the page stays
        HomeShowSettingActivity none = Robolectric.buildActivity(HomeShowSettingActivity.class).setup().get();
        for (int i = 0; i < none.items.size(); i++) {
            none.items.get(i).setChecked(false);
        }
        none.onSwipeBack();
        assertFalse(none.isFinishing());
        assertEquals("至少显示一项", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportRecordsListAContactExportNewestFirstWithItsShareButton() {
        DeviceData.register();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ExptRecActivity empty = Robolectric.buildActivity(ExptRecActivity.class).setup().get();
        assertEquals(View.VISIBLE, empty.emptyText.getVisibility());

        try {
            addContact("Zhou", "13800138000", null, null, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        LocalContactActivity contacts = Robolectric.buildActivity(LocalContactActivity.class).setup().get();
        ListView people = contacts.findViewById(R.id.lv_contact_bak);
        assertTrue(waitUntil(() -> people.getAdapter() != null && people.getAdapter().getCount() == 1));
        contacts.findViewById(R.id.btn_export_contact).performClick();
        tapRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_items), 3);
        assertTrue(waitUntil(() -> new db.ExportUploader(app()).loadRecords(0).size() == 1));
        // an older call-log record sorts below the export
        File older = new File(Environment.getExternalStorageDirectory(), "通讯备份/通话记录/2001-02-03_04-05-06.csv");
        new db.ExportUploader(app()).add(new entity.CallLogEntry(2, "2001-02-03_04-05-06", older.getPath()));

        ExptRecActivity records = Robolectric.buildActivity(ExptRecActivity.class).setup().get();
        assertEquals(View.GONE, records.emptyText.getVisibility());
        assertEquals(2, records.recordList.getAdapter().getCount());
        View first = records.recordList.getAdapter().getView(0, null, records.recordList);
        String path = ((TextView) first.findViewById(R.id.tv_path)).getText().toString();
        assertTrue(path, path.startsWith("内部存储通讯备份/联系人/") && path.endsWith(".csv"));
        View share = first.findViewById(R.id.btn_share);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        View second = records.recordList.getAdapter().getView(1, null, records.recordList);
        assertEquals("02月03日", ((TextView) second.findViewById(R.id.tv_time)).getText().toString());
        // its file is gone: nothing to share
        assertEquals(View.INVISIBLE, second.findViewById(R.id.btn_share).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void webPageGetsTheUrlAndAChosenPictureThroughTheBridge() throws Exception {
        Intent open = new Intent(app(), WebActivity.class).putExtra("url", "http://www.app.example/help_android.html");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, open).setup().get();
        WebView view = web.findViewById(R.id.wv_main);
        assertEquals("http://www.app.example/help_android.html", shadowOf(view).getLastLoadedUrl());

        ((WebActivity.JavascriptBridge) shadowOf(view).getJavascriptInterface("txbf")).chooseImage();
        Intent pick = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        File picture = new File(app().getCacheDir(), "avatar.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(web).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        String call = shadowOf(view).getLastLoadedUrl();
        assertTrue(call, call.startsWith("javascript:handle_chooseImage('avatar.png','"));
        byte[] jpeg = Base64.decode(call.substring(call.indexOf("','") + 3, call.length() - 2), Base64.DEFAULT);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    /** The package the update downloads is installed only when it is this app, signed with this app's key. */
    @Test
    public void updateDownloadIsInstalledOnlyWhenSignedLikeThisApp() throws Exception {
        // FileProvider keeps each authority's roots for the process; this test has its own storage folder
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        String url = BackupServer.start() + "/files/newest.apk";
        BackupServer.publishNewestPackage(2, "2.0", "a new version".getBytes("UTF-8"));
        try {
            PackageManager pm = app().getPackageManager();
            shadowOf(pm).getInternalMutablePackageInfo(app().getPackageName()).signatures = new Signature[]{new Signature("0a0b0c")};
            File apk = new File(Environment.getExternalStorageDirectory(), "/txbf/down/tmp_1072.apk");

            assertTrue(download(url, apk, "0a0b0c"));
            Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertTrue(apk.exists());
            assertEquals("a new version", new String(java.nio.file.Files.readAllBytes(apk.toPath()), "UTF-8"));

            // another key: no install, the file is removed
            assertTrue(download(url, apk, "0d0e0f"));
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            assertFalse(apk.exists());
            assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        } finally {
            BackupServer.publishNewestPackage(1, "1.0", null);
        }
    }

    /** Runs the update service on url; the downloaded file reads as this app signed with the given key. */
    private static boolean download(String url, File apk, String key) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = app().getPackageName();
        archive.signatures = new Signature[]{new Signature(key)};
        shadowOf(app().getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        Intent start = new Intent(app(), VersionUpdateService.class).putExtra("url", url);
        VersionUpdateService service = Robolectric.buildService(VersionUpdateService.class, start).create().startCommand(0, 1).get();
        return waitUntil(() -> shadowOf(service).isStoppedBySelf());
    }
}
