/*
 * Shows the video files of one folder in a four-column grid, built from the path list passed in
 * the launching intent. loadIntentData turns each path into a ClipInfo using the file's size and
 * modification time, sorts the list, flags entries whose size matches a file item held by
 * CustomApp, and hands the list to VideoAlbumAdapter. Durations are then read on a background
 * thread started by startDurationTask. That thread writes into the same ClipInfo objects the
 * adapter holds and posts to handler, so the redraw runs on the main thread. setupViews must run
 * before loadIntentData because the latter uses the bound views and the RecyclerView.
 */
package com.ralretor.backup.ui.activity.local.video.dirsetting;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapter2.VideoAlbumAdapter;
import app.video.FileItem;
import app.contact.ListSorter;
import app.decoration.GridSpacingDecoration;
import app.model10.ClipInfo;

import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.ui.activity.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class LocalAlbumVideoActivity extends BaseGestureActivity {
    /**
     * Set to this in onCreate and used as the Context for the adapter and the layout manager.
     */
    public LocalAlbumVideoActivity activity;

    public ImageButton ib_back;
    public ImageView iv_empty;
    public TextView tv_empty;

    public RecyclerView rv_video;

    public String dirName, filePath;

    /**
     * Shared by the main thread, which builds it and gives it to the adapter, and the duration
     * thread, which changes its elements; it stays null when no paths were passed.
     */
    public ArrayList<ClipInfo> videos;
    public VideoAlbumAdapter adapter;

    /**
     * Created while the activity is constructed on the main thread, so its callback runs there;
     * any message, whatever its what, just redraws the grid after durations are filled in.
     */
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            adapter.notifyDataSetChanged();
            return false;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_album_video);
        activity = this;

        setupViews();
        loadIntentData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and finishes the activity without setting a result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void closeActivity() {
        this.finish();
    }

    /**
     * Runs on the worker thread from startDurationTask and prepares one MediaPlayer per file
     * synchronously to read its length in milliseconds. It counts the files that succeeded, so the
     * grid is redrawn only when at least one duration was set.
     */
    private void computeVideoDurations() {
        int count = 0;
        if (videos != null && videos.size() > 0) {
            for (ClipInfo video : videos) {
                String videoPath = video.getPath();
                MediaPlayer player = new MediaPlayer();
                try {
                    player.setDataSource(videoPath);
                    player.prepare();
                    int duration = player.getDuration();
                    video.setDurationMs(duration);
                    count++;
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Released in finally so each player is freed whether or not prepare
                    // succeeded.
                    player.release();
                }
            }
        }
        if (count > 0) {
            //更新
            handler.sendEmptyMessage(0);
        }
    }

    private void bindViews() {
        ib_back = (ImageButton) this.findViewById(R.id.ib_back);
        iv_empty = (ImageView) this.findViewById(R.id.iv_empty);
        tv_empty = (TextView) this.findViewById(R.id.tv_empty);
        rv_video = (RecyclerView) this.findViewById(R.id.rv_video);
    }

    private void hideEmptyViews() {
        iv_empty.setVisibility(View.GONE);
        tv_empty.setVisibility(View.GONE);
    }

    /**
     * 加载页面参数
     */
    private void loadIntentData() {
        // Of the three extras, only "file_path_list" drives the screen; a missing or empty list
        // shows the empty state and leaves videos and adapter null.
        Intent intent = getIntent();
        if (intent.hasExtra("file_dir")) {
            dirName = intent.getStringExtra("file_dir");
        }
        if (intent.hasExtra("file_path")) {
            filePath = intent.getStringExtra("file_path");
        }

        ArrayList<String> tempList = null;
        if (intent.hasExtra("file_path_list")) {
            tempList = intent.getStringArrayListExtra("file_path_list");
        }

        if (tempList == null) {
            showEmptyViews();
            return;
        }
        if (tempList.size() == 0) {
            showEmptyViews();
            return;
        }

        hideEmptyViews();

        videos = new ArrayList<ClipInfo>();
        String nameVideo;
        long timeModify;
        long sizeVideo;
        Iterator<String> itor = tempList.iterator();
        while (itor.hasNext()) {
            nameVideo = itor.next();

            // The path is used as given; a missing file yields 0 from both lastModified and
            // length, so it still appears with size 0.
            File videoFile = new File(nameVideo);
            timeModify = videoFile.lastModified();
            sizeVideo = videoFile.length();
            ClipInfo video = new ClipInfo();
            video.setCreatedAt(timeModify);
            video.setFileName(videoFile.getName());
            video.setPath(nameVideo);
            video.setRotation(0);
            video.setSizeBytes(sizeVideo);
            // Every entry starts checked, and rotation 0 is the baseline before the size
            // comparison below sets 1.
            video.setChecked(true);
            video.setSizeBytes(videoFile.length());
            videos.add(video);
        }

        if (videos == null) {
            showEmptyViews();
            return;
        }

        // Sorted before the adapter is created, so adapter positions follow this order.
        ListSorter.sortBySequence(videos);

        // Any entry whose size equals that of an item in CustomApp's list gets rotation 1; a
        // 5,242,880-byte clip is flagged if any item reports that size, whatever its name. Skipped
        // when the list is null or empty.
        ArrayList<FileItem> backupedItems = CustomApp.getInstance().getFileItems();
        if (backupedItems != null && backupedItems.size() > 0) {
            for (ClipInfo video : videos) {
                if (containsVideo(video, backupedItems)) {
                    video.setRotation(1);
                }
            }
        }

        adapter = new VideoAlbumAdapter(activity, videos);
        rv_video.setAdapter(adapter);

        // Started only after the adapter is attached, so the handler never redraws through a null
        // adapter.
        startDurationTask();
    }

    private void setupViews() {
        toolbarHelper.titleBar(R.id.toolbar).init();

        bindViews();
        setListeners();

        int horizontalSpacing = 6;
        //item水平间距
        int columnCount = 4;
        //列数
        boolean includeEdge = false;
        //是否包含间隙
        GridSpacingDecoration decoration = new GridSpacingDecoration(columnCount, horizontalSpacing, includeEdge);

        // Uses the same columnCount as the decoration, so spacing and layout agree on four
        // columns.
        GridLayoutManager layoutManager = new GridLayoutManager(activity, columnCount);
        //每行显示的列数
        rv_video.setLayoutManager(layoutManager);
        // With no item animator, the full redraw after durations load changes cells without change
        // animations.
        rv_video.setItemAnimator(null);
        rv_video.addItemDecoration(decoration);
    }

    /**
     * Linear scan comparing sizes only; it returns true at the first equal size and false for an
     * empty list.
     */
    private boolean containsVideo(ClipInfo source, ArrayList<FileItem> tempList) {
        for (FileItem item : tempList) {
            long size = item.getSize();
            if (source.getSizeBytes() == size) {
                return true;
            }
        }
        return false;
    }

    /**
     * The swipe-back gesture closes the screen the same way as Back and the back button.
     */
    @Override
    public void onSwipeBack() {
        closeActivity();
    }

    private void startDurationTask() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                computeVideoDurations();
            }
        }).start();
    }

    private void setListeners() {
        ib_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
    }

    private void showEmptyViews() {
        iv_empty.setVisibility(View.VISIBLE);
        tv_empty.setVisibility(View.VISIBLE);
    }
}
