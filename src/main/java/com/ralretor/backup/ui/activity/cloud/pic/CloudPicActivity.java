/*
 * Shows the user's cloud photos in groups keyed by the first eight characters of each photo's
 * label. The photos load page by page from the server, and a cached copy of the first page is
 * drawn first. Each page goes through handleCloudPage, which merges it into the flat pics list and
 * rebuilds groups from all of it, keeping check marks in select mode. Select mode lets the user
 * download checked photos through FileDownloadService or delete them with a server request. After
 * the first successful page, transferListener is registered with DownloadManager to map each
 * task's URL back to an item and update its state number; onDestroy removes it.
 */
package com.ralretor.backup.ui.activity.cloud.pic;

import api.ApiUrls;
import app.cache.AppCachePrefs;
import app.cloud.pic.CloudPicGroupAdapter;
import app.contact.ListSorter;
import app.dialog.ActionPopupMenu;
import app.dialog.LoadingDialog;
import app.dialog.TipDialog;
import app.download.DownloadManager;
import app.download.TaskListUtils;
import app.model2.ContactGroup;
import app.model2.ContactRecordItem;
import app.model2.TimedRecord;
import app.model4.IndexRange;
import app.parse.HttpHelper;
import app.parse.RequestBuilder;
import app.parse.ResponseParser;
import app.util.DateFormatter;
import app.util.FileUtil;
import app.util.NetworkUtils;
import app.util.PermissionUtil;
import dialog.ConfirmDialog;
import com.liulishuo.filedownloader.BaseDownloadTask;
import gallery.CloudPicItem;
import json.ResponseBuilder;
import media.AlbumItem;
import media.MediaItem;
import callback.HttpCallback;
import permission.PermissionHelper;
import session.UserSession;
import snackbar.SnackbarHelper;
import state.UpdateState;
import toast.ToastUtil;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralretor.CustomApp;
import com.ralretor.backup.model.service.download.DownloadTaskBean;
import com.ralretor.backup.model.service.download.FileDownloadService;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.activity.local.pic.LocalPicListActivity;
import com.ralretor.ui.activity.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public class CloudPicActivity extends BaseGestureActivity {

	/**
	 * Request code for the local picker; a RESULT_OK under it shows a snackbar and reloads the
	 * list from the first page.
	 */
	public final int requestPickLocal = 10001;
	public CloudPicActivity context;

	public TextView titleView;
	public RelativeLayout selectLayout;
	public TextView selectTitle;
	public Button selectButton;
	public ImageButton closeButton;
	public SwipeRefreshLayout refreshLayout;
	/**
	 * Used both for the storage permission request and as the request code when opening the detail
	 * screen; onActivityResult tests the literal 10002, which equals this value, to handle detail
	 * results.
	 */
	public final int requestPermission = 10002;

	public RecyclerView picList;
	public CloudPicGroupAdapter adapter;
	public LinearLayoutManager layoutManager;
	/**
	 * True from loadMore until that page request finishes; while it is set the scroll listener
	 * will not start another page.
	 */
	public boolean loadingMore = false;
	/**
	 * Set when a later page comes back empty or a page has fewer items than its reported count; it
	 * blocks further paging until refreshList clears it.
	 */
	public boolean noMore = false;
	/**
	 * Flat list of every loaded record across pages; each page rebuilds groups from all of it, so
	 * removals must also be made here or removed photos return on the next page.
	 */
	public ArrayList<ContactRecordItem> pics;
	/**
	 * Day groups shown by the adapter and rebuilt from pics on every page; the first page assigns
	 * a new list and passes it to a new adapter, later pages clear and refill that same list
	 * object. findPosition and transferListener index into it.
	 */
	public ArrayList<AlbumItem> groups;

	/**
	 * Ensures transferListener is added to DownloadManager only once, after the first successful
	 * page.
	 */
	public boolean syncing = false;

	public ImageButton backButton;
	public ImageButton addButton;

	public ImageView emptyImage;
	public TextView emptyText;

	public RelativeLayout batchLayout;
	public Button deleteButton;
	public Button downloadButton;

	/**
	 * Folder checked for downloaded photos; an item counts as downloaded when a file with its file
	 * name exists here.
	 */
	public String cachePath;
	/**
	 * File server address prepended to each record's value and category to form the full download
	 * and thumbnail URLs.
	 */
	public String urlPrefix;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_pic_list);
		context = this;
		// Views must be bound before initData, because a cached page is drawn at once and uses the
		// list, the batch bar and the empty views.
		setupViews();
		initData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the listener added after the first page, so download callbacks stop updating
		// this activity's views once it is destroyed.
		DownloadManager.getInstance().removeListener(transferListener);
	}

	/**
	 * Shared by the back key, the toolbar back button and swipe-back: clears the doc items held by
	 * the application object, then leaves select mode if the select bar is shown, otherwise
	 * finishes.
	 */
	private void handleBack() {
		CustomApp.getInstance().setDocItems(null);
		if (selectLayout.getVisibility() == View.VISIBLE) {
			exitSelectMode();
		} else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed so handleBack can choose between leaving select mode and finishing;
		// other keys get the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			handleBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Creates the temporary picture cache folder and sets the local download folder and URL
	 * prefix. It then draws any cached first page before requesting a fresh one, so the screen is
	 * not blank while the request runs.
	 */
	private void initData() {
		FileUtil fUtil = new FileUtil();
		fUtil.makeDir(fUtil.getRootPath() + "/txbf/tmp/cache/pic/");
		cachePath = fUtil.getRootPath()
				+ "通讯备份"
				+ File.separator
				+ "照片";
		urlPrefix = AppCachePrefs.getFileServerDownloadAddr();
		// 加载缓存数据
		String picDetailCacheData = AppCachePrefs.getPicDetailCacheData();
		if (picDetailCacheData != null && picDetailCacheData.length() > 0) {
			// Cached data is passed with a null start, so it is handled as a first page and
			// replaces whatever is shown.
			handleCloudPage(
					ResponseParser.parsePicListResult(picDetailCacheData), null);
		}
		refreshList();
	}

	private void setupViews() {
		toolbarHelper.titleBar(R.id.toolbar).init();
		bindViews();
		setListeners();

		layoutManager = new LinearLayoutManager(context);
		picList.setLayoutManager(layoutManager);
		hideSelectBar();

		if (CustomApp.getInstance().getSdkVersion() >= 21) {
			downloadButton.setBackgroundResource(R.drawable.ripple_bg);
			deleteButton.setBackgroundResource(R.drawable.ripple_bg);
		}

		// Swipe-to-refresh stays off until the first page request finishes and loadPage's onFinish
		// enables it, so a pull cannot start a second first-page load while one is running.
		refreshLayout.setEnabled(false);
		refreshLayout.setColorSchemeResources(R.color.blue);
		selectLayout.setVisibility(View.GONE);
	}

	private void bindViews() {
		titleView = (TextView) findViewById(R.id.tv_title);
		selectLayout = (RelativeLayout) findViewById(R.id.rl_sel);
		selectTitle = (TextView) findViewById(R.id.tv_sel_title);
		selectButton = (Button) findViewById(R.id.btn_sel);
		closeButton = (ImageButton) findViewById(R.id.ib_close);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_loading);

		backButton = (ImageButton) findViewById(R.id.ib_back);
		addButton = (ImageButton) findViewById(R.id.ib_add);

		emptyImage = (ImageView) findViewById(R.id.iv_empty);
		emptyText = (TextView) findViewById(R.id.tv_empty);
		picList = (RecyclerView) findViewById(R.id.rv_pics);

		batchLayout = (RelativeLayout) findViewById(R.id.rl_batch);
		deleteButton = (Button) findViewById(R.id.btn_del);
		downloadButton = (Button) findViewById(R.id.btn_down);

	}

	private void setListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBack();
			}
		});
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Adding photos needs a logged-in user and is refused while a refresh is running.
				if (!UserSession.getInstance().isLoggedIn()) {
					TipDialog.getInstance(CloudPicActivity.this).show(
							getResources().getString(R.string.out_time_tip));
					return;
				}
				if (refreshLayout.isRefreshing()) {
					ToastUtil.showToast(context, "数据加载中，请稍后");
					return;
				}
				showAddMenu();
			}
		});
		selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button's label decides the action. The select-all label checks every loaded
				// photo and shows the count the adapter returns; the cancel label clears the
				// checks and shows zero. updateSelectCount then sets the label for the next tap.
				if (selectButton.getText().toString().equals("全选")) {
					int count = getLoadedCount();
					updateSelectCount(count);
				} else if (selectButton.getText().toString().equals("取消")) {
					clearSelection();
					updateSelectCount(0);
				}
			}
		});
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectLayout.setVisibility(View.GONE);
				exitSelectMode();
			}
		});
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 先请求文件读写权限
				if (Build.VERSION.SDK_INT >= 23) {
					// Runtime storage permission is needed only from API 23; when it is missing it
					// is requested and this tap ends, so the user taps again after granting.
					if (!PermissionHelper.hasPermission(context,
							PermissionUtil.STORAGE_PERMISSIONS)) {
						PermissionHelper
								.requestPermission(
										context,
										"该功能正常运行需要获取存储卡读写权限",
										requestPermission,
										PermissionUtil.STORAGE_PERMISSIONS);
						return;
					}
				}

				// 判断是否登陆
				if (!UserSession.getInstance().isLoggedIn()) {
					TipDialog.getInstance(CloudPicActivity.this).show(
							getResources().getString(R.string.out_time_tip));
					return;
				}

				// Checks run in order: permission, login, at least one selected photo, then
				// network. Off Wi‑Fi the download starts only if mobile downloads were allowed
				// before; otherwise a confirmation dialog asks first.
				int count = adapter.countSelected();
				if (count == 0) {
					ToastUtil.showToast(context, "没有照片被选中");
					return;
				}
				if (NetworkUtils.isWifiConnected(context)) {
					downloadSelected();
				} else {
					if (UpdateState.mobileDownloadAllowed) {
						downloadSelected();
					} else {
						showMobileDownloadTip();
					}
				}
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int count = adapter.countSelected();
				if (count == 0) {
					ToastUtil.showToast(context, "没有照片被选中");
					return;
				}
				// Deletion is refused if any loaded photo, selected or not, has a DownloadManager
				// task under its name, which holds the full download URL built in handleCloudPage.
				for (AlbumItem group : adapter.getGroupList()) {
					ArrayList<MediaItem> items = group.getItems();
					if (items == null) {
						continue;
					}
					for (MediaItem item : items) {
						String encodeName = item.getName();
						if (DownloadManager.getInstance().containsTask(
								encodeName)) {
							ToastUtil.showToast(context,
									R.string.file_can_not_delete);
							return;
						}
					}
				}
				showDeleteConfirm();
			}
		});
		// Loads the next page when scrolling stops with the last adapter row visible;
		// lastVisiblePosition is updated on each scroll step so it is current when the state turns
		// idle.
		picList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			public int lastVisiblePosition;

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				if (adapter == null) {
					return;
				}
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					// Example: with 20 rows, stopping with row 19 visible gives 19 + 1 == 20 and
					// calls loadMore, unless noMore or loadingMore is set.
					if (lastVisiblePosition + 1 == adapter.getItemCount()) {
						if (noMore) {
							return;
						}
						if (loadingMore) {
							return;
						}
						loadMore();
					}
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
			}
		});
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshList();
			}
		});
	}

	/**
	 * start is null for a first page (cache or refresh) and holds the paging cursor for later
	 * pages. An empty first page shows the empty view; an empty later page only stops paging.
	 * Otherwise the new records are sorted and merged into pics, and groups is rebuilt from all of
	 * pics, keeping checks by record name in select mode.
	 */
	private void handleCloudPage(ContactGroup page, String start) {

		ArrayList<ContactRecordItem> newItems = page.getContacts();
		int totalCount = page.getCount();

		if (start == null) {
			if (newItems == null) {
				showEmptyView();
				return;
			}
			if (newItems.size() == 0) {
				showEmptyView();
				return;
			}
		} else {
			if (newItems == null) {
				adapter.setLoading(true);
				noMore = true;
				return;
			}
			if (newItems.size() == 0) {
				adapter.setLoading(true);
				noMore = true;
				return;
			}
		}

		showList();

		// Only the new page is sorted before it is merged; records already in pics keep their
		// order.
		ListSorter.sortByUpdateTime(newItems);

		boolean selecting = false;
		// Select mode is judged by whether the batch bar is shown.
		if (batchLayout.getVisibility() == View.VISIBLE) {
			selecting = true;
		}

		ArrayList<String> selectedPaths = null;

		// A first page replaces pics, starts a new group list and always leaves select mode, so no
		// checks survive a refresh.
		if (start == null) {
			pics = newItems;
			groups = new ArrayList<AlbumItem>();
			hideSelectBar();
			selecting = false;
		} else {
			pics.addAll(newItems);
			if (selecting) {
				// Names of checked items must be read from the adapter before groups.clear() below
				// discards the items that hold the checks.
				selectedPaths = getSelectedNames();
			}

			groups.clear();
		}

		// Each record becomes a MediaItem: albumName takes the album, thumbUrl the raw label,
		// mimeType the file name, title the record name, name the full download URL, path the full
		// thumbnail URL. openDetail, downloadSelected, findPosition and the selection code read
		// these fields back, so the mapping must stay in step with them.
		for (ContactRecordItem item : pics) {
			String serverPath = this.urlPrefix + item.getValue();
			String thumbPath = this.urlPrefix + item.getCategory();
			String takenTime = item.getLabel();
			String thumbFormat = DateFormatter.formatDate(takenTime);
			String name = item.getName();
			String name2 = item.getFileName();
			String cloudDir = item.getAlbum();
			MediaItem media = new MediaItem();
			media.setAlbumName(cloudDir);
			media.setThumbUrl(takenTime);
			media.setMimeType(name2);
			media.setTitle(name);
			media.setName(serverPath);
			media.setPath(thumbPath);
			// A photo counts as downloaded when its file name exists in cachePath; otherwise the
			// waiting download tasks are searched for its download URL.
			File localFile = new File(cachePath, name2);
			// 状态：1 已下载，3 在下载队列中，0 仅在云端
			if (localFile.exists()) {
				media.setIndex(1);
			} else {
				if (isInDownloadTasks(serverPath)) {
					media.setIndex(3);
				} else {
					media.setIndex(0);
				}
			}
			media.setLength(item.getSize());
			// In select mode each rebuilt item is made selectable and is checked again only if its
			// record name was among the names saved before the rebuild.
			if (selecting) {
				media.setSelected(true);
				if (selectedPaths != null && selectedPaths.size() > 0) {
					if (selectedPaths.contains(name)) {
						media.setChecked(true);
					} else {
						media.setChecked(false);
					}
				} else {
					media.setChecked(false);
				}
			}
			// Items are grouped by the first eight characters of the label, so labels must be at
			// least eight characters long or substring throws. A new group takes those characters
			// as its name and the formatted label as its cover path.
			int group = findGroupIndex(media);
			if (group == -1) {
				ArrayList<MediaItem> items2 = new ArrayList<MediaItem>();
				items2.add(media);
				AlbumItem album = new AlbumItem();
				album.setName(takenTime.substring(0, 8));
				album.setCoverPath(thumbFormat);
				album.setItems(items2);
				// New groups start checked; on a first page they are not in select state, and on
				// later pages they follow the current select mode.
				if (start == null) {
					album.setSelected(false);
				} else {
					album.setSelected(selecting);
				}
				album.setChecked(true);
				groups.add(album);
			} else {
				groups.get(group).getItems().add(media);
			}
		}

		// In select mode a group shows as all checked only when all its items are checked.
		for (AlbumItem group : groups) {
			if (selecting) {
				boolean all = isAllSelected(group.getItems());
				group.setChecked(all);
			}
		}

		// A first page builds a new adapter over groups and turns off item animations; later pages
		// only notify the existing adapter.
		if (start == null) {
			adapter = new CloudPicGroupAdapter(this, groups);
			// When the page has fewer items than the total it reports, the adapter is put in its
			// loading state and noMore is set, which stops further paging; for example, 30 items
			// with a total of 100 sets noMore.
			if (newItems.size() < totalCount) {
				adapter.setLoading(true);
				noMore = true;
			}
			picList.setAdapter(adapter);
			picList.setItemAnimator(null);
			if (selecting) {
				hideSelectBar();
			}
		} else {
			if (newItems.size() < totalCount) {
				adapter.setLoading(true);
				noMore = true;
			}
			adapter.notifyDataSetChanged();
			// After a later page the select count shown is the number of names saved before the
			// rebuild, not a recount.
			int count = 0;
			if (selectedPaths != null && selectedPaths.size() > 0) {
				count = selectedPaths.size();
			}
			if (selecting) {
				updateSelectCount(count);
			}
		}
	}

	/**
	 * Counts items that are both selectable and checked and compares that with the list size. An
	 * empty list gives true and null gives false; 4 items with 3 checked gives false.
	 */
	private boolean isAllSelected(ArrayList<MediaItem> items) {
		if (items == null) {
			return false;
		}
		int count = 0;
		for (MediaItem item : items) {
			if (item.isSelected()) {
				if (item.isChecked()) {
					count++;
				}
			}
		}
		if (count == items.size()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Linear search for the group whose name shares the item's first eight label characters; -1
	 * means none, and handleCloudPage then opens a new group.
	 */
	private int findGroupIndex(MediaItem item) {
		for (int i = 0; i < groups.size(); i++) {
			String cDate = groups.get(i).getName().substring(0, 8);
			String iDatet = item.getThumbUrl().substring(0, 8);
			if (cDate.equals(iDatet)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Total item count from the adapter; updateSelectCount compares against it to choose the
	 * button label.
	 */
	private int getAllCount() {
		return adapter.countItems();
	}

	/**
	 * Looks only at DownloadManager's waiting tasks, matched by task name against the download
	 * URL; a null or empty URL or task list gives false.
	 */
	private boolean isInDownloadTasks(String rfPath) {
		ArrayList<BaseDownloadTask> allTasks = DownloadManager.getInstance()
				.getWaitingTasks();
		if (allTasks != null && allTasks.size() > 0) {
			if (rfPath != null && rfPath.length() > 0) {
				return TaskListUtils.containsTaskName(allTasks, rfPath);
			}
		}
		return false;
	}

	/**
	 * Posts a page request with lastPic as the cursor, where null asks for the first page.
	 * onFinish stops the spinner after a first page or clears loadingMore after a later one. A
	 * successful first page is also stored as the cache that initData reads. Responses that arrive
	 * while the activity is finishing are ignored.
	 */
	private void loadPage(final String lastPic) {
		String requestBody = RequestBuilder.buildOldestFileStatusRequest(lastPic);
		String url = ApiUrls.getPicListUrl();
		HttpHelper.postJson(context, url, requestBody, new HttpCallback() {

			@Override
			public void onFinish() {
				if (isFinishing()) {
					return;
				}
				if (lastPic == null) {
					refreshLayout.setRefreshing(false);
					refreshLayout.setEnabled(true);
				} else {
					loadingMore = false;
				}
			}

			@Override
			public void onSuccess(String result) {
				if (isFinishing()) {
					return;
				}
				if (result == null) {
					return;
				}

				ContactGroup page = ResponseParser.parsePicListResult(result);
				if (page.getCode() == 0) {
					if (lastPic == null) {
						AppCachePrefs.setPicDetailCacheData(result);
					}
					handleCloudPage(page, lastPic);
					// The download listener is attached only after a page has filled groups, and
					// syncing keeps it from being added twice.
					if (!syncing) {
						DownloadManager.getInstance().addListener(
								transferListener);
						syncing = true;
					}
				} else {
					ToastUtil.showToast(context, page.getMessage());
				}
			}

			@Override
			public void onError(String msg) {
				if (isFinishing()) {
					return;
				}
				ToastUtil.showToast(context, msg);
			}
		});
	}

	/**
	 * Uses the title (record name) of the last item in the last group as the cursor for the next
	 * page and returns without a request when nothing is loaded. loadingMore is set here and
	 * cleared in loadPage's onFinish.
	 */
	private void loadMore() {
		if (groups == null) {
			return;
		}
		int m = groups.size();
		if (m == 0) {
			return;
		}
		ArrayList<MediaItem> item2s = groups.get(m - 1).getItems();
		if (item2s == null) {
			return;
		}
		int n = item2s.size();
		if (n == 0) {
			return;
		}
		loadingMore = true;
		String lastPic = item2s.get(n - 1).getTitle();
		loadPage(lastPic);
	}

	/**
	 * Opens the local photo list; onActivityResult handles its RESULT_OK by reloading from the
	 * first page.
	 */
	private void openLocalPicker() {
		Intent intent = new Intent(context, LocalPicListActivity.class);
		startActivityForResult(intent, requestPickLocal);
	}

	/**
	 * Collects the titles (record names) of checked items, shows a loading dialog and posts them
	 * to the delete endpoint. On success the photos leave the adapter and pics, select mode ends,
	 * the returned timestamp is stored as the end time, and the cached list is either cleared or
	 * updated.
	 */
	private void deleteSelected() {
		final ArrayList<String> mPaths = new ArrayList<String>();
		for (AlbumItem group : adapter.getGroupList()) {
			ArrayList<MediaItem> items = group.getItems();
			if (items == null) {
				continue;
			}
			for (MediaItem item : items) {
				if (item.isChecked()) {
					String path = item.getTitle();
					mPaths.add(path);
				}
			}
		}
		if (mPaths.size() == 0) {
			return;
		}
		LoadingDialog.getInstance().showWithMessage(context, "正在删除照片...",
				true);
		String requestBody = RequestBuilder.buildPicRequest(mPaths);
		String url = ApiUrls.getPicDeleteUrl();
		HttpHelper.postJson(context, url, requestBody, new HttpCallback() {

			@Override
			public void onSuccess(String result) {
				if (isFinishing()) {
					return;
				}
				if (result == null) {
					return;
				}
				TimedRecord obj = ResponseParser.parsePicLenResult(result);
				if (obj.getCode() == 0) {
					// The adapter gets a copy because removeDeletedItems clears the list it
					// receives, and mPaths is still needed below.
					removeDeletedItems(new ArrayList<String>(mPaths));
					hideSelectBar();
					resetSelection();
					CustomApp.getInstance().setEndTime(
					            obj.getTimestamp());
					ToastUtil.showToast(context, "照片已删除");
					// loadedCount must be read before removeLoadedPics shrinks pics. For example,
					// 12 loaded and 12 deleted clears the cached list data; 12 loaded and 5
					// deleted passes the 5 names to ResponseBuilder.removeItemsAndNotify instead.
					int loadedCount = pics.size();
					removeLoadedPics(mPaths);
					if (mPaths.size() == loadedCount) {
						AppCachePrefs.clearCloudPicListCacheData();
					} else {
						ResponseBuilder.removeItemsAndNotify(mPaths);
					}
				} else {
					ToastUtil.showToast(context, "" + obj.getMessage());
				}
			}

			@Override
			public void onError(String msg) {
				if (isFinishing()) {
					return;
				}
				ToastUtil.showToast(context, msg);
			}

			@Override
			public void onFinish() {
				if (isFinishing()) {
					return;
				}
				// Closing the dialog in onFinish covers both success and error, except while the
				// activity is finishing.
				LoadingDialog.getInstance().dismiss();
			}
		});
	}

	/**
	 * Removes the names from the adapter and then empties the given list, so callers that still
	 * need the names must pass a copy; null or empty input does nothing.
	 */
	private void removeDeletedItems(ArrayList<String> urls) {
		if (urls == null) {
			return;
		}
		final int size = urls.size();
		if (size == 0) {
			return;
		}
		adapter.removePaths(urls);
		urls.clear();
	}

	/** Drops the named photos from the loaded pages, which the groups of later pages are rebuilt from. */
	private void removeLoadedPics(Collection<String> names) {
		Iterator<ContactRecordItem> it = pics.iterator();
		while (it.hasNext()) {
			if (names.contains(it.next().getName())) {
				it.remove();
			}
		}
	}

	/**
	 * Passes names returned by the detail screen to the adapter's markPathsDownloaded; null or
	 * empty lists are ignored.
	 */
	private void syncRemovedItems(ArrayList<String> removed) {
		if (removed == null) {
			return;
		}
		int n = removed.size();
		if (n == 0) {
			return;
		}
		adapter.markPathsDownloaded(removed);
	}

	/**
	 * Returns the titles of items that are both selectable and checked, or null when the adapter
	 * has no group list; the result is empty, not null, when nothing is checked.
	 */
	private ArrayList<String> getSelectedNames() {
		ArrayList<AlbumItem> groups = adapter.getGroupList();
		if (groups == null) {
			return null;
		}
		ArrayList<String> selectedNames = new ArrayList<String>();
		for (AlbumItem group : groups) {
			ArrayList<MediaItem> items = group.getItems();
			if (items == null) {
				continue;
			}
			for (MediaItem item : items) {
				if (item.isSelected()) {
					if (item.isChecked()) {
						String path = item.getTitle();
						selectedNames.add(path);
					}
				}
			}
		}
		return selectedNames;
	}

	/**
	 * Clears noMore so paging can resume, shows the spinner and loads a first page, which replaces
	 * pics and groups.
	 */
	private void refreshList() {
		noMore = false;
		refreshLayout.setRefreshing(true);
		loadPage(null);
	}

	@Override
	public void onSwipeBack() {
		handleBack();
	}

	/**
	 * Shows the cancel label once every item is checked and the select-all label otherwise, then
	 * writes the count into the select title. For example, 8 of 8 checked shows the cancel label;
	 * 5 of 8 shows select-all.
	 */
	public void updateSelectCount(int count) {
		if (count == getAllCount()) {
			selectButton.setText("取消");
		} else {
			selectButton.setText("全选");
		}
		selectTitle.setText("选中 " + count + " 张");
	}

	/**
	 * Repeated menu key events from a held key are swallowed; the first press and all other keys
	 * pass through.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		int repeatCount = event.getRepeatCount();
		if (repeatCount > 0) {
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Shows the batch bar and the select title bar together and enables the delete and download
	 * buttons.
	 */
	public void showSelectBar() {
		batchLayout.setVisibility(View.VISIBLE);
		selectLayout.setVisibility(View.VISIBLE);
		if (UserSession.getInstance().isLoggedIn()) {
			deleteButton.setEnabled(true);
			downloadButton.setEnabled(true);
		} else {
			deleteButton.setEnabled(true);
			downloadButton.setEnabled(true);
		}
	}

	/**
	 * handleCloudPage reads batchLayout's visibility to detect select mode, so hiding it also ends
	 * select mode for later page rebuilds.
	 */
	public void hideSelectBar() {
		batchLayout.setVisibility(View.GONE);
		selectLayout.setVisibility(View.GONE);
	}

	/**
	 * Needs a logged-in user. Flattens every group into CloudPicItem entries, finds the tapped
	 * photo's index by its download URL, stores the list on the application object and starts the
	 * detail screen with that index as an extra. group and position index into the adapter's group
	 * list.
	 */
	public void openDetail(int group, int position) {
		// 判断是否登陆
		if (!UserSession.getInstance().isLoggedIn()) {
			TipDialog.getInstance(context).show(
					getResources().getString(R.string.out_time_tip));
			return;
		}
		ArrayList<AlbumItem> docGroups = adapter.getGroupList();
		AlbumItem docGroup = docGroups.get(group);
		if (docGroup == null) {
			return;
		}
		ArrayList<MediaItem> items = docGroup.getItems();
		if (items == null) {
			return;
		}
		if (items.size() == 0) {
			return;
		}
		String showTitle = items.get(position).getName();
		ArrayList<CloudPicItem> allItems = new ArrayList<CloudPicItem>();
		String tempDir = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/txbf/tmp/cache/pic/";
		for (AlbumItem docGroup2 : docGroups) {
			ArrayList<MediaItem> items2 = docGroup2.getItems();
			for (MediaItem docItem : items2) {
				String thumbUrl = docItem.getMimeType();
				String previewUrl = docItem.getTitle();
				String folder = docItem.getAlbumName();
				String date = docItem.getThumbUrl();
				// These fields come from the MediaItem mapping in handleCloudPage; the title gets
				// the download URL, which indexOfPic matches.
				CloudPicItem pic = new CloudPicItem();
				pic.setThumbUrl(thumbUrl);
				pic.setPreviewUrl(previewUrl);
				pic.setName(date);
				pic.setLabel(folder);
				pic.setTitle(docItem.getName());
				pic.setDateAdded(docItem.getLength());
				pic.setRemoteUrl(docItem.getPath());
				pic.setLocal(false);
				pic.setLoading(false);
				pic.setLocalPath(null);
				allItems.add(pic);
			}
		}
		Intent intent = new Intent(context, CloudPicDetailActivity.class);
		int index = indexOfPic(showTitle, allItems);
		intent.putExtra("index", index);
		CustomApp.getInstance().setDataGroups(allItems);
		// Started with requestPermission, whose value 10002 is the code onActivityResult checks
		// for detail results.
		startActivityForResult(intent, requestPermission);
	}

	/**
	 * Linear search by title; gives -1 when the list is null or nothing matches, and that -1 is
	 * passed on as the index extra.
	 */
	private int indexOfPic(String pickName, ArrayList<CloudPicItem> list) {
		if (list == null) {
			return -1;
		}
		int size = list.size();
		for (int i = 0; i < size; i++) {
			if (list.get(i).getTitle().equals(pickName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Resets the select button to its select-all label, unchecks everything in the adapter and
	 * hides both bars.
	 */
	public void exitSelectMode() {
		selectLayout.setVisibility(View.GONE);
		selectButton.setText("全选");
		resetSelection();
		hideSelectBar();
	}

	/**
	 * Maps a download URL to its place in groups, with start holding the group index and end the
	 * item index. It returns null for a null name or no groups, and -1, -1 when nothing matches;
	 * the listener callbacks skip both cases.
	 */
	private IndexRange findPosition(String encodeName) {
		if (encodeName == null) {
			return null;
		}
		if (groups == null) {
			return null;
		}
		if (groups.size() == 0) {
			return null;
		}
		IndexRange pnoRange = new IndexRange();
		pnoRange.setStart(-1);
		pnoRange.setEnd(-1);
		for (int i = 0; i < groups.size(); i++) {
			ArrayList<MediaItem> items = groups.get(i).getItems();
			if (items == null) {
				continue;
			}
			for (int j = 0; j < items.size(); j++) {
				if (encodeName.equals(items.get(j).getName())) {
					pnoRange.setStart(i);
					pnoRange.setEnd(j);
					return pnoRange;
				}
			}
		}
		return pnoRange;
	}

	/**
	 * Asks for confirmation first; the dialog closes before deleteSelected sends its request.
	 */
	private void showDeleteConfirm() {
		new ConfirmDialog(context, R.style.dialog, "确认删除选中的照片？",
				new ConfirmDialog.ConfirmListener() {
					@Override
					public void onConfirm(Dialog dialog) {
						dialog.dismiss();
						deleteSelected();
					}
				}).setTitle("提示").setConfirmText("删除").show();
	}

	/**
	 * Hides the list and shows the empty image and text; showList does the reverse.
	 */
	private void showEmptyView() {
		picList.setVisibility(View.GONE);
		emptyImage.setVisibility(View.VISIBLE);
		emptyText.setVisibility(View.VISIBLE);
	}

	private void showList() {
		picList.setVisibility(View.VISIBLE);
		emptyImage.setVisibility(View.GONE);
		emptyText.setVisibility(View.GONE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For detail results, a null intent is ignored. RESULT_OK carries one name to drop from
		// the adapter and pics and ends select mode; result code 100003 carries a list of names
		// passed to syncRemovedItems.
		if (requestCode == 10002) {
			if (data == null) {
				return;
			} else {
				if (resultCode == RESULT_OK) {
					String encodeName = data.getStringExtra("file_encode_name");
					adapter.removeItem(encodeName);
					removeLoadedPics(Collections.singletonList(encodeName));
					hideSelectBar();
				} else if (resultCode == 100003) {
					ArrayList<String> removed = data
							.getStringArrayListExtra("file_encode_name_list");
					syncRemovedItems(removed);
				}
			}
		} else if (requestCode == requestPickLocal) {
			// After a RESULT_OK from the local picker a snackbar shows and the list reloads from
			// the first page.
			if (resultCode == RESULT_OK) {
				String text = getResources().getString(
						R.string.asynced_to_cloud_server);
				SnackbarHelper.show(context, backButton, text);
				refreshLayout.setRefreshing(true);
				refreshList();
			}
		}
	}

	/**
	 * Each callback finds the task URL's group and item through findPosition, sets that item's
	 * state number and redraws the whole adapter: onCompleted sets 1, onStarted and onProgress 2,
	 * onPending 3, onError 4, onRemoved 0. Tasks not found in groups are ignored.
	 */
	public DownloadManager.Listener transferListener = new DownloadManager.Listener() {

		@Override
		public void onCompleted(BaseDownloadTask task) {
			String encodeName = task.getUrl();
			IndexRange pnoRange = findPosition(encodeName);
			if (pnoRange != null) {
				int group = pnoRange.getStart();
				int position = pnoRange.getEnd();
				if (group >= 0) {
					if (position >= 0) {
						groups.get(group).getItems().get(position).setIndex(1);
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		public void onStarted(BaseDownloadTask task) {
			String encodeName = task.getUrl();
			IndexRange pnoRange = findPosition(encodeName);
			if (pnoRange != null) {
				int group = pnoRange.getStart();
				int position = pnoRange.getEnd();
				if (group >= 0) {
					if (position >= 0) {
						groups.get(group).getItems().get(position).setIndex(2);
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		public void onPending(BaseDownloadTask task, int speed, int progress) {
			String encodeName = task.getUrl();
			IndexRange pnoRange = findPosition(encodeName);
			if (pnoRange != null) {
				int group = pnoRange.getStart();
				int position = pnoRange.getEnd();
				if (group >= 0) {
					if (position >= 0) {
						groups.get(group).getItems().get(position).setIndex(3);
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		public void onError(BaseDownloadTask task, Throwable t) {
			String encodeName = task.getUrl();
			IndexRange pnoRange = findPosition(encodeName);
			if (pnoRange != null) {
				int group = pnoRange.getStart();
				int position = pnoRange.getEnd();
				if (group >= 0) {
					if (position >= 0) {
						groups.get(group).getItems().get(position).setIndex(4);
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		public void onProgress(BaseDownloadTask task, int speed, int progress) {
			String encodeName = task.getUrl();
			IndexRange pnoRange = findPosition(encodeName);
			if (pnoRange != null) {
				int group = pnoRange.getStart();
				int position = pnoRange.getEnd();
				if (group >= 0) {
					if (position >= 0) {
						// Progress fires repeatedly, so the state is set and the list redrawn only
						// when it is not already 2.
						if (groups.get(group).getItems().get(position)
								.getIndex() != 2) {
							groups.get(group).getItems().get(position).setIndex(2);
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		public void onRemoved(BaseDownloadTask task) {
			String encodeName = task.getUrl();
			IndexRange pnoRange = findPosition(encodeName);
			if (pnoRange != null) {
				int group = pnoRange.getStart();
				int position = pnoRange.getEnd();
				if (group >= 0) {
					if (position >= 0) {
						groups.get(group).getItems().get(position).setIndex(0);
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	};

	/**
	 * Confirming starts the download and sets the shared UpdateState.mobileDownloadAllowed flag,
	 * so later downloads on mobile data skip this dialog.
	 */
	private void showMobileDownloadTip() {
		String text = getResources().getString(R.string.mobile_net_download_tip);
		new ConfirmDialog(context, R.style.dialog, text, new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm(Dialog dialog) {
				dialog.dismiss();
				downloadSelected();
				UpdateState.mobileDownloadAllowed = true;
			}
		}).setTitle("网络提醒").setConfirmText("下载").show();
	}

	/**
	 * Creates a task for each selectable, checked photo whose file is not yet in cachePath and
	 * skips photos already on disk. Selection ends before the empty check, so if every chosen
	 * photo is already downloaded only a toast appears.
	 */
	private void downloadSelected() {
		ArrayList<DownloadTaskBean> notInLocalTasks = new ArrayList<DownloadTaskBean>();
		for (AlbumItem group : adapter.getGroupList()) {
			ArrayList<MediaItem> items = group.getItems();
			if (items == null) {
				continue;
			}
			for (MediaItem item : items) {
				if (item.isSelected()) {
					if (item.isChecked()) {
						String encodeName = item.getMimeType();
						String fileName = item.getTitle();
						String path = item.getName();
						File target = new File(cachePath, encodeName);
						if (!target.exists()) {
							DownloadTaskBean task = new DownloadTaskBean();
							task.setFileType(1);
							task.setOutputFileName(encodeName);
							// The task URL is what findPosition later matches so transferListener
							// can update this item's state.
							task.setUrl(path);
							notInLocalTasks.add(task);
						}
					}
				}
			}
		}
		resetSelection();
		hideSelectBar();
		if (notInLocalTasks.size() == 0) {
			ToastUtil.showToast(context, "照片已下载");
			return;
		}
		startDownloadService(notInLocalTasks);
	}

	/**
	 * One-entry popup anchored to the add button; entry 0 opens the local picker.
	 */
	private void showAddMenu() {
		ArrayList<String> list = new ArrayList<String>();
		list.add("添加照片");
		final ActionPopupMenu menu = new ActionPopupMenu(context, list);
		menu.show(addButton);
		menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				menu.dismiss();
				if (position == 0) {
					openLocalPicker();
				}
			}
		});
	}

	/**
	 * Passes the tasks to FileDownloadService as an extra in its start intent, under the add-task
	 * command.
	 */
	private void startDownloadService(ArrayList<DownloadTaskBean> notInLocalTasks) {
		Intent service = new Intent(context, FileDownloadService.class);
		service.putExtra("cmd", "cmd_add_task");
		service.putExtra("taskList", notInLocalTasks);
		context.startService(service);
	}

	private void resetSelection() {
		adapter.deselectAll();
	}

	private void clearSelection() {
		adapter.clearSelection();
	}

	/**
	 * Checks every loaded photo through the adapter and returns the count it reports, which the
	 * select button then shows.
	 */
	private int getLoadedCount() {
		return adapter.selectAll();
	}
}
