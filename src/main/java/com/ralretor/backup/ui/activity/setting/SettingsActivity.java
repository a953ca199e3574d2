/*
 * Builds the settings screen from three ListViews (top, center, bottom), each backed by a
 * SettingsListAdapter over MenuEntry rows, and routes taps to other screens or actions. Top and
 * center rows are dispatched by position and bottom rows by title text, so reordering or renaming
 * rows changes which action runs. The bottom list also shows the cache size, measured on creation
 * and reset after clearing. The version check posts a request, shows an update dialog, and
 * downloads through VersionUpdateService once storage permission is held, keeping the URL in
 * pendingUrl while the permission is requested. Every way out goes through finishWithResult.
 */
package com.ralretor.backup.ui.activity.setting;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import app.contact.CallLogManager;
import app.contact.ContactManager;
import app.dialog.ActionSheet;
import app.dialog.LoadingDialog;
import app.dialog.VersionUpdateDialog;
import app.parse.HttpHelper;
import app.parse.RequestBuilder2;
import app.parse.ResponseParser;
import app.ui.adapter3.SettingsListAdapter;
import app.util.CacheManager;
import app.util.FileSizeUtil;
import app.util.ListViewUtil;
import app.util.PermissionUtil;

import callback.HttpCallback;

import permission.PermissionHelper;

import dialog.ConfirmDialog;

import com.ralretor.CustomApp;
import com.ralretor.backup.model.service.VersionUpdateService;
import com.ralretor.backup.ui.activity.ExptRecActivity;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.activity.cloud.acc.CloudSettingActivity;
import com.ralretor.backup.ui.activity.cloud.login.LoginActivity;
import com.ralretor.backup.ui.activity.down.DownloadListActivity;
import com.ralretor.backup.ui.activity.local.calllog.LocalCalllogActivity;
import com.ralretor.backup.ui.activity.local.contact.LocalContactActivity;
import com.ralretor.backup.ui.activity.local.contact.LocalContactMgrActivity;
import com.ralretor.backup.ui.activity.web.WebActivity;
import com.ralretor.ui.activity.R;

import session.UserSession;

import java.util.ArrayList;
import java.util.List;

import toast.ToastUtil;

import app.update.UpdateInfo;

import menu.MenuItem2;

import app.setting.model.ImageSettingItem;
import app.setting.model.MenuEntry;
import app.setting.model.TextSettingItem;

public class SettingsActivity extends BaseGestureActivity implements PermissionHelper.PermissionCallback {

	/**
	 * Holds this activity for use inside anonymous listeners and background runnables.
	 */
	public SettingsActivity self;
	public ListView topListView;
	public SettingsListAdapter topAdapter;
	public ArrayList<MenuEntry> mainItems;
	/**
	 * URL waiting for storage permission; set in checkStoragePermissionAndUpdate, then used and
	 * cleared in onPermissionsGranted.
	 */
	public String pendingUrl = null;

	public ListView bottomListView;
	public SettingsListAdapter bottomAdapter;
	public ArrayList<MenuEntry> bottomItems;

	public ArrayList<MenuEntry> centerItems;
	public ListView centerListView;
	public SettingsListAdapter centerAdapter;

	public ImageButton backButton;

	// 用户中心请求码
	public final int requestLogin = 10001;
	/**
	 * Passed to the storage permission request and compared in onPermissionsGranted and
	 * onActivityResult.
	 */
	public final int requestStorage = 10002;

	/**
	 * When true, finishWithResult reports RESULT_OK to the caller; it is set only in
	 * onActivityResult for requestStorage with RESULT_OK.
	 */
	public boolean resultChanged = false;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		this.self = this;
		initUi();
		initData();
	}

	/**
	 * Shows a "cleared" toast for each message it handles, then removes pending messages with what
	 * 0 so queued duplicates don't repeat the toast.
	 */
	public Handler clearHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ToastUtil.show(self, R.string.bk_file_had_cleared);
			clearHandler.removeMessages(0);
		}
	};

	/**
	 * Confirm deletes every call log on a worker thread; the cancel button ("back up now") opens
	 * LocalCalllogActivity instead.
	 */
	private void showDeleteCallLogDialog() {
		new ConfirmDialog(self, R.style.dialog, "确认删除本地所有通话记录?", new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm(Dialog dialog) {
				dialog.dismiss();
				deleteCallLogs();
			}
		}).setTitle("提示").setConfirmText("删除").setCancelText("现在备份").setCancelCallback(new ConfirmDialog.CancelCallback() {
			@Override
			public void onCancel(Dialog dialog) {
				dialog.dismiss();
				startActivity(new Intent(self, LocalCalllogActivity.class));
			}
		}).show();
	}

	/**
	 * Same pattern for contacts: confirm deletes all raw contacts, cancel opens
	 * LocalContactActivity.
	 */
	private void showDeleteContactsDialog() {
		new ConfirmDialog(self, R.style.dialog, "确认删除本地通讯录中所有联系人?", new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm(Dialog dialog) {
				dialog.dismiss();
				deleteContacts();
			}
		}).setTitle("提示").setConfirmText("删除").setCancelText("现在备份").setCancelCallback(new ConfirmDialog.CancelCallback() {
			@Override
			public void onCancel(Dialog dialog) {
				dialog.dismiss();
				startActivity(new Intent(self, LocalContactActivity.class));
			}
		}).show();
	}

	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.ib_back);
		topListView = (ListView) findViewById(R.id.lv_items_top);
		centerListView = (ListView) findViewById(R.id.lv_items_cent);
		bottomListView = (ListView) findViewById(R.id.lv_items_bottom);
	}

	private void openContactMgr() {
		startActivity(new Intent(self, LocalContactMgrActivity.class));
	}

	/**
	 * Adds rows in display order. The top and center click listeners match by position, so indexes
	 * 0, 1 and 2 here must stay aligned with their switch cases.
	 */
	private void initData() {
		mainItems = new ArrayList<MenuEntry>();
		MenuEntry entry;
		entry = new ImageSettingItem(R.drawable.arrow, true);
		entry.setTitle(getResources().getString(R.string.user_center));
		entry.setIconRes(R.drawable.ic_setting_cloud);
		entry.setType(1);
		mainItems.add(entry);

		entry = new ImageSettingItem(R.drawable.arrow, true);
		entry.setTitle(getResources().getString(R.string.local_contact_mgr));
		entry.setIconRes(R.drawable.ic_setting_contacts);
		entry.setType(1);
		mainItems.add(entry);

		topAdapter = new SettingsListAdapter(this, mainItems);
		topListView.setAdapter(topAdapter);
		ListViewUtil.setListViewHeightBasedOnChildren(topListView);


		//-------------------------
		centerItems = new ArrayList<MenuEntry>();
		entry = new ImageSettingItem(R.drawable.arrow, true);
		entry.setType(1);
		entry.setTitle("本地导出记录");
		entry.setIconRes(R.drawable.ic_setting_record);
		centerItems.add(entry);

		entry = new ImageSettingItem(R.drawable.arrow, true);
		entry.setTitle(getResources().getString(R.string.new_msg_remind));
		entry.setIconRes(R.drawable.ic_setting_bell);
		entry.setType(1);
		centerItems.add(entry);

		entry = new ImageSettingItem(R.drawable.arrow, true);
		entry.setTitle(getResources().getString(R.string.download_list));
		entry.setIconRes(R.drawable.ic_setting_download);
		entry.setType(1);
		centerItems.add(entry);

		centerAdapter = new SettingsListAdapter(this, centerItems);
		centerListView.setAdapter(centerAdapter);

		ListViewUtil.setListViewHeightBasedOnChildren(centerListView);




		//-------------------------

		bottomItems = new ArrayList<MenuEntry>();
		// The cache row must stay at bottomItems index 0, because clearCache and refreshCacheSize
		// cast that element to TextSettingItem; its empty value is filled by refreshCacheSize.
		TextSettingItem item;
		item = new TextSettingItem();
		item.setIconRes(R.drawable.ic_setting_clear);
		item.setTitle("清除缓存");
		item.setValue("");
		item.setType(0);
		bottomItems.add(item);


		entry = new ImageSettingItem(R.drawable.arrow, true);
		entry.setType(1);
		entry.setIconRes(R.drawable.ic_setting_help);
		entry.setTitle("帮助");
		bottomItems.add(entry);

		entry = new ImageSettingItem(R.drawable.arrow, true);
		entry.setType(1);
		entry.setIconRes(R.drawable.ic_setting_about);
		entry.setTitle("关于");
		bottomItems.add(entry);

		// The red dot on the version row follows the app's logged-in flag, which checkVersion sets
		// to true when a newer version is reported.
		boolean isLogined = CustomApp.getInstance().isLoggedIn();
		entry = new ImageSettingItem(R.drawable.img_dot_red, false);
		entry.setTitle("版本检测");
		entry.setIconRes(R.drawable.ic_setting_edition);
		entry.setType(1);
		if (isLogined) {
			((ImageSettingItem) entry).setShowDot(true);
		} else {
			((ImageSettingItem) entry).setShowDot(false);
		}
		bottomItems.add(entry);
		bottomAdapter = new SettingsListAdapter(this, bottomItems);
		bottomListView.setAdapter(bottomAdapter);
		ListViewUtil.setListViewHeightBasedOnChildren(bottomListView);
		// Must come after bottomAdapter is created, because it calls notifyDataSetChanged on it.
		refreshCacheSize();
	}

	private void initUi() {
		toolbarHelper.titleBar(R.id.toolbar).init();
		initViews();
		setListeners();
		// Only API 21 and above get the ripple selector drawable.
		if (CustomApp.getInstance().getSdkVersion() >= 21) {
			topListView.setSelector(R.drawable.ripple_bg_white);
			centerListView.setSelector(R.drawable.ripple_bg_white);
			bottomListView.setSelector(R.drawable.ripple_bg_white);
		}
	}

	/**
	 * Hands the download URL to VersionUpdateService, along with a fixed notification id and
	 * display name.
	 */
	private void startUpdateService(String url) {
		Intent intent = new Intent(this, VersionUpdateService.class);
		intent.putExtra("url", url);
		intent.putExtra("notificationId", 1072);
		intent.putExtra("name", "通讯备份");
		SettingsActivity.this.startService(intent);
	}

	private void setListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishWithResult();
			}
		});

		topListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
					case 0:
						// 用户中心
						openUserCenter();
						break;
					case 1:
						// 联系人管理
						openContactMgr();
						break;
					default:
						break;
				}
			}

		});

		centerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
					case 0:
						// 本地导出记录
						startActivity(new Intent(SettingsActivity.this, ExptRecActivity.class));
						break;
					case 1:
						// 新数据提醒
						Intent intent = new Intent(self, NewDataRemindActivity.class);
						startActivity(intent);
						break;
					case 2:
					// 下载列表
					openDownloadList();
					break;
					default:
						break;
				}
			}

		});

		bottomListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Bottom rows are matched by title, so these strings must equal the ones set in
				// initData; a title that matches none does nothing.
				MenuEntry entru;
				entru = bottomItems.get(position);
				String title = entru.getTitle();
				if (title.equals("帮助")) {
					Intent intent = new Intent(self, WebActivity.class);
					intent.putExtra("url", "http://www.app.example/help_android.html");
					startActivity(intent);
				} else if (title.equals("版本检测")) {
					checkVersion();
				} else if (title.equals("关于")) {
					startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
				} else if (title.equals("清除缓存")) {
					clearCache();
				}
			}
		});
	}

	/**
	 * Action sheet index 0 leads to contact deletion and 1 to call-log deletion, each behind its
	 * own confirmation dialog.
	 */
	private void showDeleteDialog() {
		ActionSheet sheet = ActionSheet.create(this);
		ArrayList<MenuItem2> mList = new ArrayList<MenuItem2>();
		mList.add(new MenuItem2(R.drawable.ic_contact, "删除本地通讯录联系人"));
		mList.add(new MenuItem2(R.drawable.ic_callog, "删除本地通话记录"));
		sheet.setHeader(R.drawable.warning, "一键删除", mList);
		sheet.setActionListener(new ActionSheet.ActionSheetListener() {
			@Override
			public void onItemClick(int index) {
				switch (index) {
					case 0:
						showDeleteContactsDialog();
						break;
					case 1:
						showDeleteCallLogDialog();
						break;
					default:
						break;
				}
			}
		});
		sheet.show();
	}

	/**
	 * If the URL is null only a toast shows and the dialog stays open; otherwise the dialog is
	 * dismissed and the download waits on storage permission.
	 */
	private void downloadUpdate(final boolean force, String title, String detail, final String url, final int versionCode) {
		final VersionUpdateDialog dialog = VersionUpdateDialog.getInstance();
		dialog.show(self, force, title, detail, versionCode);
		dialog.setListener(new VersionUpdateDialog.UpdateListener() {
			@Override
			public void onUpdate() {
				if (null == url) {
					ToastUtil.show(SettingsActivity.this, "下载失败，链接为空");
					return;
				}
				dialog.dismiss2();
				checkStoragePermissionAndUpdate(url);
			}
		});
	}

	/**
	 * Logged-in users go to CloudSettingActivity; everyone else goes to LoginActivity, started for
	 * requestLogin.
	 */
	private void openUserCenter() {
		boolean isLogined = UserSession.getInstance().isLoggedIn();

		if (isLogined) {
			Intent intent = new Intent(self, CloudSettingActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(self, LoginActivity.class);
			SettingsActivity.this.startActivityForResult(intent, requestLogin);
		}
	}

	private void openDownloadList() {
		boolean isLogined = UserSession.getInstance().isLoggedIn();

		if (isLogined) {
			Intent intent = new Intent(self, DownloadListActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(self, LoginActivity.class);
			SettingsActivity.this.startActivityForResult(intent, requestLogin);
		}
	}

	/**
	 * Without resultChanged no result is set, so the caller gets the default result.
	 */
	private void finishWithResult() {
		if (resultChanged) {
			setResult(RESULT_OK);
		}
		finish();
	}


	/**
	 * 检查存储权限,有权限之后下载更新
	 */
	private void checkStoragePermissionAndUpdate(String url) {
		// Below Android 6.0 storage permission is granted at install, so the download starts right
		// away.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (PermissionHelper.hasPermission(self, PermissionUtil.STORAGE_PERMISSIONS)) {
				startUpdateService(url);
			}else {
				// Kept so onPermissionsGranted can start the download after the asynchronous
				// grant.
				pendingUrl = url;
				PermissionHelper.requestPermission(self, "该功能正常运行需要获取存储卡读写权限",
					requestStorage, PermissionUtil.STORAGE_PERMISSIONS);
			}
		}else {
			startUpdateService(url);
		}
	}

	private void checkVersion() {
		HttpHelper.postJson(this, api.ApiUrls.baseUrl + "/ContactBackuper_V2/10056.do", RequestBuilder2.buildVersionRequest(), new HttpCallback() {

			@Override
			public void onSuccess(String responseContent) {
				// The response can arrive while the screen is closing; returning here avoids
				// showing a dialog or toast on a finishing activity.
				if (isFinishing())
					return;
				if (responseContent == null) {
					return;
				}

				UpdateInfo info = ResponseParser.parseUpdateInfoResult(responseContent);
				Boolean forceUpdate = info.isForceUpdate();
				Boolean newVersion = info.hasUpdate();
				String url = info.getUrl();
				Integer versionCode = info.getVersionCode();
				String versionName = info.getVersionName();
				info.validate();
				info.verify();
				String descript = info.getContent();

				// forceUpdate, url and versionCode go unchanged into the dialog, and the title
				// embeds versionName: for example, "2.1" gives "版本升级（2.1）".
				if (newVersion) {
					downloadUpdate(forceUpdate, "版本升级（" + versionName + "）", descript, url, versionCode);
					CustomApp.getInstance().setLoggedIn(true);
				} else {
					ToastUtil.show(SettingsActivity.this, "已是最新版本");
				}
			}

			@Override
			public void onStart() {

			}

			@Override
			public void onFailure(String errorMessage) {
				if (isFinishing())
					return;
				ToastUtil.show(SettingsActivity.this, errorMessage);
			}

		});
	}

	/**
	 * Clears the cache and writes "0B" directly instead of measuring the size again.
	 */
	private void clearCache() {
		CacheManager.getInstance().clearAllCache(self);
		((TextSettingItem) bottomItems.get(0)).setValue("0B");
		bottomAdapter.notifyDataSetChanged();
		ToastUtil.show(self, "已清除");
	}

	/**
	 * Measures the cache, formats the size with FileSizeUtil, writes it into the cache row, then
	 * redraws the list.
	 */
	private void refreshCacheSize() {
		long size = CacheManager.getInstance().getCacheSize(self);
		String sizeString = FileSizeUtil.formatSize(size);
		((TextSettingItem) bottomItems.get(0)).setValue(sizeString);
		bottomAdapter.notifyDataSetChanged();
	}

	/**
	 * The deletion runs on a new thread. Dismissing the loading dialog and showing the toast are
	 * posted back with runOnUiThread, because views may only be touched on the UI thread.
	 */
	private void deleteCallLogs() {
		LoadingDialog.getInstance().showWithMessage(self, "正在删除通话记录...", false);
		new Thread(new Runnable() {

			@Override
			public void run() {
				CallLogManager.withActivity(self).deleteCallLogs();

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						LoadingDialog.getInstance().dismiss();
						ToastUtil.show(self, "已删除");
					}
				});
			}
		}).start();
	}

	/**
	 * Same threading as deleteCallLogs: raw contacts are deleted off the UI thread, and the dialog
	 * is dismissed back on it.
	 */
	private void deleteContacts() {
		LoadingDialog.getInstance().showWithMessage(self, "正在删除联系人...", false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				ContactManager.withContext(self).deleteAllRawContacts();

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						LoadingDialog.getInstance().dismiss();
						ToastUtil.show(self, "已删除");
					}
				});
			}
		}).start();
	}

	@Override
	public void onSwipeBack() {
		finishWithResult();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumed so any result is set before the activity finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishWithResult();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwards the result to PermissionHelper, which reports back through this activity's
		// PermissionCallback methods.
		PermissionHelper.handlePermissionResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		// Checks the permission again and requires pendingUrl, so a stray callback or a second
		// grant starts no download; the URL is cleared after use.
		if (requestCode == requestStorage && pendingUrl != null
				&& PermissionHelper.hasPermission(self, PermissionUtil.STORAGE_PERMISSIONS)) {
			startUpdateService(pendingUrl);
			pendingUrl = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returning from login needs no action here.
		if (requestCode == requestLogin) {

		} else if (requestCode == requestStorage) {
			if (resultCode == RESULT_OK) {
				resultChanged = true;
			}
		}
	}
}
