/*
 * Shows the downloaded files that still exist on disk and lets the user select and delete them.
 * onCreateView inflates the view once, wires the list, then loads store records into items, which
 * the adapter shares; later calls reuse rootView. In items, isHidden marks select mode and
 * isEnabled marks a row as checked; the click handlers and select methods flip these flags, report
 * counts to the host activity and notify the adapter. addDownload puts a new task's file at the
 * top, and deleteSelected removes checked rows and their records.
 */
package app.download.ui2;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.liulishuo.filedownloader.BaseDownloadTask;

import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.down.DownloadListActivity;
import com.ralretor.ui.activity.R;

import app.contact.ListSorter;
import app.db.RecordStore;
import app.download.DownloadManager;
import app.download.TaskListUtils;
import app.download.ui.DownloadedFilesAdapter;
import app.file.DetailedFileEntry;
import app.download.DownloadRecord;
import app.util.DateFormatter;
import app.util.FileSizeUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * 页面：下载的文件
 */
public class DownloadedListFragment extends Fragment {
    public ListView                           listView;
    public DownloadedFilesAdapter                 adapter;
    /**
     * Shared with the adapter; deleteSelected refills it in place so the adapter keeps seeing it.
     * Each entry's extension holds the file path and mimeType the task URL.
     */
    public ArrayList<DetailedFileEntry> items;
    public View rootView;
    public DownloadListActivity               activity;

    public DownloadedListFragment() {
    }

    private void findViews() {
        listView = (ListView) rootView.findViewById(R.id.lv_items);
    }

    /**
     * Must run before loadDownloads, which sets an adapter on listView. The ripple selector is
     * applied only on API 21 or later.
     */
    private void setupViews() {
        findViews();
        setupListeners();

        CustomApp app = CustomApp.getInstance();
        int sdkVersion = app.getSdkVersion();
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            listView.setSelector(R.drawable.ripple_bg_white);
        }
    }

    /**
     * 加载已下载的任务
     */
    private void loadDownloads() {
        items = new ArrayList<DetailedFileEntry>();
        RecordStore store = new RecordStore(activity);
        ArrayList<DownloadRecord> list = store.queryAll();
        if (list != null && list.size() > 0) {
            for (DownloadRecord rec : list) {
                String name = rec.getFileName();
                String path = rec.getFilePath();
                long time = rec.getDownloadTime();
                File file = new File(path);
                // Records whose file is gone or is not a regular file are skipped, so they stay in
                // the store but are never shown.
                if (file.exists() && file.isFile()) {
                    String size = FileSizeUtil.formatSize(file.length());
                    String timestr = DateFormatter.format(time);
                    //创建用来保存记录的对象
                    DetailedFileEntry entry = new DetailedFileEntry();
                    entry.setName(name);
                    entry.setEnabled(true);
                    entry.setHidden(false);
                    // The path is kept in the extension field; containsPath and deleteSelected
                    // read it back from there.
                    entry.setExtension(path);
                    entry.setTimestamp(time);
                    entry.setThumbnailPath(timestr);
                    entry.setModified(size);
                    entry.setDescription(timestr);
                    items.add(entry);
                }
            }
        }
        //排序
        items = ListSorter.sortByLength(items);

        //准备adapter
        adapter = new DownloadedFilesAdapter(activity, items);
        listView.setAdapter(adapter);
    }

    /**
     * 设置监听事件
     */
    private void setupListeners() {
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press while in select mode leaves it; otherwise it enters select mode
                // with only this row checked and reports the total and one checked.
                if (items.get(position).isHidden()) {
                    activity.hideSelectMode();
                } else {
                    selectItem(position);
                    activity.showSelectMode(items.size(), 1);
                }
                return true;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks toggle the checked flag only in select mode; outside it they do nothing.
                if (items.get(position).isHidden()) {
                    if (items.get(position).isEnabled()) {
                        items.get(position).setEnabled(false);
                    } else {
                        items.get(position).setEnabled(true);
                    }
                    activity.updateSelectState(items.size(), countSelectedItems());
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    //获取选中的个数
    private int countSelectedItems() {
        // Counts rows that are both in select mode and checked; 0 when nothing is loaded.
        if (items == null) return 0;
        int count = 0;
        for (DetailedFileEntry entry : items) {
            if (entry.isHidden() && entry.isEnabled()) {
                count++;
            }
        }
        return count;
    }

    //设置选中的item
    private void selectItem(int position) {
        // Puts every row into select mode unchecked, then checks the pressed one.
        for (DetailedFileEntry entry : items) {
            entry.setHidden(true);
            entry.setEnabled(false);
        }
        items.get(position).setEnabled(true);
        adapter.notifyDataSetChanged();
    }

    /**
     * 新增任务
     *
     * @param task       任务
     * @param isSelected 是否处于选择模式
     */
    public void addDownload(BaseDownloadTask task, boolean isSelected) {
        String timestr = "";
        long time = 0;
        String size = "";

        // With no list yet, one is created and no duplicate check is needed; otherwise a task
        // whose path is already listed is ignored.
        if (items == null) {
            items = new ArrayList<DetailedFileEntry>();
        } else {
            String path = task.getPath();
            if (containsPath(path)) {
                return;
            }
        }
        String filename = task.getFilename();
        String path = task.getPath();
        String name = task.getUrl();
        File file = new File(path);
        // If the file is missing, the size and time text stay empty and the timestamp stays 0.
        if (file.exists() && file.isFile()) {
            size = FileSizeUtil.formatSize(file.length());
            time = file.lastModified();
            timestr = DateFormatter.format(time);
        }
        //创建数据对象（用来保存）
        DetailedFileEntry entry = new DetailedFileEntry();
        entry.setPath(filename);
        entry.setName(filename);
        // New rows start unchecked; isSelected only decides whether they join an active select
        // mode.
        entry.setEnabled(false);

        if (isSelected) {
            entry.setHidden(true);
        } else {
            entry.setHidden(false);
        }
        entry.setExtension(path);
        entry.setThumbnailPath(timestr);
        entry.setModified(size);
        // The task URL goes into mimeType; deleteSelected uses it to find the paused task.
        entry.setMimeType(name);
        entry.setTimestamp(time);
        entry.setDescription(timestr);
        //放到首项
        items.add(0, entry);
        if (adapter == null) {
            adapter = new DownloadedFilesAdapter(activity, items);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    //是否包含
    private boolean containsPath(String path) {
        for (DetailedFileEntry entry : items) {
            if (path.equals(entry.getExtension())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 进入选中模式（返回条目总数）
     *
     * @return 条目总数
     */
    public int markAllSelectable() {
        // Puts all rows into select mode with none checked and returns the row count, or 0 when
        // the list is empty.
        if (items == null) return 0;
        if (items.size() == 0) return 0;
        for (DetailedFileEntry item : items) {
            item.setEnabled(false);
            item.setHidden(true);
        }
        adapter.notifyDataSetChanged();
        return items.size();
    }

    /**
     * 关闭选中模式
     */
    public void clearSelection() {
        // Leaves select mode and unchecks every row; does nothing when the list is empty.
        if (items == null) return;
        if (items.size() == 0) return;
        for (DetailedFileEntry item : items) {
            item.setEnabled(false);
            item.setHidden(false);
        }
        adapter.notifyDataSetChanged();
    }

    public int selectAll() {
        // Checks every row in select mode and returns the row count, 0 when the list is empty.
        if (items == null) return 0;
        if (items.size() == 0) return 0;
        for (DetailedFileEntry item : items) {
            item.setEnabled(true);
            item.setHidden(true);
        }
        adapter.notifyDataSetChanged();
        return items.size();
    }

    public void deleteSelected() {
        ArrayList<BaseDownloadTask> tasks = new ArrayList<BaseDownloadTask>();
        ArrayList<String> paths = new ArrayList<String>();
        ArrayList<DetailedFileEntry> list = new ArrayList<DetailedFileEntry>();

        // Checked rows are gathered for deletion; unchecked rows in select mode form the list that
        // is kept.
        for (DetailedFileEntry item : items) {
            if (item.isHidden()) {
                if (item.isEnabled()) {
                    String taskName = item.getMimeType();
                    // Looks up the paused download whose name matches the stored URL; when none is
                    // found the record is still deleted by path.
                    BaseDownloadTask task = TaskListUtils.findTaskByName(DownloadManager.getInstance().getPausedTasks(), taskName);
                    if (task != null) {
                        tasks.add(task);
                    }
                    paths.add(item.getExtension());
                } else {
                    list.add(item);
                }
            }
        }

        RecordStore store = new RecordStore(activity);
        // Refills the same list object rather than replacing it, so the adapter stays bound to it.
        items.clear();
        items.addAll(list);
        adapter.notifyDataSetChanged();

        if (tasks.size() > 0) {
            for (BaseDownloadTask task : tasks) {
                String name = task.getUrl();
                DownloadManager.getInstance().addTaskName(name);
            }
        }
        if (paths.size() > 0) {
            for (String path : paths) {
                store.deleteByPath(path);
            }
        }
        activity.hideSelectMode();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and loaded only once; later calls reuse it, first detaching it from
        // its old parent because Android lets a view have only one parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frgmt_downloaded_list, container, false);
            // activity must be set before setupViews and loadDownloads, which both use it.
            activity = (DownloadListActivity) getActivity();
            setupViews();
            loadDownloads();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }
}
