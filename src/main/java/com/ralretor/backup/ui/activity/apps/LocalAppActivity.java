/*
 * Lists the device's user-installed apps and lets the user either copy their APK files into a
 * folder on storage or upload them to a cloud backup server. A background thread builds appInfos,
 * and refreshHandler shows it on the UI thread; a concurrent server query marks the packages
 * already backed up. Cloud upload is a self-chaining sequence: uploadNextApp handles
 * backupItems[currentIndex] and its callbacks advance the index until refreshUploadProgress sees
 * the end and calls syncSelectedApps. The flags running, currentIndex and alreadyUploaded are
 * shared by that chain and by the cancel listener. BalanceItem fields are reused: enabled means
 * checked for export, expanded means already on the server, name holds the APK path.
 */
package com.ralretor.backup.ui.activity.apps;

import app.dialog.ActionSheet;
import app.dialog.ExportTask;
import app.dialog.UploadDialog;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.activity.cloud.login.LoginActivity;
import com.ralretor.backup.ui.view.swipe.SwipeMenuListView;
import com.ralretor.ui.activity.R;

import cz.msebera.android.httpclient.Header;

import callback.HttpCallback;
import adapter.AppListAdapter;
import session.UserSession;
import snackbar.SnackbarHelper;
import menu.MenuItem2;
import toast.ToastUtil;
import app.model12.PathListHolder;
import app.model12.SelectableItem;

import app.balance.BalanceItem;
import app.cache.AppCachePrefs;
import app.crypto.SignUtil;
import app.model6.KeyValue;
import app.model8.AppItem;
import app.parse.HttpHelper;
import app.parse.RequestBuilder2;
import app.parse.ResponseParser;
import app.util.ApkUtil;
import app.util.FileUtil;
import app.util.IconEncoder;
import app.util.ScreenUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地应用界面
 * 
 * 加载已安装的应用并显示
 */
public class LocalAppActivity extends BaseGestureActivity {
	/**
	 * Set to this in onCreate and passed wherever a Context is needed, including from anonymous
	 * callbacks.
	 */
	private Activity context;
	private AppListAdapter appAdapter;
	/**
	 * Non-system installed apps. It is null until the loader thread assigns it, and filled on that
	 * thread before refreshHandler is messaged.
	 */
	private ArrayList<BalanceItem> appInfos;
	/**
	 * Rows queued for the current cloud upload, built by startBackupUpload; AppItem.selected ends
	 * true once the server holds that package.
	 */
	private ArrayList<AppItem> backupItems;// app备份实体列表

	/**
	 * Number of checked rows in selection mode, compared with appInfos.size() to toggle the
	 * select-all button text.
	 */
	private int selectedCount = 0;// 选择项数目
	private FileUtil apkCopier;
	private UploadDialog uploader;
	/**
	 * Position in backupItems of the app being uploaded; reaching backupItems.size() triggers the
	 * final sync.
	 */
	private int currentIndex;
	/**
	 * Number of APKs to copy in a folder export; progressHandler finishes the export dialog when
	 * the copied count equals it.
	 */
	private int exportCount;
	private String exportDir;
	private AsyncHttpClient httpClient;
	private ExportTask exporter;
	private String currentAppName;
	private Drawable currentAppIcon;
	private final int loadDoneWhat = 1000;
	/**
	 * Read by the existence-check onFinish: true means the current app needs no multipart upload,
	 * so that callback advances to the next app itself.
	 */
	private boolean alreadyUploaded = false;
	private String deviceId;
	/**
	 * Cleared by the upload dialog's cancel listener so pending callbacks and the next
	 * uploadNextApp call stop the chain.
	 */
	private boolean running = true;
	/**
	 * Package names the server reports as already backed up, filled by queryCallback.
	 */
	private ArrayList<String> serverSelectedPackages;// 服务端已备份的app包名

	private final int REQUEST_CODE_REFRESH = 10001;
	/**
	 * Packages sent in the last sync; on server success their rows are marked expanded so later
	 * uploads skip them.
	 */
	private ArrayList<String> localSelectedPackages;
	/**
	 * Handles the reply to the package-list sync posted by syncSelectedApps.
	 */
	private HttpCallback syncCallback = new HttpCallback() {// 异步至服务端

		@Override
		public void onFailure(String errMsg) {
			if (isFinishing()) {
				return;
			}
			ToastUtil.showToast(context, errMsg);
		}

		@Override
		public void onFinish() {

		}

		@Override
		public void onSuccess(String resp) {
			if (isFinishing()) {
				return;
			}
			if (resp == null) {
				return;
			}
			// Index 0 of the parsed pair means the server accepted the list; otherwise the value
			// is shown as the error text.
			KeyValue parsedP = ResponseParser.parsePlainResult(resp);
			if (parsedP.getIndex() == 0) {// 0:服务器端处理成功
				if (localSelectedPackages != null) {
					for (String spck : localSelectedPackages) {
						for (BalanceItem appInfo2 : appInfos) {
							if (spck.equals(appInfo2.getPackageName())) {
								appInfo2.setExpanded(true);
							}
						}
					}
					appAdapter.notifyDataSetChanged();
				}
				// A finished upload closes selection mode, restoring every row to enabled and
				// unselected.
				if (selectLayout.getVisibility() == View.VISIBLE) {
					resetSelectionUi();
				}
				String mesg = getResources().getString(
						R.string.asynced_to_cloud_server);
				SnackbarHelper.showSnackbar(context, backButton, mesg);
			} else {// 服务器端处理失败
				ToastUtil.showToast(context, "" + parsedP.getValue());
			}
		}
	};

	/**
	 * 更新导出进度handler
	 */
	private Handler progressHandler = new Handler() {
		// Receives progress posted by copyApkFiles from its worker thread, so dialog and toast
		// updates happen on the main thread.
		@Override
		public void handleMessage(Message m) {
			// arg1 is the running count of copied files; with exportCount 3 messages arrive with
			// 1, 2, 3 and the third one closes the dialog.
			final int progress = m.arg1;
			String goodName = (String) m.obj;
			if (goodName == null) {
				goodName = "";
			}
			exporter.setProgress(progress, goodName);
			if (progress == exportCount) {
				if (selectLayout.getVisibility() == View.VISIBLE) {
					resetSelectionUi();
				}
				ToastUtil.showToast(context, "导出至:" + exportDir);
				exporter.finish();
			}
		}
	};

	/**
	 * 刷新应用数据
	 */
	private Handler refreshHandler = new Handler(new Handler.Callback() {

		// Runs once the loader thread has filled appInfos; msg.what is not checked. With an empty
		// list the loading views are hidden but export stays disabled.
		@Override
		public boolean handleMessage(Message msg) {
			loadingBar.setVisibility(View.GONE);
			loadingText.setVisibility(View.GONE);
			if (appInfos.size() > 0) {
				exportAppsButton.setEnabled(true);
				appAdapter = new AppListAdapter(context, appInfos);
				appListView.setAdapter(appAdapter);
				// Applies server marks if queryCallback already returned; otherwise queryCallback
				// applies them later once the adapter exists.
				applyLoadedApps();
			}
			return false;
		}
	});
	/**
	 * Receives the server's list of backed-up packages; failures are ignored, leaving every row
	 * unmarked.
	 */
	private HttpCallback queryCallback = new HttpCallback() {

		@Override
		public void onFailure(String errMsg) {
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void onSuccess(String resp) {
			if (isFinishing()) {
				return;
			}
			if (resp == null) {
				return;
			}
			// Status 0 is success; any other status leaves serverSelectedPackages unchanged.
			PathListHolder parsedP = ResponseParser.parseAppListResult(resp);
			if (parsedP.getStatus().intValue() == 0) {// 0:成功
				serverSelectedPackages = parsedP.getPaths();
				if (serverSelectedPackages != null
						&& serverSelectedPackages.size() > 0) {
					applyLoadedApps();
				}
			}
		}
	};

	private ProgressBar loadingBar;

	private TextView loadingText;

	private ImageButton backButton;

	private Button exportAppsButton;

	private SwipeMenuListView appListView;

	private LinearLayout tipLayout;

	private ImageButton knowButton;

	private RelativeLayout selectLayout;

	private ImageButton closeButton;

	private TextView selectionTitle;

	private Button selectAllButton;

	private Button batchButton;

	private Button importButton;

	/**
	 * Shared by the back button, swipe-back and the hardware back key: any in-flight upload
	 * request is cancelled first, then an open selection bar is closed instead of leaving the
	 * screen.
	 */
	private void handleBack() {
		if (httpClient != null) {
			httpClient.cancelAllRequests(true);
		}
		if (selectLayout.getVisibility() == View.VISIBLE) {
			resetSelectionUi();
		} else {
			finish();
		}
	}

	/**
	 * Uploads backupItems[currentIndex]. It first posts the app's metadata and icon to ask whether
	 * the server already has it, then either skips it or sends the APK as multipart form data.
	 * Each path ends by incrementing currentIndex and calling this method again, so apps go one at
	 * a time.
	 */
	private void uploadNextApp() {
		if (!running) {
			return;
		}
		// Guards the recursion: the callbacks call this again only while the index is below the
		// list size.
		if (currentIndex >= backupItems.size()) {
			return;
		}

		final AppItem appItem = backupItems.get(currentIndex);
		currentAppName = appItem.getTitle();
		currentAppIcon = appItem.getIcon();
		String appPackageName = appItem.getSubtitle();
		String appVersionName = appItem.getRemark();
		int appVersionCode = appItem.getCount();

		// The icon travels as Base64 inside the JSON metadata request built on the next line.
		String iconBase64 = IconEncoder.encode(appItem.getIcon());
		String appInfoJson = RequestBuilder2.buildAppInfoRequest(
				currentAppName, appPackageName, appVersionName, appVersionCode,
				iconBase64);
		refreshUploadProgress();

		// Posts the metadata as JSON to the existence-check endpoint; the reply decides whether
		// the file upload is needed.
		HttpHelper.postJson(context, api.ApiUrls.baseUrl + "/backup_v2/10079.do", appInfoJson,
				new HttpCallback() {

					// Setting the flag lets onFinish move past this app instead of stalling the
					// chain.
					@Override
					public void onFailure(String errMsg) {
						alreadyUploaded = true;// 跳过当前应用，继续下一个
					}

					// Advances only when the flag is true; when a multipart upload was started the
					// flag is false and that upload's own onFinish advances instead.
					@Override
					public void onFinish() {
						if (isFinishing() || !running) {// 已取消上传
							return;
						}
						if (alreadyUploaded == true) {
							currentIndex++;
							refreshUploadProgress();
							if (currentIndex < backupItems.size()) {
								uploadNextApp();
							}
						}
					}

					@Override
					public void onSuccess(String resp) {
						if (isFinishing() || !running) {// 已取消上传
							return;
						}
						if (resp == null) {
							return;
						}
						// Reads the item again at currentIndex because that index may have moved
						// since the request was sent.
						AppItem appItem2 = backupItems.get(currentIndex);
						final String appName = appItem2.getTitle();
						final String appPackageName = appItem2.getSubtitle();
						final int appVersionCode = appItem2.getCount();
						final String appVersionName = appItem2.getRemark();
						final String apkAbsolutePath = appItem2.getLabel();

						SelectableItem parsedP = ResponseParser
								.parseAppExistResult(resp);
						if (parsedP != null) {
							// A non-zero status skips this app and shows the server message.
							if (parsedP.getStatus() != 0) {// err
								alreadyUploaded = true;// 跳过当前应用，继续下一个
								ToastUtil.showToast(context,
										parsedP.getMessage());
								return;
							}
							// 0 success
							alreadyUploaded = parsedP.isSelected();
							// isSelected in the reply means the server already has this package,
							// so only a false value sends the APK.
							if (!alreadyUploaded) {
								File apk = new File(apkAbsolutePath);
								// A missing or empty APK is not uploaded; a toast is shown and the
								// flag stays false.
								if (apk.exists()
										&& apk.length() > 0) {
									// Kept in a field so handleBack and the cancel listener can
									// cancel this upload.
									httpClient = new AsyncHttpClient();
									RequestParams params = new RequestParams();
									params.add("userId",
											AppCachePrefs.getUserId());
									// The token field is SignUtil's signature of the cached user
									// secret.
									params.add("token", SignUtil
											.sign(AppCachePrefs.getUserSk()));

									params.add("app_name", appName);
									params.add("app_package_name",
											appPackageName);
									params.add("app_version_code",
											"" + appVersionCode);
									params.add("app_version_name",
											appVersionName);
									try {
										params.put("file", apk);
										AsyncHttpResponseHandler res = new AsyncHttpResponseHandler() {
											@Override
											public void onFailure(int arg0,
													Header[] arg1, byte[] arg2,
													Throwable arg3) {
												if (isFinishing()) {
													return;
												}
												String responseStr = null;
												if (arg2 != null) {
													try {
														responseStr = new String(
																arg2, "UTF-8");
													} catch (UnsupportedEncodingException e) {
														e.printStackTrace();
													}
												}
												if (responseStr == null) {
													responseStr = "上传失败";
												}
												ToastUtil.showToast(context,
														responseStr);
											}

											// Runs after either success or failure, so a failed
											// file upload still moves on to the next app.
											@Override
											public void onFinish() {
												super.onFinish();
												if (isFinishing()) {
													return;
												}
												currentIndex++;
												refreshUploadProgress();
												uploader.hidePercent();
												if (currentIndex < backupItems
														.size()) {
													uploadNextApp();
												}
											}

											@Override
											public void onProgress(
													long bytesWritten,
													long totalSize) {
												super.onProgress(bytesWritten,
														totalSize);
												if (isFinishing()) {
													return;
												}
												// Converts bytes to a whole percentage: 512 of 2048
												// bytes gives 25.
												uploader.setPercent((int) ((bytesWritten * 1.0 / totalSize) * 100));
											}

											@Override
											public void onSuccess(int arg0,
													Header[] arg1, byte[] arg2) {
												if (isFinishing()) {
													return;
												}
												String responseStr = null;
												try {
													responseStr = new String(
															arg2, "UTF-8");
												} catch (UnsupportedEncodingException e) {
													e.printStackTrace();
												}
												if (responseStr == null) {
													return;
												}
												KeyValue parsedP2 = ResponseParser
														.parseStatusResult(responseStr);
												int status = parsedP2
														.getIndex();
												@SuppressWarnings("unused")
												String msg = parsedP2
														.getValue();
												// Only status 0 marks the item, so only it is
												// included in the package list synced at the end.
												if (status == 0) {// success
													AppItem appItem3 = backupItems
															.get(currentIndex);
													appItem3.setSelected(true);
												}
											}
										};
										// Posts to the address read from
										// AppCachePrefs.getFileServerInterfaceAddr() in
										// loadInstalledApps.
										httpClient.post(context, deviceId,
												params, res);
									} catch (FileNotFoundException e1) {
										e1.printStackTrace();
									}
								} else {
									ToastUtil.showToast(context,
											R.string.file_not_exist);
								}
							} else {
								// Already on the server: marked so the final sync still lists it.
								backupItems.get(currentIndex).setSelected(true);
							}
						} else {
							ToastUtil.showToast(context, R.string.unknow_ex);
						}
					}

				});
	}

	/**
	 * Runs on a worker thread started by startExport. Each checked app's APK is copied to
	 * exportDir as "<label>.apk" and the running count is sent to progressHandler. Any exception
	 * ends the loop early.
	 */
	private void copyApkFiles() {
		apkCopier.makeDir(exportDir);
		try {
			int c = 0;
			// Only enabled (checked) rows are copied; outside selection mode every row is enabled,
			// so every app is exported.
			for (BalanceItem app : appInfos) {
				if (app.isEnabled()) {
					String appName = app.getLabel();
					c++;
					String oldPath = app.getName();
					String newPath = exportDir + File.separator + appName
							+ ".apk";
					apkCopier.copyFile(oldPath, newPath);
					Message m = progressHandler.obtainMessage();
					m.arg1 = c;
					m.obj = appName;
					progressHandler.sendMessage(m);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void findViews() {
		backButton = (ImageButton) findViewById(R.id.ib_back);
		exportAppsButton = (Button) findViewById(R.id.btn_export_apps);
		appListView = (SwipeMenuListView) findViewById(R.id.lv_apps_bak);
		loadingBar = (ProgressBar) findViewById(R.id.pb_load);
		loadingText = (TextView) findViewById(R.id.tv_load);
		tipLayout = (LinearLayout) findViewById(R.id.ll_tip);
		knowButton = (ImageButton) findViewById(R.id.ib_i_know);
		selectLayout = (RelativeLayout) findViewById(R.id.rl_sel);
		closeButton = (ImageButton) findViewById(R.id.ib_close);
		selectionTitle = (TextView) findViewById(R.id.tv_sel_title);
		selectAllButton = (Button) findViewById(R.id.btn_sel);
		batchButton = (Button) findViewById(R.id.btn_batch);
		importButton = (Button) findViewById(R.id.btn_impt);
	}

	/**
	 * Shows the loading views and starts a thread that reads installed packages into appInfos.
	 * When logged in, it queries the server's backup list at the same time, so either reply may
	 * arrive first.
	 */
	private void loadInstalledApps() {
		apkCopier = new FileUtil();
		exportAppsButton.setEnabled(false);
		loadingBar.setVisibility(View.VISIBLE);
		loadingText.setVisibility(View.VISIBLE);
		deviceId = AppCachePrefs.getFileServerInterfaceAddr();
		// getInstalledPackages with flags 0 returns basic PackageInfo; loading labels and icons
		// happens here off the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				appInfos = new ArrayList<BalanceItem>();
				List<PackageInfo> packages = getPackageManager()
						.getInstalledPackages(0);
				for (int i = 0; i < packages.size(); i++) {
					PackageInfo packageInfo = packages.get(i);
					BalanceItem tmpInfo = new BalanceItem();
					String appName = packageInfo.applicationInfo.loadLabel(
							getPackageManager()).toString();
					tmpInfo.setLabel(appName);
					tmpInfo.setPackageName(packageInfo.packageName);
					tmpInfo.setVersionName(packageInfo.versionName);
					tmpInfo.setVersionCode(packageInfo.versionCode);
					tmpInfo.setExpanded(false);
					tmpInfo.setIcon(packageInfo.applicationInfo
							.loadIcon(getPackageManager()));
					tmpInfo.setEnabled(true);
					tmpInfo.setSelected(false);
					// Rows are built for every package, but only those without FLAG_SYSTEM are
					// added.
					if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {// filter
						// FLAG_SYSTEM:
						// for
						// system
						// flags
						String path = packageInfo.applicationInfo.sourceDir;
						// The APK's byte size is cast to int before ApkUtil converts it to
						// megabytes; the path is kept in name for copying and uploading.
						int size = (int) new File(path).length();
						tmpInfo.setAmount(ApkUtil.toMegabytes(size));
						tmpInfo.setName(path);// path
						appInfos.add(tmpInfo);
					}
				}
				// The what value is not read by refreshHandler; the message only signals that
				// appInfos is complete.
				refreshHandler.sendEmptyMessage(loadDoneWhat);
			}
		}).start();

		if (UserSession.getInstance().isLoggedIn()) {
			querySelectedApps();
		}
	}

	/**
	 * The toolbar is initialised before views are looked up; the bulk button stays disabled until
	 * applyLoadedApps runs.
	 */
	private void initViews() {
		toolbarHelper.titleBar(R.id.toolbar).init();
		findViews();
		setupListeners();
		batchButton.setEnabled(false);
		selectLayout.setVisibility(View.GONE);
		// Ripple drawables are applied only from API 21.
		if (CustomApp.getInstance().getSdkVersion() >= 21) {
			appListView.setSelector(R.drawable.ripple_bg_white);
			exportAppsButton.setBackgroundResource(R.drawable.ripple_bg);
		}
	}

	/**
	 * Posts the user request; queryCallback stores the returned package list and applies it to the
	 * rows.
	 */
	private void querySelectedApps() {
		if (!running) {
			return;
		}
		String userJson = RequestBuilder2.buildUserRequest();
		HttpHelper.postJson(context, api.ApiUrls.baseUrl + "/backup_v2/10082.do",
				userJson, queryCallback);
	}

	/**
	 * Called after local loading and after the server query. In cloud mode, marks rows whose
	 * package the server lists, but only once both appInfos and the adapter exist. It also shows
	 * the one-time tip while the preference allows it, then enables the bulk button.
	 */
	private void applyLoadedApps() {
		boolean cloudMode = UserSession.getInstance().isLoggedIn();
		boolean showTip = AppCachePrefs.isShowExptAppTip();
		if (cloudMode) {// 云备份模式
			if (appInfos != null && appInfos.size() > 0) {
				if (serverSelectedPackages != null
						&& serverSelectedPackages.size() > 0) {
					if (appAdapter != null) {
						for (BalanceItem ai : appInfos) {
							if (serverSelectedPackages.contains(ai
									.getPackageName())) {
								ai.setExpanded(true);
							}
						}
						// Counts every row as selected after server marks are applied.
						selectedCount = appInfos.size();
						appAdapter.notifyDataSetChanged();
						if (showTip) {
							tipLayout.setVisibility(View.VISIBLE);
						} else {
							tipLayout.setVisibility(View.GONE);
						}
					}
				}
			}
		} else {// 本地备份模式
			if (appInfos != null && appInfos.size() > 0) {
				if (showTip) {
					tipLayout.setVisibility(View.VISIBLE);
				} else {
					tipLayout.setVisibility(View.GONE);
				}
			}
		}
		// Reached even when the list is empty, so the bulk button is enabled whenever this runs.
		batchButton.setEnabled(true);
	}

	/**
	 * Callbacks may run off the UI thread, so the dialog update is posted to it.
	 */
	private void refreshUploadProgress() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				uploader.updateProgress(currentIndex, currentAppName,
						currentAppIcon);
				// With 2 queued apps, the second advance sets currentIndex to 2, which closes the
				// dialog and syncs the package list.
				if (currentIndex == backupItems.size()) {
					uploader.reset();
					syncSelectedApps();
				}
			}
		});
	}

	/**
	 * Leaves selection mode: every row goes back to enabled (checked) and unselected, which
	 * restores the export-all default.
	 */
	private void resetSelectionUi() {
		selectLayout.setVisibility(View.GONE);
		selectAllButton.setText("取消");
		for (BalanceItem appInfo2 : appInfos) {
			appInfo2.setEnabled(true);
			appInfo2.setSelected(false);
		}
		if (appAdapter != null) {
			appAdapter.notifyDataSetChanged();
		}
	}

	private void setupListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleBack();
			}
		});
		exportAppsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				currentIndex = 0;
				// Requires a loaded, non-empty list and at least one checked row before the export
				// menu opens.
				if (appInfos != null
						&& (appInfos == null || appInfos.size() != 0)) {
					int c = 0;
					if (appInfos != null) {
						for (BalanceItem app : appInfos) {
							if (app.isEnabled()) {
								c++;
							}
						}
					}
					if (c == 0) {
						ToastUtil
								.showToast(LocalAppActivity.this,
										R.string.none_app_selected);
						return;
					}
					showExportMenu(c);
				} else {
					ToastUtil.showToast(LocalAppActivity.this,
							R.string.app_not_exist);
				}
			}
		});
		appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Taps only toggle the check while the selection bar is visible and adjust
				// selectedCount by one.
				if (selectLayout.getVisibility() == View.VISIBLE) {
					if (appInfos.get(position).isEnabled()) {
						appInfos.get(position).setEnabled(false);
						selectedCount--;
					} else {
						appInfos.get(position).setEnabled(true);
						selectedCount++;
					}
					appAdapter.notifyDataSetChanged();
					// The button reads "取消" (deselect) only when every row is checked; otherwise
					// it offers "全选" (select all).
					if (selectedCount == appInfos.size()) {
						selectAllButton.setText("取消");
					} else {
						selectAllButton.setText("全选");
					}
					updateSelectedCountLabel();
				}
			}
		});
		appListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(
							AdapterView<?> parentView,
							View childView, int position,
							long id) {
						// A long press also hides the tip for good by saving the preference.
						AppCachePrefs.setShowExptAppTip(false);
						tipLayout.setVisibility(View.GONE);
						// Long press toggles selection mode: it leaves if already open, or opens
						// with the pressed row checked.
						if (selectLayout.getVisibility() == View.VISIBLE) {
							for (BalanceItem appInfo2 : appInfos) {
								appInfo2.setEnabled(true);
								appInfo2.setSelected(false);
							}
							appAdapter.notifyDataSetChanged();
							selectLayout.setVisibility(View.GONE);
						} else {
							enterSelectionMode(position);
						}
						return true;
					}
				});
		selectAllButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (appInfos != null && appAdapter != null) {
					// The button's current text picks the action, so its label doubles as the
					// toggle state.
					if (selectAllButton.getText().toString().equals("全选")) {
						for (BalanceItem appInfo2 : appInfos) {
							appInfo2.setEnabled(true);
						}
						selectedCount = appInfos.size();
						selectAllButton.setText("取消");
					} else if (selectAllButton.getText().toString()
							.equals("取消")) {
						for (BalanceItem appInfo2 : appInfos) {
							appInfo2.setEnabled(false);
						}
						selectedCount = 0;
						selectAllButton.setText("全选");
					}
					appAdapter.notifyDataSetChanged();
					updateSelectedCountLabel();
				}
			}
		});
		// batchButton
		batchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The loading bar's visibility serves as the "still loading" signal.
				if (loadingBar.getVisibility() == View.VISIBLE) {
					// loading
					ToastUtil.showToast(context, "数据同步中，请稍后");
					return;
				}
				enterSelectionMode(-1);
			}
		});
		knowButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppCachePrefs.setShowExptAppTip(false);
				tipLayout.setVisibility(View.GONE);
			}
		});
		// close
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectLayout.setVisibility(View.GONE);
				resetSelectionUi();
			}
		});
		// 进入导入准备页面
		importButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,
						AppsImptWayListActivity.class);
				startActivity(intent);
				
			}
		});
		
	}

	private void updateSelectedCountLabel() {
		selectionTitle.setText("选中 " + selectedCount + " 个");
	}

	/**
	 * Opens selection mode. All rows are unchecked and flagged selected, then the row at index is
	 * checked and the count starts at 1. An index of -1 (bulk button) leaves everything unchecked
	 * with a count of 0.
	 */
	private void enterSelectionMode(int index) {
		if (index >= 0) {
			for (BalanceItem appInfo2 : appInfos) {
				appInfo2.setEnabled(false);
				appInfo2.setSelected(true);
			}
			appInfos.get(index).setEnabled(true);
			selectedCount = 1;
			selectAllButton.setText("全选");
		} else {
			for (BalanceItem appInfo2 : appInfos) {
				appInfo2.setEnabled(false);
				appInfo2.setSelected(true);
			}
			selectedCount = 0;
			selectAllButton.setText("取消");
		}
		appAdapter.notifyDataSetChanged();
		selectLayout.setVisibility(View.VISIBLE);
		updateSelectedCountLabel();
	}

	/**
	 * Creates and starts the export progress dialog sized to exportCount; progressHandler updates
	 * and finishes it.
	 */
	private void startExportNotifier() {
		exporter = ExportTask.create(this);
		exporter.start(exportCount, exportDir, 0, null);
		exporter.execute();
	}

	/**
	 * 显示导出选项菜单
	 */
	private void showExportMenu(final int c) {
		// The title shows c, the checked count passed in from the export button.
		ActionSheet actionSheet = ActionSheet.create(this);
		String title = getResources().getString(R.string.export_app) + "("
				+ getResources().getString(R.string.total) + " " + c + " "
				+ getResources().getString(R.string.num_apps) + " )";
		ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();
		items.add(new MenuItem2(R.drawable.folder, getResources().getString(
				R.string.export_folder)));
		items.add(new MenuItem2(R.drawable.cloud_upload, getResources().getString(
				R.string.backup_to_cloud)));

		actionSheet.setHeader(R.drawable.item_export, title, items);
		actionSheet.setListener(new ActionSheet.ActionSheetListener() {
			@Override
			public void onItemSelected(int index) {
				if (appInfos.size() == 0) {
					ToastUtil
							.showToast(LocalAppActivity.this,
									R.string.app_not_exist);
					return;
				}
				// Set before either branch so the folder export knows when progress is complete.
				exportCount = c;
				switch (index) {
				case 0// folder
				:
					if (!ScreenUtils.isSdCardAvailable()) {
						ToastUtil.showToast(LocalAppActivity.this,
								R.string.check_sd_tip);
						return;
					}
					startExport();
					break;
				case 1// cloud
				:
					if (!UserSession.getInstance().isLoggedIn()) {
						// Not logged in: opens login, and onActivityResult re-queries the server
						// list on success; the upload itself is not restarted.
						startActivityForResult(new Intent(context, LoginActivity.class),
								REQUEST_CODE_REFRESH);
						return;
					}
					startBackupUpload();
					break;
				}
			}
		});
		actionSheet.show();
	}

	/**
	 * 执行应用安装包导出
	 */
	private void startExport() {
		// The folder sits under FileUtil's root path; the dialog starts before the copy thread so
		// early progress messages find it.
		exportDir = apkCopier.getRootPath() + "通讯备份"
				+ File.separator + "应用程序安装包";
		startExportNotifier();
		new Thread(new Runnable() {
			@Override
			public void run() {
				copyApkFiles();
			}
		}).start();
	}

	/**
	 * Sends the packages of all items marked uploaded or already present; syncCallback then marks
	 * those rows as backed up.
	 */
	private void syncSelectedApps() {
		if (!running) {
			return;
		}
		// Rebuilt each time so syncCallback marks only this run's packages.
		localSelectedPackages = new ArrayList<String>();
		for (AppItem appItem : backupItems) {
			if (appItem.isSelected()) {
				localSelectedPackages.add(appItem.getSubtitle());
			}
		}
		String packageListJson = RequestBuilder2
				.buildAppPackageListRequest(localSelectedPackages);
		HttpHelper.postJson(context, api.ApiUrls.baseUrl + "/backup_v2/10081.do",
				packageListJson, syncCallback);
	}

	/**
	 * Queues checked rows that are not yet marked as backed up, opens the upload dialog, and
	 * starts the chain. Example: 10 apps with 4 backed up and 3 checked, one of them backed up,
	 * queues 2.
	 */
	private void startBackupUpload() {
		// 查询实体
		backupItems = new ArrayList<AppItem>();
		int cntBackuped = 0;
		for (BalanceItem app : appInfos) {
			if (app.isExpanded()) {
				++cntBackuped;
			}
			// Expanded rows are counted separately so the toast can tell "already backed up" from
			// "nothing selected".
			if (app.isEnabled() && !app.isExpanded()) {
				AppItem appItem = new AppItem();
				appItem.setTitle(app.getLabel());
				appItem.setSubtitle(app.getPackageName());
				appItem.setCount(app.getVersionCode());
				appItem.setLabel(app.getName());
				appItem.setRemark(app.getVersionName());
				appItem.setIcon(app.getIcon());
				appItem.setSelected(false);
				backupItems.add(appItem);
			}
		}

		// When every listed app is already backed up, nothing is queued regardless of the checks.
		if (appInfos.size() == cntBackuped) {
			ToastUtil.showToast(LocalAppActivity.this,
					R.string.app_backuped_to_cloud);
			return;
		}

		int c = backupItems.size();
		if (c == 0) {
			if (cntBackuped > 0) {
				ToastUtil.showToast(LocalAppActivity.this,
						R.string.app_backuped_to_cloud);
			} else {
				ToastUtil
						.showToast(LocalAppActivity.this,
								R.string.none_app_selected);
			}
			return;
		}

		// 显示ui
		uploader = UploadDialog.withActivity(this);
		uploader.createDialog(c);
		uploader.show();
		// Cancel stops the chain by clearing running and cancelling HTTP requests, then rewinds
		// the index and current-app fields.
		uploader.setListener(new UploadDialog.UploadCancelListener() {
			@Override
			public void onCancel() {
				uploader.reset();
				running = false;
				if (httpClient != null) {
					httpClient.cancelAllRequests(true);
				}
				currentIndex = 0;
				currentAppName = null;
				currentAppIcon = null;
			}
		});
		// Set again because a previous cancel may have left it false.
		running = true;
		uploadNextApp();
	}

	@Override
	public void onSwipeBack() {
		handleBack();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Repeated presses of the menu key while it is held are consumed here and never reach the
		// superclass.
		if (event.getRepeatCount() > 0) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
				return true;// 不执行父类点击事件
			}
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the login screen started with this request code triggers a
		// fresh server query.
		if (requestCode == REQUEST_CODE_REFRESH) {
			if (resultCode == Activity.RESULT_OK) {
				querySelectedApps();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local_apps);
		context = this;
		
		initViews();
		loadInstalledApps();
	}

	/**
	 * The back key goes through handleBack, so it closes the selection bar first and always
	 * cancels pending requests.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// go back
			handleBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
