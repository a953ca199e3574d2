/*
 * Shows three ways to import call logs (local file, cloud storage, earlier local backup records)
 * and opens the matching screen when one is tapped. Each import screen is started for result with
 * importRequestCode. A RESULT_OK from any of them sets importSucceeded, and every exit route (back
 * key, swipe back, back button) passes that on as RESULT_OK. On API 23+, the local-file route
 * first checks storage permissions through PermissionHelper and continues from
 * onPermissionsGranted. A cloud tap while logged out opens login instead; after login returns,
 * nothing opens on its own, so the user taps again.
 */
package com.ralretor.backup.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import app.adapter.ImportWayAdapter;

import app.util.PermissionUtil;

import permission.PermissionHelper;

import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.activity.cloud.calllog.CloudCalllogActivity;
import com.ralretor.backup.ui.activity.cloud.login.LoginActivity;
import com.ralretor.ui.activity.R;

import session.UserSession;

import item.ImportWay;

import java.util.ArrayList;
import java.util.List;

/**
 * 导入通话记录方式列表
 */
public class CalllogImptWayListActivity extends BaseGestureActivity implements PermissionHelper.PermissionCallback {
    /**
     * Lets the anonymous listeners use this activity as their Context.
     */
    public CalllogImptWayListActivity self;
    //控件
    public ImageButton backButton;
    public ListView wayList;
    //数据
    public ArrayList<ImportWay> wayItems;
    public ImportWayAdapter wayAdapter;

    /**
     * importRequestCode also serves as the permission request code, so onPermissionsGranted can
     * tell that the grant came from startImportIfPermitted.
     */
    public final int loginRequestCode = 10001;
    public final int importRequestCode = 10002;
    /**
     * Reset to false in buildWayItems and read only by finishWithResult.
     */
    public boolean importSucceeded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_impt_calllog_way);

        self = this; //保存当前Activity引用，供内部类使用
        setupViews();
        buildWayItems();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { //设备返回键事件监听方法
        // Consumed here so the default back handling cannot finish without the result being set.
        if (keyCode == KeyEvent.KEYCODE_BACK) { //点击设备的后退键触发的事件
            finishWithResult();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 触屏后退返回键触发的事件
     */
    @Override
    public void onSwipeBack() {
        finishWithResult();
    }

    /**
     * 按下菜单键时触发的事件
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Swallows only repeated MENU events from a held key; a single press passes through.
        if (event.getRepeatCount() > 0 && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionHelper is handed this activity as the callback, and it reports back through
        // onPermissionsGranted.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (requestCode == importRequestCode) { // 存储卡读写权限已授予
            startActivityForResult(new Intent(self, ImptCalllogActivity.class), importRequestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A login result starts nothing; only import results change state.
        if (requestCode == loginRequestCode) {

        } else if (requestCode == importRequestCode) {
            // Any import screen returning RESULT_OK marks success. Other results leave the flag as
            // it was, so one earlier success is kept.
            if (resultCode == RESULT_OK) {
                importSucceeded = true;
            }
        }
    }

    /**
     * 往回退出页面
     */
    private void finishWithResult() {
        // With no successful import no result is set, so the caller sees the default
        // RESULT_CANCELED.
        if (importSucceeded) {
            setResult(RESULT_OK);
        }

        finish();
    }

    private void setupViews() {
        toolbarHelper.titleBar(R.id.toolbar).init();
        bindViews();
        setupListeners();

        int version = CustomApp.getInstance().getSdkVersion(); //SDK版本号
        // The ripple selector is applied only on SDK 21 and above.
        if (version >= 21) {
            wayList.setSelector(R.drawable.ripple_bg);
        }
    }

    private void bindViews() {
        backButton = (ImageButton) findViewById(R.id.ib_back);
        wayList = (ListView) findViewById(R.id.lv_ways);
    }

    private void setupListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithResult();
            }
        });

        wayList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions must follow the insertion order in buildWayItems: 0 local file, 1
                // cloud, 2 backup records.
                switch (position) {
                    case 0: //本地直接导入
                        startImportIfPermitted();
                        break;
                    case 1: //从云盘恢复
                        // Logged-out users go to login under loginRequestCode, which
                        // onActivityResult ignores.
                        if (!UserSession.getInstance().isLoggedIn()) { //尚未登录
                            Intent intent = new Intent(self, LoginActivity.class);
                            startActivityForResult(intent, loginRequestCode);
                        } else { //已经登录
                            Intent intent = new Intent(self, CloudCalllogActivity.class);
                            startActivityForResult(intent, importRequestCode);
                        }
                        break;
                    case 2:
                        Intent intent = new Intent(self, CalllogRecsListActivity.class);
                        startActivityForResult(intent, importRequestCode);
                        break;
                }
            }
        });
    }

    /**
     * 开启导入界面
     */
    private void startImportIfPermitted() {
        // Below API 23 no runtime check is made and the import screen opens directly.
        if (Build.VERSION.SDK_INT >= 23) { //6.0版本以上
            if (PermissionHelper.hasPermissions(self, PermissionUtil.STORAGE_PERMISSIONS)) {
                startActivityForResult(new Intent(self, ImptCalllogActivity.class), importRequestCode);
            } else {
                String tip = "该功能正常运行需要获取存储卡读写权限";
                // On grant, onPermissionsGranted opens the same screen with the same request code.
                PermissionHelper.requestPermissions(self, tip, importRequestCode, PermissionUtil.STORAGE_PERMISSIONS);
            }
        } else {
            startActivityForResult(new Intent(self, ImptCalllogActivity.class), importRequestCode);
        }
    }

    /**
     * 创建列表项数据
     */
    private void buildWayItems() {
        // Each new build of the list clears any earlier success.
        importSucceeded = false; //初始化为未导入成功

        wayItems = new ArrayList<ImportWay>();

        ImportWay item1 = new ImportWay();
        item1.setIconRes(R.drawable.file_csv);
        item1.setTitleRes(R.string.local_file);
        wayItems.add(item1);

        ImportWay item3 = new ImportWay();
        item3.setIconRes(R.drawable.cloud_download);
        item3.setTitleRes(R.string.cloud_calllog);
        wayItems.add(item3);

        ImportWay item4 = new ImportWay();
        item4.setIconRes(R.drawable.ic_history);
        item4.setTitleRes(R.string.local_bk_rec);
        wayItems.add(item4);

        // The adapter gets the same list instance, so the list order matches the click positions.
        wayAdapter = new ImportWayAdapter(self, wayItems);
        wayList.setAdapter(wayAdapter);
    }
}
