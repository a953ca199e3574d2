package com.ralretor.backup.ui.activity;

import android.os.Bundle;
import android.view.View;

import app.cache.AppCachePrefs;

import com.ralretor.backup.ui.activity.base.BaseActivity;
import com.ralretor.ui.activity.R;

/**
 * First-launch guide, started by SplashActivity for a result. "开始使用" clears the first-launch
 * flag and returns RESULT_OK (Splash goes on to Home); Back returns RESULT_CANCELED (Splash ends
 * the app, and the next launch starts over with the consent).
 */
public class GuideActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppCachePrefs.setFirstLaunchV3(false);
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
