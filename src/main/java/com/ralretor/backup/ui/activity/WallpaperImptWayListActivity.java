/*
 * Lists ways to bring in wallpapers as a one-row list with a cloud entry. Tapping row 0 opens
 * CloudWallpaperListActivity, and other positions do nothing. onCreate sets the layout and self,
 * then initViews binds the views and listeners, and setupAdapter fills the list. The back button,
 * swipe-back and the Back key all finish the activity.
 */
package com.ralretor.backup.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.activity.cloud.wallpaper.CloudWallpaperListActivity;
import com.ralretor.ui.activity.R;

import app.adapter.ImportWayAdapter;

import item.ImportWay;

import java.util.ArrayList;

/**
 * 壁纸导入方式列表
 */
public class WallpaperImptWayListActivity extends BaseGestureActivity
{
	/**
	 * Set to this in onCreate; the listeners and getActivity read it, so it is null before then.
	 */
	public WallpaperImptWayListActivity self;
	public ImageButton backButton;
	public ListView listView;
	public ImportWayAdapter adapter;
	public ArrayList<ImportWay> items;

	/**
	 * 供监听器调用
	 */
	public static void closeActivity(WallpaperImptWayListActivity self)
	{
		self.finishActivity();
	}

	/**
	 * Returns the stored self reference, which the item listener uses as the Intent's Context.
	 */
	public static WallpaperImptWayListActivity getActivity(WallpaperImptWayListActivity self)
	{
		return self.self;
	}

	/**
	 * 关闭界面
	 */
	private void finishActivity()
	{
		this.finish();
	}

	/**
	 * 绑定控件
	 */
	private void bindViews()
	{
		backButton = (ImageButton) findViewById(R.id.ib_back);
		listView = (ListView) findViewById(R.id.lv_ways);
	}

	/**
	 * 设置ListView的Adapter
	 */
	private void setupAdapter()
	{
		// Row order sets the positions that onItemClick switches on: index 0 is the cloud
		// wallpaper entry.
		items = new ArrayList<ImportWay>();
		ImportWay way = new ImportWay();
		way.setIconRes(R.drawable.cloud_download);
		way.setTitleRes(R.string.cloud_wallpaper);
		items.add(way);
		// Uses self, so onCreate must assign it before calling this method.
		adapter = new ImportWayAdapter(self, items);
		listView.setAdapter(adapter);
	}

	/**
	 * 初始化界面
	 */
	private void initViews()
	{
		// setListeners needs backButton and listView, so bindViews has to run first.
		toolbarHelper.titleBar(R.id.toolbar).init();
		bindViews();
		setListeners();
		// 如果页面版本在L及以上，设置按下效果
		if (CustomApp.getInstance().getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP)
			listView.setSelector(R.drawable.ripple_bg);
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
				// 关闭界面
				WallpaperImptWayListActivity.closeActivity(self);
			}
		});

		// 每一项点击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
			{
				// position is the row index in items, so each row added in setupAdapter needs its
				// own case here.
				switch (position)
				{
					case 0: // 云盘
						// Started on top of this screen, which stays in the back stack, so going
						// back from the cloud list returns here.
						Intent intent = new Intent(getActivity(self), CloudWallpaperListActivity.class);
						startActivity(intent);
						break;
					default:
						break;
				}
			}
		});
	}

	@Override
	public void onSwipeBack()
	{
		finishActivity();
	}

	/**
	 * Only a held Menu key, with repeat count above zero, is consumed; everything else goes to the
	 * default dispatch.
	 */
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
		setContentView(R.layout.activity_impt_wallpaper_way);
		self = this;
		initViews();
		// setupAdapter fills listView, which initViews has just bound.
		setupAdapter();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// 返回键返回
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back is consumed here and finishes at once; other keys fall through to super.
			finishActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
