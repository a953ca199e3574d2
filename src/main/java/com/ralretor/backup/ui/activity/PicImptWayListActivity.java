/*
 * Shows the list of ways to import pictures. The list is built in initWays with a single
 * cloud-album entry and shown through ImportWayAdapter. The back button, back key and swipe
 * gesture all simply finish the activity.
 */
package com.ralretor.backup.ui.activity;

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
 * 导入图片方式列表
 */
public class PicImptWayListActivity extends BaseGestureActivity {
    /**
     * Assigned in onCreate and used as the adapter context in initWays.
     */
    public PicImptWayListActivity self;
    public ImageButton backButton;
    public ListView waysList;
    public ImportWayAdapter wayAdapter;
    public ArrayList<ImportWay> ways;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_impt_pic_way);

        self = this;
        initUi();
        // initWays runs after initUi because it needs waysList, which initViews looks up.
        initWays();
    }
    
    private void initViews(){
        backButton = (ImageButton)findViewById(R.id.ib_back);
        waysList = (ListView)findViewById(R.id.lv_ways);
    }

    private void initUi(){
        toolbarHelper.titleBar(R.id.toolbar).init();
        initViews();
        bindListeners();
        // The ripple selector is applied only when getSdkVersion() is 21 or more. Otherwise the
        // list keeps its default selector.
        if (CustomApp.getInstance().getSdkVersion() >= 21) {
            waysList.setSelector(R.drawable.ripple_bg);
        }
    }

    private void initWays(){
        // List order is display order; each ImportWay added here becomes one row, with its icon
        // and name resource.
        ways = new ArrayList<ImportWay>();
        ImportWay way = new ImportWay();
        way.setIconRes(R.drawable.cloud_download);
        way.setNameRes(R.string.cloud_album);
        ways.add(way);
        wayAdapter = new ImportWayAdapter(self, ways);
        waysList.setAdapter(wayAdapter);
    }

    private void bindListeners(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backAction(PicImptWayListActivity.this);
            }
        });
        waysList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
            }
        });
    }

    /**
     * The back button routes through here to the same finish used by the back key and swipe.
     */
    private static void backAction(PicImptWayListActivity picImportWayListActivity) {
        picImportWayListActivity.finishActivity();
    }

    private void finishActivity() {
        finish();
    }

    /**
     * Back is consumed and finishes the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Repeated menu key events from a held key are consumed; the first press and other keys
        // are dispatched normally.
        if (event.getRepeatCount() > 0) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onSwipeBack() {
        finishActivity();
    }
}
