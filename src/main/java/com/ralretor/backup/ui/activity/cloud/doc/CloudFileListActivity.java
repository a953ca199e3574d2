/*
 * Shows the cloud document tree one folder at a time and runs the actions taken on it. Each server
 * response lands in one of the apply methods: the directory listing, a delete, a move or copy
 * result, a summary result or a new folder. The apply method stores the folder path list and the
 * per-folder JSON, rebuilds baseEntries and calls loadDir, which turns the current folder into
 * rows for FileListAdapter. A long press switches to a selection mode, and the checked rows feed
 * delete, download, move and copy. A DownloadManager listener, added once after a listing is
 * applied and removed in onDestroy, updates row states as tasks change.
 */
package com.ralretor.backup.ui.activity.cloud.doc;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import adapter.FileListAdapter;
import app.cache.AppCachePrefs;
import callback.HttpCallback;
import dialog.ConfirmDialog;
import app.download.DownloadManager;
import app.download.TaskListUtils;
import com.liulishuo.filedownloader.BaseDownloadTask;
import app.settings.ViewSettings;
import app.model4.TimedLabel;
import loader.FileListLoader;
import app.model.BaseEntry;
import app.model.ContentHolder;
import app.model.ExtendedEntry;
import app.model.JsonPayload;
import app.model.LabeledItem;
import app.model.SingleItemHolder;
import app.model.TimedEntry;
import app.parse.HttpHelper;
import app.parse.RequestBuilder;
import app.parse.ResponseParser;
import snackbar.SnackbarHelper;
import permission.PermissionHelper;
import session.UserSession;
import app.contact.ListSorter;
import state.UpdateState;
import toast.ToastUtil;
import app.upload.UploadResponses;
import api.ApiUrls;
import app.util.FileTypeUtil;
import app.util.NetworkUtils;
import app.util.PermissionUtil;
import app.dialog.ActionPopupMenu;
import app.dialog.LoadingDialog;
import app.dialog.TipDialog;

import com.ralretor.CustomApp;
import com.ralretor.backup.model.service.download.DownloadTaskBean;
import com.ralretor.backup.model.service.download.FileDownloadService;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.activity.cloud.acc.CloudSettingActivity;
import com.ralretor.backup.ui.activity.filechoose.FileChooseActivity;
import com.ralretor.backup.ui.activity.filenamesetting.InputFileNameActivity;
import com.ralretor.backup.ui.activity.upload.FileUploadActivity;
import com.ralretor.ui.activity.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云文档列表，显示云上的目录与文件
 */
public class CloudFileListActivity extends BaseGestureActivity {

    //请求参数
    // 创建文件夹
    public final int REQUEST_NEW_FOLDER = 10001;
    // 文档简介页面
    public final int REQUEST_DOC_SUMMARY = 10002;
    // 选择移动到的目标文件夹
    public final int REQUEST_MOVE = 10003;
    // 选择待上传的本地文件
    public final int REQUEST_FILE_CHOOSE = 10004;
    // 上传本地文件到云上的文档目录
    public final int REQUEST_UPLOAD = 10005;

    /**
     * Holds this activity so anonymous listeners and callbacks can pass it as a Context. It is
     * assigned in onCreate before initData, which passes it straight into the first network
     * request.
     */
    public CloudFileListActivity activity;
    //返回
    public ImageButton backButton;
    // 添加
    public ImageButton addButton;
    // 刷新
    public SwipeRefreshLayout refreshLayout;
    // 空布局
    public ImageView emptyIcon;
    public TextView emptyText;
    // 文档列表内容
    public ListView listView;
    // 是否已注册下载监听
    public boolean listenerRegistered = false;

    // 云文档列表视图
    public FileListAdapter adapter;
    /**
     * Rows of the folder now on screen, rebuilt by every loadDir call. Position 0 is a back row in
     * subfolders; folders have getPosition 1, documents 2 and the back row 0. Selection, download,
     * delete and the download listener all scan this list.
     */
    public ArrayList<ViewSettings> items;
    /**
     * Maps a folder path to {firstVisible, scrollTop}. loadDir saves the folder being left and
     * restores the folder being entered, and handleBack drops the entry of the folder it leaves.
     */
    public HashMap<String, int[]> scrollStates;
    // 位置信息
    public int scrollTop;
    /**
     * firstVisible is only updated when scrolling stops, while scrollTop changes on every
     * scroll-state change. Both are saved together by loadDir.
     */
    public int firstVisible;

    //当前文件夹
    public TextView dirText;
    // 当前访问的路径
    public String currentDir = "dj_doc_root";

    //选中操作栏
    public RelativeLayout selectBar;
    public ImageButton closeButton;
    public TextView selectTitle;
    public Button selectAllButton;
    public RelativeLayout batchBar;
    public Button deleteButton;
    public Button downloadButton;
    public Button moveButton;
    public Button copyButton;

    // 目录路径列表，用于文件移动和复制
    public ArrayList<String> filePaths;
    // 本地文档保存目录
    public String localBackupDir;
    // 云盘根目录，用于组织文档路径
    public String cloudRoot;
    // 文档下载链接地址
    public String downloadAddr;

    // 后台返回的数据
    public JSONObject dirJson;
    /**
     * Every document entry from every folder path in filePaths, not just the current folder. It is
     * rebuilt by parseDirEntries and used for the empty check and for the name and size cache
     * passed to the file chooser.
     */
    public ArrayList<BaseEntry> baseEntries;

    /**
     * findViews must run before bindListeners and the styling below, since they all use the
     * looked-up views.
     */
    private void initUi() {

        toolbarHelper.titleBar(R.id.toolbar).init();

        findViews();
        bindListeners();

        // Pull-to-refresh starts disabled. loadDir and refreshCallback.onFinish turn it on only
        // while the root folder is shown.
        refreshLayout.setEnabled(false);
        refreshLayout.setColorSchemeResources(R.color.blue);

        // Ripple backgrounds are applied only from Lollipop up. Older versions keep the layout's
        // own backgrounds.
        if (CustomApp.getInstance().getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            listView.setSelector(R.drawable.ripple_bg_white);
            deleteButton.setBackgroundResource(R.drawable.ripple_bg);
            downloadButton.setBackgroundResource(R.drawable.ripple_bg);
            moveButton.setBackgroundResource(R.drawable.ripple_bg);
            copyButton.setBackgroundResource(R.drawable.ripple_bg);
        }

        // The screen opens in browse mode, with both the selection title bar and the batch action
        // bar hidden.
        hideSelectionBar();
    }

    private void findViews() {
        backButton = (ImageButton) findViewById(R.id.ib_back);
        addButton = (ImageButton) findViewById(R.id.ib_add);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_loading);
        emptyIcon = (ImageView) findViewById(R.id.iv_empty);
        emptyText = (TextView) findViewById(R.id.tv_empty);
        listView = (ListView) findViewById(R.id.lv_files);
        dirText = (TextView) findViewById(R.id.tv_dir);
        selectBar = (RelativeLayout) findViewById(R.id.rl_sel);
        closeButton = (ImageButton) findViewById(R.id.ib_close);
        selectTitle = (TextView) findViewById(R.id.tv_sel_title);
        selectAllButton = (Button) findViewById(R.id.btn_sel);
        batchBar = (RelativeLayout) findViewById(R.id.rl_batch);
        deleteButton = (Button) findViewById(R.id.btn_del);
        downloadButton = (Button) findViewById(R.id.btn_down);
        moveButton = (Button) findViewById(R.id.btn_move);
        copyButton = (Button) findViewById(R.id.btn_copy);
    }

    // ---------------------------------------------------------------------------------------------
    // 注册下载监听
    // ---------------------------------------------------------------------------------------------
    // 根据下载事件更新列表中对应文档的状态
    public DownloadManager.Listener downloadListener = new DownloadManager.Listener() {
        // Events only touch rows of the folder on screen. loadDir rebuilds items for each folder,
        // so a task for a file elsewhere finds no row and is ignored. Completed sets mode 1, started
        // and progress set 2, pending 3, removed 0 and failed 4.
        @Override
        public void onCompleted(BaseDownloadTask task) {
            // The task URL is the match key. indexOfItem rebuilds downloadAddr + cloudRoot +
            // encodeName for each row, which is the same form downloadSelected gives the service.
            String taskName = task.getUrl();
            int index = indexOfItem(taskName);
            if (index >= 0) {
                items.get(index).setMode(1);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onStarted(BaseDownloadTask task) {
            String taskName = task.getUrl();
            int index = indexOfItem(taskName);
            if (index >= 0) {
                items.get(index).setMode(2);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onProgress(BaseDownloadTask task, int pos, int size) {
            String taskName = task.getUrl();
            int index = indexOfItem(taskName);
            if (index >= 0) {
                // Progress fires repeatedly, so the adapter is only notified the first time a row
                // switches to mode 2, not on every tick.
                if (items.get(index).getMode() != 2) {
                    items.get(index).setMode(2);
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onPending(BaseDownloadTask task, int pos, int size) {
            String taskName = task.getUrl();
            int index = indexOfItem(taskName);
            if (index >= 0) {
                items.get(index).setMode(3);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onRemoved(BaseDownloadTask task) {
            String taskName = task.getUrl();
            int index = indexOfItem(taskName);
            if (index >= 0) {
                items.get(index).setMode(0);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onError(BaseDownloadTask task, Throwable error) {
            String taskName = task.getUrl();
            int index = indexOfItem(taskName);
            if (index >= 0) {
                items.get(index).setMode(4);
                adapter.notifyDataSetChanged();
            }
        }
    };

    // ---------------------------------------------------------------------------------------------
    // 生命周期
    // ---------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_file_list);

        // Must be set before initData, which hands it to HttpHelper for the first refresh request.
        activity = this;
        initUi();
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the one-time addListener in applyLabeledResult, so events stop reaching rows
        // after the screen is gone.
        DownloadManager.getInstance().removeListener(downloadListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results without an intent are ignored in every branch. Move and copy both return under
        // REQUEST_MOVE, so one branch serves both.
        if (requestCode == REQUEST_NEW_FOLDER) {
            if (resultCode == RESULT_OK) {
                if (null == data) {
                    return;
                }
                // InputFileNameActivity returns the typed name under the same key used to seed it
                // with an empty string.
                String fileName = data.getStringExtra("file_original_name");
                createFolder(fileName);
            }
        } else if (requestCode == REQUEST_DOC_SUMMARY) {
            if (resultCode == RESULT_OK) {
                if (null == data) {
                    return;
                }
                String json = data.getStringExtra("json_string");
                // The summary screen hands back a raw server response in the same shape as a
                // delete response. It goes through applyDocResult, which also updates the stored
                // total size.
                TimedEntry docPathResult = ResponseParser.parseDocWithLenResult(json);
                hideSelectionBar();
                applyDocResult(docPathResult);
            }
        } else if (requestCode == REQUEST_MOVE) {
            if (resultCode == RESULT_OK) {
                if (null == data) {
                    return;
                }
                String json = data.getStringExtra("json_string");
                ContentHolder docListResult = ResponseParser.parseDocListResult(json);
                hideSelectionBar();
                applyContentResult(docListResult);
            }
        } else if (requestCode == REQUEST_FILE_CHOOSE) {
            if (resultCode == RESULT_OK) {
                if (null == data) {
                    return;
                }
                // These are the local paths picked in FileChooseActivity. uploadLocalFiles checks
                // for null and empty lists, login and free space before starting the upload
                // screen.
                ArrayList<String> filePaths = data.getStringArrayListExtra("file_path_list");
                uploadLocalFiles(filePaths);
            }
        } else if (requestCode == REQUEST_UPLOAD) {
            if (resultCode == RESULT_OK) {
                if (null == data) {
                    return;
                }
                ArrayList<String> filePaths = data.getStringArrayListExtra("file_path_list");
                // The snackbar only appears when some paths came back, but the listing is
                // refreshed either way.
                if (filePaths != null && filePaths.size() > 0) {
                    String message = getResources().getString(R.string.asynced_to_cloud_server);
                    SnackbarHelper.show(activity, backButton, message);
                }
                refreshCloudDir();
            } else if (resultCode == RESULT_CANCELED) {
                if (null == data) {
                    return;
                }
                refreshCloudDir();
            }
        }
    }

    /**
     * Back is reported as handled. It goes through handleBack, so it leaves selection
     * mode or goes up a folder before finishing.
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
        // Swallows repeated MENU key events, so holding the menu key acts only on the first press.
        if (event.getRepeatCount() > 0 && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onSwipeBack() {
        // A swipe gesture takes the same route as the back key: leave selection, go up a folder,
        // or finish at the root.
        handleBack();
    }

    private void initData() {
        downloadAddr = AppCachePrefs.getFileServerDownloadAddr();
        // Documents are downloaded flat into this folder, and a document counts as downloaded when
        // a file with its title exists here. Two documents with the same title in different cloud
        // folders therefore share one local file.
        localBackupDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "通讯备份"
                + File.separator + "文档";
        scrollStates = new HashMap<String, int[]>();

        // 加载本地缓存的文档目录表，如果有，则直接显示。
        String json = AppCachePrefs.getCloudDocCacheData();
        // The cached listing is drawn first so the screen is not empty while the request runs.
        // applyLabeledResult may register the download listener on this path already, and the
        // network result later replaces the data.
        if (json != null && json.length() > 0) {
            LabeledItem docPathResult = ResponseParser.parseDocPathResult(json);
            applyLabeledResult(docPathResult, currentDir);
        }
        // 再从网络获取最新文档目录表
        refreshCloudDir();
    }

    // ---------------------------------------------------------------------------------------------
    // 绑定事件监听
    // ---------------------------------------------------------------------------------------------
    private void bindListeners() {
        // Unlike the back key, the toolbar button always finishes, even inside a subfolder or
        // during selection.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every action that talks to the server checks the login first and shows the
                // timeout tip instead of proceeding.
                if (!UserSession.getInstance().isLoggedIn()) {
                    TipDialog.getInstance(activity).setMessage(getResources().getString(R.string.out_time_tip));
                    return;
                }

                // 如果数据未加载完毕，则忽略用户的点击操作
                if (refreshLayout.isRefreshing()) {
                    // The spinner stays on from refreshCloudDir until refreshCallback.onFinish, so
                    // the add menu stays blocked for the whole request.
                    ToastUtil.show(activity, "数据加载中，请稍后");
                    return;
                }

                showAddMenu();
            }
        });

        // In selection mode a tap only toggles the row. Otherwise the row type picks the action: 1
        // opens the folder path stored on the row, 0 (the back row) goes up, and 2 opens the
        // document summary.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // 选择模式
                if (selectBar.getVisibility() == View.VISIBLE) {
                    toggleItem(position);
                } else {
                    ViewSettings item = items.get(position);
                    int viewType = item.getPosition();

                    if (viewType == 1) {
                        String dir = item.getFolderPath();
                        loadDir(dir);
                    } else if (viewType == 0) {
                        handleBack();
                    } else if (viewType == 2) {
                        openDocSummary(position);
                    }
                }
            }

        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // firstVisible is only read when the list comes to rest, so a folder change during
                // a fling saves the last resting position.
                if (scrollState == SCROLL_STATE_IDLE) {
                    firstVisible = listView.getFirstVisiblePosition();
                }
                if (items != null) {
                    View firstView = listView.getChildAt(0);
                    // The pixel offset of the first child is kept so setSelectionFromTop can
                    // restore the partly scrolled row exactly.
                    scrollTop = firstView != null ? firstView.getTop() : 0;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        });

        // 长按文件，进入编辑模式
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ViewSettings item = items.get(position);
                // The back row cannot start selection mode. Returning true still consumes the
                // press, so no click follows.
                if (item.getPosition() == 0) {
                    return true;
                }

                // A second long press while selecting leaves selection mode, just like the close
                // button.
                if (selectBar.getVisibility() == View.VISIBLE) {
                    clearSelection();
                } else {
                    // Entering selection mode gives every folder and document row selected=true,
                    // which marks it as selectable, and visible=false, which means unchecked. The
                    // pressed row is then set visible, so countSelected returns 1. For example,
                    // with 2 folders and 3 documents, pressing the second document leaves one row
                    // with both flags true.
                    for (ViewSettings element : items) {
                        if (element.getPosition() == 1
                                || element.getPosition() == 2) {
                            element.setVisible(false);
                            element.setSelected(true);
                        }
                    }

                    // 当前选中的Item
                    items.get(position).setVisible(true);

                    // 更新视图
                    adapter.notifyDataSetChanged();
                    showSelectionBar();
                    updateSelectionCount(1);
                }
                return true;
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
            }
        });

        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's label is the toggle state. "全选" checks every row, and "取消" unchecks
                // every row and resets the count to 0.
                if (selectAllButton.getText().toString().equals("全选")) {
                    for (ViewSettings element : items) {
                        element.setVisible(true);
                    }
                    // 非根目录下首项为返回项，不计入选中个数
                    if (currentDir.equals("dj_doc_root")) {
                        updateSelectionCount(items.size());
                    } else {
                        updateSelectionCount(items.size() - 1);
                    }
                    selectAllButton.setText("取消");
                } else if (selectAllButton.getText().toString().equals("取消")) {
                    for (ViewSettings item : items) {
                        item.setVisible(false);
                    }
                    updateSelectionCount(0);
                    selectAllButton.setText("全选");
                }
                adapter.notifyDataSetChanged();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 选中文件个数
                int selCount = countSelected();
                if (selCount == 0) {
                    ToastUtil.show(activity, "没有文件被选中");
                    return;
                }

                // 选中的文件处于下载任务中时，不允许删除。
                for (ViewSettings item : items) {
                    // The URL is built the same way downloads are queued. Only rows that are both
                    // selectable and checked are tested, so unchecked rows with running tasks do
                    // not block the delete.
                    String address = downloadAddr + cloudRoot + item.getEncodeName();
                    boolean containsTask = item.isSelected() && item.isVisible()
                            && DownloadManager.getInstance().containsTask(address);
                    if (containsTask) {
                        ToastUtil.showRes(activity, R.string.file_can_not_delete);
                        return;
                    }
                }

                confirmDelete();
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From Marshmallow up, storage permission is checked before anything else. Without
                // it the request is made and the click ends; the user must tap again after
                // granting.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // 检查存储权限
                    boolean hasPermission = PermissionHelper.checkPermissions(activity,
                            PermissionUtil.STORAGE_PERMISSIONS);
                    if (!hasPermission) {
                        // 请求存储权限
                        PermissionHelper.requestPermissions(activity, "该功能正常运行需要获取存储卡读写权限",
                                10002, PermissionUtil.STORAGE_PERMISSIONS);
                        return;
                    }
                }

                if (!UserSession.getInstance().isLoggedIn()) {
                    TipDialog.getInstance(activity).setMessage(getResources().getString(R.string.out_time_tip));
                    return;
                }

                // A selection count of 0 stops here, before the network choice or any dialog.
                int selCount = countSelected();
                if (selCount == 0) {
                    ToastUtil.show(activity, "没有文件被选中");
                    return;
                }

                // 检查网络
                if (NetworkUtils.isWifiConnected(activity)) {
                    downloadSelected();
                } else if (UpdateState.mobileDownloadAllowed) {
                    downloadSelected();
                } else {
                    confirmMobileDownload();
                }
            }
        });

        moveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!UserSession.getInstance().isLoggedIn()) {
                    TipDialog.getInstance(activity).setMessage(getResources().getString(R.string.out_time_tip));
                    return;
                }

                // openMovePicker runs its own empty-selection check and collects the checked
                // folders and documents.
                openMovePicker();
            }
        });

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!UserSession.getInstance().isLoggedIn()) {
                    TipDialog.getInstance(activity).setMessage(getResources().getString(R.string.out_time_tip));
                    return;
                }

                // The copy path checks the login the same way and differs from move only in the
                // flag it sends to the picker.
                openCopyPicker();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads only at the root. A subfolder has the gesture disabled
                // anyway.
                if (currentDir.equals("dj_doc_root")) {
                    refreshCloudDir();
                }
            }
        });
    }

    /**
     * Handles the full directory listing request sent by refreshCloudDir. Each method returns
     * early when the activity is finishing, so no views are touched after close.
     */
    public HttpCallback refreshCallback = new HttpCallback() {

        @Override
        public void onSuccess(String response) {
            if (isFinishing()) {
                return;
            }

            if (response == null) {
                return;
            }

            LabeledItem docPathResult = ResponseParser.parseDocPathResult(response);
            // Only a response with code 0 replaces the cached listing. Any other code just shows
            // the server message, and the old cache stays for the next launch.
            if (docPathResult.getCode() == 0) {
                // write to local.
                AppCachePrefs.setCloudDocCacheData(response);

                // 云文档列表
                applyLabeledResult(docPathResult, currentDir);
            } else {
                ToastUtil.show(activity, "" + docPathResult.getMessage());
            }
        }

        @Override
        public void onFailure(String message) {
            if (isFinishing()) {
                return;
            }
            ToastUtil.show(activity, message);
        }

        @Override
        public void onFinish() {
            if (isFinishing()) {
                return;
            }
            // The spinner is stopped on success and on failure alike. Pull-to-refresh is then
            // enabled only if the listing left the user at the root.
            refreshLayout.setRefreshing(false);
            // 禁止或允许SwipeRefreshLayout下拉刷新
            if (currentDir.equals("dj_doc_root")) {
                // 进入根目录后，则开启下拉刷新功能
                refreshLayout.setEnabled(true);
            } else {
                // 子文件夹禁止下拉刷新
                refreshLayout.setEnabled(false);
            }
        }
    };

    /**
     * The spinner is turned on first, so the add-menu guard blocks until onFinish. The request has
     * no path argument, and the whole tree comes back in one response.
     */
    private void refreshCloudDir() {
        refreshLayout.setRefreshing(true);

        String requestData = RequestBuilder.buildCloudPathRequest(null);
        String reqAddr = ApiUrls.docListUrl();
        Log.i("reqAddr--->", "refreshCloudDocData: " + reqAddr);
        HttpHelper.postJson(activity, reqAddr, requestData, refreshCallback);
    }

    private void updateSelectionCount(int selCount) {
        selectTitle.setText("选中 " + selCount + " 个");
    }

    /**
     * Flips the checked flag of one row, then recounts from scratch instead of adjusting the
     * count.
     */
    private void toggleItem(int position) {
        if (items.get(position).isVisible()) {
            items.get(position).setVisible(false);
        } else {
            items.get(position).setVisible(true);
        }

        adapter.notifyDataSetChanged();

        // The select-all label switches to "取消" only when the count equals the full row list size.
        // Otherwise it shows "全选".
        int selCount = countSelected();
        // 改变全选文字显示
        if (selCount == items.size()) {
            selectAllButton.setText("取消");
        } else {
            selectAllButton.setText("全选");
        }
        updateSelectionCount(selCount);
    }

    // 判断文档是否在下载任务中
    private boolean isDownloaded(ViewSettings item) {
        // Returns true when this document's URL (downloadAddr + cloudRoot + encode name) is in the
        // download manager's waiting list. An empty waiting list returns false without building
        // the URL.
        boolean downloadResult = false;

        ArrayList taskList = DownloadManager.getInstance().getWaitingTasks();
        if (taskList.size() == 0) {
            return downloadResult;
        }

        String encodeName = item.getEncodeName();
        String itemPath = downloadAddr + cloudRoot + encodeName;

        downloadResult = TaskListUtils.containsTaskName(taskList, itemPath);
        return downloadResult;
    }

    /**
     * Shows the current path without the 11-character root prefix. For example "dj_doc_root/a/b"
     * is shown as "/a/b", and the root itself is shown as an empty label.
     */
    private void updateDirLabel() {
        if (currentDir != null) {
            if (currentDir.startsWith("dj_doc_root")) {
                dirText.setText(currentDir.substring(11));
            } else if (currentDir.startsWith("dj_doc_root/")) {
                dirText.setText(currentDir.substring(12));
            } else {
                dirText.setText(currentDir);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // 显示文档列表
    // ---------------------------------------------------------------------------------------------
    private void applyContentResult(ContentHolder successObj) {
        // Applies a move or copy result. It follows the same steps as the other apply methods but
        // keeps the existing cloudRoot and reloads whatever folder is current.
        JsonPayload jsonObj = successObj.getPayload();

        if (jsonObj == null) {
            showEmptyState();
            return;
        }

        filePaths = jsonObj.getTags();
        if (filePaths == null) {
            showEmptyState();
            return;
        }

        dirJson = jsonObj.getJson();

        // 显示文档文件
        parseDirEntries();
        // Empty state applies when no document exists anywhere and the path list holds a single
        // entry, i.e. only the root folder.
        if (baseEntries.size() == 0 && filePaths.size() == 1) {
            showEmptyState();
            return;
        }

        // 显示文档目录和文件
        if (currentDir == null) {
            currentDir = "dj_doc_root";
        }
        loadDir(currentDir);
    }

    private void applyDocResult(TimedEntry documentResult) {
        // The returned timestamp is stored as the total size before any payload check, so it is
        // updated even when the payload is empty.
        CustomApp.getInstance().setTotalSize(documentResult.getTimestamp());

        JsonPayload jsonObj = documentResult.getItem();

        if (jsonObj == null) {
            showEmptyState();
            return;
        }

        filePaths = jsonObj.getTags();
        if (filePaths == null) {
            showEmptyState();
            return;
        }

        dirJson = jsonObj.getJson();

        // 显示文档文件
        parseDirEntries();
        if (baseEntries.size() == 0 && filePaths.size() == 1) {
            showEmptyState();
            return;
        }

        // 显示文档目录和文件
        if (currentDir == null) {
            currentDir = "dj_doc_root";
        }
        loadDir(currentDir);
    }

    private void applyFolderResult(SingleItemHolder folderResult) {
        // Applies the response from folder creation, then reloads the current folder so the new
        // folder appears among the rows.
        JsonPayload jsonObj = folderResult.getPayload();

        if (jsonObj == null) {
            showEmptyState();
            return;
        }

        filePaths = jsonObj.getTags();
        if (filePaths == null) {
            showEmptyState();
            return;
        }

        dirJson = jsonObj.getJson();

        // 显示文档文件
        parseDirEntries();
        if (baseEntries.size() == 0 && filePaths.size() == 1) {
            showEmptyState();
            return;
        }

        // 显示文档目录和文件
        if (currentDir == null) {
            currentDir = "dj_doc_root";
        }
        loadDir(currentDir);
    }

    /**
     * The only apply method that sets cloudRoot, which every download and summary URL embeds. It
     * loads the given folder rather than falling back to the root.
     */
    private void applyLabeledResult(LabeledItem successObj, String folder) {
        cloudRoot = successObj.getLabel();

        JsonPayload jsonObj = successObj.getPayload();

        // 空数据异常显示
        if (jsonObj == null) {
            showEmptyState();
            return;
        }

        filePaths = jsonObj.getTags();
        if (filePaths == null) {
            showEmptyState();
            return;
        }

        dirJson = jsonObj.getJson();

        parseDirEntries();
        if (baseEntries.size() == 0 && filePaths.size() == 1) {
            showEmptyState();
            return;
        }

        loadDir(folder);

        // The listener is added only once per activity, after the first non-empty listing, so
        // repeated refreshes do not stack duplicate callbacks.
        if (!listenerRegistered) {
            DownloadManager.getInstance().addListener(downloadListener);
            listenerRegistered = true;
        }
    }

    /**
     * Walks every folder path and collects all of its documents from dirJson. A missing payload or
     * path list leaves an empty list, which the callers treat as empty.
     */
    private void parseDirEntries() {
        baseEntries = new ArrayList<>();
        if (dirJson == null || filePaths == null || filePaths.size() < 1) {
            return;
        }
        try {
            for (String path : filePaths) {
                // Paths may end with "/" but dirJson keys do not. For example "dj_doc_root/a/" is
                // looked up as "dj_doc_root/a".
                if (path.endsWith("/")) {
                    path = path.substring(0, path.length() - 1);
                }
                if (dirJson.has(path)) {
                    JSONArray fileArray = dirJson.getJSONArray(path);
                    if (fileArray != null && fileArray.length() > 0) {
                        for (int i = 0; i < fileArray.length(); i++) {
                            JSONObject obj = fileArray.getJSONObject(i);
                            BaseEntry baseEntry = ResponseParser.parseDocFileItem(obj);
                            if (baseEntry != null) {
                                baseEntries.add(baseEntry);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A malformed entry stops the whole walk. Entries parsed before it stay in
            // baseEntries.
            e.printStackTrace();
        }
    }

    private void showEmptyState() {
        listView.setVisibility(View.GONE);
        emptyText.setVisibility(View.VISIBLE);
        emptyIcon.setVisibility(View.VISIBLE);
    }

    private void showListView() {
        // 显示Listview，隐藏空状态
        listView.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        emptyIcon.setVisibility(View.GONE);
    }

    /**
     * Hides both selection bars. It does not reset the row flags; clearSelection does that before
     * calling it.
     */
    private void hideSelectionBar() {
        batchBar.setVisibility(View.GONE);
        selectBar.setVisibility(View.GONE);
    }

    /**
     * Always starts with the "全选" label, since entering selection checks only the pressed row. All
     * four batch buttons end up enabled in both login branches.
     */
    private void showSelectionBar() {
        batchBar.setVisibility(View.VISIBLE);
        selectBar.setVisibility(View.VISIBLE);
        selectAllButton.setText("全选");

        if (UserSession.getInstance().isLoggedIn()) {
            deleteButton.setEnabled(true);
            downloadButton.setEnabled(true);
            moveButton.setEnabled(true);
            copyButton.setEnabled(true);
        } else {
            deleteButton.setEnabled(true);
            downloadButton.setEnabled(true);
            moveButton.setEnabled(true);
            copyButton.setEnabled(true);
        }
    }

    /**
     * Restores browse flags on folder and document rows, visible=true and selected=false, so
     * countSelected returns 0 and the back row is left alone.
     */
    private void clearSelection() {
        if (items != null && items.size() > 0) {
            for (ViewSettings element : items) {
                if (element.getPosition() == 1
                        || element.getPosition() == 2) {
                    element.setVisible(true);
                    element.setSelected(false);
                }

            }
            adapter.notifyDataSetChanged();
        }
        hideSelectionBar();
    }

    /**
     * Rebuilds the rows for one folder path. FileListLoader gets the path with a trailing "/" plus
     * the full path list and returns the folder's child folder names. A null result leaves the
     * screen unchanged.
     */
    private void loadDir(String dir) {
        // 得到指定路径目录下的所有文件夹名称
        ArrayList<String> folders = FileListLoader.load(dir + "/", filePaths);
        if (folders == null) {
            return;
        }

        // 禁止或允许SwipeRefreshLayout下拉刷新
        if (dir.equals("dj_doc_root")) {
            // 进入根目录后，则开启下拉刷新功能
            refreshLayout.setEnabled(true);
        } else {
            // 子文件夹禁止下拉刷新
            refreshLayout.setEnabled(false);
        }

        // 记录文档列表在移动屏幕内的位置
        int[] xy = new int[] { firstVisible, scrollTop };
        // The scroll state is saved under the folder being left, because currentDir only changes
        // at the end of this method. Reloading the same folder saves and then restores its own
        // position.
        if (currentDir != null) {
            scrollStates.put(currentDir, xy);
        }

        // 添加子文件夹
        items = new ArrayList<ViewSettings>();
        // Folder rows get size 0 and no thumbnail. They pass through ListSorter.sortByName before
        // any documents are added, so documents follow the folders in JSON order.
        for (String folderName : folders) {
            ViewSettings folder = new ViewSettings();
            folder.setPosition(1);

            folder.setPath(dir + "/" + folderName);
            folder.setFolderName(folderName);

            // 文件夹名称
            folder.setName(folderName);
            // 文件夹无大小
            folder.setFileSize(0L);

            folder.setMode(0);
            folder.setVisible(true);
            folder.setSelected(false);

            // 文件夹无缩略图
            folder.setThumbPath(null);

            items.add(folder);
        }

        // 排序
        items = ListSorter.sortByName(items);

        // dirJson keys have no trailing slash, so the folder path is used as given. A folder with
        // no key shows only its subfolders.
        if (dirJson.has(dir)) {
            try {
                // 从文档JSON表中取出文档文件
                JSONArray fileArray = dirJson.getJSONArray(dir);
                if (fileArray != null && fileArray.length() > 0) {
                    for (int i = 0; i < fileArray.length(); i++) {
                        JSONObject obj = fileArray.getJSONObject(i);
                        ExtendedEntry docItem = ResponseParser.parseDocItem(obj);
                        if (docItem != null) {
                            String path = docItem.getPath();
                            // 文档名称
                            String title = docItem.getTitle();
                            // 文档大小
                            long fileSize = docItem.getSize();

                            // 文档缩略图
                            String thumbPath = docItem.getHeading();

                            ViewSettings document = new ViewSettings();
                            document.setPosition(2);

                            document.setEncodeName(path);
                            // 文档名称
                            document.setName(title);
                            // 文档大小
                            document.setFileSize(fileSize);
                            document.setLastModified(docItem.getSummary());

                            document.setThumbPath(thumbPath);
                            document.setUploadTime(docItem.getNote());

                            // 初始文件不显示选择框
                            document.setVisible(true);
                            document.setSelected(false);

                            File destfile = new File(localBackupDir, title);
                            // Row state uses the same numbers as the download listener. 1 means a
                            // file with this title already exists locally, 3 means the URL is
                            // waiting in the download manager, and 0 means neither.
                            if (destfile.exists()) {
                                // 本地已存在
                                document.setMode(1);
                            } else {
                                if (isDownloaded(document)) {
                                    document.setMode(3);
                                } else {
                                    document.setMode(0);
                                }
                            }
                            items.add(document);
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 非根目录时在首位加入返回项
        if (dir != null && !dir.equals("dj_doc_root")) {
            // The back row has no name or encode name and is added after sorting, so it always
            // sits at index 0 in subfolders. It stays unchecked and non-selectable.
            ViewSettings backTitle = new ViewSettings();
            backTitle.setPosition(0);
            backTitle.setVisible(false);
            backTitle.setSelected(false);
            items.add(0, backTitle);
        }

        // A folder with no rows at the root shows the empty state. A subfolder always has at least
        // its back row.
        if(items.size() == 0){
        	showEmptyState();
        }else{
        	showListView();
        }
        // 显示文档
        adapter = new FileListAdapter(activity, items);
        // A new adapter is created on every load rather than reusing the old one, so the list
        // always shows the freshly built rows.
        listView.setAdapter(adapter);

        // 恢复文档列表在移动屏幕内的位置
        if (scrollStates.containsKey(dir)) {
            // A folder visited before gets its saved row and pixel offset back. Any other folder
            // starts at the top, and currentDir only becomes this folder after the restore.
            int firstPosition = scrollStates.get(dir)[0];
            int top = scrollStates.get(dir)[1];
            listView.setSelectionFromTop(firstPosition, top);
        } else {
            listView.setSelectionFromTop(0, 0);
        }

        // 更新当前访问的路径
        currentDir = dir;

        // 更新路径
        updateDirLabel();
    }

    /**
     * Reached only when not on Wi-Fi and mobile downloads have not been allowed yet in this
     * process.
     */
    private void confirmMobileDownload() {
        String message = getResources().getString(R.string.mobile_net_download_tip);
        ConfirmDialog mobileDialog = new ConfirmDialog(activity, R.style.dialog, message,
                new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(Dialog dialog) {
                        // UpdateState.mobileDownloadAllowed is static. Once it is set by confirming here,
                        // later downloads anywhere in the process skip this dialog.
                        dialog.dismiss();
                        downloadSelected();
                        // 标记已允许移动网络下载，之后不再提示。
                        UpdateState.mobileDownloadAllowed = true;
                    }
                });
        mobileDialog.setTitle("网络提醒").setConfirmText("下载").show();
    }

    /**
     * Offered when an upload would not fit. Confirming opens the cloud settings screen with the
     * expand-capacity flag set.
     */
    private void showExpandCapacityDialog() {
        String message = getResources().getString(R.string.expand_capacity);
        ConfirmDialog expandDialog = new ConfirmDialog(activity, R.style.dialog, message,
                new ConfirmDialog.ConfirmListener() {

                    @Override
                    public void onConfirm(Dialog dialog) {
                        dialog.dismiss();
                        Intent intent = new Intent(activity, CloudSettingActivity.class);
                        intent.putExtra("is_expend_capacity", true);
                        startActivity(intent);
                    }
                });
        expandDialog.setTitle("提示").setConfirmText("扩容").show();
    }

    /**
     * Deleting always goes through this confirmation; deleteSelected is only called from its
     * confirm button.
     */
    private void confirmDelete() {
        new ConfirmDialog(activity, R.style.dialog, "确认删除文档？", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                deleteSelected();
            }
        }).setTitle("提示").setConfirmText("删除").show();
    }

    /**
     * The menu positions map by index: 0 picks local files to upload, and 1 asks for a new folder
     * name.
     */
    private void showAddMenu() {
        ArrayList<String> menuItemList = new ArrayList<String>();
        menuItemList.add("添加文件");
        menuItemList.add("新建文件夹");
        final ActionPopupMenu popupMenu = new ActionPopupMenu(activity, menuItemList);
        popupMenu.showAsDropDown(addButton);
        popupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                popupMenu.dismiss();
                if (position == 0) {
                    openFileChooser();
                } else if (position == 1) {
                    openNewFolderInput();
                }
            }
        });
    }

    /**
     * The input screen is seeded with an empty name. Its result comes back through
     * onActivityResult to createFolder.
     */
    private void openNewFolderInput() {
        Intent intent = new Intent(activity, InputFileNameActivity.class);
        intent.putExtra("title", "新建文件夹");
        intent.putExtra("hint", "请输入文件夹名称");
        intent.putExtra("file_original_name", "");
        startActivityForResult(intent, REQUEST_NEW_FOLDER);
    }

    private void openFileChooser() {
        Intent intent = new Intent(activity, FileChooseActivity.class);
        intent.putExtra("file_type", FileTypeUtil.ALL_FILES);
        // 支持多选文档
        intent.putExtra("is_mul_choose", true);

        // Stores the title and size of every cloud document on the application object before the
        // chooser opens. When there are no documents the earlier cache is left as it was.
        if (baseEntries != null && baseEntries.size() > 0) {
            // 缓存已有文档的名称与大小
            ArrayList<TimedLabel> cacheItems = new ArrayList<>();
            for (BaseEntry entry : baseEntries) {
                TimedLabel item = new TimedLabel();
                item.setLabel(entry.getTitle());
                item.setTimestamp(entry.getSize());
                cacheItems.add(item);
            }
            CustomApp.getInstance().setCacheItems(cacheItems);
        }

        startActivityForResult(intent, REQUEST_FILE_CHOOSE);
    }

    /**
     * Rejects null, empty and space-containing names with a toast before any request is sent.
     */
    private void createFolder(String folderName) {
        if (folderName == null) {
            ToastUtil.show(activity, "文件夹名称不能为空");
            return;
        }
        if (folderName.length() == 0) {
            ToastUtil.show(activity, "文件夹名称不能为空");
            return;
        }
        if (folderName.contains(" ")) {
            ToastUtil.show(activity, "文件夹名称不能包含空格");
            return;
        }

        // 提交到服务器创建文件夹
        LoadingDialog.getInstance().showWithMessage(activity, "正在创建...", true);

        // The 11-character root prefix is cut from the full path. For example, in "dj_doc_root/a"
        // the name "new" becomes "/a/new", and at the root it becomes "/new".
        folderName = currentDir != null ? (currentDir + "/" + folderName).substring(11)
                : folderName;
        String requestData = RequestBuilder.buildCloudDirRequest(folderName);
        String reqAddr = ApiUrls.createFolderUrl();
        HttpHelper.postJson(activity, reqAddr, requestData, createFolderCallback);
    }

    public HttpCallback createFolderCallback = new HttpCallback() {

        @Override
        public void onSuccess(String response) {
            if (isFinishing()) {
                return;
            }

            if (response == null) {
                return;
            }
            // A code 0 response carries the whole updated tree and is applied like a listing.
            // Other codes only show the server message.
            SingleItemHolder parseDocDatResult = ResponseParser.parseDocFolderResult(response);
            if (parseDocDatResult.getCode() == 0) {
                applyFolderResult(parseDocDatResult);
            } else {
                ToastUtil.show(activity, "" + parseDocDatResult.getMessage());
            }
        }

        @Override
        public void onFailure(String message) {
            if (isFinishing()) {
                return;
            }
            ToastUtil.show(activity, message);
        }

        @Override
        public void onFinish() {
            if (isFinishing()) {
                return;
            }

            // The loading dialog opened in createFolder is closed here, after success or failure
            // alike.
            LoadingDialog.getInstance().dismiss();
        }
    };

    /**
     * 下载选中的文档
     */
    private void downloadSelected() {
        // Queues every checked document that has no local file yet. Checked folders are only
        // counted, since folders cannot be downloaded.
        ArrayList<DownloadTaskBean> taskList = new ArrayList<>();
        // 文档文件类型
        int fileType = 3;
        // 选中的文件夹个数
        int folderCount = 0;
        for (ViewSettings item : items) {
            if (item.getPosition() == 2 && item.isVisible()) {
                String encodeName = item.getEncodeName();
                String originalName = item.getName();
                String absAddress = downloadAddr + cloudRoot + encodeName;

                // 本地目录不存在当前文件，则加入下载列表
                File destFile = new File(localBackupDir, originalName);
                // A document whose title already exists in the local folder is skipped silently.
                // Each queued task gets type 3, an empty sub folder and the row's URL, which the
                // download listener later matches.
                if (!destFile.exists()) {
                    DownloadTaskBean task = new DownloadTaskBean();
                    task.setFileType(fileType);
                    task.setOutputFileName(originalName);
                    task.setUrl(absAddress);
                    task.setSubDir("");
                    taskList.add(task);
                }
            } else if (item.getPosition() == 1 && item.isVisible()) {
                // 文件夹无法下载，提示用户请选择文件
                folderCount++;
            }
        }

        // 取消所有的选择
        clearSelection();

        // The selection is already cleared at this point. With no tasks, the message depends on
        // the reason: "请选择文件" if folders were checked, otherwise "文件已下载" because every checked
        // document already exists locally.
        if (taskList.size() == 0) {
            if (folderCount > 0) {
                ToastUtil.show(activity, "请选择文件");
            } else {
                ToastUtil.show(activity, "文件已下载");
            }
            return;
        }

        // The tasks go to FileDownloadService with the add-task command. Row states then change
        // through downloadListener as events arrive.
        Intent intent = new Intent(activity, FileDownloadService.class);
        intent.putExtra("cmd", "cmd_add_task");
        intent.putExtra("taskList", taskList);
        startService(intent);
    }

    /**
     * Sends checked folder names and checked document encode names in one delete request for the
     * current folder.
     */
    private void deleteSelected() {
        // 收集文件列表
        ArrayList<String> folderList = new ArrayList<String>();
        ArrayList<String> docList = new ArrayList<String>();
        for (ViewSettings item : items) {
            if (item.getPosition() == 1 && item.isVisible()) {
                folderList.add(item.getName());
            } else if (item.getPosition() == 2 && item.isVisible()) {
                docList.add(item.getEncodeName());
            }
        }

        // 提交到服务器删除文件夹
        LoadingDialog.getInstance().showWithMessage(activity, "正在删除...", true);

        // The folder path is sent with one trailing slash. For example "dj_doc_root/a" becomes
        // "dj_doc_root/a/".
        String requestDir = currentDir.endsWith("/") ? currentDir : currentDir + "/";
        String requestData = RequestBuilder.buildFoldersRequest(requestDir, folderList, docList);
        String reqAddr = ApiUrls.deleteUrl();
        HttpHelper.postJson(activity, reqAddr, requestData, new HttpCallback() {

            @Override
            public void onSuccess(String response) {
                if (isFinishing()) {
                    return;
                }

                if (response == null) {
                    return;
                }

                TimedEntry docGetResult = ResponseParser.parseDocWithLenResult(response);
                if (docGetResult.getCode() == 0) {
                    ToastUtil.show(activity, "已删除");
                    hideSelectionBar();

                    applyDocResult(docGetResult);
                    // The total size is set again after applyDocResult, which already stored the
                    // same timestamp. A zero timestamp clears the cached listing; otherwise only
                    // the deleted documents are removed from the upload records.
                    CustomApp.getInstance().setTotalSize(docGetResult.getTimestamp());
                    // 为0时清空本地文档缓存
                    if (docGetResult.getTimestamp() == 0L) {
                        AppCachePrefs.clearCloudDocListCacheData();
                    } else {
                        UploadResponses.removeUploadedFiles(docList);
                    }
                } else {
                    ToastUtil.show(activity, "" + docGetResult.getMessage());
                }
            }

            @Override
            public void onFailure(String message) {
                if (isFinishing()) {
                    return;
                }
                ToastUtil.show(activity, message);
            }

            @Override
            public void onFinish() {
                if (isFinishing()) {
                    return;
                }

                LoadingDialog.getInstance().dismiss();
            }
        });
    }

    private void openMovePicker() {
        int selCount = countSelected();
        if (selCount == 0) {
            ToastUtil.show(activity, "没有文件被选中");
            return;
        }

        // Move and copy send folder names and document encode names. The picker also gets the full
        // path list and the current folder so it can offer a target.
        ArrayList<String> folderList = new ArrayList<String>();
        ArrayList<String> docList = new ArrayList<String>();

        for (ViewSettings item : items) {
            if (item.getPosition() == 1 && item.isVisible()) {
                folderList.add(item.getName());
            } else if (item.getPosition() == 2 && item.isVisible()) {
                docList.add(item.getEncodeName());
            }
        }

        // The picker receives the full path list, the checked names and the current folder. Its
        // result returns as a listing handled by applyContentResult.
        Intent intent = new Intent(activity, MoveToFolderListActivity.class);
        intent.putStringArrayListExtra("file_path_list", filePaths);
        intent.putStringArrayListExtra("folder_name_list", folderList);
        intent.putStringArrayListExtra("file_encode_name_list", docList);
        intent.putExtra("file_dir", currentDir);

        intent.putExtra("is_copy_mode", false);
        startActivityForResult(intent, REQUEST_MOVE);
    }

    /**
     * Same steps as openMovePicker except the copy flag is true. The result also comes back as
     * REQUEST_MOVE and is applied the same way.
     */
    private void openCopyPicker() {
        int selCount = countSelected();

        if (selCount == 0) {
            ToastUtil.show(activity, "没有文件被选中");
            return;
        }

        ArrayList<String> folderList = new ArrayList<String>();
        ArrayList<String> docList = new ArrayList<String>();

        for (ViewSettings item : items) {
            if (item.getPosition() == 1 && item.isVisible()) {
                folderList.add(item.getName());
            } else if (item.getPosition() == 2 && item.isVisible()) {
                docList.add(item.getEncodeName());
            }
        }

        Intent intent = new Intent(activity, MoveToFolderListActivity.class);
        intent.putStringArrayListExtra("file_path_list", filePaths);
        intent.putStringArrayListExtra("folder_name_list", folderList);
        intent.putStringArrayListExtra("file_encode_name_list", docList);
        intent.putExtra("file_dir", currentDir);

        intent.putExtra("is_copy_mode", true);
        startActivityForResult(intent, REQUEST_MOVE);
    }

    /**
     * Opens the summary screen for a document row only; other row types and a logged-out state
     * return without action. Its result comes back as REQUEST_DOC_SUMMARY.
     */
    private void openDocSummary(int position) {

        if (!UserSession.getInstance().isLoggedIn()) {
            TipDialog.getInstance(activity).setMessage(getResources().getString(R.string.out_time_tip));
            return;
        }

        ViewSettings item = items.get(position);
        if (item == null) {
            return;
        }

        // 限制触发点击事件的item类型
        int itemType = item.getPosition();
        if (itemType != 2) {
            return;
        }

        String encodeName = item.getEncodeName();
        String originalName = item.getName();
        String lastModified = item.getLastModified();
        String thumbPath = item.getThumbPath();
        long fileSize = item.getFileSize();

        // The same URL form is used for download tasks and listener matching, so the summary
        // screen can refer to the same task.
        String docPath = downloadAddr + cloudRoot + encodeName;

        String createTime = item.getUploadTime();

        Intent intent = new Intent(activity, CloudDocSummaryActivity.class);
        intent.putExtra("file_encode_name", encodeName);
        intent.putExtra("file_original_name", originalName);
        intent.putExtra("file_last_modified", lastModified);
        intent.putExtra("file_size", fileSize);
        intent.putExtra("url", docPath);
        intent.putExtra("file_dir", currentDir);
        intent.putExtra("upload_time", createTime);
        intent.putExtra("thumb_relative_path", thumbPath);

        startActivityForResult(intent, REQUEST_DOC_SUMMARY);
    }

    /**
     * Linear scan that returns the first row whose rebuilt URL equals the task URL, or -1 when the
     * URL or the row list is missing or no row matches.
     */
    private int indexOfItem(String taskName) {
        if (taskName == null) {
            return -1;
        }
        if (items == null) {
            return -1;
        }

        for (int i = 0; i < items.size(); i++) {
            String encodeName = items.get(i).getEncodeName();
            String path = downloadAddr + cloudRoot + encodeName;
            if (taskName.equals(path)) {
                return i;
            }
        }

        return -1;
    }

    // 统计选中或编辑模式下的文档的个数
    private int countSelected() {
        // Counts rows that are both selectable and checked. In browse mode every row has
        // selected=false, so the result is 0.
        int selCount = 0;
        for (ViewSettings item : items) {
            if (item.isSelected() && item.isVisible()) {
                selCount++;
            }
        }
        return selCount;
    }

    /**
     * Uploads chosen local files into the current cloud folder after the login and space checks.
     * Nothing happens for a null or empty list.
     */
    private void uploadLocalFiles(ArrayList<String> fileList) {
        if (fileList == null) {
            return;
        }

        if (fileList.size() == 0) {
            return;
        }

        if (!UserSession.getInstance().isLoggedIn()) {
            TipDialog.getInstance(activity).setMessage(getResources().getString(R.string.out_time_tip));
            return;
        }

        // 检测剩余空间能否上传所选文件
        long uploadFileSize = calcFileSize(fileList);
        long spaceLimit = CustomApp.getInstance().getStartTime();
        // The upload is refused when it would reach the limit exactly, not only exceed it. For
        // example 900 used plus 100 chosen against a limit of 1000 gives 1000 >= 1000, so the
        // expand dialog is shown.
        if (totalUsedSpace() + uploadFileSize >= spaceLimit) {
            showExpandCapacityDialog();
        } else {
            Intent intent = new Intent(activity, FileUploadActivity.class);

            // 云上文档目录
            String docDir = null;
            // The longer prefix is tested first. "dj_doc_root/a/b" gives "a/b" and the root gives
            // an empty string, unlike createFolder, which keeps the leading slash.
            if (currentDir != null) {
                if (currentDir.startsWith("dj_doc_root/")) {
                    docDir = currentDir.substring(12);
                } else if (currentDir.startsWith("dj_doc_root")) {
                    docDir = currentDir.substring(11);
                }
            }

            intent.putExtra("file_type", 2);
            intent.putExtra("file_dir", docDir);
            intent.putStringArrayListExtra("file_path_list", fileList);
            startActivityForResult(intent, REQUEST_UPLOAD);
        }
    }

    /**
     * Sums the sizes of paths that exist and are regular files. Missing paths and directories add
     * 0, and a null or empty list gives 0.
     */
    private long calcFileSize(ArrayList<String> fileList) {
        long sum = 0L;
        if (fileList != null && fileList.size() > 0) {
            for (String path : fileList) {
                File file = new File(path);
                if (file.exists() && file.isFile()) {
                    sum += file.length();
                }
            }
        }
        return sum;
    }

    // 计算已用空间
    private long totalUsedSpace() {
        // Sums four values kept on the application object. One of them is the total size that
        // applyDocResult and deleteSelected update from server responses.
        return CustomApp.getInstance().getEndTime() + CustomApp.getInstance().getLastSyncTime()
                + CustomApp.getInstance().getTotalSize() + CustomApp.getInstance().getTimestamp();
    }

    /**
     * The batch bar shows whether selection mode is on. Back leaves selection first, finishes at
     * the root or when no folder is set, and otherwise goes up one level.
     */
    private void handleBack() {
        if (batchBar.getVisibility() == View.VISIBLE) {
            clearSelection();
        } else {
            if (currentDir == null) {
                finish();
            } else if (currentDir.equals("dj_doc_root")) {
                finish();
            } else if (currentDir.contains("/")) {
                // 清空不再显示的文件夹位置缓存
                scrollStates.remove(currentDir);

                // The parent is everything before the last "/". For example "dj_doc_root/a/b"
                // loads "dj_doc_root/a", which then restores its saved scroll position.
                int lastIndex = currentDir.lastIndexOf("/");
                String parentPath = currentDir.substring(0, lastIndex);
                loadDir(parentPath);
            }
        }
    }

}
