/*
 * Shows the user's cloud-stored audio files as a paged list, lets them check rows to download or
 * delete, and starts adding new audio through a file chooser and an upload screen. The list is
 * first drawn from a cached server response, then from a POST to the audio list URL; later pages
 * are requested by sending the remote name of the last loaded row as the cursor. Each server entry
 * becomes a WallpaperItem whose height field carries a download state, which the DownloadManager
 * listener keeps current by matching task URLs against item titles. Select mode is tracked by the
 * visibility of the batch bar and two per-item flags: selected marks that a row shows a checkbox,
 * selectable marks that it is checked. Deleting and downloading act on checked rows and then leave
 * select mode.
 */
package com.ralretor.backup.ui.activity.cloud.audio;

import app.dialog.ActionPopupMenu;
import app.dialog.LoadingDialog;
import app.dialog.TipDialog;

import dialog.ConfirmDialog;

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

import app.cache.AppCachePrefs;

import com.ralretor.CustomApp;
import com.ralretor.backup.model.service.download.DownloadTaskBean;
import com.ralretor.backup.model.service.download.FileDownloadService;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.activity.cloud.acc.CloudSettingActivity;
import com.ralretor.backup.ui.activity.filechoose.FileChooseActivity;
import com.ralretor.backup.ui.activity.upload.FileUploadActivity;
import com.ralretor.ui.activity.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import app.util.FileTypeUtil;
import app.util.NetworkUtils;
import app.util.PermissionUtil;

import app.wallpaper.model.WallpaperItem;

import app.model4.TimedLabel;

import app.audio.AudioDetail;
import app.audio.AudioPageResult;
import app.audio.AudioLenResult;

import app.audio.AudioListUtil;

import app.download.DownloadManager;
import app.download.TaskListUtils;

import com.liulishuo.filedownloader.BaseDownloadTask;

import app.parse.RequestBuilder;
import app.parse.HttpHelper;
import app.parse.ResponseParser;

import callback.HttpCallback;

import app.cloudaudio.CloudAudioAdapter;

import session.UserSession;
import toast.ToastUtil;
import snackbar.SnackbarHelper;
import permission.PermissionHelper;
import state.UpdateState;
import api.ApiUrls;

public class CloudAudioListActivity extends BaseGestureActivity {

    public TextView tv_title;
    public SwipeRefreshLayout srl_loading;
    public ImageButton ib_back;
    public ImageButton ib_add;
    public CloudAudioListActivity context;
    public RecyclerView rv_audio;
    /**
     * Rows backing the adapter. A first page replaces this list and later pages append to it, so
     * it stays null until some page with entries arrives.
     */
    public ArrayList<WallpaperItem> audios;
    public CloudAudioAdapter adapter;
    public ImageView iv_empty;
    public TextView tv_empty;
    public LinearLayoutManager layoutManager;
    public RelativeLayout rl_sel;
    public TextView tv_sel_title;
    public Button btn_sel;
    public ImageButton ib_close;

    /**
     * Set once a page signals the end. Only refreshList clears it, and the scroll listener checks
     * it together with loadingMore before asking for another page.
     */
    public boolean noMoreData = false;
    /**
     * True while a next-page request is in flight and reset in that request's onFinish, so the
     * scroll listener starts at most one next-page request at a time.
     */
    public boolean loadingMore = false;
    /**
     * Local folder under external storage where downloads land. The row state 1 check and the
     * skip-if-present test in downloadSelected both look for the file here.
     */
    public String audioDir;
    /**
     * Prefix joined with each entry's remote name to form the download URL, which is stored as the
     * item title.
     */
    public String fileServerDownloadAddr;
    /**
     * Guards the one-time registration of downloadListener after the first successful list
     * response; onDestroy removes the listener.
     */
    public boolean refreshPending = false;
    /**
     * Request codes told apart in onActivityResult: summary screen, file chooser and upload
     * screen.
     */
    public final int REQ_CODE_AUDIO_SUMMARY = 10001;
    public final int REQ_CODE_SEL_FILE = 10002;
    public final int REQ_CODE_UPLOAD_FILE = 10003;
    public RelativeLayout rl_batch;
    public Button btn_del;
    public Button btn_down;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initViews has to run before initData, because initData may render cached rows into the
        // views that bindViews looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_audio_list);
        context = this;
        initViews();
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the listener stops download callbacks from touching this screen's list and
        // adapter after the screen is destroyed.
        DownloadManager.getInstance().removeListener(downloadListener);
    }

    @Override
    public void onSwipeBack() {
        // A swipe-back gesture takes the same path as the Back key, so it closes select mode
        // before it closes the screen.
        handleBack();
    }

    /**
     * Back is consumed, and it leaves select mode before it closes the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A held Menu key produces repeat events. These are swallowed, while the first press still
        // goes through.
        if (event.getRepeatCount() > 0 && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    private void handleBack() {
        // Select mode is detected through the top select bar. Leaving it also resets every row's
        // flags.
        if (rl_sel.getVisibility() == View.VISIBLE) {
            hideSelectBar();
            clearSelection();
        } else {
            finish();
        }
    }

    private void initViews() {
        toolbarHelper.titleBar(R.id.toolbar).init();

        bindViews();
        setListeners();

        // Pull-to-refresh stays disabled until the first list request finishes; onFinish then
        // turns it on.
        srl_loading.setEnabled(false);
        srl_loading.setColorSchemeResources(R.color.blue);

        layoutManager = new LinearLayoutManager(this);
        rv_audio.setLayoutManager(layoutManager);

        // The ripple background is applied only on API 21 and later, where ripple drawables exist.
        if (CustomApp.getInstance().getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            btn_down.setBackgroundResource(R.drawable.ripple_bg);
            btn_del.setBackgroundResource(R.drawable.ripple_bg);
        }

        hideSelectBar();
    }

    private void initData() {
        Intent intent = getIntent();
        audioDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "通讯备份" + File.separator + "音频";
        fileServerDownloadAddr = AppCachePrefs.getFileServerDownloadAddr();
        String cacheData = AppCachePrefs.getCloudAudioCacheData();
        // A cached response from an earlier successful load is drawn at once as a first page, and
        // refreshList then replaces it with fresh data.
        if (cacheData != null && cacheData.length() > 0) {
            AudioPageResult audioPageResult = ResponseParser.parseAudioPageResult(cacheData);
            onListLoaded(audioPageResult, null);
        }
        refreshList();
    }

    private void bindViews() {
        tv_title = (TextView) findViewById(R.id.tv_title);
        ib_back = (ImageButton) findViewById(R.id.ib_back);
        ib_add = (ImageButton) findViewById(R.id.ib_add);
        rv_audio = (RecyclerView) findViewById(R.id.rv_audio);
        srl_loading = (SwipeRefreshLayout) findViewById(R.id.srl_loading);
        iv_empty = (ImageView) findViewById(R.id.iv_empty);
        tv_empty = (TextView) findViewById(R.id.tv_empty);
        rl_sel = (RelativeLayout) findViewById(R.id.rl_sel);
        tv_sel_title = (TextView) findViewById(R.id.tv_sel_title);
        btn_sel = (Button) findViewById(R.id.btn_sel);
        ib_close = (ImageButton) findViewById(R.id.ib_close);
        rl_batch = (RelativeLayout) findViewById(R.id.rl_batch);
        btn_del = (Button) findViewById(R.id.btn_del);
        btn_down = (Button) findViewById(R.id.btn_down);
    }

    private void setListeners() {
        ib_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBack();
            }
        });

        ib_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding audio needs a logged-in session and no refresh in progress.
                if (!UserSession.getInstance().isLoggedIn()) {
                    TipDialog.getInstance(context).show(getResources().getString(R.string.out_time_tip));
                    return;
                }

                if (srl_loading.isRefreshing()) {
                    ToastUtil.show(context, "数据加载中，请稍后");
                    return;
                }

                showAddMenu();
            }
        });

        ib_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSelectBar();
                clearSelection();
            }
        });

        btn_sel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button text records which action comes next: "全选" checks every row and "取消"
                // unchecks them. updateSelectionTitle also sets this text from the checked count.
                if (btn_sel.getText().toString().equals("全选")) {
                    selectAll();
                    btn_sel.setText("取消");
                } else if (btn_sel.getText().toString().equals("取消")) {
                    deselectAll();
                    btn_sel.setText("全选");
                }
            }
        });

        btn_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int amount = getSelectedItemAmount();
                if (amount == 0) {
                    ToastUtil.show(context, "没有音频被选中");
                    return;
                }

                // Deletion is refused if any loaded row, checked or not, has its download URL
                // registered as a task in DownloadManager.
                for (WallpaperItem image : audios) {
                    String filePath = image.getTitle();
                    if (DownloadManager.getInstance().containsTask(filePath)) {
                        ToastUtil.showById(context, R.string.file_can_not_delete);
                        return;
                    }
                }

                showDeleteConfirmDialog();
            }
        });

        btn_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On API 23 and later, storage permission is requested first; the click ends there
                // and has to be repeated once permission is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!PermissionHelper.hasPermission(context, PermissionUtil.STORAGE_PERMISSIONS)) {
                        String msg = "该功能正常运行需要获取存储卡读写权限";
                        PermissionHelper.requestPermission(context, msg, 10002, PermissionUtil.STORAGE_PERMISSIONS);
                        return;
                    }
                }

                if (!UserSession.getInstance().isLoggedIn()) {
                    TipDialog.getInstance(context).show(getResources().getString(R.string.out_time_tip));
                    return;
                }

                int amount = getSelectedItemAmount();
                if (amount == 0) {
                    ToastUtil.show(context, "没有音频被选中");
                    return;
                }

                // Downloads start at once on Wi-Fi, or when mobile downloads were allowed earlier
                // through the shared UpdateState flag; otherwise a confirm dialog asks first.
                if (NetworkUtils.isWifiConnected(context)) {
                    downloadSelected();
                } else if (UpdateState.mobileDownloadAllowed) {
                    downloadSelected();
                } else {
                    showMobileDownloadTip();
                }
            }
        });

        rv_audio.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public int lastVisibleItem;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (adapter == null) {
                    return;
                }

                // Paging fires when scrolling stops with the last row visible. Example: with 20
                // rows, findLastVisibleItemPosition returns 19, and 19 + 1 == 20, so loadNextPage
                // runs unless the end was reached or a page is already loading.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == adapter.getItemCount()) {
                    if (!noMoreData && !loadingMore) {
                        loadNextPage();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The last visible position is sampled on every scroll, so the idle check above
                // sees the final value.
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            }
        });

        srl_loading.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }
        });
    }

    /**
     * Requests the page after the last loaded row, using that row's remote name (imageUrl) as the
     * cursor. A null or empty list sends nothing and leaves loadingMore false.
     */
    private void loadNextPage() {
        if (audios == null) {
            return;
        }

        int size = audios.size();
        if (size == 0) {
            return;
        }

        loadingMore = true;
        WallpaperItem wallpaper = audios.get(size - 1);
        String oldestFile = wallpaper.getImageUrl();
        loadAudioList(oldestFile);
    }

    /**
     * Reloads from the first page. The null cursor makes onListLoaded rebuild the list, and
     * noMoreData is cleared so paging can resume.
     */
    private void refreshList() {
        this.noMoreData = false;
        srl_loading.setRefreshing(true);
        loadAudioList(null);
    }

    /**
     * Posts the cursor to the audio list endpoint, where a null oldestName means a first-page
     * request. Callbacks that arrive after the activity starts finishing are ignored.
     */
    private void loadAudioList(final String oldestName) {
        String params = RequestBuilder.buildOldestFileRequest(oldestName);
        String url = ApiUrls.getAudioListUrl();
        HttpHelper.postJson(context, url, params, new HttpCallback() {
            @Override
            public void onSuccess(String body) {
                if (isFinishing()) {
                    return;
                }

                if (body == null) {
                    return;
                }

                AudioPageResult audioPageResult = ResponseParser.parseAudioPageResult(body);
                int code = audioPageResult.getCode().intValue();
                if (code == 0) {
                    // Each successful body replaces the cached copy that initData replays on the
                    // next launch.
                    AppCachePrefs.setCloudAudioCacheData(body);
                    onListLoaded(audioPageResult, oldestName);
                    // The download listener is attached here once, after rows exist for its
                    // callbacks to update.
                    if (!refreshPending) {
                        DownloadManager.getInstance().addListener(downloadListener);
                        refreshPending = true;
                    }
                } else {
                    ToastUtil.show(context, "" + audioPageResult.getMessage());
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                if (isFinishing()) {
                    return;
                }

                ToastUtil.show(context, errorMsg);
            }

            @Override
            public void onFinish() {
                if (isFinishing()) {
                    return;
                }

                // onFinish ends the request's busy state. A first-page request stops the spinner
                // and enables pull-to-refresh; a next-page request clears loadingMore so scrolling
                // can ask again.
                if (oldestName == null) {
                    srl_loading.setRefreshing(false);
                    srl_loading.setEnabled(true);
                } else {
                    loadingMore = false;
                }
            }
        });
    }

    /**
     * Turns one parsed page into rows. timestamp is the cursor the page was requested with, and
     * null marks a first page.
     */
    private void onListLoaded(AudioPageResult result, String timestamp) {
        ArrayList<AudioDetail> fileDetails = result.getAudioList();
        int totalCount = result.getTotalCount();
        // An empty first page shows the empty view and keeps the old rows. An empty later page
        // marks the end of the data instead.
        if (timestamp == null) {
            if (fileDetails == null) {
                showEmptyView();
                return;
            } else if (fileDetails.size() == 0) {
                showEmptyView();
                return;
            }
        } else {
            if (fileDetails == null) {
                adapter.setLoadComplete(true);
                noMoreData = true;
                return;
            } else if (fileDetails.size() == 0) {
                adapter.setLoadComplete(true);
                noMoreData = true;
                return;
            }
        }

        showList();
        // Select mode is read before the rebuild so that a later page can keep the user's checks.
        boolean inSelMode = rl_batch.getVisibility() == View.VISIBLE;

        ArrayList<String> selImageList = null;
        // A first page starts a new row list and drops select mode. A later page in select mode
        // snapshots the checked rows' remote names so it can restore them on the appended rows.
        if (timestamp == null) {
            audios = new ArrayList<>();
            hideSelectBar();
            inSelMode = false;
        } else if (inSelMode) {
            selImageList = getSelectedPaths();
        }

        for (AudioDetail fileDetail : fileDetails) {
            String filePath = fileServerDownloadAddr + fileDetail.getRemoteName();
            long fileSize = fileDetail.getSize();
            String imageName = fileDetail.getFileName();
            String localAudioName = fileDetail.getAudioPath();
            String syncTime = fileDetail.getWeek();
            String isCollect = fileDetail.getDate();

            // Row fields are filled as follows: week takes the file name, imageUrl the remote
            // name, thumbnailUrl the local file name, date the entry's date string, timestamp
            // getSize(), title the full download URL, and size getFileLength().
            WallpaperItem a = new WallpaperItem();
            a.setWeek(imageName);
            a.setImageUrl(localAudioName);
            a.setThumbnailUrl(syncTime);
            a.setDate(isCollect);
            a.setTimestamp(fileSize);
            a.setTitle(filePath);
            // Download state is kept in height: 1 when the file already exists in audioDir, 3 when
            // its URL waits in the download queue, and 0 otherwise. The listener later sets 2
            // while a download runs and 4 on error.
            File imgFile = new File(audioDir, syncTime);
            if (imgFile.exists()) {
                a.setHeight(1);
            } else {
                if (isInDownloadQueue(filePath)) {
                    a.setHeight(3);
                } else {
                    a.setHeight(0);
                }
            }

            a.setSize(fileDetail.getFileLength());

            // In select mode each new row shows a checkbox, and it is checked only if its remote
            // name was in the snapshot.
            if (inSelMode) {
                a.setSelected(true);
                if (selImageList != null && selImageList.size() > 0) {
                    if (selImageList.contains(localAudioName)) {
                        a.setSelectable(true);
                    } else {
                        a.setSelectable(false);
                    }
                } else {
                    a.setSelectable(false);
                }
            }

            audios.add(a);
        }

        // A first page creates a new adapter over the new list; later pages only notify the
        // existing adapter.
        if (timestamp == null) {
            adapter = new CloudAudioAdapter(CloudAudioListActivity.this, audios);
            // When the page holds fewer entries than totalCount, paging is turned off. Example: 20
            // entries with totalCount 35 sets noMoreData, while 20 entries with totalCount 20
            // leaves paging on.
            if (fileDetails.size() < totalCount) {
                adapter.setLoadComplete(true);
                noMoreData = true;
            }
            rv_audio.setAdapter(adapter);
            rv_audio.setItemAnimator(null);
            if (inSelMode) {
                hideSelectBar();
            }
        } else {
            if (fileDetails.size() < totalCount) {
                adapter.setLoadComplete(true);
                noMoreData = true;
            }
            adapter.notifyDataSetChanged();

            // The count shown is the size of the snapshot taken before the page was appended.
            int selAmount = 0;
            if (selImageList != null && selImageList.size() > 0) {
                selAmount = selImageList.size();
            }

            if (inSelMode) {
                updateSelectionTitle(selAmount);
            }
        }
    }

    /**
     * Maps download callbacks to row states by finding the row whose title equals the task URL.
     * Callbacks for URLs that are not in the list change nothing.
     */
    public DownloadManager.Listener downloadListener = new DownloadManager.Listener() {
        @Override
        public void onCompleted(BaseDownloadTask task) {

            String taskName = task.getUrl();
            int index = indexOfUrl(taskName);
            if (index >= 0) {
                WallpaperItem a = audios.get(index);
                a.setHeight(1);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onStarted(BaseDownloadTask task) {
            String taskName = task.getUrl();
            int index = indexOfUrl(taskName);
            if (index >= 0) {
                WallpaperItem a = audios.get(index);
                a.setHeight(2);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onError(BaseDownloadTask task, Throwable error) {
            String taskName = task.getUrl();
            int index = indexOfUrl(taskName);
            if (index >= 0) {
                WallpaperItem a = audios.get(index);
                a.setHeight(4);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onProgress(BaseDownloadTask task, int bytesWritten, int totalSize) {
            String taskName = task.getUrl();
            int index = indexOfUrl(taskName);
            if (index >= 0) {
                WallpaperItem a = audios.get(index);
                // Progress fires repeatedly, so the adapter is refreshed only when the row first
                // switches to state 2.
                if (a.getHeight() != 2) {
                    a.setHeight(2);
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onPending(BaseDownloadTask task, int bytesWritten, int totalSize) {

            String taskName = task.getUrl();
            int index = indexOfUrl(taskName);
            if (index >= 0) {
                WallpaperItem a = audios.get(index);
                a.setHeight(3);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onRemoved(BaseDownloadTask task) {
            String taskName = task.getUrl();
            int index = indexOfUrl(taskName);
            if (index >= 0) {
                WallpaperItem a = audios.get(index);
                // A removed task returns the row to the not-downloaded state 0.
                a.setHeight(0);
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Linear search for the first row whose title equals the URL. It returns -1 for a null URL, a
     * null list or no match.
     */
    private int indexOfUrl(String imageUrl) {
        if (imageUrl == null) {
            return -1;
        }

        if (audios == null) {
            return -1;
        }

        for (int i = 0; i < audios.size(); i++) {
            WallpaperItem a = audios.get(i);
            if (imageUrl.equals(a.getTitle())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Sums the byte length of each path that is an existing regular file. Missing files and
     * directories add nothing, and a null or empty list gives 0.
     */
    private long getFilesLength(ArrayList<String> filePaths) {
        long totalLength = 0L;
        if (filePaths != null && filePaths.size() > 0) {
            for (String filePath : filePaths) {
                File file = new File(filePath);
                if (file.exists() && file.isFile()) {
                    totalLength += file.length();
                }
            }
        }

        return totalLength;
    }

    /**
     * Adds four values held on the CustomApp instance.
     */
    private long getUsedSpace() {
        return CustomApp.getInstance().getEndTime() + CustomApp.getInstance().getLastSyncTime()
                + CustomApp.getInstance().getTotalSize() + CustomApp.getInstance().getTimestamp();
    }

    /**
     * On confirm, opens CloudSettingActivity with the is_expend_capacity extra set to true.
     */
    private void showExpandCapacityDialog() {
        String msg = getResources().getString(R.string.expand_capacity);
        int themeId = R.style.dialog;
        new ConfirmDialog(context, themeId, msg, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                Intent intent = new Intent(context, CloudSettingActivity.class);
                intent.putExtra("is_expend_capacity", true);
                startActivity(intent);
            }
        })
                .setTitle("提示")
                .setConfirmText("扩容")
                .show();
    }

    private void showEmptyView() {
        rv_audio.setVisibility(View.GONE);
        tv_empty.setVisibility(View.VISIBLE);
        iv_empty.setVisibility(View.VISIBLE);
    }

    private void showList() {
        rv_audio.setVisibility(View.VISIBLE);
        tv_empty.setVisibility(View.GONE);
        iv_empty.setVisibility(View.GONE);
    }

    /**
     * Confirming starts the download and sets the shared UpdateState flag, so later downloads on
     * mobile data skip this dialog.
     */
    private void showMobileDownloadTip() {
        String msg = getResources().getString(R.string.mobile_net_download_tip);
        int themeId = R.style.dialog;
        new ConfirmDialog(context, themeId, msg, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                downloadSelected();
                UpdateState.mobileDownloadAllowed = true;
            }
        })
                .setTitle("网络提醒")
                .setConfirmText("下载")
                .show();
    }

    /**
     * Single-entry popup anchored to the add button; position 0 opens the file chooser.
     */
    private void showAddMenu() {
        final ArrayList<String> titles = new ArrayList<>();
        titles.add("添加音频");
        final ActionPopupMenu popupMenu = new ActionPopupMenu(context, titles);
        popupMenu.show(ib_add);
        popupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                popupMenu.dismiss();
                if (i == 0) {
                    openFileChooser();
                }
            }
        });
    }

    /**
     * Opens a multi-select chooser limited to audio extensions. Before that, the current rows'
     * local names and sizes are passed through CustomApp.setCacheItems as TimedLabel pairs; with
     * no rows that call is skipped, so whatever was stored before stays.
     */
    private void openFileChooser() {
        Intent intent = new Intent(context, FileChooseActivity.class);
        intent.putExtra("file_type", FileTypeUtil.AUDIO_EXTENSIONS);
        intent.putExtra("is_mul_choose", true);

        if (audios != null && audios.size() > 0) {
            ArrayList<TimedLabel> pairs = new ArrayList<>();
            for (WallpaperItem a : audios) {
                String name = a.getThumbnailUrl();
                long size = a.getSize();
                TimedLabel p = new TimedLabel();
                p.setLabel(name);
                p.setTimestamp(size);
                pairs.add(p);
            }
            CustomApp.getInstance().setCacheItems(pairs);
        }

        startActivityForResult(intent, REQ_CODE_SEL_FILE);
    }

    /**
     * Checks DownloadManager's waiting tasks by task name. An empty queue, or a null or empty
     * name, gives false without calling TaskListUtils.
     */
    private boolean isInDownloadQueue(String targetTaskName) {
        ArrayList<BaseDownloadTask> tasks = DownloadManager.getInstance().getWaitingTasks();
        if (tasks == null || tasks.size() <= 0) {
            return false;
        }

        if (targetTaskName == null || targetTaskName.length() <= 0) {
            return false;
        }

        return TaskListUtils.containsTaskName(tasks, targetTaskName);
    }

    /**
     * Checks every row while staying in select mode. The count passed on equals the list size, so
     * the button switches to "取消".
     */
    public void selectAll() {
        for (WallpaperItem a : audios) {
            a.setSelectable(true);
            a.setSelected(true);
        }

        adapter.notifyDataSetChanged();
        int amount = getSelectedItemAmount();
        updateSelectionTitle(amount);
    }

    /**
     * Builds one task per checked row whose file is not yet on disk, using the row's local name as
     * the output name and its title as the URL.
     */
    private void downloadSelected() {
        ArrayList<DownloadTaskBean> tasks = new ArrayList<>();
        for (WallpaperItem a : audios) {
            if (a.isSelected() && a.isSelectable()) {
                String localFileName = a.getThumbnailUrl();
                String url = a.getTitle();
                File file = new File(audioDir, localFileName);
                // Rows whose local name resolves outside audioDir are skipped. Example: a name of
                // "../x.mp3" canonicalizes into the parent folder and fails the prefix test.
                if (!isInsideAudioDir(file)) {
                    continue;
                }
                if (!file.exists()) {
                    DownloadTaskBean t = new DownloadTaskBean();
                    t.setFileType(5);
                    t.setOutputFileName(localFileName);
                    t.setUrl(url);
                    tasks.add(t);
                }
            }
        }

        // Select mode ends even when nothing gets queued.
        clearSelection();
        hideSelectBar();

        // An empty task list means every checked file already exists locally or was skipped by the
        // folder test.
        if (tasks.size() == 0) {
            ToastUtil.show(context, "音频已下载");
            return;
        }

        startDownloadService(tasks);
    }

    /**
     * Compares canonical paths. The trailing separator stops a sibling folder whose name merely
     * starts with the audio folder's name from matching, and audioDir itself does not match
     * either. An IOException while resolving counts as outside.
     */
    private boolean isInsideAudioDir(File file) {
        try {
            String base = new File(audioDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Unchecks every row but keeps the checkboxes shown, so select mode stays on with a count of
     * 0.
     */
    public void deselectAll() {
        for (WallpaperItem a : audios) {
            a.setSelectable(false);
            a.setSelected(true);
        }

        adapter.notifyDataSetChanged();
        int amount = getSelectedItemAmount();
        context.updateSelectionTitle(amount);
    }

    /**
     * Returns each row to the state used outside select mode, with selected false and selectable
     * true.
     */
    private void clearSelection() {
        for (WallpaperItem a : audios) {
            a.setSelectable(true);
            a.setSelected(false);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * A long press toggles select mode. Inside it, the bar hides and the rows return to normal;
     * outside it, every row gets an unchecked checkbox except the pressed one, which starts
     * checked with a count of 1.
     */
    private void enterSelectMode(int pos) {
        boolean inSelMode = rl_batch.getVisibility() == View.VISIBLE;
        if (inSelMode) {
            hideSelectBar();

            for (WallpaperItem a : audios) {
                a.setSelectable(true);
                a.setSelected(false);
            }
        } else {
            showSelectBar();

            for (WallpaperItem a : audios) {
                a.setSelectable(false);
                a.setSelected(true);
            }

            audios.get(pos).setSelectable(true);
            updateSelectionTitle(1);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Flips the checked flag of one row, then refreshes the count and the select-all button.
     */
    private void toggleItem(int pos) {
        if (audios.get(pos).isSelectable()) {
            audios.get(pos).setSelectable(false);
        } else {
            audios.get(pos).setSelectable(true);
        }

        adapter.notifyDataSetChanged();
        int amount = getSelectedItemAmount();
        updateSelectionTitle(amount);
    }

    /**
     * Example: with 5 rows and amount 5, the button reads "取消" and the title reads "选中 5 个"; with
     * amount 3, the button reads "全选".
     */
    private void updateSelectionTitle(int amount) {
        String allText = "全选";
        if (amount == audios.size()) {
            allText = "取消";
        }
        btn_sel.setText(allText);

        String selText = "选中 " + amount + " 个";
        tv_sel_title.setText(selText);
    }

    /**
     * Shows both bars and enables the delete and download buttons in either login state.
     * enterSelectMode overwrites the title text set here with the count.
     */
    private void showSelectBar() {
        rl_sel.setVisibility(View.VISIBLE);
        rl_batch.setVisibility(View.VISIBLE);

        String allText = "全选";
        tv_sel_title.setText(allText);

        if (UserSession.getInstance().isLoggedIn()) {
            btn_del.setEnabled(true);
            btn_down.setEnabled(true);
        } else {
            btn_del.setEnabled(true);
            btn_down.setEnabled(true);
        }
    }

    private void hideSelectBar() {
        rl_sel.setVisibility(View.GONE);
        rl_batch.setVisibility(View.GONE);
    }


    /**
     * Counts rows with the checked flag. This is meaningful in select mode, where unchecked rows
     * have the flag cleared.
     */
    private int getSelectedItemAmount() {
        int amount = 0;
        for (WallpaperItem a : audios) {
            if (a.isSelectable()) {
                amount++;
            }
        }

        return amount;
    }

    /**
     * Deletion runs only after the user confirms.
     */
    private void showDeleteConfirmDialog() {
        int themeId = R.style.dialog;
        new ConfirmDialog(context, themeId, "删除选中的音频文件？", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                deleteSelected();
            }
        })
                .setTitle("提示")
                .setConfirmText("删除")
                .show();
    }

    /**
     * Sends the remote names of checked rows to the delete endpoint and keeps a loading dialog up
     * until the request ends.
     */
    private void deleteSelected() {
        final ArrayList<String> selAudios = new ArrayList<>();
        for (WallpaperItem a : audios) {
            if (a.isSelectable()) {
                String imageUrl = a.getImageUrl();
                selAudios.add(imageUrl);
            }
        }

        if (selAudios.size() == 0) {
            return;
        }

        LoadingDialog.getInstance().showWithMessage(context, "正在删除音频...", true);

        String params = RequestBuilder.buildAudioRequest(selAudios);
        String url = ApiUrls.getDeleteAudioUrl();
        HttpHelper.postJson(context, url, params, new HttpCallback() {
            @Override
            public void onSuccess(String body) {
                if (isFinishing()) {
                    return;
                }

                if (body == null) {
                    return;
                }

                AudioLenResult result = ResponseParser.parseAudioLenResult(body);
                int code = result.getCode().intValue();
                if (code == 0) {
                    // The rows are removed locally before clearSelection resets the flags, because
                    // removeSelectedItems finds them through those flags.
                    removeSelectedItems();
                    hideSelectBar();
                    clearSelection();
                    CustomApp.getInstance().setTimestamp(result.getAudioLength());
                    ToastUtil.show(context, "已删除");
                    // The deleted items are already gone from the list, so an empty list means all were deleted
                    if (audios.size() == 0) {
                        AppCachePrefs.clearCloudAudioListCacheData();
                    } else {
                        AudioListUtil.deleteAudios(selAudios);
                    }
                } else {
                    ToastUtil.show(context, "" + result.getMessage());
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                if (isFinishing()) {
                    return;
                }

                ToastUtil.show(context, errorMsg);
            }

            @Override
            public void onFinish() {
                if (isFinishing()) {
                    return;
                }

                // The loading dialog is dismissed here unless the activity is already finishing.
                LoadingDialog.getInstance().dismiss();
            }
        });
    }

    /**
     * Removes rows that are both in select mode and checked, matched by remote name, then
     * refreshes the adapter once.
     */
    private void removeSelectedItems() {
        ArrayList<String> imageNames = getSelectedPaths();
        if (imageNames == null) {
            return;
        }

        if (imageNames.size() == 0) {
            return;
        }

        for (String imageName : imageNames) {
            removeItemByUrl(imageName);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Removes only the first row whose remote name equals the given one. No match leaves the list
     * unchanged, and a null name throws NullPointerException at equals.
     */
    private void removeItemByUrl(String imageUrl) {
        int targetPos = -1;
        for (int i = 0, amount = audios.size(); i < amount; i++) {
            WallpaperItem a = audios.get(i);
            if (imageUrl.equals(a.getImageUrl())) {
                targetPos = i;
                break;
            }
        }

        if (targetPos >= 0) {
            audios.remove(targetPos);
        }
    }

    /**
     * Collects the remote names of rows that both show a checkbox and are checked. The result may
     * be empty but is never null.
     */
    private ArrayList<String> getSelectedPaths() {
        ArrayList<String> imageNames = new ArrayList<>();
        for (WallpaperItem a : audios) {
            if (a.isSelected() && a.isSelectable()) {
                imageNames.add(a.getImageUrl());
            }
        }

        return imageNames;
    }

    /**
     * Hands the task list to FileDownloadService with the cmd_add_task command.
     */
    private void startDownloadService(ArrayList<DownloadTaskBean> tasks) {
        Intent intent = new Intent(context, FileDownloadService.class);
        intent.putExtra("cmd", "cmd_add_task");
        intent.putExtra("taskList", tasks);
        context.startService(intent);
    }

    /**
     * Adapter click entry point: in select mode a tap toggles the row, otherwise it opens the
     * summary screen.
     */
    public void onItemClick(int pos) {
        if (rl_batch.getVisibility() == View.VISIBLE) {
            toggleItem(pos);
        } else {
            openAudioSummary(pos);
        }
    }

    public void onItemLongClick(int pos) {
        enterSelectMode(pos);
    }

    /**
     * Requires login. The summary screen is started for a result, so a deletion made there can
     * remove the row here.
     */
    public void openAudioSummary(int pos) {
        if (!UserSession.getInstance().isLoggedIn()) {
            String tip = getResources().getString(R.string.out_time_tip);
            TipDialog.getInstance(context).show(tip);
            return;
        }

        WallpaperItem item = audios.get(pos);
        String target = item.getTitle();
        String originalName = item.getThumbnailUrl();
        String remoteName = item.getImageUrl();
        long fileSize = item.getSize();
        String syncTime = item.getDate();
        long timestamp = item.getTimestamp();

        Intent intent = new Intent(context, AudioSummaryActivity.class);
        intent.putExtra("url", target);
        intent.putExtra("file_original_name", originalName);
        intent.putExtra("file_encode_name", remoteName);
        intent.putExtra("file_len", fileSize);
        intent.putExtra("date_time", syncTime);
        intent.putExtra("duration", timestamp);
        startActivityForResult(intent, REQ_CODE_AUDIO_SUMMARY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A summary result names the deleted file by its remote name, which removeItemByUrl
        // matches against imageUrl.
        if (requestCode == REQ_CODE_AUDIO_SUMMARY) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String audioName = data.getStringExtra("file_encode_name");
                    removeItemByUrl(audioName);
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (requestCode == REQ_CODE_SEL_FILE) {
            if (resultCode == RESULT_OK) {
                if (data == null) {
                    return;
                }

                // Chosen files go straight to the upload screen; startUploadActivity drops a null
                // or empty list.
                ArrayList<String> paths = data.getStringArrayListExtra("file_path_list");
                startUploadActivity(paths);
            }
        } else if (requestCode == REQ_CODE_UPLOAD_FILE) {
            if (resultCode == RESULT_OK) {
                ArrayList<String> uploadedList = data.getStringArrayListExtra("file_path_list");
                // After an upload the select-all text is reset, and a non-empty uploaded list
                // triggers a full refresh and a snackbar.
                btn_sel.setText("全选");
                if (uploadedList != null && uploadedList.size() > 0) {
                    refreshList();
                    View targetView = ib_back;
                    String msg = getResources().getString(R.string.asynced_to_cloud_server);
                    SnackbarHelper.show(context, targetView, msg);
                }
            }
        }
    }

    /**
     * Starts the upload screen for a result, so that the REQ_CODE_UPLOAD_FILE branch can refresh
     * the list afterwards.
     */
    private void startUploadActivity(ArrayList<String> filePaths) {
        if (filePaths == null) {
            return;
        }

        if (filePaths.size() == 0) {
            return;
        }

        Intent intent = new Intent(context, FileUploadActivity.class);
        intent.putExtra("file_type", 3);
        intent.putStringArrayListExtra("file_path_list", filePaths);
        startActivityForResult(intent, REQ_CODE_UPLOAD_FILE);
    }

}
