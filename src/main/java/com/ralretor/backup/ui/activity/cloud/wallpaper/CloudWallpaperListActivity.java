/*
 * Shows the user's wallpapers stored on the server as a paged list, with pull-to-refresh,
 * load-more on scroll, a detail screen and batch delete. loadPage posts a cursor request. A null
 * cursor rebuilds the list and adapter, while the last record's key fetches the next page and
 * appends it. Each BackupRecord carries two flags: checked marks that selection mode is on for it,
 * and selected marks that it is chosen. The select bar and batch layout are shown and hidden
 * together, and their visibility is what handleBack and loadPage read as selection mode. Deletes
 * and detail-screen results remove records by the key kept in getDate().
 */
package com.ralretor.backup.ui.activity.cloud.wallpaper;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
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

import api.ApiUrls;

import app.backup.BackupRecord;

import app.cache.AppCachePrefs;

import callback.HttpCallback;

import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.ui.activity.R;

import app.dialog.LoadingDialog;

import java.util.ArrayList;

import app.media.MediaItem;
import app.media.MediaPage;

import app.model6.KeyValue;

import app.parse.HttpHelper;
import app.parse.RequestBuilder;
import app.parse.ResponseParser;

import permission.PermissionHelper;

import toast.ToastUtil;

import app.util.PermissionUtil;

import app.wallpaper.ui.CloudWallpaperAdapter;

import dialog.ConfirmDialog;

// 云端壁纸 列表页面
public class CloudWallpaperListActivity extends BaseGestureActivity {
    /**
     * Holds this same activity. It is set in onCreate and used as the Context for views, requests,
     * toasts and the adapter.
     */
    public CloudWallpaperListActivity context;
    /**
     * Request code for the detail screen; onActivityResult only acts on results carrying this
     * code.
     */
    public final int requestCode = 10001;
    public ImageButton backButton;
    public TextView titleView;//标题栏
    public RecyclerView picList;//照片列表
    /**
     * Backing list shared with the adapter. It is null until the first non-empty refresh, replaced
     * on each refresh, appended to on load-more and shrunk by deletes.
     */
    public ArrayList<BackupRecord> wallpapers;//照片列表
    public SwipeRefreshLayout swipeRefresh;//下拉刷新组件
    public LinearLayoutManager layoutManager;//布局管理器
    /**
     * Set when a load-more starts and cleared in that request's onFinish, so the scroll listener
     * has at most one next-page request in flight.
     */
    public boolean loadingMore = false;//是否正在加载更多 图片列表
    /**
     * Once true, scroll-triggered paging stops; only refreshList resets it.
     */
    public boolean noMoreData = false;//是否没有更多照片 加载
    public CloudWallpaperAdapter adapter;//照片列表 适配器
    /**
     * Chooses the request URL in loadPage: null uses the plain list URL, anything else the
     * filtered one.
     */
    public String category;
    public ImageView emptyImage;
    public TextView emptyText;
    public RelativeLayout selectBar;//选择工具栏
    public ImageButton closeButton;//关闭选择
    public TextView selectTitle;//已选择的图片数量
    public Button selectAllButton;//全选
    public RelativeLayout batchLayout;
    public Button deleteButton;//批量删除图片

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_wallpaper_list);
        // context must be set before initViews, since the layout manager is built from it.
        context = this;
        initViews();
        loadInitial();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed. It first leaves selection mode and closes the page only when
        // selection mode is not showing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Repeated key-down events for a held menu key are swallowed; the first press still goes
        // through.
        if (event.getRepeatCount() > 0 && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onSwipeBack() {
        // A swipe-back gesture behaves like the back key, leaving selection mode first.
        handleBack();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the detail screen started in openDetail counts; the extra
        // is the same key openDetail sent as file_encode_name.
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            if (data != null) {
                String fileEncodeName = data.getStringExtra("file_encode_name");
                removeWallpaper(fileEncodeName);
            }
        }
    }

    /**
     * 从列表中移除壁纸
     */
    private void removeWallpaper(String encodeName) {
        if (encodeName == null) {
            return;
        }
        // Only the first record with a matching key is removed.
        int position = indexOfWallpaper(encodeName);
        if (position >= 0) {
            wallpapers.remove(position);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 找到对应对象的位置
     */
    private int indexOfWallpaper(String encodeName) {
        for (int i = 0; i < wallpapers.size(); i++) {
            BackupRecord item = wallpapers.get(i);
            // Matching is exact string equality on the key kept in getDate(); the first match wins
            // and -1 means none.
            if (item.getDate().equals(encodeName)) {
                return i;
            }
        }
        return -1;
    }

    private void handleBack() {
        // The select bar's visibility serves as the selection-mode flag here.
        if (selectBar.getVisibility() == View.VISIBLE) {
            exitSelectMode();
        } else {
            finish();
        }
    }

    private void initViews() {
        toolbarHelper.titleBar(R.id.toolbar).init();
        bindViews();
        bindListeners();
        swipeRefresh.setColorSchemeResources(R.color.blue);
        layoutManager = new LinearLayoutManager(context);
        picList.setLayoutManager(layoutManager);
        // The ripple background is only applied from API level 21; older devices keep the layout's
        // default.
        if (CustomApp.getInstance().getSdkVersion() >= 21) {
            deleteButton.setBackgroundResource(R.drawable.ripple_bg);
        }
        //进入该页面，清除选择状态
        exitSelectMode();
    }

    private void bindViews() {
        backButton = (ImageButton) findViewById(R.id.ib_back);
        titleView = (TextView) findViewById(R.id.tv_title);
        picList = (RecyclerView) findViewById(R.id.rv_pics);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.srl_loading);
        emptyImage = (ImageView) findViewById(R.id.iv_empty);
        emptyText = (TextView) findViewById(R.id.tv_empty);
        //选择
        selectBar = (RelativeLayout) findViewById(R.id.rl_sel);
        closeButton = (ImageButton) findViewById(R.id.ib_close);
        selectTitle = (TextView) findViewById(R.id.tv_sel_title);
        selectAllButton = (Button) findViewById(R.id.btn_sel);
        deleteButton = (Button) findViewById(R.id.btn_del);
        batchLayout = (RelativeLayout) findViewById(R.id.rl_batch);
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's own text holds the toggle state: 全选 selects every record and shows
                // the full count, while 取消 clears the choice and shows zero.
                if (selectAllButton.getText().toString().equals("全选")) {
                    selectAll();
                    showSelectedCount(wallpapers.size());
                    selectAllButton.setText("取消");
                } else if (selectAllButton.getText().toString().equals("取消")) {
                    clearSelection();
                    showSelectedCount(0);
                    selectAllButton.setText("全选");
                }
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitSelectMode();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // countSelected counts selected records only, so an empty choice shows a toast
                // instead of the confirm dialog.
                if (countSelected() == 0) {
                    ToastUtil.show(context, "没有照片被选中");
                } else {
                    showDeleteDialog();
                }
            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }
        });
        picList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public int lastVisiblePos;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //return if adapter hasn't been created.
                if (adapter == null) {
                    return;
                }
                // Paging fires when scrolling settles with the last adapter row visible and
                // neither flag blocks it. For example, 20 rows with lastVisiblePos 19 gives 19 + 1
                // == 20.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && lastVisiblePos + 1 == adapter.getItemCount()
                        && !noMoreData
                        && !loadingMore) {
                    //Get the last name
                    int max = wallpapers.size();
                    // The last record's key is the cursor for the next page.
                    String lastName = wallpapers.get(max - 1).getDate();
                    // Set before the request, so another idle event during the call does not issue
                    // a duplicate.
                    loadingMore = true;
                    loadPage(lastName);
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Updated on every scroll so the idle check above uses the latest last visible
                // row.
                lastVisiblePos = layoutManager.findLastVisibleItemPosition();
            }
        });
    }

    /**
     * 初始化，加载第一页
     */
    private void loadInitial() {
        refreshList();
    }

    /**
     * 刷新列表
     */
    private void refreshList() {
        // Clearing noMoreData lets paging resume after a refresh.
        noMoreData = false;
        swipeRefresh.setRefreshing(true);
        // A null cursor marks a refresh, which loadPage uses to rebuild the list and adapter.
        loadPage(null);
    }

    /**
     * 加载列表
     */
    private void loadPage(final String afterName) {
        // afterName is null for a refresh and is the last record's key for load-more.
        String requestBody = RequestBuilder.buildOldestFileSignedRequest(afterName);
        String url = category == null ? ApiUrls.getListUrl() : ApiUrls.getFilteredListUrl();
        HttpHelper.postJson(context, url, requestBody, new HttpCallback() {
            @Override
            public void onSuccess(String jsonString) {
                // Results arriving after the activity starts finishing are dropped, so no views
                // are touched.
                if (isFinishing()) return;
                if (jsonString == null) {
                    return;
                }
                // The file server prefix is joined to each item's name and path to form full URLs.
                String prefix = AppCachePrefs.getFileServerDownloadAddr();
                MediaPage page = ResponseParser.parseWallpaperPageResult(jsonString);
                int totalRecords = page.getTotal();
                Integer code = page.getCode();
                // Only code 0 is treated as success; any other code shows the server message.
                if (code == 0) {
                    ArrayList<MediaItem> wpl = page.getItems();
                    if (wpl != null && wpl.size() > 0) {
                        //If this is a refresh,
                        if (afterName == null) {
                            // A refresh replaces the list instead of appending. It also hides the
                            // selection bars, so the loop below creates unchecked records.
                            wallpapers = new ArrayList<BackupRecord>();
                            hideSelectBars();
                        }
                        for (MediaItem item : wpl) {
                            // Field mapping read back by openDetail: name becomes the url extra,
                            // phoneNumber the thumb_url extra, body (the item thumbnail) the
                            // upload_time extra, and date (the item URL) the key.
                            String name = prefix + item.getName();
                            String phoneNumber = prefix + item.getPath();
                            int typeVal = item.getStatus();
                            int readVal = item.getCount();
                            String body = item.getThumbnail();
                            String fileEncodeName = item.getUrl();
                            BackupRecord record = new BackupRecord();
                            record.setName(name);
                            record.setPhoneNumber(phoneNumber);
                            record.setBody(body);
                            record.setBody(body);
                            record.setType(typeVal);
                            record.setRead(readVal);
                            record.setDate(fileEncodeName);
                            record.setSelected(false);
                            // During a load-more in selection mode, new records are marked checked
                            // so they match the records already on screen.
                            if (batchLayout.getVisibility() == View.VISIBLE) {
                                record.setChecked(true);
                            } else {
                                record.setChecked(false);
                            }

                            wallpapers.add(record);
                        }
                        //Initialize adapter when refresh
                        if (afterName == null) {
                            // A new adapter is bound on each refresh because the list object is
                            // new; load-more just notifies the existing one.
                            adapter = new CloudWallpaperAdapter(context, wallpapers);
                            picList.setAdapter(adapter);
                            hideSelectBars();
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                        //Set no more data flag
                        if (wpl.size() < totalRecords) {
                            adapter.setLoading(true);
                            noMoreData = true;
                        }
                        // hide empty view
                        picList.setVisibility(View.VISIBLE);
                        emptyText.setVisibility(View.GONE);
                        emptyImage.setVisibility(View.GONE);
                    } else {
                        // An empty page on load-more leaves the list untouched. Only an empty
                        // refresh shows the empty view and resets the wallpaper count to 0.
                        if (afterName == null) {
                            showEmptyView();
                            CustomApp.getInstance()
                                    .setWallpaperCount(0);
                        }
                    }
                } else {
                    ToastUtil.show(context, "" + page.getMessage());
                }
            }

            @Override
            public void onError(String errorString) {
                if (isFinishing()) return;
                ToastUtil.show(context, errorString);
            }

            @Override
            public void onFinish() {
                if (isFinishing()) return;
                // The spinner is stopped on every outcome, including errors.
                swipeRefresh.setRefreshing(false);
                // Only a load-more call owns loadingMore, so a refresh leaves it untouched.
                if (afterName != null) {
                    loadingMore = false;
                }
            }
        });
    }

    /**
     * 展示空视图
     */
    private void showEmptyView() {
        picList.setVisibility(View.GONE);
        emptyText.setVisibility(View.VISIBLE);
        emptyImage.setVisibility(View.VISIBLE);
    }

    public void onOpenItem(int position) {
        openWallpaperChecked(position);
    }

    // 打开前先检查存储权限
    private void openWallpaperChecked(final int position) {
        // Storage permission is checked at runtime only from Android 6.0 (API 23); older versions
        // open the detail directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (PermissionHelper.hasPermissions(context, PermissionUtil.STORAGE_PERMISSIONS)) {
                openDetail(position);
            } else {
                // Without the permission, it asks for it with request code 10002 and does not open
                // the detail in this call.
                PermissionHelper.requestPermissions(context,
                        "该功能正常运行需要获取存储卡读写权限", 10002,
                        PermissionUtil.STORAGE_PERMISSIONS);
            }
        } else {
            openDetail(position);
        }
    }

    /**
     * 打开照片
     */
    private void openDetail(int position) {
        String url = wallpapers.get(position).getName();
        String thumbUrl = wallpapers.get(position).getPhoneNumber();
        // The record's key travels to the detail screen as file_encode_name and comes back in
        // onActivityResult for removal.
        String fileEncodeName = wallpapers.get(position).getDate();
        String uploadTime = wallpapers.get(position).getBody();
        Intent intent = new Intent(context, CloudWallpaperActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("thumb_url", thumbUrl);
        intent.putExtra("upload_time", uploadTime);
        intent.putExtra("file_encode_name", fileEncodeName);
        startActivityForResult(intent, requestCode);
    }

    /**
     * 退出选择模式了
     */
    private void exitSelectMode() {
        // Hides both bars and marks every record unchecked, with selected set to true. This also
        // runs from initViews, when wallpapers is still null and only the bars change.
        batchLayout.setVisibility(View.GONE);
        selectBar.setVisibility(View.GONE);
        if (wallpapers != null && wallpapers.size() > 0) {
            for (BackupRecord wp : wallpapers) {
                wp.setSelected(true);
                wp.setChecked(false);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 显示选择工具栏
     */
    private void showSelectBars() {
        selectBar.setVisibility(View.VISIBLE);
        batchLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏选择工具栏
     */
    private void hideSelectBars() {
        selectBar.setVisibility(View.GONE);
        batchLayout.setVisibility(View.GONE);
    }

    /**
     * 删除选中的壁纸
     */
    private void deleteSelected() {
        // Only records that are both checked and selected are sent, so a selected record outside
        // selection mode is not included.
        final ArrayList<String> selectedNames = new ArrayList<String>();
        for (BackupRecord wp : wallpapers) {
            String fileEncodeName = wp.getDate();
            boolean checked = wp.isChecked();
            if (checked && wp.isSelected()) {
                selectedNames.add(fileEncodeName);
            }
        }
        // The loading dialog stays up until the request's onFinish.
        LoadingDialog.getInstance().showWithMessage(context, "正在删除壁纸...", true);
        String requestBody = RequestBuilder.buildPicsRequest(selectedNames);
        String url = ApiUrls.deleteWallpaperUrl();
        HttpHelper.postJson(context, url, requestBody, new HttpCallback() {
            @Override
            public void onSuccess(String jsonString) {
                if (isFinishing()) return;
                if(jsonString == null){
                    return;
                }
                KeyValue responseItem = ResponseParser.parseWallpaperCodeResult(jsonString);
                // Index 0 means the server accepted the delete. The local records are then removed
                // by key without reloading the list.
                if (responseItem.getIndex() == 0) {
                    for (String item : selectedNames) {
                        int position = indexOfWallpaper(item);
                        if (position >= 0) {
                            // Each name is looked up again, because earlier removals shift the
                            // positions.
                            wallpapers.remove(position);
                        }
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // Leaving selection mode also hides the bars and notifies the adapter again.
                    exitSelectMode();
                    ToastUtil.show(context, "已删除");
                } else {
                    ToastUtil.show(context, "" + responseItem.getValue());
                }
            }

            @Override
            public void onError(String errorString) {
                if (isFinishing()) return;
                ToastUtil.show(context, errorString);
            }

            @Override
            public void onFinish() {
                if (isFinishing()) return;
                LoadingDialog.getInstance().dismiss();
            }
        });
    }

    /**
     * Show delete dialog
     */
    private void showDeleteDialog() {
        ConfirmDialog confirmDialog = new ConfirmDialog(context, R.style.dialog, "确认删除选中的壁纸？", new ConfirmDialog.ConfirmListener() {

            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                // The dialog closes before the request starts; deleting only happens on confirm.
                deleteSelected();
            }
        });
        confirmDialog.setTitleText("提示").setConfirmText("删除").show();
    }

    public void onItemSelect(int position) {
        // If the tapped record is already checked, selection mode ends and every flag clears.
        // Otherwise, selection mode starts with only this record selected and every record
        // checked, so the count reads 1.
        boolean checked = wallpapers.get(position).isChecked();
        if (checked) {
            hideSelectBars();
            for (BackupRecord mi : wallpapers) {
                mi.setSelected(false);
                mi.setChecked(false);
            }
        } else {
            showSelectBars();

            for (int i = 0; i < wallpapers.size(); i++) {
                BackupRecord wp = wallpapers.get(i);
                if (i == position) {
                    wp.setSelected(true);
                } else {
                    wp.setSelected(false);
                }
                wp.setChecked(true);
            }
        }
        showSelectedCount(countSelected());
        adapter.notifyDataSetChanged();
    }

    /**
     * 显示已经选择的图片数量
     */
    private void showSelectedCount(int n) {
        selectTitle.setText("选中 " + n + " 张");
    }

    /**
     * 清除选择状态
     */
    private void clearSelection() {
        // Selection mode stays on, since records stay checked, but none is selected.
        for (BackupRecord wp : wallpapers) {
            wp.setSelected(false);
            wp.setChecked(true);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 全选
     */
    private void selectAll() {
        for (BackupRecord wp : wallpapers) {
            wp.setSelected(true);
            wp.setChecked(true);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 统计选中图片数量
     */
    private int countSelected() {
        int count = 0;
        for (BackupRecord wp : wallpapers) {
            // Counts selected records whether or not they are checked.
            if (wp.isSelected()) {
                count++;
            }
        }
        return count;
    }

    public void onItemChecked(int position, boolean isChecked) {
        // Only the selected flag changes; checked stays as selection mode set it.
        wallpapers.get(position).setSelected(isChecked);
        int checkedNum = countSelected();
        showSelectedCount(checkedNum);
        // The select-all button follows the count. With 5 records and 5 selected it reads 取消, and
        // with 4 it reads 全选 again.
        if (checkedNum == wallpapers.size()) {
            selectAllButton.setText("取消");
        } else {
            selectAllButton.setText("全选");
        }
    }

}
