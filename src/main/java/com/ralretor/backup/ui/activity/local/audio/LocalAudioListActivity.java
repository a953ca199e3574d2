/*
 * Shows the device's audio files in a list, marks which of them already exist in the cloud, and
 * lets a logged-in user check several and pass their paths to the upload screen. On create, views
 * are bound and listeners attached, then the local scan becomes PlaybackState entries kept in
 * allAudios. shownAudios holds the subset the adapter displays, and both lists share the same
 * entry objects. Upload state comes first from the upload queue, then from a cached cloud list,
 * then from a fresh network request. Selection mode depends on the visibility of the two bars and
 * on each entry's checkVisible and checked flags, and the selection totals are recomputed from
 * those flags on every change.
 */
package com.ralretor.backup.ui.activity.local.audio;

import api.ApiUrls;

import app.audio2.LocalAudioAdapter;

import app.cache.AppCachePrefs;
import app.cache.FileListCache;

import app.audio.AudioFile;
import app.audio.AudioList;

import dialog.ConfirmDialog;

import app.dialog.ActionPopupMenu;
import app.dialog.TipDialog;

import callback.HttpCallback;

import app.model11.AuthoredRecord;
import app.model11.TitledRecord;

import app.contact.FileOpener;

import app.parse.HttpHelper;
import app.parse.RequestBuilder;
import app.parse.ResponseParser;

import app.player.PlaybackState;

import session.UserSession;

import snackbar.SnackbarHelper;

import app.contact.ListSorter;

import toast.ToastUtil;

import app.upload2.UploadManager;

import app.util.FileSizeUtil;
import app.util.ViewAnimUtil;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralretor.CustomApp;
import com.ralretor.backup.model.service.upload.UploadTaskBean;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.activity.cloud.acc.CloudSettingActivity;
import com.ralretor.backup.ui.activity.cloud.login.LoginActivity;
import com.ralretor.backup.ui.activity.upload.FileUploadActivity;
import com.ralretor.ui.activity.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalAudioListActivity extends BaseGestureActivity {
	// 本地音频文件列表
	public ArrayList<PlaybackState> shownAudios;
	// 本地所有的音频文件列表
	public ArrayList<PlaybackState> allAudios;
	
	/**
	 * Set to this in onCreate before any view or data setup, because listeners, dialogs and the
	 * adapter use it as their context.
	 */
	public LocalAudioListActivity activityRef;
	
	// 界面控件
	public ImageButton backButton;
	public TextView filterText;
	public SwipeRefreshLayout refreshLayout;
	public ListView audioListView;
	public LocalAudioAdapter audioAdapter;
	public Button uploadButton;
	public RelativeLayout batchUploadBar;
	
	// 批量选择栏控件
	public RelativeLayout selectBar;
	public ImageButton closeButton;
	public TextView selectTitle;
	public TextView selectSubTitle;
	public Button selectAllButton;
	
	// 空布局上的图标和文字
	public ImageView emptyImage;
	public TextView emptyText;
	
	// 当前选中的所有条目的大小
	public long selectedSize = 0;
	// 选中的文件个数
	public int selectedCount = 0;
	// 当前是否正在拉取云端数据
	public boolean loading;
	// 是否是从云端过来的
	public boolean fromCloud = false;
	// 登录请求码
	public final int loginRequestCode = 10001;
	// 上传请求码
	public final int uploadRequestCode = 10002;
	
	/**
	 * Created together with the activity, so its callback runs on the main thread; loadDurations
	 * posts to it from its worker thread, so the adapter is refreshed on the UI thread.
	 */
	public Handler refreshHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			audioAdapter.notifyDataSetChanged();
			return false;
		}
	});
	
	/**
	 * Handles the cloud list request posted by requestCloudAudioList; every branch returns early
	 * when the activity is finishing, so a closing screen's views are not touched.
	 */
	public HttpCallback syncCallback = new HttpCallback() {
		@Override
		public void onSuccess(String result) {
			if (isFinishing()) {
				return;
			}
			if (result == null) {
				return;
			}
			// 将数据缓存到本地
			AppCachePrefs.setCloudAudioListCacheData(result);
			// The raw response is cached before it is parsed, so a later loadAudioList can apply
			// it before the network answers.
			AudioList audioList = ResponseParser.parseAudioListResult(result);
			applyUploadStatus(audioList);
			
			boolean hasAudio = false;
			if (audioList != null && audioList.getFiles() != null) {
				ArrayList<AudioFile> audio = audioList.getFiles();
				if (audio.size() > 0) {
					hasAudio = true;
				}
			}
			
			// The filter label, hidden since initViews, appears only once the cloud returns at
			// least one audio file.
			if (hasAudio) {
				showFilterTextAnimated();
			}
		}
		
		@Override
		public void onFailure(String msg) {
			if (isFinishing()) {
				return;
			}
			ToastUtil.showText(activityRef, msg);
		}
		
		@Override
		public void onFinish() {
			if (isFinishing()) {
				return;
			}
			// onFinish follows both success and failure: it clears loading, hides every checkbox
			// and disables the refresh layout again, so pull-to-refresh stays off outside a
			// request.
			loading = false;
			for (PlaybackState entry : shownAudios) {
				entry.setCheckVisible(false);
			}
			audioAdapter.notifyDataSetChanged();
			refreshLayout.setRefreshing(false);
			refreshLayout.setEnabled(false);
		}
	};
	
	/**
	 * 更新界面上云端文件的上传状态
	 * 
	 * @param audioList 云端音频文件列表
	 */
	private void applyUploadStatus(AudioList audioList) {
		// Only a parsed list with code 0 changes anything; a null list or a nonzero code leaves
		// every state as it was.
		if (audioList == null) {
			return;
		}
		int code = audioList.getCode();
		if (code != 0) {
			return;
		}
		// Only entries in shownAudios are updated, so under a filter the entries it hides keep
		// their old state.
		ArrayList<AudioFile> cloudAudios = audioList.getFiles();
		if (cloudAudios == null || cloudAudios.size() <= 0) {
			// 如果未从云端获取到文件列表
			// 将所有的文件都标记为未上传
			for (PlaybackState entry : shownAudios) {
				entry.setUploadState(0);
			}
			audioAdapter.notifyDataSetChanged();
			return;
		}
		// 遍历所有的本地文件
		for (PlaybackState entry : shownAudios) {
			// 查找是否在云端中存在
			if (isUploaded(entry, cloudAudios)) {
				// A match only ever raises an entry to 1; an entry with no match keeps its state,
				// such as a queue state set in loadAudioList.
				entry.setUploadState(1);
			}
		}
		audioAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 设置点击监听事件
	 */
	private void setListeners() {
		// 返回按钮的监听事件
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBackOrFinish();
			}
		});
		
		// 标题栏显示的监听事件
		filterText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFilterPopup();
			}
		});
		
		// 上传按钮监听事件
		uploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startUpload();
			}
		});
		
		// 关闭按钮监听事件
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 关闭选择群界面
				selectBar.setVisibility(View.GONE);
				// 隐藏批量上传等界面
				exitSelectMode();
			}
		});
		
		// 全选按钮监听事件
		selectAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 获取音频列表
				if (shownAudios == null) {
					return;
				}
				// 获取音频列表适配器
				if (audioAdapter == null) {
					return;
				}
				// The button's own text holds the toggle state: while it reads 全选, a press checks
				// every shown entry, and while it reads 取消, a press unchecks them all.
				String allSelText = "全选";
				String cancelAllSelText = "取消";
				// 判断按钮上要显示的文字
				if (selectAllButton.getText().toString().equals(allSelText)) {
					selectAllItems();
					selectAllButton.setText(cancelAllSelText);
					// Passing true also runs the capacity check, which can open the expand dialog
					// right after select-all.
					updateSelectionInfo(true);
				} else if (selectAllButton.getText().toString()
						.equals(cancelAllSelText)) {
					deselectAllItems();
					selectAllButton.setText(allSelText);
					updateSelectionInfo(false);
				}
				// 更新界面
				audioAdapter.notifyDataSetChanged();
			}
		});
		
		// ListView的Item点击事件
		audioListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
			                        int position, long arg3) {
				// The batch bar's visibility decides what a tap does: visible means the tap
				// toggles the check, hidden means it opens the file.
				if (batchUploadBar.getVisibility() == View.VISIBLE) {
					// 如果显示批量上传界面，则取反选中状态
					toggleItemSelection(position);
				} else {
					// 获取当前选中的音频文件
					String audioPath = shownAudios.get(position).getPath();
					// 打开文件
					FileOpener.withContext(activityRef).openFile(audioPath);
				}
			}
		});
		
		// ListView的Item长按事件
		audioListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
			                               int position, long arg3) {
				// A long press in selection mode leaves it; otherwise enterSelectModeAt may open
				// the login screen instead. Returning true consumes the press, so no item click
				// follows.
				if (batchUploadBar.getVisibility() == View.VISIBLE) {
					// 隐藏选择弹框
					exitSelectMode();
				} else {
					// 如果未显示选择框（批量上传框），则点击后显示批量上传框
					enterSelectModeAt(position);
				}
				return true;
			}
		});
	}
	
	/**
	 * 弹出显示顶部菜单
	 */
	private void showFilterPopup() {
		// 弹框上显示的菜单项
		ArrayList<String> menuItems = new ArrayList<>();
		// Menu positions 0, 1 and 2 map to the switch cases below, so the order here must match
		// them.
		menuItems.add("显示全部");
		menuItems.add("仅显示未上传");
		menuItems.add("仅显示已上传");
		// 创建弹出菜单对象
		final ActionPopupMenu popupMenu = new ActionPopupMenu(activityRef,
				menuItems);
		// 显示菜单
		popupMenu.show(filterText);
		// 菜单项的点击监听事件
		popupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
			                        int arg2, long arg3) {
				// While a cloud sync is running, the popup stays open and the choice is ignored.
				if (loading) {
					ToastUtil.showText(activityRef, "正在刷新数据");
					return;
				}
				// 关闭弹出菜单
				popupMenu.dismiss();
				// 获取当前用户选中的节点，并显示选择后的内容
				String selItemText = filterText.getText().toString();
				switch (arg2) {
					case 0:
						if (!selItemText.equals("显示全部")) {
							filterText.setText("显示全部");
							resetList();
						}
						break;
					case 1:
						if (!selItemText.equals("仅显示未上传")) {
							filterText.setText("仅显示未上传");
							filterNotUploaded();
						}
						break;
					case 2:
						if (!selItemText.equals("仅显示已上传")) {
							filterText.setText("仅显示已上传");
							filterUploaded();
						}
						break;
					default:
						break;
				}
			}
		});
	}
	
	/**
	 * 选中所有条目
	 *
	 * @return 未上传的条目数
	 */
	private int selectAllItems() {
		// Checks every shown entry, uploaded ones included; calculateSelection and startUpload
		// later leave out state 1, so those entries add nothing to the totals or to the upload.
		int notUploadedCount = 0;
		for (PlaybackState entry : shownAudios) {
			if (entry.getUploadState() != 1) {
				notUploadedCount++;
			}
			entry.setCheckVisible(true);
			entry.setChecked(true);
		}
		return notUploadedCount;
	}
	
	/**
	 * 取消选择所有条目
	 *
	 */
	private void deselectAllItems() {
		// Checkboxes stay visible, so selection mode goes on with nothing checked.
		for (PlaybackState entry : shownAudios) {
			entry.setCheckVisible(true);
			entry.setChecked(false);
		}
	}
	
	/**
	 * 切换指定条目的选中状态
	 * 
	 * @param index		条目下标
	 */
	private void toggleItemSelection(int index) {
		// 取反被点击的条目的选中状态
		boolean entryUsable = shownAudios.get(index).isChecked();
		if (entryUsable) {
			shownAudios.get(index).setChecked(false);
			updateSelectionInfo(false);
		} else {
			shownAudios.get(index).setChecked(true);
			updateSelectionInfo(true);
		}
		audioAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 将所有的音频文件都显示出来
	 *
	 */
	private void resetList() {
		// 关闭选中框
		if (selectBar.getVisibility() == View.VISIBLE) {
			exitSelectMode();
		}
		shownAudios = new ArrayList<>();
		shownAudios.addAll(allAudios);
		audioAdapter = new LocalAudioAdapter(activityRef, shownAudios);
		audioListView.setAdapter(audioAdapter);
	}
	
	/**
	 * 只显示未上传的文件
	 */
	private void filterNotUploaded() {
		// 关闭选择框
		if (selectBar.getVisibility() == View.VISIBLE) {
			exitSelectMode();
		}
		shownAudios = new ArrayList<>();
		// States 0, 2, 3 and 4 are kept and 1 is dropped; any other value is dropped too, so such
		// an entry appears only under 显示全部.
		for (PlaybackState entry : allAudios) {
			switch (entry.getUploadState()) {
				case 0:
					shownAudios.add(entry);
					break;
				case 1:
					// 跳过已上传的文件
					break;
				case 2:
					shownAudios.add(entry);
					break;
				case 3:
					shownAudios.add(entry);
					break;
				case 4:
					shownAudios.add(entry);
					break;
				default:
					break;
			}
		}
		audioAdapter = new LocalAudioAdapter(activityRef, shownAudios);
		audioListView.setAdapter(audioAdapter);
	}
	
	/**
	 * 只显示已上传的文件
	 */
	private void filterUploaded() {
		// 关闭选择框
		if (selectBar.getVisibility() == View.VISIBLE) {
			exitSelectMode();
		}
		shownAudios = new ArrayList<>();
		for (PlaybackState entry : allAudios) {
			// Only state 1 counts as uploaded, the same value that applyUploadStatus and
			// markPathUploaded set.
			if (entry.getUploadState() == 1) {
				shownAudios.add(entry);
			}
		}
		audioAdapter = new LocalAudioAdapter(activityRef, shownAudios);
		audioListView.setAdapter(audioAdapter);
	}
	
	/**
	 * Refreshes the selection bar from calculateSelection; with increase true it also checks
	 * capacity. Example: if CustomApp.getStartTime() gives 1000, getUsedCapacity gives 700 and 300
	 * bytes are selected, then 700 + 300 >= 1000 and the expand dialog appears.
	 */
	private void updateSelectionInfo(boolean increase) {
		// 根据当前的选择，更新选择栏的显示内容
		calculateSelection();
		// 更新选择栏上的标题
		selectTitle.setText("选中 " + selectedCount + " 个");
		// 获取文件大小
		String selectedSizeString = FileSizeUtil
				.formatSize(selectedSize);
		// 更新子标题
		selectSubTitle.setText(" ( " + selectedSizeString + " ) ");
		selectSubTitle.setVisibility(View.VISIBLE);
		if (increase) {
			long totalCapacity = CustomApp.getInstance().getStartTime();
			long usedCapacity = getUsedCapacity();
			// 判断是否大于容量大小
			if ((usedCapacity + selectedSize) >= totalCapacity) {
				showExpandCapacityDialog();
			}
		}
		
	}
	
	/**
	 * 获取已经使用的容量
	 */
	private long getUsedCapacity() {
		// The four values read from CustomApp are summed and treated as used capacity; the same
		// sum feeds both updateSelectionInfo and startUpload.
		long usedCapacity = CustomApp.getInstance().getEndTime()
				+ CustomApp.getInstance().getLastSyncTime() + CustomApp.getInstance().getTimestamp()
				+ CustomApp.getInstance().getTotalSize();
		return usedCapacity;
	}
	
	/**
	 * 根据用户的当前选择，计算选中的文件的总大小
	 */
	private int calculateSelection() {
		// 定义要统计的总大小的变量
		selectedSize = 0;
		selectedCount = 0;
		int allSelNum = 0;
		// 遍历所有的选中的文件，找到文件大小，并累加
		ArrayList<String> entryList = new ArrayList<>();
		for (PlaybackState entry : shownAudios) {
			// 只统计未上传的条目
			if (entry.getUploadState() != 1) {
				allSelNum++;
				boolean entrySelectable = entry.isCheckVisible();
				boolean entryUsable = entry.isChecked();
				// 可用，且选中节点
				if (entrySelectable && entryUsable) {
					entryList.add(entry.getPath());
					// 显示的选中个数+1
					selectedCount++;
				}
			}
		}
		if (entryList.size() > 0) {
			for (String file : entryList) {
				File audioFile = new File(file);
				if (audioFile.exists() && audioFile.isFile()) {
					selectedSize += audioFile.length();
				}
			}
		}
		return allSelNum;
	}
	
	/**
	 * 加载本地音频文件列表
	 */
	private void initData() {
		Intent intent = getIntent();
		// fromCloud stays false unless the extra is present.
		if (intent.hasExtra("is_from_cloud")) {
			fromCloud = intent.getBooleanExtra("is_from_cloud", false);
		}
		filterText.setText("显示全部");
		// scanLocalAudios returns null rather than an empty list when nothing is found, and both
		// cases fall to the empty layout.
		ArrayList<AuthoredRecord> audioFileList = scanLocalAudios();
		if (audioFileList != null && audioFileList.size() > 0) {
			emptyImage.setVisibility(View.GONE);
			emptyText.setVisibility(View.GONE);
			loadAudioList(audioFileList);
		} else {
			// 显示空界面
			emptyImage.setVisibility(View.VISIBLE);
			emptyText.setVisibility(View.VISIBLE);
			refreshLayout.setEnabled(false);
		}
	}
	
	/**
	 * 加载音频文件列表
	 * 
	 * @param audioList 音频文件列表
	 * 
	 */
	private void loadAudioList(ArrayList<AuthoredRecord> audioList) {
		if (audioList != null && audioList.size() > 0) {
			// 隐藏空布局
			emptyImage.setVisibility(View.GONE);
			emptyText.setVisibility(View.GONE);
			// 获取上传队列
			UploadManager upMgr = UploadManager.getInstance(activityRef);
			// The queue is read once and then searched for every file.
			ArrayList<UploadTaskBean> uploadQueue = upMgr.getUploadQueue();
			// 初始化音频文件列表
			allAudios = new ArrayList<>();
			for (AuthoredRecord fileInfo : audioList) {
				String filePath = fileInfo.getPath();
				File audioFile = new File(filePath);
				// 如果文件不存在，或不是文件，则不显示
				if (!audioFile.exists() || !audioFile.isFile()) {
					continue;
				}
				String fileName = fileInfo.getName();
				// 添加到列表中
				PlaybackState entry = new PlaybackState();
				entry.setName(fileName);
				entry.setDate(fileInfo.getDate());
				entry.setPath(filePath);
				// 播放时长，先设为0，之后再异步加载
				entry.setDuration(0);
				
				// 扫描上传队列，设置文件的上传状态
				if (uploadQueue != null && uploadQueue.size() > 0) {
					// 上传队列不为空，检查文件是否在上传队列中
					for (UploadTaskBean task : uploadQueue) {
						// Path comparison is exact and case-sensitive; if several queue tasks
						// share a path, the last of them in the queue sets the state.
						if (task.getFilePath().equals(filePath)) {
							// 找到此文件，将上传状态设置为当前值
							entry.setUploadState(task.getUploadState());
						}
					}
				}
				// 设置文件大小
				entry.setSize(audioFile.length());
				allAudios.add(entry);
			}
			// Sorting happens before shownAudios copies allAudios, so both start in the same
			// order, and the filters keep that order because they walk allAudios.
			ListSorter.sortByDate(allAudios);
			shownAudios = new ArrayList<>();
			shownAudios.addAll(allAudios);
			audioAdapter = new LocalAudioAdapter(activityRef, shownAudios);
			audioListView.setAdapter(audioAdapter);
			
			// All cloud work, the duration scan included, runs only for a logged-in user;
			// otherwise durations stay 0 and no sync starts.
			if (UserSession.getInstance().isLoggedIn()) {
				loadDurationsAsync();
				String audioListCache = AppCachePrefs
						.getCloudAudioListCacheData();
				// The cached list is applied first so upload marks show at once; the network reply
				// later goes through the same applyUploadStatus.
				if (audioListCache != null && audioListCache.length() > 0) {
					AudioList cacheAudioList = ResponseParser
							.parseAudioListResult(audioListCache);
					applyUploadStatus(cacheAudioList);
				}
				// This posts the cloud audio list request. It does not open the
				// login screen.
				requestCloudAudioList();
			}
		} else {
			// 显示空布局上的提示信息
			emptyImage.setVisibility(View.VISIBLE);
			emptyText.setVisibility(View.VISIBLE);
			refreshLayout.setEnabled(false);
		}
	}
	
	/**
	 * 在子线程中加载音频时长
	 */
	private void loadDurationsAsync() {
		// Each file's MediaPlayer.prepare call blocks, so the work runs on a plain thread and its
		// results reach the list through refreshHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadDurations();
			}
		}).start();
	}
	
	private void showFilterTextAnimated() {
		filterText.setVisibility(View.VISIBLE);
		ViewAnimUtil.animateVisibility(filterText, View.VISIBLE, 400);
	}
	
	/**
	 * 加载音频时长
	 */
	private void loadDurations() {
		// Each file gets its own MediaPlayer, released in finally even when setDataSource or
		// prepare throws; a failing file keeps duration 0 and the loop goes on. A single refresh
		// message is sent at the end, and only if some duration was read.
		boolean needRefresh = false;
		for (PlaybackState entry : allAudios) {
			String localFilePath = entry.getPath();
			MediaPlayer player = null;
			try {
				player = new MediaPlayer();
				player.setDataSource(localFilePath);
				player.prepare();
				long duration = player.getDuration();
				entry.setDuration(duration);
				needRefresh = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (player != null) {
					player.release();
				}
			}
		}
		if (needRefresh) {
			refreshHandler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * 开始上传
	 * 
	 */
	private void startUpload() {
		// Checks run in this order: valid session, then free capacity against selectedSize, then
		// no sync running; each failure shows a message and stops.
		if (!UserSession.getInstance().isSessionValid()) {
			String outTimeTip = getResources()
					.getString(R.string.out_time_tip);
			TipDialog.create(activityRef).show(outTimeTip);
			return;
		}
		long totalCapacity = CustomApp.getInstance().getStartTime();
		long usedCapacity = getUsedCapacity();
		// 判断是否大于容量大小
		if ((totalCapacity - usedCapacity) <= selectedSize) {
			showExpandCapacityDialog();
			return;
		}
		if (refreshLayout.isRefreshing()) {
			ToastUtil.showRes(activityRef, R.string.data_syncing);
			return;
		}
		// 遍历条目，收集选中且未上传的文件
		ArrayList<String> uploadFileList = new ArrayList<>();
		for (PlaybackState entry : shownAudios) {
			String entryPath = entry.getPath();
			boolean entrySelectable = entry.isCheckVisible();
			boolean entrySelected = entry.isChecked();
			int entryState = entry.getUploadState();
			// An entry goes to the upload only when its checkbox is visible and checked and its
			// state is not 1, the same rule calculateSelection uses.
			if (entrySelectable && entrySelected) {
				// 可用，且选中
				if (entryState == 1) {
					// 文件已上传，请勿重复上传
					continue;
				} else {
					// 添加到上传列表中
					uploadFileList.add(entryPath);
				}
			}
		}
		// 没有选中的音频文件，显示提示信息
		if (uploadFileList.size() == 0) {
			ToastUtil.showText(activityRef, "没有音频文件被选中");
			return;
		}
		// 收起选择界面和批量上传界面
		exitSelectMode();
		// 启动上传
		startUploadActivity(uploadFileList);
	}
	
	/**
	 * 显示扩容对话框
	 *
	 */
	private void showExpandCapacityDialog() {
		String expandMsg = getResources().getString(R.string.expand_capacity);
		// Confirming opens CloudSettingActivity with is_expend_capacity set to true.
		ConfirmDialog.ConfirmListener confirmListener = new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm(Dialog dlg) {
				dlg.dismiss();
				// 打开用户中心
				Intent intent = new Intent(activityRef, CloudSettingActivity.class);
				intent.putExtra("is_expend_capacity", true);
				startActivity(intent);
			}
		};
		new ConfirmDialog(activityRef, R.style.dialog, expandMsg,
				confirmListener).setTitleText("提示").setConfirmText("扩容").show();
	}
	
	/**
	 * 启动文件上传界面
	 * 
	 * @param fileList 要上传的文件路径列表
	 */
	private void startUploadActivity(ArrayList<String> fileList) {
		if (fileList == null) {
			return;
		}
		if (fileList.size() == 0) {
			return;
		}
		Intent intent = new Intent(activityRef, FileUploadActivity.class);
		// onActivityResult reads the same file_path_list key back from the result intent.
		intent.putExtra("file_type", 3);
		intent.putStringArrayListExtra("file_path_list", fileList);
		startActivityForResult(intent, uploadRequestCode);
	}
	
	@Override
	public void onSwipeBack() {
		// Swipe-back follows the same rule as the back key and the back button.
		handleBackOrFinish();
	}
	
	/**
	 * 选择模式下退出选择模式，否则关闭界面
	 */
	private void handleBackOrFinish() {
		// For back handling, selectBar's visibility marks selection mode, while item clicks test
		// batchUploadBar; showSelectionBars and hideSelectionBars keep the two in step.
		if (selectBar.getVisibility() == View.VISIBLE) {
			exitSelectMode();
		} else {
			finish();
		}
	}
	
	/**
	 * 向服务器请求云端音频列表，并显示刷新状态
	 * 
	 */
	private void requestCloudAudioList() {
		// 先启用下拉刷新控件
		refreshLayout.setEnabled(true);
		// The spinner and loading are set before the request is posted, and syncCallback.onFinish
		// clears both.
		refreshLayout.setRefreshing(true);
		loading = true;
		
		// 向服务器请求数据
		String jsonReq = RequestBuilder.buildSimpleRequest();
		String url = ApiUrls.getAudioListUrl();
		HttpHelper.postJson(activityRef, url, jsonReq, syncCallback);
	}
	
	/**
	 * 启动登录界面
	 * 
	 * 
	 */
	public void startLoginActivityForResult() {
		// The result returns under loginRequestCode, where RESULT_OK starts a cloud sync.
		Intent intent = new Intent(activityRef, LoginActivity.class);
		startActivityForResult(intent, loginRequestCode);
	}
	
	/**
	 * 查询所有的音频文件
	 * 
	 * @return 所有音频文件
	 */
	private ArrayList<AuthoredRecord> scanLocalAudios() {
		// Each TitledRecord maps url to path, title to name and summary to date; a null or empty
		// scan returns null.
		FileListCache cache = new FileListCache(activityRef);
		List<TitledRecord> audioList = cache.loadAudioFiles();
		if (audioList == null) {
			return null;
		}
		int audioCount = audioList.size();
		if (audioCount == 0) {
			return null;
		}
		// 返回的结果安全封装类中
		ArrayList<AuthoredRecord> result = new ArrayList<>();
		// 遍历每个音频文件，获取其基本信息
		for (TitledRecord titledEntry : audioList) {
			AuthoredRecord entry = new AuthoredRecord();
			String pathKey = titledEntry.getUrl();
			String descKey = titledEntry.getTitle();
			entry.setDate(titledEntry.getSummary());
			entry.setPath(pathKey);
			entry.setName(descKey);
			result.add(entry);
		}
		return result;
	}
	
	private void markPathUploaded(String path) {
		if (path == null) {
			return;
		}
		// Both sides are lowercased, so a returned path that differs only in letter case still
		// marks the entry; only shownAudios is searched.
		String target = path.toLowerCase();
		for (PlaybackState entry : shownAudios) {
			String entryPath = entry.getPath();
			String lowerPath = entryPath.toLowerCase();
			if (lowerPath.equals(target)) {
				entry.setUploadState(1);
			}
		}
	}
	
	private void markUploadedPaths(ArrayList<String> successfulFiles) {
		if (successfulFiles == null) {
			return;
		}
		for (String successfulFile : successfulFiles) {
			markPathUploaded(successfulFile);
		}
		// The adapter is refreshed once after all paths are marked.
		audioAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Leaves every shown entry with a hidden checkbox but checked set to true; since counting
	 * needs a visible checkbox, nothing stays selected, and enterSelectModeAt resets checked
	 * before the next selection.
	 */
	private void exitSelectMode() {
		// 隐藏取消按钮等批量上传界面
		selectBar.setVisibility(View.GONE);
		// 更新选择栏上全选按钮文本
		selectAllButton.setText("全选");
		// 隐藏批量上传界面
		hideSelectionBars();
		// 取消全部的选择
		for (PlaybackState entry : shownAudios) {
			entry.setCheckVisible(false);
			entry.setChecked(true);
		}
		if (audioAdapter != null) {
			audioAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 初始化界面控件
	 */
	private void initViews() {
		// bindViews has to run before setListeners, because the listeners are attached to the
		// fields it fills.
		toolbarHelper.titleBar(R.id.toolbar).init();
		// 获取布局文件上的控件
		bindViews();
		// 设置监听事件
		setListeners();
		// 刷新布局设置
		refreshLayout.setEnabled(false);
		refreshLayout.setColorSchemeResources(R.color.blue);
		// 5.0中增加了水波纹特性
		if (CustomApp.getInstance().getSdkVersion() >= 21) {
			// 设置上传按钮的背景为水波纹样式
			uploadButton.setBackgroundResource(R.drawable.ripple_bg);
			// 设置ListView的选中条目为水波纹背景
			audioListView.setSelector(R.drawable.ripple_bg_white);
		}
		hideSelectionBars();
		// The filter label stays hidden until a cloud sync returns files.
		filterText.setVisibility(View.GONE);
	}
	
	private void hideSelectionBars() {
		selectBar.setVisibility(View.GONE);
		batchUploadBar.setVisibility(View.GONE);
	}
	
	/**
	 * Only byte sizes are compared: a local entry counts as uploaded if any cloud file has exactly
	 * its size, whatever that file's name or path. Example: a local file of 5,242,880 bytes
	 * matches a cloud entry of 5,242,880 bytes.
	 */
	private boolean isUploaded(PlaybackState localEntry, ArrayList<AudioFile> cloudAudios) {
		for (AudioFile cloudEntry : cloudAudios) {
			long cloudSize = cloudEntry.getSize();
			if (localEntry.getSize() == cloudSize) {
				return true;
			}
		}
		return false;
	}
	
	private void bindViews() {
		backButton = (ImageButton) findViewById(R.id.ib_back);
		filterText = (TextView) findViewById(R.id.tv_show);
		audioListView = (ListView) findViewById(R.id.lv_audio);
		uploadButton = (Button) findViewById(R.id.btn_upload);
		batchUploadBar = (RelativeLayout) findViewById(R.id.rl_audio_bak_batch);
		
		// 批量上传界面控件
		selectBar = (RelativeLayout) findViewById(R.id.rl_sel);
		closeButton = (ImageButton) findViewById(R.id.ib_close);
		selectTitle = (TextView) findViewById(R.id.tv_sel_title);
		selectSubTitle = (TextView) findViewById(R.id.tv_sel_sub_title);
		selectAllButton = (Button) findViewById(R.id.btn_sel);
		// 空布局上的控件
		emptyImage = (ImageView) findViewById(R.id.iv_empty);
		emptyText = (TextView) findViewById(R.id.tv_empty);
		// 获取刷新布局
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_loading);
	}
	
	/**
	 * 选中某个位置Item
	 * @param position 条目位置
	 */
	public void enterSelectModeAt(int position) {
		// 判断用户是否已经登录
		if (!UserSession.getInstance().isLoggedIn()) {
			// 未登录，启动登录窗口
			startLoginActivityForResult();
			return;
		}
		
		// 检查是否正在加载数据
		if (refreshLayout.isRefreshing()) {
			// 显示提示信息
			ToastUtil.showRes(activityRef, R.string.data_syncing);
			return;
		}
		
		// 显示底部批量上传框
		if (batchUploadBar.getVisibility() != View.VISIBLE) {
			showSelectionBars();
		}
		// 取消全选
		for (PlaybackState entry : shownAudios) {
			// Every entry gets a visible, unchecked box, and only the pressed one is then checked,
			// so a long press always starts a one-item selection.
			entry.setCheckVisible(true);
			entry.setChecked(false);
		}
		// 只选中当前点击的条目
		shownAudios.get(position).setChecked(true);
		audioAdapter.notifyDataSetChanged();
		// The capacity check runs here as well, so selecting one large file can show the expand
		// dialog at once.
		updateSelectionInfo(true);
	}
	
	private void showSelectionBars() {
		selectBar.setVisibility(View.VISIBLE);
		batchUploadBar.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A login result with RESULT_OK starts a cloud sync; upload results are handled for both
		// RESULT_OK and RESULT_CANCELED, each returning early when no data comes back.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == loginRequestCode) {
			if (resultCode == RESULT_OK) {
				requestCloudAudioList();
			}
		} else if (requestCode == uploadRequestCode) {
			if (resultCode == RESULT_OK) {
				if (data == null) {
					return;
				}
				// When this screen was opened from the cloud side, a finished upload returns
				// RESULT_OK to the caller and closes, without updating the list.
				if (fromCloud) {
					setResult(RESULT_OK);
					finish();
					return;
				}
				ArrayList<String> successfulFiles = data
						.getStringArrayListExtra(
								"file_path_list");
				selectAllButton.setText("全选");
				// 收起选择界面和批量上传界面
				exitSelectMode();
				// The snackbar shows only when at least one path came back, after
				// markUploadedPaths has set those entries to 1.
				if (successfulFiles != null && successfulFiles.size() > 0) {
					markUploadedPaths(successfulFiles);
					String msg = getResources()
							.getString(R.string.asynced_to_cloud_server);
					SnackbarHelper.show(activityRef, backButton, msg);
				}
			} else if (resultCode == RESULT_CANCELED) {
				// A cancelled upload can still report paths that were sent, so they are marked as
				// uploaded the same way, only without the snackbar.
				if (data == null) {
					return;
				}
				if (fromCloud) {
					setResult(RESULT_OK);
					finish();
					return;
				}
				ArrayList<String> successfulFiles = data
						.getStringArrayListExtra(
								"file_path_list");
				selectAllButton.setText("全选");
				// 收起选择界面和批量上传界面
				exitSelectMode();
				markUploadedPaths(successfulFiles);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 加载布局文件
		setContentView(R.layout.activity_local_audio_list);
		// Assigned before initViews and initData, because both pass it on as a context.
		activityRef = this;
		// 初始化界面控件
		initViews();
		// 加载本地音频文件
		initData();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// KEYCODE_BACK按键被点击
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleBackOrFinish();
			return true;
		}
		// Only back is consumed here, and it either leaves select mode or finishes the activity.
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Repeated events from a held menu key are swallowed; the first press and all other keys
		// pass through.
		if (event.getRepeatCount() > 0) {
			// 屏蔽菜单键的重复按下
			if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
}
