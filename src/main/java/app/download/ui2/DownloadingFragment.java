/*
 * Shows the download manager's tasks as rows of a ListView and keeps those rows in step with
 * download events. loadItems builds one SizedFileEntry per task URL from the downloading,
 * finished, waiting and failed lists. Each row stores the URL in mimeType, a state code in height
 * and a progress percent in width. taskListener is registered with DownloadManager while the view
 * exists and finds rows by that URL to update or drop them. The row flags also serve as a
 * selection model: hidden marks a row as in select mode, and enabled marks it as selected. Actions
 * on a task look it up again by URL in the matching DownloadManager list, then either stop it
 * through FileDownloader or send a new DownloadTaskBean to FileDownloadService.
 */
package app.download.ui2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;

import com.ralretor.CustomApp;
import com.ralretor.backup.model.service.download.DownloadTaskBean;
import com.ralretor.backup.model.service.download.FileDownloadService;
import com.ralretor.backup.ui.activity.down.DownloadListActivity;
import com.ralretor.ui.activity.R;

import java.io.File;
import java.util.ArrayList;

import app.download.ui.DownloadingFilesAdapter;
import app.download.DownloadManager;
import app.download.TaskListUtils;
import app.file.SizedFileEntry;
import app.util.DateFormatter;
import app.util.FileSizeUtil;
import app.util.FileTypeUtil;

public class DownloadingFragment extends Fragment {
    /**
     * Inflated once and kept across view recreation, so a later onCreateView returns the same tree
     * with its list and rows intact.
     */
    public View rootView;
    /**
     * Set by casting getActivity() in the first onCreateView, so hosting this fragment in any
     * other activity throws a ClassCastException; it is null until then.
     */
    public DownloadListActivity activity;
    public ListView listView;
    /**
     * Null until loadItems runs, and most lookups return early on null or empty. A row's mimeType
     * holds its task URL, height holds a state code (2, 3, 4 or 5, as assigned in loadItems and
     * the mark methods) and width holds the last progress percent.
     */
    public ArrayList<SizedFileEntry> taskItems;
    public DownloadingFilesAdapter taskAdapter;

    /**
     * Each callback finds its row by the string task.getUrl() returns, which is the value stored in
     * mimeType. Events for URLs with no row are ignored.
     */
    public DownloadManager.Listener taskListener = new DownloadManager.Listener() {
        // The activity is notified before the row is dropped, so a completed task leaves this
        // list.
        @Override public void onCompleted(BaseDownloadTask task) {
            String taskUrl = task.getUrl();
            activity.onDownloadTaskChanged(task);
            removeItem(taskUrl);
        }

        // A paused row gets state code 5, the same code loadItems gives finished tasks, so
        // deleteSelectedTasks will look a paused row up in the finished list.
        @Override public void onPaused(BaseDownloadTask task, int read, int count) {
            String taskUrl = task.getUrl();
            markPaused(taskUrl);
        }

        // Resets the row to 0 percent and state code 2 through updateProgress.
        @Override public void onStarted(BaseDownloadTask task) {
            String taskUrl = task.getUrl();
            updateProgress(taskUrl, 0);
        }

        @Override public void onError(BaseDownloadTask task, Throwable throwable) {
            String taskUrl = task.getUrl();
            markFailed(taskUrl);
        }

        // Pending rows take state code 3, which matches the code loadItems gives waiting tasks.
        @Override public void onPending(BaseDownloadTask task, int read, int count) {
            String taskUrl = task.getUrl();
            markDownloading(taskUrl);
        }

        @Override public void onProgress(BaseDownloadTask task, int read, int count) {
            String taskUrl = task.getUrl();

            // scale both values down when the total exceeds the int range
            int MAX = Integer.MAX_VALUE;
            double ratio = count / (MAX + 0.0d);
            if (ratio > 1) {
                count = MAX;
                read = (int) (read / ratio);
            }
            // The percent is truncated, not rounded: read 1536 of count 4096 gives 37.5, which
            // casts to 37.
            double progress = (read * 1.0) / count * 100.0d;
            int percent = (int) progress;
            updateProgress(taskUrl, percent);
        }

        // Has the same effect as removeItem. indexOfItem already returns -1 for a null or empty
        // list, so no event can remove past the end.
        @Override public void onRemoved(BaseDownloadTask task) {
            String taskUrl = task.getUrl();
            int index = indexOfItem(taskUrl);
            if (index < 0 || index >= taskItems.size()) {
                return;
            }
            taskItems.remove(index);
            taskAdapter.notifyDataSetChanged();
        }
    };

    public @Override void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
    }

    /**
     * Rebuilds taskItems from scratch and installs a new adapter, so listView must already be
     * bound by initViews. The lists are read in the order downloading, finished, waiting, failed.
     * containsItem skips any URL already added, so a task found in two lists keeps the earlier
     * list's code; for example, a URL in both the downloading and failed lists shows code 2.
     */
    private void loadItems() {
        ArrayList<BaseDownloadTask> waitingTasks = DownloadManager.getInstance().getWaitingTasks();
        ArrayList<BaseDownloadTask> downloadingTasks = DownloadManager.getInstance().getDownloadingTasks();
        ArrayList<BaseDownloadTask> readyTasks = DownloadManager.getInstance().getFinishedTasks();
        ArrayList<BaseDownloadTask> failedTasks = DownloadManager.getInstance().getFailedTasks();
        taskItems = new ArrayList<>();

        // Each of the four loops builds rows the same way and differs only in the state code
        // written to height: 2 here, then 5, 3 and 4.
        if (downloadingTasks != null && downloadingTasks.size() > 0) {
            for (BaseDownloadTask task : downloadingTasks) {
                String taskName = task.getFilename();
                String taskPath = task.getTargetFilePath();
                String taskUrl = task.getUrl();
                task.getId();
                if (containsItem(taskUrl)) {
                    continue;
                }
                String size;
                String modified;
                File taskFile = new File(taskPath);
                // Size and modified time come from the target file only when it exists as a
                // regular file; otherwise both stay empty strings.
                if (taskFile.exists() && taskFile.isFile()) {
                    size = FileSizeUtil.formatSize(taskFile.length());
                    modified = DateFormatter.format(taskFile.lastModified());
                } else {
                    size = "";
                    modified = "";
                }
                // Path and name get the file name, extension gets the target path, thumbnailPath
                // gets the formatted size and mimeType gets the URL; width starts at 0 percent,
                // and hidden false keeps the row out of select mode.
                SizedFileEntry item = new SizedFileEntry();
                item.setPath(taskName);
                item.setName(taskName);
                item.setEnabled(true);
                item.setHidden(false);
                item.setExtension(taskPath);
                item.setModified(modified);
                item.setThumbnailPath(size);
                item.setMimeType(taskUrl);
                item.setWidth(0);
                item.setHeight(2);
                taskItems.add(item);
            }
        }
        if (readyTasks != null && readyTasks.size() > 0) {
            for (BaseDownloadTask task : readyTasks) {
                String taskName = task.getFilename();
                String taskPath = task.getTargetFilePath();
                String taskUrl = task.getUrl();
                task.getId();
                if (containsItem(taskUrl)) {
                    continue;
                }
                String size;
                String modified;
                File taskFile = new File(taskPath);
                if (taskFile.exists() && taskFile.isFile()) {
                    size = FileSizeUtil.formatSize(taskFile.length());
                    modified = DateFormatter.format(taskFile.lastModified());
                } else {
                    size = "";
                    modified = "";
                }
                SizedFileEntry item = new SizedFileEntry();
                item.setPath(taskName);
                item.setName(taskName);
                item.setEnabled(true);
                item.setHidden(false);
                item.setExtension(taskPath);
                item.setModified(modified);
                item.setThumbnailPath(size);
                item.setMimeType(taskUrl);
                item.setWidth(0);
                item.setHeight(5);
                taskItems.add(item);
            }
        }
        if (waitingTasks != null && waitingTasks.size() > 0) {
            for (BaseDownloadTask task : waitingTasks) {
                String taskName = task.getFilename();
                String taskPath = task.getTargetFilePath();
                String taskUrl = task.getUrl();
                task.getId();
                if (containsItem(taskUrl)) {
                    continue;
                }
                String size;
                String modified;
                File taskFile = new File(taskPath);
                if (taskFile.exists() && taskFile.isFile()) {
                    size = FileSizeUtil.formatSize(taskFile.length());
                    modified = DateFormatter.format(taskFile.lastModified());
                } else {
                    size = "";
                    modified = "";
                }
                SizedFileEntry item = new SizedFileEntry();
                item.setPath(taskName);
                item.setName(taskName);
                item.setEnabled(true);
                item.setHidden(false);
                item.setExtension(taskPath);
                item.setModified(modified);
                item.setThumbnailPath(size);
                item.setMimeType(taskUrl);
                item.setWidth(0);
                item.setHeight(3);
                taskItems.add(item);
            }
        }
        if (failedTasks != null && failedTasks.size() > 0) {
            for (BaseDownloadTask task : failedTasks) {
                String taskName = task.getFilename();
                String taskPath = task.getTargetFilePath();
                String taskUrl = task.getUrl();
                task.getId();
                if (containsItem(taskUrl)) {
                    continue;
                }
                String size;
                String modified;
                File taskFile = new File(taskPath);
                if (taskFile.exists() && taskFile.isFile()) {
                    size = FileSizeUtil.formatSize(taskFile.length());
                    modified = DateFormatter.format(taskFile.lastModified());
                } else {
                    size = "";
                    modified = "";
                }
                SizedFileEntry item = new SizedFileEntry();
                item.setPath(taskName);
                item.setName(taskName);
                item.setEnabled(true);
                item.setHidden(false);
                item.setExtension(taskPath);
                item.setModified(modified);
                item.setThumbnailPath(size);
                item.setMimeType(taskUrl);
                item.setWidth(0);
                item.setHeight(4);
                taskItems.add(item);
            }
        }

        // The adapter receives this fragment and this same list object, so later in-place edits to
        // taskItems only need notifyDataSetChanged.
        taskAdapter = new DownloadingFilesAdapter(this, taskItems);
        listView.setAdapter(taskAdapter);
    }

    /**
     * bindListView must run first because setListeners and the selector call both use listView.
     */
    private void initViews() {
        bindListView();
        setListeners();
        int version = CustomApp.getInstance().getSdkVersion();
        // Ripple drawables exist only from API level 21, so older devices keep the default
        // selector.
        if (version >= 21) {
            listView.setSelector(R.drawable.ripple_bg_white);
        }
    }

    private void bindListView() {
        listView = (ListView) rootView.findViewById(R.id.lv_items);
    }

    private void setListeners() {
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press on a row already in select mode leaves select mode. Otherwise it
                // enters select mode with only that row selected and reports the total and a
                // selection of 1.
                if (taskItems.get(position).isHidden()) {
                    activity.hideSelectMode();
                    return true;
                }
                selectOnly(position);
                activity.showSelectMode(taskItems.size(), 1);
                return true;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SizedFileEntry entry = taskItems.get(position);
                // Plain clicks do nothing outside select mode. Inside it, a click toggles the
                // row's enabled flag and sends the new total and selected counts to the activity.
                if (!entry.isHidden()) {
                    return;
                }
                if (taskItems.get(position).isEnabled()) {
                    taskItems.get(position).setEnabled(false);
                } else {
                    taskItems.get(position).setEnabled(true);
                }
                activity.updateSelectState(taskItems.size(), countSelected());
                taskAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Compares each row's mimeType, which is the task URL, using equals and stops at the first
     * match; loadItems uses this to skip duplicate URLs while it builds the list.
     */
    private boolean containsItem(String taskUrl) {
        if (taskItems == null) {
            return false;
        }
        for (SizedFileEntry item : taskItems) {
            if (item.getMimeType().equals(taskUrl)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the index of the first row whose URL matches, or -1 for a null or empty list or when
     * nothing matches; every row update goes through it.
     */
    private int indexOfItem(String taskUrl) {
        if (taskItems == null) {
            return -1;
        }
        if (taskItems.size() == 0) {
            return -1;
        }
        for (int index = 0; index < taskItems.size(); index++) {
            SizedFileEntry item = taskItems.get(index);
            if (item.getMimeType().equals(taskUrl)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Drops the row for a URL and refreshes the list; an unknown URL or an empty list leaves
     * everything unchanged.
     */
    private void removeItem(String taskUrl) {
        if (taskItems == null || taskItems.size() <= 0) {
            return;
        }
        int index = indexOfItem(taskUrl);
        if (index < 0 || index >= taskItems.size()) {
            return;
        }
        taskItems.remove(index);
        taskAdapter.notifyDataSetChanged();
    }

    /**
     * Each mark method rewrites only the state code of the matching row and leaves its progress in
     * width as it was.
     */
    private void markPaused(String taskUrl) {
        if (taskItems == null || taskItems.size() <= 0) {
            return;
        }
        int index = indexOfItem(taskUrl);
        if (index < 0 || index >= taskItems.size()) {
            return;
        }
        taskItems.get(index).setHeight(5);
        taskAdapter.notifyDataSetChanged();
    }

    /**
     * Code 4 is the one loadItems gives failed tasks.
     */
    private void markFailed(String taskUrl) {
        if (taskItems == null || taskItems.size() <= 0) {
            return;
        }
        int index = indexOfItem(taskUrl);
        if (index < 0 || index >= taskItems.size()) {
            return;
        }
        taskItems.get(index).setHeight(4);
        taskAdapter.notifyDataSetChanged();
    }

    /**
     * Code 3 is the one loadItems gives waiting tasks.
     */
    private void markDownloading(String taskUrl) {
        if (taskItems == null || taskItems.size() <= 0) {
            return;
        }
        int index = indexOfItem(taskUrl);
        if (index < 0 || index >= taskItems.size()) {
            return;
        }
        taskItems.get(index).setHeight(3);
        taskAdapter.notifyDataSetChanged();
    }

    /**
     * Sets both the percent and state code 2 on the matching row, so a progress event also moves a
     * row with code 3, 4 or 5 back to code 2.
     */
    public void updateProgress(String taskUrl, int progress) {
        if (taskItems == null) {
            return;
        }
        if (taskItems.size() == 0) {
            return;
        }
        int index = indexOfItem(taskUrl);
        if (index < 0) {
            return;
        }
        taskItems.get(index).setWidth(progress);
        taskItems.get(index).setHeight(2);
        taskAdapter.notifyDataSetChanged();
    }

    /**
     * Looks the URL up only in the waiting list, so a URL held in any other list is ignored. When
     * the task is found, the URL goes to addTaskName, then FileDownloader pauses the task by id
     * and clears it by id and target path.
     */
    public void cancelDownloadingTask(String taskUrl) {
        ArrayList<BaseDownloadTask> waitingTasks = DownloadManager.getInstance().getWaitingTasks();
        BaseDownloadTask task = TaskListUtils.findTaskByName(waitingTasks, taskUrl);
        if (task == null) {
            return;
        }
        int taskID = task.getId();
        String taskPath = task.getTargetFilePath();
        DownloadManager.getInstance().addTaskName(taskUrl);
        FileDownloader.getImpl().pause(taskID);
        FileDownloader.getImpl().clear(taskID, taskPath);
    }

    /**
     * Searches the downloading list, not the finished one, and cancels the task it finds through
     * DownloadManager by id; a URL not in that list does nothing.
     */
    public void deleteCompletedTask(String taskUrl) {
        ArrayList<BaseDownloadTask> downloadingList = DownloadManager.getInstance().getDownloadingTasks();
        BaseDownloadTask task = TaskListUtils.findTaskByName(downloadingList, taskUrl);
        if (task == null) {
            return;
        }
        int taskID = task.getId();
        DownloadManager.getInstance().cancelTask(taskID);
    }

    /**
     * Builds a new download request for the URL instead of reusing the old task. The output name
     * is the last path segment, so "/sdcard/dl/app.apk" yields "app.apk" with file type 4.
     */
    public void restartFinishedTask(String taskUrl) {
        ArrayList<BaseDownloadTask> readyList = DownloadManager.getInstance().getFinishedTasks();
        BaseDownloadTask task = TaskListUtils.findTaskByName(readyList, taskUrl);
        if (task == null) {
            return;
        }
        String taskPath = task.getTargetFilePath();
        String fileName = new File(taskPath).getName();
        DownloadTaskBean taskBean = new DownloadTaskBean();
        taskBean.setFileType(detectFileType(taskPath));
        taskBean.setOutputFileName(fileName);
        taskBean.setUrl(taskUrl);
        ArrayList<DownloadTaskBean> addList = new ArrayList<>();
        addList.add(taskBean);
        startDownloadService(addList);
    }

    /**
     * Builds the request the same way as restartFinishedTask but searches the failed list instead.
     */
    public void restartFailedTask(String taskUrl) {
        ArrayList<BaseDownloadTask> failedList = DownloadManager.getInstance().getFailedTasks();
        BaseDownloadTask task = TaskListUtils.findTaskByName(failedList, taskUrl);
        if (task == null) {
            return;
        }
        String taskPath = task.getTargetFilePath();
        String fileName = new File(taskPath).getName();
        DownloadTaskBean taskBean = new DownloadTaskBean();
        taskBean.setFileType(detectFileType(taskPath));
        taskBean.setOutputFileName(fileName);
        taskBean.setUrl(taskUrl);
        ArrayList<DownloadTaskBean> addList = new ArrayList<>();
        addList.add(taskBean);
        startDownloadService(addList);
    }

    /**
     * Runs its checks in a fixed order on the upper-cased path, and the first match wins; anything
     * unmatched falls back to 3, the same value as documents.
     */
    private int detectFileType(String filePath) {
        String upper = filePath.toUpperCase();
        // Upper-casing first makes the suffix test case-insensitive: "x.apk" becomes "X.APK" and
        // returns 4 before any FileTypeUtil check runs.
        if (upper.endsWith(".APK")) {
            return 4;
        }
        if (FileTypeUtil.isDocument(upper)) {
            return 3;
        }
        if (FileTypeUtil.isVideoFile(upper)) {
            return 2;
        }
        if (FileTypeUtil.isImageFile(upper)) {
            return 1;
        }
        if (FileTypeUtil.isAudioFile(upper)) {
            return 5;
        }
        return 3;
    }

    /**
     * The list is passed as a Serializable extra, because ArrayList is Serializable but not
     * Parcelable, together with the "cmd_add_task" command string.
     */
    private void startDownloadService(ArrayList<DownloadTaskBean> addList) {
        Intent intent = new Intent(activity, FileDownloadService.class);
        intent.putExtra("cmd", "cmd_add_task");
        intent.putExtra("taskList", addList);
        activity.startService(intent);
    }

    /**
     * The first call inflates the view, binds it and loads rows. The activity field is set before
     * the listener is registered, so no callback sees it null.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frgmt_downloading_list, container, false);

            activity = (DownloadListActivity) getActivity();
            // Registered each time the view is created; onDestroyView removes
            // it.
            DownloadManager.getInstance().addListener(taskListener);
            initViews();
            loadItems();
        } else {
            // A View can have only one parent, so the cached tree is detached from its previous
            // container before it is returned again; rows are not reloaded on this path.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            DownloadManager.getInstance().addListener(taskListener);
        }

        return rootView;
    }

    /**
     * Pairs with the addListener in onCreateView, so events stop reaching the fragment once its
     * view is gone.
     */
    public @Override void onDestroyView() {
        super.onDestroyView();
        DownloadManager.getInstance().removeListener(taskListener);
    }

    /**
     * Puts every row in select mode with nothing selected, then selects only the given position.
     */
    private void selectOnly(int position) {
        for (SizedFileEntry item : taskItems) {
            item.setHidden(true);
            item.setEnabled(false);
        }
        taskItems.get(position).setEnabled(true);
        taskAdapter.notifyDataSetChanged();
    }

    /**
     * Takes every row out of select mode and clears each selection, so countSelected then returns
     * 0.
     */
    public void deselectAll() {
        if (taskItems == null) {
            return;
        }
        if (taskItems.size() == 0) {
            return;
        }
        for (SizedFileEntry item : taskItems) {
            item.setEnabled(false);
            item.setHidden(false);
        }
        taskAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the row count, which equals countSelected afterwards.
     */
    public int selectAll() {
        if (taskItems == null) {
            return 0;
        }
        if (taskItems.size() == 0) {
            return 0;
        }
        for (SizedFileEntry item : taskItems) {
            item.setEnabled(true);
            item.setHidden(true);
        }
        taskAdapter.notifyDataSetChanged();

        return taskItems.size();
    }

    /**
     * Puts every row in select mode and clears all selections. It returns the total row count,
     * while countSelected afterwards gives 0.
     */
    public int invertSelection() {
        if (taskItems == null) {
            return 0;
        }
        if (taskItems.size() == 0) {
            return 0;
        }
        for (SizedFileEntry item : taskItems) {
            item.setEnabled(false);
            item.setHidden(true);
        }
        taskAdapter.notifyDataSetChanged();

        return taskItems.size();
    }

    /**
     * Acts only on rows that are in select mode and selected. Each such task is found again by URL
     * in the list that matches its state code; a code outside 2 to 5, or a URL no longer in that
     * list, is skipped.
     */
    public void deleteSelectedTasks() {
        ArrayList<BaseDownloadTask> tasks = new ArrayList<>();
        ArrayList<SizedFileEntry> unselected = new ArrayList<>();
        for (SizedFileEntry item : taskItems) {
            if (!item.isHidden()) {
                continue;
            }
            // item is in select mode
            if (!item.isEnabled()) {
                // item not selected
                unselected.add(item);
                continue;
            }
            String taskUrl = item.getMimeType();
            BaseDownloadTask task = null;
            int type = item.getHeight();
            switch (type) {
                case 2:
                    ArrayList<BaseDownloadTask> downloadingList = DownloadManager.getInstance().getDownloadingTasks();
                    task = TaskListUtils.findTaskByName(downloadingList, taskUrl);
                    break;

                case 3:
                    ArrayList<BaseDownloadTask> waitingList = DownloadManager.getInstance().getWaitingTasks();
                    task = TaskListUtils.findTaskByName(waitingList, taskUrl);
                    break;

                case 4:
                    ArrayList<BaseDownloadTask> failedList = DownloadManager.getInstance().getFailedTasks();
                    task = TaskListUtils.findTaskByName(failedList, taskUrl);
                    break;

                case 5:
                    ArrayList<BaseDownloadTask> readyList = DownloadManager.getInstance().getFinishedTasks();
                    task = TaskListUtils.findTaskByName(readyList, taskUrl);
                    break;
            }
            if (task != null) {
                tasks.add(task);
            }
        }
        // Each task is removed from the failed and finished lists and its URL goes to addTaskName;
        // FileDownloader then pauses it and clears it, in that order. The rows themselves are not
        // removed here.
        for (BaseDownloadTask task : tasks) {
            DownloadManager.getInstance().removeFailedTask(task);
            DownloadManager.getInstance().removeFinishedTask(task);
            DownloadManager.getInstance().addTaskName(task.getUrl());
            FileDownloader.getImpl().pause(task.getId());
            FileDownloader.getImpl().clear(task.getId(), task.getTargetFilePath());
        }
        activity.hideSelectMode();
    }

    /**
     * A row counts only when it is both in select mode and selected; the method returns 0 before
     * loadItems runs.
     */
    public int countSelected() {
        if (taskItems == null) {
            return 0;
        }
        int count = 0;
        for (SizedFileEntry item : taskItems) {
            if (item.isHidden() && item.isEnabled()) {
                ++count;
            }
        }
        return count;
    }
}
