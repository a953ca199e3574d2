/*
 * Groups the device's local pictures into albums by folder, lists them, and opens the photo picker
 * for the chosen album. On creation it reads an optional album name from the intent. If no cloud
 * file list is cached, it starts an asynchronous fetch of that list. It then queries local
 * pictures and builds one PhotoAlbum per parent directory. The fetched cloud list is stored on the
 * application object, and only the swipe-refresh spinner shows that the request is running. When
 * the picker returns RESULT_OK, the cloud cache is cleared and this screen finishes with
 * RESULT_OK.
 */
package com.ralretor.backup.ui.activity.local.pic;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.ui.activity.R;

import cloud.CloudFileInfo;
import cloud.CloudFileListResponse;

import photo.PhotoAlbum;

import app.parse.HttpHelper;
import net.RequestBuilder;
import net.ResponseParser;

import api.ApiUrlBuilder;

import callback.HttpCallback;

import adapter.AlbumAdapter;

import util.CacheUtil;

import local.LocalFileInfo;

import db.LocalFileQuery;

import toast.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 功能：本地照片相册目录页面
 */
public class LocalPicAlbumDirActivity extends BaseGestureActivity {

    // 返回按钮
    private ImageButton backButton;

    // 相册列表
    private ListView albumListView;

    // 空状态图片
    private ImageView emptyImage;

    // 空状态文字
    private TextView emptyText;

    // activity实例
    private LocalPicAlbumDirActivity activity;

    // 相册适配器
    private AlbumAdapter albumAdapter;

    // 相册列表
    private ArrayList<PhotoAlbum> albumList;

    // 请求码
    private final int requestCode = 10001;

    // 下拉刷新组件
    private SwipeRefreshLayout refreshLayout;

    // 相册名
    private String albumName;

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(R.layout.activity_sel_pic_album_dir);
        activity = this;
        setupViews();
        loadAlbums();
    }

    /**
     * 功能：初始化页面控件
     */
    private void setupViews() {
        toolbarHelper.titleBar(R.id.toolbar).init();

        // 1. 查找控件
        findViews();

        // 2. 设置监听器
        setListeners();

        // 3. 设置下拉刷新相关参数
        refreshLayout.setEnabled(false);
        // Swipe refresh starts disabled and is switched on only while the cloud list request is
        // running, so pulling down does not start a refresh.
        refreshLayout.setColorSchemeResources(R.color.blue);

        // 4. 设置Ripple Drawable
        if (CustomApp.getInstance().getSdkInt() >= Build.VERSION_CODES.LOLLIPOP) {
            // Ripple selectors are applied only from Lollipop on, where ripple drawables exist.
            albumListView.setSelector(R.drawable.ripple_bg_white);
        }
    }

    /**
     * 功能：查找页面控件
     */
    private void findViews() {
        backButton = (ImageButton) findViewById(R.id.ib_back);
        albumListView = (ListView) findViewById(R.id.lv_items);
        emptyImage = (ImageView) findViewById(R.id.iv_empty);
        emptyText = (TextView) findViewById(R.id.tv_empty);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_loading);
    }

    /**
     * 功能：设置监听器
     */
    private void setListeners() {
        // onclick
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
        // 列表项点击事件
        albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // position indexes albumList directly, which lines up with the rows because the
                // adapter is built from that same list.
                openAlbum(position);
            }
        });
    }

    /**
     * 功能：点击打开相册
     */
    private void openAlbum(int position) {
        Intent intent = new Intent(activity, SelLocalPicActivity.class);
        PhotoAlbum album = albumList.get(position);
        String fileDir = album.getName();
        String filePath = album.getPath();
        ArrayList<String> filePathList = album.getPathList();
        intent.putExtra("file_dir", fileDir);
        intent.putExtra("file_path", filePath);
        intent.putExtra("album_name", albumName);
        // The album's full list of photo paths is passed along, so the picker builds its grid
        // without querying storage again; album_name is forwarded as received in this screen's own
        // intent and may be null.
        intent.putStringArrayListExtra("file_path_list", filePathList);
        startActivityForResult(intent, this.requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Clearing the cached cloud list after a successful upload makes fetchAlbumsIfNeeded
        // request it again the next time this screen opens, so backed-up marks can include the new
        // files.
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            //清除云端文件缓存
            CustomApp.getInstance().setCloudFileList(null);
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * 功能：展示空状态页面
     */
    private void showEmpty() {
        emptyImage.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.VISIBLE);
    }

    /**
     * 功能：隐藏空状态页面
     */
    private void hideEmpty() {
        emptyImage.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
    }

    /**
     * 功能：按键事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finishActivity();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 功能：加载相册列表
     */
    private void loadAlbums() {
        Intent intent = getIntent();
        if (intent.hasExtra("album_name")) {
            albumName = intent.getStringExtra("album_name");
        }

        //检查用户云端文件缓存是否存在
        fetchAlbumsIfNeeded();

        // 1. 加载本地图片
        LocalFileQuery fileQuery = new LocalFileQuery(activity);
        // The cloud request started just above is not awaited; if a picker is opened before it
        // completes, it finds no cached cloud list and marks nothing as backed up.
        List<LocalFileInfo> localFileList = fileQuery.queryPics();

        // 判断为空
        if (localFileList == null) {
            // A null or empty query result shows the empty state and leaves albumList null, so no
            // adapter is attached.
            showEmpty();
            return;
        } else {
            // 2. 判断size是否为0
            if (localFileList.size() == 0) {
                showEmpty();
                return;
            } else {
                hideEmpty();
            }
        }

        // 5. 分配内存
        albumList = new ArrayList<>();
        // 6. 组装图片列表
        for (LocalFileInfo localFile : localFileList) {
            // 图片路径
            String filePath = localFile.getPath();
            File srcFile = new File(filePath);
            // Albums are keyed by parent directory plus a trailing slash, e.g.
            // /sdcard/DCIM/Camera/, and findAlbumByDir compares keys by exact string equality.
            if (srcFile.isFile()) {
                // 文件目录
                String dir = srcFile.getParent() + "/";
                // 查找相册
                PhotoAlbum album = findAlbumByDir(dir);
                // Each photo triggers a linear scan of albumList, so grouping costs about albums
                // times photos comparisons.
                if (album == null) {
                    PhotoAlbum albumDir = new PhotoAlbum();
                    albumDir.setPath(dir);
                    ArrayList<String> pathList = new ArrayList<>();
                    pathList.add(filePath);
                    albumDir.setPathList(pathList);
                    albumList.add(albumDir);
                } else {
                    ArrayList<String> pathList = album.getPathList();
                    // A null path list on an existing album is replaced by a new list before the
                    // path is appended.
                    if (pathList == null) {
                        pathList = new ArrayList<>();
                    }
                    pathList.add(filePath);
                    album.setPathList(pathList);
                }
            }
        }

        // 7. 判断相册列表
        if (albumList == null) {
            showEmpty();
            return;
        }

        // 8. 初始化相册名字
        for (PhotoAlbum item : albumList) {
            String dir = item.getPath();
            File file = new File(dir);
            // java.io.File drops the trailing separator, so a path such as /sdcard/DCIM/Camera/
            // gives the album name Camera.
            item.setName(file.getName());
        }

        // 9. 初始化图片缓存
        CacheUtil.cacheAlbums(albumList);

        // 10. 列表绑定适配器
        albumAdapter = new AlbumAdapter(activity, albumList);
        albumListView.setAdapter(albumAdapter);
    }

    /**
     * Used by fetchAlbumsIfNeeded. On result code 0 it stores the returned list as the
     * application-wide cloud file list; for any other code the cache stays null, so the next visit
     * requests it again.
     */
    private HttpCallback loadCallback = new HttpCallback() {
        @Override
        public void onSuccess(String response) {
            if (response != null) {
                CloudFileListResponse res = ResponseParser.parseCloudFileList(response);
                //结果码
                Integer code = res.getCode();
                if (code.intValue() == 0) {
                    ArrayList<CloudFileInfo> fileList = res.getFileList();
                    //缓存文件
                    CustomApp.getInstance().setCloudFileList(fileList);
                }
            }
        }

        @Override
        public void onFailure(String errorMessage) {
            //显示错误信息
            ToastUtil.show(activity, errorMessage);
        }

        // Stops the spinner and disables pull-to-refresh again, undoing what fetchAlbumsIfNeeded
        // switched on.
        @Override
        public void onFinish() {
            //停止下拉刷新
            refreshLayout.setRefreshing(false);
            //下拉刷新无效
            refreshLayout.setEnabled(false);
        }
    };

    /**
     * 功能：检查云端文件缓存，不存在时从云端加载
     */
    private void fetchAlbumsIfNeeded() {
        //检查云端文件缓存
        ArrayList<CloudFileInfo> cache = CustomApp.getInstance().getCloudFileList();
        // A null cache means there has been no successful fetch since the last clear; an empty
        // list counts as cached and is not fetched again.
        if (cache == null) {
            //下拉刷新有效
            refreshLayout.setEnabled(true);
            refreshLayout.setRefreshing(true);

            //请求参数
            final String params = RequestBuilder.buildCloudFileListParams();
            //请求接口路径
            String path = new ApiUrlBuilder().getCloudFileListUrl();
            //发起请求
            HttpHelper.postJson(activity, path, params, loadCallback);
        }
    }

    /**
     * 功能：根据目录查找相册
     *
     * @param dir 目录
     * @return 相册
     */
    private PhotoAlbum findAlbumByDir(String dir) {
        PhotoAlbum result = null;
        // Returns null both when no album matches and when the list is null or empty; loadAlbums
        // takes null as the cue to create a new album.
        if (albumList == null) {
            return result;
        }
        if (albumList.size() == 0) {
            return result;
        }
        for (PhotoAlbum item : albumList) {
            String itemDir = item.getPath();
            if (itemDir.equals(dir)) {
                result = item;
                return result;
            }
        }
        return result;
    }

    /**
     * 功能：结束当前Activity
     */
    private void finishActivity() {
        this.finish();
    }

    @Override
    public void onSwipeBack() {
        // A swipe-back gesture leaves the screen the same way the Back key does, with no result
        // set.
        finishActivity();
    }
}
