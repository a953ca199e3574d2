/*
 * Shows three SMS import sources (local file, cloud SMS and the local backup-record list) and
 * opens the matching screen for the tapped row. onCreate inflates the layout, binds the back
 * button and list through initUi, then builds the rows in initWays. The order of those rows must
 * match the positions handled in the item click listener. Every child screen is started with
 * importRequest, and a RESULT_OK from any of them sets resultOk. finishActivity passes that result
 * back to the caller whether the user leaves by the back button, the back key or a swipe.
 */
package com.ralretor.backup.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import app.adapter.ImportWayAdapter;
import permission.PermissionHelper;

import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.activity.cloud.login.LoginActivity;
import com.ralretor.backup.ui.activity.cloud.sms.CloudSmsActivity;
import com.ralretor.ui.activity.R;

import session.UserSession;

import item.ImportWay;

import java.util.ArrayList;
import java.util.List;

import app.util.PermissionUtil;

public class SmsImptWayListActivity extends BaseGestureActivity implements PermissionHelper.PermissionCallback {
    /**
     * Holds this activity, assigned in onCreate before any other setup. Listeners and the adapter
     * use it as their Context.
     */
    public SmsImptWayListActivity activity;
    public ImageButton backButton;
    public ListView listView;
    public ArrayList<ImportWay> ways;
    public ImportWayAdapter wayAdapter;
    /**
     * Request code for the login screen; onActivityResult ignores its result, so after logging in
     * the next tap on the cloud row rechecks the session itself.
     */
    public final int loginRequest = 10001;
    public final int importRequest = 10002;
    /**
     * Becomes true only when a child started with importRequest returns RESULT_OK, and is reset in
     * initWays.
     */
    public boolean resultOk = false;

    /**
     * Reports RESULT_OK only when some import succeeded; otherwise the caller gets the activity's
     * default canceled result.
     */
    private void finishActivity() {
        if (resultOk) {
            this.setResult(Activity.RESULT_OK);
        }
        this.finish();
    }

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.ib_back);
        listView = (ListView) findViewById(R.id.lv_ways);
    }

    /**
     * Runtime permissions only exist from API 23, so older devices open the importer directly. On
     * 23+ a missing permission is requested with importRequest as the request code, which
     * onPermissionsGranted uses to open the importer once the user grants it.
     */
    private void openImportPage() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (PermissionHelper.hasPermissions(activity, PermissionUtil.STORAGE_PERMISSIONS)) {
                Intent intent = new Intent(activity, ImptSmsActivity.class);
                startActivityForResult(intent, importRequest);
            } else {
                String tip = "该功能正常运行需要获取存储卡读写权限";
                PermissionHelper.requestWithMessage(activity, tip, importRequest, PermissionUtil.STORAGE_PERMISSIONS);
            }
        } else {
            Intent intent = new Intent(activity, ImptSmsActivity.class);
            startActivityForResult(intent, importRequest);
        }
    }

    /**
     * The add order fixes the list positions 0, 1 and 2 that onItemClick switches on, so
     * reordering rows here means changing that switch too.
     */
    private void initWays() {
        resultOk = false;
        ways = new ArrayList<ImportWay>();

        ImportWay csvWay = new ImportWay();
        csvWay.setIcon(R.drawable.file_csv);
        csvWay.setTitle(R.string.local_file);
        ways.add(csvWay);

        ImportWay cloudWay = new ImportWay();
        cloudWay.setIcon(R.drawable.cloud_download);
        cloudWay.setTitle(R.string.cloud_sms);
        ways.add(cloudWay);

        ImportWay historyWay = new ImportWay();
        historyWay.setIcon(R.drawable.ic_history);
        historyWay.setTitle(R.string.local_bk_rec);
        ways.add(historyWay);

        wayAdapter = new ImportWayAdapter(activity, ways);
        listView.setAdapter(wayAdapter);
    }

    private void initUi() {
        toolbarHelper.titleBar(R.id.toolbar).init();
        initViews();
        bindListeners();

        CustomApp app = CustomApp.getInstance();
        int osVersion = app.getSdkVersion();
        // The ripple selector is applied only on API 21 and above, using the SDK level stored in
        // CustomApp by SplashActivity.initAppInfo.
        if (osVersion >= 21) {
            listView.setSelector(R.drawable.ripple_bg);
        }
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the local file importer, 1 is cloud SMS and 2 is the backup-record
                // list; any other position does nothing.
                switch (position) {
                    case 0:
                        openImportPage();
                        break;
                    case 1:
                        // The cloud screen needs a logged-in session; without one the login screen
                        // opens instead, under loginRequest.
                        boolean logged = UserSession.getInstance().isLoggedIn();
                        if (logged) {
                            Intent intent1 = new Intent(activity, CloudSmsActivity.class);
                            startActivityForResult(intent1, importRequest);
                        } else {
                            Intent intent2 = new Intent(activity, LoginActivity.class);
                            startActivityForResult(intent2, loginRequest);
                        }
                        break;
                    case 2:
                        Intent intent3 = new Intent(activity, SmsRecsListActivity.class);
                        startActivityForResult(intent3, importRequest);
                        break;
                }
            }
        });
    }

    @Override
    public void onSwipeBack() {
        finishActivity();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Swallows only repeated MENU events from a held key; a single press and every other key
        // pass through unchanged.
        if (event.getRepeatCount() > 0) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to PermissionHelper, which calls back into onPermissionsGranted on this
        // activity.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // importRequest marks the storage request made by openImportPage, so only that grant opens
        // the importer.
        if (requestCode == importRequest) { // 存储卡读写权限已授予
            startActivityForResult(new Intent(activity, ImptSmsActivity.class), importRequest);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case loginRequest:
                break;
            case importRequest:
                if (resultCode == RESULT_OK) {
                    resultOk = true;
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_impt_sms_way);
        activity = this;
        // activity must already be set and initUi must run first, because initWays builds the
        // adapter with activity and attaches it to the listView bound in initViews.
        initUi();
        initWays();
    }
}
