/*
 * Lists the user-installed apps on the device and lets the user select some of them, then either
 * copy their APK files into a local folder or back them up to a cloud server. Loading runs on a
 * worker thread that fills appList and signals loadHandler, and refreshCloudState then marks apps
 * the server already holds. Export copies files on a worker thread and reports each copy to
 * exportHandler. Cloud backup is a callback chain driven by uploadIndex and uploadActive.
 * uploadNextApp posts a check, uploadCallback either uploads the APK or skips it, the index
 * advances, and once every app is handled submitBackupList reports the successful packages to
 * syncCallback.
 */
package com.ralretor.backup.ui.activity.apps;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.activity.cloud.login.LoginActivity;
import app.dialog.ActionSheet;
import app.dialog.ExportTask;
import app.dialog.UploadDialog;
import com.ralretor.backup.ui.view.swipe.SwipeMenuListView;
import com.ralretor.ui.activity.R;

import upload.BackupItem;

import response.ApiBackupResult;
import response.ApiResult;
import response.ApiUploadResult;
import response.CloudAppListResponse;

import menu.MenuItem;

import apps.AppItem;

import config.AppInfo;
import app.cache.AppCachePrefs;

import session.UserSession;

import security.TokenUtil;

import app.parse.HttpHelper;
import api.RequestBuilder;
import api.ResponseParser;

import api.ApiUrlBuilder;

import callback.HttpCallback;

import adapter.AppListAdapter;

import snackbar.SnackbarHelper;

import toast.ToastUtil;

import util.EncodeUtil;
import util.FileHelper;
import app.util.ScreenUtils;
import app.util.FileSizeUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * Description: 应用程序页面
 */

public class LocalAppsActivity extends BaseGestureActivity {

    /**
     * Created in loadInstalledApps, which onCreate runs before any export can start; exportApps
     * and exportApkFiles use it without a null check.
     */
    private FileHelper fileHelper;
    private Activity activity;                          // 当前activity
    private ImageButton backButton;                     // 返回按钮
    private SwipeMenuListView appListView;              // 应用程序列表视图
    private Button exportButton;                        // 导出按钮
    private ArrayList<AppItem> appList;                 // 应用程序集合
    private AppListAdapter adapter;                     // 列表适配器
    private ProgressBar progressBar;                    // 进度条
    private TextView loadingText;                       // 正在加载数据文本
    private ExportTask exportNotifier;              // 导出通知器
    /**
     * Holds a count, not an id: the number of apps selected when the sheet item was chosen.
     * exportHandler compares each running copy count against it to detect the last file.
     */
    private int exportNotifyId;                         // 导出应用总数
    private String exportPath;                          // 导出路径
    private AsyncHttpClient httpClient;                 // 异步HTTP客户端
    private LinearLayout tipLayout;                     // 提示layout
    private ImageButton knowButton;                     // 我知道了按钮

    private RelativeLayout selectLayout;                // 选择布局
    private ImageButton closeButton;                    // 关闭按钮
    private TextView selectTitle;                       // 选择提示标题
    private Button selectAllButton;                     // 全选按钮
    private Button batchButton;                         // 批量操作按钮
    private Button importButton;                        // 导入按钮

    /**
     * Kept in step with the item flags by the click, select-all and selection-mode handlers; the
     * export button recounts the flags itself instead of reading this field.
     */
    private int selectedCount = 0;
    private ArrayList<BackupItem> uploadList;            // 上传列表
    /**
     * The loader thread sends this as the message code; loadHandler reacts to any message without
     * checking it.
     */
    private final int LOAD_DONE_WHAT = 1000;
    /**
     * True when the current cloud item needs no file upload: the server returned an error, the app
     * is already backed up, or the check request failed. uploadCallback.onFinish advances the
     * chain only when this is true; otherwise the advance is left to the body of h() in the upload
     * handler.
     */
    private boolean uploadedFlag = false;               // 是否已经备份或跳过标识
    /**
     * Starts true so fetchCloudApps can run at load. The dialog's cancel listener clears it, and
     * every step of the upload chain checks it, so no further requests are posted after a cancel.
     */
    private boolean uploadActive = true;                // 上传活跃
    private UploadDialog uploadDialog;
    /**
     * Position in uploadList of the app being handled. When it reaches uploadList.size(),
     * refreshUploadProgress calls submitBackupList.
     */
    private int uploadIndex;                              // 上传索引
    private String currentAppName;                        // 当前应用名
    private Drawable currentIcon;                         // 当前应用图标
    /**
     * Target of the multipart APK upload, read once in loadInstalledApps.
     */
    private String serverUrl;                             // 服务端URL
    /**
     * Filled by cloudCallback and matched against each AppItem package name in refreshCloudState.
     */
    private ArrayList<String> cloudAppNames;              // 云端已备份的应用包名
    /**
     * Built by submitBackupList from the items flagged as uploaded; syncCallback marks the
     * matching appList items as backed up.
     */
    private ArrayList<String> selectedPackages;           // 已上传成功的应用包名

    /**
     * Sent with the login request. onActivityResult only calls super, so the result does not start
     * an upload; the user has to choose the cloud item again.
     */
    private final int LOGIN_REQUEST_CODE = 10001;         // 登陆请求码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run first, because loadInstalledApps immediately touches exportButton,
        // progressBar and loadingText, and loadHandler later needs appListView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_apps);
        activity = LocalAppsActivity.this;
        initViews();
        loadInstalledApps();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        toolbarHelper.titleBar(R.id.toolbar).init();
        bindViews();
        setListeners();
        // Stays disabled until refreshCloudState runs after loading, so selection mode cannot be
        // entered before appList and the adapter exist.
        batchButton.setEnabled(false);
        selectLayout.setVisibility(View.GONE);

        // The ripple drawables are applied only on Lollipop and later; older versions keep the
        // layout's own backgrounds.
        if (CustomApp.getInstance().getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            appListView.setSelector(R.drawable.ripple_bg_white);
            exportButton.setBackgroundResource(R.drawable.ripple_bg);
        }
    }

    /**
     * 绑定视图
     */
    private void bindViews() {
        backButton = (ImageButton) findViewById(R.id.ib_back);
        exportButton = (Button) findViewById(R.id.btn_export_apps);
        appListView = (SwipeMenuListView) findViewById(R.id.lv_apps_bak);
        progressBar = (ProgressBar) findViewById(R.id.pb_load);
        loadingText = (TextView) findViewById(R.id.tv_load);
        tipLayout = (LinearLayout) findViewById(R.id.ll_tip);
        knowButton = (ImageButton) findViewById(R.id.ib_i_know);
        selectLayout = (RelativeLayout) findViewById(R.id.rl_sel);
        closeButton = (ImageButton) findViewById(R.id.ib_close);
        selectTitle = (TextView) findViewById(R.id.tv_sel_title);
        selectAllButton = (Button) findViewById(R.id.btn_sel);
        batchButton = (Button) findViewById(R.id.btn_batch);
        importButton = (Button) findViewById(R.id.btn_impt);
    }

    /**
     * 设置监听器
     */
    private void setListeners() {
        // 返回按钮的监听器
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               handleBack();
            }
        });

        // 导出按钮监听器
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadIndex = 0;
                // appList is null until the loader thread assigns it, and empty when only system
                // apps are installed.
                if (appList == null || (appList != null && appList.size() == 0)) {
                    ToastUtil.show(LocalAppsActivity.this, R.string.app_not_exist);
                } else {
                    // This local count shadows the field and is rebuilt from the flags. Items
                    // start selected, so outside selection mode every app counts; for example, 12
                    // untouched apps give 12.
                    int selectedCount = 0;
                    if (appList != null) {
                        for (AppItem item : appList) {
                            if (item.isSelected()) {
                                selectedCount++;
                            }
                        }
                    }
                    if (selectedCount == 0) {
                        ToastUtil.show(LocalAppsActivity.this, R.string.none_app_selected);
                    } else {
                        showExportDialog(selectedCount);
                    }
                }
            }
        });

        // 列表项点击事件
        appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps only toggle items while the selection bar is visible; otherwise they do
                // nothing.
                if (selectLayout.getVisibility() == View.VISIBLE) {
                    if (appList.get(position).isSelected()) {
                        appList.get(position).setSelected(false);
                        selectedCount--;
                    } else {
                        appList.get(position).setSelected(true);
                        selectedCount++;
                    }
                    adapter.notifyDataSetChanged();
                    // The button label follows the count: with 5 apps all selected, unchecking one
                    // leaves 4, which differs from the size, so the label becomes the select-all
                    // text.
                    if (selectedCount == appList.size()) {
                        selectAllButton.setText("取消");
                    } else {
                        selectAllButton.setText("全选");
                    }
                    updateSelectedCount();
                }
            }
        });

        // 列表项长按事件
        appListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Any long press permanently turns off the export tip through AppCachePrefs.
                AppCachePrefs.setShowExptAppTip(false);
                tipLayout.setVisibility(View.GONE);
                // A long press toggles selection mode. Leaving it here restores every item to
                // selected with no checkbox, as exitSelectMode does, but leaves selectedCount and
                // the label as they are.
                if (selectLayout.getVisibility() == View.VISIBLE) {
                    for (AppItem item : appList) {
                        item.setSelected(true);
                        item.setShowCheckBox(false);
                    }
                    adapter.notifyDataSetChanged();
                    selectLayout.setVisibility(View.GONE);
                } else {
                    enterSelectMode();
                }
                return true;
            }
        });

        // 全选按钮监听器
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (appList != null && adapter != null) {
                    // The button's current label doubles as the toggle state, so the label strings
                    // here must match the ones set elsewhere exactly.
                    if (selectAllButton.getText().toString().equals("全选")) {
                        for (AppItem item : appList) {
                            item.setSelected(true);
                        }
                        selectedCount = appList.size();
                        selectAllButton.setText("取消");
                    } else if (selectAllButton.getText().toString().equals("取消")) {
                        for (AppItem item : appList) {
                            item.setSelected(false);
                        }
                        selectedCount = 0;
                        selectAllButton.setText("全选");
                    }
                    adapter.notifyDataSetChanged();
                    updateSelectedCount();
                }
            }
        });

        // 批量操作按钮监听器
        batchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A visible progress bar means the app list is still loading, and appList may not
                // be ready yet.
                if (progressBar.getVisibility() == View.VISIBLE) {
                    ToastUtil.show(activity, "数据同步中，请稍后");
                } else {
                    enterSelectMode();
                }
            }
        });

        // 了解按钮点击事件
        knowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppCachePrefs.setShowExptAppTip(false);
                tipLayout.setVisibility(View.GONE);
            }
        });

        // 关闭按钮监听器
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectLayout.setVisibility(View.GONE);
                exitSelectMode();
            }
        });

        // 导入按钮监听器
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, AppsImptWayListActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * 进入选择模式
     */
    private void enterSelectMode() {
        // Entering selection mode always starts with every app selected, so the count equals the
        // list size and the label shows the cancel text. Because the adapter is used without a
        // check, this relies on loadHandler having already created it.
        for (AppItem item : appList) {
            item.setSelected(true);
            item.setShowCheckBox(true);
        }
        selectedCount = appList.size();
        adapter.notifyDataSetChanged();
        selectLayout.setVisibility(View.VISIBLE);
        updateSelectedCount();
        selectAllButton.setText("取消");
    }

    /**
     * 退出选择模式
     */
    private void exitSelectMode() {
        // Items go back to all selected rather than none, so an export or backup started outside
        // selection mode covers every listed app. selectedCount is not reset here; the next entry
        // recomputes it.
        selectLayout.setVisibility(View.GONE);
        selectAllButton.setText("取消");
        for (AppItem item : appList) {
            item.setSelected(true);
            item.setShowCheckBox(false);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 更新选择数量
     */
    private void updateSelectedCount() {
        // Shows the field's current value; callers must update selectedCount before calling.
        selectTitle.setText("选中 " + selectedCount + " 个");
    }

    /**
     * 显示导出操作项
     */
    private void showExportDialog(final int count) {
        // count feeds only the header text and exportNotifyId. For 3 selected apps the header
        // reads the export label, then the total label, " 3 ", and the apps label in parentheses.
        final ActionSheet actionSheet = ActionSheet.create(this);
        final String exportText = getResources().getString(R.string.export_app) + "(" + getResources().getString(R.string.total) +
                " " + count + " " + getResources().getString(R.string.num_apps) + " )";
        ArrayList<MenuItem> menuItems = new ArrayList<>();
        menuItems.add(new MenuItem(R.drawable.folder, getResources().getString(R.string.export_folder)));
        menuItems.add(new MenuItem(R.drawable.cloud_upload, getResources().getString(R.string.backup_to_cloud)));

        actionSheet.setItems(R.drawable.item_export, exportText, menuItems);
        actionSheet.setListener(new ActionSheet.ActionSheetListener() {
            @Override
            public void onItemClick(int position) {
                if (appList.size() == 0) {
                    ToastUtil.show(LocalAppsActivity.this, R.string.app_not_exist);
                } else {
                    // Set before either branch so exportHandler knows which progress message is
                    // the last.
                    exportNotifyId = count; // 导出总数
                    Intent intent;
                    switch (position) {
                        case 0:     // 导出本地文件夹
                            // The export folder lives on external storage, so export is refused
                            // when the card is unavailable.
                            if (!ScreenUtils.isSdCardAvailable()) {
                                ToastUtil.show(LocalAppsActivity.this, R.string.check_sd_tip);
                            } else {
                                exportApps();
                            }
                            break;
                        case 1:     // 上传备份到云端
                            // Without a session the login screen opens for a result and the backup
                            // is not resumed afterwards.
                            if (!UserSession.getInstance().isLogin()) {
                                intent = new Intent(activity, LoginActivity.class);
                                LocalAppsActivity.this.startActivityForResult(intent, LOGIN_REQUEST_CODE);
                            } else {
                                uploadToCloud();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        actionSheet.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 导出应用程序
     */
    private void exportApps() {
        // Rebuilt on every export from the AppInfo root path, the separator, and a fixed folder
        // name.
        exportPath = new AppInfo(activity).getRootPath() + fileHelper.separator + "应用程序安装包";
        // The notifier is created on the UI thread before the worker starts, because exportHandler
        // calls setProgress on it for the first copied file.
        initExportNotifier();
        new Thread(new Runnable() {
            @Override
            public void run() {
                exportApkFiles();
            }
        }).start();
    }

    /**
     * 初始化导出通知
     */
    private void initExportNotifier() {
        exportNotifier = ExportTask.create(LocalAppsActivity.this);
        // Receives the total to export and the destination folder before it is executed.
        exportNotifier.start(exportNotifyId, exportPath, 0, null);
        exportNotifier.execute();
    }

    /**
     * 导出APK文件
     */
    private void exportApkFiles() {
        // The folder is created before any copy, so each destination path has an existing parent.
        fileHelper.createDir(exportPath);
        // A single try wraps the whole loop. An exception from any copy ends it, later apps are
        // not copied, and the printed stack trace is the only report.
        try {
            Message msgToHandler;
            int successCount = 0;
            for (AppItem item : appList) {
                if (item.isSelected()) {
                    String appName = item.getName();
                    String sourcePath = item.getSourcePath();
                    // The file is named after the app label, so apps that share a label produce
                    // the same destination path.
                    String dstPath = exportPath + fileHelper.separator + appName + ".apk";
                    fileHelper.copyFile(sourcePath, dstPath);
                    successCount++;
                    // arg1 carries the running count and obj the app name. exportHandler was built
                    // on the main thread, so the UI updates happen there.
                    msgToHandler = exportHandler.obtainMessage();
                    msgToHandler.arg1 = successCount;
                    msgToHandler.obj = appName;
                    exportHandler.sendMessage(msgToHandler);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 上传数据到云端
     */
    private void uploadToCloud() {
        // A fresh list holds only the apps that are selected and not yet marked as backed up.
        uploadList = new ArrayList<>();
        int uploadedCount = 0;
        for (AppItem item : appList) {
            // Counts backed-up apps across the whole list, whether or not they are selected.
            if (item.isBackedUp()) {
                uploadedCount++;
            }
            if (item.isSelected()) {
                if (!item.isBackedUp()) {
                    BackupItem backupItem = new BackupItem();
                    backupItem.setName(item.getName());
                    backupItem.setPackageName(item.getPackageName());
                    backupItem.setVersionCode(item.getVersionCode());
                    backupItem.setSourcePath(item.getSourcePath());
                    backupItem.setVersionName(item.getVersionName());
                    backupItem.setIcon(item.getIcon());
                    backupItem.setUploaded(false);    // 没上传过
                    uploadList.add(backupItem);
                }
            }
        }

        // If every app is already backed up, the user is told so. Otherwise an empty upload list
        // with some backed-up apps gets the same message. For example, 10 apps, 4 backed up and
        // only those 4 selected give an empty list and a count of 4.
        if (appList.size() == uploadedCount) {
            ToastUtil.show(this, R.string.app_backuped_to_cloud);
        } else {
            int listSize = uploadList.size();
            if (listSize == 0) {
                if (uploadedCount > 0) {
                    ToastUtil.show(this, R.string.app_backuped_to_cloud);
                } else {
                    ToastUtil.show(this, R.string.none_app_selected);
                }
            } else {
                // The dialog is sized by the number of apps that will actually be checked or
                // uploaded.
                uploadDialog = UploadDialog.withActivity(this);
                uploadDialog.createDialog(listSize);
                uploadDialog.show();
                // Cancel stops the chain. Clearing uploadActive blocks uploadNextApp, the onFinish
                // advance and submitBackupList; cancelRequests aborts any multipart upload started
                // for this activity; the index resets for the next run.
                uploadDialog.setListener(new UploadDialog.UploadCancelListener() {
                    @Override
                    public void onCancel() {
                        uploadDialog.reset();
                        uploadActive = false;
                        if (httpClient != null) {
                            httpClient.cancelRequests(activity, true);
                        }
                        uploadIndex = 0;
                        currentAppName = null;
                        currentIcon = null;
                    }
                });
                // Re-armed here because an earlier cancel may have left it false.
                uploadActive = true;
                uploadNextApp();
            }
        }
    }

    /**
     * 执行下个应用上传
     */
    private void uploadNextApp() {
        // Both guards matter: a cancel or an exhausted list ends the chain without posting.
        if (uploadActive && uploadIndex < uploadList.size()) {
            BackupItem backupItem = uploadList.get(uploadIndex);
            currentAppName = backupItem.getName();
            currentIcon = backupItem.getIcon();
            String packageName = backupItem.getPackageName();
            String versionName = backupItem.getVersionName();
            int versionCode = backupItem.getVersionCode();
            // The icon is sent as Base64 text inside the check request.
            String iconBase64 = EncodeUtil.encodeDrawable(backupItem.getIcon());
            String query = RequestBuilder.buildAppCheck(currentAppName, packageName, versionName, versionCode, iconBase64);

            // Updates the dialog for the app about to be checked. The index is still below the
            // size here, so this call never triggers submission.
            refreshUploadProgress();
            // The reply arrives in uploadCallback, which decides whether this app's APK must be
            // uploaded.
            HttpHelper.postJson(activity, api.ApiUrls.baseUrl + "/ContactBackuper_V2/10079.do", query, uploadCallback);
        }
    }

    /**
     * 刷新上传进度
     */
    private void refreshUploadProgress() {
        // Posted to the UI thread because network callbacks call this. When the index equals the
        // list size, the last app has been handled: with 3 items, the advance after the third
        // makes the index 3, which resets the dialog and submits the list.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uploadDialog.updateProgress(uploadIndex, currentAppName, currentIcon);
                if (uploadIndex == uploadList.size()) {
                    uploadDialog.reset();
                    submitBackupList();
                }
            }
        });
    }

    /**
     * 将已经备份的应用程序提交到服务端
     */
    private void submitBackupList() {
        // Only items flagged uploaded are reported: those the server already had and those whose
        // file upload returned code 0. Failed or skipped apps are left out, and a cancel sends
        // nothing.
        if (uploadActive) {
            selectedPackages = new ArrayList<>();
            for (BackupItem backupItem : uploadList) {
                if (backupItem.isUploaded()) {
                    String appPackage = backupItem.getPackageName();
                    selectedPackages.add(appPackage);
                }
            }
            String body = RequestBuilder.buildSyncList(selectedPackages);
            HttpHelper.postJson(activity, api.ApiUrls.baseUrl + "/ContactBackuper_V2/10081.do", body, syncCallback);
        }
    }

    /**
     * 从云端获取数据
     */
    private void fetchCloudApps() {
        // Uses the same uploadActive guard as the upload chain; it is true at startup, so the
        // load-time fetch goes out.
        if (uploadActive) {
            String query = RequestBuilder.buildCloudAppsQuery();
            HttpHelper.postJson(activity, api.ApiUrls.baseUrl + "/ContactBackuper_V2/10082.do", query, cloudCallback);
        }
    }

    /**
     * 加载已安装应用程序
     */
    private void loadInstalledApps() {
        fileHelper = new FileHelper();
        // Export stays disabled until loadHandler confirms at least one app was found.
        exportButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        loadingText.setVisibility(View.VISIBLE);
        serverUrl = new ApiUrlBuilder().getAppUploadUrl();    // 获取APP备份服务端URL
        new Thread(new Runnable() {
            @Override
            public void run() {
                // appList is assigned inside the worker, so it stays null until the thread starts
                // and then grows while the UI thread may already read it.
                appList = new ArrayList<>();
                List<PackageInfo> packageInfos = LocalAppsActivity.this.getPackageManager().getInstalledPackages(0);
                for (int i = 0; i < packageInfos.size(); i++) {
                    PackageInfo packageInfo = packageInfos.get(i);
                    AppItem appItem = new AppItem();
                    appItem.setName(packageInfo.applicationInfo.loadLabel(LocalAppsActivity.this.getPackageManager()).toString());
                    appItem.setPackageName(packageInfo.packageName);
                    appItem.setVersionName(packageInfo.versionName);
                    appItem.setVersionCode(packageInfo.versionCode);
                    appItem.setBackedUp(false);
                    appItem.setIcon(packageInfo.applicationInfo.loadIcon(LocalAppsActivity.this.getPackageManager()));
                    appItem.setSelected(true);
                    appItem.setShowCheckBox(false);
                    // Label and icon are loaded for every package, but only non-system apps get a
                    // size and source path and are kept in the list.
                    if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                        String sourcePath = packageInfo.applicationInfo.sourceDir;
                        // The file length is narrowed to int before formatting, so an APK of 2^31
                        // bytes or more would wrap to a negative value.
                        appItem.setSize(FileSizeUtil.formatSize(Integer.valueOf((int) new File(sourcePath).length())));
                        appItem.setSourcePath(sourcePath);
                        LocalAppsActivity.this.appList.add(appItem);
                    }
                }
                // Hands control back to the main thread through loadHandler once the list is
                // complete.
                loadHandler.sendEmptyMessage(LOAD_DONE_WHAT);
            }
        }).start();

        // The cloud list is fetched in parallel with local loading. Both loadHandler and
        // cloudCallback call refreshCloudState, and it only applies marks once the apps, the
        // adapter and the cloud names all exist, so whichever finishes second applies them.
        if (UserSession.getInstance().isLogin()) {
            fetchCloudApps();   // 获取云端已备份的应用
        }
    }

    /**
     * 拦截长按菜单键
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Repeated events from a held menu key are consumed; the first press still passes through.
        if (event.getRepeatCount() > 0
                && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 监听返回按键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true stops the default back action, so handleBack alone decides between
        // leaving selection mode and finishing.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                handleBack();
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 处理返回
     */
    private void handleBack() {
        // The first back press leaves selection mode and a second one closes the screen. Back key,
        // toolbar button and swipe gesture all share this logic.
        if (selectLayout.getVisibility() == View.VISIBLE) {
            exitSelectMode();
        } else {
            finish();
        }
    }

    /**
     * Runs on the main thread, where the Handler was built. The adapter is created only when apps
     * were found, so with none the batch button stays disabled because refreshCloudState is never
     * reached.
     */
    private Handler loadHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            progressBar.setVisibility(View.GONE);
            loadingText.setVisibility(View.GONE);
            if (appList.size() > 0) {
                exportButton.setEnabled(true);
                adapter = new AppListAdapter(activity, appList);
                appListView.setAdapter(adapter);
                refreshCloudState();
            }
            return false;
        }
    });

    // 导出应用消息处理器
    private Handler exportHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String appName = (String) msg.obj;
            // A missing name becomes empty text, so the notifier always receives a non-null
            // string.
            if (appName == null) {
                appName = "";
            }
            exportNotifier.setProgress(msg.arg1, appName);
            if (msg.arg1 == exportNotifyId) {
                if (selectLayout.getVisibility() == View.VISIBLE) {
                    exitSelectMode();
                }
                ToastUtil.show(activity, "导出至:" + exportPath);
                exportNotifier.finish();
            }
        }
    };

    /**
     * 刷新云端状态
     */
    private void refreshCloudState() {
        // When logged in, cloud marks are applied only once the apps, the cloud names and the
        // adapter all exist, and the count is reset to the full size because items default to
        // selected. Either way, batch mode is enabled at the end.
        boolean loginStatus = UserSession.getInstance().isLogin();
        boolean tipWillShow = AppCachePrefs.isShowExptAppTip();
        if (loginStatus) {
            if (!(appList == null || appList.size() == 0 || cloudAppNames == null ||
                    cloudAppNames.size() == 0 || adapter == null)) {
                for (AppItem appItem : appList) {
                    if (cloudAppNames.contains(appItem.getPackageName())) {
                        appItem.setBackedUp(true);
                    }
                }
                selectedCount = appList.size();
                adapter.notifyDataSetChanged();
                if (tipWillShow) {
                    tipLayout.setVisibility(View.VISIBLE);
                } else {
                    tipLayout.setVisibility(View.GONE);
                }
            }
        } else {
            if (!(appList == null || appList.size() == 0)) {
                if (tipWillShow) {
                    tipLayout.setVisibility(View.VISIBLE);
                } else {
                    tipLayout.setVisibility(View.GONE);
                }
            }
        }
        batchButton.setEnabled(true);
    }

    /**
     * Handles the check reply for uploadList[uploadIndex]. A nonzero code shows the server message
     * and skips the app. Code 0 with the app already backed up marks it uploaded. Otherwise the
     * APK is sent as a multipart request, and this callback's onFinish does not advance.
     */
    private HttpCallback uploadCallback = new HttpCallback() {
        @Override
        public void onSuccess(String result) {
            // Replies that arrive after a cancel are ignored.
            if (result != null && uploadActive) {
                BackupItem backupItem = uploadList.get(uploadIndex);
                String appName = backupItem.getName();
                String packageName = backupItem.getPackageName();
                int versionCode = backupItem.getVersionCode();
                String versionName = backupItem.getVersionName();
                String sourcePath = backupItem.getSourcePath();
                ApiBackupResult backupResult = ResponseParser.parseBackupCheck(result);
                if (backupResult != null) {
                    if (backupResult.getCode() != 0) {
                        uploadedFlag = true;
                        ToastUtil.show(activity, backupResult.getMessage());
                    } else {
                        uploadedFlag = backupResult.isBackedUp();
                        if (!uploadedFlag) {
                            File file = new File(sourcePath);
                            // A missing or empty APK only shows a message. uploadedFlag is false
                            // here, so onFinish does not advance the chain.
                            if (file.exists() && file.length() > 0) {
                                // A new client is made for each upload and kept in the field so
                                // the cancel listener can abort it.
                                httpClient = new AsyncHttpClient();
                                RequestParams params = new RequestParams();
                                params.b("userId", AppCachePrefs.getUserId());
                                params.b("token", TokenUtil.encode(AppCachePrefs.getUserSk()));
                                params.b("app_name", appName);
                                params.b("app_package_name", packageName);
                                // The version code is sent as decimal text.
                                params.b("app_version_code", versionCode + "");
                                params.b("app_version_name", versionName);
                                try {
                                    // put throws FileNotFoundException if the file disappears
                                    // after the exists check; the handler below only prints it.
                                    params.put("file", file);
                                    httpClient.c(serverUrl, params, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                            String response = null;
                                            try {
                                                // The body is decoded as UTF-8; an encoding failure
                                                // leaves the response null, and nothing is marked.
                                                response = new String(bytes, "UTF-8");
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                            if (response != null) {
                                                ApiUploadResult uploadResult = ResponseParser.parseUpload(response);
                                                int resultCode = uploadResult.getCode();
                                                String resultMsg = uploadResult.getMessage();
                                                // The index has not moved yet, so this flags the
                                                // item whose file was just sent.
                                                if (resultCode == 0) {
                                                    uploadList.get(uploadIndex).setUploaded(true);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                            String response = null;
                                            if (bytes != null) {
                                                try {
                                                    response = new String(bytes, "UTF-8");
                                                } catch (UnsupportedEncodingException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            if (response == null) {
                                                // When the server sends no body, a fixed failure
                                                // text is shown instead.
                                                response = "上传失败";
                                            }
                                            ToastUtil.show(activity, response);
                                        }

                                        @Override
                                        public void onProgress(long bytesWritten, long totalSize) {
                                            super.onProgress(bytesWritten, totalSize);
                                            // Computed in double before truncation; for example,
                                            // 512000 of 2048000 bytes gives 25.
                                            int progress = (int) (bytesWritten * 1.0 / totalSize * 100);
                                            uploadDialog.setPercent(progress);
                                        }

                                        @Override
                                        public void h() {
                                            super.h();
                                            uploadIndex++;
                                            refreshUploadProgress();
                                            uploadDialog.hidePercent();
                                            if (uploadIndex < uploadList.size()) {
                                                uploadNextApp();
                                            }
                                        }
                                    });
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                ToastUtil.show(activity, R.string.file_not_exist);
                            }
                        } else {
                            uploadList.get(uploadIndex).setUploaded(true);
                        }
                    }
                } else {
                    ToastUtil.show(activity, R.string.unknow_ex);
                }
            }
        }

        @Override
        public void onFailure(String errorMsg) {
            // A failed check request skips the app, so the chain continues without it.
            uploadedFlag = true;
            ToastUtil.show(activity, errorMsg);
        }

        @Override
        public void onFinish() {
            // Advancing only when uploadedFlag is true keeps apps with a running multipart upload
            // from being counted twice.
            if (uploadActive && uploadedFlag) {
                uploadIndex++;
                refreshUploadProgress();
                if (uploadIndex < uploadList.size()) {
                    uploadNextApp();
                }
            }
        }
    };

    private HttpCallback syncCallback = new HttpCallback() {
        @Override
        public void onSuccess(String result) {
            // On code 0, every submitted package is marked backed up in appList, the list is
            // redrawn and selection mode is left. The snackbar is anchored to backButton.
            if (result != null) {
                ApiResult apiResult = ResponseParser.parseResult(result);
                if (apiResult.getCode() == 0) {
                    if (selectedPackages != null) {
                        for (String packageName : selectedPackages) {
                            for (AppItem item : appList) {
                                if (packageName.equals(item.getPackageName())) {
                                    item.setBackedUp(true);
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                    if (selectLayout.getVisibility() == View.VISIBLE) {
                        exitSelectMode();
                    }
                    String snackbarMsg = getResources().getString(R.string.asynced_to_cloud_server);
                    SnackbarHelper.show(activity, backButton, snackbarMsg);
                } else {
                    // Concatenating with an empty string turns a null message into the text "null"
                    // instead of failing.
                    ToastUtil.show(activity, "" + apiResult.getMessage());
                }
            }
        }

        @Override
        public void onFailure(String errorMsg) {
            ToastUtil.show(activity, errorMsg);
        }

        @Override
        public void onFinish() {

        }
    };

    private HttpCallback cloudCallback = new HttpCallback() {
        @Override
        public void onSuccess(String result) {
            if (result != null) {
                // Names are stored, and a refresh happens only when the list is non-empty.
                // Failures are ignored, leaving apps unmarked.
                CloudAppListResponse appListResponse = ResponseParser.parseCloudApps(result);
                if (appListResponse.getCode() == 0) {
                    cloudAppNames = appListResponse.getPackageNames();
                    if (cloudAppNames != null && cloudAppNames.size() > 0)
                        refreshCloudState();
                }
            }
        }

        @Override
        public void onFailure(String errorMsg) {

        }

        @Override
        public void onFinish() {

        }
    };

    /**
     * The swipe gesture from the base activity behaves the same as the back key.
     */
    @Override
    public void onSwipeBack() {
        handleBack();
    }

}
