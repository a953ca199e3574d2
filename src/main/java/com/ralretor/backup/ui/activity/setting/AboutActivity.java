/*
 * Builds the About screen: a title bar, a menu of feedback, rating and optional app sharing, a
 * tappable QQ number, a version label and a line of text with two links that open web pages.
 * onCreate wires views and listeners in setupViews first, then initMenu fills menuItems and the
 * adapter. The item click handler reads menuItems, so the list must be filled before any tap. The
 * back key, swipe and toolbar back button all finish the activity.
 */
package com.ralretor.backup.ui.activity.setting;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.FeedbackActivity;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.activity.web.WebActivity;
import com.ralretor.ui.activity.R;

import java.util.ArrayList;

import app.cache.AppCachePrefs;
import app.setting.model.ImageSettingItem;
import app.setting.model.MenuEntry;
import span.LinkClickListener;
import span.LinkSpan;
import toast.ToastUtil;
import app.ui.adapter3.SettingsListAdapter;
import app.util.ListViewUtil;
import app.util.ScreenUtils;

/**
 * 关于
 */
public class AboutActivity extends BaseGestureActivity {

    public Activity activity;
    public ImageButton backButton;
    public ArrayList<MenuEntry> menuItems;
    public SettingsListAdapter menuAdapter;
    public ListView menuList;
    public TextView protocolText, versionText, qqText;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_about);
        activity = this;
        setupViews();
        initMenu();
    }

    @Override
    public void onSwipeBack() {
        closeScreen();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeScreen();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void closeScreen() {
        finish();
    }

    private void setupViews() {
        toolbarHelper.titleBar(R.id.toolbar).init();
        bindViews();
        bindListeners();
        // Ripple drawables need API 21 (Lollipop), so older devices keep the list's default
        // selector.
        if (CustomApp.getInstance().getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            menuList.setSelector(R.drawable.ripple_bg_white);
        }
        // setFlags replaces the whole flag set, so underlining this way also clears anti-aliasing,
        // which is why it is switched back on right after.
        qqText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        qqText.getPaint().setAntiAlias(true);

        SpannableString ss = new SpannableString(activity.getResources().getString(R.string.privacy_policy_title));
        // The span ranges are fixed character offsets into the string resource: 0 to 4 covers the
        // first four characters and 5 to 9 the four after one separator. The resource text must
        // therefore keep the two link labels at exactly those positions. Each link opens
        // WebActivity with the page address in the url extra.
        ss.setSpan(new LinkSpan(activity, "服务协议", new LinkClickListener() {
            @Override
            public void onLinkClick(View view, String url) {
                Intent intent = new Intent(getActivity(AboutActivity.this), WebActivity.class);
                intent.putExtra("url", "http://www.appvendor.example/user_protocol_android.html");
                getActivity(AboutActivity.this).startActivity(intent);
            }
        }), 0, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(new LinkSpan(activity, "隐私政策", new LinkClickListener() {
            @Override
            public void onLinkClick(View view, String url) {
                Intent intent = new Intent(getActivity(AboutActivity.this), WebActivity.class);
                intent.putExtra("url", "http://www.appvendor.example/privacy_policy_android.html");
                getActivity(AboutActivity.this).startActivity(intent);
            }
        }), 5, 9, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        protocolText.setText(ss);
        protocolText.setMovementMethod(LinkMovementMethod.getInstance()); //很关键
        protocolText.setHighlightColor(activity.getResources().getColor(android.R.color.transparent)); //消除背景色
    }

    private void bindViews() {
        this.backButton = (ImageButton) findViewById(R.id.ib_back);
        this.menuList = (ListView) findViewById(R.id.lv_items);
        this.qqText = (TextView) findViewById(R.id.tv_qq);
        this.protocolText = (TextView) findViewById(R.id.tv_protocol_and_privacy);
        this.versionText = (TextView) findViewById(R.id.tv_version);
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                goBack(AboutActivity.this);
            }
        });
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // Dispatches by title rather than by position, because the share entry exists only
                // when a share URL is cached, so positions are not stable. The titles here must
                // match those set in initMenu exactly, and any other title does nothing.
                final MenuEntry t = (MenuEntry) getMenuItems(AboutActivity.this).get(position);
                final String name = t.getTitle();
                if (name.equals("意见反馈")) {
                    Intent intent = new Intent(getActivity(AboutActivity.this), FeedbackActivity.class);
                    startActivity(intent);
                } else if (name.equals("分享应用")) {
                    Intent intent = new Intent(getActivity(AboutActivity.this), ShareAppActivity.class);
                    startActivity(intent);
                } else if (name.equals("去点赞")) {
                    rateApp(AboutActivity.this);
                }
            }
        });
        qqText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyQq(AboutActivity.this);
            }
        });
        qqText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                copyQq(AboutActivity.this);
                return false;
            }
        });
    }

    public static void goBack(AboutActivity self) {
        self.closeScreen();
    }

    /**
     * Static accessors let the anonymous listeners reach fields of the outer instance;
     * getMenuItems returns a raw list, hence the cast to MenuEntry at the call site.
     */
    public static Activity getActivity(AboutActivity self) {
        return self.activity;
    }

    public static ArrayList getMenuItems(AboutActivity self) {
        return self.menuItems;
    }

    private void initMenu() {
        menuItems = new ArrayList<MenuEntry>();
        // The feedback and rate entries are always present, in that order; the share entry is
        // appended last and only when a non-empty download URL is cached.
        MenuEntry feedback = new ImageSettingItem(R.drawable.arrow, true);
        feedback.setType(1);
        feedback.setTitle("意见反馈");
        menuItems.add(feedback);
        MenuEntry rate = new ImageSettingItem(R.drawable.arrow, true);
        rate.setTitle("去点赞");
        rate.setType(1);
        menuItems.add(rate);
        String shareUrl = AppCachePrefs.getShareApkDownUrl();
        if (shareUrl != null && shareUrl.length() > 0) {
            MenuEntry share = new ImageSettingItem(R.drawable.arrow, true);
            share.setType(1);
            share.setTitle("分享应用");
            menuItems.add(share);
        }
        menuAdapter = new SettingsListAdapter(this, menuItems);
        menuList.setAdapter(menuAdapter);
        ListViewUtil.setListViewHeightBasedOnChildren(menuList);
        String versionName = "3.6";
        // The label prefixes V to the version string, so 3.6 is shown as V3.6.
        versionText.setText("V" + versionName);
    }

    public static void rateApp(AboutActivity self) {
        self.openMarketApp();
    }

    private void openMarketApp() {
        // Opens the store listing for this app's own package through the market scheme. When no
        // installed app handles that URI, startActivity throws ActivityNotFoundException and a
        // toast is shown instead.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtil.show(this, "没有安装应用市场");
        }
    }

    public static void copyQq(AboutActivity self) {
        self.copyQqNumber();
    }

    private void copyQqNumber() {
        final String qq = "123456789";
        // Copies a fixed number to the clipboard and echoes it in the toast.
        ScreenUtils.copyToClipboard(qq, activity);
        ToastUtil.show(activity, qq + " 已复制至系统粘贴板");
    }
}
