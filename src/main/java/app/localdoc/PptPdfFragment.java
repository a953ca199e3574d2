/*
 * Lists the local documents returned by FileListCache.loadDocPptPdfFiles as a checkable list
 * inside LocalDocActivity, shown through a PptPdfAdapter. onCreateView inflates the layout once,
 * and loadFiles builds one TransferRecord per existing file. Each record takes its state first
 * from the upload queue by path and then from the activity's document list by title and size.
 * allFiles and displayFiles share the same records, so the mark methods update allFiles and a
 * refresh shows the change in the filtered rows. Selecting rows reports each path to the activity.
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
import app.localfile.LocalFileAdapter;
import app.localfile.PptPdfAdapter;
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

/**
 * 本地文档 ppt pdf fragment
 */
public class PptPdfFragment extends Fragment implements LocalFileAdapter.Host {

    /**
     * Inflated on the first onCreateView and returned on later ones; its being non-null means the
     * list is already loaded.
     */
    public View rootView;

    public RecyclerView recyclerView;  //文件列表
    public ImageView emptyImage;       // 为空列表图片提示
    public TextView emptyText;         // 为空列表文字提示
    /**
     * Every record from loadFiles, sorted as the cache list was. It is null when no records came
     * back, which the mark and show methods test for.
     */
    public ArrayList<TransferRecord> allFiles;
    /**
     * The currently shown records, either all of allFiles or a subset by state, as the same
     * objects. Indexes from the list refer here.
     */
    public ArrayList<TransferRecord> displayFiles;
    /**
     * Cast from getActivity() in onCreateView; any other host activity makes the cast throw.
     */
    public LocalDocActivity activity;

    /**
     * Replaced with a new PptPdfAdapter whenever a show method changes displayFiles.
     */
    public PptPdfAdapter adapter;

    /**
     * Scans from the start and returns the index of the first record with an equal path. It
     * returns -1 for null input or no match, and records with null paths are passed over.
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
     * Invoked once, from onCreateView, once setupView has found recyclerView and the empty-hint
     * views.
     */
    private void loadFiles() {
        List<TitledRecord> records = new FileListCache(activity).loadDocPptPdfFiles();


        // Passes only for a non-null list with at least one element; otherwise allFiles,
        // displayFiles and adapter are left null.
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
            // Skips entries whose path no longer exists or is not a regular file.
            if (!file.exists() || !file.isFile()) continue;
            TransferRecord record = new TransferRecord();
            String name = r.getTitle();
            record.setName(name);
            record.setPath(filePath);      //记录全路径
            // The current size on disk, compared later with each remote entry's size.
            long length = file.length();
            record.setLength(length);
            record.setVisible(false);
            record.setState(0);

            //0: 未上传, 1表示已上传
            //默认未上传
            if (uploads != null && uploads.size() > 0) {
                for (UploadTaskBean task : uploads) {
                    // No break, so when a path occurs in several queued tasks, the last task's
                    // state is kept.
                    if (task.getFilePath().equals(filePath)) {
                        record.setState(task.getUploadState());
                    }
                }
            }

            //标记已上传的文件
            ArrayList<BaseEntry> uploadedRecords = activity.getDocList();
            // Applied after the queue state, so a name-and-size match always ends with state 1.
            // For slides.pdf of 4096 bytes queued with state 4 and listed at 4096 bytes, the
            // result is 1.
            if (uploadedRecords != null && uploadedRecords.size() > 0) {
                for (BaseEntry r2 : uploadedRecords) {
                    String name2 = r2.getTitle();
                    long length2 = r2.getSize();
                    // Title and size must both match; the path plays no part.
                    if (length == length2 && name.equals(name2)) {
                        record.setState(1);
                    }
                }
            }
            record.setChecked(false);   //默认都未选中的
            allFiles.add(record);
        }
        // A copy of the list, not of the records, so changes to a record show in both lists.
        displayFiles = new ArrayList<>();
        displayFiles.addAll(allFiles);


        adapter = new PptPdfAdapter(this, displayFiles);
        adapter.setCheckable(true);
        recyclerView.setAdapter(adapter);

    }

    /**
     * recyclerView must be found by initViews before the layout manager is attached to it.
     */
    private void setupView() {
        initViews();
        setupListeners();
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
    }

    private void setupListeners() {

    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    //check or uncheck an item and sync the activity's selection
    public void setItemChecked(int position, boolean checked) {
        // The position indexes displayFiles, which exists only after a non-empty load.
        TransferRecord record = displayFiles.get(position);
        // The per-row selection is stored through setVisible; the checked flag is left as it was.
        record.setVisible(checked);     //设置复选框的显示状态
        adapter.notifyDataSetChanged();     //通告更新列表表现
        //添加选中文件记录到队列
        String path = displayFiles.get(position).getPath();
        if (checked) {
            // Added or removed by full path in the activity's selection.
            activity.addSelected(path);
        } else {
            activity.removeSelected(path);
        }
    }

    //mark records with the same name and size as uploaded
    public void markUploadedRecords(ArrayList<BaseEntry> uploadedRecords) {
        // Any empty or null input returns before the list refresh.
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
                // Uses the title-and-size rule from loadFiles, so files with the same name and
                // size in different folders are all marked.
                if (record.getLength() == length2 && name.equals(name2)) {
                    record.setState(1);
                }
            }
        }
        // Refreshes the shown rows, which are the same objects updated in allFiles.
        adapter.notifyDataSetChanged();
    }

    //mark records with the given paths as uploaded
    public void markCheckedPaths(ArrayList<String> checkPaths) {
        if (checkPaths == null) return;
        if (checkPaths.size() == 0) return;
        if (allFiles == null) return;
        if (allFiles.size() == 0) return;
        for (String path : checkPaths) {
            for (TransferRecord record : allFiles) {
                // Only an exact full-path match is marked here.
                if (path.equals(record.getPath())) {
                    record.setState(1);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    //ask the activity to clear its selection
    public void onActivityRefresh() {
        // Forwards to the activity without touching this list.
        activity.clearSelection();
    }

    //clear all check records
    public void clearSelection() {
        // Clears both flags only on displayed rows; filtered-out rows keep theirs.
        if (displayFiles == null) return;
        if (displayFiles.size() == 0) return;
        for (TransferRecord r : displayFiles) {
            r.setVisible(false);
            r.setChecked(false);
        }
        adapter.notifyDataSetChanged();
    }

    //enter multi-select mode starting from the given item
    public void enterSelectMode(int position) {
        //A.需要验证登录
        if (!UserSession.getInstance().isLoggedIn()) {
            // Not logged in: the login flow starts and the call ends before any row changes.
            activity.startLogin();
            return;
        }
        //B.如果已经在同步数据中需要提示等待
        if (activity.isRefreshing()) {
            // While the activity is syncing, a toast is shown and select mode is not entered.
            ToastUtil.showToast(activity, R.string.data_syncing);
            return;
        }
        //C.已上传的不允许进入编辑状态
        if (displayFiles.get(position).getState() == 1) return;
        // The pressed row gets the same visible flag that setItemChecked uses as its selection
        // mark.
        displayFiles.get(position).setVisible(true);        //设置选中状态
        //记录选中的文件路径
        String path = displayFiles.get(position).getPath();

        //所有列表项目进入选择状态
        for (TransferRecord r : displayFiles) {
            // Puts every shown row into select mode through setChecked(true); clearSelection turns
            // it off.
            r.setChecked(true);
        }
        adapter.notifyDataSetChanged();
        //添加到队列
        activity.addSelected(path);
    }

    //show all files
    public void showAllFiles() {
        // Returns early when nothing was loaded; otherwise shows all rows through a new adapter.
        if (allFiles == null) return;
        displayFiles = new ArrayList<>();
        displayFiles.addAll(allFiles);
        adapter = new PptPdfAdapter(this, displayFiles);
        recyclerView.setAdapter(adapter);
    }

    //show 可上传档
    public void showUploadableFiles() {
        if (allFiles == null) return;
        displayFiles = new ArrayList<>();
        for (TransferRecord r : allFiles) {
            int state = r.getState();

            // States 0, 2, 3 and 4 are treated as uploadable and shown. State 1 and any other
            // value fall through and are skipped.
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
        adapter = new PptPdfAdapter(this, displayFiles);
        recyclerView.setAdapter(adapter);
    }

    //show 已上传
    public void showUploadedFiles() {
        if (allFiles == null) return;
        displayFiles = new ArrayList<>();
        for (TransferRecord r : allFiles) {
            int state = r.getState();

            // Only rows in state 1 are shown; every other state is dropped.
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
        adapter = new PptPdfAdapter(this, displayFiles);
        recyclerView.setAdapter(adapter);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The views are built and the list loaded only while rootView is null, so a recreated view
        // shows the earlier rows.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frgmt_ppt_pdf, container, false);
            activity = (LocalDocActivity) this.getActivity();
            setupView();
            loadFiles();
        } else {
            // A View may have only one parent, so the cached root is removed from its previous
            // container before it is returned to be attached again.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The cached root and lists are kept, which is what lets onCreateView reuse them.
        super.onDestroyView();

    }
}
