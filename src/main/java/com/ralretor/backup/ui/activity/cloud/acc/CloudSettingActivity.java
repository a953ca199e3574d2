/*
 * Shows the logged-in user's private cloud account: the user name or phone, the service end date,
 * storage used against total, and three settings lists whose row positions open other screens.
 * onCreate finds the views and wires the listeners, then loadData reads cached account state,
 * builds the lists and posts a delayed message to refreshHandler. That handler works out the
 * capacity figures and starts a background thread that steps the progress bar up. Screens started
 * for a result return through onActivityResult, which either refreshes the time, capacity or phone
 * row, or logs out and finishes with RESULT_OK. A cached maintenance flag holds the capacity and
 * purchase screens behind a dialog.
 */
package com.ralretor.backup.ui.activity.cloud.acc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.activity.cloud.acc.resetpwd.ResetPwdInputPhoneNumActivity;
import com.ralretor.backup.ui.activity.cloud.login.InputUserNameActivity;
import com.ralretor.backup.ui.activity.cloud.pkg.BuyPkgActivity;
import com.ralretor.backup.ui.activity.web.WebActivity;
import com.ralretor.ui.activity.R;

import app.setting.model.ArrowSettingItem;
import app.setting.model.ImageSettingItem;
import app.setting.model.MenuEntry;
import app.setting.model.NoneSettingItem;

import app.cache.AppCachePrefs;

import session.UserSession;

import app.ui.adapter3.SettingsListAdapter;

import dialog.ConfirmDialog;

import toast.ToastUtil;

import app.util.DateFormatter;
import app.util.FileSizeUtil;
import app.util.ListViewUtil;
import hg.PhoneMasker;

import java.util.ArrayList;

public class CloudSettingActivity extends BaseGestureActivity {

    private ImageButton backButton;     // 返回按钮
    private TextView usableTimeView;    // 剩余服务时间
    private ListView recordsList;       // 记录列表
    private TextView buyView;           // 续费先购按钮
    private TextView userAccView;       // 用户账号
    private ImageView cloudImage;       // 云图片

    /**
     * Rows of the top list, in click order: 0 opens capacity statistics, 1 payment records, 2 the
     * usage web page; the switch in bindListeners depends on this order.
     */
    private ArrayList<MenuEntry> topItems;
    private ListView topList;
    private SettingsListAdapter topAdapter;

    /**
     * Rows of the center list: 0 reset password, 1 the bound phone, and 2, present only when no
     * user name is cached, user name editing; onActivityResult replaces index 1, so the phone row
     * must stay second.
     */
    private ArrayList<MenuEntry> centerItems;
    private ListView centerList;
    private SettingsListAdapter centerAdapter;

    /**
     * Holds only the logout row, so the bottom click handler reacts to position 0 alone.
     */
    private ArrayList<MenuEntry> bottomItems;
    private ListView bottomList;
    private SettingsListAdapter bottomAdapter;

    private TextView usedCapacityView;  // 已使用的容量
    private TextView totalCapacityView; // 总容量
    private ProgressBar capacityBar;    // 容量进度条

    /**
     * Written by the worker thread in startProgressAnimation and reset to 0 each time an animation
     * starts.
     */
    private int animProgress;           // 动画进度

    private Activity activity;

    // 请求码
    private final int requestBuyPkg = 10001;
    /**
     * Each request code is distinct so onActivityResult can tell which screen returned; this one
     * is used when starting ChangePhoneNumInputPwdActivity, and its result refreshes the phone
     * row.
     */
    private final int requestChangePwd = 10002;
    private final int requestResetPwd = 10003;
    private final int requestCapacity = 10004;
    private final int requestUserName = 10005;

    // 服务器是否维护
    private boolean isServerMaintenance;

    // 容量刷新Handler
    private Handler refreshHandler = new Handler(){
        // Built with the no-argument Handler constructor, so it binds to the looper of the thread
        // that creates the activity and handleMessage may touch views directly.
        @Override
        public void handleMessage(Message msg) {
            // Every refresh recomputes from the CustomApp getters, so the values read are whatever
            // the other screens last stored there.
            super.handleMessage(msg);
            // Photo, video, document and audio bytes, as the login and quota replies stored them.
            long photoBytes = CustomApp.getInstance().getEndTime();
            long videoBytes = CustomApp.getInstance().getLastSyncTime();
            long docBytes = CustomApp.getInstance().getTotalSize();
            long audioBytes = CustomApp.getInstance().getTimestamp();
            long usedCap = photoBytes + videoBytes + docBytes + audioBytes;
            long totalCap = CustomApp.getInstance().getStartTime();
            // Integer division gives whole gibibytes, rounded down; for example 5368709120 bytes
            // shows 5, and anything under 1073741824 bytes shows 0.
            int total = (int)(totalCap / (1024 * 1024 * 1024));
            totalCapacityView.setText(total + "");

            // 设置已使用容量
            if (isServerMaintenance) {
                // Under maintenance only the used figure is hidden; the total and the bar
                // animation are still updated.
                usedCapacityView.setText("---");
            } else {
                String capStr = FileSizeUtil.formatSize(usedCap);
                usedCapacityView.setText(capStr);
            }
            // Percentage of the total in use; for example 1 GiB used of 4 GiB gives 25.0, which
            // the animation then steps up to.
            double lProgress = (double) usedCap / totalCap * 100;
            startProgressAnimation(lProgress);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before setupViews, because findViews looks up every view
        // from it.
        setContentView(R.layout.activity_cloud_setting);

        activity = this;
        setupViews();
        loadData();
    }

    private void setupViews() {
        // Starts with the title bar before findViews and bindListeners; the listeners assume each
        // view field is already assigned.
        toolbarHelper.titleBar(R.id.top_view).init();  // 沉浸式状态栏
        findViews();
        bindListeners();
        // 续费和先购按钮的文字加上下划线
        buyView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        buyView.getPaint().setAntiAlias(true);

        // 动画
        TranslateAnimation animation = new TranslateAnimation(-100, 100, 0, 0);
        animation.setInterpolator(new OvershootInterpolator());
        animation.setDuration(30000);
        animation.setRepeatCount(-1);
        animation.setRepeatMode(Animation.REVERSE);
        cloudImage.startAnimation(animation);

        // The ripple selector is only applied on Lollipop and later; older versions keep the
        // lists' default selector.
        if (CustomApp.getInstance().getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            topList.setSelector(R.drawable.ripple_bg_white);
            centerList.setSelector(R.drawable.ripple_bg_white);
            bottomList.setSelector(R.drawable.ripple_bg_white);
        }
    }

    private void findViews() {
        backButton = (ImageButton) findViewById(R.id.ib_back);
        usableTimeView = (TextView) findViewById(R.id.tv_useable_time);
        recordsList = (ListView) findViewById(R.id.lv_recs);
        buyView = (TextView) findViewById(R.id.tv_buy);
        userAccView = (TextView) findViewById(R.id.tv_user_acc);
        cloudImage = (ImageView) findViewById(R.id.iv_cloud);
        topList = (ListView) findViewById(R.id.lv_top_items);
        centerList = (ListView) findViewById(R.id.lv_cent_items);
        bottomList = (ListView) findViewById(R.id.lv_bottom_items);
        usedCapacityView = (TextView) findViewById(R.id.tv_used_capacity);
        totalCapacityView = (TextView) findViewById(R.id.tv_total_capacity);
        capacityBar = (ProgressBar) findViewById(R.id.pb_capacity);
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePage();
            }
        });

        buyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads the flag loaded in loadData, so the buy screen is blocked until the
                // activity is recreated.
                if (isServerMaintenance) {      // 如果服务器维护中弹出框,并且禁止点击续费和先购
                    showMaintenanceDialog();
                } else {
                    Intent intent = new Intent(activity, BuyPkgActivity.class);
                    // The button text decides the mode: loadData or onActivityResult set it to
                    // "扩容" or "续费", and only "扩容" sends true.
                    if (buyView.getText().toString().equals("扩容")) {
                        intent.putExtra("is_expend_capacity", true);
                    } else {
                        intent.putExtra("is_expend_capacity", false);
                    }
                    startActivityForResult(intent, requestBuyPkg);
                }
            }
        });

        topList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                // Positions follow the order topItems was filled in loadData.
                switch (position) {
                    case 0:
                        if (isServerMaintenance) {      // 服务器维护中弹出提示框
                            showMaintenanceDialog();
                        } else {
                            intent = new Intent(activity, CloudCapacityActivity.class);
                            startActivityForResult(intent, requestCapacity);
                        }
                        break;

                    // Payment records are started without a result, so returning from them
                    // refreshes nothing.
                    case 1:
                        intent = new Intent(activity, UserPayRecordActivity.class);
                        startActivity(intent);
                        break;

                    case 2:
                        intent = new Intent(activity, WebActivity.class);
                        intent.putExtra("url", "http://www.backup-help.example/cloud_disk_explain.html");
                        startActivity(intent);
                        break;
                }
            }
        });

        centerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                // Position 2 exists only when loadData added the user name row, so a click there
                // can only happen for accounts without a cached user name.
                switch (position) {
                    case 0:
                        intent = new Intent(activity, ResetPwdInputPhoneNumActivity.class);
                        startActivityForResult(intent, requestResetPwd);
                        break;

                    case 1:
                        intent = new Intent(activity, ChangePhoneNumInputPwdActivity.class);
                        startActivityForResult(intent, requestChangePwd);
                        break;

                    case 2:
                        intent = new Intent(activity, InputUserNameActivity.class);
                        intent.putExtra("user_id", AppCachePrefs.getUserId());    // 用户ID
                        intent.putExtra("is_from_cloud", true);                 // 云备份进入输入用户名页面的标志
                        startActivityForResult(intent, requestUserName);
                        break;
                }
            }
        });


        bottomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        showLogoutDialog();
                        break;
                }
            }
        });
    }

    /**
     * 加载数据
     */
    private void loadData() {

        // Cached once here; the click handlers and refreshHandler all read this field rather than
        // asking the cache again.
        isServerMaintenance = AppCachePrefs.isMaintenance();     // 获取服务器是否维护

        // 用户名，为空时使用账号
        String userName = AppCachePrefs.getUserName();
        String userAcc = null;

        // A null user name falls back to the phone number; if both are null the user is logged out
        // and the screen closes without building any list.
        if (userName == null) {
            userAcc = AppCachePrefs.getUserPhoneNum();    // 获取用户账号
        } else {
            userAcc = userName;
        }

        if (userAcc == null) {
            UserSession.getInstance().logout();   // 退出登录
            ToastUtil.show(activity, "");
            finish();
        } else {

            userAccView.setText(userAcc);   // 用户账号

            // The end date is shown only while the session reports a login; otherwise a dashed
            // placeholder stays in place.
            if (UserSession.getInstance().isLoggedIn()) {     // 是否登录
                String time = DateFormatter.formatDate(AppCachePrefs.getActiveTime());

                // 剩余服务时间
                usableTimeView.setText("服务时间至：" + time);
                // A formatted date starting with year 9999 is shown as permanent service ("永久");
                // the null check keeps startsWith from running on a null result.
                if (time != null && time.startsWith("9999")) {
                    usableTimeView.setText("服务时间至：永久");
                }
            } else {
                usableTimeView.setText("服务时间至：------");
            }

            topItems = new ArrayList<>();
            ImageSettingItem arrowItem = new ImageSettingItem(R.drawable.arrow, true);
            arrowItem.setType(1);
            arrowItem.setTitle("已使用空间统计");
            topItems.add(arrowItem);

            ImageSettingItem arrowItem3 = new ImageSettingItem(R.drawable.arrow, true);
            arrowItem3.setType(1);
            arrowItem3.setTitle("支付记录");
            topItems.add(arrowItem3);

            ImageSettingItem arrowItem2 = new ImageSettingItem(R.drawable.arrow, true);
            arrowItem2.setType(1);
            arrowItem2.setTitle("私有云服务使用说明");
            topItems.add(arrowItem2);

            topAdapter = new SettingsListAdapter(this, topItems);
            topList.setAdapter(topAdapter);


            // The first center row opens the reset-password screen; its title is left empty.
            centerItems = new ArrayList<>();
            ImageSettingItem arrowItem5 = new ImageSettingItem(R.drawable.arrow, true);
            arrowItem5.setType(1);
            arrowItem5.setTitle("");
            centerItems.add(arrowItem5);

            ArrowSettingItem phoneBindItem = new ArrowSettingItem();
            phoneBindItem.setType(3);
            phoneBindItem.setTitle("修改绑定手机");
            // Uses the same masking call as onActivityResult, so the subtitle reads the same after
            // the phone is changed.
            phoneBindItem.setSubTitle(PhoneMasker.mask(AppCachePrefs.getUserPhoneNum()));    // 设置电话号码的*号
            centerItems.add(phoneBindItem);

            // 没有用户名时才添加该选项
            if (userName == null) {
                ImageSettingItem arrowItem8 = new ImageSettingItem(R.drawable.arrow, true);
                arrowItem8.setType(1);
                arrowItem8.setTitle("编辑用户名");
                centerItems.add(arrowItem8);
            }

            centerAdapter = new SettingsListAdapter(this, centerItems);
            centerList.setAdapter(centerAdapter);

            bottomItems = new ArrayList<>();
            NoneSettingItem logoutItem = new NoneSettingItem();
            logoutItem.setTitle("退出登录");
            logoutItem.setType(2);
            bottomItems.add(logoutItem);
            bottomAdapter = new SettingsListAdapter(this, bottomItems);
            bottomList.setAdapter(bottomAdapter);

            // 设置ListView的高度
            ListViewUtil.setListViewHeightBasedOnChildren(topList);
            ListViewUtil.setListViewHeightBasedOnChildren(centerList);
            ListViewUtil.setListViewHeightBasedOnChildren(bottomList);

            // Expired service turns the button into renewal and the time red; only a valid service
            // can switch it to capacity expansion, and only when the caller passed
            // is_expend_capacity as true.
            if (!UserSession.getInstance().isServiceValid()) {   // 判断服务时间是否过期
                buyView.setText("续费");
                usableTimeView.setTextColor(getResources().getColor(R.color.txt_red));
                String s = usableTimeView.getText().toString() + "";
                usableTimeView.setText(s);
            } else {
                Intent intent = getIntent();
                if (intent.hasExtra("is_expend_capacity")) {
                    if (intent.getBooleanExtra("is_expend_capacity", false)) {
                        buyView.setText("扩容");
                    }
                }
            }

            // 延迟刷新容量
            refreshHandler.sendEmptyMessageDelayed(0, 200);
        }
    }

    /**
     * 显示服务器维护弹出框
     */
    private void showMaintenanceDialog() {
        // A non-empty tip from the cache is shown as it stands; a null or empty tip falls back to
        // the string resource.
        String cloudReason = AppCachePrefs.getMaintenanceTip();

        String title = null;
        if (cloudReason != null && cloudReason.length() > 0) {
            title = cloudReason;
        } else {
            title = getResources().getString(R.string.file_server_is_maintenance);
        }

        new ConfirmDialog(activity, R.style.dialog, title, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                // The dialog dismisses itself only on confirm; the other choice leaves the
                // dismissal to ConfirmDialog.
                if (confirm) {
                    dialog.dismiss();
                }
            }
        }).setPositiveText("").setNegativeText("").show();
    }

    /**
     * 开始进度动画
     * @param target 进度
     */
    private void startProgressAnimation(final double target) {

        // Each call starts the count again at 0, so the bar climbs from empty on every refresh.
        animProgress = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Steps by whole percents up to the floor of target, sleeping 5 ms between steps;
                // a target of 37.5 gives updates 0 through 37, 38 steps taking about 190 ms.
                while (animProgress <= target) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    updateProgress(animProgress);
                    animProgress++;
                }
            }
        }).start();
    }

    /**
     * 更新进度
     * @param progress 进度
     */
    private void updateProgress(final int progress) {
        // Called from the worker thread, so the bar is set on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                capacityBar.setProgress(progress);
            }
        });
    }

    /**
     * Back is consumed and sent through closePage, the same path as the back button and the swipe
     * gesture.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                closePage();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 关闭页面
     */
    private void closePage() {
        // No result is set here, so the caller receives RESULT_OK only from the logout paths that
        // call setResult first.
        finish();
    }

    /**
     * 显示退出登录弹出框
     */
    private void showLogoutDialog() {
        new ConfirmDialog(activity, R.style.dialog, "退出当前账号？", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                if (confirm) {
                    dialog.dismiss();
                    logout();   // 退出登录
                }
            }
        }).setPositiveText("").show();
    }

    /**
     * 退出登录
     */
    private void logout() {
        // Ends the session before the result is set, so the caller sees RESULT_OK only once the
        // user is already logged out.
        UserSession.getInstance().logout();   // 退出登录
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 购买空间
        if (requestCode == requestBuyPkg) {
            if (resultCode == RESULT_OK) {
                // After a purchase the end date is read again from the cache, the time goes back
                // to white and the button shows renewal.
                String time = DateFormatter.formatDate(AppCachePrefs.getActiveTime());
                usableTimeView.setText("服务时间至：" + time);
                if (time != null && time.startsWith("9999")) {
                    usableTimeView.setText("服务时间至：永久");
                }
                usableTimeView.setTextColor(getResources().getColor(R.color.white));
                buyView.setText("续费");

                // 延迟刷新容量
                refreshHandler.sendEmptyMessageDelayed(0, 200);
            }
        } else if (requestCode == requestChangePwd) {            // 更改手机号码请求码

            if (resultCode == RESULT_OK) {
                ArrowSettingItem phoneBindItem = new ArrowSettingItem();
                phoneBindItem.setType(3);
                phoneBindItem.setTitle("修改绑定手机");
                phoneBindItem.setSubTitle(PhoneMasker.mask(AppCachePrefs.getUserPhoneNum()));    // 设置电话号码的*号

                // Index 1 is the phone row built in loadData; it is swapped for a fresh item and
                // the adapter is notified so the new masked number is drawn.
                centerItems.remove(1);
                centerItems.add(1, phoneBindItem);
                centerAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == requestResetPwd) {
            if (resultCode == RESULT_OK) {
                // A successful password reset ends the session and closes the screen with
                // RESULT_OK, like the logout row does.
                UserSession.getInstance().logout();   // 退出登录

                setResult(Activity.RESULT_OK);
                ToastUtil.show(activity, "");
                finish();
            }
        } else if (requestCode == requestCapacity) {
            // The capacity screen can change the stored figures, so the delayed capacity refresh
            // is posted again.
            if (resultCode == RESULT_OK) {
                // 延迟刷新容量
                refreshHandler.sendEmptyMessageDelayed(0, 200);
            }
        } else if (requestCode == requestUserName) {
            if (resultCode == RESULT_OK) {
                // Saving a user name also ends the session and closes with RESULT_OK, so the
                // caller sees the user logged out.
                UserSession.getInstance().logout();   // 退出登录

                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void onSwipeBack() {
        closePage();
    }
}
