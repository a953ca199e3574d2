/*
 * Lists the local documents returned by FileListCache.loadDocFiles as a checkable list inside
 * LocalDocActivity, using LocalFileAdapterAlt as its adapter. onCreateView inflates the layout
 * once, then loadFiles turns each cached entry that still exists on disk into a TransferRecord.
 * Each record takes an upload state from the upload queue, which is then overridden by a
 * name-and-size match against the activity's document list. allFiles keeps every row and
 * displayFiles the rows of the current filter, sharing the same objects, so state marked through
 * allFiles appears in the shown list. Selection changes are sent to the activity by file path.
 */
package app.localdoc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import session.UserSession;
import app.cache.FileListCache;
import app.contact.ListSorter;
import app.localfile.LocalFileAdapterAlt;
import app.model.BaseEntry;
import app.model11.TitledRecord;
import app.transfer.TransferRecord;
import app.upload2.UploadManager;
import toast.ToastUtil;

import com.ralretor.backup.model.service.upload.UploadTaskBean;
import com.ralretor.backup.ui.activity.local.doc.LocalDocActivity;
import com.ralretor.ui.activity.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/***
 * 本地文档 其他文件 fragment
 */
public class OtherDocFragment extends Fragment {

    /**
     * Built once; a non-null value makes onCreateView reuse the existing tree instead of inflating
     * and loading again.
     */
    public View rootView;

    public RecyclerView recyclerView;  //文件列表
    public ImageView emptyImage;       // 为空列表图片提示
    public TextView emptyText;         // 为空列表文字提示
    /**
     * All records from the last load, or null when the cache gave no records; the mark and show
     * methods return early in that case.
     */
    public ArrayList<TransferRecord> allFiles;
    /**
     * The shown subset of allFiles, holding the same TransferRecord instances. List positions
     * refer to this list.
     */
    public ArrayList<TransferRecord> displayFiles;
    /**
     * Obtained by casting getActivity(), so this fragment only works inside a LocalDocActivity.
     */
    public LocalDocActivity activity;

    /**
     * A fresh LocalFileAdapterAlt is created on every filter change, bound to the new
     * displayFiles.
     */
    public LocalFileAdapterAlt adapter;

    /**
     * Returns the index of the first record whose path equals the argument, scanning from the
     * start. Returns -1 for a null list, a null path or no match; a record with a null path never
     * matches.
     */
    private int indexOfPath(ArrayList<TransferRecord> records, String path) {
        if (path == null || records == null) return -1;
        int n = records.size();
        for (int i = 0; i < n; i++) {
            String aPath = records.get(i).getPath();
            if (aPath != null && aPath.equals(path)) return i;
        }
        return -1;
    }

    private void initViews() {
        recyclerView = rootView.findViewById(R.id.rv_files);
        emptyImage = rootView.findViewById(R.id.iv_empty);
        emptyText = rootView.findViewById(R.id.tv_empty);

    }

    /**
     * Called only from the first onCreateView, after setupView has bound recyclerView and the
     * empty-hint views.
     */
    private void loadFiles() {
        List<TitledRecord> records = new FileListCache(activity).loadDocFiles();


        // Equivalent to a check for a non-null, non-empty list; otherwise the hint is shown and
        // the lists and adapter stay null.
        if (records != null && !(records != null && records.size() == 0)) {
            emptyImage.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
        } else {
            emptyImage.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            return;
        }

        //Sort records
        ListSorter.sortByTime((ArrayList) records);

        // 为UI进行预处理.
        ArrayList<UploadTaskBean> uploads = UploadManager.getInstance(activity).getUploadQueue();
        allFiles = new ArrayList<>();
        for (TitledRecord r : records) {
            String filePath = r.getUrl();
            File file = new File(filePath);
            // Only existing regular files become rows; entries whose path is missing or is a
            // directory are dropped silently.
            if (!file.exists() || !file.isFile()) continue;
            TransferRecord record = new TransferRecord();
            String name = r.getTitle();
            record.setName(name);
            record.setPath(filePath);      //记录全路径
            // The byte length comes from the file on disk and is later compared with the remote
            // entry's size.
            long length = file.length();
            record.setLength(length);
            record.setVisible(false);
            record.setState(0);

            //0: 未上传, 1表示已上传
            //默认未上传
            if (uploads != null && uploads.size() > 0) {
                for (UploadTaskBean task : uploads) {
                    // Each matching task overwrites the state in turn, so with duplicate paths the
                    // last queued task decides.
                    if (task.getFilePath().equals(filePath)) {
                        record.setState(task.getUploadState());
                    }
                }
            }

            //标记已上传的文件
            ArrayList<BaseEntry> uploadedRecords = activity.getDocList();
            // Checked after the queue, so it has the last word: for a file named notes.txt of 100
            // bytes with queued state 3 and a listed entry notes.txt of 100 bytes, the state
            // becomes 1.
            if (uploadedRecords != null && uploadedRecords.size() > 0) {
                for (BaseEntry r2 : uploadedRecords) {
                    String name2 = r2.getTitle();
                    long length2 = r2.getSize();
                    //名称与大小都相同的文件，标记这个本地文件已上传
                    if (length == length2 && name.equals(name2)) {
                        record.setState(1);
                    }
                }
            }

            record.setChecked(false);   //默认都未选中的
            allFiles.add(record);
        }
        // A new list with the same elements, so filters can replace it without touching allFiles.
        displayFiles = new ArrayList<>();
        displayFiles.addAll(allFiles);


        adapter = new LocalFileAdapterAlt(this, displayFiles);
        adapter.setCheckable(true);
        recyclerView.setAdapter(adapter);

    }

    /**
     * initViews has to come before the layout manager call, which dereferences recyclerView.
     */
    private void setupView() {
        initViews();
        setupListeners();
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
    }

    private void setupListeners() {

    }

    /**
     * Passes the hint to the base class and does nothing else.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    //check or uncheck an item and sync the activity's selection
    public void setItemChecked(int position, boolean checked) {
        // The position must be valid for displayFiles; the list exists only after a non-empty
        // load.
        TransferRecord record = displayFiles.get(position);
        if (record.getState() == 1) return;       //已上传文件不允许被选中
        // The selection is kept in the record's visible flag, not in its checked flag.
        record.setVisible(checked);     //设置复选框的显示状态
        adapter.notifyDataSetChanged();     //通告更新列表表现
        //添加选中文件记录到队列
        String path = displayFiles.get(position).getPath();
        if (checked) {
            // The activity holds the selection as full paths; the same path is passed to
            // removeSelected to undo it.
            activity.addSelected(path);
        } else {
            activity.removeSelected(path);
        }
    }


    //mark records with the same name and size as uploaded
    public void markUploadedRecords(ArrayList<BaseEntry> uploadedRecords) {
        // Returns without refreshing the list when there is nothing to compare.
        if (uploadedRecords == null) return;
        if (uploadedRecords.size() == 0) return;
        if (allFiles == null) return;
        if (allFiles.size() == 0) return;
        for (BaseEntry r2 : uploadedRecords) {
            String name2 = r2.getTitle();
            long length2 = r2.getSize();
            // Every loaded record is compared, also those the current filter hides.
            for (TransferRecord record : allFiles) {
                String name = record.getName();
                //名称与大小都相同的，视为已上传
                if (record.getLength() == length2 && name.equals(name2)) {
                    record.setState(1);
                }
            }
        }
        // One refresh after all comparisons; the rows shown are the same objects just updated.
        adapter.notifyDataSetChanged();
    }


    //mark records with the given paths as uploaded
    public void markCheckedPaths(ArrayList<String> checkPaths) {
        if (checkPaths == null) return;
        if (checkPaths.size() == 0) return;
        if (allFiles == null) return;
        if (allFiles.size() == 0) return;
        for (String path : checkPaths) {
            for (TransferRecord entry : allFiles) {
                // Marks by exact full path, so a renamed copy of an uploaded file stays unmarked.
                if (path.equals(entry.getPath())) {
                    entry.setState(1);     // 给当前的实例，设置为已上传
                }
            }
        }
        adapter.notifyDataSetChanged();

    }

    //ask the activity to clear its selection
    public void onActivityRefresh() {
        // Forwards to the activity and does not change any row here.
        activity.clearSelection();
    }

    //clear all check records
    public void clearSelection() {
        // Only displayed rows are reset; rows hidden by the current filter keep their visible and
        // checked flags.
        if (displayFiles == null) return;
        if (displayFiles.size() == 0) return;
        for (TransferRecord r : displayFiles) {
            r.setVisible(false);
            r.setChecked(false);
        }
        adapter.notifyDataSetChanged();     //通告选择项目条更新显示
    }

    //enter multi-select mode starting from the given item
    public void enterSelectMode(int position) {
        //A.需要验证登录
        if (!UserSession.getInstance().isLoggedIn()) {
            // Without a logged-in user, the login screen is started and select mode is not
            // entered.
            activity.startLogin();
            return;
        }
        //B.如果已经在同步数据中需要提示等待
        if (activity.isRefreshing()) {
            // While the activity is refreshing, a toast asks the user to wait and nothing is
            // selected.
            ToastUtil.showToast(activity, R.string.data_syncing);
            return;
        }
        //C.已上传的不允许进入编辑状态
        if (displayFiles.get(position).getState() == 1) return;
        // The pressed row is marked through setVisible, the same flag setItemChecked sets.
        displayFiles.get(position).setVisible(true);        //设置选中状态
        //记录选中的文件路径
        String path = displayFiles.get(position).getPath();

        //所有列表项目进入选择状态
        for (TransferRecord r : displayFiles) {
            // setChecked(true) goes on every shown row, not just the pressed one; clearSelection
            // resets it.
            r.setChecked(true);
        }
        adapter.notifyDataSetChanged();
        //添加到队列
        activity.addSelected(path);

    }

    //show all files
    public void showAllFiles() {
        // Shows every loaded row again through a new adapter; returns early when nothing was
        // loaded.
        if (allFiles == null) return;
        displayFiles = new ArrayList<>();
        displayFiles.addAll(allFiles);
        adapter = new LocalFileAdapterAlt(this, displayFiles);
        recyclerView.setAdapter(adapter);
    }

    //show 可上传档
    public void showUploadableFiles() {
        if (allFiles == null) return;
        displayFiles = new ArrayList<>();
        for (TransferRecord r : allFiles) {
            int state = r.getState();

            // Rows in states 0, 2, 3 and 4 are shown. State 1 and any unlisted state are skipped,
            // as the switch has no default branch.
            switch (state) {
                case 0:         //未上传
                    displayFiles.add(r);        //未上传的表示可上传档
                    break;
                case 1:         //已上传
                    break;
                case 2:         //表示可上传档
                    displayFiles.add(r);
                    break;
                case 3:         //表示可上传档
                    displayFiles.add(r);
                    break;
                case 4:         //表示可上传档
                    displayFiles.add(r);
                    break;
            }
        }
        adapter = new LocalFileAdapterAlt(this, displayFiles);
        recyclerView.setAdapter(adapter);
    }

    //show 已上传
    public void showUploadedFiles() {
        if (allFiles == null) return;
        displayFiles = new ArrayList<>();
        for (TransferRecord r : allFiles) {
            int state = r.getState();

            // Only state 1 is added; all other states, including unlisted ones, are skipped.
            switch (state) {
                case 0:         //未上传
                    break;
                case 1:         //已上传
                    displayFiles.add(r);
                    break;
                case 2:
                    break;
                case 3:
                    break;
                case 4:
                    break;
            }
        }
        adapter = new LocalFileAdapterAlt(this, displayFiles);
        recyclerView.setAdapter(adapter);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflating, setup and loading happen only once per fragment instance; recreating the view
        // keeps the old rows.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frgmt_other_doc_file, container, false);
            activity = (LocalDocActivity) this.getActivity();
            setupView();
            loadFiles();
        } else {
            // The cached root may still sit in its previous container, and a View with a parent
            // cannot be added again, so it is removed first.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // rootView and the record lists survive here, so the next onCreateView can return the same
        // tree.
        super.onDestroyView();

    }
}
