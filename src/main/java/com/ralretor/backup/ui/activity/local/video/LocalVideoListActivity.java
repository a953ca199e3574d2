/*
 * Shows the device's local videos grouped into albums by the first ten characters of each file's
 * date string, and lets a logged-in user pick videos in a selection mode and pass their paths to
 * an upload screen. scanLocalVideos reads the file list and buildAlbums groups it into albums.
 * displayAlbums either mirrors that list or holds filtered copies of it for the VideoAdapter, and
 * the public selection methods take album and clip indexes into displayAlbums. Upload state lives
 * in each ClipInfo's rotation value, where 1 means uploaded, and is set from the upload queue, the
 * cached and live server lists, and paths returned by the upload screen. A background thread reads
 * durations, then posts to the main-thread handler, which refreshes the list and builds
 * thumbnails.
 */
package com.ralretor.backup.ui.activity.local.video;

import callback.HttpCallback;

import app.dialog.ActionPopupMenu;
import app.dialog.TipDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import app.cache.AlbumDirCache;
import app.cache.AppCachePrefs;
import app.cache.FileListCache;
import app.contact.ListSorter;
import app.model10.ClipGroup;
import app.model10.ClipInfo;
import app.model4.IndexRange;
import app.parse.HttpHelper;
import app.parse.RequestBuilder;
import app.parse.ResponseParser;
import app.thumbnail.ThumbnailGenerator;
import app.upload2.UploadManager;
import app.util.DateFormatter;
import app.util.FileSizeUtil;
import app.util.FileTypeUtil;
import app.util.ViewAnimUtil;

import com.ralretor.CustomApp;
import com.ralretor.backup.model.service.upload.UploadTaskBean;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.activity.cloud.acc.CloudSettingActivity;
import com.ralretor.backup.ui.activity.cloud.login.LoginActivity;
import com.ralretor.backup.ui.activity.local.video.dirsetting.SettingVideoAlbumDirActivity;
import com.ralretor.backup.ui.activity.upload.FileUploadActivity;
import com.ralretor.ui.activity.R;

import dialog.ConfirmDialog;

import app.video.FileItem;
import app.video.VideoListResult;

import session.UserSession;

import snackbar.SnackbarHelper;

import toast.ToastUtil;

import app.model11.OwnedRecord;
import app.model11.TitledRecord;

import adapter.VideoAdapter;

import api.ApiUrls;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地视频列表界面
 */
public class LocalVideoListActivity extends BaseGestureActivity {
	
	/**
	 * Alias of this, used as the Context and activity inside anonymous listeners and callbacks. It
	 * is set in onCreate before any view setup.
	 */
	private LocalVideoListActivity context;
	
	// 视频专辑
	private ArrayList<ClipGroup> albums;
	
	// 显示在界面上的视频专辑
	private ArrayList<ClipGroup> displayAlbums;
	
	// 视频列表展示适配器
	private VideoAdapter adapter;
	
	// 缩略图生成器
	private ThumbnailGenerator scanner;
	
	// 列表视图
	private RecyclerView videoList;
	
	// 上传按钮
	private Button uploadButton;
	
	// 选择条目后显示的工具栏
	private RelativeLayout batchLayout;
	
	// 选择模式的标题栏
	private RelativeLayout selectLayout;
	
	// 选择条目后显示的工具栏内的关闭
	private ImageButton closeButton;
	
	// 条目个数的提示语
	private TextView selectTitle;
	
	// 选中文件占用存储空间的提示语
	private TextView selectSubTitle;
	
	// 选择条目后显示的工具栏内的全选按钮
	private Button selectAllButton;
	
	// 空视图图片
	private ImageView emptyImage;
	
	// 空提示
	private TextView emptyText;
	
	// back键
	private ImageButton backButton;
	
	// 筛选
	private TextView filterText;
	
	// 下拉刷新
	private SwipeRefreshLayout refreshLayout;
	
	/**
	 * Request codes let onActivityResult tell which screen returned: login, the album folder
	 * setting, or the upload screen.
	 */
	private final int loginRequestCode = 10001;
	
	private final int albumDirRequestCode = 10003;
	
	private final int uploadRequestCode = 10002;
	
	// 当前已选中待上传文件总量
	private long selectedSize = 0L;
	
	// 文件夹式管理
	private TextView albumText;
	
	// 加载过程中不允许筛选数据
	private boolean loading;
	
	// 视频文件过滤的文件夹列表
	private ArrayList<String> folderFilter = null;
	
	/**
	 * Built while the activity is constructed on the main thread, so messages from the duration
	 * thread are handled there. It refreshes the adapter and then generates thumbnails.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			adapter.notifyDataSetChanged();
			generateThumbnails();
			return false;
		}
	});
	
	/**
	 * Views must be bound before loadAllVideos, which writes to the empty views, the list and the
	 * refresh layout.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local_video_list);
		
		context = this;
		setupViews();
		loadAllVideos();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * 设置界面
	 */
	private void setupViews() {
		toolbarHelper.titleBar(R.id.toolbar).init();
		initViews();
		bindListeners();
		
		// Pull-to-refresh stays disabled here. syncWithServer enables it only to show its spinner
		// during a request, and scanCallback disables it again.
		refreshLayout.setEnabled(false);
		refreshLayout.setColorSchemeResources(R.color.blue);
		videoList.setLayoutManager(new LinearLayoutManager(this));
		
		// The ripple background is applied only on Lollipop and later, with the SDK version read
		// through CustomApp.
		if(CustomApp.getInstance().getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP){
			uploadButton.setBackgroundResource(R.drawable.ripple_bg);
		}
		
		hideSelectBar();
		// The filter button stays hidden until the server returns at least one uploaded item; see
		// showBatchLayout.
		filterText.setVisibility(View.GONE);
	}
	
	/**
	 * 加载本地视频
	 */
	private void loadAllVideos() {
		// The label is reset so it matches the unfiltered list rebuilt below. When the scan finds
		// nothing, empty lists and a fresh adapter replace the old ones, so later loops over
		// albums or displayAlbums see empty lists rather than stale data.
		filterText.setText("显示全部");
		ArrayList<OwnedRecord> fileList = scanLocalVideos();
		if (fileList != null && fileList.size() > 0) {
			emptyImage.setVisibility(View.GONE);
			emptyText.setVisibility(View.GONE);
			buildAlbums(fileList);
		} else {
			emptyImage.setVisibility(View.VISIBLE);
			emptyText.setVisibility(View.VISIBLE);
			refreshLayout.setEnabled(false);
			albums = new ArrayList<>();
			displayAlbums = new ArrayList<>();
			adapter = new VideoAdapter(context, displayAlbums);
			videoList.setAdapter(adapter);
		}
	}
	
	private void buildAlbums(ArrayList<OwnedRecord> fileList) {
		if (fileList != null && fileList.size() > 0) {
			emptyImage.setVisibility(View.GONE);
			emptyText.setVisibility(View.GONE);
			
			// Files are sorted by path before grouping, so albums appear in the order of their
			// first file in that sort.
			ListSorter.sortByPath(fileList);
			
			// 获取上传过程中的所有任务
			ArrayList<UploadTaskBean> taskList = UploadManager.getInstance(context).getUploadQueue();
			
			// Albums are rebuilt from scratch. A clip joins the album whose title equals the first
			// ten characters of its date string.
			albums = new ArrayList<>();
			for (OwnedRecord fileItem : fileList) {
				// 文件路径
				String path = fileItem.getOwner();
				
				// 文件路径存在才显示
				File file = new File(path);
				// Entries whose path no longer points to a regular file are skipped, so deleted
				// files do not show up.
				if (!file.exists() || !file.isFile()) {
					continue;
				}
				
				// 文件日期
				String dateString = fileItem.getMode();
				
				// 日期部分
				String date = dateString.substring(0, 10);
				
				// The date string needs at least ten characters, or substring throws. The same
				// prefix becomes the album title and is the key that findAlbumIndex compares.
				String coverPath = DateFormatter.formatDate(date);
				
				// 视频信息
				ClipInfo clip = new ClipInfo();
				clip.setDate(dateString);
				clip.setGroup(fileItem.getGroup());
				clip.setPath(path);
				// Duration starts at 0 and is filled later by loadVideoDurations.
				clip.setDurationMs(0L);
				
				// Upload state starts from the upload queue. Each task whose file path equals this
				// clip's path sets the state, so when several tasks match, the last one wins.
				// Clips with no task keep whatever value ClipInfo starts with.
				if (taskList != null && taskList.size() > 0) {
					for (UploadTaskBean taskBean : taskList) {
						if (taskBean.getFilePath().equals(path)) {
							clip.setRotation(taskBean.getUploadState());
						}
					}
				}
				
				// File length is the value isInUploadedList compares against server item sizes.
				clip.setSizeBytes(file.length());
				
				int albumIndex = findAlbumIndex(clip);
				if (albumIndex == -1) {
					
					// 专辑不存在，新建专辑，追加视频条目
					ArrayList<ClipInfo> clipList = new ArrayList<>();
					clipList.add(clip);
					
					// New albums start in normal mode: not expanded, selected, and hidden.
					// exitSelectMode later restores the same expanded and selected flags.
					ClipGroup album = new ClipGroup();
					album.setTitle(date);
					album.setCoverPath(coverPath);
					album.setClips(clipList);
					album.setExpanded(false);
					album.setSelected(true);
					album.setHidden(true);
					
					albums.add(album);
				} else {
					
					// 专辑存在，追加视频条目
					albums.get(albumIndex).getClips().add(clip);
				}
				
			}
			
			// displayAlbums is a new list holding the same ClipGroup objects, so the unfiltered
			// view shares album and clip state with albums.
			displayAlbums = new ArrayList<>();
			displayAlbums.addAll(albums);
			
			adapter = new VideoAdapter(context, displayAlbums);
			videoList.setAdapter(adapter);
			videoList.setItemAnimator(null);
			
			// Only logged-in users get durations and upload status. The cached server list is
			// applied first so status shows at once. syncWithServer then fetches a fresh list,
			// which scanCallback applies again.
			if (UserSession.getInstance().isLoggedIn()) {
				loadDurationsInBackground();
				
				// 载入缓存
				String cacheData = AppCachePrefs.getCloudVideoListCacheData();
				if (cacheData != null && cacheData.length() > 0) {
					VideoListResult cacheResult = ResponseParser.parseVideoListResult(cacheData);
					applyUploadedStatus(cacheResult);
				}
				
				syncWithServer();
			}
			
		} else {
			emptyImage.setVisibility(View.VISIBLE);
			emptyText.setVisibility(View.VISIBLE);
			refreshLayout.setEnabled(false);
		}
	}
	
	/**
	 * 根据服务器返回结果为本地列表展示比对
	 */
	private void applyUploadedStatus(VideoListResult result) {
		// Nothing changes unless the result parsed and its code is 0. A non-empty item list only
		// raises matching clips to 1 and leaves the others as they are. An empty or missing list
		// resets every displayed clip to 0. Only displayAlbums is walked, and filtered views hold
		// the same ClipInfo objects, so clips hidden by the current filter keep their old state.
		if (result != null && result.getCode() == 0) {
			ArrayList<FileItem> uploadedList = result.getItems();
			if (uploadedList != null && uploadedList.size() > 0) {
				for (ClipGroup album : displayAlbums) {
					ArrayList<ClipInfo> clipList = album.getClips();
					if (clipList != null && clipList.size() > 0) {
						for (ClipInfo clip : clipList) {
							boolean uploaded = isInUploadedList(clip, uploadedList);
							if (uploaded) {
								clip.setRotation(1);
							}
						}
					}
					
					album.setHidden(true);
				}
			} else {
				// 服务器没有返回已上传的数据，将所有条目的上传状态重置为0
				for (ClipGroup album : displayAlbums) {
					ArrayList<ClipInfo> clipList = album.getClips();
					if (clipList != null && clipList.size() > 0) {
						for (ClipInfo clip : clipList) {
							clip.setRotation(0);
						}
					}
					
					album.setHidden(true);
				}
			}
			
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Durations are read off the main thread because MediaPlayer.prepare blocks. Results come back
	 * through handler.
	 */
	private void loadDurationsInBackground() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadVideoDurations();
			}
		}).start();
	}
	
	/**
	 * 加载本地视频时长数据
	 */
	private void loadVideoDurations() {
		// refresh records whether any clip got a duration. A message is sent only then, so a run
		// where every file fails leaves the list and thumbnails untouched.
		boolean refresh = false;
		for (ClipGroup album : albums) {
			ArrayList<ClipInfo> clipList = album.getClips();
			if (clipList == null || clipList.size() <= 0) {
				continue;
			}
			
			for (ClipInfo clip : clipList) {
				String path = clip.getPath();
				MediaPlayer player;
				// A file that throws IOException keeps the 0 duration set in buildAlbums, and the
				// loop moves on to the next clip.
				try {
					player = new MediaPlayer();
					player.setDataSource(path);
					player.prepare();
					long duration = player.getDuration();
					player.release();
					
					clip.setDurationMs(duration);
					refresh = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (refresh) {
			handler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * Runs on the main thread from handler once durations are loaded. It makes a new generator
	 * over the full albums list each time.
	 */
	private void generateThumbnails() {
		scanner = new ThumbnailGenerator(albums);
		scanner.generateThumbnails();
	}
	
	/**
	 * 根据服务器返回列表确定本地视频列表上传状态
	 */
	private boolean isInUploadedList(ClipInfo clipInfo, ArrayList<FileItem> uploadedList) {
		// A clip counts as uploaded when any server item has exactly the same byte size; names and
		// paths are not compared. For example, a local clip of 1048576 bytes matches a server item
		// of size 1048576, whatever that item is called.
		for (FileItem file : uploadedList) {
			long uploadedSize = file.getSize();
			if (clipInfo.getSizeBytes() == uploadedSize) {
				return true;
			}
		}
		
		return false;
	}
	
	// 获取专辑在集合中索引
	private int findAlbumIndex(ClipInfo clipInfo) {
		// Linear search by title, so grouping costs one pass over albums per clip. It returns -1
		// when no album has the clip's ten-character date prefix.
		for (int i = 0; i < albums.size(); i++) {
			if (albums.get(i).getTitle().equals(clipInfo.getDate().substring(0, 10))) {
				return i;
			}
		}
		
		return -1;
	}
	
	// 根据文件路径查找视频所在专辑及位置
	private IndexRange findClipPosition(ArrayList<ClipGroup> albumList, String path) {
		// start holds the album index and end holds the clip index within that album. For example,
		// a path that is the first clip of the third album gives start 2 and end 0. A null path, a
		// null list or no match gives null.
		if (path == null) {
			return null;
		}
		
		if (albumList == null) {
			return null;
		}
		
		int albumCount = albumList.size();
		for (int i = 0; i < albumCount; i++) {
			ArrayList<ClipInfo> clipList = albumList.get(i).getClips();
			if (clipList != null) {
				int clipCount = clipList.size();
				for (int j = 0; j < clipCount; j++) {
					if (path.equals(clipList.get(j).getPath())) {
						IndexRange position = new IndexRange();
						position.setEnd(j);
						position.setStart(i);
						return position;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * 刷新一次已上传数据
	 */
	private void syncWithServer() {
		// The spinner shows only when there is no cache or the cached response has a nonzero code.
		// With a usable cache, or one that fails to parse, the fetch runs without a spinner; in
		// the usable case buildAlbums has already applied the cached status.
		String cacheData = AppCachePrefs.getCloudVideoListCacheData();
		if (cacheData != null && cacheData.length() > 0) {
			VideoListResult cacheResult = ResponseParser.parseVideoListResult(cacheData);
			if (cacheResult != null) {
				if (cacheResult.getCode() != 0) {
					refreshLayout.setEnabled(true);
					refreshLayout.setRefreshing(true);
				}
			}
		} else {
			refreshLayout.setEnabled(true);
			refreshLayout.setRefreshing(true);
		}

        // loading blocks the filter menu until scanCallback.onFinish clears it.
        loading = true;
        String request = RequestBuilder.buildSessionRequest();
        String url = ApiUrls.getVideoListUrl();
        HttpHelper.postJson(context, url, request, scanCallback);
	}
	
	/**
	 * 同步到服务器成功后更新本地数据状态
	 */
	private void markAsSynced(ArrayList<String> list) {
		// Each returned path is marked uploaded with a case-insensitive match, then one adapter
		// refresh covers them all. A null list changes nothing.
		if (list == null) {
			return;
		}

        for (String path : list) {
            markPathUploaded(path);
        }

        adapter.notifyDataSetChanged();
	}
	
	/**
	 * 过滤掉已上传的视频列表
	 */
	private ArrayList<ClipInfo> filterNotUploaded(ArrayList<ClipInfo> clipInfoList) {
		// Keeps states 0, 2, 3 and 4 and drops 1. A state outside 0 to 4 matches no case and is
		// dropped too. The returned list holds the same ClipInfo objects, not copies.
		if (clipInfoList == null) {
			return null;
		}
		
		ArrayList<ClipInfo> list = new ArrayList<>();
		for (ClipInfo clip : clipInfoList) {
			int uploadState = clip.getRotation();
			switch (uploadState) {
				case 0:
					list.add(clip);
					break;
				case 1:
					// 已上传
					break;
				case 2:
					list.add(clip);
					break;
				case 3:
					list.add(clip);
					break;
				case 4:
					list.add(clip);
					break;
			}
		}
		
		return list;
	}
	
	/**
	 * 过滤掉未上传的视频列表
	 */
	private ArrayList<ClipInfo> filterUploaded(ArrayList<ClipInfo> clipInfoList) {
		// Keeps only state 1, so each clip with a state from 0 to 4 lands in exactly one of the
		// two filtered views.
		if (clipInfoList == null) {
			return null;
		}
		
		ArrayList<ClipInfo> list = new ArrayList<ClipInfo>();
		for (ClipInfo clip : clipInfoList) {
			int uploadState = clip.getRotation();
			switch (uploadState) {
				case 0:
					break;
				case 1:
					// 已上传
					list.add(clip);
					break;
				case 2:
					break;
				case 3:
					break;
				case 4:
					break;
			}
		}
		
		return list;
	}
	
	/**
	 * 扫描本地视频文件
	 */
	private ArrayList<OwnedRecord> scanLocalVideos() {
        // Returns null when the cached file list is null or empty, which loadAllVideos treats as
        // having no videos.
        FileListCache fileListCache = new FileListCache(context);
        List<TitledRecord> clips = fileListCache.loadVideoFiles();
		if (clips == null) {
			return null;
		}
		
		if (clips.size() == 0) {
			return null;
		}
		
		List<TitledRecord> recordList = new ArrayList<TitledRecord>();

        ArrayList<String> folderPath;
        ArrayList<String> localVideoDirs = AlbumDirCache.getVideoDirs(context);
        // Folders saved in AlbumDirCache take precedence: only files inside them are kept, and
        // that same list becomes folderFilter.
        if (null != localVideoDirs && localVideoDirs.size() > 0) {
            for (TitledRecord file : clips) {
                String url = file.getUrl();
                if (FileTypeUtil.isInFolders(url, localVideoDirs)) {
                    recordList.add(file);
                }
            }

            folderPath = localVideoDirs;
        } else {
            // 校验路径
            for (TitledRecord file : clips) {
                String path = file.getUrl();
                if (FileTypeUtil.isCameraMediaPath(path)) {
                    recordList.add(file);
                }
            }

            ArrayList<String> dirList = new ArrayList<String>();
            for (TitledRecord file : recordList) {
                String path = file.getUrl();
                if (path.contains("/")) {
                    String dirPath = path.substring(0, path.lastIndexOf("/")).toUpperCase();
                    if (!dirList.contains(dirPath)) {
                        dirList.add(dirPath);
                    }
                }
            }

            folderPath = dirList;
        }

        // onActivityResult compares folderFilter with the folders returned by the folder setting
        // screen to decide whether to rescan.
        folderFilter = folderPath;

        ArrayList<OwnedRecord> list = new ArrayList<OwnedRecord>();
        // Each kept record becomes an OwnedRecord. Owner holds the file path, mode holds the date
        // string and group holds the title, and buildAlbums reads them back in those roles.
        for (TitledRecord file : recordList) {
            // 组装视频
            OwnedRecord clip = new OwnedRecord();
            String path = file.getUrl();
            String date = file.getSummary();
            clip.setGroup(file.getTitle());
            clip.setOwner(path);
            clip.setMode(date);
            list.add(clip);
        }
		
		return list;
	}
	
	/**
	 * 初始化控件
	 */
	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.ib_back);
		filterText = (TextView) findViewById(R.id.tv_show);
		videoList = (RecyclerView) findViewById(R.id.rv_videos);
		uploadButton = (Button) findViewById(R.id.btn_upload);
		batchLayout = (RelativeLayout) findViewById(R.id.rl_video_bak_batch);
		selectLayout = (RelativeLayout) findViewById(R.id.rl_sel);
		closeButton = (ImageButton) findViewById(R.id.ib_close);
		selectTitle = (TextView) findViewById(R.id.tv_sel_title);
		selectSubTitle = (TextView) findViewById(R.id.tv_sel_sub_title);
		selectAllButton = (Button) findViewById(R.id.btn_sel);
		
		emptyImage = (ImageView) findViewById(R.id.iv_empty);
		emptyText = (TextView) findViewById(R.id.tv_empty);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_loading);
		albumText = (TextView) findViewById(R.id.tv_album);
	}
	
	/**
	 *  绑定点击监听器
	 */
	private void bindListeners() {
		// 返回键
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBack();
			}
		});
		
		// 筛选
		filterText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFilterMenu();
			}
		});
		
		// 进行上传
		uploadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startUpload();
			}
		});
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectLayout.setVisibility(View.GONE);
				exitSelectMode();
			}
		});
		
		selectAllButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Guards against a click before any list or adapter has been built.
				if (displayAlbums == null || adapter == null) {
					return;
				}
				
				// The button's label is its state: 全选 selects every clip in view and 取消 clears the
				// selection. Any other label only refreshes the adapter.
				if (selectAllButton.getText().toString().equals("全选")) {
					int count = selectAllVideos();
					updateSelectionUi(count, true);
				} else if (selectAllButton.getText().toString().equals("取消")) {
					clearSelection();
					updateSelectionUi(0, false);
				}
				
				adapter.notifyDataSetChanged();
			}
		});
		
		// 视频文件夹管理
		albumText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openAlbumDirSetting();
			}
		});
	}
	
	/**
	 * 打开管理视频列表的专辑文件夹设置界面
	 */
	private void openAlbumDirSetting() {
		// Its result returns with albumDirRequestCode and triggers a rescan only when the folder
		// set changed.
		Intent i = new Intent(context, SettingVideoAlbumDirActivity.class);
		startActivityForResult(i, albumDirRequestCode);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleBack();
			return true;
		}
		// Back is consumed, so the default back behaviour never runs. handleBack decides
		// instead.
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Repeated menu key events, as sent while the key is held, are swallowed. The first press
		// still passes through.
		if (event.getRepeatCount() > 0 && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After a successful login the upload status is fetched, since buildAlbums skipped it
		// while logged out.
		if (requestCode == loginRequestCode) {
			// 登录返回
			if (resultCode == Activity.RESULT_OK) {
				syncWithServer();
			}
		} else if (requestCode == albumDirRequestCode) {
			// 视频文件夹管理返回
			if (resultCode == Activity.RESULT_OK) {
				ArrayList<String> targetFolderPath = data.getStringArrayListExtra("file_path_list");

                // A rescan happens only when both lists exist and differ as sets. containsAll both
                // ways ignores order, so [A, B] and [B, A] count as equal and the current list is
                // kept.
                boolean match = false;
                if (folderFilter != null && targetFolderPath != null) {
                    match = targetFolderPath.containsAll(folderFilter) && folderFilter.containsAll(targetFolderPath);
                }

                if (folderFilter != null && targetFolderPath != null && !match) {
                    reloadVideos();
                }
			}
		} else if (requestCode == uploadRequestCode) {
			// 上传界面返回
			if (resultCode == Activity.RESULT_OK) {
				// Both OK and cancel from the upload screen leave selection mode and mark the
				// returned paths uploaded. Only OK shows the snackbar, and only when at least one
				// path came back.
				if (data == null) {
					return;
				}
				
				ArrayList<String> list = data.getStringArrayListExtra("file_path_list");
				selectAllButton.setText("全选");
				exitSelectMode();
				// 标记为已同步
				markAsSynced(list);
				
				if (list != null && list.size() > 0) {
					String format = getResources().getString(R.string.asynced_to_cloud_server);
					SnackbarHelper.show(context, backButton, format);
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				if (data == null) {
					return;
				}
				
				ArrayList<String> list = data.getStringArrayListExtra("file_path_list");
				selectAllButton.setText("全选");
				exitSelectMode();
				// 标记为已同步
				markAsSynced(list);
			}
		}
	}
	
	// 手势返回
	@Override
	public void onSwipeBack() {
		// Gestures share the back-key path, so a swipe first leaves selection mode before it
		// closes the screen.
		handleBack();
	}

	/**
	 * 重新加载本地视频
	 */
	private void reloadVideos() {
        // A full rescan. It also resets the filter label and rebuilds albums and the adapter, and
        // for logged-in users the server sync.
        loadAllVideos();
	}
	
	// 取消选择,退出选择模式
	private void exitSelectMode() {
		// Restores normal mode on every displayed album and clip: albums selected and collapsed,
		// clips unchecked but selected. In the code here, checked marks selection mode and
		// selected marks the user's choice. startUpload collects paths before calling this,
		// because afterwards every clip reads as selected.
		selectLayout.setVisibility(View.GONE);
		selectAllButton.setText("全选");
		hideSelectBar();
		
		for (ClipGroup album : displayAlbums) {
			album.setSelected(true);
			album.setExpanded(false);
			ArrayList<ClipInfo> clipList = album.getClips();
			for (ClipInfo clip : clipList) {
				clip.setChecked(false);
				clip.setSelected(true);
			}
		}
		
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	// 某个专辑的条目被选中了
	public void selectAlbum(int albumIndex) {
		// Marks every clip of the album as chosen. The toolbar count is then recomputed from all
		// displayed albums rather than incremented.
		displayAlbums.get(albumIndex).setSelected(true);
		for (ClipInfo clip : displayAlbums.get(albumIndex).getClips()) {
			clip.setSelected(true);
			clip.setChecked(true);
		}
		adapter.notifyDataSetChanged();
		
		int selectedCount = countSelectableItems();
		if (selectedCount > 0) {
			updateSelectionUi(selectedCount, true);
		} else {
			updateSelectionUi(selectedCount, false);
		}
	}
	
	// 全选
	private int selectAllVideos() {
		// Every clip becomes checked and selected, uploaded ones included. The returned count
		// skips state 1, which matches what startUpload would send.
		int count = 0;
		for (ClipGroup album : displayAlbums) {
			album.setSelected(true);
			album.setExpanded(true);
			
			ArrayList<ClipInfo> clipList = album.getClips();
			
			for (ClipInfo clip : clipList) {
				if (album != null) {
					int uploadState = clip.getRotation();
					if (uploadState != 1) {
						count++;
					}
				}
				
				clip.setChecked(true);
				clip.setSelected(true);
			}
		}
		
		return count;
	}
	
	// 更新选中的条目状态值和显示的提示文字
	private void updateSelectionUi(int count, boolean collectUpload) {
		// countPendingUpload must run first because it recomputes selectedSize, which the subtitle
		// formats below. The label turns to 取消 when the count equals the number of not-uploaded
		// clips in view: 3 of 3 gives 取消, and 2 of 3 gives 全选.
		int i = countPendingUpload();
		boolean selectAll = count == i;
		if (selectAll) {
			selectAllButton.setText("取消");
		} else {
			selectAllButton.setText("全选");
		}
		
		String selectTitleText = "选中 " + count + " 个";
		selectTitle.setText(selectTitleText);
		
        String capacityLimit = FileSizeUtil.formatSize(selectedSize);
		selectSubTitle.setText(" ( " + capacityLimit + " ) ");
		selectSubTitle.setVisibility(View.VISIBLE);

		// 计算给定的空间容量是否还可以存储新文件
		if (collectUpload) {
			// When collectUpload is true, the sum from getUsedStorage plus selectedSize is
			// compared against CustomApp's getStartTime value. Reaching or passing it opens the
			// expand dialog, so the dialog reappears on each selection change while over the
			// limit.
			long resultSize = CustomApp.getInstance().getStartTime();
			if (getUsedStorage() + selectedSize >= resultSize) {
				showExpandCapacityDialog();
			}
		}
	}
	
	/**
	 * 显示扩容提示框
	 */
	private void showExpandCapacityDialog() {
		String expandTip = getResources().getString(R.string.expand_capacity);
		// Confirming dismisses the dialog and opens CloudSettingActivity with the
		// is_expend_capacity extra set to true.
		ConfirmDialog dialog = new ConfirmDialog(context, R.style.dialog, expandTip, new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm(Dialog dialog) {
				dialog.dismiss();
				Intent i = new Intent(context, CloudSettingActivity.class);
				i.putExtra("is_expend_capacity", true);
				startActivity(i);
			}
		});
		
		dialog.withTitle("提示").setConfirmText("扩容").show();
	}
	
	/**
	 * 统计已使用的存储空间
	 */
	private long getUsedStorage() {
		// Sums four values held by CustomApp. The sum is only compared against the getStartTime
		// value in updateSelectionUi and startUpload.
		long storage = 0;
		storage += CustomApp.getInstance().getEndTime();
		storage += CustomApp.getInstance().getLastSyncTime();
		storage += CustomApp.getInstance().getTotalSize();
		storage += CustomApp.getInstance().getTimestamp();
		return storage;
	}
	
	// 切换选择模式，选中某个专辑
	public void toggleAlbumSelection(int albumIndex) {
		// 登录校验
		if (!UserSession.getInstance().isLoggedIn()) {
			// Selection needs a login. A successful login result then triggers syncWithServer in
			// onActivityResult.
			gotoLogin();
			return;
		}
		
		// Toggling is refused while the spinner shows, since the displayed upload states may still
		// change.
		if (refreshLayout.isRefreshing()) {
			ToastUtil.showToastRes(context, R.string.data_syncing);
			return;
		}
		
		int count = 0;
		// The tapped album's expanded flag decides the direction. If it is expanded, selection
		// mode is on, so the tap leaves it and count becomes the number of all displayed clips.
		// Otherwise selection mode starts with every clip checked and none selected, except that a
		// tapped album holding a single clip starts selected and counts 1.
		if (displayAlbums.get(albumIndex).isExpanded()) {
			hideSelectBar();
			for (ClipGroup album : displayAlbums) {
				album.setExpanded(false);
				album.setSelected(true);
				
				ArrayList<ClipInfo> clipList = album.getClips();
				for (ClipInfo clip : clipList) {
					count++;
					
					clip.setSelected(true);
					clip.setChecked(false);
				}
			}
		} else {
			
			showSelectBar();
			
			for (int i = 0; i < displayAlbums.size(); i++) {
				displayAlbums.get(i).setSelected(false);
				
				ArrayList<ClipInfo> clipList = displayAlbums.get(i).getClips();
				
				displayAlbums.get(i).setExpanded(true);
				
				if (albumIndex == i && clipList.size() == 1) {
					// 选择的是当前专辑，并且只有一个item
					clipList.get(0).setChecked(true);
					clipList.get(0).setSelected(true);
					displayAlbums.get(i).setSelected(true);
					count++;
				} else {
					for (ClipInfo clip : clipList) {
						clip.setChecked(true);
						clip.setSelected(false);
					}
					
					displayAlbums.get(i).setSelected(false);
				}
			}
		}
		
		adapter.notifyDataSetChanged();
		
		if (count > 0) {
			updateSelectionUi(count, true);
		} else {
			updateSelectionUi(count, false);
		}
	}
	
	// 切换选择模式，选中单个视频
	public void toggleVideoSelection(int _albumIndex, int _sectionIndex) {
		// 登录校验
		if (!UserSession.getInstance().isLoggedIn()) {
			gotoLogin();
			return;
		}
		
		if (refreshLayout.isRefreshing()) {
			ToastUtil.showToastRes(context, R.string.data_syncing);
			return;
		}
		
		int count = 0;
		// Follows the same direction rule as toggleAlbumSelection, but entering selection mode
		// selects only the tapped clip, so count is 1 for a valid clip index. An album's selected
		// flag is set only for the tapped album when it holds exactly one clip, since that clip is
		// then the whole album.
		if (displayAlbums.get(_albumIndex).isExpanded()) {
			hideSelectBar();
			for (ClipGroup album : displayAlbums) {
				album.setExpanded(false);
				album.setSelected(true);
				
				ArrayList<ClipInfo> clipList = album.getClips();
				for (ClipInfo clip : clipList) {
					count++;
					
					clip.setChecked(false);
					clip.setSelected(true);
				}
			}
		} else {
			
			showSelectBar();
			
			for (int i = 0; i < displayAlbums.size(); i++) {
				displayAlbums.get(i).setExpanded(true);
				ArrayList<ClipInfo> clipList = displayAlbums.get(i).getClips();
				
				if (clipList.size() == 1) {
					if (i == _albumIndex) {
						displayAlbums.get(i).setSelected(true);
					} else {
						displayAlbums.get(i).setSelected(false);
					}
				} else {
					displayAlbums.get(i).setSelected(false);
				}
				
				if (i == _albumIndex) {
					// 选择的是当前专辑
					int clipSize = clipList.size();
					for (int j = 0; j < clipSize; j++) {
						clipList.get(j).setChecked(true);
						if (j == _sectionIndex) {
							// 选择的是当前专辑，并且是当前section
							clipList.get(j).setSelected(true);
							count++;
						} else {
							clipList.get(j).setSelected(false);
						}
					}
				} else {
					// 没选择当前专辑
					for (ClipInfo clip : clipList) {
						clip.setChecked(true);
						clip.setSelected(false);
					}
				}
			}
		}
		
		if (count > 0) {
			updateSelectionUi(count, true);
		} else {
			updateSelectionUi(count, false);
		}
		
		adapter.notifyDataSetChanged();
	}
	
	// 更新视频的选中状态值
	public void setVideoChecked(int albumIndex, int sectionIndex, boolean isSelected) {
		// The album flag follows its clips: it becomes selected when all its clips are selected
		// and is cleared otherwise, so 2 of 3 selected clears it. The adapter is refreshed only
		// when all clips are selected or when the flag actually changes.
		displayAlbums.get(albumIndex).getClips().get(sectionIndex).setSelected(isSelected);
		
		int selectedCount = 0;
		ArrayList<ClipInfo> clipList = displayAlbums.get(albumIndex).getClips();
		for (ClipInfo clip : clipList) {
			if (clip.isSelected()) {
				selectedCount++;
			}
		}
		
		if (selectedCount == clipList.size()) {
			displayAlbums.get(albumIndex).setSelected(true);
			adapter.notifyDataSetChanged();
		} else {
			if (displayAlbums.get(albumIndex).isSelected()) {
				displayAlbums.get(albumIndex).setSelected(false);
				adapter.notifyDataSetChanged();
			}
		}
		
		int count = countSelectableItems();
		if (count > 0) {
			updateSelectionUi(count, true);
		} else {
			updateSelectionUi(count, false);
		}
	}
	
	// 隐藏选择工具栏或标题栏
	public void hideSelectBar() {
		// The select title, the batch toolbar and the upload button appear and disappear together;
		// showSelectBar mirrors this.
		selectLayout.setVisibility(View.GONE);
		batchLayout.setVisibility(View.GONE);
		uploadButton.setVisibility(View.GONE);
	}
	
	// 显示选择工具或标题栏
	public void showSelectBar() {
		selectLayout.setVisibility(View.VISIBLE);
		batchLayout.setVisibility(View.VISIBLE);
		uploadButton.setVisibility(View.VISIBLE);
	}
	
	// 显示筛选
	private void showFilterMenu() {
		// The option labels double as the filter state kept in filterText. The click handler
		// compares against that text to skip rebuilding the current view.
		final ArrayList<String> options = new ArrayList<String>();
		options.add("显示全部");
		options.add("仅显示未上传");
		options.add("仅显示已上传");
		final ActionPopupMenu menu = new ActionPopupMenu(context, options);
		menu.showBelow(filterText);
		
		menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// While a sync runs, the click is refused before dismiss, so the menu stays open.
				if (loading) {
					ToastUtil.showToast(context, "正在刷新数据");
					return;
				}
				
				menu.dismiss();
				
				String currentText = filterText.getText().toString();
				switch (position) {
					case 0:
						if (!currentText.equals("显示全部")) {
							filterText.setText("显示全部");
							showAllVideos();
						}
						break;
					case 1:
						if (!currentText.equals("仅显示未上传")) {
							filterText.setText("仅显示未上传");
							showNotUploadedVideos();
						}
						break;
					case 2:
						if (!currentText.equals("仅显示已上传")) {
							filterText.setText("仅显示已上传");
							showUploadedVideos();
						}
						break;
				}
			}
		});
	}
	
	// 显示筛选按钮
	private void showBatchLayout() {
		// Reveals the filter button with a 400 ms animation. It is called only after the server
		// returns at least one item.
		filterText.setVisibility(View.VISIBLE);
		ViewAnimUtil.animateVisibility(filterText, View.VISIBLE, 400L);
	}
	
	// 显示全部视频
	private void showAllVideos() {
		// Selection mode is left first, so no partial selection carries into the new view. A new
		// adapter is set rather than notified because displayAlbums is replaced.
		if (selectLayout.getVisibility() == View.VISIBLE) {
			exitSelectMode();
		}
		
		displayAlbums = new ArrayList<ClipGroup>();
		displayAlbums.addAll(albums);
		adapter = new VideoAdapter(context, displayAlbums);
		videoList.setAdapter(adapter);
	}
	
	// 显示未上传视频
	private void showNotUploadedVideos() {
		if (selectLayout.getVisibility() == View.VISIBLE) {
			exitSelectMode();
		}
		
		// Each album with remaining clips gets a new ClipGroup that copies its flags and holds the
		// same ClipInfo objects; albums left empty are dropped. Album flag changes made in this
		// view stay on the copies, while clip changes also reach albums.
		displayAlbums = new ArrayList<ClipGroup>();
		for (ClipGroup album : albums) {
			ArrayList<ClipInfo> clipList = album.getClips();
			
			ArrayList<ClipInfo> filteredList = filterNotUploaded(clipList);
			
			if (filteredList != null && filteredList.size() > 0) {
				ClipGroup filteredAlbum = new ClipGroup();
				filteredAlbum.setClips(filteredList);
				filteredAlbum.setTitle(album.getTitle());
				filteredAlbum.setSelected(album.isSelected());
				filteredAlbum.setCoverPath(album.getCoverPath());
				filteredAlbum.setExpanded(album.isExpanded());
				filteredAlbum.setHidden(album.isHidden());
				displayAlbums.add(filteredAlbum);
			}
		}
		
		adapter = new VideoAdapter(context, displayAlbums);
		videoList.setAdapter(adapter);
	}
	
	// 显示上传视频
	private void showUploadedVideos() {
		if (selectLayout.getVisibility() == View.VISIBLE) {
			exitSelectMode();
		}
		
		// Built the same way as showNotUploadedVideos, but keeping only clips in state 1.
		displayAlbums = new ArrayList<ClipGroup>();
		for (ClipGroup album : albums) {
			ArrayList<ClipInfo> clipList = album.getClips();
			
			ArrayList<ClipInfo> filteredList = filterUploaded(clipList);
			
			if (filteredList != null && filteredList.size() > 0) {
				ClipGroup filteredAlbum = new ClipGroup();
				filteredAlbum.setClips(filteredList);
				filteredAlbum.setTitle(album.getTitle());
				filteredAlbum.setSelected(album.isSelected());
				filteredAlbum.setCoverPath(album.getCoverPath());
				filteredAlbum.setExpanded(album.isExpanded());
				filteredAlbum.setHidden(album.isHidden());
				displayAlbums.add(filteredAlbum);
			}
		}
		
		adapter = new VideoAdapter(context, displayAlbums);
		videoList.setAdapter(adapter);
	}
	
	// 取消全选
	private void clearSelection() {
		// Stays in selection mode, with albums expanded and clips checked, but with nothing
		// selected.
		for (ClipGroup album : displayAlbums) {
			album.setSelected(false);
			album.setExpanded(true);
			ArrayList<ClipInfo> clipList = album.getClips();
			for (ClipInfo clip : clipList) {
				clip.setChecked(true);
				clip.setSelected(false);
			}
		}
	}
	
	// 执行上传
	private void startUpload() {
		// 会话有效性验证
		if (!UserSession.getInstance().isValid()) {
			// Checks run in order: session validity, the storage limit, then an ongoing sync. Each
			// one stops the upload with its own message.
			TipDialog.create(context).show(getResources().getString(R.string.out_time_tip));
			return;
		}
		
		long resultSize = CustomApp.getInstance().getStartTime();
		long usedStorage = getUsedStorage();
		if (usedStorage + selectedSize >= resultSize) {
			showExpandCapacityDialog();
			return;
		}
		
		if (refreshLayout.isRefreshing()) {
			ToastUtil.showToastRes(context, R.string.data_syncing);
			return;
		}
		
		// Paths come from the current view only and skip uploaded clips. They are collected before
		// exitSelectMode resets every clip to selected.
		ArrayList<String> uploadList = new ArrayList<>();
		for (ClipGroup album : displayAlbums) {
			ArrayList<ClipInfo> clipList = album.getClips();
			
			for (ClipInfo clip : clipList) {
				String path = clip.getPath();
				boolean isSelected = clip.isSelected();
				int uploadState = clip.getRotation();
				if (isSelected && uploadState != 1) {
					uploadList.add(path);
				}
			}
		}
		
		if (uploadList.size() == 0) {
			ToastUtil.showToast(context, "没有视频文件被选中");
			return;
		}
		
		exitSelectMode();
		openUploadActivity(uploadList);
	}
	
	/**
	 * 开始上传所选视频
	 */
	private void openUploadActivity(ArrayList<String> uploadList) {
		if (uploadList == null) {
			return;
		}
		
		if (uploadList.size() == 0) {
			return;
		}

        // The path list is sent with file_type 1. The upload screen returns its paths under the
        // same file_path_list key to onActivityResult.
        Intent intent = new Intent(context, FileUploadActivity.class);
        intent.putExtra("file_type", 1);
        intent.putStringArrayListExtra("file_path_list", uploadList);
		startActivityForResult(intent, uploadRequestCode);
	}
	
	// 用户未登录，跳转到登录页面
	public void gotoLogin() {
		Intent i = new Intent(context, LoginActivity.class);
		startActivityForResult(i, loginRequestCode);
	}
	
	// 某个专辑被取消选中
	public void deselectAlbum(int albumIndex) {
		// Mirror of selectAlbum. The album's clips stay checked, so selection mode remains, but
		// none of them is selected.
		displayAlbums.get(albumIndex).setSelected(false);
		for (ClipInfo clip : displayAlbums.get(albumIndex).getClips()) {
			clip.setSelected(false);
			clip.setChecked(true);
		}
		adapter.notifyDataSetChanged();
		
		int selectedCount = countSelectableItems();
		if (selectedCount > 0) {
			updateSelectionUi(selectedCount, true);
		} else {
			updateSelectionUi(selectedCount, false);
		}
	}
	
	// 统计已选中且未上传的条目个数
	private int countSelectableItems() {
		// Counts selected clips that are not in state 1. Outside selection mode every clip is
		// selected, so the count then equals the number of not-uploaded clips.
		int count = 0;
		for (ClipGroup album : displayAlbums) {
			ArrayList<ClipInfo> clipList = album.getClips();
			if (clipList == null) {
				continue;
			}
			
			for (ClipInfo clip : clipList) {
				if (clip.isSelected()) {
					int uploadState = clip.getRotation();
					if (uploadState != 1) {
						count++;
					}
				}
			}
		}
		
		return count;
	}
	
	// 统计未上传条目个数并更新已选文件总大小
	private int countPendingUpload() {
		// Returns the number of all not-uploaded clips in view, selected or not. As a side effect
		// it rebuilds selectedSize from the files of clips that are both checked and selected;
		// files missing on disk add nothing. selectedSize is zeroed first so repeated calls do not
		// accumulate.
		selectedSize = 0L;
		
		ArrayList<String> pathList = new ArrayList<String>();
		int count = 0;
		for (ClipGroup album : displayAlbums) {
			ArrayList<ClipInfo> clipList = album.getClips();
			if (album != null) {
				for (ClipInfo clip : clipList) {
					int uploadState = clip.getRotation();
					if (uploadState != 1) {
						count++;
						
						if (clip.isChecked() && clip.isSelected()) {
							pathList.add(clip.getPath());
						}
					}
				}
			}
		}
		
		if (pathList.size() > 0) {
			for (String path : pathList) {
				File file = new File(path);
				if (file.exists() && file.isFile()) {
					selectedSize += file.length();
				}
			}
		}
		
		return count;
	}
	
	private void handleBack() {
		// The first back leaves selection mode, and a second back closes the screen.
		if (selectLayout.getVisibility() == View.VISIBLE) {
			exitSelectMode();
		} else {
			finish();
		}
	}
	
	private void markPathUploaded(String filePath) {
		if (filePath == null) {
			return;
		}
		
		// Both sides are lower-cased, so paths that differ only in letter case match. Every
		// matching clip in view gets state 1.
		String path = filePath.toLowerCase();
		for (ClipGroup album : displayAlbums) {
			ArrayList<ClipInfo> clipList = album.getClips();
			if (clipList != null && clipList.size() > 0) {
				for (ClipInfo clip : clipList) {
					String clipPath = clip.getPath().toLowerCase();
					// 都转换成了小写来进行比较
					if (clipPath.equals(path)) {
						clip.setRotation(1);
					}
				}
			}
		}
	}
	
	/**
	 * The isFinishing guards keep a late response from touching the views of a closing activity.
	 */
	private HttpCallback scanCallback = new HttpCallback() {
		@Override
		public void onFinish() {
            if (isFinishing()) {
                return;
            }

            // Clears loading, hides the spinner and disables pull-to-refresh again, whether the
            // request succeeded or failed.
            loading = false;
			refreshLayout.setRefreshing(false);
			refreshLayout.setEnabled(false);
		}
		
		@Override
		public void onSuccess(String json) {
            if (isFinishing()) {
                return;
            }

			if (json == null) {
				return;
			}
			
			// The raw response is cached before parsing, so later calls to buildAlbums and
			// syncWithServer read it even when it carries an error code.
			AppCachePrefs.setCloudVideoListCacheData(json);

			VideoListResult result = ResponseParser.parseVideoListResult(json);
			applyUploadedStatus(result);
			if (result != null && result.getItems() != null && result.getItems().size() > 0) {
				showBatchLayout();
			}
		}
		
		@Override
		public void onFailure(String msg) {
            if (isFinishing()) {
                return;
            }

			// The failure message is shown as is, and the upload states on screen stay as they
			// were.
			ToastUtil.showToast(context, msg);
		}
	};
	
}
