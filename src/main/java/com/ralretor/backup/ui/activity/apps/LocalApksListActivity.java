/*
 * Scans storage on a background thread for .apk files and lists each one it can parse with its
 * label, package name, version, icon and size; tapping a row passes its path to
 * ApkUtil.installApk. The scan thread walks directories recursively from FileUtil's root path and
 * posts each matching path to apkFoundHandler. That handler parses the file with PackageManager on
 * the main thread, appends it to apps and refreshes the adapter. When the walk ends,
 * scanDoneHandler hides the top layout, clears searching, and shows either the empty views or a
 * count in the title. While searching is true, leaving takes two back actions within 2000 ms, and
 * finishActivity interrupts the scan.
 */
package com.ralretor.backup.ui.activity.apps;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.ui.activity.R;

import apkadapter.LocalApkAdapter;

import app.balance.Balance;

import app.util.ApkUtil;
import app.util.FileUtil;

import java.io.File;
import java.util.ArrayList;

import toast.ToastUtil;

/**
 * 本地安装程序包列表
 */
public class LocalApksListActivity extends BaseGestureActivity
{
	public LocalApksListActivity self;
	public ImageButton backButton;
	public TextView titleView;
	public ListView listView;
	public LinearLayout topLayout;
	public ImageView emptyImage;
	public TextView emptyText;
	/**
	 * Filled only by apkFoundHandler; the adapter shares this list, so each add must be followed
	 * by notifyDataSetChanged.
	 */
	public ArrayList<Balance> apps;
	public LocalApkAdapter adapter;
	public PackageManager packageManager;
	/**
	 * Non-null only while a scan runs; finishActivity and scanDoneHandler both clear it.
	 */
	public Thread scanThread;
	/**
	 * True from startScan until scanDoneHandler runs, and decides in handleBack whether a second
	 * press is needed.
	 */
	public boolean searching = false;
	/**
	 * Time of the last warning toast, in milliseconds; it starts at 0, so the first back action
	 * during a scan always shows the toast.
	 */
	public long lastBackTime;
	/**
	 * Set to true by onKeyUp, the back button and swipe-back, and never set back to false, so it
	 * only blocks exits before the first release.
	 */
	public boolean backKeyReleased = false; // 返回键是否被抬起

	/**
	 * 供监听器调用
	 */
	public static void closeActivity(LocalApksListActivity self)
	{
		// Unlike the sibling screens, this goes through handleBack, so the two-press rule applies.
		self.handleBack();
	}

	/**
	 * 关闭界面
	 */
	private void finishActivity()
	{
		// 中断搜索线程
		if (scanThread != null)
		{
			// interrupt only sets a flag; findApkFiles checks it before each entry, so the walk
			// stops at its next entry, not at once.
			scanThread.interrupt();
			scanThread = null;
		}
		this.finish();
	}

	/**
	 * 绑定控件
	 */
	private void bindViews()
	{
		backButton = (ImageButton) findViewById(R.id.ib_back);
		listView = (ListView) findViewById(R.id.lv_items);
		topLayout = (LinearLayout) findViewById(R.id.ll_top);
		emptyImage = (ImageView) findViewById(R.id.iv_empty);
		emptyText = (TextView) findViewById(R.id.tv_empty);
		titleView = (TextView) findViewById(R.id.tv_title);
	}

	/**
	 * 设置List
	 */
	private void initList()
	{
		// The adapter is attached to the empty list before the scan starts, so rows appear one by
		// one as results arrive.
		apps = new ArrayList<Balance>();
		adapter = new LocalApkAdapter(self, apps);
		listView.setAdapter(adapter);
		startScan();
	}

	/**
	 * 初始化界面
	 */
	private void initViews()
	{
		toolbarHelper.titleBar(R.id.toolbar).init();
		bindViews();
		setListeners();
		// 如果页面版本在L及以上，设置按下效果
		if (CustomApp.getInstance().getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP)
			listView.setSelector(R.drawable.ripple_bg_white);
		// The empty views stay hidden during the scan; scanDoneHandler shows them if nothing was
		// found.
		emptyImage.setVisibility(View.GONE);
		emptyText.setVisibility(View.GONE);
	}

	/**
	 * 处理后退键
	 */
	private void handleBack()
	{
		if (searching)
		{
			// Example: during a scan, a press at time t shows the toast and stores t. A press at
			// t+1500 finishes the screen if backKeyReleased is true, while a press at t+2500
			// counts as a new first press and toasts again.
			long now = System.currentTimeMillis();
			if (now - lastBackTime > 2000)
			{
				ToastUtil.show(self, "正在搜索安装包，再按一次可退出");
				lastBackTime = now;
			}
			else
			{
				// If backKeyReleased is false, Back has only gone down, for instance as
				// auto-repeat while held, so a held key cannot pass the confirm step.
				if (backKeyReleased)
					finishActivity();
			}
		}
		else
			finishActivity();
	}

	/**
	 * 递归搜索APK文件
	 */
	private void findApkFiles(File path)
	{
		try
		{
			// listFiles gives null for a path it cannot list, and the null check skips such paths.
			File[] files = path.listFiles();
			if (files != null && files.length > 0)
			{
				for (int i = 0; i < files.length; i++)
				{
					// return only leaves this level, but each parent level checks the flag again
					// at its next entry, so the whole walk unwinds.
					if (Thread.currentThread().isInterrupted())
						return;
					if (!files[i].isDirectory())
					{
						String apk = files[i].getPath();
						// Lowercasing makes the match case-insensitive, so a file named GAME.APK
						// is also picked up.
						String apkLower = apk.toLowerCase();
						if (apkLower != null && apkLower.endsWith(".apk"))
						{
							String apkName = files[i].getPath();
							// Only the path string crosses to the main thread; all PackageManager
							// work happens in the handler.
							Message msg = apkFoundHandler.obtainMessage();
							msg.obj = apkName;
							apkFoundHandler.sendMessage(msg);
						}
					}
					else
						findApkFiles(files[i]);
				}
			}
		}
		catch (Exception e)
		{
			// An exception skips the rest of this directory only; the parent call, inside its own
			// try, goes on with its next entry.
			e.printStackTrace();
		}
	}

	/**
	 * 设置监听事件
	 */
	private void setListeners()
	{
		// 后退按钮事件
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				backKeyReleased = true;
				handleBack();
			}
		});

		// 每一项点击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
			{
				// The row position indexes apps directly, and getName holds the file path that
				// apkFoundHandler stored with setName.
				String apkPath = apps.get(position).getName();
				ApkUtil.installApk(new File(apkPath), getActivity(self));
			}
		});
	}

	/**
	 * APK文件找到之后添加到List
	 */
	public Handler apkFoundHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Object msgObj = msg.obj;
			if (msgObj == null)
				return;
			String apkPath = String.valueOf(msgObj);
			if (apkPath == null)
				return;
			// Reads the manager cached in onCreate.
			PackageManager pm = packageManagerOf(self);
			// 获得APK文件的PackageInfo
			PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
			if (info == null)
				return;
			Balance app = new Balance();
			// 应用程序信息
			ApplicationInfo appInfo = info.applicationInfo;
			if (appInfo == null)
				return;
			// 设置APK的路径
			appInfo.sourceDir = apkPath;
			// Both paths must point at the archive so that getApplicationLabel and loadIcon can
			// read its resources.
			appInfo.publicSourceDir = apkPath;
			// 名称
			app.setLabel(pm.getApplicationLabel(appInfo).toString());
			// 包名
			app.setPackageName(info.packageName);
			// 版本名称
			app.setVersionName(info.versionName);
			// 版本号
			app.setVersionCode(info.versionCode);
			// 图标
			app.setIcon(info.applicationInfo.loadIcon(getPackageManager()));
			app.setName(apkPath);
			app.setAmount(ApkUtil.toMegabytes(Integer.valueOf((int) new File(apkPath).length())));
			// This handler runs on the main thread, so the list change and the adapter refresh
			// happen on the UI thread that the ListView uses.
			getApps(self).add(app);
			getAdapter(self).notifyDataSetChanged();
		}
	};

	/**
	 * 启动线程搜索APK文件
	 */
	private void startScan()
	{
		// Set before the thread starts, so a back press right after the screen opens already sees
		// the scan as running.
		searching = true;
		scanThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// 指定搜索安装包的起始目录为根目录
				File path = new File(new FileUtil().getRootPath());
				// Runs on the scan thread and returns when the walk ends or is interrupted.
				searchApks(self, path);
				// Sent even after an interrupt, so scanDoneHandler also runs then.
				getScanDoneHandler(self).sendEmptyMessage(0);
			}
		});
		scanThread.start();
	}

	/**
	 * 扫描结束
	 */
	public Handler scanDoneHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			getTopLayout(self).setVisibility(View.GONE);
			searching = false;
			// The scan thread sends this message as its last step, so this mainly drops the
			// reference that finishActivity would otherwise interrupt.
			if (getScanThread(self) != null)
			{
				getScanThread(self).interrupt();
				setScanThread(self, null);
			}
			// Both handlers post to the main looper, so every path sent earlier has been handled
			// first; the count therefore covers all files that were parsed.
			if (getApps(self).size() == 0)
			{
				getEmptyImage(self).setVisibility(View.VISIBLE);
				getEmptyText(self).setVisibility(View.VISIBLE);
			}
			else
				getTitleView(self).setText(getResources().getString(R.string.local_apk_file) + "(" + getApps(self).size()
						+ "个安装包)");
		}
	};

	@Override
	public void onSwipeBack()
	{
		// Counts as a released back action, so within 2000 ms of the toast a swipe closes the
		// screen.
		backKeyReleased = true;
		handleBack();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// 禁止长按Menu键弹出界面
		if (event.getRepeatCount() > 0 && event.getKeyCode() == KeyEvent.KEYCODE_MENU)
		{
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local_apks_list);
		self = this;
		// Cached before initList starts the scan, because apkFoundHandler reads it through
		// packageManagerOf.
		packageManager = getPackageManager();
		initViews();
		initList();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// 返回键返回
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			handleBack();
			return true;
		}
		// Back is consumed and goes through handleBack.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
			backKeyReleased = true;
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * @return the packageManager
	 */
	public static PackageManager packageManagerOf(LocalApksListActivity self)
	{
		return self.packageManager;
	}

	/**
	 * @return the apps
	 */
	public static ArrayList getApps(LocalApksListActivity self)
	{
		return self.apps;
	}

	/**
	 * @return the adapter
	 */
	public static LocalApkAdapter getAdapter(LocalApksListActivity self)
	{
		return self.adapter;
	}

	/**
	 * @return the topLayout
	 */
	public static LinearLayout getTopLayout(LocalApksListActivity self)
	{
		return self.topLayout;
	}

	/**
	 * @return the scanThread
	 */
	public static Thread getScanThread(LocalApksListActivity self)
	{
		return self.scanThread;
	}

	/**
	 * @param scanThread
	 *            the scanThread to set
	 */
	public static Thread setScanThread(LocalApksListActivity self, Thread scanThread)
	{
		// Returns the argument that was passed in, not the previous thread.
		self.scanThread = scanThread;
		return scanThread;
	}

	/**
	 * @return the emptyImage
	 */
	public static ImageView getEmptyImage(LocalApksListActivity self)
	{
		return self.emptyImage;
	}

	/**
	 * @return the scanDoneHandler
	 */
	public static Handler getScanDoneHandler(LocalApksListActivity self)
	{
		return self.scanDoneHandler;
	}

	/**
	 * @return the emptyText
	 */
	public static TextView getEmptyText(LocalApksListActivity self)
	{
		return self.emptyText;
	}

	/**
	 * @return the titleView
	 */
	public static TextView getTitleView(LocalApksListActivity self)
	{
		return self.titleView;
	}

	/**
	 * @return the self
	 */
	public static LocalApksListActivity getActivity(LocalApksListActivity self)
	{
		return self.self;
	}

	/**
	 * Static bridge that lets the anonymous Runnable in startScan call the private recursive walk.
	 */
	public static void searchApks(LocalApksListActivity self, File file)
	{
		self.findApkFiles(file);
	}

}
