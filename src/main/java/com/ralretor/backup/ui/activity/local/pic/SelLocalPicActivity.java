/*
 * Shows the photos of one album in a three-column grid and lets the user select them. The selected
 * photos that are not yet backed up are sent to the upload screen. loadPhotos builds PhotoItem
 * entries from the path list passed in the intent and marks an item as backed up when its size
 * matches any cloud file. It then binds the adapter and creates thumbnails on a background thread.
 * updateSelectionUi recounts the selection from the adapter and shows or hides the selection and
 * batch panels. While the batch panel is visible, Back and swipe-back clear the selection instead
 * of leaving; a successful upload returns RESULT_OK to the caller.
 */
package com.ralretor.backup.ui.activity.local.pic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.activity.cloud.acc.CloudSettingActivity;
import com.ralretor.backup.ui.activity.upload.FileUploadActivity;
import app.dialog.TipDialog;
import com.ralretor.ui.activity.R;

import util.CacheUtil;

import cloud.CloudFileInfo;

import photo.PhotoItem;

import session.UserSession;

import adapter.PhotoAdapter;

import decoration.GridSpacingDecoration;

import dialog.ConfirmDialog;

import toast.ToastUtil;

import file.FileHelper;
import app.util.FileSizeUtil;

import app.image.ImageLoader;

import listener.ImageCallback;

import java.io.File;
import java.util.ArrayList;

/**
 * 功能：选择本地照片页面
 */
public class SelLocalPicActivity extends BaseGestureActivity {

    // 返回按钮
    private ImageButton backButton;

    // 照片列表
    private RecyclerView photoRecyclerView;

    // 空状态图片
    private ImageView emptyImage;

    // 空状态文字
    private TextView emptyText;

    // activity实例
    private SelLocalPicActivity activity;

    // 选择相册路径
    private String dirPath;

    // 选择相册中照片路径
    private String filePath;

    // 照片适配器
    private PhotoAdapter photoAdapter;

    // 照片列表
    private ArrayList<PhotoItem> photoItems;

    // 选择列表
    private RelativeLayout selectPanel;

    // 清空选择
    private ImageButton closeButton;

    // 选择提示
    private TextView selectTitle;

    // 文件大小
    private TextView selectSubTitle;

    // 选择按钮
    private Button selectButton;

    // 备份列表
    private RelativeLayout batchPanel;

    // 备份按钮
    private Button backupButton;

    // 相册名
    private String albumName;

    // 请求码
    private final int requestCode = 10001;

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(R.layout.activity_sel_pic);
        activity = this;
        setupViews();

        // Runs after setupViews because it fills the recycler view and the empty-state views found
        // there.
        loadPhotos();
    }

    /**
     * 功能：初始化页面控件
     */
    private void setupViews() {
        toolbarHelper.titleBar(R.id.toolbar).init();

        // 1. 查找控件
        findViews();

        // 2. 设置监听器
        setListeners();

        // 3. 设置间距和列数
        GridSpacingDecoration gridSpacingDecoration = new GridSpacingDecoration(3, 6, false);
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 3);
        photoRecyclerView.setLayoutManager(layoutManager);
        // The item animator is removed so that notifyDataSetChanged after a selection change
        // redraws cells without change animations.
        photoRecyclerView.setItemAnimator(null);
        photoRecyclerView.addItemDecoration(gridSpacingDecoration);

        // 4. 隐藏选择按钮和区域
        selectButton.setVisibility(View.GONE);
        // Both panels start hidden and are shown only through showSelectPanel, once at least one
        // photo is selected.
        selectPanel.setVisibility(View.GONE);
        batchPanel.setVisibility(View.GONE);

        // 5. 设置备份按钮的Ripple Drawable
        if (CustomApp.getInstance().getSdkInt() >= Build.VERSION_CODES.LOLLIPOP) {
            backupButton.setBackgroundResource(R.drawable.ripple_bg);
        }
    }

    /**
     * 功能：设置选择区域隐藏
     */
    private void hideSelectPanel() {
        selectPanel.setVisibility(View.GONE);
        batchPanel.setVisibility(View.GONE);
    }

    /**
     * 功能：设置选择区域显示
     */
    private void showSelectPanel() {
        selectPanel.setVisibility(View.VISIBLE);
        batchPanel.setVisibility(View.VISIBLE);
    }

    /**
     * 功能：查找页面控件
     */
    private void findViews() {
        // 标题栏
        backButton = (ImageButton) findViewById(R.id.ib_back);
        emptyImage = (ImageView) findViewById(R.id.iv_empty);
        emptyText = (TextView) findViewById(R.id.tv_empty);
        photoRecyclerView = (RecyclerView) findViewById(R.id.rv_pic);
        selectPanel = (RelativeLayout) findViewById(R.id.rl_sel);
        closeButton = (ImageButton) findViewById(R.id.ib_close);
        selectTitle = (TextView) findViewById(R.id.tv_sel_title);
        selectSubTitle = (TextView) findViewById(R.id.tv_sel_sub_title);
        selectButton = (Button) findViewById(R.id.btn_sel);
        batchPanel = (RelativeLayout) findViewById(R.id.rl_pic_bak_batch);
        backupButton = (Button) findViewById(R.id.btn_bk_pic);
    }

    /**
     * 功能：设置监听器
     */
    private void setListeners() {
        // backButton click
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });

        // 关闭选择面板
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelection();
            }
        });

        // 备份按钮
        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBackup();
            }
        });
    }

    /**
     * 功能：启动文件上传
     */
    private void startBackup() {
        UserSession lm = UserSession.getInstance();
        // Backup is refused with a tip dialog when the session is no longer valid, before any size
        // is computed.
        if (!lm.isLoginValid()) {
            TipDialog.create(activity).showTip(getResources().getString(R.string.out_time_tip));
            return;
        }

        final ArrayList<PhotoItem> photoItems = photoAdapter.getItems();
        long selectSize = 0;
        for (PhotoItem p : photoItems) {
            if (p.isSelected()) {
                // The size sum includes selected photos that are already backed up, although only
                // photos not yet backed up are uploaded below.
                selectSize = selectSize + p.getFileSize();
            }
        }
        CustomApp app = CustomApp.getInstance();
        long capacity = app.getCapacity();
        // The check uses >=, so an exact fit is rejected: with capacity 100, 60 used and 40
        // selected, 100 >= 100 shows the capacity dialog and nothing is uploaded.
        if (selectSize + getTotalUsedSpace() >= capacity) {
            showCapacityDialog();
            return;
        }

        //遍历照片列表
        ArrayList<String> pathList = new ArrayList<>();
        for (PhotoItem item : photoItems) {
            // 文件路径
            String path = item.getFilePath();
            // 是否选中
            boolean isSelected = item.isSelected();
            // 是否已备份
            boolean isBackup = item.isBackedUp();
            // 未备份，并且被选中的加入到上传列表
            if (isSelected && !isBackup) {
                // Selected photos already marked as backed up are skipped, so a selection made
                // only of such photos ends in the no-photos-selected toast.
                pathList.add(path);
            }
        }

        int sizeOfPathList = pathList.size();
        if (sizeOfPathList == 0) {
            ToastUtil.show(activity, "没有照片被选中");
            return;
        }

        // 上传文件
        uploadFiles(pathList);
    }

    /**
     * 功能：上传文件
     *
     * @param filePathList 文件路径列表
     */
    private void uploadFiles(ArrayList<String> filePathList) {
        // Null or empty lists return silently; startBackup already stops the empty case with a
        // toast.
        if (filePathList == null) {
            return;
        }
        if (filePathList.size() == 0) {
            return;
        }
        Intent intent = new Intent(activity, FileUploadActivity.class);

        //照片备份
        intent.putExtra("file_type", 0);
        // The album name goes to the upload screen as the target directory only when it is
        // non-empty and contains no space; otherwise file_dir is left out.
        if (albumName != null && albumName.length() > 0 && !albumName.contains(" ")) {
            intent.putExtra("file_dir", albumName);
        }
        intent.putStringArrayListExtra("file_path_list", filePathList);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result is forwarded only if the upload screen returned data; RESULT_OK with a null
        // Intent keeps this screen open.
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK && data != null) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * 功能：取消选择
     */
    private void clearSelection() {
        hideSelectPanel();
        // Deselects every item in the list the adapter was built from, then redraws the whole
        // grid.
        for (PhotoItem item : photoItems) {
            item.setSelected(false);
        }
        photoAdapter.notifyDataSetChanged();
    }

    /**
     * 功能：展示空状态页面
     */
    private void showEmpty() {
        emptyImage.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.VISIBLE);
    }

    /**
     * 功能：隐藏空状态页面
     */
    private void hideEmpty() {
        emptyImage.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
    }

    /**
     * 功能：按键事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                handleBack();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 功能：加载图片列表
     */
    private void loadPhotos() {
        Intent intent = getIntent();
        // All four extras are optional; a missing or empty file_path_list shows the empty state
        // before anything else is built.
        if (intent.hasExtra("file_dir")) {
            dirPath = intent.getStringExtra("file_dir");
        }
        if (intent.hasExtra("file_path")) {
            filePath = intent.getStringExtra("file_path");
        }
        if (intent.hasExtra("album_name")) {
            albumName = intent.getStringExtra("album_name");
        }
        ArrayList<String> filePathList = null;
        if (intent.hasExtra("file_path_list")) {
            filePathList = intent.getStringArrayListExtra("file_path_list");
        }

        // 1. 判断文件路径列表
        if (filePathList == null) {
            showEmpty();
            return;
        } else {
            // 2. 判断size是否为0
            if (filePathList.size() == 0) {
                showEmpty();
                return;
            } else {
                // 准备缩略图临时目录
                FileHelper fileHelper = new FileHelper();
                String base = "/txbf/tmp/pic/";
                // generateThumbnails later writes files under the external storage directory
                // followed by this same relative path.
                fileHelper.createDir(base);

                hideEmpty();
            }
        }

        // 5. 分配内存
        photoItems = new ArrayList<>();
        // 6. 组装图片列表
        for (String filePath : filePathList) {
            // 获取文件
            File srcFile = new File(filePath);
            // Modification time and byte length come from the file itself; java.io.File returns 0
            // for both when the file does not exist.
            long id = srcFile.lastModified();
            long localId = srcFile.length();
            PhotoItem photo = new PhotoItem();
            photo.setModifiedTime(id);
            photo.setFileName(srcFile.getName());
            photo.setFilePath(filePath);
            photo.setBackedUp(false);
            photo.setFileSize(localId);
            // Every item starts selectable and not backed up; the cloud comparison below may set
            // the backed-up flag.
            photo.setSelectable(true);
            if (srcFile != null) {
                long fileSize = srcFile.length();
                photo.setFileSize(fileSize);
            } else {
                photo.setFileSize(-1L);
            }
            photoItems.add(photo);
        }

        // 7. 判断照片列表
        if (photoItems == null) {
            showEmpty();
            return;
        }

        // 8. 初始化图片缓存
        CacheUtil.cachePhotos(photoItems);

        // 9. 标记已备份
        //获取云端文件列表
        ArrayList<CloudFileInfo> cloudFileList = CustomApp.getInstance().getCloudFileList();
        // Marks are applied only when a cloud list is cached; when it is null or empty, every
        // photo stays unmarked.
        if (cloudFileList != null) {
            int cloudFileListLen = cloudFileList.size();
            if (cloudFileListLen > 0) {
                for (PhotoItem item : photoItems) {
                    // 查找图片规则：文件大小
                    boolean result = isAlreadyBackedUp(item, cloudFileList);
                    // Matching uses file size alone: a local photo of 2,048,000 bytes counts as
                    // backed up if any cloud file has exactly 2,048,000 bytes, whatever its name.
                    if (result) {
                        item.setBackedUp(true);
                    }
                }
            }
        }

        // 10. 列表绑定适配器
        photoAdapter = new PhotoAdapter(activity, photoItems);
        photoRecyclerView.setAdapter(photoAdapter);

        //生成当前目录照片缩略图
        generateThumbnails();
    }

    /**
     * 功能：生成照片缩略图
     */
    private void generateThumbnails() {
        // Started after the adapter is bound, so the grid shows before thumbnail work begins. The
        // worker reads photoItems and each item's path and name off the UI thread and issues one
        // load request per photo that has no thumbnail yet.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 判断照片列表
                if (photoItems != null) {
                    // 遍历照片列表
                    for (PhotoItem item : photoItems) {

                        // 缩略图路径
                        String thumbPath = "";
                        // 原图路径
                        String coverPath = item.getFilePath();
                        // 原图名称
                        String coverName = item.getFileName();
                        String saveFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/txbf/tmp/pic/";
                        // Thumbnails are keyed by file name only; e.g. IMG_1.jpg maps to
                        // txbf_thumb_IMG_1.jpg in that directory, written at quality 40.
                        thumbPath = saveFilePath + "txbf_thumb_" + coverName;
                        // 判断缩略图文件是否存在
                        File featureFile = new File(thumbPath);
                        // An existing thumbnail is kept, so reopening the album only creates the
                        // thumbnails that are missing.
                        if (featureFile.exists()) {
                            continue;
                        }

                        // 生成缩略图
                        ImageLoader.Options options = new ImageLoader.Options();
                        //品质参数
                        options.quality = 40;
                        //缩略图输出路径
                        options.outputPath = thumbPath;

                        ImageLoader.getInstance().load(coverPath)
                                .toFile().withOptions(options)
                                .start(new ImageCallback() {
                                    @Override
                                    public void onResult(boolean result, String errCode, Throwable err) {
                                    }
                                });
                    }
                }
            }}).start();
    }

    /**
     * 功能：判断照片是否已备份
     *
     * @param item      照片
     * @param fileList  文件列表
     * @return Boolean
     */
    private boolean isAlreadyBackedUp(PhotoItem item, ArrayList<CloudFileInfo> fileList) {
        boolean result = false;
        for (CloudFileInfo file : fileList) {
            long id = file.getFileSize();
            if (item.getFileSize() == id) {
                // Returns on the first size match; an empty list gives false.
                result = true;
                return result;
            }
        }
        return result;
    }

    /**
     * 功能：更新UI
     */
    public void updateSelectionUi() {
        // 已选中图片总数
        int total = 0;
        // 文件大小
        long totalSize = 0;
        // 获取照片列表
        ArrayList<PhotoItem> photoItems = photoAdapter.getItems();
        // Count and size are recomputed from scratch on every call, so the result does not depend
        // on earlier calls.
        for (PhotoItem item : photoItems) {
            if (item.isSelected()) {
                total++;
                totalSize = totalSize + item.getFileSize();
            }
        }

        // With no selection both panels are hidden, and the next Back then leaves the screen
        // through handleBack.
        if (total > 0) {
            // 展示选择区域
            showSelectPanel();

            // 选中文件个数
            selectTitle.setText("选中 " + String.valueOf(total) + " 张");

            // 把大小由b转换为kb/mb/gb
            String totalSizeFormat = FileSizeUtil.formatSize(totalSize);
            // Shown only while something is selected; e.g. three selected photos of 1,000 bytes
            // each give a count of 3 and a size formatted from 3,000 bytes.
            selectSubTitle.setText(" ( " + totalSizeFormat + " ) ");
            selectSubTitle.setVisibility(View.VISIBLE);

            // 判断容量是否超标
            CustomApp app = CustomApp.getInstance();
            long capacity = app.getCapacity();
            // Uses the same capacity rule as startBackup, so the dialog can appear on each
            // selection change while the total stays at or over the limit.
            if (totalSize + getTotalUsedSpace() >= capacity) {
                showCapacityDialog();
            }
        } else {
            // 隐藏选择区域
            hideSelectPanel();
        }
    }

    /**
     * 功能：提示容量超标
     */
    private void showCapacityDialog() {
        ConfirmDialog confirmDialog = new ConfirmDialog(activity, R.style.dialog, "已超出用户私有云空间容量限制，现在去扩容？",
                new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        if (confirm) {
                            // Only a confirm dismisses the dialog here and opens cloud settings
                            // with is_expend_capacity set to true.
                            dialog.dismiss();
                            // 打开云设置页面扩容
                            Intent intent = new Intent(activity, CloudSettingActivity.class);
                            intent.putExtra("is_expend_capacity", true);
                            activity.startActivity(intent);
                        }
                    }
                });
        confirmDialog.withTitle("提示").withConfirmText("扩容").show();
    }

    /**
     * 功能：获取云盘当前已用空间
     *
     * @return 已用空间
     */
    private long getTotalUsedSpace() {
        // 计算已用空间
        CustomApp app = CustomApp.getInstance();
        // Used space is the sum of the picture, video, recording and file totals held by the
        // application object; the capacity checks add the selected bytes to this sum.
        long totalUsedSpace = app.getPicUsedSpace();
        totalUsedSpace = totalUsedSpace + app.getVideoUsedSpace();
        totalUsedSpace = totalUsedSpace + app.getRecordUsedSpace();
        totalUsedSpace = totalUsedSpace + app.getFileUsedSpace();
        return totalUsedSpace;
    }

    /**
     * 功能：处理返回事件
     */
    private void handleBack() {
        //判断批量列表是否显示
        if (batchPanel.getVisibility() == View.VISIBLE) {
            //恢复状态
            clearSelection();
        } else {
            // The batch panel's visibility decides the action: when it is visible a selection is
            // active and is cleared, and when it is hidden the screen finishes without a result.
            this.finish();
        }
    }

    @Override
    public void onSwipeBack() {
        // Swipe-back shares handleBack, so the gesture also clears an active selection instead of
        // leaving.
        handleBack();
    }
}
