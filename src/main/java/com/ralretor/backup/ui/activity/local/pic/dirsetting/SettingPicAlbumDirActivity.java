/*
 * Lets the user pick which picture folders are included, by grouping cached picture file records
 * by their parent folder. loadAlbums builds one CheckableItem per folder, with the folder's file
 * paths in its tags. It names each item and pre-checks it from the stored folder list or, when
 * none is stored, marks camera folders. Tapping a folder opens LocalAlbumPicActivity with that
 * folder's files. Leaving by back key, back button or swipe-back goes through confirmSelection,
 * which stores the checked folders and returns them with RESULT_OK only when they differ from the
 * stored set. albumList is the shared state given to the adapter and used by these methods.
 */
package com.ralretor.backup.ui.activity.local.pic.dirsetting;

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

import app.cache.AlbumDirCache;
import app.cache.FileListCache;
import app.contact.BackupConstants;
import app.contact.ListSorter;
import app.contact.StoragePaths;
import app.picture.SettingDirAdapter;
import app.util.FileTypeUtil;

import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.ui.activity.R;

import toast.ToastUtil;

import app.model11.TitledRecord;

import app.item.CheckableItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingPicAlbumDirActivity extends BaseGestureActivity {

    public ImageButton ib_back;
    public ListView lv_items;
    public ImageView iv_empty;
    public TextView tv_empty;
    public SwipeRefreshLayout srl_loading;
    public SettingDirAdapter albumAdapter;
    public ArrayList<CheckableItem> albumList;
    public String rootPath;
    public SettingPicAlbumDirActivity selfActivity;
    /**
     * Request code for LocalAlbumPicActivity; onActivityResult compares against this field because
     * its own parameter has the same name.
     */
    public final int requestCode = 10001;

    private void confirmSelection() {
        // With nothing loaded, the screen closes with no result set, so the caller sees the
        // default RESULT_CANCELED.
        if (albumAdapter == null || albumList == null || albumList.size() <= 0) {
            finish();
            return;
        }
        ArrayList<String> picDirList = new ArrayList<String>();
        for (CheckableItem album : albumList) {
            if (album.isChecked()) {
                picDirList.add(album.getPath());
            }
        }
        // An empty selection is refused: a toast is shown and the screen stays open.
        if (picDirList.size() == 0) {
            ToastUtil.show(selfActivity, "\u81f3\u5c11\u9009\u62e9\u4e00\u4e2a\u76f8\u518c");
            return;
        }
        ArrayList<String> savedPicDirs = AlbumDirCache.getPicDirs(selfActivity);
        Intent intent = new Intent();
        intent.putStringArrayListExtra("file_path_list", picDirList);
        // save and report only when the selection differs from the stored one
        if ((savedPicDirs == null) || (savedPicDirs.size() <= 0)) {
            AlbumDirCache.savePicDirs(selfActivity, picDirList);
            setResult(RESULT_OK, intent);
        } else {
            // The comparison ignores order and duplicates. Stored [A, B] and chosen [B, A] count
            // as unchanged, so nothing is saved, no result is set and the caller gets
            // RESULT_CANCELED.
            boolean changed = !(savedPicDirs.containsAll(picDirList) && picDirList.containsAll(savedPicDirs));
            if (changed) {
                AlbumDirCache.savePicDirs(selfActivity, picDirList);
                setResult(RESULT_OK, intent);
            }
        }
        finish();
    }

    private void bindViews() {
        ib_back = (ImageButton) findViewById(R.id.ib_back);
        lv_items = (ListView) findViewById(R.id.lv_items);
        iv_empty = (ImageView) findViewById(R.id.iv_empty);
        tv_empty = (TextView) findViewById(R.id.tv_empty);
        srl_loading = (SwipeRefreshLayout) findViewById(R.id.srl_loading);
    }

    private void hideEmptyView() {
        iv_empty.setVisibility(View.GONE);
        tv_empty.setVisibility(View.GONE);
    }

    private void loadAlbums() {
        // rootPath is needed later to recognise the folder named by BackupConstants.MICRO_MSG_DIR.
        rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        FileListCache fileListCache = new FileListCache(selfActivity);
        List<TitledRecord> picRecords = fileListCache.loadPicFiles();
        if (picRecords == null) {
            showEmptyView();
            return;
        }
        if (picRecords.size() == 0) {
            showEmptyView();
            return;
        }
        hideEmptyView();
        albumList = new ArrayList<CheckableItem>();
        for (TitledRecord rec : picRecords) {
            String path = rec.getUrl(); // 路径D:/test/test.jpg -> D:/test/
            File checkFile = new File(path);
            // Records whose path is not an existing regular file are skipped, so deleted pictures
            // add no folder.
            if (!checkFile.isFile()) {
                continue;
            }
            String checkParent = checkFile.getParent();
            // A trailing separator is appended so that keys have the same form as the paths
            // confirmSelection saves and the one built for the MICRO_MSG_DIR check. Files in the
            // same folder collapse into one item.
            checkParent = StoragePaths.trimToStorageRoot(checkParent) + File.separator;
            // Linear search over albumList: for example, .../DCIM/a.jpg then .../DCIM/b.jpg give
            // one item whose tags hold both file paths in that order.
            CheckableItem albumDirItem = findAlbumByDir(checkParent);
            if (albumDirItem == null) {
                albumDirItem = new CheckableItem();
                albumDirItem.setPath(checkParent);
                ArrayList<String> tags = new ArrayList<String>();
                tags.add(path);
                albumDirItem.setTags(tags);
                albumList.add(albumDirItem);
            } else {
                ArrayList<String> tags = albumDirItem.getTags();
                if (tags == null) {
                    tags = new ArrayList<String>();
                }
                tags.add(path);
                albumDirItem.setTags(tags);
            }
        }
        if (albumList == null) {
            showEmptyView();
            return;
        }
        for (CheckableItem item : albumList) {
            String path = item.getPath();
            File checkFile = new File(path);
            // File.getName drops the trailing separator, so a path ending in Camera/ is named
            // Camera. Only the MICRO_MSG_DIR folder directly under rootPath gets a fixed label
            // instead.
            String microPath = rootPath + File.separator + BackupConstants.MICRO_MSG_DIR + File.separator;
            if (microPath.equals(path)) {
                item.setName("\u5fae\u4fe1");
            } else {
                item.setName(checkFile.getName());
            }
        }
        ArrayList<String> localPicDirs = AlbumDirCache.getPicDirs(selfActivity);

        // A stored selection wins; only when none is stored are camera folders, as judged by
        // FileTypeUtil.isCameraPath, checked by default.
        if ((localPicDirs != null) && (localPicDirs.size() > 0)) {
            for (CheckableItem item : albumList) {
                String path = item.getPath();
                if (localPicDirs.contains(path)) {
                    item.setChecked(true);
                }
            }
        } else {
            for (CheckableItem item : albumList) {
                String albumPath = item.getPath();
                if (FileTypeUtil.isCameraPath(albumPath)) {
                    item.setChecked(true);
                }
            }
        }
        // Sorting happens after the checked flags are set, so the flags travel with their items.
        ListSorter.sortByIndex(albumList);
        albumAdapter = new SettingDirAdapter(selfActivity, albumList);
        lv_items.setAdapter(albumAdapter);
    }

    /**
     * index is a position in albumList and must be in range; the method does nothing before albums
     * are loaded.
     */
    public void setAlbumChecked(int index, boolean checked) {
        if (albumList == null) {
            return;
        }
        albumList.get(index).setChecked(checked);
    }

    /**
     * Returns null for a missing list, an empty list or no exact string match on the path.
     */
    private CheckableItem findAlbumByDir(String targetDir) {
        if (albumList == null) {
            return null;
        }
        if (albumList.size() == 0) {
            return null;
        }
        for (CheckableItem item : albumList) {
            String checkDir = item.getPath();
            if (checkDir.equals(targetDir)) {
                return item;
            }
        }
        return null;
    }

    private void initUi() {
        toolbarHelper.titleBar(R.id.toolbar).init();
        bindViews();
        bindListeners();
        // The refresh layout is turned off for pull gestures; its blue color scheme is set for
        // when it is shown.
        srl_loading.setEnabled(false);
        srl_loading.setColorSchemeResources(R.color.blue);
        int sdkVersion = CustomApp.getInstance().getSdkVersion();
        // The ripple selector is applied only from Lollipop, the first API level with ripple
        // drawables.
        if (sdkVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            lv_items.setSelector(R.drawable.ripple_bg_white);
        }
    }

    private void bindListeners() {
        ib_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                confirmSelection();
            }
        });
        lv_items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                openAlbum(pos);
            }
        });
    }

    private void showEmptyView() {
        iv_empty.setVisibility(View.VISIBLE);
        tv_empty.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSwipeBack() {
        // Swipe-back goes through the same save-and-return path as the back key and the back
        // button.
        confirmSelection();
    }

    private void openAlbum(int posInList) {
        Intent intent = new Intent(selfActivity, LocalAlbumPicActivity.class);
        CheckableItem albumDirItem = albumList.get(posInList);
        String dirTitle = albumDirItem.getName();
        String dirPath = albumDirItem.getPath();
        // The tags, which are the file paths grouped under this folder, become file_path_list for
        // LocalAlbumPicActivity, alongside the name as file_dir and the folder path as file_path.
        ArrayList<String> filePathList = albumDirItem.getTags();
        intent.putExtra("file_dir", dirTitle);
        intent.putExtra("file_path", dirPath);
        intent.putStringArrayListExtra("file_path_list", filePathList);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK from the folder screen clears the app's document items. This screen then
        // closes with RESULT_OK but no file_path_list extra, and without running confirmSelection.
        if (requestCode == this.requestCode) {
            if (resultCode == RESULT_OK) {
                CustomApp.getInstance().setDocItems(null);
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_pic_dir);
        selfActivity = SettingPicAlbumDirActivity.this;
        // initUi binds the views before loadAlbums uses the empty views and the list.
        initUi();
        loadAlbums();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmSelection();
            return true;
        }
        // Back is consumed and only triggers confirmSelection.
        return super.onKeyDown(keyCode, event);
    }
}
