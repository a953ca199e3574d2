package com.ralretor.backup.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.cloud.audio.AudioSummaryActivity;
import com.ralretor.backup.ui.activity.cloud.audio.CloudAudioListActivity;
import com.ralretor.backup.ui.activity.cloud.video.CloudVideoActivity;
import com.ralretor.backup.ui.activity.cloud.video.VideoSummaryActivity;
import com.ralretor.backup.ui.activity.filechoose.FileChooseActivity;
import com.ralretor.backup.ui.activity.upload.FileUploadActivity;
import com.ralretor.ui.activity.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import app.cache.AppCachePrefs;
import app.cloudaudio.CloudAudioAdapter;
import app.crypto.SignUtil;
import app.download.DownloadManager;
import app.download.FilesTestSupport;
import app.ui.cloudvideo.CloudVideoAdapter;
import app.ui.cloudvideo.CloudVideoGroupAdapter;
import cz.msebera.android.httpclient.Header;
import devicedata.DeviceData;
import stubs.server.BackupServer;

/** Cloud videos and audio: the lists, deleting, downloading, uploading, and one file's summary. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CustomApp.class)
public class CloudMediaJobsTest {

    private static int phone;
    private final File root = Environment.getExternalStorageDirectory();

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the storage roots of the first test run in this process; each test
        // has its own external storage folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        FilesTestSupport.reset();
        DeviceData.register();
        DownloadManager.getInstance().clearAll();
        JobSupport.logInPaid("1370000" + String.format("%04d", ++phone));
        JobSupport.grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static byte[] bytes(String name, int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (name.charAt(i % name.length()) + i);
        }
        return data;
    }

    private File local(String name, int size) throws Exception {
        File f = new File(root, "Download/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes(name, size));
        return f;
    }

    /** Puts a file on the server stand-in as the upload screen does. */
    private void store(String kind, String name, int size, long duration) throws Exception {
        RequestParams p = new RequestParams();
        p.add("userId", AppCachePrefs.getUserId());
        p.add("token", SignUtil.sign(AppCachePrefs.getUserSk()));
        p.add("fileOriginalName", name);
        p.add("cloudDir", "");
        p.put("srcFile", local(name, size));
        p.add("duration", "" + duration);
        p.add("lastModified", "1600000000000");
        new SyncHttpClient().post(null, api.ApiUrls.baseUrl + "/FileServer/" + kind + "Upload.do", p,
                new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int status, Header[] headers, String body) {
                    }

                    @Override
                    public void onFailure(int status, Header[] headers, String body, Throwable t) {
                        throw new AssertionError(body);
                    }
                });
    }

    private ArrayList<String> cloud(String kind) throws Exception {
        JSONArray items = new JSONObject(FilesTestSupport.post(api.ApiUrls.baseUrl + "/FileServer/" + kind + "List.do",
                new JSONObject().put("userId", AppCachePrefs.getUserId()).put("sk", AppCachePrefs.getUserSk()).toString()))
                .getJSONArray(kind);
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            names.add(items.getJSONObject(i).getString("fileOriginalName"));
        }
        return names;
    }

    private static RecyclerView.ViewHolder row(RecyclerView rv, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv.findViewHolderForAdapterPosition(position);
    }

    private static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_confirm).performClick();
    }

    private static void pickMenuItem(int index) {
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_menu);
        items.performItemClick(items.getAdapter().getView(index, null, items), index, index);
    }

    /** Downloads go through the service; on mobile data the screen asks first. */
    private static void acceptMobileData() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btn_confirm) != null) {
            dialog.findViewById(R.id.btn_confirm).performClick();
        }
    }

    private static byte[] read(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    /** "+" opens the file chooser; its chosen files go to the upload screen, then the list refreshes. */
    private void uploadThroughChooser(Activity list, View add, File file, int fileType) throws Exception {
        add.performClick();
        pickMenuItem(0);
        ShadowActivity.IntentForResult toChooser = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(FileChooseActivity.class.getName(), toChooser.intent.getComponent().getClassName());
        shadowOf(list).receiveResult(toChooser.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("file_path_list", new ArrayList<>(Arrays.asList(file.getPath()))));
        ShadowActivity.IntentForResult toUpload = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(FileUploadActivity.class.getName(), toUpload.intent.getComponent().getClassName());
        assertEquals(fileType, toUpload.intent.getIntExtra("file_type", -1));
        Activity upload = Robolectric.buildActivity(FileUploadActivity.class, toUpload.intent).setup().get();
        assertTrue(FilesTestSupport.runUntil(upload::isFinishing));
        shadowOf(list).receiveResult(toUpload.intent, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
    }

    @Test
    public void cloudVideosByUploadDayDeleteDownloadAndUpload() throws Exception {
        store("video", "a.mp4", 2000, 4000);
        store("video", "b.mp4", 3000, 0);
        final CloudVideoActivity activity = Robolectric.buildActivity(CloudVideoActivity.class).setup().get();
        JobSupport.waitUntil(() -> activity.groups != null && !activity.refreshLayout.isRefreshing());
        assertEquals(1, activity.groups.size());
        assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()), activity.groups.get(0).getName());
        assertEquals(2, activity.groups.get(0).getItems().size());
        CloudVideoGroupAdapter.GroupViewHolder day = (CloudVideoGroupAdapter.GroupViewHolder) row(activity.videoList, 0);
        int b = activity.groups.get(0).getItems().get(0).getArtist().equals("b.mp4") ? 0 : 1;

        // Long press chooses b; deleting it removes it from the list and the cloud.
        ((CloudVideoAdapter.VideoViewHolder) row(day.picList, b)).thumbnail.performLongClick();
        activity.deleteButton.performClick();
        confirm();
        JobSupport.waitUntil(() -> activity.groups.get(0).getItems().size() == 1);
        assertEquals(Arrays.asList("a.mp4"), cloud("video"));

        // a downloads into the videos folder with its bytes.
        day = (CloudVideoGroupAdapter.GroupViewHolder) row(activity.videoList, 0);
        ((CloudVideoAdapter.VideoViewHolder) row(day.picList, 0)).thumbnail.performLongClick();
        activity.downloadButton.performClick();
        acceptMobileData();
        final File saved = new File(root, "通讯备份/视频/a.mp4");
        assertTrue(FilesTestSupport.runUntil(() -> saved.isFile() && saved.length() == 2000));
        assertArrayEquals(bytes("a.mp4", 2000), read(saved));

        uploadThroughChooser(activity, activity.addButton, local("c.mp4", 1500), 1);
        JobSupport.waitUntil(() -> activity.groups.get(0).getItems().size() == 2);
        assertTrue(cloud("video").contains("c.mp4"));
    }

    @Test
    public void videoSummaryDownloadsPlaysAndDeletes() throws Exception {
        store("video", "trip.mp4", 4096, 65000);
        final CloudVideoActivity list = Robolectric.buildActivity(CloudVideoActivity.class).setup().get();
        JobSupport.waitUntil(() -> list.groups != null && !list.refreshLayout.isRefreshing());
        CloudVideoGroupAdapter.GroupViewHolder day = (CloudVideoGroupAdapter.GroupViewHolder) row(list.videoList, 0);
        ((CloudVideoAdapter.VideoViewHolder) row(day.picList, 0)).thumbnail.performClick();
        ShadowActivity.IntentForResult toSummary = shadowOf(list).getNextStartedActivityForResult();
        JSONObject item = new JSONObject(FilesTestSupport.post(api.ApiUrls.baseUrl + "/FileServer/videoList.do",
                new JSONObject().put("userId", AppCachePrefs.getUserId()).put("sk", AppCachePrefs.getUserSk()).toString()))
                .getJSONArray("video").getJSONObject(0);
        assertEquals(item.getString("uploadTime"), toSummary.intent.getStringExtra("upload_time"));
        assertEquals(item.getString("lastModified"), toSummary.intent.getStringExtra("file_last_modified"));

        final VideoSummaryActivity summary = Robolectric.buildActivity(VideoSummaryActivity.class, toSummary.intent).setup().get();
        assertEquals("trip.mp4", summary.docNameView.getText().toString());
        assertEquals("01:05", summary.durationView.getText().toString());
        assertEquals("下载", summary.downloadButton.getText().toString());
        summary.downloadButton.performClick();
        assertEquals("下载中...", summary.percentView.getText().toString());
        assertTrue(FilesTestSupport.runUntil(() -> summary.downloadButton.getText().toString().equals("播放")));
        assertArrayEquals(bytes("trip.mp4", 4096), read(new File(root, "通讯备份/视频/trip.mp4")));

        // Play hands the file to a video player.
        while (shadowOf(summary).getNextStartedActivity() != null) {
            // earlier screens' starts
        }
        summary.downloadButton.performClick();
        Intent play = shadowOf(summary).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());

        summary.moreButton.performClick();
        pickMenuItem(0);
        confirm();
        JobSupport.waitUntil(summary::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(summary).getResultCode());
        assertEquals(0, cloud("video").size());
        shadowOf(list).receiveResult(toSummary.intent, Activity.RESULT_OK, shadowOf(summary).getResultIntent());
        assertEquals(0, list.groups.size());
    }

    @Test
    public void cloudAudioListDeleteDownloadAndUpload() throws Exception {
        store("audio", "talk.mp3", 2500, 61000);
        store("audio", "tune.mp3", 3500, 0);
        final CloudAudioListActivity activity = Robolectric.buildActivity(CloudAudioListActivity.class).setup().get();
        JobSupport.waitUntil(() -> activity.audios != null && activity.audios.size() == 2 && !activity.srl_loading.isRefreshing());
        int talk = activity.audios.get(0).getThumbnailUrl().equals("talk.mp3") ? 0 : 1;
        CloudAudioAdapter.AudioViewHolder talkRow = (CloudAudioAdapter.AudioViewHolder) row(activity.rv_audio, talk);
        assertEquals("talk.mp3", talkRow.nameText.getText().toString());
        assertEquals("01:01", talkRow.durationText.getText().toString());

        // Long press chooses tune; deleting it leaves talk.
        ((CloudAudioAdapter.AudioViewHolder) row(activity.rv_audio, 1 - talk)).itemLayout.performLongClick();
        activity.btn_del.performClick();
        confirm();
        JobSupport.waitUntil(() -> activity.audios.size() == 1);
        assertEquals(Arrays.asList("talk.mp3"), cloud("audio"));

        // talk downloads into the audio folder with its bytes; the row then says so.
        ((CloudAudioAdapter.AudioViewHolder) row(activity.rv_audio, 0)).itemLayout.performLongClick();
        activity.btn_down.performClick();
        acceptMobileData();
        final File saved = new File(root, "通讯备份/音频/talk.mp3");
        assertTrue(FilesTestSupport.runUntil(() -> saved.isFile() && activity.audios.get(0).getHeight() == 1));
        assertArrayEquals(bytes("talk.mp3", 2500), read(saved));
        assertEquals("已下载", ((CloudAudioAdapter.AudioViewHolder) row(activity.rv_audio, 0)).statusText.getText().toString());

        uploadThroughChooser(activity, activity.ib_add, local("new.mp3", 1200), 3);
        JobSupport.waitUntil(() -> activity.audios.size() == 2);
        assertTrue(cloud("audio").contains("new.mp3"));
    }

    @Test
    public void cachedAudioRowsOpenWithTheirUrlAndDownloadState() throws Exception {
        store("audio", "talk.mp3", 2500, 61000);
        final CloudAudioListActivity first = Robolectric.buildActivity(CloudAudioListActivity.class).setup().get();
        JobSupport.waitUntil(() -> first.audios != null && first.audios.size() == 1 && !first.srl_loading.isRefreshing());
        File saved = new File(root, "通讯备份/音频/talk.mp3");
        saved.getParentFile().mkdirs();
        Files.write(saved.toPath(), bytes("talk.mp3", 2500));

        // The stand-in answers no call while its lock is held, so these rows come from the cache.
        final CloudAudioListActivity again;
        synchronized (BackupServer.class) {
            again = Robolectric.buildActivity(CloudAudioListActivity.class).setup().get();
            assertEquals(first.audios.get(0).getTitle(), again.audios.get(0).getTitle());
            assertEquals(1, again.audios.get(0).getHeight());
        }
        JobSupport.waitUntil(() -> !again.srl_loading.isRefreshing());
    }

    @Test
    public void audioSummaryDownloadsRetriesPlaysAndDeletes() throws Exception {
        store("audio", "note.mp3", 3000, 42000);
        final CloudAudioListActivity list = Robolectric.buildActivity(CloudAudioListActivity.class).setup().get();
        JobSupport.waitUntil(() -> list.audios != null && list.audios.size() == 1 && !list.srl_loading.isRefreshing());
        ((CloudAudioAdapter.AudioViewHolder) row(list.rv_audio, 0)).itemLayout.performClick();
        ShadowActivity.IntentForResult toSummary = shadowOf(list).getNextStartedActivityForResult();

        // A file the server no longer has fails; the download row then offers a retry.
        Intent missing = new Intent(toSummary.intent).putExtra("url", toSummary.intent.getStringExtra("url") + "x")
                .putExtra("file_original_name", "gone.mp3");
        final AudioSummaryActivity failing = Robolectric.buildActivity(AudioSummaryActivity.class, missing).setup().get();
        failing.downloadButton.performClick();
        assertTrue(FilesTestSupport.runUntil(() -> failing.percentView.getText().toString().equals("网络异常")));
        failing.downloadLayout.performClick();
        Button retry = (Button) ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel);
        assertEquals("重试", retry.getText().toString());
        retry.performClick();
        assertEquals("下载中...", failing.percentView.getText().toString());

        final AudioSummaryActivity summary = Robolectric.buildActivity(AudioSummaryActivity.class, toSummary.intent).setup().get();
        assertEquals("note.mp3", summary.nameView.getText().toString());
        summary.downloadButton.performClick();
        assertTrue(FilesTestSupport.runUntil(() -> summary.downloadButton.getText().toString().equals("播放")));
        assertArrayEquals(bytes("note.mp3", 3000), read(new File(root, "通讯备份/音频/note.mp3")));
        while (shadowOf(summary).getNextStartedActivity() != null) {
            // earlier screens' starts
        }
        summary.downloadButton.performClick();
        Intent play = shadowOf(summary).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/*", play.getType());

        summary.moreButton.performClick();
        pickMenuItem(0);
        confirm();
        JobSupport.waitUntil(summary::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(summary).getResultCode());
        assertEquals(0, cloud("audio").size());
        shadowOf(list).receiveResult(toSummary.intent, Activity.RESULT_OK, shadowOf(summary).getResultIntent());
        assertEquals(0, list.audios.size());
    }
}
