/*
 * Browses the user's cloud document store as a folder tree and runs batch operations on it. The
 * server returns a flat list of directory paths and a JSON object that maps directory keys such as
 * "root/a" to their file entries. loadDir turns the two, for one directory, into DocItem rows: a
 * back row, sorted folders, then files. The handlers for delete, folder creation, move or copy
 * results and the post-upload refresh each replace both structures and reload currentDir.
 * Long-press selection keeps its state in each row's checkable and selected flags and in the
 * visibility of the two selection bars. A DownloadManager listener, registered once and removed in
 * onDestroy, repaints the row whose URL matches each download task.
 */
package com.ralretor.backup.ui.activity.cloud.doc;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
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

import com.ralretor.CustomApp;
import com.ralretor.backup.model.service.download.DownloadInfo;
import com.ralretor.backup.model.service.download.DownloadManager;
import com.ralretor.backup.model.service.download.DownloadUtil;
import com.ralretor.backup.model.service.download.FileDownloadService;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.activity.cloud.acc.CloudSettingActivity;
import com.ralretor.backup.ui.activity.filechoose.FileChooseActivity;
import com.ralretor.backup.ui.activity.filenamesetting.InputFileNameActivity;
import com.ralretor.backup.ui.activity.upload.FileUploadActivity;
import app.dialog.ActionPopupMenu;
import app.dialog.LoadingDialog;
import app.dialog.TipDialog;
import com.ralretor.ui.activity.R;

import session.UserSession;

import adapters.DocListAdapter;

import api.ApiUrlBuilder;

import cache.CacheUtil;

import callback.HttpCallback;

import config.AppInfo;
import app.cache.AppCachePrefs;

import dialog.ConfirmDialog;

import entity.DocItem;

import filename.FileNameUtil;

import files.FileUtil;

import filetype.FileType;

import app.parse.HttpHelper;
import net.RequestBuilder;
import net.ResponseParser;

import response.CloudFileItem;
import response.CreateFolderResult;
import response.DeleteResult;
import response.DirContent;
import response.DirListResult;
import response.MoveResult;

import snackbar.SnackbarHelper;

import toast.ToastUtil;

import com.liulishuo.filedownloader.BaseDownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseGestureActivity, whose swipe-back gesture arrives in onSwipeBack and is routed
 * through the same folder-climbing logic as the hardware back key.
 */
public class CloudDocActivity extends BaseGestureActivity {

    /**
     * Self-reference, so anonymous listeners and HTTP callbacks can pass this Activity as a
     * Context.
     */
    private CloudDocActivity activity;
    private RelativeLayout payTipBar;
    private Button goPayButton;

    private SwipeRefreshLayout refreshLayout;
    private ImageButton backButton;
    private ImageButton addButton;
    private ImageView emptyImage;
    private TextView emptyText;
    private ListView listView;
    private TextView dirText;

    /**
     * Rebuilt as a new list by each loadDir call that finds children. Row indexes and the adapter
     * built on it are only valid until the next directory load.
     */
    private ArrayList<DocItem> items; // adapter item list
    private DocListAdapter adapter;

    /**
     * Read from cached prefs in initData. basePath + accountName + a row's path forms the download
     * URL that DownloadManager tasks are keyed by, and indexOfPath and markDownloading match rows
     * by the same concatenation.
     */
    private String basePath;
    /**
     * Set from each list response in handleListResult, so it is null until the first list request
     * succeeds.
     */
    private String accountName;
    /**
     * Server key of the shown directory: "root" at the top, "root/a/b" below it. It stays null
     * until the first loadDir completes, and handleBack climbs by cutting at the last slash.
     */
    private String currentDir; // 当前文件目录
    /**
     * Maps a directory key to a JSONArray of file objects read by
     * ResponseParser.parseCloudFileItem. loadDir checks has(dir) first, so a directory without
     * files may have no key at all.
     */
    private JSONObject folderJson; // 各目录下的文件数据
    /**
     * Flat list of paths that FileUtil.listChildren searches for the subfolders of a directory; it
     * is also passed whole to the move/copy picker.
     */
    private ArrayList<String> filePaths; // 文件路径列表，包含文件夹路径
    // 本地文档目录
    private String localDocDir;

    // 保存文件夹列表的 view 位置
    private HashMap<String, int[]> scrollPositions;
    /**
     * Recorded only when scrolling settles, so a mid-fling position is never kept. When a
     * directory is left, this and firstVisibleTop are stored as an int pair in scrollPositions
     * under that directory's key.
     */
    private int firstVisiblePos;
    private int firstVisibleTop;

    // 选中操作
    private RelativeLayout selectBar;
    private ImageButton closeButton;
    private TextView selectTitle;
    private Button selectAllButton;
    // 批量操作
    private RelativeLayout batchBar;
    private Button deleteButton;
    private Button downloadButton;
    private Button moveButton;
    private Button copyButton;

    //请求状态码
    private final int requestCreateFolder = 10001; // 新建目录
    /**
     * Each request code must stay distinct, since onActivityResult dispatches on them. Move and
     * copy share requestMove because both return a MoveResult.
     */
    private final int requestDetail = 10002; // 文档详情
    private final int requestMove = 10003; // 移动或复制
    private final int requestFileChoose = 10004; // 选择文件
    private final int requestUpload = 10005; // 上传文件

    /**
     * handleListResult runs on the first load and again on every refresh after an upload; this
     * flag keeps the transfer listener from being added twice.
     */
    private boolean listenerRegistered = false;

    /**
     * initView must run before initData: initData turns on the refresh spinner, and the load
     * callbacks touch the views that bindViews assigns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_doc_list);
        this.activity = this;
        initView();
        initData();
    }

    // 绑定视图控件 id
    private void bindViews() {
        backButton = (ImageButton) findViewById(R.id.ib_back);
        addButton = (ImageButton) findViewById(R.id.ib_add);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_loading);
        emptyImage = (ImageView) findViewById(R.id.iv_empty);
        emptyText = (TextView) findViewById(R.id.tv_empty);
        listView = (ListView) findViewById(R.id.lv_files);
        dirText = (TextView) findViewById(R.id.tv_dir);
        // 选中操作
        selectBar = (RelativeLayout) findViewById(R.id.rl_sel);
        closeButton = (ImageButton) findViewById(R.id.ib_close);
        selectTitle = (TextView) findViewById(R.id.tv_sel_title);
        selectAllButton = (Button) findViewById(R.id.btn_sel);
        // 批量操作
        batchBar = (RelativeLayout) findViewById(R.id.rl_batch);
        deleteButton = (Button) findViewById(R.id.btn_del);
        downloadButton = (Button) findViewById(R.id.btn_down);
        moveButton = (Button) findViewById(R.id.btn_move);
        copyButton = (Button) findViewById(R.id.btn_copy);
        // 付费提示
        payTipBar = (RelativeLayout) findViewById(R.id.rl_pay_tip);
        goPayButton = (Button) findViewById(R.id.btn_go_pay);
    }

    // 设置控件监听器
    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar back button closes the screen at once, unlike the hardware back key
                // and the swipe gesture, which climb the folder tree first.
                finish();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when logged out. While refreshLayout spins, a list request is still
                // pending, so the add menu is held back with a toast.
                if (UserSession.getInstance().isLoggedIn()) {
                    if (refreshLayout.isRefreshing()) { // 正在刷新加载数据时
                        ToastUtil.show(activity, "数据加载中，请稍后");
                    } else {
                        showAddMenu();
                    }
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In selection mode a tap only flips the row's selection. Otherwise the row type
                // decides: 1 opens the folder, whose path is already a full key such as "root/a";
                // 0 is the back row; 2 opens the file summary.
                if (selectBar.getVisibility() == View.VISIBLE) { // 显示批量操作
                    toggleItem(position);
                } else {
                    DocItem item = items.get(position);
                    int type = item.getType();
                    if (type == 1) { // 文件夹
                        String folderName = item.getPath();
                        loadDir(folderName);
                    } else if (type == 0) { // 返回上一级文件夹
                        handleBack();
                    } else if (type == 2){ // 文件
                        openDocSummary(position);
                    }
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only the idle state updates the saved index, so positions passed during a fling
                // are not kept.
                if (scrollState == SCROLL_STATE_IDLE) { // 滚动结束
                    firstVisiblePos = listView.getFirstVisiblePosition();
                }
                if (items != null) {
                    // 记录当前滚动位置，返回上一级目录时使用
                    View v = listView.getChildAt(0);
                    // The first child's top edge in pixels, negative when partly scrolled off,
                    // e.g. -30 when 30 px are hidden; setSelectionFromTop later uses it to restore
                    // the exact offset.
                    firstVisibleTop = (v == null) ? 0 : v.getTop();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The back row can neither start nor end selection. Returning true consumes the
                // long press, so the item click listener does not also fire.
                if (items.get(position).getType() != 0) { // 非返回上一级时才有效
                    if (selectBar.getVisibility() == View.VISIBLE) { // 显示批量操作
                        clearSelection();
                    } else {
                        // Entering selection turns every file and folder row from the neutral
                        // state (selected, not checkable) to checkable and unselected, then
                        // selects the pressed row so the title starts at 1.
                        for (DocItem item : items) {
                            if (item.getType() == 1 || item.getType() == 2) { // 文件或文件夹
                                item.setSelected(false);
                                item.setCheckable(true);
                            }
                        }
                        items.get(position).setSelected(true);
                        adapter.notifyDataSetChanged();
                        showSelectBar();
                        updateSelectedCount(1);
                    }
                }
                return true;
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelection();
            }
        });

        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Select-all state is kept only in the button label, which alternates between 全选
                // and 取消.
                if (selectAllButton.getText().toString().equals("全选")) {
                    for (DocItem curItem : items) {
                        curItem.setSelected(true);
                    }
                    // Outside root, items also holds the back row at index 0, so one is
                    // subtracted: a folder with 3 subfolders and 2 files has 6 rows and shows 5.
                    if (currentDir.equals("root")) {
                        updateSelectedCount(items.size());
                    } else {
                        updateSelectedCount(items.size()-1);
                    }
                    selectAllButton.setText("取消");
                } else if (selectAllButton.getText().toString().equals("取消")){
                    for (DocItem curItem : items) {
                        curItem.setSelected(false);
                    }
                    updateSelectedCount(0);
                    selectAllButton.setText("全选");
                }
                adapter.notifyDataSetChanged();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (countSelected() == 0) {
                    ToastUtil.show(activity, "没有文件被选中");
                    return;
                }
                // 下载中的文件不允许删除
                for (DocItem item : items) {
                    // Rows are matched against DownloadManager by full URL. One selected row with
                    // a queued or running task stops the whole delete before the confirm dialog
                    // opens.
                    String path = basePath + accountName + item.getPath();
                    boolean contained = item.isCheckable() && item.isSelected()
                            && DownloadManager.getInstance().containsTask(path);
                    if (contained) {
                        ToastUtil.show(activity, "文件下载中，请下载完成后删除");
                        return;
                    }
                }
                confirmDelete();
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadSelected();
            }
        });

        moveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveSelected();
            }
        });

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copySelected();
            }
        });

        goPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens cloud settings and closes this screen instead of leaving it on the back
                // stack.
                Intent intent = new Intent(activity, CloudSettingActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Deletion runs only from the dialog's confirm callback. When confirm is false, nothing here
     * changes and selection mode stays on.
     */
    private void confirmDelete() {
        // 弹出删除提示
        new ConfirmDialog(activity, R.style.dialog, "确认删除文档？", new ConfirmDialog.ConfirmListener(){
            @Override
            public void onConfirm(Dialog dialog, boolean confirm) {
                if (confirm) {
                    dialog.dismiss();
                    deleteSelected();  // 执行删除
                }
            }
        })
                .setTitle("提示")
                .setConfirmText("删除")
                .show();
    }

    /**
     * Sends one request that names selected folders by their short name and selected files by
     * their stored path, both relative to currentDir. The reply carries the whole tree after
     * deletion, which handleDeleteResult installs.
     */
    private void deleteSelected() {
        ArrayList<String> directorys = new ArrayList<String>();
        ArrayList<String> pics = new ArrayList<String>();
        for (DocItem item : items) {
            if (item.getType() == 1 && item.isSelected()) { // 文件夹
                // 此时的文件夹名称是真实名称（不带root）
                directorys.add(item.getName());
            } else if (item.getType() == 2 && item.isSelected()) { // 文件
                pics.add(item.getPath());
            }
        }
        LoadingDialog.getInstance().showWithMessage(activity, "正在删除...", true);
        String dir = currentDir;
        // The request takes the directory with a trailing slash: "root/a" becomes "root/a/", and a
        // key that already ends in "/" is sent unchanged.
        if (!dir.endsWith("/")) {
            dir += "/";
        }
        String requestDelete = RequestBuilder.buildDelete(dir, directorys, pics);
        String url = new ApiUrlBuilder().getDeleteUrl();
        HttpHelper.postJson(activity, url, requestDelete, new HttpCallback() {
            @Override
            public void onSuccess(String data) {
                // A null body is ignored without a message. A non-zero code shows the server text
                // and leaves selection mode on.
                if (data != null) {
                    DeleteResult result = ResponseParser.parseDelete(data);
                    int status = result.getCode();
                    if (status == 0) {
                        ToastUtil.show(activity, "已删除");
                        hideSelectBar();
                        handleDeleteResult(result);
                    } else {
                        ToastUtil.show(activity, "" + result.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(String error) {
                ToastUtil.show(activity, error);
            }

            // The loading dialog opened above is closed here, not in onSuccess or onFailure.
            @Override
            public void onFinish() {
                LoadingDialog.getInstance().dismiss();
            }
        });
    }

    /**
     * Installs the server's post-delete snapshot. The server time goes to CustomApp before
     * anything is checked; filePaths and folderJson are then replaced. A missing piece, or a tree
     * with no files and a single path, shows the empty view; otherwise currentDir, or root if none
     * is set, is redrawn.
     */
    private void handleDeleteResult(DeleteResult result) {
        CustomApp.getInstance().setServerTime(result.getServerTime());
        DirContent content = result.getContent();
        if (content == null) {
            showEmpty();
            return;
        }
        filePaths = content.getFilePaths();
        if (filePaths == null) {
            showEmpty();
            return;
        }
        folderJson = content.getFolderJson();
        if (folderJson == null) {
            showEmpty();
            return;
        }
        // No files at all and exactly one path counts as an empty store, the same test used by
        // every result handler in this class.
        if (folderJson.length() == 0 && filePaths.size() == 1) {
            showEmpty();
        } else {
            // 删除成功，加载当前目录
            if (currentDir == null)
                currentDir = "root";
            loadDir(currentDir);
        }
    }

    // 移动或复制成功后, 更新界面
    private void handleMoveResult(MoveResult result) {
        // Same flow as handleDeleteResult for a MoveResult, without the server-time update; the
        // current directory is redrawn from the new snapshot.
        DirContent content = result.getContent();
        if (content == null) {
            showEmpty();
            return;
        }
        filePaths = content.getFilePaths();
        if (filePaths == null) {
            showEmpty();
            return;
        }
        folderJson = content.getFolderJson();
        if (folderJson == null) {
            showEmpty();
            return;
        }
        if (folderJson.length() == 0 && filePaths.size() == 1) {
            showEmpty();
            return;
        }
        // 请求成功，加载当前目录
        if (currentDir == null) currentDir = "root";
        loadDir(currentDir);
    }

    // 移除已删除的文件或文件夹
    private void removeDeletedItems(String currentDir,
                                    ArrayList<String> dirList, ArrayList<String> fileList) {
        // 删除后的文件路径列表（包含没删除的）
        if (filePaths != null && dirList != null) {
            ArrayList<String> rootDirPaths = new ArrayList<String>();
            for (String shortDir : dirList) {
                rootDirPaths.add(currentDir + "/" + shortDir);
            }
            ArrayList<String> newPaths = new ArrayList<String>();
            for (String path : filePaths) {
                if (!rootDirPaths.contains(path)) {
                    newPaths.add(path);
                }
            }
            filePaths.clear();
            filePaths = newPaths; // 更新后的
        }
        // 更新文件列表
        if (fileList != null && fileList.size() > 0) {
            for (String fileName : fileList) {
                int index = indexOfName(fileName);
                if (index != -1) {
                    if (folderJson == null) {
                        return;
                    } else {
                        removeFromJson(currentDir, fileName);
                    }
                }
            }
        }
        loadDir(currentDir);
    }

    //下载选中的文件
    private void downloadSelected() {
        // Queues one DownloadInfo for each selected file whose name is not already present in
        // localDocDir. Selected folders are only counted. Selection mode ends before the service
        // starts.
        if (countSelected() == 0) {
            ToastUtil.show(activity, "没有文件被选中");
            return;
        }
        // 重新添加下载任务或开始下载
        ArrayList<DownloadInfo> download = new ArrayList<>();
        int dirNum = 0;
        for (DocItem item : items) {
            if (item.getType() == 2 && item.isSelected()) { // 文件
                String filePath = item.getPath();
                String fileName = FileNameUtil.getName(filePath);
                String url = basePath + accountName + filePath;
                // Local presence is tested by bare file name under localDocDir, the same test
                // markLocalFiles uses to mark rows as downloaded.
                File file = new File(localDocDir, fileName);
                if (!file.exists()) {
                    DownloadInfo downloadInfo = new DownloadInfo();
                    downloadInfo.setStatus(3);
                    String md5 = "";
                    if (md5 == null)
                        continue;
                    downloadInfo.setName(fileName);
                    downloadInfo.setUrl(url);
                    downloadInfo.setSavePath(md5);
                    download.add(downloadInfo);
                }
            } else if (item.getType() == 1 &&  item.isSelected()) { // 文件夹
                dirNum ++;
            }
        }
        clearSelection();

        // 添加下载任务
        if (download.size() == 0) {
            // When nothing is queued, the toast asks for files if any folder was selected;
            // otherwise every selected file already exists locally.
            if (dirNum > 0) {
                ToastUtil.show(activity, "请选择文件");
            } else {
                ToastUtil.show(activity, "音频文件已下载");
            }
        } else {
            startDownloadService(download);
        }
    }

    /**
     * Hands the list to FileDownloadService with the cmd_add_task command. The ArrayList goes in
     * as a Serializable extra, so its DownloadInfo elements must be serializable when the intent
     * is marshalled.
     */
    private void startDownloadService(ArrayList<DownloadInfo> download){
        Intent intent = new Intent(activity, FileDownloadService.class);
        intent.putExtra("cmd", "cmd_add_task");
        intent.putExtra("taskList", download);
        activity.startService(intent);
    }

    // 移动
    private void moveSelected() {
        // Collects the selection the same way deleteSelected does and opens
        // MoveToFolderListActivity with the full filePaths list, currentDir and is_copy_mode
        // false. The reply returns under requestMove and is applied by handleMoveResult.
        if (countSelected() == 0) {
            ToastUtil.show(activity, "没有文件被选中");
            return;
        }
        ArrayList<String> folders = new ArrayList<>();
        ArrayList<String> fils = new ArrayList<>();
        for (DocItem item : items) {
            if (item.getType() == 1 && item.isSelected()) { // 文件夹
                // 此时的文件夹名称是真实名称（不带root）
                folders.add(item.getName());
            } else if (item.getType() == 2 && item.isSelected()) {
                fils.add(item.getPath());
            }
        }
        Intent intent = new Intent(activity, MoveToFolderListActivity.class);
        intent.putStringArrayListExtra("file_path_list", filePaths);
        intent.putStringArrayListExtra("folder_name_list", folders);
        intent.putStringArrayListExtra("file_name_list", fils);
        intent.putExtra("file_dir", currentDir);
        intent.putExtra("is_copy_mode", false);
        startActivityForResult(intent, requestMove);
    }

    // 复制
    private void copySelected() {
        // Same as moveSelected except that is_copy_mode is true. Because both share requestMove,
        // onActivityResult handles a copy result and a move result identically.
        if (countSelected() == 0) {
            ToastUtil.show(activity, "没有文件被选中");
            return;
        }
        ArrayList<String> folders = new ArrayList<String>();
        ArrayList<String> fils = new ArrayList<String>();
        for (DocItem item : items) {
            if (item.getType() == 1 && item.isSelected()) { // 文件夹
                // 此时的文件夹名称是真实名称（不带root）
                folders.add(item.getName());
            } else if (item.getType() == 2 && item.isSelected()) {
                fils.add(item.getPath());
            }
        }
        Intent intent = new Intent(activity, MoveToFolderListActivity.class);
        intent.putStringArrayListExtra("file_path_list", filePaths);
        intent.putStringArrayListExtra("folder_name_list", folders);
        intent.putStringArrayListExtra("file_name_list", fils);
        intent.putExtra("file_dir", currentDir);
        intent.putExtra("is_copy_mode", true);
        startActivityForResult(intent, requestMove);
    }

    /**
     * These two bars define selection mode: item clicks, long clicks and handleBack all test their
     * visibility. The label is reset because an earlier session may have left it at 取消.
     */
    private void showSelectBar() {
        batchBar.setVisibility(View.VISIBLE);
        selectBar.setVisibility(View.VISIBLE);
        selectAllButton.setText("全选");
    }

    private void hideSelectBar() {
        batchBar.setVisibility(View.GONE);
        selectBar.setVisibility(View.GONE);
    }


    // 选中的数量
    private int countSelected() {
        // Only checkable rows are counted. Outside selection mode rows are selected but not
        // checkable, so the result is 0, and the back row is never checkable.
        int count = 0;
        for (DocItem item : items) {
            if (item.isCheckable() && item.isSelected()) {
                count++;
            }
        }
        return count;
    }

    private void updateSelectedCount(int count) {
        selectTitle.setText("选中 " + count + " 个");
    }

    // 切换item选中状态
    private void toggleItem(int position) {
        // Flips one row, then recounts by scanning all rows rather than keeping a counter, and
        // sets the select-all label by comparing that count with items.size().
        if (items.get(position).isSelected()) { // 选中变为取消
            items.get(position).setSelected(false);
        } else {
            items.get(position).setSelected(true);
        }
        adapter.notifyDataSetChanged();
        int selCount = countSelected();
        if (selCount == items.size()) {
            selectAllButton.setText("取消");
        } else {
            selectAllButton.setText("全选");
        }
        updateSelectedCount(selCount);
    }

    /**
     * Opens the summary screen for a file row, only when logged in; the row's modification time
     * travels under the key thumb_url. Its reply is read as a DeleteResult in onActivityResult and
     * applied like a batch delete.
     */
    private void openDocSummary(int position) {
        if (UserSession.getInstance().isLoggedIn()) {
            DocItem curItem = items.get(position);
            if (curItem == null) return;
            if (curItem.getType() == 2) { // 文件
                String server_name = curItem.getPath();
                String show_name = curItem.getName();
                long thumb = curItem.getTime();
                long size = curItem.getSize();
                String url = basePath + accountName + server_name;
                Intent intent = new Intent(CloudDocActivity.this, CloudDocSummaryActivity.class);
                intent.putExtra("file_encode_name", server_name);
                intent.putExtra("file_original_name", show_name);
                intent.putExtra("thumb_url", thumb);
                intent.putExtra("file_size", size);
                intent.putExtra("url", url);
                intent.putExtra("file_dir", currentDir);
                startActivityForResult(intent, requestDetail);
            }
        }
    }

    // 添加文档、新建文件夹 菜单
    private void showAddMenu() {
        // Menu positions follow the order of titles: 0 opens the file chooser, 1 the folder-name
        // input. Both come back through onActivityResult.
        ArrayList<String> titles = new ArrayList<String>();
        titles.add("添加文档");
        titles.add("新建文件夹");
        final ActionPopupMenu popupMenu = new ActionPopupMenu(activity, titles);
        popupMenu.showAt(addButton);
        popupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popupMenu.dismiss();
                switch (position) {
                    case 0:
                        openFileChooser();
                        break;
                    case 1:
                        openNewFolderInput();
                        break;
                }
            }
        });
    }

    // 跳转到文件选择页面
    private void openFileChooser() {
        // Asks for several document files at once; the chosen local paths return as file_path_list
        // and go on to uploadFiles.
        Intent intent = new Intent(activity,FileChooseActivity.class);
        intent.putExtra("file_type",FileType.DOC);
        intent.putExtra("is_mul_choose",true);
        startActivityForResult(intent,requestFileChoose);
    }

    // 打开文件夹名称输入页面
    private void openNewFolderInput() {
        // The name screen starts blank; the typed name returns as file_name and is validated in
        // createFolder.
        Intent intent = new Intent(activity, InputFileNameActivity.class);
        intent.putExtra("title", "新建文件夹");
        intent.putExtra("hint", "请输入文件夹名称");
        intent.putExtra("file_name", "");
        startActivityForResult(intent, requestCreateFolder);
    }

    private void initView() {
        toolbarHelper.titleBar(R.id.toolbar).init();

        bindViews(); // 初始化视图
        setListeners(); // 监听控件事件

        // Pull-to-refresh is switched off. The SwipeRefreshLayout serves only as a spinner that
        // the load paths turn on and off from code.
        refreshLayout.setEnabled(false);
        refreshLayout.setColorSchemeResources(R.color.blue);

        // 设置点击波纹效果 android5.0以上
        if (CustomApp.getInstance().getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP){
            // Ripple drawables are applied only on API 21 and above.
            listView.setSelector(R.drawable.ripple_bg_white);
            deleteButton.setBackgroundResource(R.drawable.ripple_bg);
            downloadButton.setBackgroundResource(R.drawable.ripple_bg);
            moveButton.setBackgroundResource(R.drawable.ripple_bg);
            copyButton.setBackgroundResource(R.drawable.ripple_bg);
        }

        // The screen always opens outside selection mode.
        hideSelectBar();
    }

    // 初始化数据
    private void initData() {
        // Must run before any row is built, because every download URL is basePath + accountName +
        // path.
        basePath = AppCachePrefs.getFileServerDownloadAddr();
        String extroot = Environment.getExternalStorageDirectory() // 外部存储路径
                .getAbsolutePath();
        // Local documents live in a folder named 文档 under the app's name on external storage.
        // Download checks and row marking both look there.
        localDocDir = extroot + File.separator + new AppInfo(activity).getAppName()
                + File.separator + "文档";
        scrollPositions = new HashMap<>();
        // The spinner stays on until loadListener.onFinish turns it off.
        refreshLayout.setRefreshing(true);
        loadRootDir();
    }

    /**
     * Builds the list request with a null argument; loadListener shows the reply starting from
     * root.
     */
    private void loadRootDir() {
        String request = RequestBuilder.buildList(null);
        String url = new ApiUrlBuilder().getListUrl();
        HttpHelper.postJson(activity, url, request, loadListener);
    }

    private HttpCallback loadListener = new HttpCallback() {

        @Override
        public void onSuccess(String data) {
            if (data != null) {
                DirListResult result = ResponseParser.parseDirList(data);
                int status = result.getCode();
                if (status == 0) {
                    handleListResult(result, "root");
                } else {
                    ToastUtil.show(activity, "" + result.getMessage());
                }
            }
        }

        // On the initial load a failure closes the screen, since there is no tree to show. A
        // non-zero code only shows a toast.
        @Override
        public void onFailure(String error) {
            ToastUtil.show(activity, error);
            finish();
        }

        @Override
        public void onFinish() {
            refreshLayout.setRefreshing(false);
            refreshLayout.setEnabled(false);
        }
    };

    /**
     * Shared by the first load and the post-upload refresh: stores accountName, installs filePaths
     * and folderJson, and opens firstDir. The transfer listener is registered and the
     * login-dependent controls are set only when a list is shown, not on the empty paths.
     */
    private void handleListResult(DirListResult result, String firstDir) {
        accountName = result.getAccountName();
        DirContent content = result.getContent();
        if (content == null) {
            showEmpty();
            return;
        }
        filePaths = content.getFilePaths();
        if (filePaths == null) {
            showEmpty();
            return;
        }
        folderJson = content.getFolderJson();
        if (folderJson == null) {
            showEmpty();
            return;
        }
        if (folderJson.length() == 0 && filePaths.size() == 1) {
            showEmpty();
        } else {
            // 请求成功，加载当前目录
            loadDir(firstDir);
            if (!listenerRegistered) {
                DownloadManager.getInstance().addListener(transferListener);
                listenerRegistered = true;
            }
            // Logged-out users get the pay tip bar, with download, move and copy greyed out and
            // disabled; delete stays enabled.
            if (UserSession.getInstance().isLoggedIn()) {
                payTipBar.setVisibility(View.GONE);
            } else {
                listView.setEnabled(true);
                downloadButton.setTextColor(getResources().getColor(R.color.txt_gray));
                downloadButton.setEnabled(false);
                moveButton.setTextColor(getResources().getColor(R.color.txt_gray));
                moveButton.setEnabled(false);
                copyButton.setTextColor(getResources().getColor(R.color.txt_gray));
                copyButton.setEnabled(false);
                payTipBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Maps a download task's path back to a row by rebuilding basePath + accountName + path for
     * each row. Returns -1 when the file is not in the shown directory or the argument is null.
     */
    private int indexOfPath(String fullname) {
        if (fullname != null) {
            for (int i = 0; i < items.size(); i++) {
                String cloudName = items.get(i).getPath();
                String localName = basePath + accountName + cloudName;
                if (fullname.equals(localName)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Each callback sets one row's download status: 2 when started or progressing, 3 pending, 1
     * completed, 4 failed, 0 removed. Tasks for files outside the shown directory find no row and
     * are ignored; markLocalFiles and markDownloading set status again when a directory is
     * reopened.
     */
    private DownloadManager.Listener transferListener = new DownloadManager.Listener() {

        @Override
        public void onStarted(BaseDownloadTask task) {
            String path = task.getPath();
            int index = indexOfPath(path);
            if (index >= 0) {
                items.get(index).setDownloadStatus(2);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onPending(BaseDownloadTask task, int retry, int ms) {
            String path = task.getPath();
            int index = indexOfPath(path);
            if (index >= 0) {
                items.get(index).setDownloadStatus(3);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onCompleted(BaseDownloadTask task) {
            String path = task.getPath();
            int index = indexOfPath(path);
            if (index >= 0) {
                items.get(index).setDownloadStatus(1);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onProgress(BaseDownloadTask task, int current, int length) {
            String path = task.getPath();
            int index = indexOfPath(path);
            if (index >= 0) {
                DocItem item = items.get(index);
                // Progress arrives many times per download, so the list repaints only when the
                // status actually changes to 2.
                if (item.getDownloadStatus() != 2) {
                    item.setDownloadStatus(2);
                    adapter.notifyDataSetChanged();
                }
            }
        }


        @Override
        public void onError(BaseDownloadTask task, Throwable throwable) {
            String path = task.getPath();
            int index = indexOfPath(path);
            if (index >= 0) {
                items.get(index).setDownloadStatus(4);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onRemoved(BaseDownloadTask task) {
            String path = task.getPath();
            int index = indexOfPath(path);
            if (index >= 0) {
                items.get(index).setDownloadStatus(0);
                adapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * DownloadManager is a singleton, so removing the listener here stops it from keeping this
     * activity and its views alive after the screen closes.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DownloadManager.getInstance().removeListener(transferListener);
    }

    /**
     * Builds the rows for dir and makes it current. Subfolders come from filePaths and files from
     * folderJson. Row order is back row (when not at root), sorted folders, then files in server
     * order. The adapter is replaced rather than refreshed, local and queued files are marked, and
     * a scroll offset is applied.
     */
    private void loadDir(String dir) {
        ArrayList<String> children = FileUtil.listChildren(dir + "/", filePaths);
        // A null child list returns early, leaving the previous rows, adapter and currentDir
        // untouched.
        if (children == null) {
            return;
        }
        int[] pos = {firstVisiblePos, firstVisibleTop};
        // currentDir still names the directory being left until the end of this method, so the
        // saved position goes under the old key.
        if (currentDir != null) {
            scrollPositions.put(currentDir, pos);
        }

        items = new ArrayList<DocItem>();
        for (String child : children) {
            DocItem item = new DocItem();
            // A folder row stores the full key as its path ("root/a" + "/" + "b" gives "root/a/b")
            // and only "b" as its name. Selected and not checkable is the neutral state that
            // clearSelection also restores.
            item.setType(1);
            item.setPath(dir + "/" + child);
            item.setName(child);
            item.setSize(0L);
            item.setDownloadStatus(0);
            item.setSelected(true);
            item.setCheckable(false);
            item.setTime(0L);
            items.add(item);
        }
        items = CacheUtil.sort(items);

        // 添加文件
        if (folderJson.has(dir)) {
            // A JSONException stops the file loop; files added before it remain, the rest are
            // dropped, and the folder rows are unaffected.
            try {
                JSONArray jsonArray = folderJson.getJSONArray(dir);
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        CloudFileItem cloudItem = ResponseParser.parseCloudFileItem(obj);
                        if (cloudItem != null) {
                            String file_url = cloudItem.getFileName();
                            long file_size = cloudItem.getFileSize();
                            String updetetime = cloudItem.getUpdateTime();
                            DocItem item = new DocItem();
                            item.setType(2);
                            item.setPath(file_url);
                            item.setName(FileNameUtil.getName(file_url)); // 显示名称
                            item.setSize(file_size);
                            // The update time is parsed as a number and later passed to the
                            // summary screen.
                            item.setTime(Long.parseLong(updetetime));
                            item.setSelected(true);
                            item.setCheckable(false);
                            items.add(item);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // 添加返回上一级按钮(非 root 的子文件夹显示)
        if (dir != null && !dir.equals("root")) {
            // The back row has type 0 and no path. Inserting it at index 0 shifts every other row
            // by one, which the select-all count takes into account.
            DocItem backItem = new DocItem();
            backItem.setType(0);
            backItem.setSelected(false);
            backItem.setCheckable(false);
            items.add(0, backItem);
        }
        // 显示结果
        if (items.size() == 0) {
            showEmpty();
        } else {
            showList();
        }
        // 通知列表更新
        adapter = new DocListAdapter(activity, items);
        listView.setAdapter(adapter);
        markLocalFiles(); // 显示本地已存在
        markDownloading(); // 标记下载中文件
        if (scrollPositions.containsKey(currentDir)) {
            int index = scrollPositions.get(currentDir)[0];
            int verticalPos = scrollPositions.get(currentDir)[1];
            listView.setSelectionFromTop(index, verticalPos);
        } else {
            listView.setSelectionFromTop(0, 0);
        }

        // Assigned only after the scroll lookup above; the title is updated from the new value.
        currentDir = dir;
        updateDirText();
    }

    // 更新标题栏
    private void updateDirText() {
        // Strips the leading "root": "root" shows as empty text and "root/a/b" as "/a/b"; a key
        // without that prefix is shown whole.
        if (currentDir != null) {
            if (currentDir.startsWith("root")) { // 云端目录以root为开头
                dirText.setText(currentDir.substring(4));
            } else if (currentDir.startsWith("root/")) {
                dirText.setText(currentDir.substring(5));
            } else {
                dirText.setText(currentDir);
            }
        }
    }

    /**
     * Sets status 1 on file rows whose name exists in localDocDir. Folder rows also add to
     * localNum, so any folder in the list triggers the repaint too.
     */
    private void markLocalFiles() {
        int localNum = 0;
        for (DocItem item : items) {
            int type = item.getType();
            if (type == 1) { // 文件夹
                localNum++;
            } else if (type == 2) { // 文件
                String name = FileNameUtil.getName(item.getPath());
                File file = new File(localDocDir, name);
                if (file.exists()) {
                    item.setDownloadStatus(1); // 已下载
                    localNum++;
                }
            }
        }
        if (localNum > 0) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Rows whose full URL is among the manager's waiting tasks get status 3. Because this runs
     * after markLocalFiles, a queued file that also exists locally ends up shown as queued.
     */
    private void markDownloading() {
        ArrayList tasks = DownloadManager.getInstance().getWaitingTasks();
        if (tasks.size() == 0)  // 没有下载任务
            return;
        int downloading = 0;
        for (DocItem item : items) {
            String cloudName = item.getPath();
            String localName = basePath + accountName + cloudName;
            if (DownloadUtil.contains(tasks, localName)) {
                item.setDownloadStatus(3);  // 下载中状态
                downloading++;
            }
        }
        if (downloading > 0) {
            adapter.notifyDataSetChanged();
        }
    }

    private void showEmpty() {
        listView.setVisibility(View.GONE);
        emptyText.setVisibility(View.VISIBLE);
        emptyImage.setVisibility(View.VISIBLE);
    }

    private void showList() {
        listView.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        emptyImage.setVisibility(View.GONE);
    }

    // 取消menu按键长按默认功能
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Holding the menu key produces repeated events; repeats are swallowed, so only the first
        // press is delivered.
        if (event.getRepeatCount() > 0) { // 长按
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    // 覆写 物理返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                handleBack();
                return true;
        }
        // BACK is consumed. It walks up the folder tree
        // instead of finishing at once.
        return super.onKeyDown(keyCode, event);
    }

    // 手势返回时的处理
    @Override
    protected void onSwipeBack() {
        // The swipe-back gesture follows the same path as the hardware back key: leave selection,
        // climb a level, or close at root.
        handleBack();
    }

    /**
     * A result counts only with RESULT_OK and non-null data. Delete and move replies carry the
     * server's JSON under json_string and are installed like direct replies; a file choice leads
     * to upload; a finished upload triggers a full list refresh.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == requestCreateFolder) { // 创建文件夹
            if (resultCode == Activity.RESULT_OK && data != null) {
                createFolder(data.getStringExtra("file_name"));
            }
        } else if (requestCode == requestDetail) { // 删除文件后
            if (resultCode == Activity.RESULT_OK && data != null) {
                String json = data.getStringExtra("json_string");
                DeleteResult result = ResponseParser.parseDelete(json);
                hideSelectBar();
                // 更新列表
                handleDeleteResult(result);
            }
        } else if (requestCode == requestMove) { // 移动或复制后
            if (resultCode == Activity.RESULT_OK && data != null) {
                String json = data.getStringExtra("json_string");
                MoveResult result = ResponseParser.parseMove(json);
                hideSelectBar();
                // 更新列表
                handleMoveResult(result);
            }
        } else if (requestCode == requestFileChoose){
            if(resultCode == Activity.RESULT_OK && data != null){
                // This local list holds the chosen local files and shadows the field of the same
                // name, which is not changed here.
                ArrayList<String> filePaths = data.getStringArrayListExtra("file_path_list");
                uploadFiles(filePaths);
            }
        } else if (requestCode == requestUpload){
            if (resultCode == Activity.RESULT_OK && data != null) {
                String msg = getResources().getString(R.string.asynced_to_cloud_server);
                SnackbarHelper.show(activity, backButton, msg);
                asyncToCloud();
            }
        }
    }

    // 上传成功后，更新列表
    private void asyncToCloud() {
        // Re-fetches the tree after an upload. The list stays disabled until
        // refreshListener.onFinish, so taps cannot act on rows that are about to be replaced.
        listView.setEnabled(false);
        refreshLayout.setRefreshing(true);
        String request = RequestBuilder.buildList(null);
        String url = new ApiUrlBuilder().getListUrl();
        HttpHelper.postJson(activity, url, request, refreshListener);
    }

    /**
     * Like loadListener, but reopens currentDir instead of root, so the user stays in the folder
     * that received the upload. It falls back to root when nothing was loaded and re-enables the
     * list in onFinish.
     */
    private HttpCallback refreshListener = new HttpCallback() {

        @Override
        public void onSuccess(String data) {
            if (data != null) {
                DirListResult result = ResponseParser.parseDirList(data);
                int status = result.getCode();
                if (status == 0) {
                    // 请求成功，加载当前目录
                    if (currentDir == null)
                        currentDir = "root";
                    handleListResult(result, currentDir);
                } else {
                    ToastUtil.show(activity, "" + result.getMessage());
                }
            }
        }

        @Override
        public void onFailure(String error) {
            ToastUtil.show(activity, error);
            finish();
        }

        @Override
        public void onFinish() {
            listView.setEnabled(true);
            refreshLayout.setRefreshing(false);
            refreshLayout.setEnabled(false);
        }
    };

    // 上传文件
    private void uploadFiles(ArrayList<String> list) {
        // An empty or null choice does nothing. Logged-out users get a timeout tip instead of an
        // upload.
        if (list == null || list.size() == 0) {
            return;
        }
        if (!UserSession.getInstance().isLoggedIn()) {
            TipDialog.getInstance(activity).show(getResources().getString(R.string.out_time_tip));
        } else {
            // 检查容量是否足够
            long uploadSize = totalFileSize(list);
            // Blocks the upload when new bytes plus used capacity reach the total, e.g. total
            // 1000, used 900 and upload 100 gives 1000 >= 1000, so the expand-capacity dialog
            // opens instead.
            long totalCapacity = CustomApp.getInstance().getTotalCapacity();
            if (uploadSize + usedCapacity() >= totalCapacity) {
                showCapacityDialog();
            } else {
                Intent intent = new Intent(activity,FileUploadActivity.class);
                intent.putExtra("file_type",2);
                String file_dir = null;
                // The upload screen takes the directory without the root prefix: "root/work"
                // becomes "work", and "root" becomes an empty string; null currentDir stays null.
                if (currentDir != null) {
                    if (currentDir.startsWith("root/")) {
                        file_dir = currentDir.substring("root/".length());
                    } else if (currentDir.startsWith("root")) {
                        file_dir = currentDir.substring("root".length());
                    }
                }
                intent.putExtra("file_dir",file_dir);
                intent.putStringArrayListExtra("file_path_list",list);
                startActivityForResult(intent,requestUpload);
            }
        }
    }

    // 文件总大小
    private long totalFileSize(ArrayList<String> filePaths) {
        // Only paths that exist and are regular files add to the total; missing files and
        // directories count as 0.
        if (filePaths == null || filePaths.size() <= 0) {
            return 0;
        }
        long size = 0;
        for (String path : filePaths) {
            File file = new File(path);
            if (file.exists() && file.isFile()) {
                size += file.length();
            }
        }
        return size;
    }

    /**
     * Confirming opens cloud settings with is_expend_capacity set; unlike the pay button, this
     * screen stays open underneath.
     */
    private void showCapacityDialog() {
        // 弹出对话框
        new ConfirmDialog(activity, R.style.dialog, "已超出用户私有云空间容量限制，现在去扩容？", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(Dialog dialog, boolean confirm) {
                if (confirm) {
                    dialog.dismiss();
                    Intent intent = new Intent(activity, CloudSettingActivity.class);
                    intent.putExtra("is_expend_capacity", true);
                    startActivity(intent);
                }
            }
        })
                .setTitle("提示")
                .setConfirmText("扩容")
                .show();
    }

    // 已使用容量
    private long usedCapacity() {
        // Used space is the sum of the document, photo, video and music sizes cached in CustomApp.
        return CustomApp.getInstance().getDocSize()
                + CustomApp.getInstance().getPhotoSize()
                + CustomApp.getInstance().getVideoSize()
                + CustomApp.getInstance().getMusicSize();
    }

    private void removeItem(String currentDir, String shortName) {
        int removeIndex = indexOfName(shortName);
        if (removeIndex == -1) return;
        if (folderJson != null && removeFromJson(currentDir, shortName)) {
            items.remove(removeIndex);
            adapter.notifyDataSetChanged();
        }
    }

    // API 19
    @TargetApi(19)
    private boolean removeFromJson(String currentDir, String fileName) {
        boolean success = false;
        try {
            JSONArray fileArray = folderJson.getJSONArray(currentDir);
            if (fileArray != null) {
                int removeIndex = findJsonIndex(fileArray, fileName);
                if (removeIndex != -1) {
                    folderJson.getJSONArray(currentDir).remove(removeIndex);
                    success = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return success;
    }

    private int findJsonIndex(JSONArray fileArray, String item) {
        for (int i = 0; i < fileArray.length(); i++) {
            try {
                JSONObject obj = fileArray.getJSONObject(i);
                if (obj.has("fileName")) {
                    String name = obj.getString("fileName");
                    if (name != null) {
                        if (item.equals(name)) {
                            return i;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    private int indexOfName(String shortName) {
        int removeIndex = -1;
        for (int i = 0; i < items.size(); i++) {
            String serverName = items.get(i).getPath();
            if (serverName.equals(shortName)) {
                removeIndex = i;
                break;
            }
        }
        return removeIndex;
    }

    /**
     * Rejects a null or empty name and any name containing a space, each with a toast and no
     * request.
     */
    private void createFolder(String text) {
        if (text == null ) {
            ToastUtil.show(activity, "文件夹名称不能为空");
            return;
        } else if (text.length() == 0) {
            ToastUtil.show(activity, "文件夹名称不能为空");
            return;
        } else if (text.contains(" ")) {
            ToastUtil.show(activity, "文件夹名称不能包含空格");
            return;
        }
        LoadingDialog.getInstance().showWithMessage(activity, "正在创建...", true);
        String folderFullName = null;
        if (currentDir != null) {
            // Cutting four characters removes "root": currentDir "root" with "x" gives "/x", and
            // "root/a" gives "/a/x". With no currentDir the bare name is sent.
            folderFullName = (currentDir + "/" + text).substring(4); //去掉root
        } else {
            folderFullName = text;
        }
        String requestFolder = RequestBuilder.buildCreateFolder(folderFullName);
        String url = new ApiUrlBuilder().getCreateFolderUrl();
        HttpHelper.postJson(activity, url, requestFolder, createFolderListener);
    }

    /**
     * A failure only shows a toast and keeps the screen, unlike the initial load; the loading
     * dialog closes in onFinish.
     */
    private HttpCallback createFolderListener = new HttpCallback() {

        @Override
        public void onSuccess(String data) {
            if (data != null) {
                CreateFolderResult result = ResponseParser.parseCreateFolder(data);
                int status = result.getCode();
                if (status == 0) {
                    handleCreateFolderResult(result);
                } else {
                    ToastUtil.show(activity, "" + result.getMessage());
                }
            }
        }

        @Override
        public void onFailure(String error) {
            ToastUtil.show(activity, error);
        }

        @Override
        public void onFinish() {
            LoadingDialog.getInstance().dismiss();
        }
    };


    /**
     * Same snapshot-install flow as handleDeleteResult; the new folder appears once currentDir, or
     * root if unset, is redrawn.
     */
    private void handleCreateFolderResult(CreateFolderResult result) {
        DirContent dirContent = result.getContent();
        if (dirContent == null) {
            showEmpty();
            return;
        }
        filePaths = dirContent.getFilePaths();
        if (filePaths == null) {
            showEmpty();
            return;
        }
        folderJson = dirContent.getFolderJson();
        if (folderJson == null) {
            showEmpty();
            return;
        }
        if (folderJson.length() == 0 && filePaths.size() == 1) {
            showEmpty();
        } else {
            // 新建文件夹成功，加载当前目录
            if (currentDir == null) {
                currentDir = "root";
            }
            loadDir(currentDir);
        }
    }

    /**
     * Leaves selection mode by putting every file and folder row back into the neutral state,
     * selected and not checkable, so countSelected reads 0. The back row is not touched.
     */
    private void clearSelection() {
        for (DocItem curItem : items) {
            if (curItem.getType() == 1 || curItem.getType() == 2) { // 文件或文件夹
                curItem.setSelected(true);
                curItem.setCheckable(false);
            }
        }
        adapter.notifyDataSetChanged();
        hideSelectBar();
    }

    /**
     * With selection on, back only leaves selection. At root, or before anything has loaded, it
     * closes the screen. Otherwise it drops the saved scroll entry and opens the parent:
     * "root/a/b" goes to "root/a". A non-root key without a slash does nothing.
     */
    private void handleBack() {
        if (batchBar.getVisibility() == View.VISIBLE) {
            clearSelection();
        } else {
            if (currentDir != null) {
                if (currentDir.equals("root")) {
                    finish();
                } else if (currentDir.contains("/")) {
                    scrollPositions.remove(currentDir);
                    int index = currentDir.lastIndexOf("/");
                    String parent = currentDir.substring(0, index);
                    loadDir(parent);
                }
            } else {
                finish();
            }
        }
    }

}
