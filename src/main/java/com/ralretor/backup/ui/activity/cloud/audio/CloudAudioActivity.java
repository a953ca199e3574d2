/*
 * Shows the user's cloud-stored audio in a paged list and lets them batch delete files on the
 * server, queue downloads, open a detail screen, or pick local audio to upload. onCreate runs init
 * and then initData, which posts the first list request; loadCallback builds audioItems and the
 * adapter, and each later page from loadMore is appended by loadMoreCallback. Select mode lives in
 * the visibility of rlSel and rlBatch plus the selectMode and checked flags on each AudioItem.
 * Each item's state integer is set by markLocalFiles, markDownloadingFiles and downloadListener.
 * downloadListener is registered once, on the first non-empty load, and removed in onDestroy.
 */
package com.ralretor.backup.ui.activity.cloud.audio;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralretor.CustomApp;
import com.ralretor.backup.model.service.download.DownloadInfo;
import com.ralretor.backup.model.service.download.DownloadManager;
import app.download.TaskListUtils;
import com.ralretor.backup.model.service.download.FileDownloadService;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.activity.cloud.acc.CloudSettingActivity;
import com.ralretor.backup.ui.activity.local.audio.LocalAudioListActivity;
import app.dialog.ActionPopupMenu;
import app.dialog.LoadingDialog;
import com.ralretor.ui.activity.R;

import com.liulishuo.filedownloader.BaseDownloadTask;

import entity.CloudFileInfo;
import entity.CloudListResponse;
import entity.CloudDeleteResponse;

import bean.AudioItem;

import api.RequestBuilder;
import api.ResponseParser;
import app.parse.HttpHelper;

import fileutil.FileNameUtil;
import app.cache.AppCachePrefs;
import config.AppInfo;
import session.UserSession;

import api.ApiUrlBuilder;
import callback.HttpCallback;
import adapter.AudioListAdapter;
import dialog.ConfirmDialog;
import toast.ToastUtil;
import snackbar.SnackbarHelper;
import app.util.NetworkUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 云端音频列表界面
 */
public class CloudAudioActivity extends BaseGestureActivity {
    // 标题
    private TextView tvTitle;
    // 标题栏-返回按钮
    private ImageButton ibBack;
    // 标题栏-添加按钮
    private ImageButton ibAdd;
    // 当前界面
    private CloudAudioActivity activity;
    // 音频列表视图
    private RecyclerView rvAudio;
    // 音频列表线性布局管理器
    private LinearLayoutManager layoutManager;
    // 音频数据列表
    private ArrayList<AudioItem> audioItems;
    // 音频数据列表适配器
    private AudioListAdapter adapter;
    // 视图-空
    private ImageView ivEmpty;
    // 文本-空
    private TextView tvEmpty;
    // 音频选择模式-布局
    private RelativeLayout rlSel;
    // 音频选中数量
    private TextView tvSelTitle;
    // 音频全选按钮
    private Button btnSel;
    // 音频选择模式-关闭按钮
    private ImageButton ibClose;
    // 音频批量操作按钮布局
    private RelativeLayout rlBatch;
    // 删除按钮
    private Button btnDel;
    // 下载按钮
    private Button btnDown;

    // 音频本地存储目录
    private String audioDir;

    // 是否正在加载更多
    private boolean isLoadingMore = false;

    // 分页加载上限
    private boolean noMoreData = false;

    // 音频链接前缀
    private String urlPrefix;
    // 未开通功能布局
    private RelativeLayout rlPayTip;
    // 开通按钮
    private Button btnGoPay;

    // 音频摘要请求码
    private final int requestCodeSummary = 10001;
    // 添加音频请求码
    private final int requestCodeAddAudio = 10002;

    // SwipeRefreshLayout
    private SwipeRefreshLayout srlLoading;
    // 是否已注册下载监听
    private boolean isListenerAdded = false;

    /**
     * 设置布局
     *
     * @param savedInstanceState 实例状态
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before init runs findViewById. initData must follow init because
        // it drives srlLoading, which init looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_audio_list);
        activity = this;
        init();
        initData();
    }

    /**
     * 所有UI初始化
     */
    private void initViews() {
        // Runs inside init before setListeners, because every listener reads these fields; each id
        // must exist in activity_cloud_audio_list.
        tvTitle = (TextView) findViewById(R.id.tv_title);
        ibBack = (ImageButton) findViewById(R.id.ib_back);
        ibAdd = (ImageButton) findViewById(R.id.ib_add);
        rvAudio = (RecyclerView) findViewById(R.id.rv_audio);
        srlLoading = (SwipeRefreshLayout) findViewById(R.id.srl_loading);
        ivEmpty = (ImageView) findViewById(R.id.iv_empty);
        tvEmpty = (TextView) findViewById(R.id.tv_empty);
        rlSel = (RelativeLayout) findViewById(R.id.rl_sel);
        tvSelTitle = (TextView) findViewById(R.id.tv_sel_title);
        btnSel = (Button) findViewById(R.id.btn_sel);
        ibClose = (ImageButton) findViewById(R.id.ib_close);
        rlBatch = (RelativeLayout) findViewById(R.id.rl_batch);
        btnDel = (Button) findViewById(R.id.btn_del);
        btnDown = (Button) findViewById(R.id.btn_down);
        rlPayTip = (RelativeLayout) findViewById(R.id.rl_pay_tip);
        btnGoPay = (Button) findViewById(R.id.btn_go_pay);
    }

    /**
     * 退出选择模式，重置所有条目的状态
     */
    private void clearSelectState() {
        // Leaves every item checked and out of select mode, the same resting state showAudioList
        // gives new items. getSelectedNames needs both flags, so it returns an empty list after
        // this.
        for (AudioItem item : audioItems) {
            item.setChecked(true);
            item.setSelectMode(false);
        }
        adapter.f();
    }

    /**
     * 设置所有事件监听函数
     */
    private void setListeners() {
        // 设置标题栏返回按钮点击事件
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBack();
            }
        });
        // 设置标题栏添加按钮点击事件
        ibAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Users without cloud enabled get no response. While the srlLoading check holds, a
                // wait toast replaces the menu.
                if (UserSession.getInstance().isCloudEnabled()) {
                    if (srlLoading.b()) {
                        ToastUtil.show(activity, "数据加载中，请稍后");
                    } else {
                        showAddMenu();
                    }
                }
            }
        });
        // 设置选择栏关闭按钮点击事件
        ibClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideBatchBar();
                clearSelectState();
            }
        });
        // 设置选择栏全选按钮点击事件
        btnSel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's own text serves as the toggle state. updateSelectedCount and
                // resetSelAllText write the same two literals, so any change to them must be made
                // in all three places.
                if (btnSel.getText().toString().equals("全选")) {
                    selectAll();
                    btnSel.setText("取消");
                } else if (btnSel.getText().toString().equals("取消")) {
                    unselectAll();
                    btnSel.setText("全选");
                }
            }
        });
        // 设置删除音频按钮点击事件
        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every item in the list is checked against DownloadManager by URL, not just the
                // checked ones. For example, with three items where only one is selected but
                // another is downloading, the whole delete is still refused.
                if (getSelectedCount() != 0) {
                    for (AudioItem item : audioItems) {
                        String audioUrl = item.getUrl();
                        if (DownloadManager.getInstance().containsTask(audioUrl)) {
                            ToastUtil.show(activity, "文件下载中，请下载完成后删除");
                            return;
                        }
                    }
                    showDeleteConfirm();
                } else {
                    ToastUtil.show(activity, "没有音频被选中");
                }
            }
        });
        // 设置下载音频按钮点击事件
        btnDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On Wi-Fi the download starts at once. On any other network showNetworkTip asks
                // first and then calls the same downloadSelected.
                if (getSelectedCount() == 0) {
                    ToastUtil.show(activity, "没有音频被选中");
                } else {
                    if (NetworkUtils.isWifi(activity)) {
                        downloadSelected();
                    } else {
                        showNetworkTip();
                    }
                }
            }
        });
        // 设置音频列表滑动事件-分页
        rvAudio.a(new RecyclerView.OnScrollListener() {
            // Updated on each onScrolled from the layout manager and read once scrolling settles
            // in onScrollStateChanged.
            int lastVisiblePosition;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (adapter == null) {
                    return;
                }
                if (newState == 0) {
                    // 滑动停止
                    if ((lastVisiblePosition + 1) == adapter.a()) {
                        if (!noMoreData && !isLoadingMore) {
                            loadMore();
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisiblePosition = layoutManager.v();
            }
        });
        // 跳转支付界面
        btnGoPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish() removes this list, so backing out of the settings screen does not
                // return here.
                Intent intent = new Intent(activity, CloudSettingActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * 点击添加菜单，选择添加音频后进行处理
     */
    private void showAddMenu() {
        // Menu index 0 maps to openLocalAudio in the switch below; any new entry needs a matching
        // case at its index.
        ArrayList<String> menuList = new ArrayList<>();
        menuList.add("添加音频");

        final ActionPopupMenu menu = new ActionPopupMenu(activity, menuList);
        menu.showAt(ibAdd);
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                menu.dismiss();
                switch (i) {
                    case 0:
                        openLocalAudio();
                        break;

                    default:
                        break;
                }
            }
        });
    }

    /**
     * 加载更多数据
     */
    private void loadMore() {
        // The paging cursor is the name of the last loaded item, passed to buildAudioListParams
        // (the first page passes null). With no list or an empty list, no request is made and
        // isLoadingMore stays false. The flag is cleared again in loadMoreCallback.onFinish.
        if (audioItems == null) {
            return;
        }
        int size = audioItems.size();
        if (size == 0) {
            return;
        }
        String audioName = audioItems.get(size - 1).getName();
        String filter = RequestBuilder.buildAudioListParams(audioName);
        String url = new ApiUrlBuilder().getAudioListUrl();
        HttpHelper.postJson(activity, url, filter, loadMoreCallback);
        isLoadingMore = true;
    }

    /**
     * 获取音频选中列表
     *
     * @return 音频选中列表
     */
    private ArrayList<String> getSelectedNames() {
        // Requires both select mode and checked. Outside select mode items stay checked, so this
        // still returns an empty list there.
        ArrayList<String> list = new ArrayList<>();
        for (AudioItem item : audioItems) {
            if (item.isSelectMode() && item.isChecked()) {
                list.add(item.getName());
            }
        }
        return list;
    }

    /**
     * 设置全选按钮显示“全选”字样
     */
    private void resetSelAllText() {
        btnSel.setText("全选");
    }

    /**
     * 弹提示框：当前网络非WIFI时确认是否继续下载
     */
    private void showNetworkTip() {
        // downloadSelected runs only when the listener reports isCancel as true. In that case this
        // code dismisses the dialog itself before starting the download.
        new ConfirmDialog(activity, R.style.dialog, "当前网络非WIFI，是否继续下载？", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onClick(Dialog dialog, boolean isCancel) {
                if (isCancel) {
                    dialog.dismiss();
                    downloadSelected();
                }
            }
        }).setTitleText("网络提醒").setPositiveText("下载").show();
    }

    /**
     * 云端音频列表项单击事件处理函数
     *
     * @param position 事件位置
     */
    public void onItemClick(int position) {
        // Taps are routed by rlBatch visibility: in select mode they toggle the item, otherwise
        // they open the detail screen.
        if (rlBatch.getVisibility() == View.VISIBLE) {
            toggleItem(position);
        } else {
            openSummary(position);
        }
    }

    /**
     * 云端音频列表项长按事件处理函数
     *
     * @param position 事件位置
     */
    public void onItemLongClick(int position) {
        toggleSelectMode(position);
    }

    /**
     * 下载列表选中的音频
     */
    private void downloadSelected() {
        // An item is skipped when a file with its FileNameUtil-derived name already exists in
        // audioDir. With three selected and two on disk, one task is queued; with all three on
        // disk the toast shows instead. Selection is cleared and the bar hidden in both cases.
        ArrayList<DownloadInfo> tasks = new ArrayList<>();
        for (AudioItem item : audioItems) {
            if (item.isSelectMode() && item.isChecked()) {
                String audioFileName = FileNameUtil.getFileName(item.getName());
                String url = item.getUrl();
                // 音频存储于“音频”文件夹里
                File file = new File(audioDir, audioFileName);
                if (!file.exists()) {
                    DownloadInfo info = new DownloadInfo();
                    // The task is tagged with type 5 before being passed to FileDownloadService.
                    info.setType(5);
                    info.setFileName(audioFileName);
                    info.setUrl(url);
                    tasks.add(info);
                }
            }
        }
        clearSelectState();
        hideBatchBar();
        if (tasks.size() == 0) {
            ToastUtil.show(activity, "音频已下载");
        } else {
            addDownloadTasks(tasks);
        }
    }

    /**
     * 添加下载任务
     *
     * @param tasks 下载任务列表
     */
    private void addDownloadTasks(ArrayList<DownloadInfo> tasks) {
        // An ArrayList resolves to the Serializable overload of putExtra, so DownloadInfo must be
        // serializable for the intent to be delivered. The service reads the "cmd" and "taskList"
        // keys.
        Intent intent = new Intent(activity, FileDownloadService.class);
        intent.putExtra("cmd", "cmd_add_task");
        intent.putExtra("taskList", tasks);
        activity.startService(intent);
    }

    /**
     * 删除选中音频
     */
    private void showDeleteConfirm() {
        // Same confirmation pattern as showNetworkTip: deleteSelected runs only when isCancel is
        // true.
        ConfirmDialog dialog = new ConfirmDialog(activity, R.style.dialog, "删除选中的音频文件？", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onClick(Dialog dialog, boolean isCancel) {
                if (isCancel) {
                    dialog.dismiss();
                    deleteSelected();
                }
            }
        });
        dialog.setTitleText("提示").setPositiveText("删除").show();
    }

    /**
     * 音频摘要界面
     *
     * @param position 选中音频在列表中的索引
     */
    public void openSummary(int position) {
        // Passes the item's metadata as extras. A RESULT_OK reply carrying file_name comes back
        // through onActivityResult under requestCodeSummary and removes that item.
        if (UserSession.getInstance().isCloudEnabled()) {
            AudioItem item = audioItems.get(position);
            String url = item.getUrl();
            String fileName = item.getName();
            long fileLen = item.getFileLen();
            String dateTime = item.getDateTime();
            long duration = item.getDuration();
            Intent intent = new Intent(activity, AudioSummaryActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("file_name", fileName);
            intent.putExtra("file_len", fileLen);
            intent.putExtra("date_time", dateTime);
            intent.putExtra("duration", duration);
            startActivityForResult(intent, requestCodeSummary);
        }
    }

    /**
     * 删除音频，确认
     */
    private void deleteSelected() {
        // Collects names by the checked flag alone. Inside select mode this matches
        // getSelectedNames; an empty result returns before any dialog or request.
        ArrayList<String> names = new ArrayList<>();
        for (AudioItem item : audioItems) {
            if (item.isChecked()) {
                names.add(item.getName());
            }
        }
        if (names.size() == 0) {
            return;
        }
        final String msg = "正在删除音频...";
        LoadingDialog.getInstance().showWithMessage(activity, msg, true);
        String filter = RequestBuilder.buildDeleteParams(names);
        String url = new ApiUrlBuilder().getAudioDeleteUrl();
        HttpHelper.postJson(activity, url, filter, new HttpCallback() {
            @Override
            public void onSuccess(String ret) {
                // removeDeletedItems must run before clearSelectState. It reads the selection
                // through getSelectedNames, which returns nothing once clearSelectState drops
                // select mode. The server's used-space value is copied into CustomApp on each
                // successful delete.
                if (ret != null) {
                    CloudDeleteResponse response = ResponseParser.parseDeleteResult(ret);
                    if (response.getCode() == 0) {
                        removeDeletedItems();
                        hideBatchBar();
                        clearSelectState();

                        String usedSpc = response.getUsedSpace();
                        CustomApp.getInstance().setUsedSpace(usedSpc);
                        ToastUtil.show(activity, "已删除");
                    } else {
                        ToastUtil.show(activity, "" + response.getMsg());
                    }
                }
            }

            @Override
            public void onFailure(String msg) {
                ToastUtil.show(activity, msg);
            }

            @Override
            public void onFinish() {
                // onFinish dismisses the loading dialog shown above, whether the request succeeded
                // or failed.
                LoadingDialog.getInstance().dismiss();
            }
        });
    }

    /**
     * 删除音频：界面变动
     */
    private void removeDeletedItems() {
        ArrayList<String> nameList = getSelectedNames();
        if (nameList == null) {
            return;
        }
        if (nameList.size() == 0) {
            return;
        }
        // Each name removes at most one item, through the linear search in removeItem.
        for (String name : nameList) {
            removeItem(name);
        }
        adapter.f();
    }

    /**
     * 删除音频：从音频列表中删除
     *
     * @param audioName 音频名称
     */
    private void removeItem(String audioName) {
        // Only the first item with an equal name is removed. A name not in the list leaves the
        // list unchanged.
        int index = -1;
        int size = audioItems.size();
        for (int i = 0; i < size; i++) {
            if (audioName.equals(audioItems.get(i).getName())) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            audioItems.remove(index);
        }
    }

    /**
     * 取消选中所有音频
     */
    public void unselectAll() {
        // Keeps select mode on and unchecks everything, so the count becomes 0 and the button
        // reads "全选".
        for (AudioItem item : audioItems) {
            item.setChecked(false);
            item.setSelectMode(true);
        }
        adapter.f();
        int count = getSelectedCount();
        updateSelectedCount(count);
    }

    /**
     * 选中全部音频
     */
    public void selectAll() {
        // Every item ends up checked, so the count equals the list size and updateSelectedCount
        // writes "取消".
        for (AudioItem item : audioItems) {
            item.setChecked(true);
            item.setSelectMode(true);
        }
        adapter.f();
        int count = getSelectedCount();
        updateSelectedCount(count);
    }

    /**
     * 添加音频跳转事件
     */
    private void openLocalAudio() {
        // is_from_cloud is read by the local list screen. Its RESULT_OK reply triggers a full
        // reload in onActivityResult.
        Intent intent = new Intent(activity, LocalAudioListActivity.class);
        intent.putExtra("is_from_cloud", true);
        startActivityForResult(intent, requestCodeAddAudio);
    }

    /**
     * 启动后初始化操作
     */
    private void init() {
        // setEnabled(false) turns off the pull gesture, so the spinner only shows through
        // setRefreshing calls in this class. hideBatchBar starts the screen in normal mode.
        toolbarHelper.titleBar(R.id.toolbar).init();
        initViews();
        setListeners();

        srlLoading.setEnabled(false);
        srlLoading.setColorSchemeResources(R.color.blue);

        // 设置默认线性样式（竖直滚动）
        layoutManager = new LinearLayoutManager(this);
        rvAudio.setLayoutManager(layoutManager);

        // The ripple background is applied only on API 21 and above; older devices keep the
        // layout's background.
        if (CustomApp.getInstance().getSdkInt() >= 21) {
            btnDown.setBackgroundResource(R.drawable.ripple_bg);
            btnDel.setBackgroundResource(R.drawable.ripple_bg);
        }

        hideBatchBar();
    }

    /**
     * 初始化本地存储目录并加载音频列表
     */
    private void initData() {
        // audioDir must be set before the first response arrives, because markLocalFiles and
        // downloadSelected build file paths from it.
        audioDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                + new AppInfo(activity).getAppDirName() + File.separator + "音频";

        srlLoading.setRefreshing(true);
        loadAudioList();
    }

    /**
     * 获取音频列表
     */
    private void loadAudioList() {
        // A null cursor asks for the first page. loadMore uses the same URL with the last name
        // instead.
        String filter = RequestBuilder.buildAudioListParams(null);
        String url = new ApiUrlBuilder().getAudioListUrl();
        HttpHelper.postJson(activity, url, filter, loadCallback);
    }

    /**
     * 加载更多云端音频列表的请求回调处理类
     */
    private HttpCallback loadMoreCallback = new HttpCallback() {
        @Override
        public void onSuccess(String ret) {
            if (ret == null) {
                return;
            }

            CloudListResponse response = ResponseParser.parseCloudList(ret);
            if (response.getCode() == 0) {
                ArrayList<CloudFileInfo> items = response.getList();
                if (items == null) {
                    return;
                }
                int size = items.size();
                int limit = response.getLimit();

                // The selected names are captured before new items are appended, so the appended
                // items cannot affect the snapshot.
                boolean isSelected = false;
                ArrayList<String> selectedList = null;
                if (rlBatch.getVisibility() == View.VISIBLE) {
                    isSelected = true;
                    selectedList = getSelectedNames();
                }

                for (CloudFileInfo item : items) {
                    String audioUrl = urlPrefix + item.getPath();
                    String dateTime = item.getDateTime();
                    String audioName = item.getName();
                    AudioItem audioItem = new AudioItem();
                    audioItem.setDateTime(dateTime);
                    audioItem.setName(audioName);
                    audioItem.setDuration(item.getDuration());
                    audioItem.setUrl(audioUrl);
                    audioItem.setState(0);
                    long fileSize = item.getFileLen();
                    audioItem.setFileLen(fileSize);
                    // Incoming items join select mode when the bar is showing. They start checked
                    // only if their name is already in the snapshot, so new names normally arrive
                    // unchecked.
                    if (isSelected) {
                        audioItem.setSelectMode(true);
                        if (selectedList != null && selectedList.size() > 0) {
                            if (selectedList.contains(audioName)) {
                                audioItem.setChecked(true);
                            } else {
                                audioItem.setChecked(false);
                            }
                        } else {
                            audioItem.setChecked(false);
                        }
                    }
                    audioItems.add(audioItem);
                }
                // With limit 20, a page of 7 marks the end. A full page of 20 allows one more
                // request, whose short or empty reply then sets noMoreData.
                if (size < limit) {
                    adapter.setNoMore(true);

                    // 分页上限
                    noMoreData = true;
                }
                adapter.f();
                // The button text is reset because newly appended unchecked items mean the list is
                // no longer all selected.
                resetSelAllText();
                // Both passes walk the whole list, not only the new page. markDownloadingFiles
                // runs second, so its waiting state 3 overrides the local-file state 1.
                markLocalFiles();
                markDownloadingFiles();
            } else {
                ToastUtil.show(activity, response.getMsg());
            }
        }

        @Override
        public void onFailure(String msg) {
            ToastUtil.show(activity, msg);
        }

        @Override
        public void onFinish() {
            // Runs after both success and failure, so the next scroll stop can page again.
            isLoadingMore = false;
        }
    };

    /**
     * 初次加载云端音频列表的请求回调处理类
     */
    private HttpCallback loadCallback = new HttpCallback() {
        @Override
        public void onSuccess(String ret) {
            if (ret == null) {
                return;
            }
            // Success hands the list to showAudioList. The spinner started by initData or
            // onActivityResult is stopped in onFinish.
            CloudListResponse response = ResponseParser.parseCloudList(ret);
            if (response.getCode() == 0) {
                int limit = response.getLimit();
                showAudioList(response.getList(), limit);
            } else {
                ToastUtil.show(activity, "" + response.getMsg());
            }
        }

        @Override
        public void onFailure(String msg) {
            ToastUtil.show(activity, msg);
        }

        @Override
        public void onFinish() {
            srlLoading.setRefreshing(false);
            srlLoading.setEnabled(false);
        }
    };

    /**
     * 将音频列表显示在界面
     *
     * @param items 音频列表
     * @param limit 每页数量
     */
    private void showAudioList(ArrayList<CloudFileInfo> items, int limit) {
        // A null or empty reply shows the empty view and leaves audioItems and adapter as they
        // were.
        if (items == null) {
            showEmpty();
        } else if (items.size() == 0) {
            showEmpty();
        } else {
            showList();
            urlPrefix = AppCachePrefs.getFileServerDownloadAddr();
            // A reload replaces the list and adapter outright. urlPrefix is read here and reused
            // by loadMoreCallback, so paging relies on a prior non-empty first load.
            audioItems = new ArrayList<>();
            for (CloudFileInfo item : items) {
                String audioUrl = urlPrefix + item.getPath();
                long duration = item.getDuration();
                String dateTime = item.getDateTime();
                String audioName = item.getName();
                AudioItem audioItem = new AudioItem();
                audioItem.setDateTime(dateTime);
                audioItem.setName(audioName);
                audioItem.setDuration(duration);
                audioItem.setUrl(audioUrl);
                audioItem.setState(0);
                long fileSize = item.getFileLen();
                audioItem.setFileLen(fileSize);
                // New items start out of select mode and checked, the same state clearSelectState
                // restores.
                audioItem.setSelectMode(false);
                audioItem.setChecked(true);
                audioItems.add(audioItem);
            }

            // 设置列表适配器
            adapter = new AudioListAdapter(this, audioItems);
            // noMoreData is reset so a reload can page again. It is set again if this first page
            // is already short.
            noMoreData = false;
            if (items.size() < limit) {
                // 条目不足一页，已无更多数据
                adapter.setNoMore(true);

                // 分页上限
                noMoreData = true;
            }
            rvAudio.setAdapter(adapter);
            rvAudio.setItemAnimator(null);

            markLocalFiles();
            markDownloadingFiles();
            // The flag keeps reloads from adding the same listener twice. It is added only after a
            // non-empty load and removed in onDestroy.
            if (!isListenerAdded) {
                DownloadManager.getInstance().addListener(downloadListener);
                isListenerAdded = true;
            }

            // Without cloud enabled the list is still shown, but the download button is greyed and
            // disabled and the pay tip is displayed.
            if (UserSession.getInstance().isCloudEnabled()) {
                rlPayTip.setVisibility(View.GONE);
            } else {
                rvAudio.setEnabled(true);

                // 设置下载按钮样式为禁用
                btnDown.setTextColor(getResources().getColor(R.color.txt_gray));
                btnDown.setEnabled(false);

                rlPayTip.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 遍历本地存储文件，更新本地已存在文件的标志
     */
    private void markLocalFiles() {
        // Only items whose file exists are moved to state 1; the rest keep their current state.
        // adapter.f() is called only when at least one item changed.
        int count = 0;
        for (AudioItem item : audioItems) {
            String audioFileName = item.getName();
            audioFileName = FileNameUtil.getFileName(audioFileName);

            // 音频存储于“音频”文件夹里
            File file = new File(audioDir, audioFileName);
            if (file.exists()) {
                int state = 1;
                item.setState(state);
                count++;
            }
        }

        if (count > 0) {
            adapter.f();
        }
    }

    /**
     * 下载过程中处理已存在于本地的文件的标志状态
     */
    private void markDownloadingFiles() {
        // An empty waiting list returns early. Otherwise each item whose URL TaskListUtils finds
        // among the tasks is set to state 3.
        ArrayList<BaseDownloadTask> tasks = DownloadManager.getInstance().getWaitingTasks();
        if (tasks.size() == 0) {
            return;
        }

        int count = 0;
        for (AudioItem item : audioItems) {
            String audioUrl = item.getUrl();
            // 判断当前文件是否在下载（或等待下载）中
            boolean isDownloading = TaskListUtils.containsTaskName(tasks, audioUrl);
            if (isDownloading) {
                item.setState(3);
                count++;
            }
        }

        if (count > 0) {
            adapter.f();
        }
    }

    /**
     * 下载时，文件的监听函数：UI显示
     * 状态：0 未下载，1 已下载，2 下载中，3 等待下载，4 下载失败
     */
    private DownloadManager.Listener downloadListener = new DownloadManager.Listener() {
        @Override
        public void onStarted(BaseDownloadTask task) {
            // Each callback finds the item by task URL. Tasks whose URL is not in this list leave
            // it untouched.
            String audioUrl = task.getUrl();
            int pos = indexOfUrl(audioUrl);
            if (pos >= 0) {
                audioItems.get(pos).setState(2);
                adapter.f();
            }
        }

        @Override
        public void onBlockComplete(BaseDownloadTask task) {

        }

        @Override
        public void onConnected(BaseDownloadTask task, String savePath, boolean isSupportBreakpointResume, int fileLen, int curLen) {

        }

        @Override
        public void onProgress(BaseDownloadTask task, int fileLen, int curLen) {
            // The state is written, and adapter.f() called, only on the first progress event for
            // an item; later events change nothing while it is already 2.
            String audioUrl = task.getUrl();
            int pos = indexOfUrl(audioUrl);
            if (pos >= 0) {
                int state = audioItems.get(pos).getState();
                if (state != 2) {
                    audioItems.get(pos).setState(2);
                    adapter.f();
                }
            }
        }

        @Override
        public void onPaused(BaseDownloadTask t, int fileLen, int curLen) {

        }

        @Override
        public void onPending(BaseDownloadTask task, int fileLen, int speed) {
            String audioUrl = task.getUrl();
            int pos = indexOfUrl(audioUrl);
            if (pos >= 0) {
                audioItems.get(pos).setState(3);
                adapter.f();
            }
        }

        @Override
        public void onCompleted(BaseDownloadTask task) {
            String audioUrl = task.getUrl();
            int pos = indexOfUrl(audioUrl);
            if (pos >= 0) {
                audioItems.get(pos).setState(1);
                adapter.f();
            }
        }

        @Override
        public void onWarn(BaseDownloadTask task) {

        }

        @Override
        public void onError(BaseDownloadTask task, Throwable err) {
            String audioUrl = task.getUrl();
            int pos = indexOfUrl(audioUrl);
            if (pos >= 0) {
                audioItems.get(pos).setState(4);
                adapter.f();
            }
        }

        @Override
        public void onRemoved(BaseDownloadTask dt) {
            String audioUrl = dt.getUrl();
            int pos = indexOfUrl(audioUrl);
            if (pos >= 0) {
                audioItems.get(pos).setState(0);
                adapter.f();
            }
        }
    };

    /**
     * 获取音频列表数据源里指定音频的索引
     *
     * @param audioUrl 音频链接
     * @return 音频索引
     */
    private int indexOfUrl(String audioUrl) {
        // Returns the first index whose URL equals the argument, or -1 for a null or unknown URL.
        if (audioUrl != null) {
            for (int i = 0; i < audioItems.size(); i++) {
                if (audioUrl.equals(audioItems.get(i).getUrl())) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * 销毁时调用
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this, downloadListener would keep receiving events and touching audioItems after
        // the screen is gone.
        DownloadManager.getInstance().removeListener(downloadListener);
    }

    /**
     * 显示“没有数据”视图界面
     */
    private void showEmpty() {
        // Used when the first page is null or empty; it swaps the list for the empty image and
        // text.
        rvAudio.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.VISIBLE);
        ivEmpty.setVisibility(View.VISIBLE);
    }

    /**
     * 显示正常视图界面
     */
    private void showList() {
        rvAudio.setVisibility(View.VISIBLE);
        tvEmpty.setVisibility(View.GONE);
        ivEmpty.setVisibility(View.GONE);
    }

    /**
     * 进入选择模式后批量操作栏显示
     */
    private void showBatchBar() {
        // The title is set to "全选" here, and toggleSelectMode then replaces it with the count.
        rlSel.setVisibility(View.VISIBLE);
        rlBatch.setVisibility(View.VISIBLE);
        tvSelTitle.setText("全选");
    }

    /**
     * 进入普通模式后批量操作栏隐藏
     */
    private void hideBatchBar() {
        rlSel.setVisibility(View.GONE);
        rlBatch.setVisibility(View.GONE);
    }

    /**
     * 长按音频列表：默认选中当前项
     *
     * @param pos 列表项索引值
     */
    private void toggleSelectMode(int pos) {
        // A long press while in select mode exits it and ignores pos. Otherwise it enters select
        // mode with only the pressed item checked, so the count starts at 1.
        boolean isInChooseMode = rlBatch.getVisibility() == View.VISIBLE;
        if (isInChooseMode) {
            hideBatchBar();
            for (AudioItem item : audioItems) {
                item.setChecked(true);
                item.setSelectMode(false);
            }
        } else {
            showBatchBar();
            for (AudioItem item : audioItems) {
                item.setChecked(false);
                item.setSelectMode(true);
            }

            audioItems.get(pos).setChecked(true);
            int count = 1;
            updateSelectedCount(count);
        }
        adapter.f();
    }

    /**
     * 选中和取消选中
     *
     * @param pos 列表索引值
     */
    private void toggleItem(int pos) {
        // Flips one item's checked flag, then recounts the whole list to refresh the title and
        // button.
        if (audioItems.get(pos).isChecked()) {
            audioItems.get(pos).setChecked(false);
        } else {
            audioItems.get(pos).setChecked(true);
        }
        adapter.f();
        int count = getSelectedCount();
        updateSelectedCount(count);
    }

    /**
     * 获取列表中选中的数量
     *
     * @return 选中的数量
     */
    private int getSelectedCount() {
        // Counts checked items whether or not they are in select mode. Inside select mode this
        // equals the selected count.
        int count = 0;
        for (AudioItem item : audioItems) {
            if (item.isChecked()) {
                count++;
            }
        }
        return count;
    }

    /**
     * 设置音频列表中选中条目的数量
     *
     * @param count 选中条目数
     */
    private void updateSelectedCount(int count) {
        // With 5 items, 5 checked gives "取消" and "选中 5 个", while 4 checked gives "全选" and "选中 4
        // 个".
        if (count == audioItems.size()) {
            btnSel.setText("取消");
        } else {
            btnSel.setText("全选");
        }
        tvSelTitle.setText("选中 " + count + " 个");
    }

    /**
     * 屏蔽长按菜单键事件
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only repeated MENU events from a held key are swallowed; the first press still goes
        // through.
        if ((event.getRepeatCount() > 0 && event.getKeyCode() == KeyEvent.KEYCODE_MENU)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Activity返回事件
     *
     * @param keyCode 按键类型码
     * @param event   按键事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                handleBack();
                return true;

            default:
                break;
        }
        // Back is consumed here, so it only ever goes through handleBack.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 音频摘要及添加音频结果处理
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A RESULT_OK from the detail screen with a file_name removes that item locally. A
        // RESULT_OK from the add screen reloads the whole list with the spinner showing.
        if (requestCode == requestCodeSummary) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String audioName = data.getStringExtra("file_name");
                    removeItem(audioName);
                    adapter.f();
                }
            }
        } else if (requestCode == requestCodeAddAudio) {
            if (resultCode == RESULT_OK) {
                String msg = getResources().getString(R.string.asynced_to_cloud_server);
                SnackbarHelper.show(activity, ibBack, msg);
                srlLoading.setRefreshing(true);
                loadAudioList();
            }
        }
    }

    /**
     * 回退事件处理
     */
    private void handleBack() {
        // 若当前处于选择模块，退出选择模式
        if (rlSel.getVisibility() == View.VISIBLE) {
            // rlSel and rlBatch are always shown and hidden together, so either one's visibility
            // marks select mode.
            hideBatchBar();
            clearSelectState();
        } else {
            finish();
        }
    }

    @Override
    public void onSwipeBack() {
        // The swipe gesture follows the same path as the Back key and the toolbar back button.
        handleBack();
    }
}
