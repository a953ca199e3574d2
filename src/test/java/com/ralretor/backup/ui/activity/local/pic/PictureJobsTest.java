package com.ralretor.backup.ui.activity.local.pic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.ImptContactActivity;
import com.ralretor.backup.ui.activity.cloud.login.LoginActivity;
import com.ralretor.backup.ui.activity.cloud.pic.CloudPicActivity;
import com.ralretor.backup.ui.activity.cloud.pic.CloudPicDetailActivity;
import com.ralretor.backup.ui.activity.local.pic.dirsetting.LocalAlbumPicActivity;
import com.ralretor.backup.ui.activity.local.pic.dirsetting.SettingPicAlbumDirActivity;
import com.ralretor.backup.ui.activity.picbrowse.PicBrowseActivity;
import com.ralretor.backup.ui.activity.upload.FileUploadActivity;
import com.ralretor.ui.activity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import app.cache.FileListCache;
import app.cloud.pic.CloudPicAdapter;
import app.cloud.pic.CloudPicGroupAdapter;
import app.data.MediaGroup;
import app.data.MediaItem;
import app.localpic.LocalPicDateAdapter;
import app.scan.ScanTask;
import session.UserSession;
import stubs.server.BackupServer;

/** The local and cloud picture jobs through their screens, against the backup-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CustomApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureJobsTest {

    private static int phone;
    private File camera;

    @Before
    public void setUp() {
        api.ApiUrls.baseUrl = BackupServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
    }

    @Test
    public void localPicturesShowByDayUploadAndComeBackMarked() throws Exception {
        logIn(true);
        picture(camera, "IMG_1.jpg", 2024, 3, 5, 10);
        picture(camera, "IMG_2.jpg", 2024, 3, 5, 11);
        picture(camera, "IMG_3.jpg", 2024, 3, 7, 9);
        scan();

        LocalPicListActivity list = Robolectric.buildActivity(LocalPicListActivity.class).setup().get();
        waitUntil(() -> !list.loading);
        assertEquals(2, list.albums.size());
        assertEquals("2024:03:07", list.albums.get(0).getName());
        assertEquals("星期四", list.albums.get(0).getDescription());
        assertEquals(1, list.albums.get(0).getItems().size());
        assertEquals(2, list.albums.get(1).getItems().size());

        LocalPicDateAdapter.DateViewHolder day = (LocalPicDateAdapter.DateViewHolder) row(list.picList, 0);
        day.tvUpload.performClick();
        assertEquals(View.VISIBLE, list.selectLayout.getVisibility());
        list.selButton.performClick();
        assertEquals("选中 3 张", list.selTitle.getText().toString());
        list.backupButton.performClick();

        ShadowActivity.IntentForResult toUpload = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(0, toUpload.intent.getIntExtra("file_type", -1));
        Activity upload = Robolectric.buildActivity(FileUploadActivity.class, toUpload.intent).setup().get();
        waitUntil(upload::isFinishing);
        shadowOf(list).receiveResult(toUpload.intent, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
        for (MediaGroup group : list.albums) {
            for (MediaItem item : group.getItems()) {
                assertEquals(1, item.getType());
            }
        }

        LocalPicListActivity again = Robolectric.buildActivity(LocalPicListActivity.class).setup().get();
        waitUntil(() -> !again.loading);
        for (MediaGroup group : again.albums) {
            for (MediaItem item : group.getItems()) {
                assertEquals("marked from the cloud list", 1, item.getType());
            }
        }
    }

    @Test
    public void foldersChosenInTheSettingAreListedAndPreviewed() throws Exception {
        logIn(false);
        picture(camera, "IMG_1.jpg", 2024, 3, 5, 10);
        File other = new File(Environment.getExternalStorageDirectory(), "Pictures/Trips");
        other.mkdirs();
        File trip = picture(other, "trip.jpg", 2024, 2, 1, 8);
        scan();

        SettingPicAlbumDirActivity setting = Robolectric.buildActivity(SettingPicAlbumDirActivity.class).setup().get();
        assertEquals(2, setting.albumList.size());
        int tripAt = setting.albumList.get(0).getName().equals("Trips") ? 0 : 1;
        assertTrue("the camera folder starts chosen", setting.albumList.get(1 - tripAt).isChecked());
        View tripRow = setting.albumAdapter.getView(tripAt, null, setting.lv_items);
        tripRow.findViewById(R.id.switch_sel).performClick();

        setting.lv_items.performItemClick(tripRow, tripAt, tripAt);
        Intent toPreview = shadowOf(setting).getNextStartedActivityForResult().intent;
        LocalAlbumPicActivity preview = Robolectric.buildActivity(LocalAlbumPicActivity.class, toPreview).setup().get();
        assertEquals("Trips", preview.tv_title.getText().toString());
        assertEquals(1, preview.adapter.getItemCount());
        row(preview.rv_pic, 0).itemView.performClick();
        Intent toDetail = shadowOf(preview).getNextStartedActivity();
        LocalPicDetailActivity detail = Robolectric.buildActivity(LocalPicDetailActivity.class, toDetail).setup().get();
        assertEquals("trip.jpg", detail.tv_title.getText().toString());
        assertEquals(trip.getPath(), detail.tv_file_path.getText().toString());

        setting.onSwipeBack();
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        LocalPicListActivity list = Robolectric.buildActivity(LocalPicListActivity.class).setup().get();
        waitUntil(() -> !list.loading);
        assertEquals(2, list.albums.size());
        assertEquals(trip.getPath(), list.albums.get(1).getItems().get(0).getPath());
    }

    @Test
    public void aFolderPreviewPutsTheNewestPictureFirstWhateverTheDigitsOfItsTime() throws Exception {
        File old = picture(camera, "IMG_1999.jpg", 1999, 6, 1, 10);
        File recent = picture(camera, "IMG_2024.jpg", 2024, 3, 5, 10);
        Intent open = new Intent().putStringArrayListExtra("file_path_list",
                new ArrayList<>(Arrays.asList(old.getPath(), recent.getPath())));
        LocalAlbumPicActivity preview = Robolectric.buildActivity(LocalAlbumPicActivity.class, open).setup().get();
        assertEquals(recent.getPath(), preview.picItems.get(0).getPath());
    }

    @Test
    public void cloudPicturesByDayDetailSavesTheOriginalAndADeleteRemovesIt() throws Exception {
        logIn(false);
        File first = picture(camera, "IMG_1.jpg", 2024, 3, 5, 10);
        File second = picture(camera, "IMG_2.jpg", 2024, 3, 7, 9);
        Intent send = new Intent().putExtra("file_type", 0).putStringArrayListExtra("file_path_list",
                new ArrayList<>(Arrays.asList(first.getPath(), second.getPath())));
        Activity upload = Robolectric.buildActivity(FileUploadActivity.class, send).setup().get();
        waitUntil(upload::isFinishing);

        CloudPicActivity cloud = Robolectric.buildActivity(CloudPicActivity.class).setup().get();
        waitUntil(() -> cloud.groups != null && cloud.groups.size() == 2);
        CloudPicGroupAdapter.GroupHolder day = (CloudPicGroupAdapter.GroupHolder) row(cloud.picList, 0);
        assertEquals("select-all shows only in selection mode", View.GONE, day.selectAllText.getVisibility());

        cloud.openDetail(1, 0);
        ShadowActivity.IntentForResult toDetail = shadowOf(cloud).getNextStartedActivityForResult();
        CloudPicDetailActivity detail = Robolectric.buildActivity(CloudPicDetailActivity.class, toDetail.intent).setup().get();
        assertEquals("IMG_1.jpg", detail.titleView.getText().toString());
        detail.scanButton.performClick();
        File saved = new File(Environment.getExternalStorageDirectory(), "通讯备份/照片/IMG_1.jpg");
        waitUntil(saved::exists);
        assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(saved.toPath()));

        ((CloudPicAdapter.PicHolder) row(day.picList, 0)).picView.performLongClick();
        assertEquals(View.VISIBLE, cloud.batchLayout.getVisibility());
        cloud.deleteButton.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_confirm).performClick();
        waitUntil(() -> cloud.adapter.countItems() == 1);

        CloudPicActivity again = Robolectric.buildActivity(CloudPicActivity.class).setup().get();
        waitUntil(() -> again.groups != null && again.groups.size() == 1);
        assertEquals(1, again.adapter.countItems());
    }

    @Test
    public void aDetailOpenedWithoutItsPictureListIgnoresDeleteAndScan() {
        logIn(false);
        CustomApp.getInstance().setDataGroups(new ArrayList<>());
        CloudPicDetailActivity detail = Robolectric.buildActivity(CloudPicDetailActivity.class,
                new Intent().putExtra("index", 0)).setup().get();
        detail.deleteView.performClick();
        detail.scanButton.performClick();
        assertFalse(detail.isFinishing());
    }

    @Test
    public void pictureBrowseOpensFromTheContactImportAndATapClosesIt() {
        ImptContactActivity importScreen = Robolectric.buildActivity(ImptContactActivity.class).setup().get();
        importScreen.demoView.performClick();
        Intent toBrowse = shadowOf(importScreen).getNextStartedActivity();
        PicBrowseActivity browse = Robolectric.buildActivity(PicBrowseActivity.class, toBrowse).setup().get();
        browse.demoImage.performClick();
        assertTrue(browse.isFinishing());
    }

    /** A noisy JPEG over 100 KB (the scanner's bar for pictures), last modified at the given hour. */
    private static File picture(File dir, String name, int y, int m, int d, int h) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[320 * 240];
        Random random = new Random(name.hashCode());
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xFF000000 | random.nextInt(0xFFFFFF);
        }
        bitmap.setPixels(pixels, 0, 320, 0, 0, 320, 240);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        file.setLastModified(LocalDateTime.of(y, m, d, h, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        return file;
    }

    /** The start screens' scan: the storage walk, its picture list cached for the picture screens. */
    private static void scan() {
        ScanTask task = new ScanTask(RuntimeEnvironment.getApplication());
        task.doInBackground();
        new FileListCache(RuntimeEnvironment.getApplication()).savePicFiles(task.pictures);
    }

    /** Lays the list out on a phone-sized screen and returns the holder at the position. */
    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        View root = list.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Logs a new user in; a backup from the local list needs a paid (active) user. */
    private static void logIn(boolean paid) {
        String phone = "1390000" + String.format("%04d", 1300 + ++PictureJobsTest.phone);
        String userId = BackupServer.register(phone, "secret1");
        if (paid) {
            BackupServer.markPaid(userId, 1);
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.accountInput.setText(phone);
        login.pwdInput.setText("secret1");
        login.loginButton.performClick();
        waitUntil(login::isFinishing);
        assertTrue(UserSession.getInstance().isLoggedIn());
    }

    /** Runs the main looper (its clock too) until the condition holds. */
    private static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
