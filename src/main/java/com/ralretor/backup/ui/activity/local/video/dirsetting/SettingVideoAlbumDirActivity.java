/*
 * Lists the folders that hold cached video files and lets the user choose which of them to use,
 * returning the choice to the caller. loadAlbums groups the file records from FileListCache by
 * parent directory into CheckableItem entries, each keeping its file paths in its tags. It then
 * pre-checks the folders saved in AlbumDirCache or, when none are saved, camera folders. Tapping a
 * row opens LocalAlbumVideoActivity with that folder's paths. Leaving by Back, the back button or
 * a swipe goes through saveSelection, which stores changed choices and sets the result; albums is
 * shared by the adapter, setAlbumChecked and saveSelection, so its sorted order defines list
 * positions.
 */
package com.ralretor.backup.ui.activity.local.video.dirsetting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.adapter2.VideoDirAdapter;
import app.item.CheckableItem;
import app.cache.AlbumDirCache;
import app.cache.FileListCache;
import app.contact.BackupConstants;
import app.contact.ListSorter;
import app.contact.StoragePaths;
import app.model10.MediaItem;
import app.model11.TitledRecord;
import toast.ToastUtil;
import app.util.FileTypeUtil;

import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.ui.activity.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SettingVideoAlbumDirActivity extends BaseGestureActivity {
    /**
     * Request code used when opening LocalAlbumVideoActivity and matched again in
     * onActivityResult.
     */
    public final int requestCode = 10001;
    public SettingVideoAlbumDirActivity activity;

    public ImageButton ib_back;
    public ListView lv_items;
    public ImageView iv_empty;
    public TextView tv_empty;
    public ArrayList<CheckableItem> albums;
    public VideoDirAdapter adapter;
    public SwipeRefreshLayout srl_loading;
    /**
     * Absolute external storage root, set in loadAlbums and used to recognise the folder under
     * BackupConstants.MICRO_MSG_DIR.
     */
    public String externalDir;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_video_dir);
        activity = this;

        setupViews();
        loadAlbums();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back does not finish directly; it goes through saveSelection, which may keep the screen
        // open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            saveSelection();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * With albums null or empty it just finishes without a result. Otherwise it collects the
     * checked paths; if none are checked it shows a toast and returns without finishing. If at
     * least one is checked it finishes, setting RESULT_OK with the paths under "file_path_list"
     * only when nothing was saved before or the choice differs from the saved one.
     */
    private void saveSelection() {
        if (adapter != null) {
            if (albums != null && albums.size() > 0) {
                // 视频文件夹目录
                ArrayList<String> currentDirs = new ArrayList<>();
                Iterator<CheckableItem> itor = albums.iterator();
                while (itor.hasNext()) {
                    CheckableItem album = itor.next();
                    if (album.isChecked()) {
                        String path = album.getPath();
                        currentDirs.add(path);
                    }
                }

                // 判断是否至少勾选了一个视频文件集合
                if (currentDirs.size() == 0) {
                    ToastUtil.show(activity, "至少选择一个视频集");
                    return;
                }

                // 原始目录
                ArrayList<String> oldDirs = AlbumDirCache.getVideoDirs(activity);

                // 初始化目录数据，用于保存所选目录并在onActivityResult中回传
                Intent data = new Intent();
                data.putStringArrayListExtra("file_path_list", currentDirs);
                // 目录是否改变
                if (oldDirs == null || oldDirs.size() == 0) {
                    // 初始化时保存
                    AlbumDirCache.saveVideoDirs(activity, currentDirs);
                    setResult(RESULT_OK, data);
                } else {
                    // Mutual containsAll compares the lists as sets, ignoring order and
                    // duplicates. Saved [A, B] and chosen [B, A] count as unchanged, so nothing is
                    // saved and no result is set; saved [A] and chosen [A, B] count as changed.
                    boolean tag1 = oldDirs.containsAll(currentDirs) && currentDirs.containsAll(oldDirs);
                    boolean isDirChanged = !tag1;
                    if (isDirChanged) {
                        // 保存
                        AlbumDirCache.saveVideoDirs(activity, currentDirs);
                        setResult(RESULT_OK, data);
                    }
                }
            }
        }
        this.finish();
    }

    /**
     * Linear search by exact path string, returning the first match, or null when albums is null,
     * empty or lacks the path; loadAlbums relies on it so each directory yields one album.
     */
    private CheckableItem findAlbumByPath(String path) {
        if (albums == null) {
            return null;
        }
        if (albums.size() == 0) {
            return null;
        }
        Iterator<CheckableItem> itor = albums.iterator();
        while (itor.hasNext()) {
            CheckableItem item = itor.next();
            if (item.getPath().equals(path)) {
                return item;
            }
        }
        return null;
    }

    private void bindViews() {
        ib_back = (ImageButton) this.findViewById(R.id.ib_back);
        lv_items = (ListView) this.findViewById(R.id.lv_items);
        iv_empty = (ImageView) this.findViewById(R.id.iv_empty);
        tv_empty = (TextView) this.findViewById(R.id.tv_empty);
        srl_loading = (SwipeRefreshLayout) this.findViewById(R.id.srl_loading);
    }

    /**
     * position indexes albums after sorting, which is the order the adapter shows; the album's
     * file paths go under the key LocalAlbumVideoActivity reads.
     */
    private void openAlbum(int position) {
        Intent intent = new Intent(activity, LocalAlbumVideoActivity.class);
        MediaItem selected = albums.get(position);
        String dirName = selected.getName();
        String filePath = selected.getPath();
        ArrayList<String> tempList = selected.getTags();
        intent.putExtra("file_dir", dirName);
        intent.putExtra("file_path", filePath);
        intent.putStringArrayListExtra("file_path_list", tempList);
        startActivityForResult(intent, requestCode);
    }

    private void hideEmptyViews() {
        iv_empty.setVisibility(View.GONE);
        tv_empty.setVisibility(View.GONE);
    }

    /**
     * 加载所有视频文件集合
     */
    private void loadAlbums() {
        externalDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        // 文件缓存管理器
        FileListCache cache = new FileListCache(activity);
        // 从文件缓存中获取视频文件列表
        List<TitledRecord> tempList = cache.loadVideoFiles();
        // A missing or empty cache shows the empty state and leaves albums and adapter null, so
        // saveSelection later just finishes.
        if (tempList == null) {
            showEmptyViews();
            return;
        }
        if (tempList.size() == 0) {
            showEmptyViews();
            return;
        }

        hideEmptyViews();

        albums = new ArrayList<CheckableItem>();
        String pathFile;
        Iterator<TitledRecord> itor = tempList.iterator();
        while (itor.hasNext()) {
            pathFile = itor.next().getUrl();
            File videoFile = new File(pathFile);
            // Records whose path is not an existing regular file are skipped; if all are skipped,
            // albums ends up empty while the empty views stay hidden.
            if (videoFile.isFile()) {
                // The album key is trimToStorageRoot's result for the parent folder plus a
                // trailing separator, so files in the same folder share one album; two videos in
                // one folder give a single album whose tags hold both paths.
                String pathDir = StoragePaths.trimToStorageRoot(videoFile.getParent()) + File.separator;
                CheckableItem album = findAlbumByPath(pathDir);
                if (album == null) {
                    album = new CheckableItem();
                    album.setPath(pathDir);

                    ArrayList<String> testList = new ArrayList<String>();
                    testList.add(pathFile);

                    album.setTags(testList);

                    albums.add(album);
                } else {
                    ArrayList<String> testList = album.getTags();
                    // Guards against an album whose tags were never set, so the path can still be
                    // appended.
                    if (testList == null) {
                        testList = new ArrayList<String>();
                    }
                    testList.add(pathFile);
                    album.setTags(testList);
                }
            }
        }

        if (albums == null) {
            showEmptyViews();
            return;
        }

        Iterator<CheckableItem> t = albums.iterator();
        while (t.hasNext()) {
            CheckableItem encap = t.next();
            String path = encap.getPath();
            File aDir = new File(path);
            // An album whose path equals the storage root plus MICRO_MSG_DIR plus a trailing
            // separator gets a fixed label; every other album is named after its last path
            // segment.
            if ((externalDir + File.separator + BackupConstants.MICRO_MSG_DIR)
                    .concat(File.separator).equals(path)) {
                encap.setName("微信");
            } else {
                encap.setName(aDir.getName());
            }
        }

        //给目录集添加选中标识
        ArrayList<String> defSelectedDirs = AlbumDirCache.getVideoDirs(activity);
        if (defSelectedDirs != null && defSelectedDirs.size() > 0) {
            for (CheckableItem v : albums) {
                String p = v.getPath();
                if (defSelectedDirs.contains(p)) {
                    v.setChecked(true);
                }
            }
        }
        // 首次装载时自动选中相机目录
        else {
            Iterator<CheckableItem> itor1 = albums.iterator();
            while (itor1.hasNext()) {
                CheckableItem entity = itor1.next();
                String path = entity.getPath();
                if (FileTypeUtil.isCameraMediaPath(path)) {
                    entity.setChecked(true);
                }
            }
        }

        // 排序
        ListSorter.sortByHeading(albums);

        adapter = new VideoDirAdapter(activity, albums);
        lv_items.setAdapter(adapter);
    }

    private void setupViews() {
        toolbarHelper.titleBar(R.id.toolbar).init();

        bindViews();
        setListeners();

        // The pull-to-refresh gesture is disabled; only the indicator colour is configured.
        srl_loading.setEnabled(false);
        //下拉刷新颜色
        srl_loading.setColorSchemeResources(R.color.blue);

        int sdkVersion = CustomApp.getInstance().getSdkVersion();
        // The ripple selector is applied only from API 21, where ripple drawables exist.
        if (sdkVersion >= 21) {
            lv_items.setSelector(R.drawable.ripple_bg_white);
        }
    }

    @Override
    public void onSwipeBack() {
        saveSelection();
    }

    /**
     * Sets the checked flag at a displayed position and does nothing before albums exists; a
     * position outside albums makes get throw.
     */
    public void setAlbumChecked(int position, boolean isChecked) {
        if (albums == null) {
            return;
        }
        CheckableItem entity = albums.get(position);
        entity.setChecked(isChecked);
    }

    private void setListeners() {
        ib_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSelection();
            }
        });

        lv_items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                openAlbum(i);
            }
        });


    }

    /**
     * An OK result from LocalAlbumVideoActivity clears CustomApp's file items and closes this
     * screen with RESULT_OK and no data. It bypasses saveSelection, so checkbox changes made here
     * are not stored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            // 重置缓存的文件列表
            CustomApp.getInstance().setFileItems(null);

            setResult(RESULT_OK);
            this.finish();
        }
    }

    private void showEmptyViews() {
        iv_empty.setVisibility(View.VISIBLE);
        tv_empty.setVisibility(View.VISIBLE);
    }
}
