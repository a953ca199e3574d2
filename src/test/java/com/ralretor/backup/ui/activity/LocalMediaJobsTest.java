package com.ralretor.backup.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.local.audio.LocalAudioListActivity;
import com.ralretor.backup.ui.activity.local.video.LocalVideoListActivity;
import com.ralretor.backup.ui.activity.local.video.dirsetting.LocalAlbumVideoActivity;
import com.ralretor.backup.ui.activity.local.video.dirsetting.SettingVideoAlbumDirActivity;
import com.ralretor.backup.ui.activity.upload.FileUploadActivity;
import com.ralretor.ui.activity.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import adapter.VideoAdapter;
import app.audio2.LocalAudioAdapter;
import app.cache.AppCachePrefs;
import app.cache.FileListCache;
import app.download.FilesTestSupport;
import app.model10.ClipGroup;
import app.model11.TitledRecord;
import app.player.PlaybackState;
import app.ui.adapter2.VideoDirAdapter;

/** Local videos and audio: the lists built from the scan cache, folder choice, selection and upload. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CustomApp.class)
public class LocalMediaJobsTest {

    private static int phone;
    private final File root = Environment.getExternalStorageDirectory();

    @Before
    public void setUp() {
        FilesTestSupport.reset();
        JobSupport.logInPaid("1360000" + String.format("%04d", ++phone));
        JobSupport.grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A media file of the given size and play time, listed the way the storage scan lists it. */
    private TitledRecord media(String dir, String name, int size, int durationMs, String date) throws Exception {
        File f = new File(root, dir + "/" + name);
        f.getParentFile().mkdirs();
        byte[] data = new byte[size];
        Arrays.fill(data, (byte) name.charAt(0));
        Files.write(f.toPath(), data);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        TitledRecord r = new TitledRecord();
        r.setTitle(name);
        r.setUrl(f.getPath());
        r.setSummary(date);
        return r;
    }

    /** The names of the user's files of one kind on the server stand-in. */
    private List<String> cloudNames(String kind) throws Exception {
        JSONArray items = new JSONObject(FilesTestSupport.post(api.ApiUrls.baseUrl + "/FileServer/" + kind + "List.do",
                new JSONObject().put("userId", AppCachePrefs.getUserId()).put("sk", AppCachePrefs.getUserSk()).toString()))
                .getJSONArray(kind);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            names.add(items.getJSONObject(i).getString("fileOriginalName"));
        }
        return names;
    }

    /** Runs the upload screen the list opened and hands its result back to the list. */
    private void runUpload(Activity list, int fileType, List<String> paths) throws Exception {
        ShadowActivity.IntentForResult started = JobSupport.waitForStart(list);
        assertEquals(FileUploadActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(fileType, started.intent.getIntExtra("file_type", -1));
        List<String> sent = started.intent.getStringArrayListExtra("file_path_list");
        assertTrue(sent.toString(), sent.size() == paths.size() && sent.containsAll(paths));
        Activity upload = Robolectric.buildActivity(FileUploadActivity.class, started.intent).setup().get();
        assertTrue(FilesTestSupport.runUntil(upload::isFinishing));
        shadowOf(list).receiveResult(started.intent, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
    }

    private static RecyclerView.ViewHolder row(RecyclerView rv, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void localVideosByDayWithDurationsUploadAndCloudMarks() throws Exception {
        FileListCache cache = new FileListCache(CustomApp.getInstance());
        cache.saveVideoFiles(Arrays.asList(
                media("DCIM/Camera", "beach.mp4", 3000, 65000, "2024:05:02 10:00:00"),
                media("DCIM/Camera", "dinner.mp4", 2000, 5300, "2024:05:02 19:30:00"),
                media("DCIM/Camera", "party.mp4", 1000, 1000, "2024:06:01 20:00:00")));

        LocalVideoListActivity activity = Robolectric.buildActivity(LocalVideoListActivity.class).setup().get();
        RecyclerView rv = (RecyclerView) activity.findViewById(R.id.rv_videos);
        final ArrayList<ClipGroup> days = ((VideoAdapter) rv.getAdapter()).albums;
        final SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.srl_loading);
        JobSupport.waitUntil(() -> days.get(0).getClips().get(0).getDurationMs() > 0 && !refresh.isRefreshing());
        // Newest day first; a day holds its videos.
        assertEquals(Arrays.asList("2024:06:01", "2024:05:02"), Arrays.asList(days.get(0).getTitle(), days.get(1).getTitle()));
        assertEquals(2, days.get(1).getClips().size());
        VideoAdapter.AlbumHolder may = (VideoAdapter.AlbumHolder) row(rv, 1);
        assertEquals("2024年05月02日", may.tvDate.getText().toString());
        assertEquals("星期四", may.tvWeekDay.getText().toString());
        int beach = days.get(1).getClips().get(0).getName().equals("beach.mp4") ? 0 : 1;
        assertEquals("01:05", ((VideoAdapter.ClipHolder) row(may.rvVideo, beach)).durationText.getText().toString());

        // "备份" on that day enters select mode, its "全选" chooses both of its videos.
        may.tvUpload.performClick();
        ((VideoAdapter.AlbumHolder) row(rv, 1)).tvSel.performClick();
        assertEquals("选中 2 个", ((TextView) activity.findViewById(R.id.tv_sel_title)).getText().toString());
        activity.findViewById(R.id.btn_upload).performClick();
        runUpload(activity, 1, Arrays.asList(new File(root, "DCIM/Camera/beach.mp4").getPath(),
                new File(root, "DCIM/Camera/dinner.mp4").getPath()));
        assertEquals(1, days.get(1).getClips().get(0).getRotation());
        List<String> cloud = cloudNames("video");
        assertTrue(cloud.toString(), cloud.size() == 2 && cloud.containsAll(Arrays.asList("beach.mp4", "dinner.mp4")));

        // A fresh list marks what the cloud holds (matched by size): that day is backed up, the other not.
        LocalVideoListActivity again = Robolectric.buildActivity(LocalVideoListActivity.class).setup().get();
        RecyclerView rv2 = (RecyclerView) again.findViewById(R.id.rv_videos);
        final ArrayList<ClipGroup> days2 = ((VideoAdapter) rv2.getAdapter()).albums;
        JobSupport.waitUntil(() -> days2.get(1).getClips().get(1).getRotation() == 1);
        assertEquals(0, days2.get(0).getClips().get(0).getRotation());
        assertEquals("已备份", ((VideoAdapter.AlbumHolder) row(rv2, 1)).tvUpload.getText().toString());
    }

    @Test
    public void videoFolderChoiceReloadsTheList() throws Exception {
        FileListCache cache = new FileListCache(CustomApp.getInstance());
        cache.saveVideoFiles(Arrays.asList(
                media("DCIM/Camera", "walk.mp4", 1500, 2000, "2024:05:02 10:00:00"),
                media("Movies/Trips", "alps.mp4", 2500, 3000, "2024:05:03 10:00:00")));
        LocalVideoListActivity list = Robolectric.buildActivity(LocalVideoListActivity.class).setup().get();
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.rv_videos);
        assertEquals(1, rv.getAdapter().getItemCount());

        list.findViewById(R.id.tv_album).performClick();
        ShadowActivity.IntentForResult toDirs = JobSupport.waitForStart(list);
        SettingVideoAlbumDirActivity dirs = Robolectric.buildActivity(SettingVideoAlbumDirActivity.class, toDirs.intent).setup().get();
        ListView folders = (ListView) dirs.findViewById(R.id.lv_items);
        VideoDirAdapter adapter = (VideoDirAdapter) folders.getAdapter();
        assertEquals(2, adapter.getCount());
        int trips = adapter.getItem(0).getName().equals("Trips") ? 0 : 1;
        assertTrue(adapter.dirs.get(1 - trips).isChecked());

        // A folder opens its own video grid.
        folders.performItemClick(adapter.getView(trips, null, folders), trips, trips);
        ShadowActivity.IntentForResult toFolder = shadowOf(dirs).getNextStartedActivityForResult();
        LocalAlbumVideoActivity folder = Robolectric.buildActivity(LocalAlbumVideoActivity.class, toFolder.intent).setup().get();
        assertEquals(1, ((RecyclerView) folder.findViewById(R.id.rv_video)).getAdapter().getItemCount());

        // Switching the folder on and leaving saves the choice and reloads the list with both.
        adapter.getView(trips, null, folders).findViewById(R.id.switch_sel).performClick();
        dirs.findViewById(R.id.ib_back).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dirs).getResultCode());
        shadowOf(list).receiveResult(toDirs.intent, Activity.RESULT_OK, shadowOf(dirs).getResultIntent());
        assertEquals(2, rv.getAdapter().getItemCount());
    }

    @Test
    public void localAudioSelectionAndUpload() throws Exception {
        FileListCache cache = new FileListCache(CustomApp.getInstance());
        cache.saveAudioFiles(Arrays.asList(
                media("Music", "song.mp3", 6000, 185000, "2024:05:02 10:00:00"),
                media("Music", "memo.m4a", 7000, 42000, "2024:05:03 10:00:00")));
        LocalAudioListActivity activity = Robolectric.buildActivity(LocalAudioListActivity.class).setup().get();
        final ListView lv = (ListView) activity.findViewById(R.id.lv_audio);
        final ArrayList<PlaybackState> rows = ((LocalAudioAdapter) lv.getAdapter()).items;
        JobSupport.waitUntil(() -> rows.get(0).getDuration() > 0 && !activity.loading);
        assertEquals(2, rows.size());
        View first = lv.getAdapter().getView(0, null, lv);
        String name = ((TextView) first.findViewById(R.id.tv_name)).getText().toString();
        PlaybackState song = rows.get(name.equals("song.mp3") ? 0 : 1);
        assertEquals("03:05", ((TextView) lv.getAdapter().getView(rows.indexOf(song), null, lv)
                .findViewById(R.id.tv_duration)).getText().toString());

        // The row's upload button selects it; uploading sends it to the stand-in and marks it.
        lv.getAdapter().getView(rows.indexOf(song), null, lv).findViewById(R.id.btn_upload).performClick();
        assertEquals("选中 1 个", ((TextView) activity.findViewById(R.id.tv_sel_title)).getText().toString());
        activity.uploadButton.performClick();
        runUpload(activity, 3, Arrays.asList(song.getPath()));
        assertEquals(1, song.getUploadState());
        assertEquals(Arrays.asList("song.mp3"), cloudNames("audio"));
    }
}
