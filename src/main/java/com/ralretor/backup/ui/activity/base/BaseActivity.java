/*
 * Base for plain Activity screens: right after the framework's onCreate it builds and applies an
 * ImmersionBar status-bar setup, then keeps it in toolbarHelper so subclasses can refine it.
 */
package com.ralretor.backup.ui.activity.base;

import android.app.Activity;
import android.os.Bundle;

import com.gyf.immersionbar.ImmersionBar;

public class BaseActivity extends Activity {

    public ImmersionBar toolbarHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbarHelper = ImmersionBar.with(this);// 状态栏管理
        toolbarHelper.init();
    }
}
