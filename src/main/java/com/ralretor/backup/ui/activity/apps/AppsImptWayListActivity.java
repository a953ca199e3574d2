/*
 * Lists ways to bring in apps as a one-row list whose only entry is local APK files; tapping it
 * opens LocalApksListActivity. onCreate sets the layout and self, initViews binds the views and
 * listeners, and then setupAdapter fills the list. The back button, swipe-back and the Back key
 * finish the activity, and a held Menu key is swallowed.
 */
package com.ralretor.backup.ui.activity.apps;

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
import com.ralretor.ui.activity.R;

import app.adapter.ImportWayAdapter;

import item.ImportWay;

import java.util.ArrayList;

/**
 * 应用导入方式列表
 */
public class AppsImptWayListActivity extends BaseGestureActivity
{
	/**
	 * Assigned in onCreate; the listeners and getActivity read it, so it is null before that.
	 */
	public AppsImptWayListActivity self;
	public ImageButton backButton;
	public ListView listView;
	public ImportWayAdapter adapter;
	public ArrayList<ImportWay> items;
	public final int requestCode = 10001;

	/**
	 * 供监听器调用
	 */
	public static void closeActivity(AppsImptWayListActivity self)
	{
		self.finishActivity();
	}

	/**
	 * Gives the anonymous item listener the stored activity to use as the Intent's Context.
	 */
	public static AppsImptWayListActivity getActivity(AppsImptWayListActivity self)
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
		// Position 0 in the list view is this local APK file entry; the order here must match the
		// cases in onItemClick.
		items = new ArrayList<ImportWay>();
		ImportWay way = new ImportWay();
		way.setIconRes(R.drawable.file_apk);
		way.setTitleRes(R.string.local_apk_file);
		items.add(way);
		// Needs self, which onCreate sets before it calls this method.
		adapter = new ImportWayAdapter(self, items);
		listView.setAdapter(adapter);

	}

	/**
	 * 初始化界面
	 */
	private void initViews()
	{
		toolbarHelper.titleBar(R.id.toolbar).init();
		bindViews();
		// Must follow bindViews because the listeners are attached to the bound views.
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
				AppsImptWayListActivity.closeActivity(self);
			}
		});

		// 每一项点击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
			{
				// Switches on the row index into items; positions without a case are ignored.
				switch (position)
				{
					case 0: // 本地APK安装包
					{
						// Opened with startActivity, so this screen stays below the APK list and
						// returns when it closes.
						Intent intent = new Intent(getActivity(self), LocalApksListActivity.class);
						startActivity(intent);
					}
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

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// 禁止长按Menu键弹出界面
		if (event.getRepeatCount() > 0 && event.getKeyCode() == KeyEvent.KEYCODE_MENU)
		{
			// Returning true marks the held Menu key as handled, so it goes no further.
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Passes every result straight to the base class; nothing is handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_impt_app_way);
		self = this;
		initViews();
		// Order matters: initViews binds listView before setupAdapter attaches the adapter to it.
		setupAdapter();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// 返回键返回
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Finishes at once on key down and reports Back as handled.
			finishActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
