/*
 * Base for AppCompat screens: after super.onCreate it creates and applies an ImmersionBar
 * status-bar setup, then keeps it in the public toolbarHelper field so subclasses can configure it
 * further.
 */
package com.ralretor.backup.ui.activity.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.ImmersionBar;

public class BaseAppCompatActivity extends AppCompatActivity {

    public ImmersionBar toolbarHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbarHelper = ImmersionBar.with(this);// 状态栏管理
        toolbarHelper.init();
    }
}
