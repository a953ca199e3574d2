package com.ralretor.backup.ui.activity.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import statusbar.StatusBarHelper;

public class BaseAppCompatActivity extends AppCompatActivity {

    public StatusBarHelper toolbarHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbarHelper = StatusBarHelper.attach(this);// 状态栏管理
        toolbarHelper.init();
    }
}
