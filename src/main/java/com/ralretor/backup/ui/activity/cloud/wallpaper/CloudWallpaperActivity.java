/*
 * Shows one wallpaper stored in the cloud, using the original URL, thumbnail URL and encoded file
 * name passed in the launching intent. If an original is already cached on disk, it is shown at
 * once; otherwise the thumbnail loads first and the original is then downloaded into that cache
 * file. The cache path built in initData is the state every action relies on: applying it as the
 * system wallpaper (on a worker thread that reports back through the Handler), copying it to a
 * local folder, or deleting it on the server. initViews must run before initData because initData
 * changes the visibility of the bound views.
 */
package com.ralretor.backup.ui.activity.cloud.wallpaper;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import callback.HttpCallback;

import app.cache.AppCachePrefs;
import app.crypto.SignUtil;
import app.dialog.LoadingDialog;
import app.model6.KeyValue;
import app.parse.HttpHelper;
import app.parse.RequestBuilder;
import app.parse.ResponseParser;
import app.util.FileUtil;
import app.util.ScreenUtils;

import dialog.ConfirmDialog;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.ralretor.backup.ui.view.ScrollingImageView;

import cz.msebera.android.httpclient.Header;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import toast.ToastUtil;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;

import app.image.ImageLoader;

import com.bumptech.glide.request.target.Target;

import com.gyf.immersionbar.ImmersionBar;

import api.ApiUrls;

/**
 * 云端壁纸界面
 */

public class CloudWallpaperActivity extends Activity {

    // 壁纸应用成功
    public final int applySuccessWhat = 10000;
    // 壁纸应用失败
    public final int applyFailWhat = 10001;

    /**
     * 作为临时目录
     */
    public FileUtil fileUtil;

    // 用户sk
    public String token;
    // 用户id
    public String userId;
    // 公共参数
    public LazyHeaders requestParams;
    // 文件原图地址
    public String wallpaperUrl;
    // 文件加密名称
    public String fileEncodeName;

    /**
     * Holds this activity so anonymous listeners and callbacks can pass it as a Context.
     */
    public Activity hostActivity;

    //强制为所有标题栏控件留出顶部空间，以适应沉浸式状态栏
    public RelativeLayout titleBar;
    public ImageButton backButton;

    public ImageView thumbView;
    public ScrollingImageView wallpaperView;
    public ImageView deleteView;
    public Button saveButton;
    public LinearLayout applyLayout;
    public ImageView correctIcon;
    public ProgressBar applyProgress;
    public TextView applyTipText;
    public ProgressBar sourceLoadProgress;

    // 本地缓存文件路径
    public String cachedFilePath;

    // 原图缓存文件后缀
    public final String cacheSuffix = "wpbk";

    /**
     * Created during field initialisation on the main thread, so it runs the worker thread's
     * result messages on the UI thread. On success the apply layout stays disabled, so the
     * wallpaper cannot be applied twice. On failure it is re-enabled so the user can retry.
     * Returning false lets the Handler's own handleMessage also run.
     */
    public Handler handler = new Handler(new Handler.Callback() {
        public boolean handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case applySuccessWhat:
                    ToastUtil.show(hostActivity, "壁纸已应用");
                    applyProgress.setVisibility(View.GONE);
                    applyTipText.setText("壁纸已应用");
                    correctIcon.setVisibility(View.VISIBLE);
                    break;
                case applyFailWhat:
                    ToastUtil.show(hostActivity, "壁纸应用失败");
                    applyProgress.setVisibility(View.GONE);
                    applyTipText.setText("应用壁纸");
                    correctIcon.setVisibility(View.GONE);
                    applyLayout.setEnabled(true);
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Consumes repeated MENU key events from a held key, so only the first press reaches the
        // activity.
        if (event.getRepeatCount() > 0 && event.getKeyCode() == KeyEvent.KEYCODE_MENU) return true;
            return super.dispatchKeyEvent(event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.ralretor.ui.activity.R.layout.activity_cloud_wallpaper);

        // initViews binds views before initData reads or hides them, so this order must be kept.
        hostActivity = this;
        fileUtil = new FileUtil();
        initViews();
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the temporary wallpaper directory under the FileUtil root path whenever the
        // activity is destroyed, as well as on the explicit exit path.
        fileUtil.deleteDir(new StringBuilder().append(fileUtil.getRootPath())
                .append("/txbf/tmp/wallpaper/").toString());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Routes Back through clearTempAndFinish and returns true so the default back handling
        // does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clearTempAndFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 设置监听器
     */
    private void bindListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearTempAndFinish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveWallpaperLocally();
            }
        });

        applyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyWallpaper();
            }
        });

        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores the tap while no cache path exists; otherwise asks for confirmation
                // before any server call.
                if (cachedFilePath == null) {
                    return;
                }
                showDeleteConfirm();
            }
        });

    }

    /**
     * 弹出删除确认
     */
    private void showDeleteConfirm() {

        new ConfirmDialog(hostActivity,
                com.ralretor.ui.activity.R.style.dialog,
                "确认删除壁纸？",
                new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(Dialog dialog) {
                        // Closes the confirm dialog before the delete request starts, so only the
                        // loading dialog is on screen during the request.
                        dialog.dismiss();
                        deleteWallpaper();
                    }
                }).setTitleText("提示")
                .setConfirmText("删除").show();
    }

    /**
     * 应用远程壁纸到本地
     */
    private void applyWallpaper() {

        // Applying needs the downloaded original on disk, so taps before the download finishes do
        // nothing.
        if (cachedFilePath == null) {
            return;
        }

        File f = new File(cachedFilePath);
        if (!f.exists()) {
            return;
        }

        // Disables the button for the duration of the apply, so concurrent applies cannot start;
        // the Handler decides whether it is re-enabled.
        applyLayout.setEnabled(false);
        applyTipText.setText("正在应用...");
        applyProgress.setVisibility(View.VISIBLE);

        // Decoding a full-size image and WallpaperManager.setBitmap are blocking work, so they run
        // off the UI thread and report only through handler messages.
        new Thread(new Runnable() {
            @Override
            public void run() {
                WallpaperManager manager = WallpaperManager.getInstance(getApplicationContext());
                try {
                    Bitmap b = BitmapFactory.decodeFile(cachedFilePath);
                    // decodeFile returns null for an unreadable or undecodable file; this is
                    // reported as a failure rather than passing null to setBitmap.
                    if (b == null) {
                        handler.sendEmptyMessage(applyFailWhat);
                        return;
                    }
                    manager.setBitmap(b);
                    handler.sendEmptyMessage(applySuccessWhat);
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(applyFailWhat);
                }
            }
        }).start();

    }

    /**
     * 转到云端壁纸列表
     */
    private void clearTempAndFinish() {

        //只删除缓存目录
        fileUtil.deleteDir(new StringBuilder().append(fileUtil.getRootPath())
                .append("/txbf/tmp/wallpaper/").toString());

        finish();
    }

    /**
     * 删除壁纸
     */
    private void deleteWallpaper() {

        // The request body takes a list of names; here it holds just this wallpaper's encoded
        // name.
        ArrayList<String> fileEncodeNames = new ArrayList<>();
        fileEncodeNames.add(fileEncodeName);

        // 弹出正在加载框
        LoadingDialog.getInstance().showWithMessage(hostActivity, "正在删除壁纸...", true);

        String param = RequestBuilder.buildPicsRequest(fileEncodeNames);
        String url = ApiUrls.deleteWallpaperUrl();

        HttpHelper.postJson(hostActivity, url, param, new HttpCallback() {

            @Override
            public void onFinish() {

                // Skips dismissing the dialog once the activity is finishing, which is why the
                // success path dismisses it itself before calling finish.
                if (isFinishing()) return;

                // 隐藏加载框
                LoadingDialog.getInstance().dismiss();

            }

            @Override
            public void onSuccess(String result) {

                // A null result does nothing, and the loading dialog is then dismissed in
                // onFinish.
                if (isFinishing()) return;

                if (result == null) {
                    return;
                }
                KeyValue v = ResponseParser.parseWallpaperCodeResult(result);
                // An index of 0 is treated as success. The result intent returns file_encode_name
                // with RESULT_OK so the caller can identify which wallpaper was removed.
                if (v.getIndex().intValue() == 0) {
                    ToastUtil.show(hostActivity, "已删除");
                    Intent intent = new Intent();
                    intent.putExtra("file_encode_name", fileEncodeName);
                    setResult(RESULT_OK, intent);

                    // Dismissed here because finish() makes isFinishing true, and onFinish would
                    // then return before dismissing.
                    LoadingDialog.getInstance().dismiss();
                    finish();
                } else {
                    // Any other code shows the parsed message value; the activity stays open and
                    // onFinish hides the loading dialog.
                    ToastUtil.show(hostActivity, v.getValue() + "");
                }
            }

            @Override
            public void onFailure(String errorInfo) {

                if (isFinishing()) return;

                // Shows the error text; the loading dialog is still hidden in onFinish.
                ToastUtil.show(hostActivity, errorInfo);

            }

        });

    }

    /**
     * 下载原图并显示
     */
    private void downloadOriginalImage() {

        // 添加 userId/token 请求头
        AsyncHttpClient httpClient = new AsyncHttpClient();
        // Sends the same userId/token pair that initData gives Glide for the thumbnail request.
        httpClient.addHeader("userId", userId);
        httpClient.addHeader("token", token);

        // The response body is written straight to the cache path, so later apply and save actions
        // and future launches find the file there.
        final File targetFile = new File(cachedFilePath);

        httpClient.get(wallpaperUrl, new FileAsyncHttpResponseHandler(targetFile) {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                // Deletes the partial file so a later launch does not see it in initData's exists
                // check and treat a truncated download as a cached original.
                targetFile.delete();
                ToastUtil.show(hostActivity, "原图下载失败");
                sourceLoadProgress.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int i, Header[] headers, File file) {
                // Only status 200 swaps the thumbnail for the scrolling original and reveals the
                // apply and save controls. Any other success status leaves the thumbnail showing.
                // The load progress is hidden in both cases.
                if (i == 200) {
                    wallpaperView.setImageFile(cachedFilePath);
                    wallpaperView.startScrolling();
                    wallpaperView.setVisibility(View.VISIBLE);
                    applyLayout.setVisibility(View.VISIBLE);
                    saveButton.setVisibility(View.VISIBLE);
                    thumbView.setVisibility(View.GONE);
                    applyProgress.setVisibility(View.GONE);
                }
                sourceLoadProgress.setVisibility(View.GONE);
            }
        });

    }

    /**
     * 绑定控件
     */
    private void bindViews() {
        thumbView = (ImageView) findViewById(com.ralretor.ui.activity.R.id.iv_thumb);
        wallpaperView = (ScrollingImageView) findViewById(com.ralretor.ui.activity.R.id.iv_wallpager);
        saveButton = (Button) findViewById(com.ralretor.ui.activity.R.id.btn_save_local);
        applyLayout = (LinearLayout) findViewById(com.ralretor.ui.activity.R.id.ll_apply);
        applyProgress = (ProgressBar) findViewById(com.ralretor.ui.activity.R.id.pb_load_apply);
        correctIcon = (ImageView) findViewById(com.ralretor.ui.activity.R.id.iv_correct);
        applyTipText = (TextView) findViewById(com.ralretor.ui.activity.R.id.tv_apply_tip);
        backButton = (ImageButton) findViewById(com.ralretor.ui.activity.R.id.ib_back);
        deleteView = (ImageView) findViewById(com.ralretor.ui.activity.R.id.iv_del);
        sourceLoadProgress = (ProgressBar) findViewById(com.ralretor.ui.activity.R.id.pb_src_pic_load);
        titleBar = (RelativeLayout) findViewById(com.ralretor.ui.activity.R.id.rl_title_bar);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The token is the stored user sk passed through SignUtil.encode. It and the userId are
        // sent as headers on both the thumbnail and original requests.
        token = SignUtil.encode(AppCachePrefs.getUserSk());
        userId = AppCachePrefs.getUserId();
        requestParams = new LazyHeaders.Builder()
                .addHeader("userId", userId)
                .addHeader("token", token)
                .build();

        //接收原图地址，和缩略图地址
        wallpaperUrl = getIntent().getStringExtra("url");
        String thumbUrl = getIntent().getStringExtra("thumb_url");

        fileEncodeName = getIntent().getStringExtra("file_encode_name");

        String localCachePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/txbf/tmp/cache/wallpaper/";

        // Appends the suffix with no separator, e.g. encoded name "abc" gives
        // ".../txbf/tmp/cache/wallpaper/abcwpbk".
        cachedFilePath = localCachePath + fileEncodeName + cacheSuffix;

        //如果原图已经下载完成，不再下载缩略图，直接显示原图
        File cache = new File(cachedFilePath);
        // A cached original skips both the thumbnail load and the download, and the full view and
        // its controls are shown at once.
        if (cache.exists()) {
            wallpaperView.setImageFile(cachedFilePath);
            wallpaperView.startScrolling();
            wallpaperView.setVisibility(View.VISIBLE);
            applyLayout.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
            thumbView.setVisibility(View.GONE);
            applyProgress.setVisibility(View.GONE);

            return;
        }

        // Stays visible until the original download either succeeds or fails.
        sourceLoadProgress.setVisibility(View.VISIBLE);

        //下载缩略图，缩略图下载完成后下载原图
        ImageLoader.with(hostActivity)
                .load(new GlideUrl(thumbUrl, requestParams))
                .listener(new RequestListener<Drawable>() {

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                     DataSource dataSource, boolean isFirstResource) {
                        // The original is requested once the thumbnail is ready. Returning false
                        // lets Glide still place the drawable into thumbView.
                        downloadOriginalImage();
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                     boolean isFirstResource) {
                        // A failed thumbnail still triggers the original download, so a missing
                        // preview does not block the full image.
                        downloadOriginalImage();
                        return false;
                    }
                }).into(thumbView);

    }

    /**
     * 初始化操作
     */
    private void initViews() {
        // Fields must be bound before bindListeners attaches click handlers to them.
        bindViews();
        bindListeners();
        ScreenUtils.init(hostActivity);
        // The apply and save controls stay hidden until an original is displayed, either from
        // cache or after download.
        applyLayout.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);

        //强制为所有标题栏控件留出顶部空间，以适应沉浸式状态栏
        RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) titleBar.getLayoutParams();
        // A transparent status bar lets content draw beneath it, so the title bar's top margin is
        // set to the status bar height to push it below.
        ImmersionBar.with(hostActivity).transparentStatusBar().init();
        lps.topMargin = ImmersionBar.getStatusBarHeight(this);
        titleBar.setLayoutParams(lps);
    }

    /**
     * 保存原图到本地通讯备份/壁纸目录
     */
    private void saveWallpaperLocally() {

        //检查sdcard卡是否可用
        if (!ScreenUtils.isSdCardAvailable()) {
            // Stops with a tip when external storage is unavailable, before any directory is
            // created or file copied.
            ToastUtil.showRes(hostActivity, com.ralretor.ui.activity.R.string.check_sd_tip);
            return;
        }

        //复制
        File source = new File(cachedFilePath);
        String dirPath = fileUtil.getRootPath() + "通讯备份" + File.separator + "壁纸";
        fileUtil.makeDir(dirPath);
        // Strips the cache suffix to recover the encoded name, e.g. "abcwpbk" becomes "abc".
        // String.replace removes every occurrence, not only the trailing one.
        String name = source.getName().replace(cacheSuffix, "");
        String targetPath = dirPath + File.separator + name;
        File target = new File(targetPath);
        fileUtil.copyFile(source, target);
        //提示
        String temp = getResources().getText(com.ralretor.ui.activity.R.string.save_suc).toString();
        // The toast shows the saved-success text followed by the target directory, so the user can
        // find the copy.
        ToastUtil.show(hostActivity, temp + "，目录：" + dirPath);
    }
}
