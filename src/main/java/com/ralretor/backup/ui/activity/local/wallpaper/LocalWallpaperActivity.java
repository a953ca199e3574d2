/*
 * Shows the device's current system wallpaper in a scrolling image view and lets the user either
 * save it as a JPEG in a folder on external storage or upload it to a cloud server. onCreate binds
 * the views, wires the listeners and sets up a full-screen layout, then reads the wallpaper into
 * the shared drawable field that both the save and upload paths depend on. An upload writes the
 * drawable to a temporary file, makes a compressed copy, then posts both files with the user's
 * credentials and a signature. The progress bar, the tip text and the upload row's enabled state
 * together track the sync state. Leaving through the back button or the back key deletes the
 * temporary folder before finishing.
 */
package com.ralretor.backup.ui.activity.local.wallpaper;

import app.dialog.LoadingDialog;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.cache.AppCachePrefs;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.cloud.login.LoginActivity;
import com.ralretor.backup.ui.view.ScrollingImageView;
import com.ralretor.ui.activity.R;
import com.zxy.tiny.Tiny;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import toast.ToastUtil;

import app.util.ScreenUtils;
import app.util.FileUtil;
import app.util.IconEncoder;
import app.util.DateFormatter;

import vb.g_2;

import session.UserSession;

import snackbar.SnackbarHelper;

import com.gyf.immersionbar.ImmersionBar;

import app.crypto.SignUtil;

import app.model6.KeyValue;

import app.parse.ResponseParser;

import api.ApiUrls;

public class LocalWallpaperActivity extends Activity {

    /**
     * Same object as this, kept so the anonymous listeners and HTTP callbacks can pass the
     * activity as a context.
     */
    public Activity activity;
    public ImageButton ibBack;
    public RelativeLayout rlTitle;
    public ScrollingImageView ivWallpaper;
    /**
     * Holds the wallpaper read in loadWallpaper, or null if it could not be read; saving and
     * creating the upload file both return early on null.
     */
    public Drawable drawable;
    public Button btnSaveLocal;
    public LinearLayout llAsyncToServer;
    public ProgressBar pbLoad;
    public ImageView ivCorrect;
    public TextView tvTip;
    public FileUtil storage;

    //登录
    public final int requestCode = 10001;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_wallpaper);
        activity = this;
        storage = new FileUtil();
        // Must run before loadWallpaper, which uses the views that bindWidget looks up.
        init();
        loadWallpaper();
    }

    private void init(){
        bindWidget();
        setListener();
        initUI();
    }

    //绑定控件
    private void bindWidget(){
        ivWallpaper = (ScrollingImageView) this.findViewById(R.id.iv_wallpager);
        btnSaveLocal = (Button) this.findViewById(R.id.btn_save_local);
        llAsyncToServer = (LinearLayout) this.findViewById(R.id.ll_async_to_server);
        pbLoad = (ProgressBar) this.findViewById(R.id.pb_load);
        ivCorrect = (ImageView) this.findViewById(R.id.iv_correct);
        tvTip = (TextView) this.findViewById(R.id.tv_tip);
        ibBack = (ImageButton) this.findViewById(R.id.ib_back);
        rlTitle = (RelativeLayout) this.findViewById(R.id.rl_title_bar);
    }

    //设置监听
    private void setListener(){
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearTempAndFinish();
            }
        });
        btnSaveLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveWallpaperLocally();
            }
        });
        llAsyncToServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap goes to login when signed out; otherwise a visible progress bar means a
                // sync is running, and the success tip text means this wallpaper was already
                // uploaded, so only the remaining case starts an upload.
                if(!UserSession.getInstance().isLoggedIn()){
                    Intent intentLogin = new Intent(activity, LoginActivity.class);
                    startActivityForResult(intentLogin, requestCode);
                }
                else{
                    if(pbLoad.getVisibility() == View.VISIBLE){
                        ToastUtil.showToast(activity, R.string.syncing);
                    }
                    else {
                        if(tvTip.getText().toString().equals(getResources().getText(R.string.asynced_to_cloud_server).toString())){
                            ToastUtil.showToast(activity, R.string.asynced_to_cloud_server);
                        }
                        else {
                            compressAndUpload();
                        }
                    }
                }

            }
        });
    }

    //初始化界面
    private void initUI(){
        ScreenUtils.setFullScreen(activity);
        // The upload row stays disabled and the progress bar visible until loadWallpaper succeeds
        // and turns them around.
        llAsyncToServer.setEnabled(false);
        pbLoad.setVisibility(View.VISIBLE);
        ivCorrect.setVisibility(View.GONE);
        tvTip.setVisibility(View.GONE);
        // With a transparent status bar the content reaches the top of the screen, so the title
        // bar gets a top margin equal to the status bar height; for example, a 24 px status bar
        // gives a 24 px margin.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rlTitle.getLayoutParams();
        ImmersionBar.with(activity).transparentStatusBar().init();
        int statusBarH = ImmersionBar.getStatusBarHeight(this);
        lp.topMargin = statusBarH;
        rlTitle.setLayoutParams(lp);
    }

    //加载壁纸
    private void loadWallpaper(){
        // Any exception from reading the wallpaper is handled the same way as a missing one, by
        // leaving drawable null.
        try {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
            drawable = wallpaperManager.getDrawable();
        }catch(Exception e){
            e.printStackTrace();
            drawable = null;
        }

        //壁纸
        if(drawable == null){
            ToastUtil.showToast(activity, R.string.wallpaper_read_fail);
            llAsyncToServer.setVisibility(View.GONE);
            btnSaveLocal.setVisibility(View.GONE);
        }
        else{
            ivWallpaper.setImageDrawable(drawable);
            ivWallpaper.startScrolling();
            pbLoad.setVisibility(View.GONE);
            ivCorrect.setVisibility(View.GONE);
            tvTip.setVisibility(View.VISIBLE);
            tvTip.setText(R.string.upload_to_cloud);
            llAsyncToServer.setEnabled(true);
        }
    }

    //保存到本地
    private void saveWallpaperLocally(){
        if(drawable == null){
            ToastUtil.showToast(activity, R.string.wallpaper_read_fail);
            return;
        }

        if(!ScreenUtils.isSdCardMounted()){
            ToastUtil.showToast(activity, R.string.check_sd_tip);
            return;
        }

        // The timestamp in the name keeps repeated saves from overwriting each other, as long as
        // the timestamp differs between saves.
        String timeStamp = DateFormatter.getTimeStamp();
        String fileName = "wallpaper" + timeStamp + ".jpg";
        // This is the lasting save folder; the upload path uses a separate temporary folder that
        // clearTempAndFinish deletes.
        String fileRoot = storage.getRootPath() + "通讯备份" + File.separator + "壁纸";
        storage.makeDir(fileRoot);
        Bitmap bitmap = IconEncoder.drawableToBitmap(drawable);
        if(bitmap == null){
            ToastUtil.showToast(activity, R.string.wallpaper_read_fail);
            return;
        }

        String filePath = fileRoot + File.separator + fileName;
        File file = new File(filePath);
        try{
            IconEncoder.saveBitmap(bitmap, file);
            String saveSuc = getResources().getText(R.string.save_suc).toString();
            ToastUtil.showToast(activity, saveSuc + "，目录："+ fileRoot);
        }
        catch (IOException e){
            e.printStackTrace();
            ToastUtil.showToast(activity, R.string.save_fail);
        }
    }

    /**
     * Does the same drawable-to-JPEG conversion as saveWallpaperLocally but shows no messages. It
     * writes into the temporary folder and returns null on a missing drawable, unmounted storage,
     * a failed conversion or a write error, so the caller shows one failure toast for all of
     * these.
     */
    private File createWallpaperFile(){
        if(drawable == null){
            return null;
        }

        if(!ScreenUtils.isSdCardMounted()){
            return null;
        }

        String timeStamp = DateFormatter.getTimeStamp();
        String fileName = "wallpaper" + timeStamp + ".jpg";
        String fileRoot = storage.getRootPath() + "/txbf/tmp/wallpaper/";
        storage.makeDir(fileRoot);
        Bitmap bitmap = IconEncoder.drawableToBitmap(drawable);
        if(bitmap == null){
            return null;
        }

        // fileRoot already ends in a slash, so the name is appended directly.
        String filePath = fileRoot + fileName;
        File file = new File(filePath);
        try{
            IconEncoder.saveBitmap(bitmap, file);
        }
        catch (IOException e){
            e.printStackTrace();
            return null;
        }
        return file;
    }

    //将压缩图和原图上传服务器
    private void compressAndUpload() {
        final File wallpaperFile = createWallpaperFile();
        if(wallpaperFile == null) {
            ToastUtil.showToast(activity, R.string.upload_fail);
            return;
        }
        String fileName = wallpaperFile.getName();
        final String orgFile= wallpaperFile.getAbsolutePath();
        Tiny.c_2 options = new Tiny.c_2();
        // The compressed output goes in the same temporary folder, named after the original plus
        // ".jpg". For wallpaper123.jpg that is wallpaper123.jpg.jpg, so the original file is kept
        // alongside it.
        String path = storage.getRootPath() + "/txbf/tmp/wallpaper/" + "";
        final String outFile = path + fileName + ".jpg";
        options.h = outFile;
        options.e = 40;
        // The upload starts only from this callback on success, and it opens the precomputed
        // outFile path rather than the callback's outfile argument.
        Tiny.getInstance().source(orgFile).b().v(options).o(new g_2() {
            @Override
            public void e(boolean isSuccess, java.lang.String outfile, java.lang.Throwable t) {
                if(isSuccess) {
                    File compressFile = new File(outFile);
                    uploadToServer(wallpaperFile, compressFile);
                }
                else{
                    ToastUtil.showToast(activity, R.string.upload_fail);
                }
            }
        });

    }

    // 异步上传
    private void uploadToServer(final File wallpaperFile, File compressFile) {
        // Disabling the row and showing the progress bar before the request makes the click
        // listener report "syncing" instead of starting a second upload.
        llAsyncToServer.setEnabled(false);
        LoadingDialog.getInstance().showById(activity, R.string.syncing, true);
        pbLoad.setVisibility(View.VISIBLE);
        tvTip.setText(R.string.syncing);
        // The drawable's intrinsic size is sent as the wallpaper dimensions; Android reports -1
        // for drawables that have no intrinsic size.
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        RequestParams params = new RequestParams();
        params.add("userId", AppCachePrefs.getUserId());
        params.add("sk", AppCachePrefs.getUserSk());
        params.add("width", "" + width);
        params.add("height", "" + height);
        try {
            // The token is computed from the user's sk, which is also sent as its own field.
            String sign = SignUtil.sign(AppCachePrefs.getUserSk());
            params.add("token", sign);
            // RequestParams.put with a File throws FileNotFoundException if the file is missing,
            // which is what the surrounding try catches.
            params.put("srcFile", wallpaperFile);
            params.put("compressFile", compressFile);
            AsyncHttpClient client = new AsyncHttpClient();
            // The timeout is given in milliseconds, so this is 30 seconds.
            client.setTimeout(30 * 1000);

            String url = ApiUrls.getWallpaperUploadUrl();

            client.post(activity, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int code, Header[] headers, byte[] response) {
                String wallpaperResp = null;
                try {
                    wallpaperResp = new String(response, "UTF-8");
                } catch(UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if(wallpaperResp == null) {
                    return;
                }
                // The parsed result carries the server's return code as its index and a message as
                // its value; only code 0 counts as success.
                KeyValue result = ResponseParser.parseWallpaperResult(wallpaperResp);
                int returnCode = result.getIndex();
                String msg = result.getValue();
                // On success the row is not re-enabled, the checkmark and success text stay
                // visible, and the app-wide wallpaper count goes up by one.
                if(returnCode == 0) {
                    ivCorrect.setVisibility(View.VISIBLE);
                    pbLoad.setVisibility(View.GONE);
                    tvTip.setText(R.string.asynced_to_cloud_server);
                    tvTip.setVisibility(View.VISIBLE);
                    String uploadSuc = getResources().getString(R.string.asynced_to_cloud_server);
                    SnackbarHelper.showSnackbar(activity, ibBack, uploadSuc);
                    int wallpaperCount = CustomApp.getInstance().getWallpaperCount();
                    CustomApp.getInstance().setWallpaperCount(wallpaperCount + 1);
                }
                else {
                    // A server-side rejection shows the server's message and puts the screen back
                    // in its ready-to-upload state.
                    ToastUtil.showToast(activity, msg);
                    ivCorrect.setVisibility(View.GONE);
                    pbLoad.setVisibility(View.GONE);
                    tvTip.setText(R.string.upload_to_cloud);
                    tvTip.setVisibility(View.VISIBLE);
                    llAsyncToServer.setEnabled(true);
                }
            }
            @Override
            public void onFailure(int code, Header[] headers,
                    byte[] arg2, Throwable arg3) {
                // A transport failure resets the screen the same way but shows a generic failure
                // toast.
                ToastUtil.showToast(activity, R.string.upload_fail);
                llAsyncToServer.setEnabled(true);
                pbLoad.setVisibility(View.GONE);
                ivCorrect.setVisibility(View.GONE);
                tvTip.setVisibility(View.VISIBLE);
                tvTip.setText(R.string.upload_to_cloud);
            }
            @Override
            public void onFinish() {
                super.onFinish();
                LoadingDialog.getInstance().dismiss();
            }

            @Override
            public void onProgress(long current, long total) {
                super.onProgress(current, total);
                // Converts bytes sent into a whole percentage for the dialog; for example, 512000
                // of 2048000 gives 25.0, which the cast truncates to 25.
                double tmp = 1.0 * current / total * 100;
                int progress = (int)tmp;
                LoadingDialog.getInstance().setMessage("" + progress + "%");
            }
            });
        } catch(FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode1, int resultCode, Intent data) {
        super.onActivityResult(requestCode1, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key takes the same path as the title-bar back button, so the temporary
        // files are removed either way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clearTempAndFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only repeated MENU events, such as those from holding the key down, are consumed; a
        // single press and all other keys are dispatched normally.
        if (event.getRepeatCount() > 0) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    //清空临时文件夹并销毁
    private void clearTempAndFinish(){
        // Removes the temporary folder holding the upload copy and its compressed version;
        // wallpapers saved locally live in a different folder and are left alone.
        storage.deleteDir(storage.getRootPath() + "/txbf/tmp/wallpaper/");
        finish();
    }

}
