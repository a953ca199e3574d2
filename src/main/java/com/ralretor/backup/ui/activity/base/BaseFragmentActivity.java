package com.ralretor.backup.ui.activity.base;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import statusbar.StatusBarHelper;

public class BaseFragmentActivity extends FragmentActivity {
    public StatusBarHelper toolbarHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbarHelper = StatusBarHelper.attach(this);// 状态栏管理
        toolbarHelper.init();
    }
}
