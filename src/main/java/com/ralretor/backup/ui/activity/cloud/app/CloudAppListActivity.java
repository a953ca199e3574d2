/*
 * Shows the app backups stored on the server, lets the user download, install or delete them, and
 * marks which ones are already installed on the device. onCreate starts the server request and a
 * background scan of non-system packages at the same time. Both paths end in onInstalledAppsReady,
 * which only acts once the server list, a non-empty package list and the adapter all exist; it
 * then matches each entry's detail against package names, sorts the list and registers the
 * download listener. Each entry's code field holds its state and is changed by user actions and by
 * DownloadManager callbacks, which find the entry by comparing the task URL with its title.
 */
package com.ralretor.backup.ui.activity.cloud.app;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import adapter.CloudAppAdapter;
import app.model3.TaskConfig;
import callback.HttpCallback;
import dialog.ConfirmDialog;
import app.download.DownloadManager;
import app.model12.EntryListHolder;
import app.model12.FileEntry;
import app.dialog.LoadingDialog;
import app.parse.HttpHelper;
import app.parse.RequestBuilder2;
import app.parse.ResponseParser;
import permission.PermissionHelper;
import app.model6.KeyValue;
import com.liulishuo.filedownloader.BaseDownloadTask;
import toast.ToastUtil;
import app.util.ApkUtil;
import app.util.NetworkUtils;
import app.util.PermissionUtil;

import com.ralretor.CustomApp;
import com.ralretor.backup.model.service.download.DownloadTaskBean;
import com.ralretor.backup.model.service.download.FileDownloadService;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.ui.activity.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 云备份应用程序备份记录
 *
 */
public class CloudAppListActivity extends BaseGestureActivity {
    /**
     * Holds this activity; it is passed wherever the helpers, dialogs and toasts need a context.
     */
    private CloudAppListActivity context;
    private SwipeRefreshLayout refreshLayout;
    private ImageButton backButton;
    private Button deleteButton;

    private RelativeLayout batchLayout;
    private RecyclerView appList;
    private ImageView emptyImage;
    private TextView emptyText;

    private RelativeLayout selectLayout;
    private ImageButton closeButton;
    private TextView selectTitle;
    private Button selectButton;
    /**
     * Number of entries whose enabled flag is on. The toggles keep it in step by hand, and
     * updateSelectedCount shows it; it is never recomputed from the list.
     */
    private int selectedCount = 0;

    /**
     * Folder on external storage where downloaded APKs are looked up by apkFileName. It is set in
     * loadInstalledApps before any lookup happens.
     */
    private String apkDir;

    /**
     * Server entries in display order. Each item's title holds the download URL, taken from
     * FileEntry's date field. Its summary holds the app name, and its detail holds the value
     * matched against installed package names and sent for deletion.
     */
    private ArrayList<TaskConfig> apps;
    private CloudAppAdapter adapter;
    /**
     * Non-system package names from the latest scan. A worker thread fills it, and the main thread
     * reads it after the handler message arrives.
     */
    private ArrayList<String> packageNames;
    /**
     * Maps a download URL to its download task id as text. Only onProgress fills it, and
     * cancelDownload reads it.
     */
    private Map<String, String> taskIds;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_app_list);
        this.context=this;
        // The map must exist before any download callback, since onProgress writes to it.
        taskIds=new LinkedHashMap<String, String>();
        // Views are bound before loading, because fetchServerApps uses refreshLayout straight
        // away.
        initViews();
        loadInstalledApps();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listener added in onInstalledAppsReady, so download callbacks stop touching
        // this activity's list and adapter.
        DownloadManager.getInstance().removeListener(downloadListener);
    }

    //加载本地应用
    private void loadInstalledApps() {
        apkDir=Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator +"通讯备份"+File.separator+"应用程序安装包";
        // The list is created before the request is sent, so the response callback has a list to
        // add to.
        apps=new ArrayList<TaskConfig>();
        // The network request and the package scan below run at the same time, and either may
        // finish first.
        fetchServerApps();
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<PackageInfo> pinfo = getPackageManager().getInstalledPackages(0);
                packageNames=new ArrayList<String>();
                for (int i = 0; i < pinfo.size(); i++) {
                    PackageInfo pn = pinfo.get(i);
                    // An app counts as a system app when FLAG_SYSTEM is set in its flags; only the
                    // other apps are kept.
                    boolean isSystemApp = (pn.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                    if(!isSystemApp){
                        packageNames.add(pn.packageName);
                    }
                }
                // Posts to loadHandler, which was created on the main thread, so the matching runs
                // there. The handler does not check the what value.
                loadHandler.sendEmptyMessage(1000);
            }
        }).start();
    }

    //初始化界面
    private void initViews() {
        toolbarHelper.titleBar(R.id.toolbar).init();
        //控件初始化
        bindViews();
        //点击事件
        bindListeners();

        selectLayout.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        // Ripple backgrounds need API 21 or later; older versions keep the layout's background.
        if(CustomApp.getInstance().getSdkVersion()>=21){
            deleteButton.setBackgroundResource(R.drawable.ripple_bg);
        }
        hideEmptyView();

        batchLayout.setVisibility(View.GONE);
        appList.setLayoutManager(new LinearLayoutManager(this));
        // With no item animator, the frequent notifyDataSetChanged calls from progress updates
        // redraw without animation.
        appList.setItemAnimator(null);

        // Only code drives the refresh spinner. The swipe gesture stays disabled, and loadCallback
        // disables it again when the request ends.
        refreshLayout.setEnabled(false);
        refreshLayout.setColorSchemeResources(R.color.blue);
    }

    /**
     * 重新扫描已安装应用程序,刷新页面
     */
    private void scanInstalledApps(){
        // Rescans on a worker thread and reuses the existing list, so loadInstalledApps must
        // already have created packageNames.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PackageManager pm = getPackageManager();
                List<PackageInfo> pinfo = pm.getInstalledPackages(0);
                packageNames.clear();
                for (int i = 0; i < pinfo.size(); i++) {
                    PackageInfo pn = pinfo.get(i);
                    boolean isSystemApp = (pn.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                    if(!isSystemApp){
                        packageNames.add(pn.packageName);
                    }
                }
                // refreshHandler only marks installed entries. Unlike the first load, it does not
                // re-sort the list or register the listener.
                refreshHandler.sendEmptyMessage(1001);
            }
        }).start();
    }
    private final int loadMessageId = 1000;

    //加载服务器和本地应用程序
    Handler loadHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(packageNames.size()>0){
                onInstalledAppsReady();
            }
            // Returning false lets Handler.handleMessage run as well, and that method does nothing
            // here.
            return false;
        }
    });

    private final int refreshMessageId=1001;

    //重新扫描应用程序列表成功,刷新界面
    Handler refreshHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(packageNames.size()>0){
                markInstalled();
            }
            return false;
        }
    });
    //判断对应APK是否已下载
    private boolean isApkDownloaded(String appName){
        // Looks for the APK under apkDir using the same name that downloads are given. For
        // example, an app named Foo looks for Foo.apk.
        File file=new File(apkDir,apkFileName(appName));
        return file.exists();
    }

    //APK文件名,只保留最后一级名称
    private String apkFileName(String appName){
        // getName keeps only the text after the last separator, so the name a/b gives b.apk inside
        // apkDir.
        return new File(appName+".apk").getName();
    }

    /**
     * 搜索服务器拥有本地已安装的应用程序
     */
    private void markInstalled(){
        // Only sets code 0 on matches. Entries that no longer match keep their code, and the order
        // is left as it is.
        if(apps!=null&&apps.size()>0){
            if(packageNames!=null&&packageNames.size()>0){
                if(adapter!=null){
                    for(TaskConfig app:apps){
                        // detail is compared with the package names, so a match means the
                        // backed-up app is installed now.
                        if(packageNames.contains(app.getDetail())){
                            app.setCode(0);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * 本地匹配上传应用程序列表
     */
    private void onInstalledAppsReady() {
        // Needs the server list, a non-empty package list and the adapter. Whichever of the
        // request or the scan ends last is the one that gets past these checks.
        if(apps!=null&&apps.size()>0){
            if(packageNames!=null&&packageNames.size()>0){
                if(adapter!=null){
                    int complete=0;
                    for(TaskConfig app:apps){
                        if(packageNames.contains(app.getDetail())){
                            app.setCode(0);
                            // complete counts the installed entries; if every entry is installed,
                            // the batch layout stays hidden.
                            complete++;
                        }
                    }
                    //对列表进行排序
                    sortApps();

                    // All entries start enabled, so the selection count starts at the full list
                    // size.
                    selectedCount=apps.size();
                    adapter.notifyDataSetChanged();
                    if(complete==apps.size()){
                        batchLayout.setVisibility(View.GONE);
                    }
                    //注册下载监听
                    DownloadManager.getInstance().addListener(downloadListener);
                }
            }
        }
    }

    /**
     * 安装应用程序请求码
     */
    private final int installRequestCode=10001;
    //安装应用程序返回后重新扫描
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The install screen's result code is ignored. Any return triggers a rescan, so newly
        // installed apps get code 0.
        if(requestCode==installRequestCode){
            scanInstalledApps();
        }
    }

    private boolean isSelectable(){
        return false;
    }

    //初始化视图控件
    private void bindViews() {
        // Each cast must match the view type declared in activity_cloud_app_list, or a
        // ClassCastException follows.
        refreshLayout=(SwipeRefreshLayout)findViewById(R.id.srl_loading);
        backButton=(ImageButton)findViewById(R.id.ib_back);
        deleteButton=(Button)findViewById(R.id.btn_del);
        batchLayout=(RelativeLayout)findViewById(R.id.rl_apps_bak_batch);
        appList=(RecyclerView) findViewById(R.id.rv_apps);
        emptyImage=(ImageView) findViewById(R.id.iv_empty);
        emptyText=(TextView) findViewById(R.id.tv_empty);

        selectLayout=(RelativeLayout)findViewById(R.id.rl_sel);
        closeButton=(ImageButton)findViewById(R.id.ib_close);
        selectTitle=(TextView)findViewById(R.id.tv_sel_title);
        selectButton=(Button)findViewById(R.id.btn_sel);
    }

    //绑定点击事件
    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(apps!=null){
                    if(adapter!=null){
                        // The button's own label holds the toggle state: 全选 enables every entry
                        // and 取消 disables them all. Any other label changes nothing, but the list
                        // and title are still refreshed.
                        String txt=selectButton.getText() .toString();
                        //切换全选，全不选
                        if(txt.equals("全选")){
                            for(TaskConfig app:apps){
                                app.setEnabled(true);
                            }
                            selectedCount=apps.size();
                            selectButton.setText("取消");

                        }else if(selectButton.getText() .toString().equals("取消")){
                            for(TaskConfig app:apps){
                                app.setEnabled(false);
                            }
                            selectedCount=0;
                            selectButton.setText("全选");
                        }
                        adapter.notifyDataSetChanged();
                        updateSelectedCount();
                    }
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDeleteSelected();
            }
        });

        // Closing hides the selection bar and restores every entry through resetSelection.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLayout.setVisibility(View.GONE);
                resetSelection();
            }
        });
    }
    //刷新选中标题数目
    private void updateSelectedCount(){
        this.selectTitle.setText("选中 "+selectedCount+" 个");
    }

    //停用全选等选择功能
    private void resetSelection(){
        // Leaves every entry enabled and not running, which is the state outside selection mode.
        // The button reads 取消 because every entry is now enabled.
        selectLayout.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        selectButton.setText("取消");
        for (TaskConfig taskConfig : apps) {
            taskConfig.setEnabled(true);
            taskConfig.setRunning(false);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        batchLayout.setVisibility(View.GONE);
    }

    /**
     * 选择模式下,点击选择或取消选择
     * @param position
     */
    public void toggleSelect(int position) {
        // Does nothing outside selection mode. The count moves by one on each tap. For example,
        // with 3 entries and 2 selected, enabling the third makes the count 3 and the label
        // becomes 取消.
        if(selectLayout.getVisibility()==View.VISIBLE){
            if(apps.get(position).isEnabled()){
                apps.get(position).setEnabled(false);
                selectedCount--;
            }else{
                apps.get(position).setEnabled(true);
                selectedCount++;
            }

            adapter.notifyDataSetChanged();
            if (selectedCount == apps.size()) {
                selectButton.setText("取消");
            } else {
                selectButton.setText("全选");
            }

            updateSelectedCount();
        }
    }

    /**
     * 切换多选模式,进入时选中指定位置的条目
     * @param position
     */
    public void toggleSelectMode(int position) {
        // Counts installed entries (code 0) to decide whether the batch layout may be hidden.
        int complete = 0;
        for (TaskConfig app : apps) {
            if (app.getCode() == 0) {
                complete++;
            }
        }
        // A hidden batch layout is always shown. A visible one is hidden only when every entry is
        // installed.
        if (batchLayout.getVisibility() == View.GONE) {
            batchLayout.setVisibility(View.VISIBLE);
        } else{
            //无有效备份或者全部备份,隐藏批量操作操作
            if(complete == apps.size()){
                batchLayout.setVisibility(View.GONE);
            }
        }

        // Leaving selection mode restores all entries. Entering it disables every entry and marks
        // it running, then enables only the pressed one, so the count starts at 1.
        if(selectLayout.getVisibility()==View.VISIBLE){
            for (TaskConfig app : apps) {
                app.setEnabled(true);
                app.setRunning(false);
            }
            adapter.notifyDataSetChanged();

            selectLayout.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }else{
            for (TaskConfig app : apps) {
                app.setEnabled(false);
                app.setRunning(true);
            }
            // position must be a valid index in apps, or get throws.
            apps.get(position).setEnabled(true);
            selectedCount=1;

            adapter.notifyDataSetChanged();

            deleteButton.setVisibility(View.VISIBLE);
            selectLayout.setVisibility(View.VISIBLE);

            updateSelectedCount();
            selectButton.setText("全选");
        }

    }

    //隐藏空列表文本,图标
    private void hideEmptyView(){
        emptyImage.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
    }
    //显示空列表文本,图标
    private void showEmpty(){
        emptyImage.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSwipeBack() {
        handleBack();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only repeats of the menu key, as sent while the key is held, are consumed; the first
        // press still passes through.
        if (event.getRepeatCount() > 0) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) { //menu键
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so that it first leaves selection mode, and only finishes the activity
        // when no selection is showing.
        if(keyCode== KeyEvent.KEYCODE_BACK){
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    //隐藏,退出页面
    private void handleBack() {
        if(selectLayout.getVisibility()==View.VISIBLE){
            exitSelectMode();
        }else{
            finish();
        }
    }
    //隐藏批量操作界面
    private void exitSelectMode(){
        // Restores the unselected state of every entry and hides all three bars. It is called on
        // back and after a successful delete.
        for (TaskConfig app : apps) {
            app.setEnabled(true);
            app.setRunning(false);
        }
        adapter.notifyDataSetChanged();
        selectLayout.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        batchLayout.setVisibility(View.GONE);
    }
    /**
     * 安装单个APK,需要APK已存在
     * @param position
     */
    public void installApk(int position) {
        // The APK is found from the entry's summary through apkFileName, the same name downloads
        // are given.
        String appName=apps.get(position).getSummary();
        File file = new File(apkDir,apkFileName(appName));
        if (file.exists()) {
            // Started for a result with installRequestCode, so onActivityResult can rescan
            // afterwards.
            ApkUtil.installApkForResult(file, context, installRequestCode);
        } else {
            ToastUtil.showToast(context, R.string.apk_not_exist);
            // A missing file sets code 1, the same code a freshly loaded entry starts with.
            apps.get(position).setCode(1);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 下载单个APK
     * @param position
     */
    public void downloadSingle(int position) {
        TaskConfig selected =apps.get(position);
        // The entry shows code 2 at once, before the service reports anything.
        apps.get(position).setCode(2);
        adapter.notifyDataSetChanged();
        if(selected!=null){
            String backupUrl=selected.getTitle();
            String backupName=apkFileName(selected.getSummary());
            ArrayList<DownloadTaskBean> downloadList=new ArrayList<>();
            DownloadTaskBean task = new DownloadTaskBean();
            // Uses the same file type and the same apkFileName naming as downloadSelected, which
            // is also the name isApkDownloaded checks for.
            task.setFileType(4);
            task.setOutputFileName(backupName);
            task.setUrl(backupUrl);
            downloadList.add(task);
            startDownloadService(downloadList);
        }
    }

    /**
     * 取消下载单个APK
     * @param position
     */
    public void cancelDownload(int position) {
        TaskConfig selected =apps.get(position);
        // The entry goes back to code 1 whether or not a task is found.
        apps.get(position).setCode(1);
        adapter.notifyDataSetChanged();
        if(selected!=null){
            String backupUrl=selected.getTitle();
            String backupName=selected.getSummary()+".apk";
            // taskIds is keyed by URL and is only filled once onProgress has run. Before that,
            // taskId is null, parseInt throws, and the exception is only printed, so no task is
            // cancelled.
            String taskId=taskIds.get(backupUrl);
            try{
                int id=Integer.parseInt(taskId);
                DownloadManager.getInstance().cancelTask(id);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    //确认删除批量删除所选应用程序备份信息
    private void confirmDeleteSelected() {
        if (apps == null ) {
            ToastUtil.showToast(context, R.string.none_app_selected);
            return;
        }
        int num = 0;
        // Counts the enabled entries; at least one is needed before the dialog is shown.
        for (TaskConfig app : apps) {
            if (app.isEnabled()) {
                num++;
            }
        }
        if(num==0){
            ToastUtil.showToast(context, R.string.none_app_selected);
            return;
        }
        String msg = "";
        if (selectLayout.getVisibility() == View.VISIBLE) {
            msg = "确认删除选中的应用程序备份数据？";
        }
        new ConfirmDialog(context, R.style.dialog, msg, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                // Runs after the dialog is dismissed; deleteSelected then shows its own loading
                // dialog.
                deleteSelected();
            }
        }).setConfirmText("删除").setCancelText("取消").show();
    }

    /**
     * 批量删除所选应用程序备份信息
     */
    private void deleteSelected() {
        LoadingDialog.getInstance().showWithMessage(context,"正在删除备份数据...",false);
        ArrayList<String> ids = new ArrayList<String>();
        // Sends the detail of every enabled entry as the ids to delete; this is the same value
        // that is matched against package names.
        for (TaskConfig app : apps) {
            if (app.isEnabled()) {
                String appId = app.getDetail();
                ids.add(appId);
            }
        }
        String content = RequestBuilder2.buildAppPackageNameListRequest(ids);
        HttpHelper.postJson(context,api.ApiUrls.baseUrl + "/ContactBackup_V2/10084.do",content,deleteCallback);
    }

    private HttpCallback deleteCallback = new HttpCallback() {
        @Override
        public void onFinish() {
            // Each callback returns early once the activity is finishing, so it does not touch
            // views that are being torn down.
            if(isFinishing()){
                return;
            }
            LoadingDialog.getInstance().dismiss();
        }

        @Override
        public void onSuccess(String responseText) {
            if(isFinishing()){
                return;
            }
            if(responseText==null){
                showEmpty();
                return;
            }

            KeyValue keyValue = ResponseParser.parseGenericResult(responseText);
            // Index 0 is treated as success; any other index shows the returned text.
            if (keyValue.getIndex() == 0) {

                //移除已删除的条目
                ArrayList<TaskConfig> apps1=new ArrayList<>();
                // The enabled entries are the ones whose ids were sent, so they are the ones
                // removed.
                for (TaskConfig app : apps) {
                    if (app.isEnabled()) {
                        apps1.add(app);
                    }
                }

                apps.removeAll(apps1);
                adapter.notifyDataSetChanged();
                // exitSelectMode then enables every remaining entry again.
                exitSelectMode();
                ToastUtil.showToast(context, "");
            } else {
                String msg = keyValue.getValue();
                ToastUtil.showToast(context, msg);
            }
        }

        @Override
        public void onFailure(String result) {
            if(isFinishing()){
                return;
            }
            ToastUtil.showToast(context, result);
        }
    };

    /**
     * 将服务器拥有的应用程序列表展示出来,进入重新扫描下本地已安装的应用程序
     */
    private void fetchServerApps() {
        // The spinner stays on until loadCallback's onFinish stops it.
        refreshLayout.setRefreshing(true);
        String content = RequestBuilder2.buildBasicRequest();
        HttpHelper.postJson(context,api.ApiUrls.baseUrl + "/ContactBackup_V2/10083.do",content,loadCallback);
    }

    private HttpCallback loadCallback=new HttpCallback() {
        @Override
        public void onFinish() {
            if(isFinishing()){
                return;
            }
            refreshLayout.setRefreshing(false);
            refreshLayout.setEnabled(false);
        }

        @Override
        public void onSuccess(String responseText) {
            if(isFinishing()){
                return;
            }

            if(responseText==null){
                showEmpty();
                return;
            }
            EntryListHolder response = ResponseParser.parseAppInfoListResult(responseText);
            if(response.getCode()==0){
                ArrayList<FileEntry> serverApps =response.getList();
                if(serverApps!=null&&serverApps.size()>0){
                    TaskConfig task;
                    // Each server entry becomes an enabled, not-running item with code 1. The date
                    // field is stored as title and later used as the download URL, and the path is
                    // stored as detail.
                    for(FileEntry app:serverApps){
                        task=new TaskConfig();
                        task.setTitle(app.getDate());
                        task.setSummary(app.getName());
                        task.setLabel(app.getThumbnail());
                        task.setDetail(app.getPath());
                        task.setLevel(app.getSize());
                        task.setNote(app.getMimeType());
                        task.setCode(1);
                        task.setEnabled(true);
                        task.setRunning(false);
                        apps.add(task);
                    }
                    // The adapter is created only here, once data exists. Earlier callers that
                    // need it check it for null.
                    adapter=new CloudAppAdapter(context,apps);
                    adapter.setSelectable(true);
                    appList.setAdapter(adapter);
                    // If the scan has already finished, this call does the matching now; otherwise
                    // loadHandler does it later.
                    onInstalledAppsReady();
                }else{
                    // An empty list shows the empty view. The adapter stays null, so later
                    // matching skips its work.
                    showEmpty();
                }
            }else{
                String msg=""+response.getMessage();
                ToastUtil.showToast(context,msg);
            }
        }

        @Override
        public void onFailure(String result) {
            if(isFinishing()){
                return;
            }
            ToastUtil.showToast(context, result);
            // A failed load closes the page after showing the error text.
            finish();
        }
    };

    /**
     * 已安装应用程序和未安装应用程序列表排序,未安装靠前,已存在APK的未安装项标记为可安装
     */
    private void sortApps() {
        // Splits the list into not-installed then installed entries, keeping the order within each
        // group. For example, codes [0,1,0,1] become [1,1,0,0]. A not-installed entry whose APK is
        // already in apkDir gets code 4 before it is placed.
        ArrayList<TaskConfig> installed = new ArrayList<TaskConfig>();
        ArrayList<TaskConfig> uninstalled = new ArrayList<TaskConfig>();
        for (TaskConfig app : apps) {
            if (app.getCode() == 0) {
                installed.add(app);
            } else {
                if(isApkDownloaded(app.getSummary())){
                    //已存在对应APK,可以直接安装
                    app.setCode(4);
                }
                uninstalled.add(app);
            }
        }
        apps.clear();
        apps.addAll(uninstalled);
        apps.addAll(installed);
    }

    /**
     * 向服务器提交应用程序下载记录
     * @param title
     */
    private void reportDownload(String title){
        // Needs a title that matches an entry, since that entry's detail goes into the request;
        // otherwise nothing is sent.
        if(title==null){
            return;
        }
        String detail=findDetailByTitle(title);
        if(detail==null){
            return;
        }
        String content = RequestBuilder2.buildAppDownloadRequest(title,detail);
        // The response is ignored in every case, so the outcome of the report does not affect the
        // list.
        HttpHelper.postJson(context,api.ApiUrls.baseUrl + "/ContactBackup_V2/10085.do",content,new HttpCallback() {
            @Override
            public void onFinish() {

            }

            @Override
            public void onSuccess(String responseText) {

            }

            @Override
            public void onFailure(String result) {

            }
        });
    }

    /**
     * Linear search by exact title. Download callbacks pass the task URL, which matches because
     * title holds the URL. Returns -1 for a null title or when nothing matches.
     */
    private int findAppIndex(String title) {
        if(title==null){
            return -1;
        }
        int size = apps.size();
        String t;
        for (int index = 0; index < size; index++) {
            t=apps.get(index).getTitle();
            if (title.equals(t)){
                return index;
            }
        }
        return -1;
    }

    /**
     * Returns the detail of the first entry with this title, or null for a null or empty title or
     * when nothing matches.
     */
    public String findDetailByTitle(String title) {
        if(title==null||title.length()==0){
            return null;
        }
        for (TaskConfig item : apps) {
            if (item.getTitle().equals(title)) {
                return item.getDetail();
            }
        }
        return null;
    }

    /**
     * Each callback looks up the entry by task URL and ignores tasks whose URL matches no entry.
     */
    private DownloadManager.Listener downloadListener = new DownloadManager.Listener() {
        @Override
        public void onRemoved(BaseDownloadTask task) {
            // A removed task returns its entry to code 1.
            String title = task.getUrl();
            int index = findAppIndex(title);
            if (index != -1) {
                apps.get(index).setCode(1);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onCompleted(BaseDownloadTask task) {
            String title = task.getUrl();
            int index = findAppIndex(title);
            if (index != -1) {
                // Completion sets code 4, the same code sortApps gives an entry whose APK exists,
                // and then reports the download to the server.
                apps.get(index).setCode(4);
                adapter.notifyDataSetChanged();
                //向服务器提交下载记录
                reportDownload(apps.get(index).getTitle());
            }
        }

        @Override
        public void onPending(BaseDownloadTask task, int start, int end) {
            String title = task.getUrl();
            int index = findAppIndex(title);
            if (index != -1) {
                // A pending task sets code 3.
                apps.get(index).setCode(3);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onError(BaseDownloadTask task, Throwable e) {
            String title = task.getUrl();
            int index = findAppIndex(title);
            if (index != -1) {
                // The toast shows the app name of the failed entry.
                String content = apps.get(index).getSummary()+"";
                ToastUtil.showToast(context,content);
                apps.get(index).setCode(1);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onProgress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            String title = task.getUrl();
            // Records the task id on every progress event, so cancelDownload can find it by URL.
            taskIds.put(title,task.getId()+"");
            //总大小超过int范围时按比例缩小
            double radio= Double.valueOf(totalBytes)/Double.valueOf(Integer.MAX_VALUE);
            if(radio>1){
                totalBytes=Integer.MAX_VALUE;
                soFarBytes=(int)(soFarBytes/radio);
            }
            updateProgress(title, soFarBytes, totalBytes);
        }

        @Override
        public void onPaused(BaseDownloadTask task, int fileSize, int downloadedBytes) {
            String title = task.getUrl();
            int index = findAppIndex(title);
            if (index != -1) {
                // A paused task sets code 5.
                apps.get(index).setCode(5);
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Progress is a whole percent, truncated: 512 of 2048 bytes gives 25. A total of 0 gives 0
     * when nothing is done yet, since NaN casts to 0.
     */
    private void updateProgress(String title, int completeSize, int totalSize) {
        int index = findAppIndex(title);
        if (index != -1) {
            int progress = (int) (completeSize * 1.0 / totalSize * 100.0);
            apps.get(index).setCount(progress);
            // Each progress event also sets code 2, so an entry that was pending or paused shows
            // as downloading again.
            apps.get(index).setCode(2);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 检查存储权限并下载应用程序
     * @param selected
     */
    private void downloadSelected(final ArrayList<TaskConfig> selected) {
        if (selected == null || selected.size() == 0) {
            ToastUtil.showToast(context, R.string.none_app_selected);
            return;
        }

        //Android6.0 申请存储权限
        if (Build.VERSION.SDK_INT >= 23) {
            // Runtime permission checks apply from API 23. When the permission is missing, a
            // request with code 10002 is made and this call returns without downloading.
            if (!PermissionHelper.hasPermission(context, PermissionUtil.STORAGE_PERMISSIONS)) {
                //没有权限放回
                PermissionHelper.requestPermission(context, "该功能正常运行需要获取存储卡读写权限", 10002, PermissionUtil.STORAGE_PERMISSIONS);
                return;
            }
        }
        ArrayList<DownloadTaskBean> downloadList=new ArrayList<>();
        // Each selected entry becomes one task with its URL and the apkFileName form of its name.
        for (TaskConfig app : selected) {
            String backupUrl=app.getTitle();
            DownloadTaskBean task = new DownloadTaskBean();
            task.setFileType(4);
            task.setOutputFileName(apkFileName(app.getSummary()));
            task.setUrl(backupUrl);
            downloadList.add(task);
        }
        if(downloadList.size()>0){
            startDownloadService(downloadList);
        }
    }

    /**
     * 开启下载服务
     * @param downloadList
     */
    private void startDownloadService(ArrayList<DownloadTaskBean> downloadList){
        // Every download goes through FileDownloadService, with the command cmd_add_task and the
        // task list under the taskList extra.
        Intent intent = new Intent(context, FileDownloadService.class);
        intent.putExtra("cmd", "cmd_add_task");
        intent.putExtra("taskList", downloadList);
        startService(intent);
    }

    /**
     * 判断网络开始下载应用
     */
    private void startDownload() {
        if (apps == null) {
            ToastUtil.showToast(context, R.string.none_app_selected);
            return;
        }
        ArrayList<TaskConfig> selectedApps = new ArrayList<TaskConfig>();

        // Picks enabled entries that are not installed; entries with code 0 are left out of the
        // download.
        for (TaskConfig item : apps) {
            if (item.isEnabled() && item.getCode()!=0) {
                selectedApps.add(item);
            }
        }
        if(selectedApps.size()==0){
            ToastUtil.showToast(context, R.string.download_app_tip);
            return;
        }
        // On Wi-Fi the download starts at once; on any other connection the user is asked first.
        boolean isWifi = NetworkUtils.isWifi(context);
        if (isWifi) {
            downloadSelected(selectedApps);
        } else {
            confirmMobileDownload(selectedApps);
        }
    }

    /**
     * 确认使用移动网络下载应用
     * @param selectedApps
     */
    private void confirmMobileDownload(final ArrayList<TaskConfig> selectedApps) {
        // Confirming runs the same downloadSelected path as on Wi-Fi, including its permission
        // check.
        String msg = "当前网络非WIFI，是否继续下载？";
        new ConfirmDialog(context, R.style.dialog, msg, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                downloadSelected(selectedApps);
            }
        }).setConfirmText("").setCancelText("").show();
    }
}
