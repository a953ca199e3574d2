/*
 * Shows one cloud-stored video: its name, size, upload time, duration and an authenticated
 * thumbnail, plus a button that downloads it, resumes a paused download or plays the local copy.
 * The button's visible label is the state the click handlers read: "下载" and "继续下载" start a
 * download, and any other label opens the local file. Downloads are handed to FileDownloadService.
 * Progress comes back through a DownloadManager listener, which is registered after the first
 * state check and removed in onDestroy. The overflow menu deletes the video on the server, returns
 * its encoded name to the caller and updates the cached video list.
 */
package com.ralretor.backup.ui.activity.cloud.video;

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

import api.ApiUrls;
import callback.HttpCallback;
import app.dialog.ActionPopupMenu;
import app.dialog.LoadingDialog;
import app.download.DownloadManager;
import app.download.TaskListUtils;
import app.video.VideoLenResult;
import app.parse.RequestBuilder;
import app.parse.HttpHelper;
import app.parse.ResponseParser;
import toast.ToastUtil;
import app.util.DateFormatter;
import app.util.FileSizeUtil;
import app.util.PermissionUtil;
import app.contact.FileOpener;
import app.video.VideoListUtil;
import dialog.ConfirmDialog;
import app.crypto.SignUtil;

import pub.devrel.easypermissions.EasyPermissions;

import com.ralretor.CustomApp;
import com.ralretor.backup.model.service.download.DownloadTaskBean;
import com.ralretor.backup.model.service.download.FileDownloadService;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.ui.activity.R;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.io.File;
import java.util.ArrayList;

import com.bumptech.glide.Glide;

import com.liulishuo.filedownloader.BaseDownloadTask;

public class VideoSummaryActivity extends BaseGestureActivity {

    public ImageButton backButton;
    public ImageButton moreButton;
    public ImageView thumbView;
    public ImageView playButton;
    public Button downloadButton;
    public TextView docNameView;
    public TextView docSizeView;
    public TextView uploadTimeView;
    public TextView durationView;
    public TextView percentView;
    public LinearLayout downloadLayout;
    public ProgressBar progressBar;
    /**
     * Holds this activity as a Context. It is assigned in onCreate before any view work, because
     * the anonymous listeners, dialogs and Glide all read it.
     */
    public Activity activity2;

    /**
     * Task id of the current download. It is set only in onProgress, so cancelDownload and
     * restartDownload act on id 0 until at least one progress event for this URL has arrived.
     */
    public int downloadId;

    /**
     * Request headers carrying the user id and the encoded user key. They are attached to the
     * thumbnail request so the server accepts it.
     */
    public LazyHeaders headers;
    public String videoUrl;
    public String encodeName;
    public String originalName;
    public String uploadTime;
    public String lastModified;
    public long fileLength;
    /**
     * Folder on external storage where the local copy is looked for. openLocalFile and
     * restartDownload append originalName to it, so all three must use the same folder and name.
     */
    public String localPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setupViews must run before initData, because initData writes into the views that
        // initViews looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_video_summary);
        activity2 = this;
        setupViews();
        initData();
    }


    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.ib_back);
        moreButton = (ImageButton) findViewById(R.id.ib_more);
        thumbView = (ImageView) findViewById(R.id.iv_thumb);
        docNameView = (TextView) findViewById(R.id.tv_name);
        docSizeView = (TextView) findViewById(R.id.tv_file_size);
        uploadTimeView = (TextView) findViewById(R.id.tv_upload_time);
        durationView = (TextView) findViewById(R.id.tv_duration);
        downloadButton = (Button) findViewById(R.id.btn_down);
        downloadLayout = (LinearLayout) findViewById(R.id.ll_download);
        percentView = (TextView) findViewById(R.id.tv_percent);
        progressBar = (ProgressBar) findViewById(R.id.pb_load);
        playButton = (ImageView) findViewById(R.id.iv_play);
    }


    /**
     * Reads the video's metadata from the launching Intent and fills the views. It then picks the
     * button label from whether a local copy exists and only after that registers for download
     * events.
     */
    private void initData() {
        String userSkKey = AppCachePrefs.getUserSk();
        String userSk = SignUtil.encode(userSkKey);
        String userId = AppCachePrefs.getUserId();
        // The stored user key passes through SignUtil.encode before it is sent as the "token"
        // header. The raw value is never sent.
        headers = new LazyHeaders.Builder().addHeader("userId", userId)
                .addHeader("token", userSk).build();

        videoUrl = getIntent().getStringExtra("url");
        String thumbUrl = getIntent().getStringExtra("thumb_url");
        encodeName = getIntent().getStringExtra("file_encode_name");
        originalName = getIntent().getStringExtra("file_original_name");
        uploadTime = getIntent().getStringExtra("upload_time");
        lastModified = getIntent().getStringExtra("file_last_modified");
        // A missing "file_len" extra falls back to 0, which is then formatted as the displayed
        // size.
        fileLength = getIntent().getLongExtra("file_len", 0);
        long duration = getIntent().getLongExtra("duration", 0);

        docNameView.setText(originalName);
        docSizeView.setText("" + FileSizeUtil.formatSize(fileLength));

        String dateStr = DateFormatter.formatUploadTime(uploadTime);
        // The upload-time view keeps its layout default when formatting gives null or an empty
        // string.
        if (dateStr != null && dateStr.length() > 0) {
            uploadTimeView.setText("" + dateStr);
        }

        // A duration of 0, which is also the value when the extra is absent, hides the duration
        // view.
        if (duration == 0) {
            durationView.setVisibility(View.GONE);
        } else {
            durationView.setVisibility(View.VISIBLE);
            durationView.setText("" + DateFormatter.formatDuration(duration));
        }

        GlideUrl request = new GlideUrl(thumbUrl, headers);
        Glide.with(activity2).load(request).into(thumbView);

        localPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "通讯备份" + File.separator + "视频";

        // A regular file with the same original name in localPath counts as already downloaded.
        // The label becomes "播放" (play), and every click path later treats that label as "open the
        // local file".
        File videoFile = new File(localPath, originalName);
        if (videoFile.exists() && videoFile.isFile()) {
            downloadButton.setText("播放");
            playButton.setVisibility(View.VISIBLE);
        } else {
            downloadButton.setText("下载");
            playButton.setVisibility(View.GONE);
        }

        // The queued-task check runs before the listener is added. A task that is already waiting
        // shows "排队中..." straight away instead of waiting for its next event.
        checkDownloadState();
        DownloadManager.getInstance().addListener(taskListener);
    }

    private void setupViews() {
        toolbarHelper.titleBar(R.id.toolbar).init();
        initViews();
        bindListeners();

        downloadButton.setVisibility(View.VISIBLE);
        percentView.setText("");
        downloadLayout.setVisibility(View.GONE);
    }

    /**
     * If this video's URL is among DownloadManager's waiting tasks, hides the button and shows the
     * progress area in its queued state. If no task is waiting, the views stay as setupViews left
     * them.
     */
    private void checkDownloadState() {
        ArrayList<BaseDownloadTask> tasks = DownloadManager.getInstance().getWaitingTasks();

        if (tasks.size() == 0) {
            return;
        }

        // Tasks are matched to this screen by the video URL only, the same key every listener
        // callback compares against.
        boolean isWaitingState = TaskListUtils.containsTaskName(tasks, videoUrl);
        if (isWaitingState) {
            downloadButton.setVisibility(View.GONE);
            downloadLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            percentView.setText("排队中...");
        }
    }


    private void cancelDownload() {
        DownloadManager.getInstance().cancelTask(downloadId);
    }

    private void openLocalFile() {
        // Builds the same path that initData checked for existence.
        String filePath = localPath + File.separator + originalName;
        FileOpener.withContext(activity2).openFile(filePath);
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreMenu();
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From Android M on, storage permission is required. When it is missing, the click
                // only asks for it with request code 10002 and returns, so the user must tap again
                // after granting it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!EasyPermissions.hasPermissions(activity2, PermissionUtil.STORAGE_PERMISSIONS)) {
                        EasyPermissions.requestPermissions(activity2, "该功能正常运行需要获取存储卡读写权限", 10002, PermissionUtil.STORAGE_PERMISSIONS);
                        return;
                    }
                }

                // Dispatches on the label that initData or the last listener callback set. A label
                // of "播放" falls through to openLocalFile.
                String text = downloadButton.getText().toString();
                if (text.equals("下载")) {
                    startDownloadTask();
                } else if (text.equals("继续下载")) {
                    startDownloadTask();
                } else {
                    openLocalFile();
                }
            }
        });

        thumbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String buttonText = downloadButton.getText().toString();
                // Tapping the thumbnail does nothing unless the label says the file is local.
                if (!buttonText.equals("播放")) {
                    return;
                }
                openLocalFile();
            }
        });

        downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String buttonText = percentView.getText().toString();
                // The text "网络异常" is the one that onError writes, so a failed download gets the
                // dialog variant whose secondary button is "重试".
                if (buttonText.equals("网络异常")) {
                    showCancelDialog(true);
                } else {
                    showCancelDialog(false);
                }
            }
        });
    }

    /**
     * Both variants ask the same question, and both confirm buttons call restartDownload. When the
     * flag is true, the secondary button ("重试") starts the download again through
     * startDownloadTask. When it is false, the secondary button ("暂停") calls cancelDownload, and
     * the resulting onPaused callback restores the "继续下载" label.
     */
    private void showCancelDialog(boolean isWaitingState) {
        if (isWaitingState) {
            ConfirmDialog dialog = new ConfirmDialog(activity2, R.style.dialog,
                    "取消下载视频文件？", new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm(Dialog dialog) {
                    dialog.dismiss();
                    restartDownload();
                }
            });
            dialog.setTitle("提示").setCancelText("重试").setConfirmText("取消")
                    .setSubMessage("").setCancelCallback(new ConfirmDialog.CancelCallback() {
                @Override
                public void onCancel(Dialog dialog) {
                    dialog.dismiss();
                    startDownloadTask();
                }
            }).show();
        } else {
            ConfirmDialog dialog = new ConfirmDialog(activity2, R.style.dialog,
                    "取消下载视频文件？", new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm(Dialog dialog) {
                    dialog.dismiss();
                    restartDownload();
                }
            });
            dialog.setTitle("提示").setCancelText("暂停").setConfirmText("取消")
                    .setSubMessage("").setCancelCallback(new ConfirmDialog.CancelCallback() {
                @Override
                public void onCancel(Dialog dialog) {
                    dialog.dismiss();
                    cancelDownload();
                }
            }).show();
        }
    }

    private void showDeleteDialog() {
        ConfirmDialog dialog = new ConfirmDialog(activity2, R.style.dialog,
                "确认删除该视频？", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                deleteRemoteVideo();
            }
        });
        // The cancel text is set to an empty string, so the dialog shows only the confirm button
        // "删除" plus whatever else ConfirmDialog provides by default.
        dialog.setConfirmText("删除").setCancelText("").show();
    }

    private void showMoreMenu() {
        ArrayList<String> menuOptions = new ArrayList<String>();
        menuOptions.add("删除视频");
        final ActionPopupMenu popupMenu = new ActionPopupMenu(activity2, menuOptions);
        popupMenu.showAt(moreButton);
        popupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popupMenu.dismiss();
                // The menu holds a single entry, so position 0 is the delete action.
                if (position == 0) {
                    // Deletion is refused while DownloadManager still holds a task for this URL. A
                    // toast is shown instead of the confirm dialog.
                    if (DownloadManager.getInstance().containsTask(videoUrl)) {
                        ToastUtil.showRes(activity2, R.string.file_can_not_delete);
                    } else {
                        showDeleteDialog();
                    }
                }
            }
        });
    }

    private void finishActivity() {
        finish();
    }

    /**
     * Passes the stored task id, the URL and the full local path to DownloadManager.restartTask.
     */
    private void restartDownload() {
        String fileFullPath = localPath + File.separator + originalName;

        DownloadManager.getInstance().restartTask(downloadId, videoUrl, fileFullPath);
    }

    /**
     * Sends a delete request for this video's encoded name. On success it reports the name back to
     * the caller, updates the cached list and closes the screen.
     */
    private void deleteRemoteVideo() {
        final ArrayList<String> fileNames = new ArrayList<>();
        fileNames.add(encodeName);
        if (fileNames.size() == 0) return;
        // The loading dialog opened here is dismissed in onFinish.
        LoadingDialog.getInstance().showWithMessage(activity2, "正在删除视频...", true);

        String param = RequestBuilder.buildVideoRequest(fileNames);
        String url = ApiUrls.getDeleteVideoUrl();

        HttpHelper.postJson(activity2, url, param, new HttpCallback() {
            @Override
            public void onFinish() {
                // Each callback returns early once the activity is finishing, so no dialog or
                // toast is touched after the screen has gone.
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

                VideoLenResult result = ResponseParser.parseVideoLenResult(response);
                // A code of 0 means the server deleted the video. Any other code shows the
                // server's message as a toast.
                if (result.getCode().intValue() == 0) {
                    ToastUtil.showText(activity2, "视频已删除");

                    Intent intent = new Intent();
                    // The encoded name goes back to the caller through setResult, together with
                    // RESULT_OK.
                    intent.putExtra("file_encode_name", encodeName);

                    setResult(Activity.RESULT_OK, intent);

                    CustomApp.getInstance().setLastSyncTime(result.getVideoLen());
                    // The returned video length is stored via setLastSyncTime. When it is 0, the
                    // whole cached cloud video list is cleared. Otherwise only this name is
                    // removed from the uploaded list.
                    if (result.getVideoLen() == 0) {
                        AppCachePrefs.clearCloudVideoListCacheData();
                    } else {
                        VideoListUtil.removeUploadedVideos(fileNames);
                    }

                    finish();
                } else {
                    ToastUtil.showText(activity2, "" + result.getMessage());
                }
            }

            @Override
            public void onFailure(String message) {
                if (isFinishing()) {
                    return;
                }
                ToastUtil.showText(activity2, message);

            }
        });
    }

    /**
     * Does nothing when the Intent had no "url". Otherwise it switches the UI to the progress area
     * before the service has reported anything.
     */
    private void startDownloadTask() {
        if (videoUrl == null) {
            return;
        }

        percentView.setText("下载中...");
        downloadButton.setVisibility(View.GONE);
        downloadLayout.setVisibility(View.VISIBLE);

        startDownloadService();
    }

    private void startDownloadService() {
        Intent intent = new Intent(activity2, FileDownloadService.class);
        // The "cmd_add_task" command and the "taskList" extra tell FileDownloadService to queue
        // the beans in the list. Here the list holds exactly one task, for this video.
        intent.putExtra("cmd", "cmd_add_task");

        ArrayList<DownloadTaskBean> list = new ArrayList<>();
        DownloadTaskBean bean = new DownloadTaskBean();
        bean.setFileType(2);
        // The task's output file name is the video's original name, which is the same name that
        // initData and openLocalFile look for.
        bean.setOutputFileName(originalName);
        bean.setUrl(videoUrl);
        list.add(bean);
        intent.putExtra("taskList", list);
        startService(intent);
    }

    /**
     * Receives events for every download in the shared DownloadManager. Each callback that does
     * work first compares the task URL with videoUrl and ignores all other tasks.
     */
    public DownloadManager.Listener taskListener = new DownloadManager.Listener() {

        @Override
        public void onCompleted(BaseDownloadTask task) {
            // On completion the screen switches to the same "播放" state that initData uses for an
            // existing local file.
            if (task.getUrl().equals(videoUrl)) {
                downloadButton.setText("播放");
                downloadButton.setVisibility(View.VISIBLE);
                downloadLayout.setVisibility(View.GONE);
                percentView.setText("");
                playButton.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onBlockComplete(BaseDownloadTask task) {

        }

        @Override
        public void onPaused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            // A paused task turns the button back on with "继续下载", which the button handler treats
            // like "下载".
            if (task.getUrl().equals(videoUrl)) {
                downloadButton.setText("继续下载");
                downloadButton.setVisibility(View.VISIBLE);
                percentView.setText("");
                downloadLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onStarted(BaseDownloadTask task) {
            if (task.getUrl().equals(videoUrl)) {
                percentView.setText("下载中...");
            }
        }

        @Override
        public void onError(BaseDownloadTask task, Throwable e) {
            // The progress area stays visible but loses its bar. The "网络异常" text is what the
            // progress-area click handler checks to offer a retry.
            if (task.getUrl().equals(videoUrl)) {
                percentView.setText("网络异常");
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onWarn(BaseDownloadTask task) {

        }

        @Override
        public void onProgress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            if (task.getUrl().equals(videoUrl)) {
                int max = totalBytes;
                int currentProgerss = soFarBytes;

                // Scale both values down when the total exceeds the int range
                double percent = (double) max / Integer.MAX_VALUE;
                if (percent > 1) {
                    max = Integer.MAX_VALUE;
                    currentProgerss = (int) (currentProgerss / percent);
                }

                downloadButton.setVisibility(View.GONE);
                downloadLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);


                // The percentage is derived as a double and then truncated. For example, 512 of
                // 2048 bytes gives 0.25 × 100 = 25, shown as "下载中  25%". With both counts at 0,
                // the result is NaN, which casts to 0.
                int doneState = (int) (((double) currentProgerss / (double) max) * 100);
                percentView.setText("下载中  " + doneState + "%");

                // This is the only place the task id is captured for later cancel or restart
                // calls.
                downloadId = task.getId();

            }

        }

        @Override
        public void onPending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            if (task.getUrl().equals(videoUrl)) {
                percentView.setText("下载中...");
            }

        }

        @Override
        public void onRemoved(BaseDownloadTask task) {
            // A removed task returns the screen to the plain "下载" state. The play icon is left as
            // it was.
            if (task.getUrl().equals(videoUrl)) {
                downloadButton.setText("下载");
                downloadButton.setVisibility(View.VISIBLE);
                percentView.setText("");
                downloadLayout.setVisibility(View.GONE);
            }

        }

        @Override
        public void onConnected(BaseDownloadTask task, String msg, boolean success, int progress, int speed) {
            if (task.getUrl().equals(videoUrl)) {
                percentView.setText("下载中...");
            }
        }
    };

    @Override
    public void onSwipeBack() {
        // Swipe-back and the back key both end the screen through finishActivity.
        finishActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the listener from the DownloadManager singleton, so callbacks stop reaching
        // this finished activity's views.
        DownloadManager.getInstance().removeListener(taskListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and closes the screen. All other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
