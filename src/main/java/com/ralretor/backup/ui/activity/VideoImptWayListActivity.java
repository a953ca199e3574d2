/*
 * Shows a screen that lists ways to bring in video, as a one-row list whose only entry has a
 * cloud-download icon and the cloud micro video title. onCreate sets the layout and stores the
 * self reference. It then calls initViews to set up the toolbar, views and listeners, and after
 * that setupAdapter fills the list. The back button, the swipe-back gesture and the Back key all
 * close the screen through finishActivity.
 */
package com.ralretor.backup.ui.activity;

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
 * 视频导入方式列表
 */
public class VideoImptWayListActivity extends BaseGestureActivity
{
    /**
     * Assigned to this in onCreate and read by the anonymous listeners and by setupAdapter, so it
     * is null until onCreate has run that line.
     */
    public VideoImptWayListActivity self;
    public ImageButton backButton;
    public ListView listView;
    public ImportWayAdapter adapter;
    public ArrayList<ImportWay> items;
    
    /**
     * 供监听器调用
     */
    public static void closeActivity(VideoImptWayListActivity self)
    {
        // Static entry point so that code holding only the self reference can reach the private
        // finishActivity.
        self.finishActivity();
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
        // Both IDs must exist in activity_impt_video_way; a missing ID leaves the field null, and
        // setListeners would then throw when it uses it.
        backButton = (ImageButton)findViewById(R.id.ib_back);
        listView = (ListView)findViewById(R.id.lv_ways);
    }
    
    /**
     * 设置ListView的Adapter
     */
    private void setupAdapter()
    {
        // A new list is built on each call, and its order defines the row positions: index 0 is
        // the single cloud entry.
        items = new ArrayList<ImportWay>();
        ImportWay way = new ImportWay();
        way.setIconRes(R.drawable.cloud_download);
        way.setTitleRes(R.string.cloud_micro_video);
        items.add(way);
        // Passes self, so onCreate must assign self before this method runs.
        adapter = new ImportWayAdapter(self, items);
        listView.setAdapter(adapter);
    }
    
    /**
     * 初始化界面
     */
    private void initViews()
    {
        // toolbarHelper comes from BaseGestureActivity; the chained calls set up the view with id
        // toolbar.
        toolbarHelper.titleBar(R.id.toolbar).init();
        bindViews();
        // setListeners uses backButton and listView, so it must run after bindViews.
        setListeners();
        // 如果页面版本在L及以上，设置按下效果
        if(CustomApp.getInstance().getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP)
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
                VideoImptWayListActivity.closeActivity(self);
            }
        });
      
        // 每一项点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
            {
            }
        });
    }
    
    /**
     * Called by the gesture base class when a swipe-back is recognised, and closes the screen the
     * same way the back button does.
     */
    @Override
    public void onSwipeBack()
    {
        finishActivity();
    }
    
    /**
     * A repeat count above zero marks a key being held, so a single Menu press still reaches
     * super.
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
		setContentView(R.layout.activity_impt_video_way);
		self = this;
		// initViews binds listView, which setupAdapter then fills; swapping these two calls would
		// use a null listView.
		initViews();
		setupAdapter();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // 返回键返回
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Closes as soon as the key goes down, without waiting for onKeyUp.
            finishActivity();
            return true;
        }
        // Only Back is reported as handled; other keys reach the default key handling.
        return super.onKeyDown(keyCode, event);
    }

}
