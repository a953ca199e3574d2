/*
 * Shows the user's cloud-stored videos in a list grouped by the first eight characters of each
 * upload time, and lets the user pick videos to download or delete, or add new ones through a
 * chooser and an upload screen. loadPage posts a list request, and onListLoaded turns the gathered
 * entries in remoteFiles into MediaFolder groups of MediaItem rows for the adapter, rebuilding
 * them on every refresh or extra page. A cached first page is drawn before the network refresh.
 * The download listener is attached after the first successful load, so download events can update
 * item status in place. Selection mode is state shared by the groups, their items, the select bar
 * and the batch layout, and is left through hideSelectBar together with clearSelection.
 */
package com.ralretor.backup.ui.activity.cloud.video;

import app.dialog.ActionPopupMenu;
import app.dialog.LoadingDialog;
import app.dialog.TipDialog;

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

import api.ApiUrls;
import app.cache.AppCachePrefs;
import app.contact.ListSorter;
import app.download.DownloadManager;
import app.download.TaskListUtils;
import callback.HttpCallback;
import app.media2.MediaFolder;
import app.media2.MediaItem;
import app.model4.IndexRange;
import app.model4.TimedLabel;
import app.parse.HttpHelper;
import app.parse.RequestBuilder;
import app.parse.ResponseParser;
import permission.PermissionHelper;
import app.video.ModifiedItem;
import app.video.RemoteListResponse;
import app.video.VideoLenResult;
import session.UserSession;
import state.UpdateState;
import toast.ToastUtil;
import com.liulishuo.filedownloader.BaseDownloadTask;
import app.ui.cloudvideo.CloudVideoGroupAdapter;
import app.util.DateFormatter;
import app.util.FileTypeUtil;
import app.util.NetworkUtils;
import app.util.PermissionUtil;
import app.video.VideoListUtil;
import dialog.ConfirmDialog;

import com.ralretor.CustomApp;
import com.ralretor.backup.model.service.download.DownloadTaskBean;
import com.ralretor.backup.model.service.download.FileDownloadService;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.activity.cloud.acc.CloudSettingActivity;
import com.ralretor.backup.ui.activity.filechoose.FileChooseActivity;
import com.ralretor.backup.ui.activity.upload.FileUploadActivity;
import com.ralretor.ui.activity.R;

import java.io.File;
import java.util.ArrayList;

/*
 * 云端视频界面
 */

public class CloudVideoActivity extends BaseGestureActivity {
    /**
     * Request code for VideoSummaryActivity; a RESULT_OK reply removes the named entry from the
     * list.
     */
    public final int requestSummary = 10001;
    /**
     * Request code for FileChooseActivity; its path list is passed on to startUpload.
     */
    public final int requestChoose = 10002;
    /**
     * Request code for FileUploadActivity; a RESULT_OK reply with data triggers a full refresh.
     */
    public final int requestUpload = 10003;
    /**
     * Set to this in onCreate before initViews, because the views, layout manager, dialogs and
     * intents all take it as their Context.
     */
    public CloudVideoActivity context;
    public SwipeRefreshLayout refreshLayout;
    public TextView titleView;
    public ImageButton backButton;
    public ImageButton addButton;
    public ImageView emptyImage;
    public TextView emptyText;
    public RecyclerView videoList;
    public CloudVideoGroupAdapter adapter;
    /**
     * Download server prefix read in initData; it is joined to each entry's video and thumbnail
     * paths, so the download listener's URL lookups only match if it stays unchanged between
     * loading and downloading.
     */
    public String baseUrl;
    public RelativeLayout selectBar;
    public TextView selectTitle;
    public ImageButton closeButton;
    public Button selectAllButton;
    public RelativeLayout batchLayout;
    public Button downloadButton;
    public Button deleteButton;
    /**
     * Groups the adapter draws, each holding the items that share an eight-character upload
     * prefix; it is replaced on refresh and cleared and rebuilt on load-more.
     */
    public ArrayList<MediaFolder> groups;
    /**
     * Every entry received so far across all pages; load-more appends to it, and onListLoaded
     * rebuilds groups from the whole list each time.
     */
    public ArrayList<ModifiedItem> remoteFiles;
    /**
     * Set in loadMore and cleared in loadPage's onFinish, so the scroll listener never starts a
     * second page request while one is in flight.
     */
    public boolean loadingMore = false;
    /**
     * Set once a page comes back empty or onListLoaded decides paging is done; refresh resets it
     * so scrolling can page again.
     */
    public boolean noMoreData = false;
    /**
     * Makes sure loadPage adds downloadListener to the DownloadManager only once, however many
     * pages load.
     */
    public boolean listenerRegistered = false;
    public LinearLayoutManager layoutManager;
    /**
     * Local folder that downloads go to; an item counts as downloaded when a file with its encoded
     * name exists here.
     */
    public String saveDir;

    /**
     * Maps download events onto list rows by URL: each callback finds the row whose path equals
     * the task URL and sets its status, then redraws. Tasks for videos not in the current groups
     * are ignored because findLocationByUrl returns null for them.
     */
    public DownloadManager.Listener downloadListener = new DownloadManager.Listener() {
        @Override
        public void onPending(BaseDownloadTask task, int totalSize, int downloadedSize) {
            String url = task.getUrl();
            IndexRange pos = findLocationByUrl(url);
            if (pos == null) {
                return;
            }
            int r = pos.getStart();
            int c = pos.getEnd();

            if (r < 0 || c < 0) {
                return;
            }
            // Pending uses the same status that onListLoaded gives a row whose URL is among the
            // DownloadManager's waiting tasks.
            groups.get(r).getItems().get(c).setStatus(3);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onRemoved(BaseDownloadTask task) {
            String url = task.getUrl();
            IndexRange pos = findLocationByUrl(url);
            if (pos == null) {
                return;
            }
            int r = pos.getStart();
            int c = pos.getEnd();
            if (r < 0 || c < 0) {
                return;
            }
            // A removed task puts the row back to status 0, the value given to rows with no local
            // file and no waiting task.
            groups.get(r).getItems().get(c).setStatus(0);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onPaused(BaseDownloadTask task, int totalSize, int downloadedSize) {

        }

        @Override
        public void onBlockComplete(BaseDownloadTask task) {

        }

        @Override
        public void onProgress(BaseDownloadTask task, int totalSize, int downloadedSize) {
            String url = task.getUrl();
            IndexRange pos = findLocationByUrl(url);
            if (pos == null) {
                return;
            }
            int r = pos.getStart();
            int c = pos.getEnd();

            if (r < 0 || c < 0) {
                return;
            }
            // Progress fires many times per download; once the row already holds status 2, the
            // full notifyDataSetChanged is skipped.
            if(groups.get(r).getItems().get(c).getStatus()==2){
                return;
            }
            groups.get(r).getItems().get(c).setStatus(2);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onCompleted(BaseDownloadTask task) {
            String url = task.getUrl();
            IndexRange pos = findLocationByUrl(url);
            if (pos == null) {
                return;
            }
            int r = pos.getStart();
            int c = pos.getEnd();

            if (r < 0 || c < 0) {
                return;
            }
            // Completion sets status 1, the same value onListLoaded gives a row whose file already
            // exists in saveDir.
            groups.get(r).getItems().get(c).setStatus(1);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onError(BaseDownloadTask task, Throwable cause) {
            String url = task.getUrl();
            IndexRange pos = findLocationByUrl(url);
            if (pos == null) {
                return;
            }
            int r = pos.getStart();
            int c = pos.getEnd();

            if (r < 0 || c < 0) {
                return;
            }
            groups.get(r).getItems().get(c).setStatus(4);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onWarn(BaseDownloadTask task) {

        }

        @Override
        public void onStarted(BaseDownloadTask task) {
            String url = task.getUrl();
            IndexRange pos = findLocationByUrl(url);

            if (pos == null) {
                return;
            }
            int r = pos.getStart();
            int c = pos.getEnd();

            if (r < 0 || c < 0) {
                return;
            }
            groups.get(r).getItems().get(c).setStatus(2);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onConnected(BaseDownloadTask task, String url, boolean completed, int totalSize, int downloadedSize) {

        }
    };

    /**
     * Opens the multi-select file chooser limited to video extensions. Before launching, it stores
     * the current cloud entries on the app singleton as TimedLabel objects, using each item's
     * encoded name as the label and its size value as the timestamp; nothing is stored when no
     * groups are loaded.
     */
    private void openFileChooser() {
        Intent chooseIntent = new Intent(context, FileChooseActivity.class);
        chooseIntent.putExtra("file_type", FileTypeUtil.VIDEO_EXTENSIONS);
        chooseIntent.putExtra("is_mul_choose", true);

        if (groups != null) {
            if (groups.size() > 0) {
                ArrayList<TimedLabel> fileList = new ArrayList<TimedLabel>();
                for (MediaFolder rowItem : groups) {
                    ArrayList<MediaItem> list = rowItem.getItems();
                    if (list != null) {
                        for (MediaItem item : list) {
                            String fileEncodeName = item.getArtist();
                            long fileLastModified = item.getSize();
                            TimedLabel rowItemObj = new TimedLabel();
                            rowItemObj.setLabel(fileEncodeName);
                            rowItemObj.setTimestamp(fileLastModified);
                            fileList.add(rowItemObj);
                        }
                    }
                }
                CustomApp.getInstance().setCacheItems(fileList);
            }
        }
        // The chosen paths come back through onActivityResult under requestChoose.
        startActivityForResult(chooseIntent, requestChoose);
    }

    /**
     * Back, the swipe gesture and the toolbar back button all come through here; while the batch
     * layout is showing, the first press only leaves selection mode and a later press finishes the
     * activity.
     */
    private void handleBack() {
        if (batchLayout.getVisibility() == View.VISIBLE) {
            hideSelectBar();
            clearSelection();
        } else {
            finish();
        }
    }

    /**
     * Returns the index of the group whose name matches the first eight characters of the item's
     * upload time string, or -1 for a new group. Both strings must be at least eight characters
     * long, or substring throws.
     */
    private int findGroupIndex(MediaItem item) {
        int size = groups.size();
        for (int i = 0; i < size; i++) {
            if (groups.get(i).getName().substring(0, 8).equals(item.getExtension().substring(0, 8))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Total number of items in all groups; updateSelectionTitle compares the picked count against
     * it to decide whether the button should read 取消 or 全选.
     */
    private int countItems() {
        int count = 0;
        for (MediaFolder r : groups) {
            ArrayList<MediaItem> list = r.getItems();
            if (list != null) {
                count += list.size();
            }
        }
        return count;
    }

    /**
     * Sums the lengths of the given paths that exist as regular files; missing paths and
     * directories add nothing, and a null or empty list gives 0.
     */
    private long totalFileSize(ArrayList<String> paths) {
        long size = 0;
        if (paths != null) {
            if (paths.size() > 0) {
                for (String path : paths) {
                    File file = new File(path);
                    if (file.exists() && file.isFile()) {
                        size += file.length();
                    }
                }
            }
        }
        return size;
    }

    /**
     * Counts items whose folder flag is set, which is the flag this class uses to mark an item as
     * picked; with selection cleared every item has it set, so callers only rely on this count
     * while selection mode is showing.
     */
    private int countSelected() {
        int count = 0;
        for (MediaFolder r : groups) {
            ArrayList<MediaItem> items = r.getItems();
            if (items != null) {
                for (MediaItem item : items) {
                    if (item.isFolder()) {
                        count += 1;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Adds four values from the app singleton into one long.
     */
    private long getStorageUsage() {
        long result = CustomApp.getInstance().getEndTime()
                + CustomApp.getInstance().getLastSyncTime()
                + CustomApp.getInstance().getTotalSize()
                + CustomApp.getInstance().getTimestamp();
        return result;
    }

    /**
     * Turns one page of results into groups. oldestName is null for a refresh (or the cached first
     * page) and holds the last item's original name for load-more. An empty refresh shows the
     * empty view, and an empty load-more marks paging complete; otherwise the list is sorted,
     * merged into remoteFiles and regrouped.
     */
    private void onListLoaded(RemoteListResponse result, String oldestName) {

        ArrayList<ModifiedItem> list = result.getFiles();
        int totalCount = result.getCount();

        if (oldestName == null) {
            if (list == null) {
                showEmptyView();
                return;
            } else {
                if (list.size() == 0) {
                    showEmptyView();
                    return;
                }
            }
        } else {
            if (list == null) {
                this.adapter.setLoadComplete(true);
                noMoreData = true;
                return;
            }
            if (list.size() == 0) {
                this.adapter.setLoadComplete(true);
                noMoreData = true;
                return;
            }
        }
        //按时间顺序排序
        ListSorter.sortByModified(list);
        //显示列表
        showList();

        // True while the batch layout is showing, meaning the user is in selection mode and picks
        // must survive the rebuild.
        boolean isFold;

        if (batchLayout.getVisibility() == View.VISIBLE) {
            isFold = true;
        } else {
            isFold = false;
        }
        // Picks are remembered by original name, because the MediaItem objects are thrown away and
        // rebuilt below.
        ArrayList<String> selectedNames = null;
        // A refresh replaces all data, leaves selection mode and starts from fresh groups, so
        // nothing picked is carried over.
        if (oldestName == null) {//刷新
            remoteFiles = list;
            groups = new ArrayList<MediaFolder>();
            hideSelectBar();
            isFold = false;
        } else {//加载更多
            // Load-more keeps earlier pages and appends the new one, then clears groups so every
            // entry is regrouped from scratch in the loop below.
            remoteFiles.addAll(list);
            if (isFold) {
                selectedNames = getSelectedNames();
            }
            //重新构建数据组
            groups.clear();
        }
        // Builds one row per remote entry. The fields are stored in MediaItem setters under
        // unrelated names (upload time in extension, modified time in mimeType, encoded name in
        // artist, original name in album, video URL in path, thumbnail URL in title), and the rest
        // of the class reads them back through the matching getters.
        for (ModifiedItem item : remoteFiles) {
            String path = baseUrl + item.getVideoPath();
            String fileUrl = baseUrl + item.getThumbPath();
            String uploadDatetime = item.getUploadDatetime();
            String modDatetime = item.getModDatetime();
            String fileEncodeName = item.getFileEncodeName();
            String fileOrigName = item.getFileOrigName();
            String uploadDate = DateFormatter.formatDate(uploadDatetime);

            MediaItem rowItem = new MediaItem();
            rowItem.setExtension(uploadDatetime);
            rowItem.setMimeType(modDatetime);
            rowItem.setArtist(fileEncodeName);
            rowItem.setAlbum(fileOrigName);
            rowItem.setPath(path);
            rowItem.setTitle(fileUrl);
            rowItem.setDuration(item.getDuration());

            // Status comes from local state: a file in saveDir gives 1, a URL already in the
            // download queue gives 3, otherwise 0.
            File localFile = new File(saveDir, fileEncodeName);
            if (localFile.exists()) {
                rowItem.setStatus(1);
            } else {

                boolean isDownloaded = isDownloaded(path);
                if (isDownloaded) {
                    rowItem.setStatus(3);
                } else {
                    rowItem.setStatus(0);
                }
            }
            rowItem.setSize(item.getSize());
            // In selection mode every rebuilt row gets its checked flag, and only rows whose
            // original name was picked before get the folder flag; for example, with two names
            // picked, just those two rows come back picked, and the new page arrives unpicked.
            if (isFold) {
                rowItem.setChecked(true);
                if (selectedNames != null) {
                    if (selectedNames.size() > 0) {
                        if (selectedNames.contains(fileOrigName)) {
                            rowItem.setFolder(true);
                        } else {
                            rowItem.setFolder(false);
                        }
                    } else {
                        rowItem.setFolder(false);
                    }
                } else {
                    rowItem.setFolder(false);
                }
            }
            // Grouping depends on remoteFiles being in time order, so rows with the same
            // eight-character upload prefix fall into one group in arrival order.
            int foundIndex = findGroupIndex(rowItem);
            if (foundIndex == -1) {
                ArrayList<MediaItem> groupMediaList = new ArrayList<MediaItem>();
                groupMediaList.add(rowItem);
                MediaFolder rowItemObj = new MediaFolder();
                // The group name is the eight-character upload prefix that findGroupIndex compares
                // against; the formatted date is kept in the group's path for display.
                rowItemObj.setName(uploadDatetime.substring(0, 8));
                rowItemObj.setPath(uploadDate);
                rowItemObj.setItems(groupMediaList);
                if (oldestName == null) {
                    rowItemObj.setSelected(false);
                } else {
                    // On load-more, a new group takes the selection-mode flag, so groups added
                    // during selection show checkboxes like the rest.
                    rowItemObj.setSelected(isFold);
                }
                rowItemObj.setExpanded(true);
                groups.add(rowItemObj);
            } else {
                groups.get(foundIndex).getItems().add(rowItem);
            }
        }
        // In selection mode a group's expanded flag is set to whether all its items are picked,
        // because the adapter uses that flag as the group's own check state; an empty item list
        // counts as all picked.
        for (MediaFolder r : groups) {
            if (isFold) {
                boolean v = allSelected(r.getItems());
                r.setExpanded(v);
            }
        }
        // A refresh builds a new adapter over the new groups list, because groups was replaced by
        // a new object; load-more only notifies, since the same list was rebuilt in place.
        if (oldestName == null) {//刷新
            adapter = new CloudVideoGroupAdapter(context, groups);
            if (list.size() < totalCount) {
                this.adapter.setLoadComplete(true);
                noMoreData = true;
            }
            videoList.setAdapter(adapter);
            videoList.setItemAnimator(null);
            if (isFold) {
                hideSelectBar();
            }
        } else {//加载更多
            if (list.size() < totalCount) {
                this.adapter.setLoadComplete(true);
                noMoreData = true;
            }
            // After the redraw, the selection title is updated with the number of names carried
            // over, so the counter stays in step with the picks rebuilt above.
            adapter.notifyDataSetChanged();
            int selectedCount = 0;
            if (selectedNames != null) {
                if (selectedNames.size() > 0) {
                    selectedCount = selectedNames.size();
                }
            }
            if (isFold) {
                updateSelectionTitle(selectedCount);
            }
        }
        return;
    }

    /**
     * Gathers the original names of picked items and asks the server to delete them. It does
     * nothing when none are picked, and the loading dialog is shown before the request and
     * dismissed in onFinish.
     */
    private void deleteSelected() {
        ArrayList<String> selectedNames = new ArrayList<String>();
        for (MediaFolder r : groups) {
            ArrayList<MediaItem> list = r.getItems();
            if (list != null) {
                for (MediaItem item : list) {
                    if (item.isFolder()) {
                        selectedNames.add(item.getAlbum());
                    }
                }
            }
        }
        if (selectedNames.size() == 0) {
            return;
        }
        LoadingDialog.getInstance().showWithMessage(context, "正在删除视频...", true);
        String data = RequestBuilder.buildVideoRequest(selectedNames);
        String url = ApiUrls.getDeleteVideoUrl();

        HttpHelper.postJson(context, url, data, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                // Callbacks can arrive after the user has left; returning early stops them from
                // touching views or showing toasts on a finishing activity.
                if (isFinishing()) {
                    return;
                }
                if(result==null){
                    return;
                }
                VideoLenResult item = ResponseParser.parseVideoLenResult(result);
                if (item.getCode() == 0) {
                    // Rows are removed locally only after the server answers code 0, so a failed
                    // delete leaves the list as it was.
                    removeItems(selectedNames);
                    hideSelectBar();
                    clearSelection();
                    // The sync time returned with the delete is stored on the app singleton.
                    CustomApp.getInstance().setLastSyncTime(item.getLastSyncTime());
                    ToastUtil.show(context, "已删除");
                    //将 缓存视频缩略图列表 和 缓存视频摘要数据 删除

                    if (selectedNames.size() == remoteFiles.size()) {//全选删除
                        // If the picked count equals every loaded remote entry, the cached video
                        // list is cleared entirely; otherwise only the deleted names are removed
                        // through VideoListUtil.
                        AppCachePrefs.clearCloudVideoListCacheData();
                    } else {//部分删除
                        VideoListUtil.removeUploadedVideos(selectedNames);
                    }
                } else {
                    ToastUtil.show(context, item.getMessage() + "");
                }

            }

            @Override
            public void onFailure(String message) {
                if (isFinishing()) {
                    return;
                }
                ToastUtil.show(context, message);
            }

            @Override
            public void onFinish() {
                if (isFinishing()) {
                    return;
                }
                // onFinish runs after both success and failure, so it is the single place that
                // closes the loading dialog.
                LoadingDialog.getInstance().dismiss();
            }
        });
    }

    /**
     * Removes the first item in each group whose original name matches, then drops the last group
     * left with no items. Each call drops at most one group, and the caller must notify the
     * adapter afterwards.
     */
    private void removeItemByName(String fileOrigName) {
        int index = -1;
        int itemIndex = -1;
        int size = groups.size();
        for (int i = 0; i < size; i++) {
            MediaFolder r = groups.get(i);
            ArrayList<MediaItem> list = r.getItems();
            if (list != null) {
                itemIndex = indexOfName(list, fileOrigName);
                if (itemIndex >= 0) {
                    r.getItems().remove(itemIndex);
                }
            }
            if (list == null || (list != null && list.size() == 0)) {
                index = i;
            }
        }
        if (index >= 0) {
            groups.remove(index);
        }
    }

    /**
     * Queues a download for every picked item whose file is not yet in saveDir. Selection mode is
     * left before the service is started; if every picked file is already present, only a toast is
     * shown.
     */
    private void downloadSelected() {
        ArrayList<DownloadTaskBean> list = new ArrayList<DownloadTaskBean>();
        for (MediaFolder r : groups) {
            ArrayList<MediaItem> items = r.getItems();
            if (items != null) {
                for (MediaItem item : items) {
                    if (item.isChecked() && item.isFolder()) {
                        String fileName = item.getArtist();
                        String url = item.getPath();
                        File localFile = new File(saveDir, fileName);
                        boolean localExist = localFile.exists();
                        if (!localExist) {
                            DownloadTaskBean bean = new DownloadTaskBean();
                            // The queued task gets file type 2 and the encoded name as its output
                            // file name, which is the same name onListLoaded checks in saveDir to
                            // set status 1.
                            bean.setFileType(2);
                            bean.setOutputFileName(fileName);
                            bean.setUrl(url);
                            list.add(bean);
                        }
                    }
                }
            }
        }

        clearSelection();
        hideSelectBar();
        if (list.size() == 0) {
            ToastUtil.show(context, "视频已下载");
            return;
        }
        startDownloadService(list);
    }

    /**
     * Confirm dialog that opens CloudSettingActivity with is_expend_capacity set to true.
     */
    private void showExpandCapacityDialog() {
        String tipMsg = getResources().getString(R.string.expand_capacity);
        new ConfirmDialog(context, R.style.dialog, tipMsg, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                Intent expendIntent = new Intent(context, CloudSettingActivity.class);
                expendIntent.putExtra("is_expend_capacity", true);
                startActivity(expendIntent);
            }
        }).setTitleText("提示").setConfirmText("扩容").show();
    }

    /**
     * Walks groups row by row and returns the first row and column whose path equals the URL, so
     * duplicate URLs resolve to the earliest row. It returns null for a null URL, no groups or no
     * match, and callers then ignore the download event.
     */
    private IndexRange findLocationByUrl(String url) {
        if (url == null) {
            return null;
        }
        if (groups == null) {
            return null;
        }
        if (groups.size() == 0) {
            return null;
        }
        IndexRange pos = new IndexRange();
        pos.setStart(-1);
        pos.setEnd(-1);
        int r = 0;
        while (r < groups.size()) {
            ArrayList<MediaItem> items = groups.get(r).getItems();
            if (items != null) {
                int c = 0;
                while (c < items.size()) {
                    String recUrl = items.get(c).getPath();
                    if (url.equals(recUrl)) {
                        pos.setStart(r);
                        pos.setEnd(c);
                        return pos;
                    }
                    c++;
                }
            }
            r++;
        }
        return null;
    }

    /**
     * Index of the first item whose original name equals the given name, or -1 for a null or empty
     * list or no match; an item with a null album would throw on equals.
     */
    private int indexOfName(ArrayList<MediaItem> list, String fileOrigName) {
        if (list == null) {
            return -1;
        }
        if (list.size() == 0) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            MediaItem item = list.get(i);
            if (item.getAlbum().equals(fileOrigName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Looks up every view in the layout; it must run after setContentView and before setListeners,
     * which attaches handlers to these fields.
     */
    private void bindViews() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_loading);
        titleView = (TextView) findViewById(R.id.tv_title);
        backButton = (ImageButton) findViewById(R.id.ib_back);
        addButton = (ImageButton) findViewById(R.id.ib_add);
        emptyImage = (ImageView) findViewById(R.id.iv_empty);
        emptyText = (TextView) findViewById(R.id.tv_empty);
        videoList = (RecyclerView) findViewById(R.id.rv_videos);
        selectBar = (RelativeLayout) findViewById(R.id.rl_sel);
        closeButton = (ImageButton) findViewById(R.id.ib_close);
        selectTitle = (TextView) findViewById(R.id.tv_sel_title);
        selectAllButton = (Button) findViewById(R.id.btn_sel);
        batchLayout = (RelativeLayout) findViewById(R.id.rl_batch);
        deleteButton = (Button) findViewById(R.id.btn_del);
        downloadButton = (Button) findViewById(R.id.btn_down);
    }

    /**
     * Selection mode is shown by selectBar and batchLayout being visible together, and other code
     * checks only batchLayout's visibility to decide whether the mode is on.
     */
    private void hideSelectBar() {
        selectBar.setVisibility(View.GONE);
        batchLayout.setVisibility(View.GONE);
    }

    private void showList() {
        videoList.setVisibility(View.VISIBLE);
        emptyImage.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
    }

    /**
     * Points saveDir at a folder on external storage, reads the download server prefix, and draws
     * the cached first page so the list shows at once. It then starts a network refresh, which
     * replaces the cached data when it succeeds.
     */
    private void initData() {
        saveDir = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "通讯备份" + File.separator + "视频";
        baseUrl = AppCachePrefs.getFileServerDownloadAddr();
        String cacheString = AppCachePrefs.getCloudVideoCacheData();
        if (cacheString != null) {
            if (cacheString.length() > 0) {
                RemoteListResponse list = ResponseParser.parseVideoPageResult(cacheString);
                onListLoaded(list, null);
            }
        }
        // refresh must come after the cache is drawn, because a successful refresh replaces groups
        // and the adapter that the cache built.
        refresh();
    }

    /**
     * Sets up the toolbar, views and listeners, then attaches a linear layout manager.
     * Pull-to-refresh starts disabled and is only enabled in loadPage's onFinish after the first
     * refresh, so the user cannot start a second refresh while the first is pending.
     */
    private void initViews() {
        toolbarHelper.titleBar(R.id.toolbar).init();
        bindViews();
        setListeners();
        // The ripple background is only applied when the app's SDK version value is 21 or higher.
        if(CustomApp.getInstance().getSdkVersion()>=21){
            downloadButton.setBackgroundResource(R.drawable.ripple_bg);
            deleteButton.setBackgroundResource(R.drawable.ripple_bg);
        }
        layoutManager = new LinearLayoutManager(context);
        videoList.setLayoutManager(layoutManager);
        refreshLayout.setEnabled(false);
        refreshLayout.setColorSchemeResources(R.color.blue);
        hideSelectBar();
    }

    /**
     * True when every item is both checked and picked, used to set a group's check state after a
     * rebuild; a null list gives false and an empty list gives true.
     */
    private boolean allSelected(ArrayList<MediaItem> items) {
        if (items == null) {
            return false;
        }
        int count = 0;
        for (MediaItem item : items) {
            if (item.isChecked() && item.isFolder()) {
                count += 1;
            }
        }
        return (count == items.size());
    }

    /**
     * Reports whether the URL is among the DownloadManager's waiting tasks, matched by task name
     * through TaskListUtils; null or empty URLs and an empty queue give false.
     */
    private boolean isDownloaded(String url) {
        ArrayList<BaseDownloadTask> items = DownloadManager.getInstance().getWaitingTasks();
        if (items != null) {
            if (items.size() > 0) {
                if (url != null && url.length() > 0) {
                    boolean isWaitingDown = TaskListUtils.containsTaskName(items, url);
                    return isWaitingDown;
                }
            }
        }
        return false;
    }

    /**
     * Posts a list request keyed by the oldest loaded name (null for the first page). On code 0 it
     * caches the raw first-page response, hands the parsed page to onListLoaded and registers the
     * download listener once; other codes only show the server message.
     */
    private void loadPage(final String oldestName) {
        String data = RequestBuilder.buildOldestFileInfoRequest(oldestName);
        String url = ApiUrls.getVideoListUrl();
        HttpHelper.postJson(context, url, data, new HttpCallback() {

            @Override
            public void onSuccess(String result) {
                if (isFinishing()) {
                    return;
                }
                if(result==null){
                    return;
                }
                RemoteListResponse list = ResponseParser.parseVideoPageResult(result);
                if (list.getCode() == 0) {
                    // Only the first page is cached, because initData replays it as a refresh.
                    if (oldestName == null) {
                        AppCachePrefs.setCloudVideoCacheData(result);
                    }
                    onListLoaded(list, oldestName);
                    if (!listenerRegistered) {
                        DownloadManager.getInstance().addListener(downloadListener);
                        listenerRegistered = true;
                    }
                } else {
                    ToastUtil.show(context, list.getMessage());
                }
            }

            @Override
            public void onFailure(String message) {
                if (isFinishing()) {
                    return;
                }
                ToastUtil.show(context, message);
            }

            @Override
            public void onFinish() {
                if (isFinishing()) {
                    return;
                }
                // Refresh and load-more each clear their own in-progress state here, whether the
                // request succeeded or failed.
                if (oldestName == null) {
                    refreshLayout.setRefreshing(false);
                    refreshLayout.setEnabled(true);
                } else {
                    loadingMore = false;
                }
            }
        });
    }

    /**
     * Asks for the next page using the original name of the last item in the last group, which is
     * the oldest entry loaded so far. Missing or empty groups send no request and leave
     * loadingMore false.
     */
    private void loadMore() {
        if (groups == null) {
            return;
        }
        int r = groups.size();
        if (r == 0) {
            return;
        }
        ArrayList<MediaItem> items = groups.get(r - 1).getItems();
        if (items == null) {
            return;
        }
        int c = items.size();
        if (c == 0) {
            return;
        }

        // loadingMore is set before the request, so the scroll listener cannot fire a duplicate;
        // loadPage's onFinish clears it.
        loadingMore = true;
        String fileOrigName = items.get(c - 1).getAlbum();
        loadPage(fileOrigName);
    }

    /**
     * Original names of items that are both checked and picked, used to carry picks across a
     * load-more rebuild.
     */
    private ArrayList<String> getSelectedNames() {
        ArrayList<String> selectedNames = new ArrayList<String>();
        for (MediaFolder r : groups) {
            ArrayList<MediaItem> items = r.getItems();
            if (items != null) {
                for (MediaItem item : items) {
                    if (item.isChecked() && item.isFolder()) {
                        selectedNames.add(item.getAlbum());
                    }
                }
            }
        }
        return selectedNames;
    }

    /**
     * Clears noMoreData, shows the spinner and reloads from the first page; while the spinner
     * shows, the add button and toggleItemSelection do nothing.
     */
    private void refresh() {
        noMoreData = false;
        refreshLayout.setRefreshing(true);
        loadPage(null);
    }

    /**
     * Returns every group and item to the normal, non-selecting state: groups deselected and
     * expanded, items unchecked with the folder flag set. It expects groups and adapter to exist
     * and each group's item list to be non-null.
     */
    private void clearSelection() {
        for (MediaFolder r : groups) {
            r.setSelected(false);
            r.setExpanded(true);
            for (MediaItem item : r.getItems()) {
                item.setFolder(true);
                item.setChecked(false);
            }
        }
        adapter.notifyDataSetChanged();
    }

    //全选
    private int selectAllItems() {
        int count = 0;
        for (MediaFolder r : groups) {
            r.setExpanded(true);
            r.setSelected(true);
            ArrayList<MediaItem> list = r.getItems();
            if (list != null) {
                for (MediaItem item : list) {
                    count += 1;
                    item.setChecked(true);
                    item.setFolder(true);
                }
            }
        }
        adapter.notifyDataSetChanged();
        return count;
    }

    /**
     * Wires the toolbar, select bar, batch buttons, infinite scroll and pull-to-refresh. The add
     * button is refused when the session is invalid or a refresh is running.
     */
    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBack();
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UserSession.getInstance().isValid()) {
                    TipDialog.create(context).show(getResources().getString(R.string.out_time_tip));
                    return;
                }
                if (refreshLayout.isRefreshing()) {
                    ToastUtil.show(context, "数据加载中，请稍后");
                    return;
                }
                showAddMenuItems();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSelectBar();
                clearSelection();
            }
        });
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's own text holds the state: 全选 picks everything, 取消 unpicks
                // everything while staying in selection mode; updateSelectionTitle keeps the text
                // in step.
                if (selectAllButton.getText().toString().equals("全选")) {
                    int count = selectAllItems();
                    updateSelectionTitle(count);
                } else if (selectAllButton.getText().toString().equals("取消")) {
                    cancelSelection();
                    updateSelectionTitle(0);
                }
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (countSelected() == 0) {
                    ToastUtil.show(context, "没有视频被选中");
                    return;
                }
                // Deletion is refused if any listed item, picked or not, has a task in the
                // DownloadManager, checked by its URL.
                for (MediaFolder r : groups) {
                    ArrayList<MediaItem> items = r.getItems();
                    if (items != null) {
                        for (MediaItem item : items) {
                            String path = item.getPath();
                            if(DownloadManager.getInstance().containsTask(path)){
                                ToastUtil.showRes(context,R.string.file_can_not_delete);
                                return;
                            }
                        }
                    }
                }
                showDeleteDialog();
            }
        });
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On Android 6.0 and later, storage permission is requested first and the download
                // is skipped; the user must press the button again after granting it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!PermissionHelper.hasPermissions(context, PermissionUtil.STORAGE_PERMISSIONS)) {
                        PermissionHelper.requestPermissions(context, "该功能正常运行需要获取存储卡读写权限", 10002, PermissionUtil.STORAGE_PERMISSIONS);
                        return;
                    }
                }
                if (!UserSession.getInstance().isValid()) {
                    TipDialog.create(context).show(getResources().getString(R.string.out_time_tip));
                    return;
                }
                // Downloads start at once on Wi-Fi or once mobile downloads were allowed;
                // otherwise a confirmation dialog is shown first.
                if (NetworkUtils.isWifiConnected(context)) {
                    downloadSelected();
                } else {
                    if (UpdateState.mobileDownloadAllowed) {
                        downloadSelected();
                    } else {
                        showMobileDownloadTip();
                    }
                }
            }
        });
        // Loads the next page when scrolling stops with the adapter's last position visible,
        // unless paging is done or a page is already loading.
        videoList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public int lastVisibleItem;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The last visible position is stored on every scroll step, because
                // onScrollStateChanged gets no position of its own.
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (adapter == null) {
                    return;
                }
                if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                        lastVisibleItem + 1 == adapter.getItemCount()) {

                    if (!noMoreData) {
                        if (!loadingMore) {
                            loadMore();
                        }
                    }
                }
            }

        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
    }

    /**
     * Shows the picked count and flips the select-all button to 取消 when the count equals the total
     * number of items, otherwise to 全选; for 4 items a count of 4 shows 取消, and 3 shows 全选.
     */
    private void updateSelectionTitle(int count) {
        if (count == countItems()) {
            selectAllButton.setText("取消");
        } else {
            selectAllButton.setText("全选");
        }
        selectTitle.setText("选中 " + count + " 个");
    }

    /**
     * Enters selection mode by showing the select bar and batch layout, and enables the delete and
     * download buttons.
     */
    private void showSelectBar() {
        selectBar.setVisibility(View.VISIBLE);
        batchLayout.setVisibility(View.VISIBLE);
        if (UserSession.getInstance().isValid()) {
            deleteButton.setEnabled(true);
            downloadButton.setEnabled(true);
        }else{
            deleteButton.setEnabled(true);
            downloadButton.setEnabled(true);
        }
    }

    private void showDeleteDialog() {
        new ConfirmDialog(context, R.style.dialog, "确认删除选中的视频？", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                deleteSelected();
            }
        }).setTitleText("提示").setConfirmText("删除").show();
    }

    private void showEmptyView() {
        videoList.setVisibility(View.GONE);
        emptyImage.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.VISIBLE);
    }

    /**
     * Warns before downloading over mobile data. Confirming downloads the picked items and sets
     * the global flag, so later downloads in this process skip the warning.
     */
    private void showMobileDownloadTip() {
        String tipMsg = getResources().getString(R.string.mobile_net_download_tip);
        new ConfirmDialog(context, R.style.dialog, tipMsg, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                downloadSelected();
                UpdateState.mobileDownloadAllowed = true;
            }
        }).setTitleText("网络提醒").setConfirmText("下载").show();
    }

    /**
     * Popup under the add button with one entry; choosing it opens the file chooser.
     */
    private void showAddMenuItems() {
        ArrayList<String> list = new ArrayList<String>();
        list.add("添加视频");
        final ActionPopupMenu menu = new ActionPopupMenu(context, list);
        menu.showBelow(addButton);
        menu.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int _position, long l) {
                menu.dismiss();
                if (_position == 0) {
                    openFileChooser();
                }
            }
        });
    }

    /**
     * Hands the task list to FileDownloadService with the cmd_add_task command; progress comes
     * back through downloadListener.
     */
    private void startDownloadService(ArrayList<DownloadTaskBean> list) {
        Intent intent = new Intent(context, FileDownloadService.class);
        intent.putExtra("cmd", "cmd_add_task");
        intent.putExtra("taskList", list);
        startService(intent);
    }

    //取消选择
    private void cancelSelection() {
        for (MediaFolder r : groups) {
            r.setExpanded(false);
            r.setSelected(true);
            ArrayList<MediaItem> list = r.getItems();
            if (list != null) {
                for (MediaItem item : list) {
                    item.setChecked(true);
                    item.setFolder(false);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Passes the chosen file paths to FileUploadActivity as a video upload; null or empty lists
     * open nothing.
     */
    private void startUpload(ArrayList<String> selectedNames) {
        if (selectedNames == null) {
            return;
        }
        if (selectedNames.size() == 0) {
            return;
        }
        Intent intent = new Intent(context, FileUploadActivity.class);
        intent.putExtra("file_type", 1);
        intent.putStringArrayListExtra("file_path_list", selectedNames);
        startActivityForResult(intent, requestUpload);
    }

    /**
     * Called when a group's check is turned off in selection mode: it unpicks all its items while
     * leaving them checked, then recounts the title.
     */
    public void collapseGroup(int groupIndex) {
        groups.get(groupIndex).setExpanded(false);
        for (MediaItem item : groups.get(groupIndex).getItems()) {
            item.setFolder(false);
            item.setChecked(true);
        }
        adapter.notifyDataSetChanged();
        updateSelectionTitle(countSelected());
    }

    /**
     * Opens the detail screen for the item at group r, position c, refusing when the session is
     * invalid. The extra named file_encode_name carries the original name, and onActivityResult
     * reads that key back to remove the entry by original name.
     */
    public void openVideoSummary(int r, int c) {
        if (!UserSession.getInstance().isValid()) {
            TipDialog.create(context).show(getResources().getString(R.string.out_time_tip));
            return;
        }
        MediaItem item = groups.get(r).getItems().get(c);
        String movUrl = item.getPath();
        String previewUrl = item.getTitle();
        String fileEncodeName = item.getArtist();
        String fileOrigName = item.getAlbum();
        String uploadDatetime = item.getExtension();
        String fileLastModified = item.getMimeType();
        long fileLen = item.getSize();
        long duration = item.getDuration();
        Intent intent = new Intent(context, VideoSummaryActivity.class);
        intent.putExtra("url", movUrl);
        intent.putExtra("thumb_url", previewUrl);
        intent.putExtra("file_encode_name", fileOrigName);
        intent.putExtra("file_original_name", fileEncodeName);
        intent.putExtra("upload_time", uploadDatetime);
        intent.putExtra("file_last_modified", fileLastModified);
        intent.putExtra("file_len", fileLen);
        intent.putExtra("duration", duration);
        startActivityForResult(intent, requestSummary);
    }

    /**
     * Swipe-back follows the same two-step rule as the back key.
     */
    @Override
    public void onSwipeBack() {
        handleBack();
    }

    /*
           * 监听实体键
           */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A held-down menu key is swallowed after its first event; other repeated keys pass
        // through.
        if (event.getRepeatCount() > 0) {
            //将长按侦探事件阻断
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                return true;
            } else {
                return super.dispatchKeyEvent(event);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Removes each named entry from groups and redraws once at the end; null or empty input
     * changes nothing.
     */
    public void removeItems(ArrayList<String> items) {
        if (items == null) {
            return;
        }
        if (items.size() == 0) {
            return;
        }
        for (String path : items) {
            removeItemByName(path);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Called when a group's check is turned on in selection mode: it picks all its items and
     * recounts the title.
     */
    public void expandGroup(int groupIndex) {
        groups.get(groupIndex).setExpanded(true);
        for (MediaItem item : groups.get(groupIndex).getItems()) {
            item.setFolder(true);
            item.setChecked(true);
        }
        adapter.notifyDataSetChanged();
        updateSelectionTitle(countSelected());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The summary screen replies RESULT_OK when its video should leave the list; the name is
        // matched against each item's original name.
        if (requestCode == requestSummary) {
            if (resultCode == RESULT_OK) {
                String fileOrigName = data.getStringExtra("file_encode_name");
                removeItemByName(fileOrigName);
                adapter.notifyDataSetChanged();
            }
        } else if (requestCode == requestChoose) {
            if (resultCode == RESULT_OK) {
                if (data == null) {
                    return;
                }
                ArrayList<String> selectedNames = data.getStringArrayListExtra("file_path_list");
                startUpload(selectedNames);
            }
        } else if (requestCode == requestUpload) {
            if (resultCode == RESULT_OK) {
                if (data == null) {
                    return;
                }
                // A completed upload reloads from the first page, so the new videos appear without
                // a manual pull.
                refresh();
            }
        }
    }

    /**
     * Order matters: context is set before initViews uses it, and initViews binds the views before
     * initData draws cached data into them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_video_list);
        context = this;
        initViews();
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the listener from the DownloadManager singleton, so download events stop
        // reaching this activity after it is destroyed.
        DownloadManager.getInstance().removeListener(downloadListener);
    }

    /**
     * Consuming the back key here means the default finish never runs on its own.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is reported as handled and goes through handleBack, so it leaves
        // selection mode first.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called for a tap on an item and ignored while refreshing. If selection mode is already on,
     * it leaves the mode for every group; otherwise it enters the mode with only the tapped item
     * picked. For example, with a group of 3 items and one of 1, tapping item 1 of the first picks
     * it alone, both groups show unchecked, and the title reads 选中 1 个 with 全选.
     */
    public void toggleItemSelection(int groupIndex, int position) {
        if (refreshLayout.isRefreshing()) {
            return;
        }
        int selectedCount;
        if (groups.get(groupIndex).isSelected()) {//已经被选中
            // Leaving the mode resets every group and item; the counter adds up every item but is
            // then overwritten in the title, which is hidden along with the bar.
            hideSelectBar();
            selectedCount = 0;
            for (MediaFolder r : groups) {
                r.setSelected(false);
                r.setExpanded(true);
                for (MediaItem item : r.getItems()) {
                    selectedCount += 1;
                    item.setFolder(true);
                    item.setChecked(false);
                }
            }
        } else {
            showSelectBar();
            int size = groups.size();
            selectedCount = 0;
            for (int r = 0; r < size; r++) {
                groups.get(r).setSelected(true);
                ArrayList<MediaItem> list = groups.get(r).getItems();
                //该行项目下只有一个项目
                if (list.size() == 1) {
                    //点击的是对应的项目行
                    if (r == groupIndex) {
                        groups.get(r).setExpanded(true);
                    } else {//没有点击对应的项目行
                        groups.get(r).setExpanded(false);
                    }
                } else {
                    groups.get(r).setExpanded(false);
                }
                if (r == groupIndex) {
                    int itemSize = list.size();
                    for (int c = 0; c < itemSize; c++) {
                        list.get(c).setChecked(true);
                        if (c == position) {
                            list.get(c).setFolder(true);
                            selectedCount += 1;
                        } else {
                            list.get(c).setFolder(false);
                        }
                    }
                } else {
                    for (MediaItem item : list) {
                        item.setChecked(true);
                        item.setFolder(false);
                    }
                }
            }
        }
        updateSelectionTitle(selectedCount);
        adapter.notifyDataSetChanged();
    }

    /**
     * Sets or clears one item's pick, then marks the group checked when all its items are picked
     * and unchecked otherwise, redrawing only when something changed; for a group of 3 with 2
     * picked, picking the third checks the group.
     */
    public void setItemChecked(int groupIndex, int position, boolean isChecked) {
        groups.get(groupIndex).getItems().get(position).setFolder(isChecked);
        ArrayList<MediaItem> list = groups.get(groupIndex).getItems();
        int count = 0;
        for (MediaItem item : list) {
            if (item.isFolder()) {
                count += 1;
            }
        }
        if (count == list.size()) {
            groups.get(groupIndex).setExpanded(true);
            adapter.notifyDataSetChanged();
        } else {
            if (groups.get(groupIndex).isExpanded()) {
                groups.get(groupIndex).setExpanded(false);
                adapter.notifyDataSetChanged();
            }
        }
        // The title always recounts across all groups rather than adjusting by one, so it stays
        // right whatever changed before.
        updateSelectionTitle(countSelected());
    }
}
