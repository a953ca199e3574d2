/*
 * Runs the app's home screen: a two-page pager with a local grid (page 0) and a cloud grid (page
 * 1), each built from the saved item list. Tapping a tile opens a local or cloud sub-screen by its
 * label, after storage-permission, loading and maintenance checks. On creation it cancels and
 * clears leftover download tasks, builds the grids, restores the saved page and posts a version
 * check. If the user is logged in and not in maintenance, a storage-quota fetch follows and writes
 * its values into the CustomApp singleton. onResume refreshes login-dependent views, and BACK
 * exits only on a second press within two seconds or after confirming over running downloads.
 */
package com.ralretor.backup.ui.activity;

import quota.StorageQuota;

import app.dialog.VersionUpdateDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.adapter.ViewListPagerAdapter;
import app.cache.AppCachePrefs;
import app.cache.FileListCache;
import app.download.DownloadManager;
import com.liulishuo.filedownloader.FileDownloader;
import app.parse.RequestBuilder;
import app.parse.RequestBuilder2;
import app.parse.HttpHelper;
import app.parse.ResponseParser;
import app.scan.ScanTask;
import app.util.ContactListUtils;
import app.util.FileUtil;
import app.util.PermissionUtil;
import app.util.ScreenUtils;
import app.util.ViewAnimUtil;
import app.util2.PrefListStore;

import permission.PermissionHelper;

import dialog.ConfirmDialog;

import com.skyfishjy.library.RippleBackground;
import com.ralretor.CustomApp;
import com.ralretor.backup.model.service.VersionUpdateService;
import com.ralretor.backup.ui.activity.apps.LocalAppActivity;
import com.ralretor.backup.ui.activity.base.BaseActivity;
import com.ralretor.backup.ui.activity.cloud.app.CloudAppListActivity;
import com.ralretor.backup.ui.activity.cloud.audio.CloudAudioListActivity;
import com.ralretor.backup.ui.activity.cloud.calllog.CloudCalllogActivity;
import com.ralretor.backup.ui.activity.cloud.contact.CloudContactActivity;
import com.ralretor.backup.ui.activity.cloud.doc.CloudFileListActivity;
import com.ralretor.backup.ui.activity.cloud.login.LoginActivity;
import com.ralretor.backup.ui.activity.cloud.pic.CloudPicActivity;
import com.ralretor.backup.ui.activity.cloud.sms.CloudSmsActivity;
import com.ralretor.backup.ui.activity.cloud.video.CloudVideoActivity;
import com.ralretor.backup.ui.activity.cloud.wallpaper.CloudWallpaperListActivity;
import com.ralretor.backup.ui.activity.local.audio.LocalAudioListActivity;
import com.ralretor.backup.ui.activity.local.calllog.LocalCalllogActivity;
import com.ralretor.backup.ui.activity.local.contact.LocalContactActivity;
import com.ralretor.backup.ui.activity.local.doc.LocalDocActivity;
import com.ralretor.backup.ui.activity.local.pic.LocalPicListActivity;
import com.ralretor.backup.ui.activity.local.sms.LocalSmsActivity;
import com.ralretor.backup.ui.activity.local.video.LocalVideoListActivity;
import com.ralretor.backup.ui.activity.local.wallpaper.LocalWallpaperActivity;
import com.ralretor.backup.ui.activity.setting.SettingsActivity;
import com.ralretor.backup.ui.view.CustomGridView;
import com.ralretor.ui.activity.R;

import data.file.FileItem;
import data.file.SelectableFileItem;

import session.UserSession;

import github.chenupt.springindicator.SpringIndicator;

import androidx.annotation.NonNull;

import home.HomeGridAdapter;
import home.SwitchHomeGridAdapter;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;

import app.model11.TitledRecord;

import callback.HttpCallback;

import state.UpdateState;

import toast.ToastUtil;

import app.update.AppVersionResult;
import app.update.UpdateInfo;

import com.liulishuo.filedownloader.BaseDownloadTask;

import api.ApiUrls;

/**
 * Implements PermissionHelper.PermissionCallback so that onRequestPermissionsResult can pass
 * results back into onPermissionsGranted and onPermissionsDenied on this activity.
 */
public class HomeActivity extends BaseActivity implements PermissionHelper.PermissionCallback {

	/** Tab：本地 / 云端 */
	private TextView localTab, cloudTab;
	/** 设置按钮 */
	private Button settingsButton;
	/** 页指示器 */
	private SpringIndicator indicator;
	/** 页容器 */
	private ViewPager viewPager;
	/** 标语区域（角标等） */
	private RelativeLayout flagLayout;
	/** 顶部工具条 */
	private RelativeLayout topLayout;
	/**
	 * Loaded once in initAnimations; the Left pair plays when the cloud page is selected and the
	 * Right pair when the local page is selected.
	 */
	private Animation localFlagExitLeft, cloudFlagEnterLeft, localFlagExitRight, cloudFlagEnterRight;
	/**
	 * bgImageView gets its height from adjustLayoutSize; the two flag views swap visibility in
	 * showLocalFlag and showCloudFlag.
	 */
	private ImageView bgImageView, localFlagView, cloudFlagView;
	/** 首次提示视图（含小动画） */
	private ImageView guideLeftView, guideRightView;
	/** 我知道了 */
	private ImageButton knowButton;
	/** 右上角红点图标 */
	private ImageView redDotView;
	/** 未登录提示区域 */
	private RelativeLayout unloginLayout;
	/**
	 * Opens LoginActivity with REQUEST_LOGIN; the login result itself is picked up by
	 * updateLoginState in onResume.
	 */
	private Button loginButton;
	/**
	 * Visible only while AppCachePrefs.isShowHomeTip() is true; dismissNewTip hides it and clears
	 * that preference.
	 */
	private RelativeLayout newTipLayout;
	/** 上次点击回退按钮时间 */
	private long lastBackPressTime;
	/**
	 * Shortcut images that shake every time updateTabColors runs.
	 */
	private ImageView picShortcut, docShortcut, smsShortcut, calllogShortcut;

	/**
	 * Built once in initAnimations and replayed by startShakeAnimations rather than recreated.
	 */
	private TranslateAnimation shakePicAnim, shakeDocAnim, shakeSmsAnim, shakeCalllogAnim;

	/** 页容器数据源 */
	private ArrayList<View> pageViews;
	/** 本地 Tab 页内容 */
	private View localPage;
	/** 本地宫格 */
	private CustomGridView localGrid;
	/** 本地宫格数据 */
	private ArrayList<FileItem> localItems;
	/** 云端宫格数据 */
	private ArrayList<SelectableFileItem> cloudItems;
	/** 本地适配器 */
	private SwitchHomeGridAdapter localAdapter;
	/** 云端适配器 */
	private HomeGridAdapter cloudAdapter;
	/** 云端 Tab 页内容 */
	private View cloudPage;
	/** 云端宫格 */
	private CustomGridView cloudGrid;
	/** 请求码：权限设置页 */
	private final int REQUEST_PERMISSION = 10000;
	/** 请求码：登录页 */
	private final int REQUEST_LOGIN = 10001;
	/** 请求码：设置页 */
	private final int REQUEST_SETTINGS = 10002;
	/** 当前 Activity */
	private Activity activity;
	/** 是否正在读取存储卡文件信息 */
	private boolean isLoadingStorage = false;
	/**
	 * Started by restartRipple and stopped by the delayed MSG_RIPPLE_RESTART message.
	 */
	private RippleBackground rippleBackground;
	/**
	 * restartRipple posts this 6000 ms after starting the ripple; the handler answers it by
	 * stopping the ripple.
	 */
	private static final int MSG_RIPPLE_RESTART = 1000;
	/**
	 * Created during field initialisation, so it binds to the looper of the thread that constructs
	 * the activity; returning false lets the Handler's own default handling also run.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RIPPLE_RESTART:
				rippleBackground.stopRippleAnimation();
				break;
			default:
				break;
			}
			return false;
		}
	});

	/** 关闭当前页面 */
	private void finishPage() {
		finish();
	}

	/** 绑定控件 */
	private void bindViews() {
		// Must run after initViews inflates localPage and cloudPage, because the grids and the
		// login views are looked up inside those page views rather than in the activity layout.
		topLayout = (RelativeLayout) findViewById(R.id.rl_top);
		settingsButton = (Button) findViewById(R.id.btn_setting);
		redDotView = (ImageView) findViewById(R.id.iv_red_dot);
		viewPager = (ViewPager) findViewById(R.id.vp);

		indicator = (SpringIndicator) findViewById(R.id.indicator);

		localTab = (TextView) findViewById(R.id.tv_local);
		cloudTab = (TextView) findViewById(R.id.tv_cloud);
		// The grids belong to the inflated page views, so a lookup on the activity would not find
		// them until the pager attaches the pages.
		localGrid = (CustomGridView) localPage.findViewById(R.id.gv_local);
		cloudGrid = (CustomGridView) cloudPage.findViewById(R.id.gv_cloud);
		// 快捷按钮
		calllogShortcut = (ImageView) findViewById(R.id.iv_b_calllog);
		docShortcut = (ImageView) findViewById(R.id.iv_b_doc);
		picShortcut = (ImageView) findViewById(R.id.iv_b_pic);
		smsShortcut = (ImageView) findViewById(R.id.iv_b_sms);

		// 背景那边的本地/云端的指示
		localFlagView = (ImageView) findViewById(R.id.iv_home_flag_local);
		cloudFlagView = (ImageView) findViewById(R.id.iv_home_flag_cloud);

		// 未登录按钮
		unloginLayout = (RelativeLayout) cloudPage.findViewById(R.id.rl_unlogin);
		// Both login views belong to the cloud page, so updateLoginState toggles only that page's
		// overlay.
		loginButton = (Button) cloudPage.findViewById(R.id.btn_login);

		newTipLayout = (RelativeLayout) findViewById(R.id.rl_new_tip);

		guideLeftView = (ImageView) findViewById(R.id.iv_guide_left);
		guideRightView = (ImageView) findViewById(R.id.iv_guide_right);
		knowButton = (ImageButton) findViewById(R.id.ib_i_know);
		flagLayout = (RelativeLayout) findViewById(R.id.rl_flag);

		// 背景图
		bgImageView = (ImageView) findViewById(R.id.iv_home_bg);

		rippleBackground = (RippleBackground) findViewById(R.id.ripple);
	}

	/** 去掉小提示图标 */
	private void dismissNewTip() {
		// Stops the endless alpha pulse started in initViews before hiding the layout; saving
		// false keeps the tip hidden on later launches too.
		guideLeftView.clearAnimation();
		guideRightView.clearAnimation();
		newTipLayout.setVisibility(View.GONE);
		AppCachePrefs.setShowHomeTip(false);
	}

	/** 初始化动画 */
	private void initAnimations() {
		// 创建动画对象
		shakePicAnim = new TranslateAnimation(8, -8, 8, -8);
		// Each shake moves the view between +8 and -8 pixels on both axes; with REVERSE and a
		// repeat count of 2 it plays forward, back and forward again, 3 × 300 = 900 ms in total.
		shakePicAnim.setInterpolator(new OvershootInterpolator());
		shakePicAnim.setDuration(300);
		shakePicAnim.setRepeatCount(2);
		shakePicAnim.setRepeatMode(Animation.REVERSE);
		// setAnimation only attaches the animation; startShakeAnimations is what actually plays
		// it.
		picShortcut.setAnimation(shakePicAnim);

		// Pic and SMS move along one diagonal (x 8→-8, y 8→-8), while call log and doc move along
		// the other (x -8→8), so neighbouring shortcuts shake in opposite directions.
		shakeCalllogAnim = new TranslateAnimation(-8, 8, 8, -8);
		shakeCalllogAnim.setInterpolator(new OvershootInterpolator());
		shakeCalllogAnim.setDuration(300);
		shakeCalllogAnim.setRepeatCount(2);
		shakeCalllogAnim.setRepeatMode(Animation.REVERSE);
		calllogShortcut.setAnimation(shakeCalllogAnim);

		shakeSmsAnim = new TranslateAnimation(8, -8, 8, -8);
		shakeSmsAnim.setInterpolator(new OvershootInterpolator());
		shakeSmsAnim.setDuration(300);
		shakeSmsAnim.setRepeatCount(2);
		shakeSmsAnim.setRepeatMode(Animation.REVERSE);
		smsShortcut.setAnimation(shakeSmsAnim);

		shakeDocAnim = new TranslateAnimation(-8, 8, 8, -8);
		shakeDocAnim.setInterpolator(new OvershootInterpolator());
		shakeDocAnim.setDuration(300);
		shakeDocAnim.setRepeatCount(2);
		shakeDocAnim.setRepeatMode(Animation.REVERSE);
		docShortcut.setAnimation(shakeDocAnim);

		// Uses the activity field as context, so onCreate must assign activity before initViews
		// calls this.
		cloudFlagEnterLeft = AnimationUtils.loadAnimation(activity, R.anim.home_flag_enter_to_left);
		localFlagExitLeft = AnimationUtils.loadAnimation(activity, R.anim.home_flag_exit_to_left);
		cloudFlagEnterRight = AnimationUtils.loadAnimation(activity, R.anim.home_flag_enter_to_right);
		localFlagExitRight = AnimationUtils.loadAnimation(activity, R.anim.home_flag_exit_to_right);
	}

	/** 初始页 */
	private void initPages() {
		// 处理上次遗留的下载任务
		transferDownloadTasks();
		// 初始化宫格
		loadHomeItems();
		// transferDownloadTasks and loadHomeItems run before the pager is set up, so the grids
		// already have adapters when the pages first show.
		pageViews = new ArrayList<View>();
		pageViews.add(localPage);
		pageViews.add(cloudPage);
		// Page order is fixed at index 0 local and index 1 cloud; updateTabColors and the saved
		// page index both depend on this.
		viewPager.setAdapter(new ViewListPagerAdapter(pageViews));
		indicator.setViewPager(viewPager);
		// Runs after the indicator is bound to the pager, so the restored index drives both the
		// pager and the tab colours.
		restorePageIndex();
		// 检测新版本
		checkAppVersion();
		// Runs last, once the pager and the grids exist.
		adjustLayoutSize();
	}

	/** 控件初始化 */
	private void initViews() {
		toolbarHelper.titleBar(R.id.top_view).init();
		// Inflated with no parent; ViewListPagerAdapter later places these views into the pager.
		localPage = LayoutInflater.from(activity).inflate(R.layout.vp_home_local, null);
		cloudPage = LayoutInflater.from(activity).inflate(R.layout.vp_home_cloud, null);

		// Order matters: bindViews needs the inflated pages, setListeners needs the bound views,
		// and initAnimations needs the bound shortcut images.
		bindViews();
		setListeners();

		initAnimations();
		// When CustomApp reports SDK 21 or higher, both grids use the ripple selector; otherwise
		// they use the flat list selector.
		if (CustomApp.getInstance().getSdkVersion() >= 21) {
			localGrid.setSelector(R.drawable.ripple_bg_white);
			cloudGrid.setSelector(R.drawable.ripple_bg_white);
		} else {
			localGrid.setSelector(R.drawable.sel_list_center);
			cloudGrid.setSelector(R.drawable.sel_list_center);
		}

		// 标记是否显示小提示
		if (AppCachePrefs.isShowHomeTip()) {
			newTipLayout.setVisibility(View.VISIBLE);
			// One alpha animation from 0.1 to 1.0 over 400 ms, repeating forever in reverse, is
			// shared by both guide views so they pulse in step until dismissNewTip clears it.
			AlphaAnimation animation = new AlphaAnimation(0.1f, 1.0f);
			animation.setDuration(400);
			animation.setRepeatCount(Animation.INFINITE);
			animation.setRepeatMode(Animation.REVERSE);
			guideLeftView.setAnimation(animation);
			guideRightView.setAnimation(animation);
			animation.start();
		} else {
			newTipLayout.setVisibility(View.GONE);
		}
		// 启用波纹动画
		restartRipple();
	}

	/** 更新云端宫格选中状态 */
	private void updateCloudItemStates() {
		// Returns early before loadHomeItems has run or when the saved list hides every tile, so
		// cloudAdapter is not touched then.
		if (null == cloudItems || cloudItems.size() <= 0)
			return;

		// For VIP users every item with a path is checked. For others every item except
		// "wallpaper" is unchecked, so wallpaper keeps the checked state loadHomeItems gave it.
		if (UserSession.getInstance().isVip()) {
			for (SelectableFileItem cloudItem : cloudItems) {
				String path = cloudItem.getPath();
				if (path != null) {
					cloudItem.setChecked(true);
				}
			}

		} else {
			String path = "";
			for (SelectableFileItem cloudItem : cloudItems) {
				path = cloudItem.getPath();
				if (path != null && !path.equals("wallpaper")) {
					cloudItem.setChecked(false);
				}

			}
		}
		// Redraws the grid so the checked flags show; called from every onResume.
		cloudAdapter.notifyDataSetChanged();
	}

	/** 处理本地宫格点击 */
	private void onLocalItemClick(String label) {

		// Tiles that read storage (photos, videos, docs, audio, apps, wallpaper) go through the
		// loading and permission checks; contacts, SMS and call log open directly. Labels must
		// match the text set in loadHomeItems exactly.
		if (label.equals("照片") || label.equals("视频") || label.equals("文档") || label.equals("音频") || label.equals("应用程序") || label.equals("壁纸")) {
			// Set by scanLocalFiles and cleared only when the scan reports audio files.
			if (isLoadingStorage) {
				ToastUtil.showToast(activity, "存储卡文件信息读取中，请稍后");
			} else {
				checkStoragePermissionAndOpen(label);
			}
		} else {
			openLocalPage(label);
		}
	}

	/** 打开本地子页面 */
	private void openLocalPage(String label) {
		// 维护标识
		boolean isMaintenance = AppCachePrefs.isMaintenance();
		// Local media tiles are blocked only when maintenance is on and the user is also logged
		// in; contacts, SMS and call log never check maintenance.
		boolean isLogined = UserSession.getInstance().isLogined();

		Intent intent = null;
		if (label.equals("联系人")) {
			intent = new Intent(activity, LocalContactActivity.class);
		} else if (label.equals("短信")) {
			intent = new Intent(activity, LocalSmsActivity.class);
		} else if (label.equals("通话记录")) {
			intent = new Intent(activity, LocalCalllogActivity.class);
		} else if (label.equals("文档")) {
			if (isMaintenance && isLogined) {
				showMaintenanceDialog();
			} else {
				intent = new Intent(activity, LocalDocActivity.class);
			}
		} else if (label.equals("照片")) {
			if (isMaintenance && isLogined) {
				showMaintenanceDialog();
			} else {
				intent = new Intent(activity, LocalPicListActivity.class);
			}
		} else if (label.equals("视频")) {
			if (isMaintenance && isLogined) {
				showMaintenanceDialog();
			} else {
				intent = new Intent(activity, LocalVideoListActivity.class);
			}
		} else if (label.equals("音频")) {
			if (isMaintenance && isLogined) {
				showMaintenanceDialog();
			} else {
				intent = new Intent(activity, LocalAudioListActivity.class);
			}
		} else if (label.equals("应用程序")) {
			if (isMaintenance && isLogined) {
				showMaintenanceDialog();
			} else {
				intent = new Intent(activity, LocalAppActivity.class);
			}
		} else if (label.equals("壁纸")) {
			if (isMaintenance && isLogined) {
				showMaintenanceDialog();
			} else {
				intent = new Intent(activity, LocalWallpaperActivity.class);
			}
		}
		// intent stays null when the maintenance dialog was shown or the label matched nothing, so
		// nothing is launched.
		if (intent != null) {
			startActivity(intent);
		}
	}

	/** 开启升级服务 */
	private void startUpdateService(String url) {
		// The download URL and the notification id and name extras are handed to
		// VersionUpdateService, which does the download.
		Intent intent = new Intent(activity, VersionUpdateService.class);
		intent.putExtra("url", url);
		intent.putExtra("notificationId", 1072);
		intent.putExtra("name", "通讯备份");
		startService(intent);
	}

	/** 扫描本地文件信息，手动更新宫格 */
	private void scanLocalFiles() {
		// Blocks storage tiles in onLocalItemClick until onAudioFiles clears the flag; no other
		// callback clears it.
		isLoadingStorage = true;
		// The cache is final so the anonymous listener can write each category into it as results
		// arrive.
		final FileListCache cache = new FileListCache(activity);
		ScanTask scanTask = new ScanTask(activity);
		scanTask.setListener(new ScanTask.ScanListener() {

			@Override
			public void onWordDocs(List<TitledRecord> wordDocs) {
				cache.saveDocWordWpsFiles(wordDocs);
			}

			@Override
			public void onAudioFiles(List<TitledRecord> audios) {
				cache.saveAudioFiles(audios);
				isLoadingStorage = false;
			}

			@Override
			public void onPictures(List<TitledRecord> pictures) {
				cache.savePicFiles(pictures);
			}

			@Override
			public void onPdfPptDocs(List<TitledRecord> pdfPptDocs) {
				cache.saveDocPptPdfFiles(pdfPptDocs);
			}

			@Override
			public void onVideos(List<TitledRecord> videos) {

				// Videos are the only category passed through ContactListUtils.normalize before
				// being cached.
				videos = ContactListUtils.normalize(videos);
				cache.saveVideoFiles(videos);

			}

			@Override
			public void onDocuments(List<TitledRecord> docs) {
				cache.saveDocFiles(docs);

			}

			@Override
			public void onExcelDocs(List<TitledRecord> excelDocs) {
				cache.saveDocExcelFiles(excelDocs);
			}
		});
		// The scan runs asynchronously; the category callbacks fire later, each storing its own
		// list.
		scanTask.execute();
	}

	/** 检测是否有新版本，并要求更新 */
	private void checkAppVersion() {
		// Login and maintenance are captured once, so the callbacks decide on these values even if
		// they change while the request is in flight.
		final boolean isLogined = UserSession.getInstance().isLogined();
		final boolean maintenance = AppCachePrefs.isMaintenance();
		long startTime = CustomApp.getInstance().getStartTime();
		// 没有时间信息时重新进入SplashActivity; only if Splash has not run in this process (it sets
		// appPackageName), so a login that reports no capacity can't send Home and Splash round for ever
		if (isLogined && (startTime == 0) && !maintenance && CustomApp.getInstance().getAppPackageName() == null) {
			finishPage();
			startActivity(new Intent(activity, SplashActivity.class));
			return;
		}

		// Version endpoint built from ApiUrls.baseUrl plus a fixed path; the body comes from
		// RequestBuilder2.buildDeviceRequest.
		String url = ApiUrls.baseUrl + "/backup_v2/10088.do";

		String json = RequestBuilder2.buildDeviceRequest();
		HttpHelper.postJson(this, url, json, new HttpCallback() {
			@Override
			public void onSuccess(String result) {
				// Every callback checks isFinishing first, so a response that arrives after the
				// activity starts closing does not touch views or open dialogs.
				if (isFinishing()) {
					return;
				}

				if (result == null) {
					return;
				}

				AppVersionResult avr = ResponseParser.parseAppVersionResult(result);
				if (avr == null) {
					return;
				}

				boolean updateEnabled = avr.isUpdateEnabled();
				String noticeText = avr.getNoticeText();
				// The update flag and notice text are written to static UpdateState fields, which
				// live for the whole process.
				UpdateState.updateEnabled = updateEnabled;
				UpdateState.noticeText = noticeText;

				UpdateInfo updateInfo = avr.getUpdateInfo();
				// Without update info, neither the dialog nor the red dot is refreshed.
				if (updateInfo != null) {
					// 更新数据
					handleUpdateInfo(updateInfo);
					// 更新红点数据
					updateRedDot();
				}
			}

			@Override
			public void onFailure(String msg) {
			}

			@Override
			public void onFinish() {
				if (isFinishing()) {
					return;
				}

				// The quota fetch is chained here so it runs only after the version request ends,
				// and only for a logged-in user outside maintenance.
				if (isLogined) {
					if (!maintenance) {
						fetchStorageQuota();
					}
				}
			}
		});
	}

	/** 网路取得存储空间配额和限制 */
	private void fetchStorageQuota() {
		String description = RequestBuilder.buildBaseRequest();
		HttpHelper.postJson(this, ApiUrls.getQuotaUrl(), description, new HttpCallback() {
			@Override
			public void onSuccess(String result) {
				if (isFinishing()) {
					return;
				}
				if (result == null) {
					return;
				}
				StorageQuota storageInfo = ResponseParser.parseStorageInfoResult(result);
				if (storageInfo == null) {
					return;
				}
				// A non-zero code leaves every stored CustomApp value unchanged.
				if (storageInfo.getCode() != 0) {
					return;
				} else {
					long endTime = storageInfo.getEndTime();
					long lastIncrementalSyncTime = storageInfo.getLastSyncTime();
					long totalSize = storageInfo.getTotalSize();
					long timestamp = storageInfo.getTimestamp();
					int totalCount = storageInfo.getTotalCount();
					long totalGB = storageInfo.getTotalGb();
					// startTime holds the quota in bytes: totalGB 5 gives 5 × 1024³ =
					// 5,368,709,120. The maths stays in long because totalGB is long. A quota of 0
					// GB leaves startTime at 0, which the Splash redirect checks in
					// checkAppVersion and onFailure test for.
					long startTime = totalGB * 1024 * 1024 * 1024;
					CustomApp.getInstance().setStartTime((startTime));
					CustomApp.getInstance().setEndTime((endTime));
					CustomApp.getInstance().setLastSyncTime((lastIncrementalSyncTime));
					CustomApp.getInstance().setTotalSize((totalSize));
					CustomApp.getInstance().setTimestamp((timestamp));
					CustomApp.getInstance().setWallpaperCount((totalCount));
				}
			}

			@Override
			public void onFailure(String msg) {
				if (isFinishing()) {
					return;
				}
				// Same redirect rule as in checkAppVersion: with no start time, no maintenance and
				// no appPackageName yet, the screen closes and SplashActivity opens. Login is
				// already known to be true here.
				if ((CustomApp.getInstance().getStartTime() == 0) && !AppCachePrefs.isMaintenance()
						&& CustomApp.getInstance().getAppPackageName() == null) {
					finishPage();
					startActivity(new Intent(activity, SplashActivity.class));
				}
			}

			@Override
			public void onError() {
			}
		});
	}

	/** 刷新红点 */
	private void updateRedDot() {
		// Follows CustomApp.isLoggedIn, which handleUpdateInfo sets to true when a non-forced
		// newer version is reported.
		if (CustomApp.getInstance().isLoggedIn()) {
			redDotView.setVisibility(View.VISIBLE);
		} else {
			redDotView.setVisibility(View.GONE);
		}

	}

	/** 读取用户配置项，更新宫格集合 */
	private void loadHomeItems() {
		// A null list shows every tile. A non-null list shows only tiles whose path key it
		// contains, so an empty list shows none. Tile order is always the fixed order below.
		ArrayList<String> showItems = PrefListStore.loadList();

		localItems = new ArrayList<FileItem>();

		FileItem contactItem = new FileItem();
		// setPosition receives the drawable resource id used for the tile icon.
		contactItem.setPosition(R.drawable.ic_home_contacts);
		contactItem.setLabel("联系人");
		contactItem.setPath("contact");

		if (null != showItems) {
			if (showItems.size() > 0 && showItems.contains("contact")) {
				localItems.add(contactItem);
			}
		} else {
			localItems.add(contactItem);
		}
		FileItem smsItem = new FileItem();
		smsItem.setPosition(R.drawable.ic_home_message);
		smsItem.setLabel("短信");
		smsItem.setPath("sms");
		if (null != showItems) {
			if (showItems.size() > 0 && showItems.contains("sms")) {
				localItems.add(smsItem);
			}
		} else {
			localItems.add(smsItem);
		}
		FileItem calllogItem = new FileItem();
		calllogItem.setPosition(R.drawable.ic_home_record);
		calllogItem.setLabel("通话记录");
		calllogItem.setPath("calllog");
		if (null != showItems) {
			if (showItems.size() > 0 && showItems.contains("calllog")) {
				localItems.add(calllogItem);
			}
		} else {
			localItems.add(calllogItem);
		}
		FileItem picItem = new FileItem();
		picItem.setPosition(R.drawable.ic_home_photo);
		picItem.setLabel("照片");
		picItem.setPath("pic");
		if (null != showItems) {
			if (showItems.size() > 0 && showItems.contains("pic")) {
				localItems.add(picItem);
			}
		} else {
			localItems.add(picItem);
		}
		FileItem videoItem = new FileItem();
		videoItem.setPosition(R.drawable.ic_home_video);
		videoItem.setLabel("视频");
		videoItem.setPath("video");
		if (null != showItems) {
			if (showItems.size() > 0 && showItems.contains("video")) {
				localItems.add(videoItem);
			}
		} else {
			localItems.add(videoItem);
		}
		FileItem docItem = new FileItem();
		docItem.setPosition(R.drawable.ic_home_file);
		docItem.setLabel("文档");
		docItem.setPath("doc");
		if (null != showItems) {
			if (showItems.size() > 0 && showItems.contains("doc")) {
				localItems.add(docItem);
			}
		} else {
			localItems.add(docItem);
		}
		FileItem audioItem = new FileItem();
		audioItem.setPosition(R.drawable.ic_home_audio);
		audioItem.setLabel("音频");
		audioItem.setPath("audio");
		if (null != showItems) {
			if (showItems.size() > 0 && showItems.contains("audio")) {
				localItems.add(audioItem);
			}
		} else {
			localItems.add(audioItem);
		}
		FileItem wallpaperItem = new FileItem();
		wallpaperItem.setPosition(R.drawable.ic_home_wallpaper);
		wallpaperItem.setLabel("壁纸");
		wallpaperItem.setPath("wallpaper");
		if (null != showItems) {
			if (showItems.size() > 0 && showItems.contains("wallpaper")) {
				localItems.add(wallpaperItem);
			}
		} else {
			localItems.add(wallpaperItem);
		}
		FileItem applicationItem = new FileItem();
		applicationItem.setPosition(R.drawable.ic_home_application);
		applicationItem.setLabel("应用程序");
		applicationItem.setPath("app");
		if (null != showItems) {
			if (showItems.size() > 0 && showItems.contains("app")) {
				localItems.add(applicationItem);
			}
		} else {
			localItems.add(applicationItem);
		}

		// A new adapter is built on every call, so a reload after settings replaces the whole
		// grid; the click listeners read localItems and cloudItems, so they see the new lists.
		localAdapter = new SwitchHomeGridAdapter(activity, localItems);
		localGrid.setAdapter(localAdapter);

		// Cloud tiles reuse the same path keys and visibility rule, but this list has no "app"
		// entry.
		cloudItems = new ArrayList<SelectableFileItem>();

		SelectableFileItem contactItem3 = new SelectableFileItem();
		contactItem3.setPosition(R.drawable.ic_home_contacts);
		contactItem3.setLabel("联系人");
		contactItem3.setPath("contact");
		if (null != showItems) {
			if (showItems.size() > 0 && showItems.contains("contact")) {
				cloudItems.add(contactItem3);
			}
		} else {
			cloudItems.add(contactItem3);
		}

		SelectableFileItem smsItem3 = new SelectableFileItem();
		smsItem3.setPosition(R.drawable.ic_home_message);
		smsItem3.setLabel("短信");
		smsItem3.setPath("sms");
		if (null != showItems) {
			if (showItems.size() > 0 && showItems.contains("sms")) {
				cloudItems.add(smsItem3);
			}
		} else {
			cloudItems.add(smsItem3);
		}
		SelectableFileItem calllogItem3 = new SelectableFileItem();
		calllogItem3.setPosition(R.drawable.ic_home_record);
		calllogItem3.setLabel("通话记录");
		calllogItem3.setPath("calllog");
		if (null != showItems) {
			if (showItems.size() > 0 && showItems.contains("calllog")) {
				cloudItems.add(calllogItem3);
			}
		} else {
			cloudItems.add(calllogItem3);
		}
		SelectableFileItem picItem3 = new SelectableFileItem();
		picItem3.setPosition(R.drawable.ic_home_photo);
		picItem3.setLabel("照片");
		picItem3.setPath("pic");
		if (null != showItems) {
			if (showItems.size() > 0 && showItems.contains("pic")) {
				cloudItems.add(picItem3);
			}
		} else {
			cloudItems.add(picItem3);
		}
		SelectableFileItem videoItem3 = new SelectableFileItem();
		videoItem3.setPosition(R.drawable.ic_home_video);
		videoItem3.setLabel("视频");
		videoItem3.setPath("video");
		if (null != showItems) {
			if (showItems.size() > 0 && showItems.contains("video")) {
				cloudItems.add(videoItem3);
			}
		} else {
			cloudItems.add(videoItem3);
		}
		SelectableFileItem docItem3 = new SelectableFileItem();
		docItem3.setPosition(R.drawable.ic_home_file);
		docItem3.setLabel("文档");
		docItem3.setPath("doc");
		if (null != showItems) {
			if (showItems.size() > 0 && showItems.contains("doc")) {
				cloudItems.add(docItem3);
			}
		} else {
			cloudItems.add(docItem3);
		}
		SelectableFileItem audioItem3 = new SelectableFileItem();
		audioItem3.setPosition(R.drawable.ic_home_audio);
		audioItem3.setLabel("音频");
		audioItem3.setPath("audio");
		if (null != showItems) {
			if (showItems.size() > 0 && showItems.contains("audio")) {
				cloudItems.add(audioItem3);
			}
		} else {
			cloudItems.add(audioItem3);
		}
		SelectableFileItem wallpaperItem3 = new SelectableFileItem();
		wallpaperItem3.setPosition(R.drawable.ic_home_wallpaper);
		wallpaperItem3.setLabel("壁纸");
		wallpaperItem3.setPath("wallpaper");
		// Pre-checked; updateCloudItemStates never unchecks the wallpaper tile.
		wallpaperItem3.setChecked(true);
		if (null != showItems) {
			if (showItems.size() > 0 && showItems.contains("wallpaper")) {
				cloudItems.add(wallpaperItem3);
			}
		} else {
			cloudItems.add(wallpaperItem3);
		}

		cloudAdapter = new HomeGridAdapter(activity, cloudItems);
		cloudGrid.setAdapter(cloudAdapter);
	}

	/** 切换到保存的首页页签 */
	private void restorePageIndex() {
		// Any saved index other than 0 is coloured and flagged as the cloud page by
		// updateTabColors.
		int pageIndex = AppCachePrefs.getHomeDefShowItem();
		viewPager.setCurrentItem(pageIndex);
		updateTabColors(pageIndex);
		restartRipple();
	}

	/** 设置监听 */
	private void setListeners() {
		// The page listener is registered through the indicator, which is bound to viewPager in
		// initPages.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// The first page change also dismisses the tip for good.
				if (newTipLayout.getVisibility() == View.VISIBLE) {
					dismissNewTip();
				}
				updateTabColors(position);
				restartRipple();
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		settingsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, SettingsActivity.class);
				// Started for a result so that RESULT_OK reloads the grids in onActivityResult.
				startActivityForResult(intent, REQUEST_SETTINGS);
			}
		});
		localGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes localItems directly, which works because the same list was
				// handed to the adapter.
				String label = localItems.get(position).getLabel();
				onLocalItemClick(label);
			}
		});

		cloudGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				String label = cloudItems.get(position).getLabel();
				openCloudPage(label);
			}
		});

		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, LoginActivity.class);
				// Nothing is done on return for REQUEST_LOGIN; onResume refreshes the login views
				// instead.
				startActivityForResult(intent, REQUEST_LOGIN);
			}
		});

		knowButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissNewTip();
			}
		});
	}

	/**
	 * 显示登录状态
	 */
	private void updateLoginState() {
		// Runs on every onResume. Logged out, the overlay covers the cloud page and the grid
		// ignores taps, which is what keeps cloud sub-screens behind login.
		if (UserSession.getInstance().isLogined()) {
			unloginLayout.setVisibility(View.GONE);
			cloudGrid.setEnabled(true);
		} else {
			unloginLayout.setVisibility(View.VISIBLE);
			cloudGrid.setEnabled(false);
		}

	}

	/**
	 * 根据当前tab的position更新tab颜色
	 *
	 * @param position tab的index
	 */
	private void updateTabColors(int position) {
		// Called on every page change and restore, so the shortcuts shake each time the tab
		// changes.
		startShakeAnimations();
		if (position == 0) {
			localTab.setTextColor(getResources().getColor(R.color.white));
			cloudTab.setTextColor(getResources().getColor(R.color.txt_gray));
			showLocalFlag();
		} else {
			cloudTab.setTextColor(getResources().getColor(R.color.white));
			localTab.setTextColor(getResources().getColor(R.color.txt_gray));
			showCloudFlag();
		}
	}

	/** 弹出对话框确认是否直接退出App（无视下载） */
	private void confirmExitDownloading() {
		// 确认是否退出
		ConfirmDialog confirmDialog = new ConfirmDialog(activity, R.style.dialog, "文件正在下载中，依然退出？", new ConfirmDialog.ConfirmListener() {

			@Override
			public void onConfirm(Dialog dialog) {
				dialog.dismiss();
				// Finishes without cancelling anything; onDestroy then runs transferDownloadTasks,
				// which cancels and clears the downloads.
				finishPage();
			}
		});
		confirmDialog.setTitle("提示").setConfirmText("退出").show();
	}

	/** 显示维护中对话框 */
	private void showMaintenanceDialog() {
		String cause = AppCachePrefs.getMaintenanceTip();
		// Falls back to the built-in maintenance string when the saved tip is null or empty.
		if (cause == null || cause.length() <= 0) {
			cause = getResources().getString(R.string.file_server_is_maintenance);
		}

		ConfirmDialog dialog = new ConfirmDialog(activity, R.style.dialog, cause, new ConfirmDialog.ConfirmListener() {

			@Override
			public void onConfirm(Dialog dialog) {
				dialog.dismiss();
			}
		});
		dialog.setTitle("提示").setConfirmText("知道了").show();
	}

	/** 弹出更新对话框 */
	private void showUpdateDialog(boolean isForce, String title, String desc, final String url, int versionCode) {
		final VersionUpdateDialog dialog = VersionUpdateDialog.getInstance();
		dialog.show(activity, isForce, title, desc, versionCode);
		dialog.setListener(new VersionUpdateDialog.UpdateListener() {

			@Override
			public void onUpdate() {
				// A null URL shows a toast and closes the dialog even for a forced update.
				if (url == null) {
					ToastUtil.showToast(activity, "下载失败，链接为空");
					dialog.dismiss2();
				} else {
					// A forced update keeps the dialog open while the download starts.
					if (!isForce) {// 不是强制更新时才关闭对话框
						dialog.dismiss2();
					}
					// The service starts only if storage permission is already held; otherwise a
					// permission request is made, and its grant callback starts a file scan rather
					// than this service.
					checkStoragePermissionAndUpdate(url);
				}
			}
		});
	}

	/**
	 * Starts all four shake animations together.
	 */
	private void startShakeAnimations() {
		picShortcut.startAnimation(shakePicAnim);
		docShortcut.startAnimation(shakeDocAnim);
		smsShortcut.startAnimation(shakeSmsAnim);
		calllogShortcut.startAnimation(shakeCalllogAnim);
	}

	/** 重启波纹动画，6 秒后由 handler 处理 */
	private void restartRipple() {
		ViewAnimUtil.animateVisibility(rippleBackground, 0, 3000);
		rippleBackground.startRippleAnimation();
		// Any pending stop is removed before a new one is posted, so repeated calls extend the
		// ripple: calls at 0 s and 4 s give a single stop at 10 s.
		handler.removeMessages(MSG_RIPPLE_RESTART);
		handler.sendEmptyMessageDelayed(MSG_RIPPLE_RESTART, 6000);
		ViewAnimUtil.animateVisibility(rippleBackground, 1, 3000);
	}

	/** 云端标志移到左侧 */
	private void showCloudFlag() {
		// Visibility is swapped first, then each flag gets its matching Left animation.
		cloudFlagView.setVisibility(View.VISIBLE);
		localFlagView.setVisibility(View.INVISIBLE);

		cloudFlagView.setAnimation(cloudFlagEnterLeft);
		localFlagView.setAnimation(localFlagExitLeft);
		cloudFlagView.startAnimation(cloudFlagEnterLeft);
		localFlagView.startAnimation(localFlagExitLeft);
	}

	/** 本地层标志移到右侧 */
	private void showLocalFlag() {
		// Mirror of showCloudFlag, using the Right animations.
		cloudFlagView.setVisibility(View.INVISIBLE);
		localFlagView.setVisibility(View.VISIBLE);

		localFlagView.setAnimation(localFlagExitRight);
		cloudFlagView.setAnimation(cloudFlagEnterRight);
		localFlagView.startAnimation(localFlagExitRight);
		cloudFlagView.startAnimation(cloudFlagEnterRight);
	}

	/** 按屏幕比例调整标语区域边距和背景高度 */
	private void adjustLayoutSize() {
		localItems.size();
		double screenHeight = ScreenUtils.getScreenHeight(activity);
		double screenWidth = ScreenUtils.getScreenWidth(activity);

		RelativeLayout.LayoutParams flagParams = (RelativeLayout.LayoutParams) flagLayout.getLayoutParams();
		ViewGroup.LayoutParams bgParams = bgImageView.getLayoutParams();
		// Screens at least twice as tall as wide get a 28 dp bottom margin, others 14 dp:
		// 2160×1080 gives a ratio of 2.0 and 28 dp, while 1920×1080 gives 1.78 and 14 dp.
		if (screenHeight / screenWidth >= 2.0) {
			flagParams.bottomMargin = ScreenUtils.dpToPx(activity, 28);
		} else {
			flagParams.bottomMargin = ScreenUtils.dpToPx(activity, 14);
		}

		// The background takes 40% of the screen height, for example 768 px on a 1920 px screen.
		bgParams.height = (int) (screenHeight * 0.4);
		bgImageView.setLayoutParams(bgParams);
		flagLayout.setLayoutParams(flagParams);
	}

	/** 处理之前未完成的下载任务，之后释放下载资源 */
	private void transferDownloadTasks() {
		// Waiting, running, finished and failed lists are merged; null or empty lists are skipped.
		ArrayList<BaseDownloadTask> waitingTasks = DownloadManager.getInstance().getWaitingTasks();
		ArrayList<BaseDownloadTask> downloadingTasks = DownloadManager.getInstance().getDownloadingTasks();
		ArrayList<BaseDownloadTask> finishedTasks = DownloadManager.getInstance().getFinishedTasks();
		ArrayList<BaseDownloadTask> failedTasks = DownloadManager.getInstance().getFailedTasks();
		ArrayList<BaseDownloadTask> totalTaskList = new ArrayList<BaseDownloadTask>();
		if (null != waitingTasks && waitingTasks.size() > 0) {
			totalTaskList.addAll(waitingTasks);
		}
		if (null != downloadingTasks && downloadingTasks.size() > 0) {
			totalTaskList.addAll(downloadingTasks);
		}
		if (null != finishedTasks && finishedTasks.size() > 0) {
			totalTaskList.addAll(finishedTasks);
		}
		if (failedTasks != null && failedTasks.size() > 0) {
			totalTaskList.addAll(failedTasks);
		}
		if (totalTaskList.size() > 0) {
			// Each task is removed from the failed and finished lists, its URL is recorded with
			// addTaskName, it is cancelled by id, and FileDownloader is asked to clear the stored
			// state for that id and target path.
			for (BaseDownloadTask task : totalTaskList) {
				DownloadManager.getInstance().removeFailedTask(task);
				DownloadManager.getInstance().removeFinishedTask(task);
				DownloadManager.getInstance().addTaskName(task.getUrl());
				DownloadManager.getInstance().cancelTask(task.getId());
				FileDownloader.getImpl().clear(task.getId(), task.getTargetFilePath());
			}
		}
		// Runs even when there were no tasks, so every call ends with all downloads paused and the
		// manager cleared; this happens both on creation and in onDestroy.
		releaseDownloadResources();
	}

	private void checkStoragePermissionAndUpdate(String url) {
		// Runtime checks apply only from API 23 (M); on older versions the service starts
		// directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (PermissionHelper.hasPermissions(activity, PermissionUtil.STORAGE_PERMISSIONS)) {
				startUpdateService(url);
			} else {
				// The request reuses REQUEST_SETTINGS as its code; the answer comes back through
				// onRequestPermissionsResult, not onActivityResult.
				PermissionHelper.requestPermissions(activity, "该功能正常运行需要获取存储卡读写权限", REQUEST_SETTINGS, PermissionUtil.STORAGE_PERMISSIONS);
			}
		} else {
			startUpdateService(url);
		}
	}

	private void checkStoragePermissionAndOpen(String label) {
		// Same permission gate as checkStoragePermissionAndUpdate, but it opens the local page
		// once permission is held.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (PermissionHelper.hasPermissions(activity, PermissionUtil.STORAGE_PERMISSIONS)) {
				openLocalPage(label);
			} else {
				PermissionHelper.requestPermissions(activity, "该功能正常运行需要获取存储卡读写权限", REQUEST_SETTINGS, PermissionUtil.STORAGE_PERMISSIONS);
			}
		} else {
			openLocalPage(label);
		}
	}

	private void clearWallpaperCache() {
		FileUtil fileTool = new FileUtil();
		// Deletes the wallpaper cache directory under FileUtil's root path; onDestroy calls this.
		final String Path = fileTool.getRootPath() + "/txbf/tmp/cache/wallpaper/";
		fileTool.deleteDir(Path);
	}

	/** 释放下载所有资源 */
	private void releaseDownloadResources() {
		// Pauses every FileDownloader task before clearing the manager's lists.
		FileDownloader.getImpl().pauseAll();
		DownloadManager.getInstance().clearAll();
	}

	/** 打开云端单页 */
	private void openCloudPage(String label) {
		Intent intent = null;
		// Unlike local tiles, cloud tiles are blocked by maintenance whether or not the user is
		// logged in; contacts, SMS and call log are never blocked.
		boolean isMaintenance = AppCachePrefs.isMaintenance();

		if (label.equals("联系人")) {
			intent = new Intent(activity, CloudContactActivity.class);

		} else if (label.equals("短信")) {
			intent = new Intent(activity, CloudSmsActivity.class);

		} else if (label.equals("通话记录")) {
			intent = new Intent(activity, CloudCalllogActivity.class);

		} else if (label.equals("文档")) {
			if (isMaintenance) {
				showMaintenanceDialog();
			} else {
				intent = new Intent(activity, CloudFileListActivity.class);
			}
		} else if (label.equals("照片")) {
			if (isMaintenance) {
				showMaintenanceDialog();
			} else {
				intent = new Intent(activity, CloudPicActivity.class);
			}
		} else if (label.equals("视频")) {
			if (isMaintenance) {
				showMaintenanceDialog();
			} else {
				intent = new Intent(activity, CloudVideoActivity.class);
			}
		} else if (label.equals("应用程序")) {
			if (isMaintenance) {
				showMaintenanceDialog();
			} else {
				intent = new Intent(activity, CloudAppListActivity.class);
			}
		} else if (label.equals("壁纸")) {
			if (isMaintenance) {
				showMaintenanceDialog();
			} else {
				intent = new Intent(activity, CloudWallpaperListActivity.class);
			}
		} else if (label.equals("音频")) {
			if (isMaintenance) {
				showMaintenanceDialog();
			} else {
				intent = new Intent(activity, CloudAudioListActivity.class);
			}
		}

		// No launch when a maintenance dialog was shown or the label matched nothing.
		if (null != intent) {
			startActivity(intent);
		}
	}

	/** 处理更新信息包 */
	private void handleUpdateInfo(UpdateInfo updateInfo) {
		// 提取数据
		boolean forceUpdate = updateInfo.isForceUpdate();
		boolean hasNewVersion = updateInfo.hasNewVersion();
		String downloadUrl = updateInfo.getDownloadUrl();
		Integer versionCode = updateInfo.getVersionCode();
		String versionName = updateInfo.getVersionName();
		String channel = updateInfo.getChannel();
		long fileSize = updateInfo.getFileSize();
		String description = updateInfo.getDescription();
		// 下载地址
		AppCachePrefs.setShareApkDownUrl(downloadUrl);
		// A forced update always shows a dialog, even for a version the user chose to ignore.
		if (forceUpdate) {// 需要强制更新
			showUpdateDialog(true, "新版本（" + versionName + "）", description, downloadUrl, versionCode);
		} else if (hasNewVersion) {// 有新版本
			// Sets the CustomApp flag that updateRedDot uses to show the red dot.
			CustomApp.getInstance().setLoggedIn(true);
			int ignoreVerCode = AppCachePrefs.getIgnoreVerCode();
			// versionCode is unboxed for this comparison. For example, with an ignored code of 35
			// and a server code of 35 the method returns with no dialog, while a server code of 36
			// shows one.
			if (!forceUpdate && ignoreVerCode == versionCode) {
				return;
			}
			showUpdateDialog(false, "新版本（" + versionName + "）", description, downloadUrl, versionCode);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		// activity is set before initViews because inflation and the animation loading use it as
		// their context.
		activity = this;
		initViews();
		// initPages must follow initViews, since it uses the bound grids, pager and indicator.
		initPages();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs after every return from login or settings, so the overlay, red dot and checked
		// states reflect the current session.
		updateLoginState();
		updateRedDot();
		updateCloudItemStates();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the pending stop message so the handler does not touch the ripple after
		// destruction.
		handler.removeMessages(MSG_RIPPLE_RESTART);
		// Cancels and clears every download task, so downloads do not outlive this screen.
		transferDownloadTasks();

		clearWallpaperCache();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Swallows only the auto-repeat events of a held MENU key; the first press still goes
		// through.
		if (event.getRepeatCount() > 0 && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Set by the first BACK key-up and never reset, so only a BACK press after a prior release can
	 * finish the screen.
	 */
	private boolean backKeyReleased = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 确认是否在下载，有则询问是否退出
			if (DownloadManager.getInstance().getDownloadingTasks().size() == 0) {
				// Two BACK presses within 2000 ms exit. A press at 0 s shows the toast, a press at
				// 1.5 s finishes the screen, and a press at 2.5 s would show the toast again.
				if (System.currentTimeMillis() - lastBackPressTime > 2000) {
					ToastUtil.showToast(activity, "再按一次退出");
					lastBackPressTime = System.currentTimeMillis();
				} else {
					if (backKeyReleased)
						finishPage();
				}
			} else {// 有下载任务在进行中
				// While any download is running, every BACK press asks for confirmation instead.
				confirmExitDownloading();
			}
			// BACK is always consumed, so the default back handling never closes the screen
			// directly.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backKeyReleased = true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// PermissionHelper turns the result into a call to onPermissionsGranted or
		// onPermissionsDenied on this activity.
		PermissionHelper.handlePermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
		// The scan starts only when both storage read and write are in the granted list; the
		// request code is not checked.
		if (null == perms || (!perms.contains("android.permission.WRITE_EXTERNAL_STORAGE") || !perms.contains("android.permission.READ_EXTERNAL_STORAGE"))) {
			return;
		}

		// The scan fills FileListCache, and isLoadingStorage blocks the storage tiles until the
		// audio results arrive.
		scanLocalFiles();
	}

	@Override
	public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
		// Any denial shows the app-settings prompt with REQUEST_PERMISSION, so returning from
		// system settings lands in onActivityResult.
		new AppSettingsDialog.Builder(this).setTitle("权限已经被您拒绝").setRationale("如果不打开权限则无法使用该功能,点击确定去打开权限").setRequestCode(REQUEST_PERMISSION).build().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After returning from system settings, storage permission is checked again through
		// PermissionUtil.hasStoragePermission.
		if (requestCode == REQUEST_PERMISSION) {
			PermissionUtil.hasStoragePermission(this);
		} else if (requestCode == REQUEST_LOGIN) {
			// 登录页返回时不做处理
		} else if (requestCode == REQUEST_SETTINGS && resultCode == RESULT_OK) {
			// 设置页返回后重新初始化宫格和适配器
			loadHomeItems();
		}
	}

}
