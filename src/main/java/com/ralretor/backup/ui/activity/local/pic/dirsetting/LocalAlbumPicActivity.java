/*
 * Lists the pictures of one folder in a three-column grid, built from file paths handed over in
 * the launching intent. initUi sets up the toolbar, views and grid layout first.
 * loadPicsFromIntent then reads the title and path list, wraps each path in a MediaItem filled
 * from the file on disk, sorts them and attaches the adapter. A missing or empty path list shows
 * the empty view instead. The back key, back button and swipe-back all just finish the screen.
 */
package com.ralretor.backup.ui.activity.local.pic.dirsetting;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.ui.activity.R;

import app.contact.ListSorter;
import app.data.MediaItem;
import app.decoration.GridSpacingDecoration;
import app.picture.LocalAlbumPicAdapter;

import java.io.File;
import java.util.ArrayList;

/**
 * 系统相册查看相册内照片
 */
public class LocalAlbumPicActivity extends BaseGestureActivity {

    public ImageButton ib_back;
    public TextView tv_title;
    public ImageView iv_empty;
    public TextView tv_empty;
    public RecyclerView rv_pic;
    public ArrayList<MediaItem> picItems;
    public LocalAlbumPicAdapter adapter;
    /**
     * Folder path from the file_path extra; it stays null when the extra is absent.
     */
    public String filePath;
    public String dirTitle;
    public LocalAlbumPicActivity selfActivity;

    private void exit() {
        finish();
    }

    private void bindViews() {
        ib_back = (ImageButton) findViewById(R.id.ib_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        iv_empty = (ImageView) findViewById(R.id.iv_empty);
        tv_empty = (TextView) findViewById(R.id.tv_empty);
        rv_pic = (RecyclerView) findViewById(R.id.rv_pic);
    }

    private void hideEmptyView() {
        iv_empty.setVisibility(View.GONE);
        tv_empty.setVisibility(View.GONE);
    }

    private void loadPicsFromIntent() {
        Intent intent = getIntent();
        // Each extra is optional; without file_dir the title keeps its layout text.
        if (intent.hasExtra("file_dir")) {
            dirTitle = intent.getStringExtra("file_dir");
            tv_title.setText(dirTitle);
        }
        if (intent.hasExtra("file_path")) {
            filePath = intent.getStringExtra("file_path");
        }
        ArrayList<String> picPathList = null;
        if (intent.hasExtra("file_path_list")) {
            picPathList = intent.getStringArrayListExtra("file_path_list");
        }
        // Both null and empty lists end here with the empty view shown and no adapter set, so the
        // grid stays blank.
        if (picPathList == null) {
            showEmptyView();
            return;
        }
        if (picPathList.size() == 0) {
            showEmptyView();
            return;
        }
        hideEmptyView();
        picItems = new ArrayList<MediaItem>();
        for (String path : picPathList) {
            // File.lastModified and File.length return 0 for a path that no longer exists, so such
            // entries are kept with zero values rather than dropped.
            File imgFile = new File(path);
            long fileTime = imgFile.lastModified();
            long fileSize = imgFile.length();
            MediaItem mediaItem = new MediaItem();
            mediaItem.setFileSize(fileTime); // 文件的修改时间
            mediaItem.setThumbPath(imgFile.getName()); // 文件全名
            mediaItem.setPath(path); // 文件完整路径
            mediaItem.setType(0);
            mediaItem.setTimestamp(fileSize);
            mediaItem.setExpanded(true);
            mediaItem.setTimestamp(imgFile.length());
            picItems.add(mediaItem);
        }
        if (picItems == null) {
            showEmptyView();
            return;
        }
        // Sorting happens in place before the adapter is built, so the adapter sees the sorted
        // order.
        ListSorter.sortByNumber(picItems);
        adapter = new LocalAlbumPicAdapter(selfActivity, picItems);
        rv_pic.setAdapter(adapter);
    }

    private void initUi() {
        toolbarHelper.titleBar(R.id.toolbar).init();
        bindViews();
        bindListeners();
        // Grid with 6 units of spacing; the decoration uses the same column count, 3, as the
        // layout manager below.
        int spaceItemDecoration = 6;
        GridSpacingDecoration gridSpaceItemDecoration = new GridSpacingDecoration(3, spaceItemDecoration, false);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(selfActivity, 3);
        rv_pic.setLayoutManager(gridLayoutManager);
        // A null item animator turns off RecyclerView's default add, remove and change animations.
        rv_pic.setItemAnimator(null);
        rv_pic.addItemDecoration(gridSpaceItemDecoration);
    }

    private void bindListeners() {
        ib_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                exit();
            }
        });
    }

    private void showEmptyView() {
        iv_empty.setVisibility(View.VISIBLE);
        tv_empty.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSwipeBack() {
        exit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_album_pic);
        selfActivity = LocalAlbumPicActivity.this;
        // initUi runs before loadPicsFromIntent because the latter writes tv_title and sets the
        // adapter on the already configured grid.
        initUi();
        loadPicsFromIntent();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            // Returning true consumes back, so the event is not passed on to the default handler
            // after finish.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
