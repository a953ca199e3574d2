package com.ralretor.backup.ui.activity.base;

import android.app.Activity;
import android.os.Bundle;

import statusbar.StatusBarHelper;

public class BaseActivity extends Activity {

    public StatusBarHelper toolbarHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbarHelper = StatusBarHelper.attach(this);// 状态栏管理
        toolbarHelper.init();
    }
}
