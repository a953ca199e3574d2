/*
 * Shows a single demo image from its layout; tapping the image finishes the activity, alongside
 * the system back handling inherited from Activity.
 */
package com.ralretor.backup.ui.activity.picbrowse;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ralretor.ui.activity.R;

/**
 * 图片查看演示页面
 */
public class PicBrowseActivity extends Activity {
    public ImageView demoImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_browse);
        demoImage = (ImageView) findViewById(R.id.iv_demo);
        demoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
