/*
 * Shows one cloud-stored document's details (icon, name, size, upload time) and lets the user
 * download it, open the downloaded copy, or delete it from the cloud. onCreate binds views in
 * setupUi before initFromIntent fills them from the launching Intent, checks for a local copy and
 * registers downloadListener with the shared DownloadManager; onDestroy unregisters it. The action
 * button's label doubles as its state: listener callbacks and the local-file check rewrite it, and
 * the click handler branches on it. Downloads go to FileDownloadService; deletion posts a JSON
 * request and returns the result to the caller through setResult.
 */
package com.ralretor.backup.ui.activity.cloud.doc;

import android.app.Activity;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.cache.AppCachePrefs;
import callback.HttpCallback;
import dialog.ConfirmDialog;
import app.dialog.ActionPopupMenu;
import app.dialog.LoadingDialog;
import app.download.DownloadManager;
import app.download.TaskListUtils;
import com.liulishuo.filedownloader.BaseDownloadTask;
import api.ApiUrls;
import app.model.TimedEntry;
import app.contact.FileOpener;
import app.parse.HttpHelper;
import app.parse.RequestBuilder;
import app.parse.ResponseParser;
import permission.PermissionHelper;
import toast.ToastUtil;
import app.upload.UploadResponses;
import app.util.DateFormatter;
import app.util.FileSizeUtil;
import app.util.FileTypeUtil;
import app.util.PermissionUtil;

import com.ralretor.CustomApp;
import com.ralretor.backup.model.service.download.DownloadTaskBean;
import com.ralretor.backup.model.service.download.FileDownloadService;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.ui.activity.R;

import java.io.File;
import java.util.ArrayList;

public class CloudDocSummaryActivity extends BaseGestureActivity {

    /**
     * Download URL from the Intent's "url" extra; it also identifies this document's tasks in
     * DownloadManager, so every listener callback and queue check compares task URLs against it.
     */
    public String shakeSmsAnim;
    /**
     * Original file name: shown as the title, chooses the icon and opener, and names the local
     * file.
     */
    public String calllogShortcut;
    /**
     * Encoded name sent in the delete request and returned to the caller on success.
     */
    public String encodeName;
    public String docShortcut;
    public long fileSize;
    /**
     * Thumbnail path from the Intent; it is stored here and not read again in this class.
     */
    public String cloudFlagEnterLeft;
    public String dirPath;
    /**
     * Local download folder built in initFromIntent; openDownloadedFile and restartDownload join
     * it with the original name, matching the path checked for an existing copy.
     */
    public String localDir;
    public Activity activity2;
    /**
     * Task id taken from the latest onProgress callback; stays 0 until one arrives, yet
     * cancelDownload and restartDownload pass it on.
     */
    public int downloadId;
    /**
     * Progress bar inside the download row; onError hides it while leaving the row visible.
     */
    public ProgressBar cloudAdapter;
    public TextView cloudItems;
    /**
     * Download status row that replaces the action button while a task is queued or running;
     * tapping it opens the cancel dialog.
     */
    public LinearLayout cloudGrid;
    public TextView localAdapter;
    public TextView docSizeView;
    public TextView docNameView;
    public ImageView localPage;
    /**
     * Action button whose text ("下载", "继续下载" or "打开") selects download or open in its click
     * handler.
     */
    public Button cloudPage;
    public ImageButton moreButton;
    public ImageButton backButton;

    /**
     * Requires setupUi to have run first, since every view written here is bound in bindViews.
     */
    private void initFromIntent() {
        calllogShortcut = getIntent().getStringExtra("file_original_name");
        encodeName = getIntent().getStringExtra("file_encode_name");
        docShortcut = getIntent().getStringExtra("upload_time");
        getIntent().getStringExtra("file_last_modified");
        fileSize = getIntent().getLongExtra("file_size", 0L);
        shakeSmsAnim = getIntent().getStringExtra("url");
        cloudFlagEnterLeft = getIntent().getStringExtra("thumb_relative_path");
        String path = getIntent().getStringExtra("file_dir");
        dirPath = path;
        String dirPath1 = "";
        if (dirPath.startsWith("dj_doc_root")) {
            //去掉前面的关键字
            dirPath1 = dirPath.substring(11);
        }


        //文件图标
        int callLogSmsCount = FileTypeUtil.getDefaultFileIconResource(calllogShortcut);
        localPage.setImageResource(callLogSmsCount);


        //设置文档名称
        docNameView.setText(calllogShortcut);

        //设置文档大小
        docSizeView.setText("" + FileSizeUtil.formatSize(fileSize));

        // 设置上传时间
        localAdapter.setText("" + DateFormatter.formatDate(docShortcut));

        // Fixed folder under the external storage root; the button shows "打开" only when a regular
        // file with the original name exists there, otherwise "下载".
        localDir = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "通讯备份" + File.separator
                + "文档";
        if (!dirPath.equals("dj_doc_root") && dirPath.startsWith("dj_doc_root/")) {
            dirPath1 = dirPath.substring(12);
            if (!dirPath1.endsWith("/")) {
                dirPath1 += "/";
            }
        }

        File localFile = new File(localDir + File.separator, calllogShortcut);
        if (localFile.exists() && localFile.isFile()) {
            cloudPage.setText("打开");
        } else {
            cloudPage.setText("下载");
        }

        // Runs after the label is set, so a queued task can still swap the button for the "排队中..."
        // status row.
        checkDownloadState();

        // Registered after the views are filled, so callbacks can update them; onDestroy removes
        // the same instance.
        DownloadManager.getInstance().addListener(downloadListener);
    }

    private void setupUi() {
        toolbarHelper.titleBar(R.id.toolbar).init();
        bindViews();
        setClickListeners();

        // Starting state: button visible, status row hidden with empty text, until initFromIntent
        // or a callback changes it.
        cloudPage.setVisibility(View.VISIBLE);
        cloudItems.setText("");
        cloudGrid.setVisibility(View.GONE);
    }

    /**
     * Looks only at DownloadManager's waiting queue, matching by task name against the URL; an
     * empty queue or no match leaves the button as initFromIntent set it.
     */
    private void checkDownloadState() {
        ArrayList<BaseDownloadTask> waitingTaskList = DownloadManager.getInstance().getWaitingTasks();
        if (waitingTaskList.size() == 0) {
            return;
        }
        boolean contains = TaskListUtils.containsTaskName(waitingTaskList, shakeSmsAnim);
        if (contains) {
            cloudPage.setVisibility(View.GONE);
            cloudGrid.setVisibility(View.VISIBLE);
            cloudAdapter.setVisibility(View.VISIBLE);
            cloudItems.setText("排队中...");
        }
    }

    private void cancelDownload() {
        DownloadManager.getInstance().cancelTask(downloadId);
    }

    private void openDownloadedFile() {
        String path = localDir + File.separator + calllogShortcut;
        if (FileTypeUtil.isVideoName(calllogShortcut)) {
            FileOpener.withContext(activity2).openMedia(path, "video/*");
        } else if (FileTypeUtil.isImageName(calllogShortcut)) {
            FileOpener.withContext(activity2).openMedia(path, "image/*");
        } else if (FileTypeUtil.isAudioName(calllogShortcut)) {
            FileOpener.withContext(activity2).openMedia(path, "audio/*");
        } else {
            FileOpener.withContext(activity2).openFile(path);
        }
    }

    private void setClickListeners() {
        // back
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        // moreButton
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreMenu();
            }
        });

        // operation
        cloudPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From API 23 storage access is a runtime permission: without it the click only
                // requests it with request code 10002 and returns without starting anything.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (!PermissionHelper.hasPermissions(activity2, PermissionUtil.STORAGE_PERMISSIONS)) {
                        // 请求权限
                        PermissionHelper.requestPermissions(activity2,
                                "该功能正常运行需要获取存储卡读写权限", 10002,
                                PermissionUtil.STORAGE_PERMISSIONS);
                        return;
                    }
                }
                String operationText = cloudPage.getText().toString();
                // "下载" and "继续下载" both start a download; any other label, in practice "打开", opens
                // the local file.
                if (operationText.equals("下载")) {
                    startDownload();
                } else if (operationText.equals("继续下载")) {
                    startDownload();
                } else {
                    openDownloadedFile();
                }
            }
        });

        // downloading
        cloudGrid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label "网络异常" is set only by onError, so it marks a failed download and picks
                // which cancel handler the dialog gets.
                boolean contains = cloudItems.getText().toString().equals("网络异常");
                confirmCancelDownload(contains);
            }
        });
    }

    /**
     * Confirming always calls restartDownload; the cancel button calls startDownload after an
     * error and cancelDownload otherwise.
     */
    private void confirmCancelDownload(boolean checked) {
        if (checked) {
            new ConfirmDialog(activity2, R.style.dialog, "取消下载文档？", new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm(Dialog dialog) {
                    dialog.dismiss();
                    restartDownload();
                }
            }).setTitle("").setConfirmText("").setCancelText("").setTip("").setCancelCallback(new ConfirmDialog.CancelCallback() {
                @Override
                public void onCancel(Dialog dialog) {
                    dialog.dismiss();
                    startDownload();
                }
            }).show();
        } else {
            new ConfirmDialog(activity2, R.style.dialog, "取消下载文档？", new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm(Dialog dialog) {
                    dialog.dismiss();
                    restartDownload();
                }
            }).setTitle("").setConfirmText("").setCancelText("").setTip("").setCancelCallback(new ConfirmDialog.CancelCallback() {
                @Override
                public void onCancel(Dialog dialog) {
                    dialog.dismiss();
                    cancelDownload();
                }
            }).show();
        }
    }

    private void confirmDelete() {
        new ConfirmDialog(activity2, R.style.dialog, "确认删除该文档？", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                deleteFromCloud();
            }
        }).setCancelText("").setConfirmText("").show();
    }

    /**
     * The menu holds a single entry, so position 0 is the only case handled and it leads to
     * deletion.
     */
    private void showMoreMenu() {
        ArrayList<String> actions = new ArrayList<String>();
        actions.add("");
        final ActionPopupMenu popupMenu = new ActionPopupMenu(activity2, actions);
        popupMenu.showBelow(moreButton);
        popupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popupMenu.dismiss();
                switch (position) {
                    case 0: {
                        // 如果在下载列表中，不允许删除
                        if (DownloadManager.getInstance().containsTask(shakeSmsAnim)) {
                            ToastUtil.showResource(activity2, R.string.file_can_not_delete);
                            return;
                        }
                        confirmDelete();
                        break;
                    }
                }
            }
        });
    }

    /**
     * Hands one task to FileDownloadService through the "cmd_add_task" command with a one-element
     * "taskList"; the output file takes the original name with an empty sub-directory.
     */
    private void startDownloadService() {
        Intent intent = new Intent(activity2, FileDownloadService.class);
        intent.putExtra("cmd", "cmd_add_task");
        ArrayList<DownloadTaskBean> localArrayList = new ArrayList<DownloadTaskBean>();

        DownloadTaskBean localDownloadTaskBean = new DownloadTaskBean();
        localDownloadTaskBean.setFileType(3);
        localDownloadTaskBean.setOutputFileName(calllogShortcut);
        localDownloadTaskBean.setUrl(shakeSmsAnim);
        localDownloadTaskBean.setSubDir("");
        localArrayList.add(localDownloadTaskBean);

        intent.putExtra("taskList", localArrayList);
        startService(intent);
    }

    private void finishActivity() {
        finish();
    }

    /**
     * Reuses the id caught in onProgress with the same URL and the same local path that
     * initFromIntent checks.
     */
    private void restartDownload() {
        String path = localDir + File.separator + calllogShortcut;
        DownloadManager.getInstance().restartTask(downloadId, shakeSmsAnim, path);
    }

    /**
     * Shows a loading dialog, posts the encoded name and folder to the delete URL, and handles the
     * JSON reply in the callbacks below.
     */
    private void deleteFromCloud() {
        LoadingDialog.getInstance().showWithMessage(activity2, "", true);
        ArrayList<String> names = new ArrayList<String>();
        names.add(encodeName);
        String folder = null;
        // Appends "/" only to a non-empty folder lacking one: dirPath "dj_doc_root/a" becomes
        // "dj_doc_root/a/", while an empty one or one already ending in "/" leaves folder null.
        if (dirPath != null && dirPath.length() > 0 && !dirPath.endsWith("/")) {
            folder = dirPath + "/";
        }
        String params = RequestBuilder.buildFoldersRequest(folder, null, names);
        String url = ApiUrls.getDeleteDocUrl();
        HttpHelper.postJson(activity2, url, params,
                new HttpCallback() {
                    @Override
                    public void onFinish() {
                        // Each callback returns early once the activity is finishing, so no dialog
                        // or toast is touched after the screen closes.
                        if (isFinishing()) {
                            return;
                        }
                        LoadingDialog.getInstance().dismiss();
                    }

                    @Override
                    public void onSuccess(String response) {
                        if (isFinishing()) {
                            return;
                        }
                        if (response == null) {
                            return;
                        }
                        // Error code 0 means success; any other code shows the server's error
                        // message and keeps the screen open.
                        TimedEntry result = ResponseParser.parseDocWithLenResult(response);
                        if (result.getErrcode() == 0) {
                            ToastUtil.showMessage(activity2, "");
                            Intent data = new Intent();
                            data.putExtra("file_encode_name", encodeName);
                            data.putExtra("json_string", response);
                            // Passes the encoded name and the raw reply back so the opening screen
                            // can update its list.
                            setResult(RESULT_OK, data);
                            CustomApp.getInstance().setTotalSize(
                                    result.getTimestamp());
                            // The parsed timestamp is stored as the app's total size; 0 clears the
                            // cached cloud document list, otherwise only the deleted name is
                            // removed from the uploaded-files record.
                            if (result.getTimestamp() == 0) {
                                AppCachePrefs.clearCloudDocListCacheData();
                            } else {
                                UploadResponses.removeUploadedFiles(names);
                            }
                            finish();
                        } else {
                            ToastUtil.showMessage(activity2, "" + result.getErrmsg());
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                        if (isFinishing()) {
                            return;
                        }
                        ToastUtil.showMessage(activity2, message);
                    }
                });
    }

    /**
     * With no URL nothing happens; otherwise the UI switches to "下载中..." right away, before any
     * listener callback confirms the task.
     */
    private void startDownload() {
        if (shakeSmsAnim == null) {
            return;
        }
        cloudItems.setText("下载中...");
        cloudPage.setVisibility(View.GONE);
        cloudGrid.setVisibility(View.VISIBLE);
        // 下载任务
        startDownloadService();
    }

    /**
     * DownloadManager is shared, so every callback first checks that the task URL equals this
     * document's URL and ignores other tasks.
     */
    public DownloadManager.Listener downloadListener = new DownloadManager.Listener() {
        @Override
        public void onStarted(BaseDownloadTask task) {
            boolean equals = task.getUrl().equals(shakeSmsAnim);
            if (equals) {
                cloudItems.setText("下载中...");
            }
        }

        @Override
        public void onBlockComplete(BaseDownloadTask task) {

        }

        @Override
        public void onPending(BaseDownloadTask task, int progress, int size) {
            // A pending task restores the plain "下载" button and hides the status row.
            boolean equals = task.getUrl().equals(shakeSmsAnim);
            if (equals) {
                cloudPage.setText("下载");
                cloudPage.setVisibility(View.VISIBLE);
                cloudItems.setText("");
                cloudGrid.setVisibility(View.GONE);
            }
        }

        @Override
        public void onCompleted(BaseDownloadTask task) {
            // On completion the button reads "打开", so the next tap opens the file at the local
            // path.
            boolean equals = task.getUrl().equals(shakeSmsAnim);
            if (equals) {
                cloudPage.setText("打开");
                cloudPage.setVisibility(View.VISIBLE);
                cloudGrid.setVisibility(View.GONE);
                cloudItems.setText("");
            }
        }

        @Override
        public void onError(BaseDownloadTask task, Throwable ex) {
            boolean equals = task.getUrl().equals(shakeSmsAnim);
            if (equals) {
                // 失败
                cloudItems.setText("网络异常");
                cloudAdapter.setVisibility(View.GONE);
            }
        }

        @Override
        public void onWarn(BaseDownloadTask task) {

        }

        @Override
        public void onProgress(BaseDownloadTask task, int progress, int size) {
            // Shows whole percent truncated toward zero: progress 512 of size 2048 gives
            // (int)(0.25 * 100) = 25, shown as "25%".
            boolean equals = task.getUrl().equals(shakeSmsAnim);
            if (equals) {
                if (size > Integer.MAX_VALUE) {
                    double km2 = ((double) size / Integer.MAX_VALUE);
                    size = Integer.MAX_VALUE;
                    progress = (int) (progress / km2);
                }

                // Re-shows the status row and progress bar each time, which also undoes the hidden
                // bar left by onError.
                cloudPage.setVisibility(View.GONE);
                cloudGrid.setVisibility(View.VISIBLE);

                cloudAdapter.setVisibility(View.VISIBLE);
                cloudItems.setText("" + (int) ((progress * 1.0 / size) * 100) + "%");
                // Keeps the latest task id so the cancel and restart actions target this task.
                downloadId = task.getId();
            }
        }

        @Override
        public void onPaused(BaseDownloadTask task, int progress, int size) {
            boolean equals = task.getUrl().equals(shakeSmsAnim);
            if (equals) {
                cloudItems.setText("");
            }
        }

        @Override
        public void onRetry(BaseDownloadTask task) {
            // A retry resets the screen to the "下载" button, as onPending does.
            boolean equals = task.getUrl().equals(shakeSmsAnim);
            if (equals) {
                cloudPage.setText("下载");
                cloudPage.setVisibility(View.VISIBLE);
                cloudItems.setText("");
                cloudGrid.setVisibility(View.GONE);
            }
        }

        @Override
        public void onConnected(BaseDownloadTask task, String status, boolean show, int progress, int size) {
            boolean equals = task.getUrl().equals(shakeSmsAnim);
            if (equals) {
                cloudItems.setText("");
            }
        }
    };


    private void bindViews() {
        backButton = (ImageButton) findViewById(R.id.ib_back);
        moreButton = (ImageButton) findViewById(R.id.ib_more);
        localPage = (ImageView) findViewById(R.id.iv_type_flag);
        docNameView = (TextView) findViewById(R.id.tv_doc_name);
        docSizeView = (TextView) findViewById(R.id.tv_doc_size);
        localAdapter = (TextView) findViewById(R.id.tv_upload_date);
        cloudPage = (Button) findViewById(R.id.btn_operation);
        cloudGrid = (LinearLayout) findViewById(R.id.ll_download);
        cloudItems = (TextView) findViewById(R.id.tv_percent);
        cloudAdapter = (ProgressBar) findViewById(R.id.pb_load);

    }

    /**
     * A swipe-back gesture closes the screen the same way the back button does.
     */
    @Override
    public void onSwipeBack() {
        finishActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupUi so bindViews can find the views; activity2 is set
        // next because the click handlers and dialogs use it.
        setContentView(R.layout.activity_cloud_doc_summary);
        activity2 = this;
        // UI
        setupUi();
        // init
        initFromIntent();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the listener so the shared manager stops calling into this finished
        // activity.
        DownloadManager.getInstance().removeListener(downloadListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key is consumed and closes the screen; any other key goes to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
