/*
 * Lists the local document files found by the file cache, marks each with a backup state, and lets
 * the user pick files whose paths are passed to the hosting LocalDocActivity's selection set.
 * onCreateView inflates once and calls loadFiles, which fills allItems; shownItems is a filtered
 * view rebuilt by showAllItems, filterByStatus or showDoneItems, each with a new adapter. The mark
 * methods update state on allItems, and the filtered lists hold the same record objects, so the
 * displayed rows change too. Other public methods rely on onCreateView having run first.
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

import com.ralretor.backup.model.service.upload.UploadTaskBean;
import com.ralretor.backup.ui.activity.local.doc.LocalDocActivity;
import com.ralretor.ui.activity.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import session.UserSession;
import app.cache.FileListCache;
import app.contact.ListSorter;
import app.localfile.LocalFileAdapter;
import app.model.BaseEntry;
import app.model11.TitledRecord;
import app.transfer.TransferRecord;
import app.upload2.UploadManager;
import toast.ToastUtil;

public class LocalDocFragment extends Fragment implements LocalFileAdapter.Host {

    public LocalDocActivity activity;
    public RecyclerView recyclerView;
    public ImageView emptyImage;
    public TextView emptyText;
    public LocalFileAdapter adapter;
    public ArrayList<TransferRecord> allItems;
    public ArrayList<TransferRecord> shownItems;
    public View rootView;
    /**
     * Linear search by exact path; returns the first matching index, or -1 for a null list, a null
     * path or no match.
     */
    private int indexOfPath(ArrayList<TransferRecord> list, String path){
        if (path == null){
            return -1;
        }
        if (list == null){
            return -1;
        }
        for (int i=0;i<list.size();i++){
            String currentPath = list.get(i).getPath();
            if (currentPath != null && currentPath.equals(path)){
                return i;
            }
        }
        return -1;
    }
    private void setupListeners() {

    }


    private void bindViews() {
        recyclerView = rootView.findViewById(R.id.rv_files);
        emptyImage = rootView.findViewById(R.id.iv_empty);
        emptyText = rootView.findViewById(R.id.tv_empty);
    }

    private void loadFiles() {
        FileListCache fileListCache = new FileListCache(activity);
        List<TitledRecord> downloadRecords = fileListCache.loadDocWordWpsFiles();
        // With no cached records the empty image and text stay visible and allItems, shownItems
        // and adapter remain unset.
        if (downloadRecords == null || (downloadRecords != null && downloadRecords.size()==0)){
            emptyImage.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            return ;
        }
        emptyImage.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
        // sortByTime takes an ArrayList, so the list is cast; sorting happens before the items are
        // built, so allItems keeps this order.
        ListSorter.sortByTime((ArrayList<TitledRecord>) downloadRecords);
        //初始化文件列表
        ArrayList<UploadTaskBean> uploadTaskBeans = UploadManager.getInstance(activity).getUploadQueue();
        allItems = new ArrayList<TransferRecord>();
        for (TitledRecord d : downloadRecords){
            String d_path = d.getUrl();
            File file = new File(d_path);
            // Cached entries whose file no longer exists, or that are directories, are dropped
            // from the list.
            if (file.exists() && file.isFile()){//判断文件存在
                TransferRecord f = new TransferRecord();
                String d_name = d.getTitle();
                f.setName(d_name);
                f.setPath(d_path);
                long d_size = file.length();//获取文件大小
                f.setLength(d_size);
                f.setVisible(false);
                f.setState(0);
                if (uploadTaskBeans != null && uploadTaskBeans.size()>0){
                    for (UploadTaskBean uploadTaskBean : uploadTaskBeans){
                        // When several queued tasks share this path, the state of the last one in
                        // the queue wins.
                        if (uploadTaskBean.getFilePath().equals(d_path)){
                            f.setState(uploadTaskBean.getUploadState());//从上传任务中读取到的状态
                        }
                    }
                }
                // This check runs after the queue check, so an online match overrides any queue
                // state. For example, a local "a.doc" of 2048 bytes next to an online "a.doc" of
                // 2048 bytes gets state 1, while an online size of 2047 leaves the state
                // unchanged.
                ArrayList<BaseEntry> onlineFiles = activity.getDocList();
                if (onlineFiles != null && onlineFiles.size()>0){
                    for (BaseEntry entry : onlineFiles){
                        String entry_name = entry.getTitle();
                        long entry_size = entry.getSize();
                        if (d_size == entry_size && d_name.equals(entry_name)){
                            f.setState(1);
                        }
                    }
                }
                f.setChecked(false);//初始化的时候都置为未选中
                allItems.add(f);
            }
        }
        //初始化适配器数据
        shownItems = new ArrayList<TransferRecord>();
        // The new list shares the same record objects with allItems, so later state changes show
        // in both.
        shownItems.addAll(allItems);//将所有记录都显示到UI上
        adapter = new LocalFileAdapter(this, shownItems);
        adapter.setCheckable(true);
        recyclerView.setAdapter(adapter);
    }

    private void initViews() {
        bindViews();
        setupListeners();
        //布局管理
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser ) {
        super.setUserVisibleHint(isVisibleToUser);
    }
    //设置条目的选中状态并同步到Activity的选择集合
    public void setItemChecked(int position, boolean check) {
        // setVisible is the per-row selected flag here; the path is then added to or removed from
        // the activity's selection to keep both sides in step.
        shownItems.get(position).setVisible(check);//设置当前条目真实的可见
        adapter.notifyDataSetChanged();
        String path = shownItems.get(position).getPath();
        if(check){
            activity.addSelected(path);
        }else{
            activity.removeSelected(path);
        }
    }

    //标记已经备份成功的文件
    public void markUploadedRecords(ArrayList<BaseEntry> onlineList){
        if(onlineList == null){
            return;
        }
        if(onlineList.size() == 0){
            return;
        }
        //这个位置只要保证列表大小不空就行（后面比对的不一定存在，即本地没有同步的）
        if(allItems == null || allItems.size()==0){
            return;
        }
        // Matches on title and exact byte size, as loadFiles does; every local record that matches
        // any online entry gets state 1, and duplicates are simply marked again.
        for(BaseEntry entry : onlineList){
            String entry_title = entry.getTitle();
            long entry_size = entry.getSize();
            for(TransferRecord tmpRecord : allItems){
                String tmp_title = tmpRecord.getName();
                long tmp_size = tmpRecord.getLength();
                if(tmp_size == entry_size && tmp_title.equals(entry_title)){
                    tmpRecord.setState(1);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void markPathsUploaded(ArrayList<String> paths){
        if(paths == null){
            return;
        }
        if(paths.size() == 0){
            return;
        }
        //这个位置只要保证列表大小不空就行（后面比对的不一定存在，即本地没有同步的）
        if(allItems == null || allItems.size()==0){
            return;
        }
        for(String path : paths){
            for(TransferRecord tmpRecord : allItems){
                // Compares paths exactly; paths with no local record are ignored.
                if(path.equals(tmpRecord.getPath())){
                    tmpRecord.setState(1);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void onActivityRefresh(){
        this.activity.clearSelection();
    }

    public void clearSelectionFlags(){
        if(shownItems == null){
            return;
        }
        if(shownItems.size() == 0){
            return;
        }
        // Resets both the per-row selected flag and the checkable flag, leaving select mode for
        // every displayed row.
        for(TransferRecord tmp: shownItems){
            tmp.setVisible(false);
            tmp.setChecked(false);
        }
        adapter.notifyDataSetChanged();
    }

    public void enterSelectMode(int pos){
        // The order of checks matters: login comes first, then an ongoing refresh blocks selection
        // with a toast, and only then is the row's state tested.
        if(!UserSession.getInstance().isLoggedIn()) { //未登录
            activity.startLogin();
            return;
        }
        if(activity.isRefreshing()){
            ToastUtil.show(activity,R.string.data_syncing);
            return;
        }
        //状态1的条目已在服务器上，不可选择
        if (shownItems.get(pos).getState() == 1){
            return;
        }
        shownItems.get(pos).setVisible(true);//设置条目可见
        String path = shownItems.get(pos).getPath();//获取选择的文件路径
        // Setting checked on every displayed row turns on select mode for the whole list, while
        // only the long-pressed row is marked selected.
        for(TransferRecord tmp: shownItems){
            tmp.setChecked(true);//将所有文件都置为可选状态
        }
        adapter.notifyDataSetChanged();
        activity.addSelected(path);//添加到集合
    }

    public void showAllItems(){
        if(allItems == null){
            return;
        }
        shownItems = new ArrayList<TransferRecord>();
        shownItems.addAll(allItems);
        // Unlike loadFiles, this adapter is not given setCheckable(true).
        adapter = new LocalFileAdapter(this, shownItems);
        //配置适配器
        recyclerView.setAdapter(adapter);
    }

    public void filterByStatus(){
        if(allItems == null){
            return;
        }
        shownItems = new ArrayList<TransferRecord>();
        // For example, states [0, 1, 3] produce a list holding the state-0 and state-3 records, so
        // position 1 now refers to the state-3 record. Any state other than 0, 2, 3 or 4,
        // including 1, is left out.
        for(TransferRecord tmp :allItems){
            int tmpState = tmp.getState();
            //只显示状态为0、2、3、4的条目
            switch (tmpState){
                case 0:
                    shownItems.add(tmp);
                    break;
                case 2:
                    shownItems.add(tmp);
                    break;
                case 3:
                    shownItems.add(tmp);
                    break;
                case 4:
                    shownItems.add(tmp);
                    break;
            }
        }
        // Positions given to setItemChecked and enterSelectMode index this new shownItems, so their
        // meaning changes with each filter.
        adapter = new LocalFileAdapter(this, shownItems);
        //配置适配器
        recyclerView.setAdapter(adapter);
    }

    public void showDoneItems(){
        if(allItems == null){
            return;
        }
        shownItems = new ArrayList<TransferRecord>();
        for(TransferRecord tmp :allItems){
            int tmpState = tmp.getState();
            // Keeps only records in state 1, the ones matched to server entries.
            if(tmpState == 1){
                shownItems.add(tmp);
            }
        }
        adapter = new LocalFileAdapter(this, shownItems);
        //配置适配器
        recyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept across view recreation, so loadFiles runs only on the first
        // inflation. On reuse, the view is detached from its old parent, because Android rejects
        // adding a view that already has a parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frgmt_word_wps, container, false);
            activity = (LocalDocActivity) getActivity();
            initViews();
            loadFiles();
        } else {
            if (rootView.getParent() != null) {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
