/*
 * Shows full-screen, swipeable pictures taken from the media list held by the application
 * singleton, starting at the position passed in the launching intent. onCreate binds the views
 * first, then initPics turns each MediaItem into a LocalPicItem for the pager adapter, jumps to
 * the requested page and fills the title, path and size labels. currentIndex is the shared state:
 * the page listener updates it when a page is selected, and the labels are refreshed from it once
 * scrolling settles. toggleBars shows or hides the top and bottom bars together.
 */
package com.ralretor.backup.ui.activity.local.pic;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ralretor.CustomApp;
import com.ralretor.ui.activity.R;

import app.data.MediaItem;
import app.util.FileSizeUtil;
import app.util.ViewAnimUtil;
import gallery.LocalPicItem;
import gallery.LocalPicPagerAdapter;

import java.util.ArrayList;

public class LocalPicDetailActivity extends Activity {

    public ViewPager vp;
    public RelativeLayout rl_top_bar;
    public ImageButton ib_back;
    public TextView tv_title;
    public LinearLayout ll_bottom_bar;
    public TextView tv_file_path;
    public TextView tv_file_size;
    /**
     * Position of the shown picture; it is set from the intent, then by onPageSelected, and read
     * by updateFileInfo.
     */
    public int currentIndex;
    public ArrayList<LocalPicItem> picItems;
    public LocalPicPagerAdapter pagerAdapter;
    public LocalPicDetailActivity selfActivity;

    private void exit() {
        finish();
    }

    private void bindViews() {
        vp = (ViewPager) findViewById(R.id.vp);
        rl_top_bar = (RelativeLayout) findViewById(R.id.rl_top_bar);
        ib_back = (ImageButton) findViewById(R.id.ib_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        ll_bottom_bar = (LinearLayout) findViewById(R.id.ll_bottom_bar);
        tv_file_path = (TextView) findViewById(R.id.tv_file_path);
        tv_file_size = (TextView) findViewById(R.id.tv_file_size);
    }

    private void initPics() {
        // Defaults to the first picture; the value must be below the list size because
        // updateFileInfo reads picItems at this index.
        currentIndex = getIntent().getIntExtra("index", 0);
        ArrayList<MediaItem> picItems = CustomApp.getInstance().getMediaItems();
        // With no media items, no adapter or page listener is attached, so updateFileInfo is never
        // reached on an empty list.
        if (picItems == null) {
            return;
        }
        if (picItems.size() == 0) {
            return;
        }
        // tmpPath ends with a separator so names can be appended directly; a thumb name of a.jpg
        // gives .../txbf/tmp/pic/txbf_thumb_a.jpg.
        String tmpPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/txbf/tmp/pic/";
        this.picItems = new ArrayList<LocalPicItem>();
        for (MediaItem item : picItems) {
            String name = item.getPath();
            String thumbName = item.getThumbPath();
            // cached thumbnail file inside the temp picture folder
            String localPath = tmpPath + "txbf_thumb_" + thumbName;
            LocalPicItem picItem = new LocalPicItem();
            // The thumbnail name becomes the title shown by updateFileInfo, and the full media
            // path becomes the URL shown as the file path.
            picItem.setName(thumbName);
            picItem.setUrl(name);
            picItem.setLocalPath(localPath);
            this.picItems.add(picItem);
        }
        pagerAdapter = new LocalPicPagerAdapter(selfActivity, this.picItems);
        vp.setAdapter(pagerAdapter);
        // The pager jumps to the page before the first updateFileInfo, so the labels describe the
        // starting picture.
        vp.setCurrentItem(currentIndex);
        updateFileInfo();
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Labels refresh only when the pager comes to rest, after onPageSelected has
                // already moved currentIndex, so partial drags do not rewrite them.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    updateFileInfo();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
            }
        });
    }

    private void initUi() {
        bindViews();
        bindListeners();
        CustomApp.getInstance().getSdkVersion();
    }

    private void bindListeners() {
        ib_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                exit();
            }
        });
    }

    /**
     * A null name or path leaves the previous label text in place; the size is always rewritten,
     * taken from FileSizeUtil with 3 as its second argument and shown with an MB suffix.
     */
    private void updateFileInfo() {
        String title = picItems.get(currentIndex).getName();
        String path = picItems.get(currentIndex).getUrl();
        if (title != null) {
            tv_title.setText(title);
        }
        if (path != null) {
            tv_file_path.setText(path);
        }
        double fileSizeMB = FileSizeUtil.getFileSize(path, 3);
        tv_file_size.setText(fileSizeMB + "MB");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Swallows auto-repeat events of a held menu key, so only the first press is dispatched.
        if (event.getRepeatCount() > 0 && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    public void toggleBars() {
        // The top bar's visibility decides the direction for both bars, which keeps them in step.
        // Each switch is paired with an 80 ms ViewAnimUtil call, using mode 1 when hiding and 0
        // when showing.
        if (rl_top_bar.getVisibility() == View.VISIBLE) {
            rl_top_bar.setVisibility(View.GONE);
            ll_bottom_bar.setVisibility(View.GONE);
            ViewAnimUtil.animateVisibility(rl_top_bar, 1, 80L);
            ViewAnimUtil.animateVisibility(ll_bottom_bar, 1, 80L);
        } else {
            rl_top_bar.setVisibility(View.VISIBLE);
            ll_bottom_bar.setVisibility(View.VISIBLE);
            ViewAnimUtil.animateVisibility(rl_top_bar, 0, 80L);
            ViewAnimUtil.animateVisibility(ll_bottom_bar, 0, 80L);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_pic_detail);
        // selfActivity must be set before initPics, which passes it to the pager adapter. initUi
        // must run first so the views that initPics fills are bound.
        selfActivity = LocalPicDetailActivity.this;
        initUi();
        initPics();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back finishes the screen, and the event still goes on to the default handler.
            exit();
        }
        return super.onKeyDown(keyCode, event);
    }
}
