/*
 * Shows how much of each of eight backup categories the account holds in the cloud and lets the
 * user clear one category after a confirmation and a password check. onCreate binds the views and
 * builds the eight list rows. It then calls loadCapacity, whose response feeds applyCapacity to
 * fill each row's tag and done flag. A clear runs as showConfirmDialog, then a confirmClear
 * method, then a verifyPassword method, then clearCategory, and on success updateItemCleared
 * resets that row. dataChanged records whether a media clear happened, so finishWithResult can
 * report RESULT_OK to the caller.
 */
package com.ralretor.backup.ui.activity.cloud.acc;

import app.backup.DataExistResult;

import callback.HttpCallback;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import app.cache.AppCachePrefs;
import app.dialog.LoadingDialog;
import dialog.PasswordDialog;
import app.model3.TodoItem;
import app.model6.KeyValue;
import app.parse.HttpHelper;
import app.parse.RequestBuilder2;
import app.parse.ResponseParser;
import app.ui.adapter.UsedCapacityAdapter;
import app.util.FileSizeUtil;

import dialog.ConfirmDialog;

import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.ui.activity.R;

import java.util.ArrayList;

import toast.ToastUtil;

import app.crypto.SignUtil;


public class CloudCapacityActivity extends BaseGestureActivity {

    public ImageButton backButton;
    public ListView listView;
    /**
     * The eight rows shown by adapter, in a fixed order: contacts, messages, call log, photos,
     * videos, documents, audio and wallpapers. List positions 0 to 7 are the indexes used by
     * showConfirmDialog, applyCapacity and updateItemCleared.
     */
    public ArrayList<TodoItem> items;
    public UsedCapacityAdapter adapter;
    /**
     * Holds the password dialog most recently opened by a verifyPassword method; each one replaces
     * it. After a successful clear, clearCategory's callback dismisses whatever dialog this field
     * holds at that moment.
     */
    public PasswordDialog loadingDialog;
    /**
     * Set only by updateItemCleared for photos, videos, documents and audio (cases 3 to 6);
     * finishWithResult reads it to decide whether to set RESULT_OK.
     */
    public boolean dataChanged = false;
    /**
     * Assigned in onCreate before any dialog or request is created, because the dialogs, the
     * loading indicator and the toasts use it as their context.
     */
    public Activity activity;
    /**
     * First step of clearing contacts: after the user confirms, the confirm dialog is dismissed
     * before the password dialog opens, so only one dialog is on screen.
     */
    private void confirmClearContacts() {

        new ConfirmDialog(activity, R.style.dialog, "", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                verifyPasswordClearContacts();
            }
        }).setTitle("").setMessage("").show();
    }

    /**
     * Opens the password check for contacts and, only when the entered password matches the stored
     * login password, starts clearCategory with dataType 0. The dialog is not closed here; it
     * stays open until a clear succeeds.
     */
    private void verifyPasswordClearContacts() {

        loadingDialog = PasswordDialog.create(activity);
        loadingDialog.setHint("");
        loadingDialog.setListener(new PasswordDialog.PasswordListener() {
            @Override
            public void onConfirm(String password) {

                // All spaces are removed before checking, so "abc 123" is treated as "abc123" and
                // a password made only of spaces counts as empty.
                String value = password.replace(" ", "");
                if (value.length() == 0) {
                    ToastUtil.show(getActivity(CloudCapacityActivity.this), "");
                    return;
                }

                // Input that is not empty but shorter than 6 characters after stripping spaces,
                // such as "12345", is rejected before any comparison.
                if (value.length() < 6) {
                    ToastUtil.show(getActivity(CloudCapacityActivity.this), "");
                    return;
                }

                // With no stored login password the check stops without a toast and the dialog
                // stays open.
                String oldPwd = AppCachePrefs.getUserLoginPwd();
                if (oldPwd == null) {
                    return;
                }
                // The stored value is compared against the signed form of the input, so
                // AppCachePrefs must hold the password in the form SignUtil.sign produces.
                value = SignUtil.sign(value);
                if (!oldPwd.equals(value)) {
                    ToastUtil.show(getActivity(CloudCapacityActivity.this), "");
                    return;
                }
                // Goes through the static helper because this code runs inside an anonymous
                // listener; 0 selects the contacts branch of clearCategory.
                invokeClearCategory(CloudCapacityActivity.this, 0);

            }
        });
        // The dialog is shown only while the activity is still running, so it is not attached to a
        // window that is being torn down.
        if (!isFinishing()) {

            loadingDialog.show();
        }
    }

    /**
     * Confirmation step for messages; on confirm it opens the password check for dataType 1.
     */
    private void confirmClearMessages() {
        new ConfirmDialog(activity, R.style.dialog, "", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();

                verifyPasswordClearMessages();
            }
        }).setTitle("").setMessage("").show();
    }

    /**
     * Same checks as the contacts flow; a match clears messages through clearCategory with
     * dataType 1.
     */
    private void verifyPasswordClearMessages() {

        loadingDialog = PasswordDialog.create(activity);
        loadingDialog.setHint("");
        loadingDialog.setListener(new PasswordDialog.PasswordListener() {
            @Override
            public void onConfirm(String password) {

                String value = password.replace(" ", "");
                if (value.length() == 0) {
                    ToastUtil.show(getActivity(CloudCapacityActivity.this), "");
                    return;
                }

                if (value.length() < 6) {
                    ToastUtil.show(getActivity(CloudCapacityActivity.this), "");
                    return;
                }

                String oldPwd =  AppCachePrefs.getUserLoginPwd();
                if(oldPwd == null){
                    return;
                }
                value = SignUtil.sign(value);
                if(!oldPwd.equals(value)){
                    ToastUtil.show(getActivity(CloudCapacityActivity.this), "");
                    return;
                }
                invokeClearCategory(CloudCapacityActivity.this, 1);

            }
        });
        if (!isFinishing()) {

            loadingDialog.show();
        }
    }
    /**
     * Confirmation step for the call log; on confirm it opens the password check for dataType 2.
     */
    private void confirmClearCallRecords() {

        new ConfirmDialog(activity, R.style.dialog, "", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                verifyPasswordClearCallRecords();
            }
        }).setTitle("").setMessage("").show();
    }

    /**
     * Same checks as the contacts flow; a match clears the call log with dataType 2, which is sent
     * to the dataClear endpoint.
     */
    private void verifyPasswordClearCallRecords() {

        loadingDialog = PasswordDialog.create(activity);
        loadingDialog.setHint("");
        loadingDialog.setListener(new PasswordDialog.PasswordListener() {
            @Override
            public void onConfirm(String password) {

                String value = password.replace(" ", "");
                if (value.length() == 0) {
                    ToastUtil.show(getActivity(CloudCapacityActivity.this), "");
                    return;
                }

                if (value.length() < 6) {
                    ToastUtil.show(getActivity(CloudCapacityActivity.this), "");
                    return;
                }

                String oldPwd =  AppCachePrefs.getUserLoginPwd();
                if(oldPwd == null){
                    return;
                }
                value = SignUtil.sign(value);
                if(!oldPwd.equals(value)){
                    ToastUtil.show(getActivity(CloudCapacityActivity.this), "");
                    return;
                }
                invokeClearCategory(CloudCapacityActivity.this, 2);

            }
        });
        if (!isFinishing()) {

            loadingDialog.show();
        }
    }

    /**
     * Confirmation step for photos; on confirm it opens the password check for dataType 3.
     */
    private void confirmClearPhotos() {


        new ConfirmDialog(activity, R.style.dialog, "", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                verifyPasswordClearPhotos();
            }
        }).setTitle("").setMessage("").show();
    }

    /**
     * Same checks as the contacts flow; a match clears photos with dataType 3, which clearCategory
     * sends to the file server address stored at login.
     */
    private void verifyPasswordClearPhotos() {

        loadingDialog = PasswordDialog.create(activity);
        loadingDialog.setHint("");
        loadingDialog.setListener(new PasswordDialog.PasswordListener() {
            @Override
            public void onConfirm(String password) {

                String value = password.replace(" ", "");
                if (value.length() == 0) {
                    ToastUtil.show(getActivity(CloudCapacityActivity.this), "");
                    return;
                }

                if (value.length() < 6) {
                    ToastUtil.show(getActivity(CloudCapacityActivity.this), "");
                    return;
                }

                String oldPwd =  AppCachePrefs.getUserLoginPwd();
                if(oldPwd == null){
                    return;
                }
                value = SignUtil.sign(value);
                if(!oldPwd.equals(value)){
                    ToastUtil.show(getActivity(CloudCapacityActivity.this), "");
                    return;
                }
                invokeClearCategory(CloudCapacityActivity.this, 3);

            }
        });
        if (!isFinishing()) {

            loadingDialog.show();
        }
    }

    /**
     * Confirmation step for videos; on confirm it opens the password check for dataType 4.
     */
    private void confirmClearVideos() {


        new ConfirmDialog(activity, R.style.dialog, "", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                verifyPasswordClearVideos();
            }
        }).setTitle("").setMessage("").show();
    }

    /**
     * Same checks as the contacts flow; a match clears videos with dataType 4 on the file server
     * address.
     */
    private void verifyPasswordClearVideos() {

        loadingDialog = PasswordDialog.create(activity);
        loadingDialog.setHint("");
        loadingDialog.setListener(new PasswordDialog.PasswordListener() {
            @Override
            public void onConfirm(String password) {

                String value = password.replace(" ", "");
                if (value.length() == 0) {
                    ToastUtil.show(getActivity(CloudCapacityActivity.this), "");
                    return;
                }

                if (value.length() < 6) {
                    ToastUtil.show(getActivity(CloudCapacityActivity.this), "");
                    return;
                }

                String oldPwd =  AppCachePrefs.getUserLoginPwd();
                if(oldPwd == null){
                    return;
                }
                value = SignUtil.sign(value);
                if(!oldPwd.equals(value)){
                    ToastUtil.show(getActivity(CloudCapacityActivity.this), "");
                    return;
                }
                invokeClearCategory(CloudCapacityActivity.this, 4);
            }
        });
        if (!isFinishing()) {

            loadingDialog.show();
        }
    }


    /**
     * Confirmation step for documents; on confirm it opens the password check for dataType 5.
     */
    private void confirmClearFiles() {

        new ConfirmDialog(activity, R.style.dialog, "", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                verifyPasswordClearFiles();
            }
        }).setTitle("").setMessage("").show();
    }



    /**
     * Confirmation step for audio; on confirm it opens the password check for dataType 6.
     */
    private void confirmClearAudio() {

        new ConfirmDialog(activity, R.style.dialog, "", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                verifyPasswordClearAudio();
            }
        }).setTitle("").setMessage("").show();

    }

    /**
     * Confirmation step for wallpapers, reached from list position 7; on confirm it opens the
     * password check that sends dataType 8.
     */
    private void confirmClearWallpapers() {
        new ConfirmDialog(activity, R.style.dialog, "", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                verifyPasswordClearWallpapers();
            }
        }).setTitle("").setMessage("").show();

    }
    /**
     * Same checks as the contacts flow; a match clears documents with dataType 5 on the file
     * server address.
     */
    private void verifyPasswordClearFiles() {

        loadingDialog = PasswordDialog.create(activity);
        loadingDialog.setHint("");
        loadingDialog.setListener(new PasswordDialog.PasswordListener() {
            @Override
            public void onConfirm(String password) {

                String value = password.replace(" ", "");
                if (value.length() == 0) {
                    ToastUtil.show(getActivity(CloudCapacityActivity.this), "");
                    return;
                }

                if (value.length() < 6) {
                    ToastUtil.show(getActivity(CloudCapacityActivity.this), "");
                    return;
                }

                String oldPwd =  AppCachePrefs.getUserLoginPwd();
                if(oldPwd == null){
                    return;
                }
                value = SignUtil.sign(value);
                if(!oldPwd.equals(value)){
                    ToastUtil.show(getActivity(CloudCapacityActivity.this), "");
                    return;
                }
                invokeClearCategory(CloudCapacityActivity.this, 5);

            }
        });
        if (!isFinishing()) {

            loadingDialog.show();
        }
    }
    /**
     * Same checks as the contacts flow; a match clears audio with dataType 6 on the file server
     * address.
     */
    private void verifyPasswordClearAudio() {

        loadingDialog = PasswordDialog.create(activity);
        loadingDialog.setHint("");
        loadingDialog.setListener(new PasswordDialog.PasswordListener() {
            @Override
            public void onConfirm(String password) {

                String value = password.replace(" ", "");
                if (value.length() == 0) {
                    ToastUtil.show(getActivity(CloudCapacityActivity.this), "");
                    return;
                }

                if (value.length() < 6) {
                    ToastUtil.show(getActivity(CloudCapacityActivity.this), "");
                    return;
                }

                String oldPwd =  AppCachePrefs.getUserLoginPwd();
                if(oldPwd == null){
                    return;
                }
                value = SignUtil.sign(value);
                if(!oldPwd.equals(value)){
                    ToastUtil.show(getActivity(CloudCapacityActivity.this), "");
                    return;
                }
                invokeClearCategory(CloudCapacityActivity.this, 6);

            }
        });
        if (!isFinishing()) {

            loadingDialog.show();
        }
    }
    /**
     * Same checks as the contacts flow; a match sends dataType 8, not 7, although wallpapers sit
     * at list position 7. updateItemCleared maps 8 back to row 7.
     */
    private void verifyPasswordClearWallpapers() {

        loadingDialog = PasswordDialog.create(activity);
        loadingDialog.setHint("");
        loadingDialog.setListener(new PasswordDialog.PasswordListener() {
            @Override
            public void onConfirm(String password) {

                String value = password.replace(" ", "");
                if (value.length() == 0) {
                    ToastUtil.show(getActivity(CloudCapacityActivity.this), "");
                    return;
                }

                if (value.length() < 6) {
                    ToastUtil.show(getActivity(CloudCapacityActivity.this), "");
                    return;
                }

                String oldPwd =  AppCachePrefs.getUserLoginPwd();
                if(oldPwd == null){
                    return;
                }
                value = SignUtil.sign(value);
                if(!oldPwd.equals(value)){
                    ToastUtil.show(getActivity(CloudCapacityActivity.this), "");
                    return;
                }
                invokeClearCategory(CloudCapacityActivity.this, 8);

            }
        });
        if (!isFinishing()) {

            loadingDialog.show();
        }
    }
    /**
     * Must run before setupItems and setupListeners, since both use the views found here.
     */
    private void bindViews() {

        backButton = (ImageButton) findViewById(R.id.ib_back);
        listView = (ListView) findViewById(R.id.lv_items);
    }

    /**
     * Builds the eight rows in the order the index-based methods rely on. Each row stores its icon
     * resource in priority and starts with done false and pinned true; applyCapacity and
     * updateItemCleared later set pinned to false.
     */
    private void setupItems() {
        items = new ArrayList<>();
        TodoItem item;
        item = new TodoItem();
        item.setPriority(R.drawable.ic_home_contacts);
        item.setTitle("联系人");
        item.setDone(false);
        item.setPinned(true);
        item.setTag("");
        items.add(item);

        item = new TodoItem();
        item.setPriority(R.drawable.ic_home_message);
        item.setTitle("短信");
        item.setDone(false);
        item.setPinned(true);
        item.setTag("");
        items.add(item);

        item = new TodoItem();
        item.setPriority(R.drawable.ic_home_record);
        item.setTitle("通话记录");
        item.setDone(false);
        item.setPinned(true);
        item.setTag("");
        items.add(item);

        // The photo row and the next rows are added without setting a tag; applyCapacity sets one
        // for every row once capacity data arrives.
        item = new TodoItem();
        item.setPriority(R.drawable.ic_home_photo);

        item.setDone(false);
        item.setTitle("照片");
        item.setPinned(true);
        items.add(item);

        item = new TodoItem();
        item.setPriority(R.drawable.ic_home_video);

        item.setDone(false);
        item.setTitle("视频");
        item.setPinned(true);
        items.add(item);

        item = new TodoItem();
        item.setPriority(R.drawable.ic_home_file);

        item.setDone(false);
        item.setTitle("文档");
        item.setPinned(true);
        items.add(item);



        item = new TodoItem();
        item.setPriority(R.drawable.ic_home_audio);
        item.setTitle("音频");
        item.setDone(false);
        item.setPinned(true);
        items.add(item);

        item = new TodoItem();
        item.setPriority(R.drawable.ic_home_wallpaper);
        item.setTitle("壁纸");
        item.setDone(false);
        item.setPinned(true);
        items.add(item);



        // The adapter and list are in place before loadCapacity runs, because applyCapacity writes
        // into items and calls notifyDataSetChanged on adapter.
        adapter = new UsedCapacityAdapter(this, items);

        listView.setAdapter(adapter);

        // 加载空间统计信息
        loadCapacity();
    }

    /**
     * Sets up the title bar from the base class, then binds views, then attaches listeners; the
     * listeners need backButton, which bindViews sets.
     */
    private void initViews() {

        toolbarHelper.titleBar(R.id.toolbar).init();
        bindViews();
        setupListeners();
    }

    /**
     * The toolbar back button leads to the same finishWithResult path as the hardware back key and
     * the swipe-back gesture.
     */
    private void setupListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                handleBackClick(CloudCapacityActivity.this);
            }
        });

    }

    /**
     * Sends the clear request for one dataType and, on a success status, resets the matching row.
     * dataType is the server category: 0 to 6 match list rows 0 to 6, and 8 matches the wallpaper
     * row at position 7. Any value outside 0 to 8 returns at once without a request.
     */
    private void clearCategory(final int dataType) {

        // 联系人、短信、通话记录、应用由 dataClear 清空；照片、视频、文档、音频、壁纸在登录返回的文件服务器接口上清空
        String url = api.ApiUrls.baseUrl + "/FileServer/dataClear.do";
        String msg = null; //着重是否要提交请求的条件判断
        switch (dataType) {
            case 0:

                msg = "";
                break;
            case 1:

                msg = "";
                break;
            case 2:

                msg = "";
                break;
            case 3:
                // Photos, videos, documents, audio and wallpapers switch to the file server
                // address cached by AppCachePrefs; the others keep the dataClear URL built above.
                url = AppCachePrefs.getFileServerInterfaceAddr();
                msg = "";
                break;
            case 4:

                url = AppCachePrefs.getFileServerInterfaceAddr();
                msg = "";
                break;

            case 5:

                url = AppCachePrefs.getFileServerInterfaceAddr();
                msg = "";
                break;
            case 6:

                url = AppCachePrefs.getFileServerInterfaceAddr();
                msg = "";
                break;
            case 7:

                msg = "";
                break;
            case 8:

                url = AppCachePrefs.getFileServerInterfaceAddr();
                msg = "";
                break;
            default:
                return;
        }

        if (msg == null) {
            return;
        }

        // If no file server address is cached, nothing is sent and no loading indicator appears.
        if (url == null) {
            return;
        }

        // Shows the shared loading indicator; onFinish dismisses it when the request ends.
        LoadingDialog.getInstance().showWithMessage(activity, msg, true);

        // The request body is built from dataType alone, so the same number picks both the
        // endpoint above and the server category.
        HttpHelper.postJson(this, url, RequestBuilder2.buildTypedDataRequest(dataType), new HttpCallback() {
            @Override
            public void onFinish() {

                // onFinish and the other callbacks skip UI work once the activity is finishing,
                // because dialogs and toasts would target a closing window.
                if (isFinishing()) {
                    return;
                }
                LoadingDialog.getInstance().dismiss();
            }

            @Override
            public void onSuccess(String response) {

                if (isFinishing()) {
                    return;
                }

                if (response == null) {

                    return;
                }

                // On success the list row is updated first, then the password dialog held in
                // loadingDialog is closed. On a failure status that dialog stays open and the
                // server's message is shown.
                KeyValue kv = ResponseParser.parseSimpleStatusResult(response);
                if (kv.getIndex() == 0) { //清空成功

                    ToastUtil.show(getActivity(CloudCapacityActivity.this), "");
                    invokeUpdateItemCleared(CloudCapacityActivity.this, dataType);

                    PasswordDialog dialog = getLoadingDialog(CloudCapacityActivity.this);
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } else {
                    // 清空失败
                    ToastUtil.show(getActivity(CloudCapacityActivity.this), kv.getValue());

                }
            }

            @Override
            public void onFailure(String error) {

                // A transport failure shows its error text; the password dialog is left open.
                if (isFinishing()) {
                    return;
                }

                ToastUtil.show(getActivity(CloudCapacityActivity.this), error);
            }
        });
    }

    /**
     * Shared exit path for the back key, swipe-back and the toolbar button. Without a media clear
     * no result is set, so the caller gets Android's default result.
     */
    private void finishWithResult() {

        if (dataChanged) {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key is consumed here so that it always goes through finishWithResult instead of
        // the default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Order matters: the layout must exist before views are bound, activity must be set before
     * dialogs use it, and setupItems must follow initViews because it needs listView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_capacity);
        activity = this;
        initViews();
        setupItems();

    }

    /**
     * Swipe-back from the base gesture activity exits the same way as the back key.
     */
    @Override
    public void onSwipeBack() {

        finishWithResult();
    }

    /**
     * Asks the dataExist endpoint for the account's stored data. A response with code 0 is passed
     * to applyCapacity. Any other code shows a toast, and the rows keep their initial state.
     */
    private void loadCapacity() {

        // The same value 20 is always sent in the request. onFinish is empty because this call
        // shows no loading indicator.
        HttpHelper.postJson(this, api.ApiUrls.baseUrl + "/FileServer/dataExist.do", RequestBuilder2.buildDataTypeRequest(20), new HttpCallback() {
            @Override
            public void onFinish() {

            }

            @Override
            public void onSuccess(String response) {

                if (isFinishing()) {
                    return;
                }

                if (response == null) {

                    return;
                }

                // The raw response is parsed into DataExistResult; only getCode() decides whether
                // the rows are refreshed.
                DataExistResult result = ResponseParser.parseDataExistResult(response);
                if (result.getCode() == 0) {

                    invokeApplyCapacity(CloudCapacityActivity.this, result);
                } else {

                    ToastUtil.show(getActivity(CloudCapacityActivity.this), "");
                }
            }

            @Override
            public void onFailure(String error) {

                if (isFinishing()) {
                    return;
                }
                ToastUtil.show(getActivity(CloudCapacityActivity.this), error);
            }
        });
    }

    /**
     * Resets the row for a successfully cleared dataType to pinned false, done false and an empty
     * tag, and zeroes the matching CustomApp total so a later applyCapacity shows it as empty.
     * dataType 8 resets row 7; dataType 7, or any value not listed, changes no row but still
     * refreshes the adapter.
     */
    private void updateItemCleared(int dataType) {

        switch (dataType) {

            case 0:

                items.get(0).setPinned(false);
                items.get(0).setDone(false);
                items.get(0).setTag("");
                break;
            case 1:

                items.get(1).setPinned(false);
                items.get(1).setDone(false);
                items.get(1).setTag("");
                break;

            case 2:

                items.get(2).setPinned(false);
                items.get(2).setDone(false);
                items.get(2).setTag("");
                break;
            case 3:

                items.get(3).setPinned(false);
                items.get(3).setDone(false);
                items.get(3).setTag("");
                // Zeroing the CustomApp value here is what makes the photo row read as empty in
                // applyCapacity, which checks photos > 0.
                CustomApp.getInstance().setEndTime(0L);
                dataChanged = true;
                break;
            case 4:

                items.get(4).setPinned(false);
                items.get(4).setDone(false);
                items.get(4).setTag("");
                CustomApp.getInstance().setLastSyncTime(0L);
                dataChanged = true;
                break;

            case 5:

                items.get(5).setPinned(false);
                items.get(5).setDone(false);
                items.get(5).setTag("");
                CustomApp.getInstance().setTotalSize(0L);
                dataChanged = true;
                break;
            case 6:

                items.get(6).setPinned(false);
                items.get(6).setDone(false);
                items.get(6).setTag("");
                CustomApp.getInstance().setTimestamp(0L);
                dataChanged = true;
                break;
            // Wallpapers are sent as dataType 8 but stored at list position 7, so this case writes
            // to items.get(7).
            case 8:

                items.get(7).setPinned(false);
                items.get(7).setDone(false);
                items.get(7).setTag("");
                CustomApp.getInstance().setWallpaperCount(0);
                break;

        }
        // Runs for every dataType so the list always redraws after a clear.
        adapter.notifyDataSetChanged();

    }

    /**
     * Fills all eight rows. Contacts, messages and call log take a yes/no flag from the response.
     * Photos, videos, documents and audio take a byte total read from CustomApp. Wallpapers take a
     * count read from CustomApp. Every row gets pinned false, and done is true only when the flag
     * is set or the number is above zero.
     */
    private void applyCapacity(DataExistResult result) {

        boolean contacts = result.isContactsSet();
        boolean messages = result.isMessagesSet();
        boolean calllogs = result.isCallRecordsSet();
        // The three flags are read from result before refresh() is called. The media totals come
        // from CustomApp getters afterwards, not from result.
        result.refresh();
            items.get(0).setPinned(false);

            if (contacts) {
                items.get(0).setTag("");
                items.get(0).setDone(true);
            } else {
                items.get(0).setTag("");
                items.get(0).setDone(false);
            }

            items.get(1).setPinned(false);

            if (messages) {
                items.get(1).setTag("");
                items.get(1).setDone(true);
            } else {
                items.get(1).setTag("");
                items.get(1).setDone(false);
            }


            items.get(2).setPinned(false);

            if (calllogs) {
                items.get(2).setTag("");
                items.get(2).setDone(true);
            } else {
                items.get(2).setTag("");
                items.get(2).setDone(false);
            }

        // The four media rows read these CustomApp values, which updateItemCleared sets to 0 when
        // a category is cleared.
        long photos = CustomApp.getInstance().getEndTime();
        long videos = CustomApp.getInstance().getLastSyncTime();
        long files = CustomApp.getInstance().getTotalSize();
        long audios = CustomApp.getInstance().getTimestamp();

        items.get(3).setPinned(false);

        // A total of 0 or less gives an empty tag and done false. A positive total is formatted by
        // FileSizeUtil.formatSize and placed in the tag with done true.
        if (photos > 0L) {
            String fs = FileSizeUtil.formatSize(photos);
            items.get(3).setTag("" + fs);
            items.get(3).setDone(true);
        } else {
            items.get(3).setTag("");
            items.get(3).setDone(false);
        }


        items.get(4).setPinned(false);

        if (videos > 0L) {
            String fs = FileSizeUtil.formatSize(videos);
            items.get(4).setTag("" + fs);
            items.get(4).setDone(true);
        } else {
            items.get(4).setTag("");
            items.get(4).setDone(false);
        }

        items.get(5).setPinned(false);
        if (files > 0) {
            String fs = FileSizeUtil.formatSize(files);
            items.get(5).setTag("" + fs);
            items.get(5).setDone(true);
        } else {
            items.get(5).setTag("");
            items.get(5).setDone(false);
        }
        items.get(6).setPinned(false);

        if (audios > 0) {
            String fs = FileSizeUtil.formatSize(audios);
            items.get(6).setTag("" + fs);
            items.get(6).setDone(true);
        } else {
            items.get(6).setTag("");
            items.get(6).setDone(false);
        }
        // The wallpaper row shows a plain count rather than a size; for example, 3 gives the tag
        // "3" and done true.
        int wallpapers = CustomApp.getInstance().getWallpaperCount();
        items.get(7).setPinned(false);
        if (wallpapers > 0) {
            items.get(7).setTag(wallpapers + "");
            items.get(7).setDone(true);
        } else {
            items.get(7).setTag("");
            items.get(7).setDone(false);
        }
        // One notify call after all eight rows are set, so the list redraws once.
        adapter.notifyDataSetChanged();

    }

    /**
     * Maps a list position to its confirmation flow. Positions 0 to 7 follow the row order built
     * in setupItems, and any other index does nothing.
     */
    public void showConfirmDialog(int index) {

        switch (index) {

            case 0:
                confirmClearContacts();
                break;
            case 1:
                confirmClearMessages();
                break;
            case 2:
                confirmClearCallRecords();
                break;
            case 3:
                confirmClearPhotos();
                break;
            case 4:
                confirmClearVideos();
                break;
            case 5:
                confirmClearFiles();
                break;
            case 6:
                confirmClearAudio();
                break;
            // Position 7 starts the wallpaper flow, whose password step sends dataType 8.
            case 7:
                confirmClearWallpapers();
                break;

        }
    }

    /**
     * The static helpers below let the anonymous listeners and callbacks reach this activity's
     * private members through an explicit instance.
     */
    public static void handleBackClick(CloudCapacityActivity t) {
        t.finishWithResult();
    }

    public static void invokeVerifyClearContacts(CloudCapacityActivity t) {
        t.verifyPasswordClearContacts();
    }

    public static void invokeVerifyClearMessages(CloudCapacityActivity t) {
        t.verifyPasswordClearMessages();
    }

    public static void invokeVerifyClearCallRecords(CloudCapacityActivity t) {
        t.verifyPasswordClearCallRecords();
    }

    public static void invokeVerifyClearPhotos(CloudCapacityActivity t) {
        t.verifyPasswordClearPhotos();
    }

    public static void invokeVerifyClearVideos(CloudCapacityActivity t) {
        t.verifyPasswordClearVideos();
    }

    public static void invokeVerifyClearFiles(CloudCapacityActivity t) {
        t.verifyPasswordClearFiles();
    }

    public static void invokeVerifyClearAudio(CloudCapacityActivity t) {
        t.verifyPasswordClearAudio();
    }

    public static void invokeVerifyClearWallpapers(CloudCapacityActivity t) {
        t.verifyPasswordClearWallpapers();
    }

    /**
     * Entry point used by every password listener to start the request.
     */
    public static void invokeClearCategory(CloudCapacityActivity t, int type) {
        t.clearCategory(type);
    }

    public static void invokeApplyCapacity(CloudCapacityActivity t, DataExistResult result) {
        t.applyCapacity(result);
    }

    public static void invokeUpdateItemCleared(CloudCapacityActivity t, int type) {
        t.updateItemCleared(type);
    }

    /**
     * Returns the field as it is when called, so after a successful clear it gives the most
     * recently created password dialog.
     */
    public static PasswordDialog getLoadingDialog(CloudCapacityActivity t) {
        return t.loadingDialog;
    }

    /**
     * Returns the context saved in onCreate; it is null before onCreate has run.
     */
    public static Activity getActivity(CloudCapacityActivity t) {
        return t.activity;
    }
}
