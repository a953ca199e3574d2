/*
 * Shows the device's pictures in one section per day, marks which ones the cloud already holds,
 * and lets the user select pictures and pass them to the upload screen. loadAlbums reads cached
 * picture records and keeps those in the configured album folders, or on camera paths when no
 * folders are set. showPics drops missing files, groups the rest into albums by the first ten
 * characters of each record's label, and gives the adapter shownAlbums, which is a copy of that
 * list. For a logged-in user, cached cloud data is applied first, and syncFromServer then posts a
 * request whose callback marks matching items as uploaded. The filter menu rebuilds shownAlbums
 * from albums, and the selection bar, backup button and activity results all act on whichever
 * adapter is current.
 */
package com.ralretor.backup.ui.activity.local.pic;

import callback.HttpCallback;

import app.cache.AlbumDirCache;
import app.cache.AppCachePrefs;
import app.cache.FileListCache;
import app.contact.ListSorter;
import app.data.MediaGroup;
import app.data.MediaItem;
import app.dialog.ActionPopupMenu;
import app.dialog.TipDialog;
import app.localpic.LocalPicDateAdapter;
import app.model2.RecordGroup;
import app.model2.RecordItem;
import app.model4.IndexRange;
import app.model6.KeyValue;
import app.parse.HttpHelper;
import app.parse.RequestBuilder;
import app.parse.ResponseParser;
import app.thumbnail.ImageCompressor;
import app.upload2.UploadManager;
import app.util.DateFormatter;
import app.util.FileSizeUtil;
import app.util.FileTypeUtil;
import app.util.FileUtil;
import app.util.ViewAnimUtil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dialog.ConfirmDialog;
import com.ralretor.CustomApp;
import com.ralretor.backup.model.service.upload.UploadTaskBean;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.activity.cloud.acc.CloudSettingActivity;
import com.ralretor.backup.ui.activity.cloud.login.LoginActivity;
import com.ralretor.backup.ui.activity.local.pic.dirsetting.SettingPicAlbumDirActivity;
import com.ralretor.backup.ui.activity.upload.FileUploadActivity;
import com.ralretor.ui.activity.R;

import snackbar.SnackbarHelper;
import session.UserSession;
import toast.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.model11.LabeledRecord;
import app.model11.TitledRecord;

import api.ApiUrls;

/**
 * The fields are public, and bindViews fills the views, so initViews must run before any handler
 * uses them. albums and shownAlbums hold the same MediaItem objects, so a state change on an item
 * shows in both.
 */
public class LocalPicListActivity extends BaseGestureActivity {

    public LocalPicListActivity activity;
    public ImageButton         backButton;
    public TextView            showText;
    public RecyclerView          picList;
    public Button              backupButton;
    public ImageView           emptyImage;
    public TextView            emptyText;
    public ImageButton         closeButton;
    public TextView            selTitle;
    public TextView            selSubTitle;
    public Button              selButton;
    public SwipeRefreshLayout  refreshLayout;
    public RelativeLayout      selectLayout;
    public RelativeLayout      batchLayout;
    public TextView            albumText;

    /**
     * Set true when syncFromServer posts its request and false in the callback's onFinish. While
     * it is true, the filter menu will not switch views.
     */
    public boolean loading;

    /**
     * Every picture group built by showPics, one per day key, in the order the keys first appear
     * in the sorted records. The filter methods build new lists from it and never edit the list
     * itself.
     */
    public ArrayList<MediaGroup> albums;
    /**
     * What the adapter currently shows: either a copy of albums or new groups holding only the
     * items a filter keeps. applySyncResult walks this list, not albums.
     */
    public ArrayList<MediaGroup> shownAlbums;
    public LocalPicDateAdapter adapter;

    /**
     * onActivityResult uses these request codes to tell results from the login, upload and album
     * folder screens apart.
     */
    public final int loginRequestCode = 10001;
    public final int uploadRequestCode = 10002;
    public final int albumDirRequestCode = 10003;

    // 相册目录
    public ArrayList<String> dirPaths = null;
    /**
     * Set once an upload returns with at least one file; exitPage then reports RESULT_OK to the
     * screen that started this one.
     */
    public boolean needsResultOk = false;

    /**
     * Creates the temporary picture folder under FileUtil's root, binds the views, then loads and
     * shows the list. The selection bar stays hidden until showSelectBar is called.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_local_pics_list);

        FileUtil fileUtil = new FileUtil();
        fileUtil.makeDir(fileUtil.getRootPath()+"/txbf/tmp/pic/");

        activity = this;
        initViews();

        refreshPicList();
        hideSelectBar();
    }

    /**
     * The back key always goes through exitPage and is always consumed, so a visible selection bar
     * is closed instead of the screen being left.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitPage();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only repeated Menu key events, from the key being held down, are swallowed; the first press
     * and all other keys go to the superclass.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getRepeatCount() > 0) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The swipe gesture takes the same exit path as the back key.
     */
    @Override
    public void onSwipeBack() {
        exitPage();
    }

    /** 执行页面返回操作 */
    private void exitPage() {
        // A visible selection bar means a selection is active. The first back action only clears
        // it, and a second one finishes the activity.
        if (selectLayout.getVisibility() == View.VISIBLE) {
            clearSelection();
        } else {
            if (needsResultOk) {
                setResult(Activity.RESULT_OK);
            }
            activity.finish();
        }
    }

    private void initViews() {
        toolbarHelper.titleBar(R.id.toolbar).init();
        bindViews();
        bindClickListeners();

        // Pull-to-refresh stays off. syncFromServer turns the layout on only to show its spinner,
        // and the callback's onFinish turns it off again.
        refreshLayout.setEnabled(false);
        refreshLayout.setColorSchemeResources(R.color.blue);

        LinearLayoutManager  linearLayoutManager = new LinearLayoutManager(this);

        picList.setLayoutManager(linearLayoutManager);

        // android20以上显示按钮涟漪效果
        int sdkVersion = CustomApp.getInstance().getSdkVersion();
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            backupButton.setBackgroundResource(R.drawable.ripple_bg);
        }

        // 隐藏筛选菜单
        showText.setVisibility(View.GONE);
    }

    private void bindViews() {
        backButton = (ImageButton) findViewById(R.id.ib_back);
        showText = (TextView) findViewById(R.id.tv_show);
        picList = (RecyclerView) findViewById(R.id.rv_pics);
        backupButton = (Button) findViewById(R.id.btn_bk_pic);
        batchLayout = (RelativeLayout) findViewById(R.id.rl_pic_bak_batch);
        selectLayout = (RelativeLayout) findViewById(R.id.rl_sel);
        closeButton = (ImageButton) findViewById(R.id.ib_close);
        selTitle = (TextView) findViewById(R.id.tv_sel_title);
        selSubTitle = (TextView) findViewById(R.id.tv_sel_sub_title);
        selButton = (Button) findViewById(R.id.btn_sel);
        emptyImage = (ImageView) findViewById(R.id.iv_empty);
        emptyText = (TextView) findViewById(R.id.tv_empty);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_loading);
        albumText = (TextView) findViewById(R.id.tv_album);
    }

    private void bindClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitPage();
            }
        });
        showText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterMenu();
            }
        });
        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBackup();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLayout.setVisibility(View.GONE);
                clearSelection();
            }
        });
        selButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both are still null when no list has been built, for example when no picture
                // file exists, so the button does nothing then.
                if (shownAlbums == null || adapter == null) {
                    return;
                }
                // The button's own text holds the toggle state. "全选" selects every pending item
                // and runs the capacity check, "取消" deselects all and reports zero, and any other
                // text is ignored.
                if (selButton.getText().toString().equals("全选")) {
                    int max = adapter.selectAllAndCount();
                    updateSelectionState(max, true);
                } else if (selButton.getText().toString().equals("取消")) {
                    adapter.deselectAll();
                    updateSelectionState(0, false);
                }
            }
        });
        albumText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAlbumSettings();
            }
        });
    }

    /** 打开"相册设置"界面 */
    private void openAlbumSettings() {
        // The result returns under albumDirRequestCode, and the list is reloaded only if the
        // chosen folders differ from dirPaths.
        Intent intent = new Intent(activity, SettingPicAlbumDirActivity.class);
        startActivityForResult(intent, albumDirRequestCode);
    }

    /** 页面返回刷新数据 */
    private void refreshAfterResult() {
        // 重新拉取列表
        refreshPicList();
    }

    /**
     * Resets the toggle text, hides the selection bar, batch layout and backup button, then calls
     * the adapter's selectAll. adapter must be non-null here.
     */
    private void clearSelection() {
        selButton.setText("全选");
        hideSelectBar();
        adapter.selectAll();
    }

    /**
     * The selection header, batch layout and backup button always change visibility together;
     * showSelectBar is the matching call that shows them.
     */
    public void hideSelectBar() {
        selectLayout.setVisibility(View.GONE);
        batchLayout.setVisibility(View.GONE);
        backupButton.setVisibility(View.GONE);
    }

    /** 刷新图片列表 */
    private void refreshPicList() {
        // The filter label goes back to "显示全部" because the list is rebuilt without a filter.
        showText.setText("显示全部");

        // A null or empty result leads to the empty state, with the refresh layout kept off.
        ArrayList<LabeledRecord> files = loadAlbums();
        // 显示到每日相册列表
        if (files != null && files.size() > 0) {
            emptyImage.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);

            // 显示图片列表
            showPics(files);

        } else {
            // 显示空态提示
            emptyImage.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);

            refreshLayout.setEnabled(false);
        }
    }

    /** 读取相册目录下的图片记录, 并记下当前使用的相册目录 */
    private ArrayList<LabeledRecord> loadAlbums() {
        // A null record list and an empty one both return null, which refreshPicList treats as
        // empty.
        List<TitledRecord> records = new FileListCache(activity).getAllPics();
        if (records == null) {
            return null;
        }
        if (records.size() == 0) {
            return null;
        }
        List<TitledRecord> filtered = new ArrayList<>();
        // When folders are configured, a record is kept if FileTypeUtil.isInFolders accepts its
        // URL, and the configured list becomes dirPaths unchanged.
        ArrayList<String> dirs = AlbumDirCache.getPicDirs(activity);
        if (dirs != null && dirs.size() > 0) {
            // 按设置的相册目录筛选
            for (TitledRecord record : records) {
                if (FileTypeUtil.isInFolders(record.getUrl(), dirs)) {
                    filtered.add(record);
                }
            }
            dirPaths = dirs;
        } else {
            // With no folders configured, FileTypeUtil.isCameraPath decides which records stay,
            // and dirPaths is rebuilt from the kept records.
            for (TitledRecord record : records) {
                if (FileTypeUtil.isCameraPath(record.getUrl())) {
                    filtered.add(record);
                }
            }
            // 收集筛选结果所在的目录
            ArrayList<String> dirList = new ArrayList<>();
            for (TitledRecord record : filtered) {
                String path = record.getUrl();
                // Each parent folder is the text before the last slash, upper-cased and added only
                // once. For example, "/sdcard/DCIM/Camera/a.jpg" and "/sdcard/DCIM/Camera/b.jpg"
                // both give "/SDCARD/DCIM/CAMERA", a single entry. A path with no slash adds
                // nothing.
                if (path.contains("/")) {
                    String dir = path.substring(0, path.lastIndexOf("/")).toUpperCase();
                    if (!dirList.contains(dir)) {
                        dirList.add(dir);
                    }
                }
            }
            dirPaths = dirList;
        }
        // showPics relies on this mapping: label takes the record summary, whose first ten
        // characters become the day key. value takes the URL, used as the file path, and key takes
        // the title, used as the thumbnail name.
        ArrayList<LabeledRecord> files = new ArrayList<>();
        for (TitledRecord record : filtered) {
            LabeledRecord file = new LabeledRecord();
            String path = record.getUrl();
            String name = record.getTitle();
            file.setLabel(record.getSummary());
            file.setValue(path);
            file.setKey(name);
            files.add(file);
        }
        return files;
    }

    /**
     * 加载每日照片列表数据
     * 并刷新列表显示
     */
    private void showPics(ArrayList<LabeledRecord> files) {
        // Repeats the empty-state handling so that an empty call leaves albums, shownAlbums and
        // adapter unchanged.
        if (files == null || files.size() == 0) {
            // 显示空态提示
            emptyImage.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);

            refreshLayout.setEnabled(false);
            return;
        }

        emptyImage.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);

        // Sorting runs before grouping, so it sets both the order of the groups and the order of
        // the items inside each group.
        ListSorter.sortByCount(files);

        // 获取上传队列
        ArrayList<UploadTaskBean> tmpUploadList = UploadManager.getInstance(activity).getUploadQueue();

        albums = new ArrayList<MediaGroup>();
        for (LabeledRecord file : files) {
            String path = file.getValue();
            // 剔除不存在的文件
            File fp = new File(path);
            // Records whose path no longer exists, or points to a folder, are skipped without
            // notice. An album can therefore be smaller than its records, and a day with no
            // existing file gets no album.
            if (!fp.exists()) {
                continue;
            }
            if (!fp.isFile()) {
                continue;
            }

            // 按日期归类
            String time = file.getLabel();
            // The label needs at least ten characters. Those ten form the day key that names the
            // album and that findAlbumIndex compares, while DateFormatter.toWeekday turns the same
            // text into the description.
            String date = time.substring(0, 10);
            String dateG = DateFormatter.toWeekday(date);

            MediaItem item = new MediaItem();
            item.setTitle(time);
            item.setThumbPath(file.getKey());
            item.setPath(path);

            // The upload queue fetched above lets pictures that are already queued show their
            // state before any cloud sync. The loop does not stop at the first match, so if a path
            // is queued more than once, the last task in the queue sets the type. Paths with no
            // task keep whatever type a new MediaItem starts with.
            if(tmpUploadList!=null&&tmpUploadList.size()>0){
                for(UploadTaskBean uploadTaskBean:tmpUploadList){
                    if(uploadTaskBean.getFilePath().equals(path)){
                        item.setType(uploadTaskBean.getUploadState());
                    }
                }
            }

            // The size feeds the adapter's total for the capacity checks, and isBackedUp matches
            // it against cloud records.
            item.setFileSize(fp.length());

            // 查找相册归属
            int index = findAlbumIndex(item);

            // A new album starts expanded, unselected and locked. Later items with the same key
            // are appended to it in sorted order.
            if (index == -1) {
                // 新相册
                ArrayList<MediaItem> items = new ArrayList<>();
                items.add(item);
                // 归类到新的相册中
                MediaGroup album = new MediaGroup();
                album.setName(date);
                album.setDescription(dateG);
                album.setItems(items);
                album.setSelected(false);
                album.setExpanded(true);
                album.setLocked(true);

                albums.add(album);

            } else {
                // 该相册已存在, 加入该相册数据
                MediaGroup album = albums.get(index);
                ArrayList<MediaItem> items = album.getItems();
                items.add(item);
            }
        }

        // shownAlbums is a new list but holds the same group objects as albums, so the adapter's
        // changes to groups and items appear in both.
        shownAlbums = new ArrayList<>();
        shownAlbums.addAll(albums);
        adapter = new LocalPicDateAdapter(activity, shownAlbums);
        picList.setAdapter(adapter);
        // The item animator is removed, so the notifyDataSetChanged calls made after a sync redraw
        // rows without change animations.
        picList.setItemAnimator(null);

        // 检查登录状态
        if (UserSession.getInstance().isLoggedIn()) {
            // Runs only for a logged-in user. Thumbnails start compressing in the background,
            // cached cloud data marks items at once without waiting for the network, and
            // syncFromServer then fetches fresh data that is applied again when it arrives.
            cacheThumbnails();
            // 先应用缓存的云端数据
            String result = AppCachePrefs.getCloudPicListCacheData();
            if (result != null && result.length() > 0) {
                RecordGroup records = ResponseParser.parsePicAlbumResult(result);
                applySyncResult(records);
            }
            syncFromServer();
        }
    }

    /** 缓存缩略图 */
    private void cacheThumbnails(){
        // Compression runs on a background thread. A thumbnail is skipped when
        // "txbf_thumb_<file name>" already exists, so each name is compressed only once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The thread reads the albums field rather than shownAlbums, so it covers every
                // picture whatever filter is active.
                for (MediaGroup album : albums) {
                    ArrayList<MediaItem> groups = album.getItems();
                    if(groups!=null&&groups.size()>0){

                        //压缩图片
                        String saveRootDir = Environment.getExternalStorageDirectory().getAbsolutePath() +
                                "/txbf/tmp/pic/";


                        for(MediaItem mediaItem:groups){
                            String picPath = mediaItem.getPath();
                            // The target name is the folder, then "txbf_thumb_", then the item's
                            // thumbPath. For a thumbPath of "a.jpg" that gives
                            // ".../txbf/tmp/pic/txbf_thumb_a.jpg".
                            String comPath = saveRootDir+"txbf_thumb_"+mediaItem.getThumbPath();
                            File file = new File(comPath);
                            if(!file.exists()){
                                ImageCompressor.compressImage(picPath,comPath);
                            }
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * A linear search that compares the first ten characters of the item's title with each album
     * name, returning the first matching index or -1. Each item rescans every album, so grouping
     * takes time in proportion to items multiplied by days.
     */
    private int findAlbumIndex(MediaItem item) {
        for (int i = 0; i < albums.size(); i++) {
            MediaGroup album = albums.get(i);
            String date = album.getName();
            // 与每日相册归并
            String key = item.getTitle().substring(0, 10);
            if (date.equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /** 查找指定路径的图片在列表中的位置 */
    private IndexRange findItemPosition(ArrayList<MediaGroup> groups, String path) {
        // Searches groups in order and returns the first match, with start holding the group index
        // and end the item index. A path at the third item of the second group gives start 1, end
        // 2. A null path, null groups or no match all give null.
        if (path == null) {
            return null;
        }
        if (groups == null) {
            return null;
        }
        int groupCount = groups.size();
        for (int i = 0; i < groupCount; i++) {
            ArrayList<MediaItem> items = groups.get(i).getItems();
            if (items != null) {
                int itemCount = items.size();
                for (int j = 0; j < itemCount; j++) {
                    if (path.equals(items.get(j).getPath())) {
                        IndexRange range = new IndexRange();
                        range.setEnd(j);
                        range.setStart(i);
                        return range;
                    }
                }
            }
        }
        return null;
    }

    /** 弹出筛选菜单 */
    private void showFilterMenu() {
        // Menu positions 0, 1 and 2 match these labels in this order. The chosen label is written
        // into showText, and later clicks compare against that text.
        ArrayList<String> list = new ArrayList<String>();
        list.add("显示全部");
        list.add("仅显示未上传");
        list.add("仅显示已上传");

        final ActionPopupMenu menu = new ActionPopupMenu(activity, list);
        menu.showAt(showText);
        menu.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // While a sync is running, the click is refused with a toast and the menu stays
                // open.
                if (loading) {
                    ToastUtil.show(activity, "正在刷新数据");
                    return;
                }
                menu.dismiss();
                // Choosing the option that is already shown returns right after the menu closes,
                // so the adapter is not rebuilt.
                String text = showText.getText().toString();
                switch (position) {
                    case 0: {
                        if (text.equals("显示全部")) {
                            return;
                        }
                        showText.setText("显示全部");
                        // 显示全部
                        resetFilter();
                    }
                    break;

                    case 1: {
                        if (text.equals("仅显示未上传")) {
                            return;
                        }
                        showText.setText("仅显示未上传");
                        // 显示未上传
                        showNotUploaded();
                    }
                    break;

                    case 2: {
                        if (text.equals("仅显示已上传")) {
                            return;
                        }
                        showText.setText("仅显示已上传");
                        // 显示已上传
                        showUploaded();
                    }
                    break;
                }
            }
        });
    }

    /** 重置筛选 */
    private void resetFilter() {
        // 如果当前有选中, 则清除
        if (selectLayout.getVisibility() == View.VISIBLE) {
            // Any open selection is cleared before the adapter that holds it is replaced.
            clearSelection();
        }
        // Reuses the group objects of albums, so groups and items keep the state they had before
        // filtering.
        shownAlbums = new ArrayList<>();
        shownAlbums.addAll(albums);
        adapter = new LocalPicDateAdapter(activity, shownAlbums);
        picList.setAdapter(adapter);
    }

    /** 仅显示未备份的 */
    private void showNotUploaded() {
        // 如果当前有选中, 则清除
        if (selectLayout.getVisibility() == View.VISIBLE) {
            clearSelection();
        }
        // Each kept group is a new MediaGroup that copies name, description and the expanded,
        // selected and locked flags, with a new item list. Groups left empty are dropped. The
        // items are the same objects as in albums.
        shownAlbums = new ArrayList<>();
        for (MediaGroup album : albums) {
            ArrayList<MediaItem> items = album.getItems();
            items = filterNotUploaded(items);
            if (items == null || items.size() == 0) {
                continue;
            }
            MediaGroup groupNoti = new MediaGroup();
            groupNoti.setItems(items);
            groupNoti.setName(album.getName());
            groupNoti.setExpanded(album.isExpanded());
            groupNoti.setDescription(album.getDescription());
            groupNoti.setSelected(album.isSelected());
            groupNoti.setLocked(album.isLocked());

            shownAlbums.add(groupNoti);
        }
        adapter = new LocalPicDateAdapter(activity, shownAlbums);
        picList.setAdapter(adapter);
    }

    /** 仅显示已备份的 */
    private void showUploaded() {
        // 如果当前有选中, 则清除
        if (selectLayout.getVisibility() == View.VISIBLE) {
            clearSelection();
        }
        // The same rebuild as showNotUploaded, but keeping only items of type 1.
        shownAlbums = new ArrayList<>();
        for (MediaGroup album : albums) {
            ArrayList<MediaItem> items = album.getItems();
            items = filterUploaded(items);
            if (items == null || items.size() == 0) {
                continue;
            }
            MediaGroup groupNoti = new MediaGroup();
            groupNoti.setItems(items);
            groupNoti.setName(album.getName());
            groupNoti.setExpanded(album.isExpanded());
            groupNoti.setDescription(album.getDescription());
            groupNoti.setSelected(album.isSelected());
            groupNoti.setLocked(album.isLocked());

            shownAlbums.add(groupNoti);
        }
        adapter = new LocalPicDateAdapter(activity, shownAlbums);
        picList.setAdapter(adapter);
    }

    /** 开始批量备份 */
    private void startBackup() {
        // 检查登录状态
        if (!UserSession.getInstance().isSessionValid()) {
            // An invalid session only shows the timeout tip, and none of the later checks run.
            TipDialog.getInstance(activity).show(getResources().getString(R.string.out_time_tip));
            return;
        }
        // 检查剩余空间
        long spaceUsed = adapter.getTotalSize();
        // The adapter's total size plus getUsedCapacity is compared with CustomApp's getStartTime
        // value. Reaching or passing that value opens the expand-capacity dialog instead of
        // uploading.
        long spaceAll = CustomApp.getInstance().getStartTime();
        if (getUsedCapacity() + spaceUsed >= spaceAll) {
            showExpandCapacityDialog();
            return;
        }
        // 检查状态
        if (isRefreshing()) {
            // While the refresh spinner is showing, the backup is refused with a toast.
            ToastUtil.showRes(activity, R.string.data_syncing);
            return;
        }
        // 检查是否有选中
        ArrayList<String> files = new ArrayList<>();
        // This local albums hides the field and reads the adapter's current groups, so only items
        // in the current view can be sent.
        ArrayList<MediaGroup> albums = adapter.getGroupList();
        for (MediaGroup album : albums) {
            ArrayList<MediaItem> photos = album.getItems();
            for (MediaItem item : photos) {
                String path = item.getPath();
                boolean selected = item.isSelected();
                boolean uploaded = item.getType() == 1;


                // Only items that are selected and whose type is not 1 are sent. For example,
                // three selected items with one already uploaded give two paths.
                if (selected&&!uploaded) {
                    files.add(path);

                }

            }
        }
        if (files.size() == 0) {
            ToastUtil.show(activity, "没有照片被选中");
            return;
        }
        // The selection is cleared before the upload screen opens; onActivityResult later passes
        // the returned paths to adapter.restoreSelection.
        clearSelection();
        // 提交启动上传任务
        uploadSelected(files);
    }

    /**
     * Public so it can be called from outside this class; it reverses hideSelectBar.
     */
    public void showSelectBar() {
        selectLayout.setVisibility(View.VISIBLE);
        batchLayout.setVisibility(View.VISIBLE);
        backupButton.setVisibility(View.VISIBLE);
    }

    /** 仅显示未备份 */
    private ArrayList<MediaItem> filterNotUploaded(ArrayList<MediaItem> photos) {
        // Types 0, 2, 3 and 4 are kept and type 1 is left out. Any other value is also left out,
        // so such items appear in neither filtered view. Null input returns null, which the caller
        // skips.
        if (photos == null) {
            return null;
        }
        ArrayList<MediaItem> notUploaded = new ArrayList<>();
        for (MediaItem photo : photos) {
            int state = photo.getType();
            switch (state) {
                case 0: {
                    notUploaded.add(photo);
                }
                break;

                case 1: {
                    // 已上传
                }
                break;

                case 2: {
                    notUploaded.add(photo);
                }
                break;

                case 3: {
                    notUploaded.add(photo);
                }
                break;

                case 4: {
                    notUploaded.add(photo);
                }
                break;
            }
        }

        return notUploaded;
    }

    /** 仅显示已备份 */
    private ArrayList<MediaItem> filterUploaded(ArrayList<MediaItem> photos) {
        // Only type 1 passes. Null input returns null, and the caller drops that group.
        if (photos == null) {
            return null;
        }
        ArrayList<MediaItem> notUploaded = new ArrayList<>();
        for (MediaItem photo : photos) {
            int state = photo.getType();
            switch (state) {
                case 1: {
                    // 已上传
                    notUploaded.add(photo);
                }
                break;
            }
        }

        return notUploaded;
    }

    /** 提交启动上传任务 */
    private void uploadSelected(ArrayList<String> files) {
        // A null or empty list starts nothing. Otherwise FileUploadActivity receives file_type 0
        // and the paths under "file_path_list", the same key onActivityResult reads back.
        if (files == null) {
            return;
        }
        int size = files.size();
        if (size == 0) {
            return;
        }
        Intent intent = new Intent(activity, FileUploadActivity.class);
        intent.putExtra("file_type", 0);
        intent.putStringArrayListExtra("file_path_list", files);
        startActivityForResult(intent, uploadRequestCode);
    }

    /**
     * When num equals the adapter's count of items pending backup, the toggle switches to "取消";
     * any other count sets "全选". For example, with 5 pending, 5 selected shows "取消" and 4 shows
     * "全选". The title shows the count and the subtitle the formatted total size. When
     * confirmStorage is true, the same capacity test as startBackup runs.
     */
    public void updateSelectionState(int num, boolean confirmStorage) {
        // 设置全选文本显示
        if (num == adapter.countPendingBackup()) {
            selButton.setText("取消");
        } else {
            selButton.setText("全选");
        }
        // 设置顶部文本
        selTitle.setText("选中 " + num + " 张");
        long space = adapter.getTotalSize();
        String spaceFormat = FileSizeUtil.formatSize(space);
        selSubTitle.setText(" ( " + spaceFormat + " ) ");
        selSubTitle.setVisibility(View.VISIBLE);
        // 检查剩余空间
        if (confirmStorage) {
            long startTime = CustomApp.getInstance().getStartTime();
            if (getUsedCapacity() + space >= startTime) {
                showExpandCapacityDialog();
            }
        }
    }

    private long getUsedCapacity() {
        // The sum of four CustomApp values. Both capacity tests add the selection's size to it.
        return CustomApp.getInstance().getEndTime()
                + CustomApp.getInstance().getLastSyncTime()
                + CustomApp.getInstance().getTotalSize()
                + CustomApp.getInstance().getTimestamp();
    }

    private void showExpandCapacityDialog() {
        // Confirming closes the dialog and opens CloudSettingActivity with is_expend_capacity set
        // to true. No result comes back to this screen.
        String content = this.getResources().getString(R.string.expand_capacity);
        new ConfirmDialog(activity, R.style.dialog, content, new ConfirmDialog.ConfirmListener() {

            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                Intent intent = new Intent(activity, CloudSettingActivity.class);
                intent.putExtra("is_expend_capacity", true);
                startActivity(intent);
            }
        }).setTitle("\u63d0\u793a").setConfirmText("\u6269\u5bb9").show();
    }

    /**
     * The login result returns under loginRequestCode, and RESULT_OK starts syncFromServer.
     */
    public void openLogin() {
        Intent intent = new Intent(activity, LoginActivity.class);
        startActivityForResult(intent, loginRequestCode);
    }

    /** 检查当前是否正在加载 */
    public boolean isRefreshing() {
        // Reports only the spinner. When syncFromServer runs with usable cached data the spinner
        // stays hidden, so this returns false even while loading is true.
        return refreshLayout.isRefreshing();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each request code has its own branch; results from other requests are ignored after the
        // superclass call.
        if (requestCode == loginRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                syncFromServer();
            }

        } else if (requestCode == uploadRequestCode) {
            // 执行上传后返回, 弹出一个Snackbar通知
            if (resultCode == Activity.RESULT_OK) {
                // Without result data the upload branch does nothing, and the selection bar stays
                // as it was.
                if (data == null) {
                    return;
                }
                // The toggle and bar are reset before the returned paths go to the adapter. The
                // snackbar and needsResultOk are set only when the returned list is non-empty.
                ArrayList<String> files = data.getStringArrayListExtra("file_path_list");
                // 取消选中
                selButton.setText("全选");
                hideSelectBar();
                adapter.restoreSelection(files);
                if (files != null && files.size() > 0) {
                    String tip = getResources().getString(R.string.asynced_to_cloud_server);
                    SnackbarHelper.show(activity, backButton, tip);
                    needsResultOk = true;
                }

            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (data == null) {
                    return;
                }
                // A cancelled upload resets the bar the same way and passes the returned paths to
                // the adapter. It shows no snackbar and leaves needsResultOk unchanged.
                ArrayList<String> files = data.getStringArrayListExtra("file_path_list");
                // 取消选中
                selButton.setText("全选");
                hideSelectBar();
                adapter.restoreSelection(files);

            }

        } else if (requestCode == albumDirRequestCode) {
            // 从"相册设置"界面返回
            if (resultCode == Activity.RESULT_OK) {
                // 刷新数据(若没有发生变化, 不刷新)
                ArrayList<String> result = data.getStringArrayListExtra("file_path_list");
                // The two folder lists count as the same when each contains all of the other,
                // ignoring order and duplicates; for example, [A, B] and [B, A, A] match. Only a
                // difference reloads the list, and nothing happens if either list is null.
                if (dirPaths != null && result != null) {
                    boolean same = true;
                    if ( result.containsAll(dirPaths) && dirPaths.containsAll(result) ) {
                        same = true;
                    } else {
                        same = false;
                    }
                    if (!same) {
                        refreshAfterResult();
                    }
                }
            }

        }
    }

    /**
     * 根据云端记录更新上传状态并刷新列表
     */
    private void applySyncResult(RecordGroup result) {
        // A non-zero code leaves every item untouched.
        if (result.getCode() != 0) {
            return;
        }
        ArrayList<RecordItem> list = result.getRecords();
        // An empty record list resets every shown item to type 0. Otherwise, items that isBackedUp
        // finds become type 1 and the rest keep their type, so a queued state is not overwritten.
        // Every shown group is locked in both cases. Only shownAlbums is walked, so items hidden
        // by a filter are not updated.
        if (list == null || list.size() == 0) {
            for (MediaGroup album : shownAlbums) {
                ArrayList<MediaItem> files = album.getItems();
                if (files != null && files.size() > 0) {
                    for (MediaItem file : files) {
                        file.setType(0);
                    }
                }
                album.setLocked(true);
            }

            adapter.notifyDataSetChanged();

            return;
        }
        for (MediaGroup album : shownAlbums) {
            ArrayList<MediaItem> files = album.getItems();
            if (files != null && files.size() > 0) {
                for (MediaItem file : files) {
                    boolean isBackedUp = isBackedUp(file, list);
                    if (isBackedUp) {
                        file.setType(1);
                    }
                }
            }
            album.setLocked(true);
        }
        // 刷新列表
        adapter.notifyDataSetChanged();
    }

    /**
     * Any record whose getTime value equals the item's file size counts as a match; for example, a
     * 2048-byte file matches a record whose getTime returns 2048. The scan ends at the first
     * match.
     */
    private boolean isBackedUp(MediaItem file, ArrayList<RecordItem> records) {
        for (RecordItem item : records) {
            long ctime = item.getTime();
            if (file.getFileSize() == ctime) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each handler returns at once if the activity is finishing, so no view is touched after
     * finish.
     */
    public HttpCallback syncCallback = new HttpCallback() {

        @Override
        public void onFinish() {
            if (isFinishing()) {
                return;
            }
            // Clears loading, stops the spinner and turns the refresh layout off again, whatever
            // the outcome.
            loading = false;
            refreshLayout.setRefreshing(false);
            refreshLayout.setEnabled(false);
        }

        @Override
        public void onSuccess(String content) {
            if (isFinishing()) {
                return;
            }
            if (content == null) {
                return;
            }
            // 缓存请求结果
            AppCachePrefs.setCloudPicListCacheData(content);

            // The raw response is cached before parsing, so the next showPics and syncFromServer
            // read it. The filter hint appears only when the parsed records are non-empty.
            RecordGroup result = ResponseParser.parsePicAlbumResult(content);
            // 刷新列表显示
            applySyncResult(result);
            // 提示用户刷新
            if (result != null && result.getRecords() != null) {
                if (result.getRecords().size() > 0) {
                    showHintAnimation();
                }
            }
        }

        @Override
        public void onFailure(String reason) {
            if (isFinishing()) {
                return;
            }
            // Failure only shows the reason; onFinish still resets the loading state.
            ToastUtil.show(activity, reason);
        }
    };

    private void showHintAnimation() {
        // initViews hides showText, so this call is what first makes the filter menu reachable.
        // The fade runs for 400 ms.
        showText.setVisibility(View.VISIBLE);
        ViewAnimUtil.animateVisibility(showText, View.VISIBLE, 400L);
    }

    /**
     * 从服务器拉取该类数据
     */
    private void syncFromServer() {
        // Cached data with a zero code lets the request run without a spinner. A cached non-zero
        // code, or no cache at all, shows the spinner. loading is set in every case.
        String content = AppCachePrefs.getCloudPicListCacheData();
        if (content != null && content.length() > 0) {
            KeyValue result = ResponseParser.parsePicAlbumResult(content);
            if (result != null && result.getCode() != 0) {
                // 显示"正在刷新数据"
                refreshLayout.setEnabled(true);
                refreshLayout.setRefreshing(true);
            }
        } else {
            // 显示"正在刷新数据"
            refreshLayout.setEnabled(true);
            refreshLayout.setRefreshing(true);
        }
        // 开始同步
        loading = true;
        // The account request body is posted as JSON to the picture sync URL, and syncCallback
        // handles the reply.
        String body = RequestBuilder.buildAccountRequest();
        String url = ApiUrls.getPicSyncUrl();

        HttpHelper.postJson(activity, url, body, syncCallback);
    }


}
