/*
 * Shows the app's list of cloud pictures in a full-screen pager where the user can page through
 * them, save the current one to a folder on external storage, or delete it on the server. onCreate
 * binds views and listeners first, then initData reads the start position and the picture list,
 * builds the auth headers for downloads and attaches the pager adapter. The index field is the
 * shared state: page selection updates it, and the save, delete and info methods all act on the
 * picture at that position. DownloadTask fetches the file with Glide, moves it into the folder and
 * records its encode name, which finishWithResult hands back to the caller. A successful delete
 * sets its own result and closes the activity.
 */
package com.ralretor.backup.ui.activity.cloud.pic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import api.ApiUrls;

import app.cache.AppCachePrefs;
import app.crypto.SignUtil;
import app.dialog.LoadingDialog;
import app.download.DownloadManager;
import app.model2.TimedRecord;
import app.parse.HttpHelper;
import app.parse.RequestBuilder;
import app.parse.ResponseParser;

import com.ralretor.CustomApp;
import com.ralretor.ui.activity.R;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import gallery.CloudPicItem;
import gallery.CloudPicPagerAdapter;

import callback.HttpCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import json.ResponseBuilder;

import permission.PermissionHelper;

import toast.ToastUtil;

import com.bumptech.glide.Glide;

import dialog.ConfirmDialog;

import app.util.FileSizeUtil;
import app.util.FileUtil;
import app.util.PermissionUtil;
import app.util.ViewAnimUtil;

public class CloudPicDetailActivity extends Activity {
    public CloudPicDetailActivity activity;
    public ViewPager viewPager;
    public RelativeLayout topBar;
    public ImageButton backButton;
    public TextView titleView;
    public RelativeLayout bottomBar;
    public Button scanButton;
    public TextView fileSizeView;
    public ImageView deleteView;
    /**
     * Position of the picture on screen. It starts from the "index" extra (default 0) and changes
     * in onPageSelected.
     */
    public int index;
    public String albumName;

    public CloudPicPagerAdapter adapter;
    /**
     * Items are changed in place (loading, local and path) and the pager redraws them after
     * adapter.notifyDataSetChanged.
     */
    public ArrayList<CloudPicItem> pictures;
    /**
     * Headers userId and token, added to every download URL built in DownloadTask.
     */
    public LazyHeaders params;

    /**
     * Encode names of pictures saved during this visit. finishWithResult returns them to the
     * caller.
     */
    public ArrayList<String> fileEncodeNames;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_pic_detail);
        this.activity = this;
        // Created before any DownloadTask can run, so onPostExecute can always add to it.
        this.fileEncodeNames = new ArrayList<>();

        // initAll must run first, because initData uses the views that bindViews looks up.
        initAll();
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Repeated menu key events from a held key are consumed here. The first press still goes
        // through.
        if (event.getRepeatCount() > 0 && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Sets the result before super handles the back key, so the caller receives the saved
        // names.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void toggleBars() {
        // The top bar's visibility decides the direction for both bars, so they always hide or
        // show together, each with an 80 ms animation.
        if (topBar.getVisibility() == View.VISIBLE) {
            topBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            ViewAnimUtil.animateVisibility(topBar, 1, 80L);
            ViewAnimUtil.animateVisibility(bottomBar, 1, 80L);
        } else {
            topBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            ViewAnimUtil.animateVisibility(topBar, 0, 80L);
            ViewAnimUtil.animateVisibility(bottomBar, 0, 80L);
        }
    }



    /**
     * Canonical paths resolve ".." and symlinks. The trailing separator stops a sibling such as
     * "photos2" from matching "photos". Example: dir /s/p and file /s/p/../q.jpg resolve to /s/p/
     * and /s/q.jpg, so the check returns false. An IOException also returns false, so callers
     * abort.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void finishWithResult() {
        // A result is set only when at least one picture was saved. Otherwise any result set
        // earlier stays in place.
        if (this.fileEncodeNames != null && this.fileEncodeNames.size() > 0) {
            Intent intent = new Intent();
            intent.putStringArrayListExtra("file_encode_name_list", this.fileEncodeNames);
            setResult(100003, intent);
        }
        finish();
    }

    private void deletePicture() {
        // The value from getPreviewUrl is the encode name the server uses to identify the picture.
        // It is sent as a one-item list.
        String encodeName = pictures.get(index).getPreviewUrl();

        final ArrayList<String> names = new ArrayList<>();
        names.add(encodeName);

        // The dialog is dismissed in onFinish, and again in onSuccess before the activity
        // finishes.
        LoadingDialog.getInstance().showWithMessage(activity, "正在删除照片...", true);

        String json = RequestBuilder.buildPicRequest(names);
        String url = ApiUrls.getDeleteUrl();

        HttpHelper.postJson(this, url, json, new HttpCallback() {
            @Override
            public void onFinish() {
                // Callbacks can arrive after the activity has begun finishing, so each callback
                // skips UI work in that case.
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
                TimedRecord record = ResponseParser.parsePicLenResult(response);
                // A code of 0 means the delete succeeded. The result then carries the deleted
                // encode name so the caller can drop it.
                if (record.getCode() == 0) {
                    // 返回结果
                    Intent data = new Intent();
                    data.putExtra("file_encode_name", (pictures.get(index)).getPreviewUrl());
                    setResult(RESULT_OK, data);

                    // The server's timestamp is stored app-wide as the end time.
                    CustomApp.getInstance().setEndTime(record.getTimestamp());
                    ToastUtil.show(activity, "已删除");
                    // A timestamp of 0 clears the whole cached picture list. Otherwise only the
                    // deleted names are passed to ResponseBuilder.removeItemsAndNotify.
                    if (record.getTimestamp() == 0) {
                        //由于时间是0，所以清空cache
                        AppCachePrefs.clearCloudPicListCacheData();
                    } else {
                        ResponseBuilder.removeItemsAndNotify(names);
                    }
                    LoadingDialog.getInstance().dismiss();
                    finish();
                } else {
                    // On a nonzero code, only the server message is shown and the activity stays
                    // open.
                    ToastUtil.show(activity, "" + record.getMessage());
                }
            }

            @Override
            public void onFailure(String message) {
                if (isFinishing()) {
                    return;
                }
                ToastUtil.show(activity, message);
            }
        });
    }

    private CloudPicItem findPictureByName(String imageName) {
        // A linear scan that returns the first item whose title matches exactly, or null if none
        // does.
        for (int i = 0; i < pictures.size(); i++) {
            if (pictures.get(i).getTitle().equals(imageName)) {
                return pictures.get(i);
            }
        }
        return null;
    }

    private void bindViews() {
        viewPager = (ViewPager) findViewById(R.id.vp);
        topBar = (RelativeLayout) findViewById(R.id.rl_top_bar);
        backButton = (ImageButton) findViewById(R.id.ib_back);
        titleView = (TextView) findViewById(R.id.tv_title);
        bottomBar = (RelativeLayout) findViewById(R.id.rl_bottom_bar);
        deleteView = (ImageView) findViewById(R.id.iv_del);
        scanButton = (Button) findViewById(R.id.btn_scan_src);
        fileSizeView = (TextView) findViewById(R.id.tv_file_size);
    }

    private void initData() {
        String userSk;
        String userId;
        // The token header is the stored user secret passed through SignUtil.sign, not the raw
        // value.
        userSk = SignUtil.sign(AppCachePrefs.getUserSk());
        userId = AppCachePrefs.getUserId();
        params = new LazyHeaders.Builder()
                .addHeader("userId", userId)
                .addHeader("token", userSk).build();

        Intent data = getIntent();
        index = data.getIntExtra("index", 0);
        if (data.hasExtra("album_name")) {
            albumName = data.getStringExtra("album_name");
        }
        pictures = CustomApp.getInstance().getDataGroups();
        // With a null or empty list, no adapter or page listener is attached. The delete and save
        // buttons then return at their own emptiness checks.
        if (pictures == null) {
            return;
        }
        if (pictures.size() == 0) {
            return;
        }
        adapter = new CloudPicPagerAdapter(activity, pictures);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(index);

        // refreshPictureInfo reads the index field, which already holds the start position, so the
        // title matches the first page shown.
        refreshPictureInfo();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // The info and the save button update only when scrolling settles. By then
                // onPageSelected has already set index.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    Log.d("viewlog", "onPageScrollStateChanged");
                    refreshPictureInfo();
                    updateScanButton(index);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                index = position;
            }
        });
    }

    private void initAll() {
        bindViews();
        bindListeners();

        CustomApp.getInstance().getSdkVersion();
    }

    // 图片是否已经加载到了本地
    private void updateScanButton(int index) {
        // The save button is hidden once the picture is on local storage, so a saved picture
        // cannot be saved again from here.
        if ((pictures.get(index)).isLocal()) {
            scanButton.setVisibility(View.GONE);
        } else {
            scanButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 查看大图
     */
    private void loadOrDownload() {
        if (pictures == null || pictures.isEmpty()) {
            return;
        }
        // On API 23 and above, a missing storage permission triggers a request (code 10002) and
        // the method returns without saving.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!PermissionHelper.hasPermission(this, PermissionUtil.STORAGE_PERMISSIONS)) {
                PermissionHelper.requestPermission(this, "该功能正常运行需要获取存储卡读写权限",
                        10002, PermissionUtil.STORAGE_PERMISSIONS);
                return;
            }
        }
        // The getThumbUrl value serves as the local file name, getPreviewUrl as the encode name,
        // and getTitle (below) as the download URL.
        String fileName = (pictures.get(index)).getThumbUrl();
        String encodeName = (pictures.get(index)).getPreviewUrl();
        File picDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "通讯备份" + File.separator + "照片");
        File dest = new File(picDir, fileName);
        // A name that resolves outside the folder, for example one containing "..", stops the
        // method silently.
        if (!isInsideDir(picDir, dest)) {
            return;
        }
        // A file already on disk is marked local without any network request.
        if (dest.exists()) {
            (pictures.get(index)).setLocalPath(dest.getAbsolutePath());
            (pictures.get(index)).setLoading(false);
            (pictures.get(index)).setLocal(true);
            adapter.notifyDataSetChanged();

            updateScanButton(index);
        } else {
            (pictures.get(index)).setLoading(true);
            (pictures.get(index)).setLocal(false);
            adapter.notifyDataSetChanged();

            // 开始后台读取
            String url = (pictures.get(index)).getTitle();
            new DownloadTask(this, index, fileName, encodeName).execute(url);
        }
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadOrDownload();
            }
        });
    }

    private void refreshPictureInfo() {
        // The getThumbUrl value is shown as the title. The getDateAdded value is formatted as a
        // size only when positive; otherwise the previous size text stays.
        String img_name = (pictures.get(index)).getThumbUrl();
        long file_size = (pictures.get(index)).getDateAdded();
        titleView.setText(img_name);
        if (file_size > 0) {
            fileSizeView.setText("原图：" + FileSizeUtil.formatSize(file_size));
        }
    }

    // 确认删除图片
    private void confirmDelete() {
        if (pictures == null || pictures.isEmpty()) {
            return;
        }
        String imageUrl = (pictures.get(index)).getTitle();
        // A picture that DownloadManager is still downloading (keyed by its title URL) cannot be
        // deleted until that download finishes.
        boolean isDownloading = DownloadManager.getInstance().containsTask(imageUrl);
        if (isDownloading) {
            ToastUtil.show(activity, "文件下载中，请下载完成后删除");
            return;
        }
        ConfirmDialog dialog = new ConfirmDialog(activity, R.style.dialog, "确认删除照片？",
                new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(Dialog dialog) {
                        dialog.dismiss();
                        deletePicture();
                    }
                });
        // Nothing is deleted unless the user confirms. onConfirm closes the dialog, then starts
        // the request.
        dialog.setTitle("提示").setConfirmText("删除").show();
    }

    /**
     * 异步下载图片
     */
    public class DownloadTask extends AsyncTask<String, Void, File> {
        public final Context context;
        /**
         * Pager position fixed when the task was created. All updates in onPostExecute use it, not
         * the current index.
         */
        public int position;
        public String fileName;
        public String encodeName;

        public DownloadTask(Context context, int position, String fileName, String encodeName) {
            this.context = context;
            this.position = position;
            this.fileName = fileName;
            this.encodeName = encodeName;
        }

        @Override
        public File doInBackground(String... args) {
            // The GlideUrl carries the auth headers. Passing Integer.MIN_VALUE for both sizes asks
            // Glide for the original size. get() blocks, which is allowed here on the background
            // thread. Any exception becomes a null result.
            String url = args[0];
            try {
                return Glide
                        .with(context)
                        .download(new GlideUrl(url, params))
                        .submit(Integer.MIN_VALUE, Integer.MIN_VALUE)
                        .get();
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public void onPostExecute(File result) {
            // A failed download resets the item's flags so the save button can be tapped again.
            // This happens even if the activity is finishing.
            if (result == null) {
                (pictures.get(position)).setLoading(false);
                (pictures.get(position)).setLocal(false);
                adapter.notifyDataSetChanged();
                return;
            }
            if (isFinishing()) {
                return;
            }
            final File src = result;

            // 找到要移到的位置
            String picDir = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + "通讯备份" + File.separator + "照片";
            // Same folder and file name as loadOrDownload, so a later tap finds this file and
            // skips the download.
            String toDir = picDir + File.separator + fileName;
            if (!isInsideDir(new File(picDir), new File(toDir))) {
                (pictures.get(position)).setLoading(false);
                (pictures.get(position)).setLocal(false);
                adapter.notifyDataSetChanged();
                return;
            }
            // The item is marked local only when the move succeeded. Only a successful move
            // adds its encode name to the list returned by finishWithResult.
            boolean move_result = new FileUtil().moveFile(src, new File(toDir));
            if (!move_result) {
                (pictures.get(position)).setLoading(false);
                (pictures.get(position)).setLocal(false);
                adapter.notifyDataSetChanged();
                // The save button stays visible, so the user can retry after a failed move.
                updateScanButton(position);
                return;
            }

            (pictures.get(position)).setLocalPath(toDir);
            (pictures.get(position)).setLoading(false);
            (pictures.get(position)).setLocal(true);
            adapter.notifyDataSetChanged();

            updateScanButton(position);

            if (move_result) {
                ToastUtil.show(activity, "已保存至：" + toDir);

                // Only successful moves reach here. Files found already on disk in loadOrDownload
                // are not added.
                fileEncodeNames.add(encodeName);
            }
        }
    }
}
