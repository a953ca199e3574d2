/*
 * Shows the pictures of one cloud album as date groups in a RecyclerView, fetching them page by
 * page over HTTP, and lets the user remove pictures from the album, download them, or delete the
 * whole album. The raw server records accumulate in cloudPics. showPics or the load-more callback
 * turns them into PicGroup and PicItem lists held in picGroups, which PicAdapter renders and which
 * every selection and download method walks. A long press enters a select mode in which per-item
 * and per-group checked flags drive the batch bar, the select-all label and the selected count.
 * Download state reaches each item from local file checks, from the current DownloadManager queue,
 * and from a listener registered once the first page is shown.
 */
package com.ralretor.backup.ui.activity.cloud.pic;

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
import com.ralretor.backup.model.service.download.DownloadManager;
import com.ralretor.backup.model.service.download.DownloadInfo;
import app.download.TaskListUtils;
import com.ralretor.backup.model.service.download.FileDownloadService;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.activity.local.pic.LocalPicAlbumDirActivity;
import app.dialog.ActionPopupMenu;
import app.dialog.LoadingDialog;
import com.ralretor.backup.ui.view.picbrowser.touchview.PicBrowserItem;
import com.ralretor.ui.activity.R;

import com.liulishuo.filedownloader.BaseDownloadTask;

import sorting.CacheUtil;

import response.AlbumDeleteResponse;
import response.AlbumPicsResponse;
import response.CloudPicInfo;
import response.PicDeleteResponse;
import response.PicListResponse;

import position.PicPosition;

import model.PicGroup;
import model.PicItem;

import config.AppInfo;
import app.cache.AppCachePrefs;

import filename.FileNameUtil;

import app.parse.HttpHelper;
import api.RequestBuilder;
import api.ResponseParser;

import api.ApiUrlBuilder;

import callback.HttpCallback;

import adapter.PicAdapter;

import dialog.ConfirmDialog;

import snackbar.SnackbarHelper;

import toast.ToastUtil;

import app.util.DateFormatter;
import app.util.NetworkUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 云端相册照片
 */
public class CloudAlbumPicActivity extends BaseGestureActivity {

    /**
     * Reference to this activity, set in onCreate and used as the Context for toasts, dialogs,
     * intents and HTTP calls made from anonymous callbacks.
     */
    private CloudAlbumPicActivity activity;
    private ImageButton backButton;
    private TextView titleText;
    private ImageButton moreButton;
    private ImageButton addButton;
    private RecyclerView picRecyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private ImageView emptyImage;
    private TextView emptyText;

    private RelativeLayout selectBar;
    private TextView selectTitle;
    private Button selectAllButton;
    private ImageButton closeSelectButton;
    private RelativeLayout batchBar;
    private Button removeButton;
    private Button downButton;

    // cloud pics
    private ArrayList<CloudPicInfo> cloudPics;

    // ui pics
    private ArrayList<PicGroup> picGroups;  // pics displayed in the list view
    /**
     * Created in showPics only when the first page has pictures. It holds picGroups, so every
     * method here refreshes the screen by changing that list in place and then calling
     * notifyDataSetChanged.
     */
    private PicAdapter picAdapter;

    private LinearLayoutManager layoutManager;
    /**
     * Value of AppCachePrefs.getFileServerDownloadAddr, read in showPics and prepended to each
     * server path and thumbnail path. The URL stored on a PicItem is therefore remoteRoot plus the
     * server path, and the download listener finds pictures by that full URL.
     */
    private String remoteRoot;
    private String albumName;
    /**
     * Folder where markDownloadedPics and downloadSelected both look for FileNameUtil.toFileName
     * of a picture name, so the two agree on which pictures already exist locally.
     */
    private String localPicDir;

    /**
     * Request codes that onActivityResult switches on; the case labels there need them to be
     * compile-time constants.
     */
    private final int localPicRequestCode = 10001;
    private final int picDetailRequestCode = 10002;

    /**
     * Set after local pictures are added to the album; handleBack turns it into result code
     * 100002.
     */
    private boolean albumChanged = false;
    /**
     * Keeps load-more requests from overlapping: set once loadMorePics posts, and cleared in the
     * callback's onFinish whatever the outcome.
     */
    private boolean loadingMore = false;
    /**
     * Set when a page comes back shorter than the page size; once it is true the scroll listener
     * stops asking for more.
     */
    private boolean noMoreData = false;
    /**
     * Set after pictures are removed successfully; handleBack turns it into result code 100001
     * unless albumChanged overrides it.
     */
    private boolean albumDeleted = false;

    /**
     * Keeps showPics from registering downloadListener a second time when the first page is
     * reloaded after local pictures are added.
     */
    private boolean downloadListenerAdded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // initView must run before initData, because initData writes the title and turns on the
        // spinner through views that findViews looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_album_pic);

        activity = this;

        initView();

        initData();
    }

    private void findViews()
    {
        titleText = (TextView) findViewById(R.id.tv_title);
        backButton = (ImageButton) findViewById(R.id.ib_back);
        moreButton = (ImageButton) findViewById(R.id.ib_more);
        addButton = (ImageButton) findViewById(R.id.ib_add);
        picRecyclerView = (RecyclerView) findViewById(R.id.rv_pics);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.srl_loading);
        emptyImage = (ImageView) findViewById(R.id.iv_empty);
        emptyText = (TextView) findViewById(R.id.tv_empty);

        selectBar = (RelativeLayout) findViewById(R.id.rl_sel);
        selectTitle = (TextView) findViewById(R.id.tv_sel_title);
        selectAllButton = (Button) findViewById(R.id.btn_sel);
        closeSelectButton = (ImageButton) findViewById(R.id.ib_close);
        batchBar = (RelativeLayout) findViewById(R.id.rl_batch);
        removeButton = (Button) findViewById(R.id.btn_remove);
        downButton = (Button) findViewById(R.id.btn_down);
    }

    /**
     * Puts every group and picture back into the non-select state, with select mode off and
     * checked on, which is the same state onPicLongClick produces when it leaves select mode.
     * Callers hide the batch bar alongside, because the load-more callback reads the bar's
     * visibility to decide whether select mode is active.
     */
    private void clearSelection()
    {
        for (PicGroup group : picGroups)
        {
            group.setSelectMode(false);
            group.setChecked(true);
            for (PicItem pic : group.getPics())
            {
                pic.setChecked(true);
                pic.setSelectMode(false);
            }
        }
        picAdapter.notifyDataSetChanged();
    }

    private void setListeners()
    {
        // The back arrow shares handleBack with the hardware back key and the swipe gesture, so
        // all three leave select mode first before closing.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                handleBack();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                CloudAlbumPicActivity.this.openLocalAlbumPicker();
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                CloudAlbumPicActivity.this.showMoreMenu();
            }
        });

        closeSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                CloudAlbumPicActivity.this.hideBatchBar();
                CloudAlbumPicActivity.this.clearSelection();
            }
        });

        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The button's own label holds the toggle state. The select-all text selects every
                // picture and switches the label; the other text clears every check.
                // updateSelectCount and resetSelectAllText also write this label, so the branch
                // taken follows whichever of them wrote it last.
                if (selectAllButton.getText().toString().equals("全选"))
                {
                    int count = CloudAlbumPicActivity.this.selectAllPics();
                    CloudAlbumPicActivity.this.updateSelectCount(count);
                    selectAllButton.setText("取消");
                }
                else if (selectAllButton.getText().toString().equals("取消"))
                {
                    CloudAlbumPicActivity.this.deselectAllPics();
                    CloudAlbumPicActivity.this.updateSelectCount(0);
                    selectAllButton.setText("全选");
                }
            }
        });

        // 从相册中移除
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // countSelectedPics counts checked pictures; an empty selection only shows a toast
                // and sends no request.
                if (countSelectedPics() == 0)
                {
                    ToastUtil.show(activity, "没有照片被选中");
                }
                else
                {
                    confirmRemoveSelected();
                }
            }
        });

        downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (countSelectedPics() == 0)
                {
                    ToastUtil.show(activity, "没有照片被选中");
                }
                else
                {
                    // On Wi-Fi the download starts at once; on any other network the user confirms
                    // first through confirmDownloadOnMobile.
                    if (NetworkUtils.isWifi(activity))
                    {
                        CloudAlbumPicActivity.this.downloadSelected();
                    }
                    else
                    {
                        confirmDownloadOnMobile();
                    }
                }
            }
        });

        // Pages in more pictures. onScrolled records the last visible adapter position, and when
        // scrolling stops with that position on the final adapter item, the next page is
        // requested.
        picRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int lastVisiblePosition;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);

                // 页面停止
                if (CloudAlbumPicActivity.this.picAdapter != null && newState == RecyclerView.SCROLL_STATE_IDLE)
                {
                    // Example: with 40 adapter items, stopping with position 39 visible triggers
                    // loadMorePics, while stopping at 38 does not. noMoreData and loadingMore stop
                    // the request from repeating after the last page or while a request is in
                    // flight.
                    if (lastVisiblePosition + 1 == CloudAlbumPicActivity.this.picAdapter.getItemCount())
                    {
                        if (!noMoreData && !loadingMore)
                        {
                            loadMorePics();
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });
    }

    /**
     * The cursor for the next page is the name of the last picture in the last group after
     * sorting. It is sent as the second argument, where loadFirstPage sends null. A null or empty
     * group list, or an empty last group, ends the call without a request.
     */
    private void loadMorePics()
    {
        if (picGroups == null || picGroups.size() == 0)
        {
            return;
        }
        // 最后一组图片
        ArrayList<PicItem> pics = picGroups.get(picGroups.size() - 1).getPics();
        if (pics == null || pics.size() == 0)
        {
            return;
        }
        // 最后一张照片
        String lPicId = pics.get(pics.size() - 1).getName();
        String body = RequestBuilder.buildAlbumPicsBody(albumName, lPicId);
        String url = new ApiUrlBuilder().getAlbumPicsUrl();
        HttpHelper.postJson(activity, url, body, loadMoreCallback);
        // Raised after posting; loadMoreCallback.onFinish lowers it.
        loadingMore = true;
    }

    /**
     * Appends a page to cloudPics and then rebuilds picGroups from the whole accumulated list
     * instead of merging, so grouping and sorting stay consistent; selection survives the rebuild
     * by picture name. A null result, a non-zero code or a null list leaves the screen unchanged,
     * and only the non-zero code shows the server message.
     */
    private HttpCallback loadMoreCallback = new HttpCallback() {
        @Override
        public void onSuccess(String result)
        {
            if (result == null)
            {
                return;
            }
            PicListResponse response = ResponseParser.parsePicList(result);
            if (response.getCode().intValue() == 0)
            {
                ArrayList<CloudPicInfo> newCloudPics = response.getPics();
                if (newCloudPics == null)
                {
                    return;
                }
                int pageSize = response.getPageSize();

                // 加回原来的云存储图片数据中
                cloudPics.addAll(newCloudPics);
                // 重新拼装所有的UI数据
                boolean selectMode = false;
                // Select mode is detected from the batch bar being visible. The checked names are
                // captured here because picGroups.clear below discards the old PicItem objects.
                ArrayList<String> selectedPics = null;
                if (batchBar.getVisibility() == View.VISIBLE)
                {
                    selectMode = true;
                    selectedPics = CloudAlbumPicActivity.this.getSelectedPaths();
                }
                picGroups.clear();
                for (CloudPicInfo pic : cloudPics)
                {
                    String path = remoteRoot + pic.getPath();
                    String thumbPath = remoteRoot + pic.getThumbPath();
                    String date = pic.getDate();
                    String dateTitle = DateFormatter.toDateTitle(date);

                    PicItem picItem = new PicItem();
                    String picName = pic.getName();
                    picItem.setDate(date);
                    picItem.setName(picName);
                    picItem.setUrl(path);
                    picItem.setThumbUrl(thumbPath);
                    picItem.setStatus(0);
                    picItem.setSize(pic.getSize());
                    // In select mode a new item is checked only if its name was checked before,
                    // and with no prior selection every item starts unchecked. Pictures from the
                    // new page therefore arrive unchecked.
                    if (selectMode)
                    {
                        picItem.setSelectMode(true);
                        if (selectedPics != null && selectedPics.size() > 0)
                        {
                            if (selectedPics.contains(picName))
                            {
                                picItem.setChecked(true);
                            }
                            else
                            {
                                picItem.setChecked(false);
                            }
                        }
                        else
                        {
                            picItem.setChecked(false);
                        }
                    }

                    // 过一遍当前图片所在日期的分组
                    int index = findGroupIndex(picItem);
                    // findGroupIndex matches the first eight characters of the date, so pictures
                    // from the same day share a group. A day not seen yet gets a new group, whose
                    // checked flag is corrected below when in select mode.
                    if (index == -1)
                    {
                        ArrayList<PicItem> datePics = new ArrayList<PicItem>();
                        datePics.add(picItem);

                        PicGroup group = new PicGroup();
                        group.setDate(date);
                        group.setTitle(dateTitle);
                        group.setPics(datePics);
                        group.setSelectMode(selectMode);
                        group.setChecked(true);
                        picGroups.add(group);
                    }
                    else
                    {
                        picGroups.get(index).getPics().add(picItem);
                    }
                }

                // 确保选择模式下的全选正确
                if (selectMode)
                {
                    // Group checkboxes are recomputed only after all items are placed, because a
                    // group is known to be fully selected only once every member is in it.
                    // Example: a group with two previously checked items and one new unchecked
                    // item ends up unchecked.
                    for (PicGroup group : picGroups)
                    {
                        group.setChecked(isGroupAllSelected(group.getPics()));
                    }
                }

                // 排序
                for (PicGroup group : picGroups)
                {
                    // CacheUtil reorders the items in each group and then the groups themselves.
                    // That order also decides which picture is last and therefore becomes the next
                    // loadMorePics cursor.
                    CacheUtil.sortPics(group.getPics());
                }
                CacheUtil.sortGroups(picGroups);

                // A short page marks the end. With a page size of 30, a page of 12 pictures sets
                // noMoreData and tells the adapter there is no more, while a full page of 30
                // leaves paging open.
                if (newCloudPics.size() < pageSize)
                {
                    picAdapter.setNoMore(true);
                    noMoreData = true;
                }

                picAdapter.notifyDataSetChanged();
                // The label goes back to select-all after each page, since the new pictures arrive
                // unchecked.
                resetSelectAllText();

                // mark pictures downloaded
                CloudAlbumPicActivity.this.markDownloadedPics();
                // Statuses must be set again because the rebuild created fresh PicItems with
                // status 0. Local files set status 1 first, and queued tasks then set 3.
                markDownloadingPics();
            }
            else
            {
                ToastUtil.show(activity, response.getMsg());
            }
        }

        @Override
        public void onFailure(String e)
        {
            ToastUtil.show(activity, e);
        }

        @Override
        public void onFinish()
        {
            // Runs after success or failure, so the scroll listener can retry on the next idle
            // stop.
            loadingMore = false;
        }
    };

    /**
     * 取选择模式下被选中照片的名称
     */
    private ArrayList<String> getSelectedPaths()
    {
        // Collects the names of items that are both in select mode and checked; the load-more
        // callback uses the list to restore checks after rebuilding.
        ArrayList<String> selected = new ArrayList<String>();
        for (PicGroup group : picGroups)
        {
            ArrayList<PicItem> datePics = group.getPics();
            if (datePics == null)
            {
                continue;
            }
            for (PicItem pic : datePics)
            {
                if (pic.isSelectMode() && pic.isChecked())
                {
                    selected.add(pic.getName());
                }
            }
        }
        return selected;
    }

    private void resetSelectAllText()
    {
        selectAllButton.setText("全选");
    }

    /**
     * Counts the items that are in select mode and checked, then compares that count with the
     * group size. Three items with two checked gives false. An empty list gives 0 == 0 and returns
     * true, while a null list returns false.
     */
    private boolean isGroupAllSelected(ArrayList<PicItem> pics)
    {
        // 判断该分组是否全部选中
        if (pics == null)
        {
            return false;
        }

        int count = 0;
        for (PicItem pic : pics)
        {
            if (pic.isSelectMode() && pic.isChecked())
            {
                count++;
            }
        }
        return count == pics.size() ? true : false;
    }

    private void confirmDownloadOnMobile()
    {
        // The download starts only when the user confirms; the dialog is dismissed only on that
        // branch.
        new ConfirmDialog(activity, R.style.dialog, "当前网络非WIFI，是否继续下载？", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(Dialog dialog, boolean yes)
            {
                if (yes)
                {
                    dialog.dismiss();
                    CloudAlbumPicActivity.this.downloadSelected();
                }
            }
        }).setTitleText("网络提醒").setConfirmText("下载").show();
    }

    /**
     * Builds one DownloadInfo for each selected picture whose local file is missing under
     * localPicDir, so pictures already downloaded are skipped silently. Selection and the batch
     * bar are cleared before anything is queued. If every selected picture already exists, only a
     * toast is shown.
     */
    private void downloadSelected()
    {
        ArrayList<DownloadInfo> taskList = new ArrayList<DownloadInfo>();
        for (PicGroup group : picGroups)
        {
            ArrayList<PicItem> datePics = group.getPics();
            if (datePics == null)
            {
                continue;
            }
            for (PicItem pic : datePics)
            {
                if (pic.isSelectMode() && pic.isChecked())
                {
                    // markDownloadedPics uses the same FileNameUtil mapping, so a file saved under
                    // this name is later reported as downloaded.
                    String fileName = FileNameUtil.toFileName(pic.getName());
                    File localFile = new File(localPicDir, fileName);
                    String path = pic.getUrl();
                    if (!localFile.exists())
                    {
                        // add to download list
                        DownloadInfo downloadInfo = new DownloadInfo();
                        downloadInfo.setType(1);
                        downloadInfo.setFileName(fileName);
                        downloadInfo.setUrl(path);
                        taskList.add(downloadInfo);
                    }
                }
            }
        }

        clearSelection();

        hideBatchBar();

        if (taskList.size() == 0)
        {
            ToastUtil.show(activity, "照片已下载");
        }
        else
        {
            startDownloadService(taskList);
        }
    }

    /**
     * Hands the task list to FileDownloadService through an ArrayList extra on the intent. When
     * the intent is parcelled, each DownloadInfo inside must be Serializable.
     */
    private void startDownloadService(ArrayList<DownloadInfo> taskList)
    {
        Intent intent = new Intent(activity, FileDownloadService.class);
        intent.putExtra("cmd", "cmd_add_task");
        intent.putExtra("taskList", taskList);
        activity.startService(intent);
    }

    private void confirmRemoveSelected()
    {
        // Removal runs only after the user confirms.
        new ConfirmDialog(activity, R.style.dialog, "从相册中移除该照片？", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(Dialog dialog, boolean yes)
            {
                if (yes)
                {
                    dialog.dismiss();
                    CloudAlbumPicActivity.this.removeSelectedPics();
                }
            }
        }).setTitleText("提示").setConfirmText("移除").show();
    }

    /**
     * Opens the browser on one date group. Every picture of the group at position becomes a
     * PicBrowserItem, and the list is stored on the CustomApp instance instead of in the intent.
     * index tells the detail screen which picture to show first, and an empty group does nothing.
     * A deleted name returned by the detail screen is handled in onActivityResult under
     * picDetailRequestCode.
     */
    public void openPicDetail(int position, int index)
    {
        PicGroup group = picGroups.get(position);
        if (group != null)
        {
            ArrayList<PicItem> pics = group.getPics();
            if (pics == null || pics.size() == 0)
            {
                return;
            }

            ArrayList<PicBrowserItem> sourceItems = new ArrayList<PicBrowserItem>();
            String cacheRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/txbf/tmp/cache/pic/";
            for (PicItem pic : pics)
            {
                String fileName = pic.getName();
                PicBrowserItem browserItem = new PicBrowserItem();
                browserItem.setName(fileName);
                browserItem.setUrl(pic.getUrl());
                browserItem.setSize(pic.getSize());
                // Points the browser at a local thumbnail file in a fixed cache folder on external
                // storage, named from the FileNameUtil form of the picture name with a fixed
                // prefix and suffix.
                browserItem.setThumbPath(cacheRoot + "txbf_thumb_" + FileNameUtil.toFileName(fileName) + ".bk"); // 本地小图文件
                browserItem.setLocal(false);
                browserItem.setSelected(false);
                browserItem.setLocalPath(null);
                sourceItems.add(browserItem);
            }
            CustomApp.getInstance().setBrowserItems(sourceItems);

            Intent intent = new Intent(activity, CloudPicDetailActivity.class);
            intent.putExtra("index", index);
            intent.putExtra("album_name", albumName);
            startActivityForResult(intent, picDetailRequestCode);
        }
    }

    /**
     * 删除分组被选中的照片
     */
    private void removeSelectedPics()
    {
        // Gathers the names of all checked pictures; the remove button shows only with the batch
        // bar, where the checks reflect the user's choice. Nothing is sent for an empty list. The
        // server reply lists the names it actually removed, and only those are dropped locally.
        ArrayList<String> pathsToRemove = new ArrayList<String>();
        // 取被选中的图片名称
        for (PicGroup group : picGroups)
        {
            ArrayList<PicItem> datePics = group.getPics();
            if (datePics == null)
            {
                continue;
            }
            for (PicItem pic : datePics)
            {
                if (pic.isChecked())
                {
                    pathsToRemove.add(pic.getName());
                }
            }
        }

        if (pathsToRemove.size() == 0)
        {
            return;
        }

        // The loading dialog is dismissed in onFinish, which runs after success or failure.
        LoadingDialog.getInstance().showWithMessage(activity, "正在移除照片...", true);
        String body = RequestBuilder.buildRemovePicsBody(albumName, pathsToRemove);
        String url = new ApiUrlBuilder().getRemovePicsUrl();
        HttpHelper.postJson(activity, url, body, new HttpCallback() {
            @Override
            public void onSuccess(String result)
            {
                if (result == null)
                {
                    return;
                }
                PicDeleteResponse response = ResponseParser.parsePicDelete(result);
                if (response.getCode().intValue() == 0)
                {
                    ArrayList<String> remoteDeletedPaths = response.getNames();
                    removePicsByPaths(remoteDeletedPaths);
                    hideBatchBar();
                    clearSelection();
                    ToastUtil.show(activity, "已删除");
                    // handleBack reads this flag and reports result 100001 to the caller when the
                    // screen closes.
                    albumDeleted = true;
                }
                else
                {
                    ToastUtil.show(activity, "" + response.getMsg());
                }
            }

            @Override
            public void onFailure(String e)
            {
                ToastUtil.show(activity, e);
            }

            @Override
            public void onFinish()
            {
                LoadingDialog.getInstance().dismiss();
            }
        });
    }

    /**
     * Removes each name in turn and refreshes the adapter once at the end; a null or empty list
     * leaves everything untouched.
     */
    private void removePicsByPaths(ArrayList<String> paths)
    {
        if (paths == null || paths.size() == 0)
        {
            return;
        }

        for (String path : paths)
        {
            // 查找并删除图片
            removePicByPath(path);
        }

        picAdapter.notifyDataSetChanged();
    }

    /**
     * Removes the first picture with this name from every group that contains one, then removes a
     * group that has no pictures left. Only the last empty group found in the pass is removed,
     * after the loop ends, so removing never shifts the positions still being scanned. Example:
     * deleting the only picture of group 2 in a list of five groups leaves four.
     */
    private void removePicByPath(String path)
    {
        int index = -1, count = picGroups.size();
        for (int i = 0; i < count; i++)
        {
            PicGroup group = picGroups.get(i);
            ArrayList<PicItem> pics = group.getPics();
            if (pics != null)
            {
                int index2 = indexOfPicPath(pics, path);
                if (index2 >= 0)
                {
                    group.getPics().remove(index2);
                }
            }

            // 记录空组
            if (pics == null || pics.size() == 0)
            {
                index = i;
            }
        }

        if (index >= 0)
        {
            picGroups.remove(index);
        }
    }

    /**
     * Matches on the picture name and returns the first index that matches, or -1 for a null or
     * empty list or when nothing matches.
     */
    private int indexOfPicPath(ArrayList<PicItem> pics, String path)
    {
        if (pics == null || pics.size() == 0)
        {
            return -1;
        }

        for (int i = 0; i < pics.size(); i++)
        {
            if (pics.get(i).getName().equals(path))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Unchecks a whole group and its pictures while keeping them in select mode. It then refreshes
     * and recounts the selection across all groups for the title and the select-all label.
     */
    public void deselectGroup(int position)
    {
        picGroups.get(position).setChecked(false);
        for (PicItem pic : picGroups.get(position).getPics())
        {
            pic.setChecked(false);
            pic.setSelectMode(true);
        }
        picAdapter.notifyDataSetChanged();
        int selectCount = countSelectedPics();
        activity.updateSelectCount(selectCount);
    }

    /**
     * Every picture in the group becomes checked and stays in select mode. If that leaves every
     * picture selected, updateSelectCount switches the label to cancel.
     */
    public void selectGroup(int position)
    {
        picGroups.get(position).setChecked(true);
        for (PicItem pic : picGroups.get(position).getPics())
        {
            pic.setChecked(true);
            pic.setSelectMode(true);
        }
        picAdapter.notifyDataSetChanged();
        int selectCount = countSelectedPics();
        activity.updateSelectCount(selectCount);
    }

    /**
     * 选择所有照片
     * @return 所选照片数量
     */
    private int selectAllPics()
    {
        // Marks every group and picture as checked and in select mode, and returns the number of
        // pictures. The select-all handler passes that number to updateSelectCount, and because it
        // equals countAllPics the label there becomes cancel. Groups with a null list are skipped
        // and add nothing.
        int count = 0;
        for (PicGroup group : picGroups)
        {
            group.setChecked(true);
            group.setSelectMode(true);
            ArrayList<PicItem> datePics = group.getPics();
            if (datePics == null)
            {
                continue;
            }
            for (PicItem pic : datePics)
            {
                count++;
                pic.setSelectMode(true);
                pic.setChecked(true);
            }
        }
        picAdapter.notifyDataSetChanged();

        return count;
    }

    private void deselectAllPics()
    {
        // Unchecks everything but keeps select mode on, so the checkboxes stay visible while the
        // batch bar remains shown.
        for (PicGroup group : picGroups)
        {
            group.setChecked(false);
            group.setSelectMode(true);
            ArrayList<PicItem> datePics = group.getPics();
            if (datePics == null)
            {
                continue;
            }
            for (PicItem pic : datePics)
            {
                pic.setSelectMode(true);
                pic.setChecked(false);
            }
        }
        picAdapter.notifyDataSetChanged();
    }

    private void openLocalAlbumPicker()
    {
        // The album name goes to the local picker. A RESULT_OK coming back under
        // localPicRequestCode reloads the first page.
        Intent intent = new Intent(activity, LocalPicAlbumDirActivity.class);
        intent.putExtra("album_name", albumName);
        startActivityForResult(intent, localPicRequestCode);
    }

    private void showMoreMenu()
    {
        // The menu has one entry, so position 0 is the only branch that does anything.
        ArrayList<String> items = new ArrayList<String>();
        items.add("删除相册");
        final ActionPopupMenu menu = new ActionPopupMenu(activity, items);
        menu.showAt(moreButton);
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                menu.dismiss();

                switch (position)
                {
                    // 删除相册
                    case 0:
                        confirmDeleteAlbum();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void confirmDeleteAlbum()
    {
        // With no album name there is nothing to delete, so no dialog opens.
        if (albumName == null)
        {
            return;
        }
        new ConfirmDialog(activity, R.style.dialog, "删除该相册？", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(Dialog dialog, boolean yes)
            {
                if (yes)
                {
                    dialog.dismiss();
                    CloudAlbumPicActivity.this.deleteAlbum();
                }
            }
        }).setTitleText("提示").setConfirmText("删除").show();
    }

    private void deleteAlbum()
    {
        // On success the activity closes through finishWithAlbumDeleted. On a non-zero code or a
        // failure it stays open with a toast, and the loading dialog closes in onFinish either
        // way.
        LoadingDialog.getInstance().showWithMessage(activity, "正在删除相册...", true);
        String body = RequestBuilder.buildDeleteAlbumBody(albumName);
        String url = new ApiUrlBuilder().getDeleteAlbumUrl();
        HttpHelper.postJson(activity, url, body, new HttpCallback() {
            @Override
            public void onSuccess(String result)
            {
                if (result == null)
                {
                    return;
                }
                AlbumDeleteResponse response = ResponseParser.parseAlbumDelete(result);
                if (response.getCode().intValue() == 0)
                {
                    finishWithAlbumDeleted();
                }
                else
                {
                    ToastUtil.show(activity, response.getMsg() + "");
                }
            }

            @Override
            public void onFailure(String e)
            {
                ToastUtil.show(activity, e);
            }

            @Override
            public void onFinish()
            {
                LoadingDialog.getInstance().dismiss();
            }
        });
    }

    private void finishWithAlbumDeleted()
    {
        // Returns RESULT_OK with the album name and finishes at once, without going through
        // handleBack and its result codes.
        Intent intent = new Intent();
        intent.putExtra("album_name", albumName);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void initView()
    {
        // toolbarHelper is provided by the base activity.
        toolbarHelper.titleBar(R.id.toolbar).init();

        findViews();

        setListeners();

        // Used only as a loading spinner: pulling is disabled here and again after each first-page
        // load, and the code turns the spinner on directly.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setColorSchemeResources(R.color.blue);

        layoutManager = new LinearLayoutManager(this);
        picRecyclerView.setLayoutManager(layoutManager);

        // 5.0 及以上使用水波纹背景
        if (CustomApp.getInstance().getSdkVersion() >= 21)
        {
            downButton.setBackgroundResource(R.drawable.ripple_bg);
            removeButton.setBackgroundResource(R.drawable.ripple_bg);
        }

        // The screen starts outside select mode; the bars appear only after a long press.
        hideBatchBar();
    }

    private void initData()
    {
        // Folder under external storage named with AppInfo's directory name; downloadSelected
        // checks the same folder before queuing a picture.
        localPicDir = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + new AppInfo(activity).getAppDirName()
                + File.separator + "照片";

        // The spinner is turned off in loadFirstPageCallback.onFinish, and it is turned on before
        // the album name is read.
        swipeRefresh.setRefreshing(true);

        Intent intent = getIntent();
        // Without a non-empty album_name extra, no request is sent and the title is not set.
        if (intent.hasExtra("album_name"))
        {
            albumName = intent.getStringExtra("album_name");
            if (albumName != null && albumName.length() > 0)
            {
                titleText.setText(albumName);
                loadFirstPage(albumName);
            }
        }
    }

    /**
     * Requests the first page with a null last-picture name, where loadMorePics sends the name of
     * the last picture shown. Also called again after local pictures are added.
     */
    private void loadFirstPage(String album_name)
    {
        // first page
        String latestPicId = null;
        String body = RequestBuilder.buildAlbumPicsBody(album_name, latestPicId);
        String url = new ApiUrlBuilder().getAlbumPicsUrl();
        HttpHelper.postJson(activity, url, body, loadFirstPageCallback);
    }

    /**
     * Replaces cloudPics with the first page and rebuilds the screen. The page size from the
     * response is passed to showPics as total, where a shorter page means the album has no more
     * pictures.
     */
    private HttpCallback loadFirstPageCallback = new HttpCallback() {
        @Override
        public void onSuccess(String result)
        {
            if (result == null)
            {
                return;
            }
            AlbumPicsResponse response = ResponseParser.parseAlbumPics(result);
            if (response.getCode().intValue() == 0)
            {
                cloudPics = response.getPics();
                int total = response.getPageSize();
                CloudAlbumPicActivity.this.showPics(cloudPics, total);
            }
            else
            {
                ToastUtil.show(activity, response.getMsg() + "");
            }
        }

        @Override
        public void onFailure(String e)
        {
            ToastUtil.show(activity, e);
        }

        @Override
        public void onFinish()
        {
            // Runs after success or failure, so the spinner never stays on once a reply arrives;
            // the pull gesture stays disabled.
            CloudAlbumPicActivity.this.swipeRefresh.setRefreshing(false);
            CloudAlbumPicActivity.this.swipeRefresh.setEnabled(false);
        }
    };

    /**
     * A null list and an empty list both show the empty view, and in both cases picGroups and
     * picAdapter keep what they held before. Otherwise picGroups and the adapter are replaced, so
     * a reload discards earlier pages and any selection.
     */
    private void showPics(ArrayList<CloudPicInfo> pics, int total)
    {
        if (pics == null)
        {
            showEmptyView();
            return;
        }
        if (pics.size() == 0)
        {
            showEmptyView();
        }
        else
        {
            hideEmptyView();
            // The prefix is read on each call, so a changed value takes effect from the next load.
            remoteRoot = AppCachePrefs.getFileServerDownloadAddr();

            // 先放入分组
            picGroups = new ArrayList<PicGroup>();
            // Items built here start outside select mode, and their status is not set here.
            // markDownloadedPics and markDownloadingPics below set it for pictures found locally
            // or in the download queue.
            for (CloudPicInfo pic : pics)
            {
                String picPath = remoteRoot + pic.getPath();
                String thumbPath = remoteRoot + pic.getThumbPath();
                String date = pic.getDate();
                String dateTitle = DateFormatter.toDateTitle(date);

                PicItem picItem = new PicItem();
                picItem.setDate(date);
                picItem.setName(pic.getName());
                picItem.setUrl(picPath);
                picItem.setThumbUrl(thumbPath);
                picItem.setSize(pic.getSize());

                // 过一遍当前图片所在日期的分组
                int index = findGroupIndex(picItem);
                // Same day-grouping rule as in the load-more callback. A new group is created for
                // each unseen eight-character date prefix, and it starts checked and out of select
                // mode.
                if (index == -1)
                {
                    ArrayList<PicItem> datePics = new ArrayList<PicItem>();
                    datePics.add(picItem);

                    PicGroup group = new PicGroup();
                    group.setDate(date);
                    group.setTitle(dateTitle);
                    group.setPics(datePics);
                    group.setSelectMode(false);
                    group.setChecked(true);
                    picGroups.add(group);
                }
                else
                {
                    picGroups.get(index).getPics().add(picItem);
                }
            }

            // 排序
            for (PicGroup group : picGroups)
            {
                // Sorting runs after all grouping, so the adapter and loadMorePics see the final
                // order.
                CacheUtil.sortPics(group.getPics());
            }
            CacheUtil.sortGroups(picGroups);

            picAdapter = new PicAdapter(this, picGroups);
            // Reset first, because a reload after adding local pictures must allow paging again.
            noMoreData = false;
            // 是否还有更多照片要加载
            if (pics.size() < total)
            {
                // Example: with a page size of 30, receiving 30 pictures keeps paging on, while 29
                // marks the end.
                picAdapter.setNoMore(true);
                noMoreData = true;
            }
            picRecyclerView.setAdapter(picAdapter);
            // With no item animator, the frequent notifyDataSetChanged calls from download
            // callbacks redraw the list without animation.
            picRecyclerView.setItemAnimator(null);

            // listen for current downloads
            markDownloadedPics();
            markDownloadingPics();
            // Registered only once per activity, since showPics runs again on each reload;
            // onDestroy removes it.
            if (!downloadListenerAdded)
            {
                DownloadManager.getInstance().addListener(downloadListener);
                downloadListenerAdded = true;
            }
        }
    }

    /**
     * check pictures downloaded when adapter setted / more pictures loaded
     */
    private void markDownloadedPics()
    {
        // Sets status 1 on every picture whose FileNameUtil file name exists in localPicDir, and
        // refreshes only if at least one was found. It never lowers a status, so a picture whose
        // file is missing keeps the status it already had.
        int total = 0;
        for (PicGroup group : picGroups)
        {
            ArrayList<PicItem> pics = group.getPics();
            if (pics == null)
            {
                continue;
            }
            for (PicItem pic : pics)
            {
                String fileName = FileNameUtil.toFileName(pic.getName());
                File localFile = new File(localPicDir, fileName);
                if (localFile.exists())
                {
                    pic.setStatus(1);
                    total++;
                }
            }
        }

        if (total > 0)
        {
            picAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 紧跟上方markDownloadedPics，找出还在下载队列中的pic并设置其下载状态
     */
    private void markDownloadingPics()
    {
        // 取当前下载队列
        ArrayList<BaseDownloadTask> tasks = DownloadManager.getInstance().getWaitingTasks();
        // An empty queue means nothing to mark. Otherwise each picture whose URL TaskListUtils
        // finds among the waiting tasks gets status 3, the same value onPending sets, and the list
        // refreshes if any matched.
        if (tasks.size() == 0)
        {
            return;
        }

        int total = 0;
        for (PicGroup group : picGroups)
        {
            ArrayList<PicItem> pics = group.getPics();
            if (pics == null)
            {
                continue;
            }
            for (PicItem pic : pics)
            {
                boolean inQueue = TaskListUtils.containsTaskName(tasks, pic.getUrl());
                if (inQueue)
                {
                    pic.setStatus(3);
                    total++;
                }
            }
        }

        if (total > 0)
        {
            picAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Maps DownloadManager events to item statuses by finding the picture whose URL equals the
     * task URL: pending sets 3, started 2, completed 1, error 4 and removed 0. Connected, block,
     * warning and pause events leave the status alone. A task whose URL matches no loaded picture
     * finds no position and is ignored.
     */
    private DownloadManager.Listener downloadListener = new DownloadManager.Listener() {
        @Override
        public void onPending(BaseDownloadTask downloadTask, int soFar, int total)
        {
            String picUrl = downloadTask.getUrl();
            PicPosition position = findPicPosition(picUrl);
            if (position != null)
            {
                int groupIndex = position.getGroup();
                int picIndex = position.getIndex();
                if (groupIndex >= 0 && picIndex >= 0)
                {
                    PicItem pic = picGroups.get(groupIndex).getPics().get(picIndex);
                    pic.setStatus(3);

                    picAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onConnected(BaseDownloadTask downloadTask, String savePath, boolean immediately, int percent, int total)
        {

        }

        @Override
        public void onStarted(BaseDownloadTask downloadTask)
        {
            // chg download status
            String picUrl = downloadTask.getUrl();
            PicPosition position = findPicPosition(picUrl);
            if (position != null)
            {
                int groupIndex = position.getGroup();
                int picIndex = position.getIndex();
                if (groupIndex >= 0 && picIndex >= 0)
                {
                    PicItem pic = picGroups.get(groupIndex).getPics().get(picIndex);
                    pic.setStatus(2);

                    picAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onBlockComplete(BaseDownloadTask downloadTask)
        {

        }

        @Override
        public void onCompleted(BaseDownloadTask downloadTask)
        {
            // chg download status
            String picUrl = downloadTask.getUrl();
            PicPosition position = findPicPosition(picUrl);
            if (position != null)
            {
                int groupIndex = position.getGroup();
                int picIndex = position.getIndex();
                if (groupIndex >= 0 && picIndex >= 0)
                {
                    PicItem pic = picGroups.get(groupIndex).getPics().get(picIndex);
                    pic.setStatus(1);

                    picAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onWarn(BaseDownloadTask downloadTask)
        {

        }

        @Override
        public void onError(BaseDownloadTask downloadTask, Throwable e)
        {
            String picUrl = downloadTask.getUrl();
            PicPosition position = findPicPosition(picUrl);
            if (position != null)
            {
                int groupIndex = position.getGroup();
                int picIndex = position.getIndex();
                if (groupIndex >= 0 && picIndex >= 0)
                {
                    PicItem pic = picGroups.get(groupIndex).getPics().get(picIndex);
                    pic.setStatus(4);

                    picAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onRemoved(BaseDownloadTask downloadTask)
        {
            String picUrl = downloadTask.getUrl();
            PicPosition position = findPicPosition(picUrl);
            if (position != null)
            {
                int groupIndex = position.getGroup();
                int picIndex = position.getIndex();
                if (groupIndex >= 0 && picIndex >= 0)
                {
                    PicItem pic = picGroups.get(groupIndex).getPics().get(picIndex);
                    pic.setStatus(0);

                    picAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onProgress(BaseDownloadTask downloadTask, int speed, int progress)
        {
            // set download status
            String picUrl = downloadTask.getUrl();
            PicPosition position = findPicPosition(picUrl);
            if (position != null)
            {
                int groupIndex = position.getGroup();
                int picIndex = position.getIndex();
                if (groupIndex >= 0 && picIndex >= 0)
                {
                    PicItem pic = picGroups.get(groupIndex).getPics().get(picIndex);
                    // Progress events arrive repeatedly. The status is written and the list
                    // redrawn only on the first event after a different state, so a stream of
                    // progress events costs one refresh.
                    if (pic.getStatus() != 2)
                    {
                        pic.setStatus(2);

                        picAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        public void onPaused(BaseDownloadTask downloadTask, int speed, int progress)
        {

        }
    };

    /**
     * findout file position in this activity
     * @param picUrl : 照片url
     * @return : 照片所在分组及组内位置，找不到时为null
     */
    private PicPosition findPicPosition(String picUrl)
    {
        // Scans groups and pictures in order and returns the first picture whose URL equals
        // picUrl, with both indexes filled. A null URL or no match returns null, so callers never
        // receive the -1 starting values.
        if (picUrl == null)
        {
            return null;
        }
        PicPosition pos = new PicPosition();
        pos.setGroup(-1);
        pos.setIndex(-1);
        for (int groupIndex = 0; groupIndex < picGroups.size(); groupIndex++)
        {
            ArrayList<PicItem> pics = picGroups.get(groupIndex).getPics();
            if (pics == null)
            {
                continue;
            }
            for (int i = 0; i < pics.size(); i++)
            {
                PicItem pic = pics.get(i);
                if (picUrl.equals(pic.getUrl()))
                {
                    pos.setGroup(groupIndex);
                    pos.setIndex(i);
                    return pos;
                }
            }
        }
        return null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Unregisters the download listener, so later download events no longer touch this
        // activity's list.
        DownloadManager.getInstance().removeListener(downloadListener);
    }

    private void showEmptyView()
    {
        // The list and the empty placeholder are switched together, so only one of them is
        // visible.
        picRecyclerView.setVisibility(View.GONE);

        emptyText.setVisibility(View.VISIBLE);
        emptyImage.setVisibility(View.VISIBLE);
    }

    private void hideEmptyView()
    {
        picRecyclerView.setVisibility(View.VISIBLE);

        emptyText.setVisibility(View.GONE);
        emptyImage.setVisibility(View.GONE);
    }

    private int findGroupIndex(PicItem pic)
    {
        // Compares the first eight characters of the group date and the picture date, the length
        // of the literal, so two timestamps from the same day fall into one group. Returns the
        // first matching index or -1. A date shorter than eight characters makes substring throw
        // StringIndexOutOfBoundsException.
        for (int i = 0; i < picGroups.size(); i++)
        {
            if (picGroups.get(i).getDate().substring(
                    0, "20180316".length()
            ).equals(pic.getDate().substring(
                    0, "20180316".length()
                    )))
            {
                return i;
            }
        }
        return -1;
    }

    private void showBatchBar()
    {
        // The title gets the select-all text here. onPicLongClick overwrites it right afterwards
        // through updateSelectCount.
        selectBar.setVisibility(View.VISIBLE);
        batchBar.setVisibility(View.VISIBLE);
        selectTitle.setText("全选");
    }

    private void hideBatchBar()
    {
        selectBar.setVisibility(View.GONE);
        batchBar.setVisibility(View.GONE);
    }

    /**
     * 长按照片：进入或退出选择模式
     * @param position : 照片组所在位置
     * @param index : 单张照片所在位置
     */
    public void onPicLongClick(int position, int index)
    {
        // Switches select mode according to the pressed group's flag. Leaving restores every item
        // to checked and out of select mode, and counts all pictures. Entering puts every group
        // and picture into select mode with only the pressed picture checked, for a count of 1.
        int selectCount = 0;
        if (picGroups.get(position).isSelectMode())
        {
            // 已在选择模式，退出
            hideBatchBar();
            for (PicGroup group : picGroups)
            {
                group.setSelectMode(false);
                group.setChecked(true);
                for (PicItem pic : group.getPics())
                {
                    selectCount++;
                    pic.setChecked(true);
                    pic.setSelectMode(false);
                }
            }
        }
        else
        {
            showBatchBar();
            // 只选择当前单张照片
            for (int j = 0; j < picGroups.size(); j++)
            {
                picGroups.get(j).setSelectMode(true);
                ArrayList<PicItem> pics = picGroups.get(j).getPics();
                // A group's checkbox starts checked only when it is the pressed group and has
                // exactly one picture, since that single checked picture is the whole group. Every
                // other group starts unchecked.
                if (pics.size() == 1)
                {
                    if (j == position)
                    {
                        picGroups.get(j).setChecked(true);
                    }
                    else
                    {
                        picGroups.get(j).setChecked(false);
                    }
                }
                else
                {
                    picGroups.get(j).setChecked(false);
                }

                if (j == position)
                {
                    // 每组内显示选择box，当前图片被选中
                    int size = pics.size();
                    for (int i = 0; i < size; i++)
                    {
                        pics.get(i).setSelectMode(true);
                        // An index outside the group checks nothing, and the count stays at zero.
                        if (i == index)
                        {
                            pics.get(i).setChecked(true);
                            selectCount++;
                        }
                        else
                        {
                            pics.get(i).setChecked(false);
                        }
                    }
                }
                else
                {
                    // 其他图片也都显示选择框，但是都没被选择
                    for (PicItem pic : pics)
                    {
                        pic.setSelectMode(true);
                        pic.setChecked(false);
                    }
                }
            }
        }
        // When leaving select mode the count equals the total, so the label is set to cancel even
        // though the bars are already hidden.
        updateSelectCount(selectCount);
        picAdapter.notifyDataSetChanged();
    }

    /**
     * 单选一张照片
     * @param position : 照片组所在位置
     * @param index : 单张照片所在位置
     * @param y : 是否选中
     */
    public void onPicChecked(int position, int index, boolean y)
    {
        // Applies one checkbox change, then keeps the group checkbox in step: checked when every
        // picture in the group is checked, unchecked otherwise. The adapter refreshes only when
        // the group flag changes. Example: in a group of three with two checked, checking the
        // third checks the group, and unchecking any one then clears it.
        picGroups.get(position).getPics().get(index).setChecked(y);
        ArrayList<PicItem> pics = picGroups.get(position).getPics();
        int count = 0;
        for (PicItem pic : pics)
        {
            if (pic.isChecked())
            {
                count++;
            }
        }
        if (count == pics.size())
        {
            picGroups.get(position).setChecked(true);
            // 刷新：更新全选框
            picAdapter.notifyDataSetChanged();
        }
        else
        {
            if (picGroups.get(position).isChecked())
            {
                picGroups.get(position).setChecked(false);
                // 刷新：更新全选框
                picAdapter.notifyDataSetChanged();
            }
        }
        int selectCount = countSelectedPics();
        updateSelectCount(selectCount);
    }

    private int countSelectedPics()
    {
        // Counts checked pictures whether or not they are in select mode; a group with a null list
        // counts nothing.
        int total = 0;
        for (PicGroup group : picGroups)
        {
            ArrayList<PicItem> datePics = group.getPics();
            if (datePics == null)
            {
                continue;
            }
            for (PicItem pic : datePics)
            {
                if (pic.isChecked())
                {
                    total++;
                }
            }
        }
        return total;
    }

    private void updateSelectCount(int selectedCount)
    {
        // Example: 5 of 5 selected sets the button to cancel and puts 5 in the title, while 4 of 5
        // sets it to select-all. With no pictures at all, 0 equals 0 and the label becomes cancel.
        int totalCount = countAllPics();
        if (selectedCount == totalCount)
        {
            selectAllButton.setText("取消");
        }
        else
        {
            selectAllButton.setText("全选");
        }
        String title = "选中 " + selectedCount + " 张";
        selectTitle.setText(title);
    }

    private int countAllPics()
    {
        // Groups with a null list are skipped and add zero.
        int count = 0;
        for (PicGroup group : picGroups)
        {
            ArrayList<PicItem> datePics = group.getPics();
            if (datePics == null)
            {
                continue;
            }
            count += datePics.size();
        }
        return count;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // 屏蔽menu键长按
        if (event.getRepeatCount() > 0 && event.getKeyCode() == KeyEvent.KEYCODE_MENU)
        {
            // Only repeats of the menu key are swallowed; the first press still goes to super.
            return true;
        }
        else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Back is reported as handled and routed through handleBack so it can leave
     * selection mode first.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Every key other than back goes to the default handling.
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                handleBack();
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            // The detail screen reports a deleted picture name. A null name, or one not in the
            // list, matches nothing. If the picture was the last one in its group, removePicByPath
            // also removes the group.
            case picDetailRequestCode:
                if (resultCode == RESULT_OK)
                {
                    if (data != null)
                    {
                        // 删除了图片，这里刷新照片列表
                        String picPath = data.getStringExtra("file_name");
                        // 查找并删除图片
                        removePicByPath(picPath);

                        picAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case localPicRequestCode:
                if (resultCode == RESULT_OK)
                {
                    String txt = getResources().getString(R.string.asynced_to_cloud_server);
                    SnackbarHelper.show(activity, backButton, txt);

                    // 刷新云相册，图片也会刷新
                    swipeRefresh.setRefreshing(true);
                    // The whole first page is reloaded, replacing picGroups and the adapter, since
                    // the added pictures may fall into any date group.
                    loadFirstPage(albumName);
                    albumChanged = true;
                }
                break;
            default:
                break;
        }
    }

    private void handleBack()
    {
        // A visible select bar means select mode, so back leaves select mode instead of closing.
        if (selectBar.getVisibility() == View.VISIBLE)
        {
            hideBatchBar();
            clearSelection();
        }
        else
        {
            if (albumDeleted)
            {
                setResult(100001);
            }
            // Checked after albumDeleted, so when both flags are set the later setResult call wins
            // and the caller receives 100002.
            if (albumChanged)
            {
                setResult(100002);
            }
            finish();
        }
    }

    @Override
    public void onSwipeBack()
    {
        // Swipe-back follows the same rules as the back key.
        handleBack();
    }
}
