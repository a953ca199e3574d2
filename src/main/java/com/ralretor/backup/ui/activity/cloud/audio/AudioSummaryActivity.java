/*
 * Shows one cloud audio file's name, size and duration from the launching Intent and drives a
 * single action button whose label text doubles as its state: download, continue download, or
 * play. Downloads are queued by sending an add-task command to FileDownloadService, and progress
 * comes back through a DownloadManager listener, registered after the intent data is loaded and
 * removed in onDestroy. The listener keeps the button and the progress area in step, each callback
 * matching events to this screen by URL. A menu offers remote deletion, which posts the encoded
 * file name and returns it to the caller as a RESULT_OK extra.
 */
package com.ralretor.backup.ui.activity.cloud.audio;

import app.audio.AudioListUtil;
import app.cache.AppCachePrefs;
import app.dialog.ActionPopupMenu;
import app.dialog.LoadingDialog;
import app.download.DownloadManager;
import app.download.TaskListUtils;
import app.parse.HttpHelper;
import app.parse.RequestBuilder;
import app.parse.ResponseParser;
import app.util.DateFormatter;
import app.util.FileSizeUtil;
import app.util.PermissionUtil;
import app.contact.FileOpener;

import callback.HttpCallback;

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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import permission.PermissionHelper;

import dialog.ConfirmDialog;

import com.ralretor.CustomApp;
import com.ralretor.backup.model.service.download.DownloadTaskBean;
import com.ralretor.backup.model.service.download.FileDownloadService;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.ui.activity.R;

import java.io.File;
import java.util.ArrayList;

import toast.ToastUtil;

import com.liulishuo.filedownloader.BaseDownloadTask;
import app.audio.AudioLenResult;
import api.ApiUrls;

public class AudioSummaryActivity extends BaseGestureActivity {

    /**
     * View references stay null until bindViews runs; each listener and loadIntentData
     * dereferences them, so bindViews must come first.
     */
    public ImageButton backButton;
    public ImageButton moreButton;
    public Activity activity;
    public TextView titleView;
    public TextView nameView;
    public TextView fileSizeView;
    public TextView durationView;
    public Button downloadButton;
    public LinearLayout downloadLayout;
    public TextView percentView;
    public ProgressBar progressBar;

    /**
     * Absolute folder under external storage where the play check and openFile look for the
     * downloaded audio; assigned in loadIntentData.
     */
    public String saveDir;
    /**
     * Original file name, used as the screen title, as the on-disk name under saveDir, and as the
     * output name given to the download service.
     */
    public String fileName;
    /**
     * Server-side encoded name; only the delete request and the returned result Intent use it,
     * never the local path.
     */
    public String encodeName;
    /**
     * Download URL and the key every DownloadManager callback compares against; if the extra is
     * absent it stays null and startDownload returns without doing anything.
     */
    public String url;
    /**
     * Assigned only in onProgress from the matching task, so until a progress event arrives it
     * keeps its default of 0 when pauseDownload or cancelDownloadTask pass it on.
     */
    public int taskId;

    @Override
    public void onSwipeBack() {
        closeActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_audio_summary);
        activity = this;
        // Views must be bound before loadIntentData writes the extras into them.
        initViews();
        loadIntentData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the listener added in loadIntentData so the manager stops calling back into
        // this finished screen.
        DownloadManager.getInstance().removeListener(downloadListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeActivity();
            return true;
        }
        // Back is consumed and goes through closeActivity.
        return super.onKeyDown(keyCode, event);
    }

    private void initViews() {
        toolbarHelper.titleBar(R.id.toolbar).init();

        bindViews();
        bindListeners();

        // Starting state is the button shown and the progress row hidden; checkQueueStatus and the
        // listener may switch this afterwards.
        downloadButton.setVisibility(View.VISIBLE);
        percentView.setText("");
        downloadLayout.setVisibility(View.GONE);
    }

    private void loadIntentData() {
        url = getIntent().getStringExtra("url");
        fileName = getIntent().getStringExtra("file_original_name");
        encodeName = getIntent().getStringExtra("file_encode_name");
        // Missing size or duration extras default to 0; a duration of 0 hides the duration row
        // below.
        long fileSize = getIntent().getLongExtra("file_len", 0);
        String updateDate = getIntent().getStringExtra("date_time");
        long duration = getIntent().getLongExtra("duration", 0L);

        titleView.setText(fileName);
        nameView.setText(fileName);
        fileSizeView.setText("大小：" + FileSizeUtil.formatSize(fileSize));
        if (duration == 0) {
            durationView.setVisibility(View.GONE);
        } else {
            durationView.setVisibility(View.VISIBLE);
            durationView.setText("时长：" + DateFormatter.formatDuration(duration));
        }

        saveDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                + "通讯备份" + File.separator + "音频";

        // The button label is picked from whether a regular file with this name already exists
        // locally; a directory of the same name counts as absent.
        File dstFile = new File(saveDir, fileName);
        if (dstFile.exists() && dstFile.isFile()) {
            downloadButton.setText("播放");
        } else {
            downloadButton.setText("下载");
        }

        // The queue check runs before the listener is added, so a task already waiting shows as
        // queued before any callback arrives.
        checkQueueStatus();
        DownloadManager.getInstance().addListener(downloadListener);
    }

    private void bindViews() {
        backButton = (ImageButton) findViewById(R.id.ib_back);
        moreButton = (ImageButton) findViewById(R.id.ib_more);
        titleView = (TextView) findViewById(R.id.tv_title);
        nameView = (TextView) findViewById(R.id.tv_name);
        fileSizeView = (TextView) findViewById(R.id.tv_file_size);
        durationView = (TextView) findViewById(R.id.tv_duration);
        downloadButton = (Button) findViewById(R.id.btn_down);
        downloadLayout = (LinearLayout) findViewById(R.id.ll_download);
        percentView = (TextView) findViewById(R.id.tv_percent);
        progressBar = (ProgressBar) findViewById(R.id.pb_load);
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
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
                // On API 23 and above, missing storage permissions trigger a request with code
                // 10002 and the tap is dropped, so the user has to tap again once permission is
                // granted.
                if (Build.VERSION.SDK_INT >= 23) {
                    boolean checkPermission = PermissionHelper.hasPermissions(activity,
                            PermissionUtil.STORAGE_PERMISSIONS);
                    if (!checkPermission) {
                        PermissionHelper.requestPermissions(activity, "该功能正常运行需要获取存储卡读写权限",
                                10002, PermissionUtil.STORAGE_PERMISSIONS);
                        return;
                    }
                }

                // The current label text is the state: both download labels start a download, and
                // any other label, such as the play label set after completion, opens the local
                // file.
                String buttonText = downloadButton.getText().toString();
                if (buttonText.equals("下载")) {
                    startDownload();
                } else if (buttonText.equals("继续下载")) {
                    startDownload();
                } else {
                    openFile();
                }
            }
        });

        downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The error label that onError writes into percentView selects the dialog variant:
                // with it the secondary button retries, otherwise it pauses.
                String percentText = percentView.getText().toString();
                if (percentText.equals("网络异常")) {
                    showCancelDialog(true);
                } else {
                    showCancelDialog(false);
                }
            }
        });
    }

    private void startDownload() {
        if (url == null) {
            return;
        }
        // The progress row is shown right away with a downloading message, before the service has
        // reported anything.
        percentView.setText("下载中...");
        downloadButton.setVisibility(View.GONE);
        downloadLayout.setVisibility(View.VISIBLE);
        startDownloadService();
    }

    private void pauseDownload() {
        // Passes the last taskId seen in onProgress to the manager's cancelTask; the button
        // returns to the continue label only when onPaused fires for this URL.
        DownloadManager.getInstance().cancelTask(taskId);
    }

    private void openFile() {
        // Same path the existence check in loadIntentData built, saveDir plus fileName.
        String filePath = saveDir  + File.separator + fileName;
        FileOpener.withContext(activity).openFile(filePath);
    }


    private void checkQueueStatus() {
        // Only tasks still waiting in the manager's queue are inspected; an empty queue leaves the
        // initial button state untouched.
        ArrayList<BaseDownloadTask> tasks = DownloadManager.getInstance().getWaitingTasks();
        if (tasks.size() == 0) {
            return;
        }
        // Tasks are matched by this screen's URL; a match switches to the progress row with a
        // queued message.
        boolean contains = TaskListUtils.containsTaskName(tasks, url);
        if (contains) {
            downloadButton.setVisibility(View.GONE);
            downloadLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            percentView.setText("排队中...");
        }
    }


    private void showCancelDialog(boolean failure) {
        // Both variants confirm with the same cancelDownloadTask; they differ only in the
        // secondary button, which retries via startDownload when failure is true and pauses
        // otherwise.
        if (failure) {
            new ConfirmDialog(activity, R.style.dialog, "取消下载音频文件？",
                    new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm(Dialog dialog) {
                            // 确认取消下载
                            dialog.dismiss();
                            cancelDownloadTask();
                        }
                    })
                    .setBackText("返回").setConfirmText("取消").setTitleText("提示").setCancelText("重试").setCancelCallback(new ConfirmDialog.CancelCallback() {
                @Override
                public void onCancel(Dialog dialog) {
                    // 确认重试
                    dialog.dismiss();
                    startDownload();
                }
            }).show();
        } else {
            new ConfirmDialog(activity, R.style.dialog, "取消下载音频文件？",
                    new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm(Dialog dialog) {
                            // 确认取消下载
                            dialog.dismiss();
                            cancelDownloadTask();
                        }
                    })
                    .setBackText("返回").setConfirmText("取消").setTitleText("提示").setCancelText("暂停").setCancelCallback(new ConfirmDialog.CancelCallback() {
                @Override
                public void onCancel(Dialog dialog) {
                    // 确认暂停
                    dialog.dismiss();
                    pauseDownload();
                }
            }).show();
        }
    }

    private void cancelDownloadTask() {
        String dstFilePath = saveDir + File.separator + fileName;
        // Cancelling hands the manager the task id, URL and full destination path through
        // restartTask; the UI resets only when a matching callback such as onRemoved arrives.
        DownloadManager.getInstance().restartTask(taskId, url, dstFilePath);
    }

    private void closeActivity() {
        finish();
    }


    /**
     * Callbacks for other tasks are ignored by comparing each task's URL with the field; the local
     * variable url shadows the field, hence the qualified AudioSummaryActivity.this.url.
     */
    public DownloadManager.Listener downloadListener = new DownloadManager.Listener() {
        @Override
        public void onCompleted(BaseDownloadTask task) {
            String url = task.getUrl();
            if (url.equals(AudioSummaryActivity.this.url)) {
                // Completion flips the label to play, so the next tap opens the file instead of
                // downloading again.
                downloadButton.setText("播放");
                downloadButton.setVisibility(View.VISIBLE);

                downloadLayout.setVisibility(View.GONE);
                percentView.setText("");
            }
        }

        @Override
        public void onPaused(BaseDownloadTask task, int progress, int soFarProgress) {
            String url = task.getUrl();
            if (url.equals(AudioSummaryActivity.this.url)) {
                // A paused task shows the continue label, which the click handler treats like a
                // fresh download and sends through startDownloadService again.
                downloadButton.setText("继续下载");
                downloadButton.setVisibility(View.VISIBLE);
                percentView.setText("");

                downloadLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onStarted(BaseDownloadTask task) {
            String url = task.getUrl();
            if (url.equals(AudioSummaryActivity.this.url)) {
                percentView.setText("下载中...");
            }
        }

        @Override
        public void onError(BaseDownloadTask task, Throwable e) {
            String url = task.getUrl();
            if (url.equals(AudioSummaryActivity.this.url)) {
                // Only the spinner is hidden; the row stays visible so tapping it opens the dialog
                // with the retry option.
                percentView.setText("网络异常");
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onProgress(BaseDownloadTask task, int progress, int size) {
            String url = task.getUrl();
            if (url.equals(AudioSummaryActivity.this.url)) {
                int i_progress = progress;
                int i_size = size;

                // 文件过大时按比例缩放，避免超出int范围
                double d = (double) i_size / Integer.MAX_VALUE;
                if (d > 1) {
                    i_size = Integer.MAX_VALUE;
                    i_progress = (int) (i_progress / d);
                }
                downloadButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                downloadLayout.setVisibility(View.VISIBLE);
                // Percent is progress over size times 100, truncated by the int cast; for example
                // 512 of 2048 gives 0.25, shown as 25%.
                percentView.setText("下载中  " + (int) ((i_progress * 1.0 / i_size) * 100) + "%");

                // This is the only place taskId is assigned, so pause and cancel act on the last
                // task id reported here.
                taskId = task.getId();
            }
        }

        @Override
        public void onPending(BaseDownloadTask task, int progress, int size) {
            String url = task.getUrl();
            if (url.equals(AudioSummaryActivity.this.url)) {
                percentView.setText("下载中...");
            }
        }

        @Override
        public void onRemoved(BaseDownloadTask task) {
            String url = task.getUrl();
            if (url.equals(AudioSummaryActivity.this.url)) {
                // After removal the button returns to the plain download label and the progress
                // row is hidden.
                downloadButton.setText("下载");
                downloadButton.setVisibility(View.VISIBLE);
                percentView.setText("");
                downloadLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onConnected(BaseDownloadTask task, String state, boolean fromNet, int insertIndex, int totalCount) {
            String url = task.getUrl();
            if (url.equals(AudioSummaryActivity.this.url)) {
                percentView.setText("下载中...");
            }
        }
    };


    /**
     * 显示“删除”菜单
     */
    private void showMoreMenu() {
        // The menu has a single entry, so position 0 in the click handler is always the delete
        // item.
        ArrayList<String> list = new ArrayList<>();
        list.add("删除音频");
        final ActionPopupMenu menu = new ActionPopupMenu(activity, list);
        menu.showBelow(moreButton);
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                menu.dismiss();
                switch (arg2) {
                    case 0:
                        // index=0 为删除按钮
                        if (DownloadManager.getInstance().containsTask(url)) {
                            ToastUtil.show(activity, "文件下载中，请下载完成后删除");
                        return;
                        }
                        showDeleteDialog();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void showDeleteDialog() {
        new ConfirmDialog(activity, R.style.dialog, "确认删除该音频？", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                deleteRemoteFile();
            }
        }).setTitleText("提示").setConfirmText("删除").show();
    }

    private void deleteRemoteFile() {
        final ArrayList<String> fileNameList = new ArrayList<>();
        fileNameList.add(encodeName);
        /**显示progressDialog*/
        LoadingDialog.getInstance().showWithMessage(activity, "正在删除音频...", true);
        // Request body built from a one-item list holding the encoded name; the same list is
        // reused for the local cache update on success.
        String requestString = RequestBuilder.buildAudioRequest(fileNameList);
        String executeUrl = ApiUrls.getDeleteAudioUrl();
        HttpHelper.postJson(activity, executeUrl, requestString, new HttpCallback() {
            @Override
            public void onFinish() {
                // Callbacks can arrive after the screen starts finishing, so each returns early
                // instead of touching dialogs or views.
                if (isFinishing()) {
                    return;
                }
                LoadingDialog.getInstance().dismiss();
            }

            @Override
            public void onSuccess(String response) {
                // 联网获取数据完毕，返回UI线程
                if (isFinishing()) {
                    // 如果Activity已销毁，返回
                    return;
                }

                // A null response produces no toast and leaves the screen open.
                if (response != null) {
                    AudioLenResult audioLenResult = ResponseParser.parseAudioLenResult(response);
                    if (audioLenResult.getCode() == 0) {
                        ToastUtil.show(activity, "音频已删除");

                        // The caller receives RESULT_OK with the encoded name so it can drop that
                        // entry from its own list.
                        Intent intent_return = new Intent();
                        intent_return.putExtra("file_encode_name", encodeName);
                        AudioSummaryActivity.this.setResult(Activity.RESULT_OK, intent_return);

                        CustomApp.getInstance().setTimestamp(audioLenResult.getTimestamp());

                        // A timestamp of 0 in the reply clears the whole cached cloud audio list;
                        // any other value removes only this file's entry from the local list.
                        if (audioLenResult.getTimestamp() == 0) {
                            AppCachePrefs.clearCloudAudioListCacheData();
                        } else {
                            AudioListUtil.deleteAudios(fileNameList);
                        }
                        // Finishing here delivers the result set above to the calling screen.
                        AudioSummaryActivity.this.finish();
                    } else {
                        // A non-zero code shows the server's message, with the empty-string prefix
                        // turning a null message into the text null.
                        ToastUtil.show(activity, "" + audioLenResult.getMessage());
                    }

                }

            }

            @Override
            public void onFailure(String ex) {
                if (isFinishing()) {
                    // 如果Activity已销毁，返回
                    return;
                }
                ToastUtil.show(activity, ex);
            }
        });
    }


    private void startDownloadService() {
        /**调用下载服务*/
        Intent intent = new Intent(activity, FileDownloadService.class);
        // The service reads the cmd extra to know this Intent adds tasks, and the task list from
        // the taskList extra.
        intent.putExtra("cmd", "cmd_add_task");
        ArrayList<DownloadTaskBean> downloadFileList = new ArrayList<>();

        DownloadTaskBean downloadTaskBean = new DownloadTaskBean();
        // Each bean carries only type, output file name and URL; no directory is passed.
        downloadTaskBean.setFileType(5);
        downloadTaskBean.setOutputFileName(fileName);
        downloadTaskBean.setUrl(url);

        downloadFileList.add(downloadTaskBean);

        // The ArrayList is placed as a Serializable extra, so DownloadTaskBean has to be
        // serializable for this to work.
        intent.putExtra("taskList", downloadFileList);
        startService(intent);
    }
}
