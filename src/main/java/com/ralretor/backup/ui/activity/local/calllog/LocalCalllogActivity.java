/*
 * Loads the device call log on a worker thread, shows it as a selectable list, and exports the
 * selected records to an Excel, TXT or CSV file or hands them to a cloud upload screen. onCreate
 * checks the call-log permission and then calls initData, which starts loadCalllogs; the loader
 * stores raw records in calllogs and posts to mHandler, which builds list with every record
 * selected and binds the adapter. The export button counts selected rows and calls showExportMenu,
 * which stores that count in calllogsCount. A file choice goes through checkStorageAndExport and
 * dispatchExport to a start*Export method. That method sets fileName and mFileDir, opens the
 * progress notification, and runs an export* method on a new thread that posts progress and finish
 * messages to mHandler1. mSelectedCount, the btn_sel text and the select flags in list are kept in
 * step by the selection handlers.
 */
package com.ralretor.backup.ui.activity.local.calllog;

import callback.HttpCallback;

import app.backup.CallLogResult;

import app.adapter.CalllogAdapter;
import app.cache.AppCachePrefs;
import app.contact.CallLogManager;
import app.dialog.ActionSheet;
import app.dialog.ExportTask;
import app.dialog.LoadingDialog;
import app.dialog.TipDialog;
import app.parse.HttpHelper;
import app.parse.RequestBuilder2;
import app.parse.ResponseParser;
import app.util.DateFormatter;
import app.util.FileUtil;
import app.util.PermissionUtil;
import app.util.ScreenUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import permission.PermissionHelper;

import com.csvreader.CsvWriter;
import com.ralretor.CustomApp;
import com.ralretor.backup.model.bean.po.Calllog;
import com.ralretor.backup.model.bean.vo.CallRec;
import com.ralretor.backup.ui.activity.CalllogImptWayListActivity;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.activity.cloud.calllog.ExptToCloudCalllogActivity;
import com.ralretor.backup.ui.activity.cloud.login.LoginActivity;
import com.ralretor.ui.activity.R;

import db.ExportUploader;

import entity.CallLogEntry;

import session.UserSession;

import snackbar.SnackbarHelper;

import androidx.annotation.NonNull;

import menu.MenuItem2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import toast.ToastUtil;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import pub.devrel.easypermissions.AppSettingsDialog;

/**
 * Implementing PermissionHelper.PermissionCallback lets onRequestPermissionsResult hand grant,
 * deny and cancel results back to onPermissionsGranted, onPermissionsDenied and onPermissionCancel
 * below.
 */
public class LocalCalllogActivity extends BaseGestureActivity implements PermissionHelper.PermissionCallback {
    // 返回按钮
    public ImageButton ib_back;
    // 导出按钮
    public Button btn_export_calllog;
    // 列表
    public ListView lv_calllog_bak;
    // 提示
    public LinearLayout ll_tip;
    // 知道了
    public ImageButton ib_i_know;
    // 选择面板
    public RelativeLayout rl_sel;
    // 关闭按钮
    public ImageButton ib_close;
    // 标题
    public TextView tv_sel_title;
    // 全选按钮
    public Button btn_sel;
    // 空图标
    public ImageView iv_empty;
    // 空文字
    public TextView tv_empty;
    // 批量
    public Button btn_batch;
    // 从文件导入
    public Button btn_impt;

    // 通话记录bean集合
    public ArrayList<CallRec> list;
    // 通话记录适配器
    public CalllogAdapter adapter;
    // 存储卡操作工具类
    public FileUtil storageHelper;
    // 当前Activity
    public Activity mContext;
    // 用户选中的个数
    public int mSelectedCount = 0;
    /** 登录请求码 */
    public final int REQ_LOGIN_EXPORT = 10001;
    /** 跳转云备份上传界面请求码 */
    public final int REQ_EXPORT_TO_CLOUD = 10002;
    /** 从设置界面返回 */
    public final int REQ_FROM_SETTING = 10003;
    /** 通话记录导入 */
    public final int REQ_CALLLOG_IMPT = 10004;
    /** 导出进度消息 */
    public final int MSG_EXPORT_PROGRESS = 10001;
    /** 导出完成消息 */
    public final int MSG_EXPORT_FINISH = 10002;
    /** 通话记录加载完成消息 */
    public final int MSG_LOAD_FINISH = 1001;
    // 导出文件名
    public String fileName;
    // 存放目录
    public String mFileDir;
    // 通话记录原始bean集合
    public ArrayList<Calllog> calllogs;
    // 要导出的通话记录条数
    public int calllogsCount;
    // 等待存储卡权限的导出方式
    public int pendingExportWay;
    /**
     * Receives the response of the request sent by checkCloudService. onSuccess parses it into a
     * CallLogResult and branches on its code: 0 goes on to uploadToCloud with the returned sk, and
     * 116 and 117 show a tip dialog.
     */
    public HttpCallback callback = new HttpCallback() {

        @Override
        public void onSuccess(String responseInfo) {
            // 界面已关闭则不处理
            if (isFinishing()) {
                return;
            }

            // A null response shows nothing; the loading dialog is still handled separately in
            // onFinish.
            if (responseInfo == null) {
                return;
            }
            // 将JSON转换成bean对象
            CallLogResult callLogResult = ResponseParser.parseCallLogResult(responseInfo);
            // 获取服务返回的状态码
            int resCode = callLogResult.getCode();
            // Codes other than 0, 116 and 117 fall through the switch without any message to the
            // user.
            switch (resCode) {
            case 0:// 正确返回数据
                // 获取sk
                String sk = callLogResult.getSk();
                callLogResult.getData();
                // 再次获取状态码
                int callCount = callLogResult.getCode();
                // 获取服务器返回的提示信息
                String resMsg = callLogResult.getMsg();
                // 判断服务器返回的是否是成功消息
                if (callCount == 0) {
                    // 跳转上传界面，执行上传备份
                    uploadToCloud(sk);
                } else {
                    // 提示用户服务器返回的错误原因
                    ToastUtil.show(mContext, resMsg);
                }
                break;
            case 116:// 用户尚未购买云服务
                // 提示对话框
                TipDialog.with(mContext).show("用户尚未购买私有云服务，现在去购买？");
                break;
            case 117:// 登录过期，请重新登录
                // 提示对话框
                TipDialog.with(mContext)
                        .show(getResources().getString(R.string.out_time_tip));
                break;
            }
        }

        /**
         * 请求失败回调方法
         */
        @Override
        public void onFailure(String errMsg) {
            // 界面已关闭则不处理
            if (isFinishing()) {
                return;
            }
            ToastUtil.show(mContext, errMsg);
        }

        @Override
        public void onFinish() {
            // 界面已关闭则不处理
            if (isFinishing()) {
                return;
            }

            // Closes the loading dialog that checkCloudService opened, whether the request
            // succeeded or failed.
            LoadingDialog.getInstance().dismiss();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initLayout, because bindViews looks up every view by id in
        // it.
        setContentView(R.layout.activity_local_calllog);
        mContext = this;
        // initLayout runs before any data load, because initData and the loader's handler write to
        // the views it binds.
        initLayout();
        // 6.0以上检查运行时权限
        if (Build.VERSION.SDK_INT >= 23) {
            if (PermissionHelper.hasPermissions(this, PermissionUtil.CALL_LOG_PERMISSIONS)) {
                // App已经获取到通话记录权限
                initData();
            } else {
                // 请求通话记录权限
                requestCallLogPermission();
            }
        } else {
            // Android低版本直接获取数据
            initData();
        }
    }

    /**
     * 请求通话记录权限
     */
    private void requestCallLogPermission() {
        // The grant arrives in onPermissionsGranted, which recognises it by the permission name
        // rather than by this request code 10006.
        PermissionHelper.requestPermissions(this, "该功能正常运行需要获取手机通话记录读写权限", 10006,
                PermissionUtil.CALL_LOG_PERMISSIONS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A return from LoginActivity does nothing here, so after logging in the user must choose
        // the cloud export again.
        switch (requestCode) {
        // 登录请求码
        case REQ_LOGIN_EXPORT:
            break;
        // 导出成功跳转云备份
        case REQ_EXPORT_TO_CLOUD:
            // ExptToCloudCalllogActivity returns RESULT_OK after a finished upload, and the
            // message is anchored to ib_back.
            if (resultCode == RESULT_OK) {
                String msg = getResources().getString(R.string.asynced_to_cloud_server);
                SnackbarHelper.show(mContext, ib_back, msg);
            }
            break;
        // 从设置界面返回
        case REQ_FROM_SETTING:
            // This code comes back from the settings dialog opened in onPermissionsDenied. Without
            // the call-log permission the screen has nothing to show, so it closes.
            if (PermissionUtil.hasCallLogPermission(this)) {
                initData();
            } else {
                finish();
            }
            break;
        // 通话记录从文件导入
        case REQ_CALLLOG_IMPT:
            // A successful import from a file changes the device call log, so the list is queried
            // again.
            if (resultCode == RESULT_OK) {
                // 重新加载通话记录
                reloadCalllogs();
            }
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        // Back is routed through handleBack, so the first press closes an open selection panel
        // instead of leaving the screen.
        case KeyEvent.KEYCODE_BACK:
            // 返回按钮
            handleBack();
            return true;
        default:
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 忽略重复的MENU键事件
        if (event.getRepeatCount() > 0) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {// 忽略MENU键事件
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 参数同时传入当前activity
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionCancel() {
        // 处理返回
        handleBack();
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // The storage request from checkStorageAndExport uses code 10002. When that permission is
        // granted, the export choice saved in pendingExportWay is resumed.
        if (perms != null) {
            // 有通话记录权限
            if (perms.contains("android.permission.READ_CALL_LOG")) {
                initData();
            } else if (requestCode == 10002) {
                // 存储卡权限已授予（请求码见checkStorageAndExport）
                dispatchExport(pendingExportWay);
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Any denial, for the call log or for storage, opens this dialog. Its result returns
        // through onActivityResult with REQ_FROM_SETTING, and that branch checks only the call-log
        // permission.
        new AppSettingsDialog.Builder(this).setTitle("权限已经被您拒绝").setRationale("如果不打开权限则无法使用该功能,点击确定去打开权限")
                .setRequestCode(REQ_FROM_SETTING).build().show();
    }

    /**
     * 处理返回按钮事件
     */
    @Override
    public void onSwipeBack() {
        handleBack();
    }

    private void handleBack() {
        // Back works in two steps: an open selection panel is closed first, and only a second back
        // leaves the activity.
        if (rl_sel.getVisibility() == View.VISIBLE) {
            hideSelectPanel();
        } else {
            // 移除导出进度Handler所有消息
            mHandler1.removeCallbacksAndMessages(null);
            // 退出Activity
            finish();
        }
    }

    /**
     * 获取数据
     */
    private void initData() {
        // 初始化存储卡操作工具类
        storageHelper = new FileUtil();
        // 初始化导出按钮状态为不可用
        btn_export_calllog.setEnabled(false);
        // 加载通话记录
        loadCalllogs();
    }

    /**
     * 初始化UI界面
     */
    private void initLayout() {
        // 初始化标题栏
        toolbarHelper.titleBar(R.id.toolbar).init();
        // 绑定控件
        bindViews();
        // 绑定事件
        setListeners();
        // 隐藏选择面板
        rl_sel.setVisibility(View.GONE);
        // 版本大于等于21时，设置点击控件时的水波纹效果
        if (CustomApp.getInstance().getSdkVersion() >= 21) {
            // 设置通话记录列表的点击效果
            lv_calllog_bak.setSelector(R.drawable.ripple_bg_white);
            // 设置导出按钮的水波纹效果
            btn_export_calllog.setBackgroundResource(R.drawable.ripple_bg);
        }
        // 隐藏空布局
        hideEmptyView();
        // 初始化批量按钮状态为不可用
        btn_batch.setEnabled(false);
    }

    /**
     * 绑定控件
     */
    private void bindViews() {
        // 返回按钮
        ib_back = (ImageButton) findViewById(R.id.ib_back);
        // 导出按钮
        btn_export_calllog = (Button) findViewById(R.id.btn_export_calllog);
        // 列表
        lv_calllog_bak = (ListView) findViewById(R.id.lv_calllog_bak);
        // 提示
        ll_tip = (LinearLayout) findViewById(R.id.ll_tip);
        // 我知道了
        ib_i_know = (ImageButton) findViewById(R.id.ib_i_know);
        // 选择面板
        rl_sel = (RelativeLayout) findViewById(R.id.rl_sel);
        // 关闭按钮
        ib_close = (ImageButton) findViewById(R.id.ib_close);
        // 标题
        tv_sel_title = (TextView) findViewById(R.id.tv_sel_title);
        // 全选按钮
        btn_sel = (Button) findViewById(R.id.btn_sel);
        // 空图标
        iv_empty = (ImageView) findViewById(R.id.iv_empty);
        // 空文字
        tv_empty = (TextView) findViewById(R.id.tv_empty);
        // 批量
        btn_batch = (Button) findViewById(R.id.btn_batch);
        // 从文件导入
        btn_impt = (Button) findViewById(R.id.btn_impt);
    }

    /**
     * 设置监听器
     */
    private void setListeners() {
        // 返回按钮
        ib_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 选择面板处于显示状态，则隐藏选择面板
                handleBack();
            }
        });

        // 导出按钮
        btn_export_calllog.setOnClickListener(new View.OnClickListener() {
            // The selection is counted again from the select flags rather than read from
            // mSelectedCount. For example, with five records and two ticked, selCount is 2, and
            // showExportMenu uses it for the menu title and calllogsCount.
            @Override
            public void onClick(View view) {
                // 判断通话记录是否存在
                if (list != null && !(list.size() == 0)) {
                    // 统计选中的通话记录个数
                    int selCount = 0;
                    // Always true at this point because of the outer check.
                    if (list != null) {
                        for (CallRec selectedBean : list) {
                            if (selectedBean.isSelect()) {
                                selCount++;
                            }
                        }
                    }
                    // 判断当前是否有选中通话记录
                    if (selCount == 0) {
                        // Reached when the selection panel is open and every box is cleared.
                        ToastUtil.show(LocalCalllogActivity.this, R.string.none_calllog_selected);
                    } else {
                        // 弹出导出方式菜单
                        showExportMenu(selCount);
                    }
                } else {
                    // Reached when list was never built, because the first load found no records,
                    // or when a reload cleared it.
                    ToastUtil.show(LocalCalllogActivity.this, R.string.call_record_not_exist);
                }
            }
        });

        // 通话记录列表
        lv_calllog_bak.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            // Dismissing the tip here also stores the preference, so the tip stays hidden on later
            // loads.
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // 设置不再显示提示界面
                AppCachePrefs.setShowExptCalllogTip(false);
                ll_tip.setVisibility(View.GONE);
                // 判断选择面板的显示状态
                if (rl_sel.getVisibility() == View.VISIBLE) {
                    // A long press while the panel is open closes it, and hideSelectPanel marks
                    // every record selected again.
                    hideSelectPanel();
                } else {
                    // 先设置全部选中状态为假，再将该item设为选中
                    for (CallRec callLogBean : list) {
                        callLogBean.setSelect(false);
                        callLogBean.setShowChk(true);
                    }
                    // The position indexes list directly, because the adapter was built from this
                    // same list. The pressed row becomes the only selected one, which is why the
                    // count is set to 1.
                    list.get(position).setSelect(true);
                    adapter.notifyDataSetChanged();
                    btn_sel.setText("全选");
                    // 设置选中通话记录个数为1
                    mSelectedCount = 1;
                    // 显示选择面板
                    showSelectPanel();

                }
                return true;
            }
        });

        lv_calllog_bak.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Outside selection mode every record stays selected, so a tap only toggles a row
            // while the panel is visible.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 显示选择面板时点击每一项时切换选中状态
                if (rl_sel.getVisibility() == View.VISIBLE) {
                    // 切换选中状态
                    toggleSelect(position);
                }
            }
        });

        // 全选按钮
        btn_sel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 全选和清空全选
                if (list != null && adapter != null) {
                    // The button text serves as the state: "全选" selects everything and "取消" clears
                    // everything. toggleSelect also switches the text when the count reaches the
                    // list size.
                    if (btn_sel.getText().toString().equals("全选")) {
                        for (CallRec callLogBean : list)
                            callLogBean.setSelect(true);
                        // The count is set to the list size directly, so it matches the flags
                        // without a loop.
                        mSelectedCount = list.size();
                        btn_sel.setText("取消");
                    } else if (btn_sel.getText().toString().equals("取消")) {
                        for (CallRec callLogBean : list)
                            callLogBean.setSelect(false);
                        mSelectedCount = 0;
                        btn_sel.setText("全选");
                    }
                    // The rows and the count in the title are refreshed after either branch.
                    adapter.notifyDataSetChanged();
                    updateSelectedCount();
                }
            }
        });

        // 我知道了
        ib_i_know.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 设置不再显示提示界面
                AppCachePrefs.setShowExptCalllogTip(false);
                // Same effect as the long press: the preference is saved so the tip does not come
                // back.
                ll_tip.setVisibility(View.GONE);
            }
        });

        // 关闭按钮
        ib_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 隐藏选择面板
                rl_sel.setVisibility(View.GONE);
                // 重置列表
                resetList();
            }
        });

        // 批量
        btn_batch.setOnClickListener(new View.OnClickListener() {
            // list is non-null here, because btn_batch is enabled only in mHandler after list has
            // been built.
            @Override
            public void onClick(View v) {
                // 设置选中状态为假并显示复选框
                for (CallRec callLogBean : list) {
                    callLogBean.setSelect(false);
                    callLogBean.setShowChk(true);
                }
                // Unlike a long press, batch mode starts with nothing selected and a count of 0.
                adapter.notifyDataSetChanged();
                btn_sel.setText("全选");
                // 设置选中通话记录个数为0
                mSelectedCount = 0;
                // 显示选择面板
                showSelectPanel();
            }
        });

        // 从文件导入
        btn_impt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_OK from the import screen triggers reloadCalllogs in onActivityResult.
                Intent intent = new Intent(mContext,
                        CalllogImptWayListActivity.class);
                startActivityForResult(intent, REQ_CALLLOG_IMPT);
            }
        });
    }

    /**
     * 检查存储卡权限后导出
     */
    private void checkStorageAndExport(int exportWay) {
        // 检查存储卡权限
        if (Build.VERSION.SDK_INT >= 23) {
            // 检查存储卡权限
            if (PermissionHelper.hasPermissions(mContext, PermissionUtil.STORAGE_PERMISSIONS)) {
                // 已经获取到权限
                dispatchExport(exportWay);
            } else {
                // 申请权限，授权后继续导出
                pendingExportWay = exportWay;
                // The permission result arrives later in onPermissionsGranted, so the chosen
                // format is kept in pendingExportWay and resumed there through request code 10002.
                PermissionHelper.requestPermissions(mContext, "该功能正常运行需要获取存储卡读写权限", 10002,
                        PermissionUtil.STORAGE_PERMISSIONS);
            }
        } else {
            // 低于Android 6.0
            dispatchExport(exportWay);
        }
    }

    /**
     * 检查云服务
     */
    private void checkCloudService() {
        // The dialog opened here is closed in callback.onFinish.
        LoadingDialog.getInstance().showWithMessage(mContext, getResources().getString(R.string.connecting), true);
        // 发送http请求的工具类
        HttpHelper.postJson(this, api.ApiUrls.baseUrl + "/backup_v2/10078.do",
                RequestBuilder2.buildSkRequest(), callback);
    }

    /**
     * 处理导出
     */
    private void dispatchExport(int exportWay) {
        // 判断导出方式
        switch (exportWay) {
        // 0, 1 and 2 match the order of the first three ActionSheet items. The cloud item, 3, is
        // handled in showExportMenu, and any other value does nothing.
        case 0:
            // 导出Excel文件
            startExcelExport();
            break;
        case 1:
            // 导出TXT文件
            startTxtExport();
            break;
        case 2:
            // 导出CSV文件
            startCsvExport();
            break;
        }
    }

    /**
     * 加载本地通话记录
     */
    private void loadCalllogs() {
        // The call-log query runs off the main thread. Its result goes into the calllogs field,
        // and the UI is built later in mHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                calllogs = CallLogManager.withActivity(LocalCalllogActivity.this).getCallLogs();
                // 通知Handler更新界面
                mHandler.sendEmptyMessage(1001);
            }
        }).start();
    }

    // 申明一个mHandler用于更新操作
    public Handler mHandler = new Handler(new Handler.Callback() {

        // Runs on the main thread, because this Handler is created during activity construction.
        // It turns the raw records into CallRec items that start selected with their checkboxes
        // hidden, so an export with no changes covers every record.
        @Override
        public boolean handleMessage(Message msg) {
            // 判断通话记录是否为0
            if (calllogs == null || calllogs != null && calllogs.size() == 0) {
                // 通话记录为0，显示提示界面代表空界面
                showEmptyView();
            } else {
                // Each load builds a new list and a new adapter instead of refilling the old ones.
                list = new ArrayList<CallRec>();
                // 将获取到的通话记录转换为自定义bean
                for (Calllog calllogBean : calllogs) {
                    // 创建一个自定义通话记录bean
                    CallRec callLogBean = new CallRec();
                    // 设置选中
                    callLogBean.setSelect(true);
                    // 设置不显示复选框
                    callLogBean.setShowChk(false);
                    // 复制通话记录的各项信息
                    callLogBean.setDate(calllogBean.getDate());
                    callLogBean.setName(calllogBean.getName());
                    callLogBean.setType(calllogBean.getType());
                    callLogBean.setDuration(calllogBean.getDuration());
                    // Only date, name, type, duration and number are copied, and these are the
                    // only fields the exporters read.
                    callLogBean.setPhoneNumber(calllogBean.getPhoneNumber());
                    // 将该bean添加到上面定义的bean集合中
                    list.add(callLogBean);
                }
                // 初始化适配器
                adapter = new CalllogAdapter(LocalCalllogActivity.this, list);
                // 设置初始选中个数
                mSelectedCount = list.size();
                // 将适配器设置到列表上
                lv_calllog_bak.setAdapter(adapter);
                // 设置导出按钮可用状态为真
                btn_export_calllog.setEnabled(true);
                // 判断是否显示提示界面
                if (list.size() > 0) {
                    // 只有通话记录存在才显示提示
                    if (AppCachePrefs.isShowExptCalllogTip()) { // 显示设置是否开启
                        // 通话记录大于0并且应该显示才显示提示界面
                        ll_tip.setVisibility(View.VISIBLE);
                    } else {
                        ll_tip.setVisibility(View.GONE);
                    }
                    // 设置批量按钮的状态可用
                    btn_batch.setEnabled(true);
                }
            }
            // Returning false also lets the Handler's own handleMessage run.
            return false;
        }
    });

    /**
     * 处理导出到存储卡
     */
    private void startCsvExport() {
        // 获取当前时间戳
        final String timestamp = DateFormatter.getTimestamp();
        // 设置导出文件名称
        fileName = getResources().getString(R.string.call_record) + timestamp + ".csv";
        // 设置导出文件路径
        mFileDir = storageHelper.getRootPath() + "通讯备份" + File.separator + "通话记录";
        // 显示通知栏
        startExportNotification();
        // 线程去导出
        new Thread(new Runnable() {
            // timestamp is final so that this thread can use the same value that went into
            // fileName, and that value is passed on to ExportUploader.
            @Override
            public void run() {
                // 导出CSV
                exportCsv(timestamp);
            }
        }).start();
    }

    /**
     * 导出CSV
     */
    private void exportCsv(String timestamp) {
        // 创建文件
        storageHelper.getOrCreateFile(mFileDir, fileName);
        // 创建CSV写对象
        CsvWriter csvWriter = new CsvWriter(mFileDir + File.separator + fileName, ',', Charset.forName("UTF-8"));
        // Both the selected-record loop and the ExportUploader call are inside this try, so an
        // exception skips the upload record but not the finish message.
        try {
            // index counts only the records written. The file is closed when it equals
            // calllogsCount, which showExportMenu set from the same selection count; for example,
            // with 3 selected, the writer closes after the third record.
            int index = 0;
            // No header row is written. Each line holds name, number, the raw date string,
            // duration and the type code, in that order.
            for (CallRec calllogs : list) {
                // 过滤出选中的Calllog
                if (calllogs.isSelect()) {
                    // Calllog联系人
                    String callName = calllogs.getName();
                    // Calllog电话号码
                    String callNumber = calllogs.getPhoneNumber();
                    // Calllog日期
                    String callDate = calllogs.getDate();
                    // Calllog时长
                    String callTime = calllogs.getDuration();
                    // Calllog类型
                    String callType = calllogs.getType();
                    // 构造一行电话记录
                    String[] callInfo = { callName, callNumber, callDate, callTime, callType };
                    // A failure on one record is caught here, so the loop continues with the next
                    // record.
                    try {
                        csvWriter.writeRecord(callInfo);
                        // 通知Handler更新进度
                        Message message = mHandler1.obtainMessage();
                        index++;
                        message.arg1 = index;
                        // The notification shows the number when the name is null or empty.
                        if (callName == null || callName.length() <= 0) {
                            message.obj = callNumber;
                        } else {
                            message.obj = callName;
                        }
                        message.what = 10001;
                        mHandler1.sendMessage(message);
                        // 写完最后一条后关闭文件
                        if (index == calllogsCount) {
                            csvWriter.flush();
                            csvWriter.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The export is recorded with the same timestamp and the full file path that the
            // notification shows.
            new ExportUploader(this).add(new CallLogEntry(2, timestamp, mFileDir + File.separator + fileName));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The finish message is sent even after an exception, so the notification is always
        // finished and the toast always appears.
        Message complete = mHandler1.obtainMessage();
        complete.what = 10002;
        mHandler1.sendMessage(complete);
    }

    /**
     * 处理导出到存储卡
     */
    private void startTxtExport() {
        // 获取当前时间戳
        final String timestamp = DateFormatter.getTimestamp();
        // 设置导出文件名称
        fileName = getResources().getString(R.string.call_record) + timestamp + ".txt";
        // 设置导出文件路径
        mFileDir = storageHelper.getRootPath() + "通讯备份" + File.separator + "通话记录";
        // 显示通知栏
        startExportNotification();
        // 线程去导出
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 导出TXT
                exportTxt(timestamp);
            }
        }).start();
    }

    /**
     * 导出TXT文件
     *
     * @param timestamp 时间戳
     */
    private void exportTxt(String timestamp) {
        // 创建文件
        File file = storageHelper.getOrCreateFile(mFileDir, fileName);
        // An IOException anywhere in the writing skips the closes and the ExportUploader call, but
        // not the finish message below.
        try {
            // 创建FileWriter对象，用来创建文件
            FileWriter fileWriter = new FileWriter(file);
            // 可以将数据写到缓冲区，提高效率
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);

            // 构造一个时间格式化对象
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // Counts records written, for the progress number in the notification.
            int index = 0;

            // 筛选出选中的通话记录
            ArrayList<CallRec> temps = new ArrayList<CallRec>();
            // The selected records are copied out first, so the writing loop does not need to
            // check the flag.
            for(CallRec rec:list){
            	if (rec.isSelect()){
            		temps.add(rec);
            	}
            }

            // Each record becomes four lines and a dashed separator. The date must be a decimal
            // millisecond string, and it is formatted as yyyy-MM-dd HH:mm:ss in the default time
            // zone.
            for(int i=0,len=temps.size();i < len;i++) {
                CallRec calllogs = temps.get(i);
                    // Calllog联系人
                    String callName = calllogs.getName();
                    // Calllog电话号码
                    String callNumber = calllogs.getPhoneNumber();
                    // Calllog类型
                    String callType = calllogs.getType();
                    // Calllog日期
                    String callDate = calllogs.getDate();
                    // Calllog时长
                    String callTime = calllogs.getDuration();
                    // 将毫秒值格式化为日期
                    String flightNumStr = "时间：" + formatter.format(new Date(Long.parseLong(callDate)));
                    // 判断通话类型
                    String actionType;
                    // Type codes "1", "2" and "3" become incoming, outgoing and missed, matching
                    // the CallLog.Calls constants used in exportExcel; any other code is written
                    // as unknown.
                    if (callType.equals("1")) {
                        // 来电
                        actionType = "拨入";
                    } else if (callType.equals("2")) {
                        // 拨出
                        actionType = "拨出";
                    } else if (callType.equals("3")) {
                        // 未接来电
                        actionType = "未接";
                    } else {
                        actionType = "未知";
                    }
                    // 号码为空时只写名称
                    if (calllogs.getPhoneNumber().length() == 0) {
                        bufferedWriter.write("联系人：" + callName);
                        bufferedWriter.newLine();
                        bufferedWriter.write(flightNumStr);
                        bufferedWriter.newLine();
                        bufferedWriter.write(callTime + "秒");
                        bufferedWriter.newLine();
                        bufferedWriter.write("类型：" + actionType);
                    } else {
                        if (callName != null) {
                            // Spaces are removed before the empty check. For example, the name "A
                            // B" with number 123 is written as "AB(123)", while a name of only
                            // spaces gives just 123.
                            String name = callName.replace(" ", "");
                            if (name.length() == 0) {
                                bufferedWriter.write(callNumber + "");
                            } else {
                                bufferedWriter.write(name + "(" + callNumber + ")");
                            }
                        } else {
                            bufferedWriter.write(callNumber + "");
                        }
                        bufferedWriter.newLine();
                        bufferedWriter.write(flightNumStr);
                        bufferedWriter.newLine();
                        bufferedWriter.write(callTime + "秒");
                        bufferedWriter.newLine();
                        bufferedWriter.write("类型：" + actionType);
                    }
                    // The separator after each record keeps the blocks apart in the plain text
                    // file.
                    bufferedWriter.newLine();
                    bufferedWriter.write("----------------------------------------------");
                    bufferedWriter.newLine();
                    // 通知Handler更新进度
                    Message message = mHandler1.obtainMessage();
                    index++;
                    message.arg1 = index;
                    // The name is sent as is; mHandler1 turns a null name into an empty label.
                    message.obj = calllogs.getName();// 通知栏显示的名称
                    message.what = 10001;
                    mHandler1.sendMessage(message);
            }
            // Flushing and closing happen only after the loop completes, so a partly written file
            // is not closed on the error path.
            bufferedWriter.flush();
            fileWriter.flush();
            bufferedWriter.close();
            fileWriter.close();
            // Registered only after the file was closed without an exception.
            new ExportUploader(this).add(new CallLogEntry(2, timestamp, mFileDir + File.separator + fileName));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Always sent, so the notification and toast end the export even after a write error.
        Message complete = mHandler1.obtainMessage();
        complete.what = 10002;
        mHandler1.sendMessage(complete);
    }

    /**
     * 处理导出到存储卡
     */
    private void startExcelExport() {
        // 获取当前时间戳
        final String timestamp = DateFormatter.getTimestamp();
        // 设置导出文件名称
        fileName = getResources().getString(R.string.call_record) + timestamp + ".xls";
        // 设置导出文件路径
        mFileDir = storageHelper.getRootPath() + "通讯备份" + File.separator + "通话记录";
        // 显示通知栏
        startExportNotification();
        // 线程去导出
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 导出Excel
                exportExcel(timestamp);
            }
        }).start();
    }

    /**
     * 导出Excel
     *
     * @param timestamp 时间戳
     */
    private void exportExcel(String timestamp) {
        // The file is created before the workbook, and jxl writes into it only when write is
        // called below.
        File file = storageHelper.getOrCreateFile(mFileDir, fileName);
        // IOException and WriteException are caught separately. Either one skips the write, the
        // close and the ExportUploader call, but not the finish message.
        try {
            // 创建Excel文件
            WritableWorkbook wwb = Workbook.createWorkbook(file);
            // 创建可写的工作表
            WritableSheet ws = wwb.createSheet(getResources().getString(R.string.call_bak), 0);
            // 创建Label对象
            Label firstName = new Label(0, 0, "联系人");
            // Row 0 is the header: contact, call time, duration and type, in columns 0 to 3.
            Label lastName = new Label(1, 0, "通话时间");
            Label email = new Label(2, 0, "通话时长");
            Label action = new Label(3, 0, "类型");
            // 添加对象到可写的工作表
            ws.addCell(firstName);
            ws.addCell(lastName);
            ws.addCell(email);
            ws.addCell(action);

            // Counts written rows, for the notification progress.
            int index = 0;

            // 构造一个时间格式化对象
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // 筛选出选中的通话记录
            ArrayList<CallRec> temps = new ArrayList<CallRec>();
            // Collects the selected records, so the isSelect check inside the next loop always
            // passes.
            for(CallRec rec:list){
            	if (rec.isSelect()){
            		temps.add(rec);
            	}
            }

            // Data rows start under the header: record j goes to sheet row j+1, so three selected
            // records fill rows 1 to 3.
            for(int j=0,len=temps.size();j < len;j++) {
            	int i = j;
                CallRec calllogs = temps.get(j);
                // 过滤出选中的Calllog
                if (calllogs.isSelect()) {
                    // Calllog联系人
                    String callName = calllogs.getName();
                    // A missing or empty name falls back to the number, and that value is used
                    // both in the cell and in the progress label.
                    if (callName == null) { // 没有名称时显示电话号码
                        callName = calllogs.getPhoneNumber();
                    } else if (callName.length() == 0) {
                        callName = calllogs.getPhoneNumber();
                    }
                    // Calllog日期
                    String callDate = calllogs.getDate();
                    // 将毫秒值格式化为日期
                    String flightNumStr = "" + formatter.format(new Date(Long.parseLong(callDate)));
                    // Calllog时长
                    String callTime = calllogs.getDuration() + "";
                    // 获取通话类型并格式化
                    int actionType = Integer.parseInt(calllogs.getType());
                    // 判断通话类型
                    String flightClassStr = "";
                    // The type string must parse as an int. Types other than incoming, outgoing
                    // and missed leave the type cell empty.
                    switch (actionType) {
                    // 来电
                    case CallLog.Calls.INCOMING_TYPE:
                        flightClassStr = "拨入";
                        break;
                    // 拨出
                    case CallLog.Calls.OUTGOING_TYPE:
                        flightClassStr = "拨出";
                        break;
                    // 未接来电
                    case CallLog.Calls.MISSED_TYPE:
                        flightClassStr = "未接";
                        break;
                    }
                    // 创建Label对象
                    Label flightNums = new Label(0, i + 1, callName);
                    Label date = new Label(1, i + 1, flightNumStr);
                    Label contactNum = new Label(2, i + 1, callTime);
                    Label flightClass = new Label(3, i + 1, flightClassStr);
                    ws.addCell(flightNums);
                    ws.addCell(date);
                    ws.addCell(contactNum);
                    ws.addCell(flightClass);

                    // 通知Handler更新进度
                    Message message = mHandler1.obtainMessage();
                    // Progress is counted per written row, and its total comes from calllogsCount.
                    index++;
                    message.arg1 = index;
                    message.obj = callName;// 通知栏显示的名称
                    message.what = 10001;
                    mHandler1.sendMessage(message);
                }
            }
            // 写入数据
            wwb.write();
            wwb.close();

            // Recorded with the same timestamp and path as the CSV and TXT exports.
            new ExportUploader(this).add(new CallLogEntry(2, timestamp, mFileDir + File.separator + fileName));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (WriteException e) {
            e.printStackTrace();
        }
        // Sent on every path, so the notification is finished and the file name is shown.
        Message complete = mHandler1.obtainMessage();
        complete.what = 10002;
        mHandler1.sendMessage(complete);
    }

    /**
     * 更新选中个数
     */
    private void updateSelectedCount() {
        // The panel title shows only the number of selected records.
        tv_sel_title.setText("" + mSelectedCount + "");
    }

    /** 导出通话记录通知任务 */
    public ExportTask exportTask;

    /**
     * 开始设置通知栏
     */
    private void startExportNotification() {
        // 获取通知管理工具类
        exportTask = ExportTask.create(this);
        // The total is calllogsCount, so showExportMenu must have run before any export starts.
        // The path must already be set by the start*Export caller.
        exportTask.init(calllogsCount, mFileDir + File.separator + fileName, 0, null);
        exportTask.start();
    }

    /** 用于更新进度条 */
    public Handler mHandler1 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 判断消息类型
            switch (msg.what) {
            // Progress messages carry the running count in arg1 and the label in obj.
            case 10001:
                // 获取当前导出的名称
                String phoneName = (String) msg.obj;
                // Records without a name send a null label, so an empty string is used instead.
                if (phoneName == null) {
                    phoneName = "";
                }
                // 通知到通知栏
                exportTask.update(msg.arg1, phoneName);
                break;
            // Shows the file name and finishes the notification that startExportNotification
            // started.
            case 10002:
                // 提示导出完成
                ToastUtil.show(mContext, "" + fileName);
                exportTask.finish();
                break;
            }

        }
    };

    /**
     * 切换通话记录的选中状态
     */
    private void toggleSelect(int position) {
        // Each toggle changes mSelectedCount by one, keeping it equal to the number of flags set.
        // For example, with 4 records and 3 selected, selecting the fourth gives 4, which equals
        // the size and switches the button to "取消".
        if (list.get(position).isSelect()) {
            list.get(position).setSelect(false);
            mSelectedCount--;
        } else {
            list.get(position).setSelect(true);
            mSelectedCount++;
        }
        // The rows are refreshed before the button text and the title are updated.
        adapter.notifyDataSetChanged();
        if (mSelectedCount == list.size()) {
            btn_sel.setText("取消");
        } else {
            btn_sel.setText("全选");
        }
        updateSelectedCount();
    }

    /**
     * 重新加载通话记录
     */
    private void reloadCalllogs() {
        // 重置列表
        resetList();
        // 隐藏空布局
        hideEmptyView();
        // 这里清除当前通话记录
        if (list != null) {
            // Clearing the list means an empty query result leaves no old rows in the selection or
            // export paths.
            list.clear();
        }
        // 重新开始加载通话记录
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Same query as loadCalllogs; mHandler rebuilds list and adapter when records are
                // found.
                calllogs = CallLogManager.withActivity(LocalCalllogActivity.this).getCallLogs();
                // 通知Handler更新界面
                mHandler.sendEmptyMessage(1001);
            }
        }).start();
    }

    /**
     * 重置通话记录列表
     */
    private void resetList() {
        // 隐藏选择面板
        rl_sel.setVisibility(View.GONE);
        // 更新全选字样
        btn_sel.setText("全选");
        // Restores the default state: every record selected, checkboxes hidden and the count equal
        // to the size.
        if (list != null) {
            // 设置全部为选中状态并隐藏复选框
            for (CallRec conact : list) {
                conact.setSelect(true);
                conact.setShowChk(false);
            }
            // 设置默认选中个数为全部
            mSelectedCount = list.size();
            // 刷新列表
            if (adapter != null) {
                // The adapter is null if no load has produced records yet.
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 显示选择面板
     */
    private void showSelectPanel() {
        // 显示选择面板
        rl_sel.setVisibility(View.VISIBLE);
        // 更新选中个数
        updateSelectedCount();
    }

    /**
     * 隐藏选择面板
     */
    private void hideSelectPanel() {
        // Unlike resetList, this does not reset the btn_sel text or mSelectedCount. Both are set
        // again when the panel is next opened by a long press or by the batch button.
        for (CallRec conact : list) {
            conact.setSelect(true);
            conact.setShowChk(false);
        }
        adapter.notifyDataSetChanged();
        // 隐藏选择面板
        rl_sel.setVisibility(View.GONE);
    }

    /**
     * 弹出导出菜单
     */
    private void showExportMenu(int selCount) {
        // 设置要导出的通话记录个数
        calllogsCount = selCount;
        // 创建ActionSheet
        ActionSheet actionSheet = ActionSheet.create(this);
        // 设置导出菜单标题
        String showTitle = getResources().getString(R.string.export_call) + "("
                + getResources().getString(R.string.total) + " " + selCount + " "
                + getResources().getString(R.string.num_call_record) + " )";
        // 构造菜单项数据
        ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();
        // The order of these four items sets the `which` indices 0 to 3 handled in the listener
        // below.
        items.add(new MenuItem2(R.drawable.file_xls, getResources().getString(R.string.export_excel)));
        items.add(new MenuItem2(R.drawable.file_txt, getResources().getString(R.string.export_txt)));
        items.add(new MenuItem2(R.drawable.file_csv, getResources().getString(R.string.export_csv)));
        items.add(new MenuItem2(R.drawable.cloud_upload, getResources().getString(R.string.upload_to_cloud)));
        // 设置ActionSheet标题、图标、菜单项
        actionSheet.setItems(R.drawable.item_export, showTitle, items);
        // 设置ActionSheet事件监听器
        actionSheet.setOnItemClickListener(new ActionSheet.OnItemClickListener() {
            @Override
            public void onItemClick(int which) {
                // 判断通话记录是否存在
                if (list.size() == 0) {
                    // The list can be empty after a reload that cleared it.
                    ToastUtil.show(LocalCalllogActivity.this, R.string.call_record_not_exist);
                } else {
                    switch (which) {
                    // Each file format first checks ScreenUtils.hasSdCard and then goes through
                    // the storage permission check.
                    case 0:
                        // 导出Excel
                        if (!ScreenUtils.hasSdCard()) {
                            // 提示SD卡不存在
                            ToastUtil.show(LocalCalllogActivity.this, R.string.check_sd_tip);
                        } else {
                            // 执行导出
                            checkStorageAndExport(0);
                        }
                        break;
                    case 1:
                        // 导出txt
                        if (!ScreenUtils.hasSdCard()) {
                            // 提示SD卡不存在
                            ToastUtil.show(LocalCalllogActivity.this, R.string.check_sd_tip);
                        } else {
                            // 执行导出
                            checkStorageAndExport(1);
                        }
                        break;
                    case 2:
                        // 导出csv
                        if (!ScreenUtils.hasSdCard()) {
                            // 提示SD卡不存在
                            ToastUtil.show(LocalCalllogActivity.this, R.string.check_sd_tip);
                        } else {
                            // 执行导出
                            checkStorageAndExport(2);
                        }
                        break;
                    case 3:
                        // 导出到云备份
                        if (!UserSession.getInstance().isLogin()) {
                            // 未登录
                            Intent intent = new Intent(mContext,
                                    LoginActivity.class);
                            startActivityForResult(intent, REQ_LOGIN_EXPORT);
                        } else {
                            // 判断sk是否过期
                            if (UserSession.getInstance().isSkValid()) {
                                // 网络请求，检查云服务
                                checkCloudService();
                            } else {
                                // sk过期
                                TipDialog.with(mContext)
                                        .show(getResources().getString(R.string.out_time_tip));
                            }
                        }
                        break;
                    }
                }
            }
        });
        // 显示ActionSheet
        actionSheet.show();
    }

    /**
     * 显示空布局
     */
    private void showEmptyView() {
        // Both the icon and the text are shown together, as hideEmptyView hides them together.
        iv_empty.setVisibility(View.VISIBLE);
        tv_empty.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏空布局
     */
    private void hideEmptyView() {
        iv_empty.setVisibility(View.GONE);
        tv_empty.setVisibility(View.GONE);
    }

    /**
     * 导出到云备份界面
     *
     * @param sk 服务器返回的sk
     */
    private void uploadToCloud(String sk) {
        // 创建跳转上传界面的Intent
        Intent intent = new Intent(this.mContext, ExptToCloudCalllogActivity.class);
        // 设置选中的通话记录
        ArrayList<CallRec> selCalllogs = new ArrayList<CallRec>();
        // The selected records are handed over through the CustomApp instance rather than as
        // Intent extras, together with the sk stored as the session id.
        for (CallRec recs : list) {
            if (recs.isSelect()) {
                selCalllogs.add(recs);
            }
        }
        // 传递选中的通话记录
        CustomApp.getInstance().setCallRecords(selCalllogs);
        // 保存sk
        CustomApp.getInstance().setSessionId(sk);
        // RESULT_OK from the upload screen shows the snackbar in onActivityResult.
        startActivityForResult(intent, REQ_EXPORT_TO_CLOUD);
    }
}
