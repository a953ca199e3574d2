/*
 * Base for FragmentActivity screens: once super.onCreate has run, it initialises an ImmersionBar
 * status-bar setup and exposes it through toolbarHelper for subclasses.
 */
package com.ralretor.backup.ui.activity.base;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.gyf.immersionbar.ImmersionBar;

public class BaseFragmentActivity extends FragmentActivity {
    public ImmersionBar toolbarHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbarHelper = ImmersionBar.with(this);// 状态栏管理
        toolbarHelper.init();
    }
}
