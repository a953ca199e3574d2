/*
 * Lets the user choose which kinds of new data (contacts, photos, videos) trigger reminders, saves
 * the checked keys, and starts or stops NewDataRemindService to match. onCreate builds the views
 * first, then initItems reads the saved key list through StringListUtil to set each row's checked
 * state and hands the rows to NewDataRemindAdapter. Every way out (back button, back key,
 * swipe-back) goes through saveAndFinish, which reads the rows back from the adapter. Permission
 * callbacks and the return from system settings only toggle the first row, so the contacts item
 * must stay at index 0.
 */
package com.ralretor.backup.ui.activity.setting;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import permission.PermissionHelper;

import com.ralretor.backup.service.NewDataRemindService;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.ui.activity.R;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import app.util.PermissionUtil;

import pub.devrel.easypermissions.AppSettingsDialog;

import app.ui.adapter3.NewDataRemindAdapter;
import app.util2.StringListUtil;
import app.setting.model.NewDataRemindItem;

public class NewDataRemindActivity extends BaseGestureActivity implements PermissionHelper.PermissionCallback {

	public NewDataRemindAdapter adapter;
	public ImageButton backButton;
	public Activity activity;

	// 新增数据提醒列表相关
	public ListView listView;
	/**
	 * Row models in display order; index 0 is contacts, which every setFirstItemChecked call
	 * relies on.
	 */
	public ArrayList<NewDataRemindItem> items;
	/**
	 * Passed to the app-settings dialog and matched in onActivityResult when the user comes back
	 * from system settings.
	 */
	public final int requestCode = 10001;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_data_remind_setting);
		activity = this;
		initUi();
		initItems();
	}

	/**
	 * Reads the rows from the adapter so toggles made in the list are counted, saves the checked
	 * keys, and runs the service only if at least one key is checked. For example, only "pic"
	 * checked saves ["pic"] and starts the service; nothing checked saves an empty list and stops
	 * it.
	 */
	private void saveAndFinish() {
		ArrayList<NewDataRemindItem> items;
		items = adapter.getItems();
		ArrayList<String> list = new ArrayList<String>();
		for (NewDataRemindItem item : items) {
			if (item.isChecked()) {
				list.add(item.getKey());
			}
		}
		StringListUtil.saveList(list);
		Intent intent = new Intent(this, NewDataRemindService.class);
		if (list.size() == 0) {
			stopService(intent);
		} else {
			startService(intent);
		}
		finish();
	}

	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.ib_back);
		listView = (ListView) findViewById(R.id.lv_items);
	}

	private void initItems() {
		items = new ArrayList<NewDataRemindItem>();
		// A null list means nothing has been saved yet, so each row defaults to checked (contacts
		// also needs the permission on M+). A non-null list, even an empty one, checks only the
		// keys it contains.
		ArrayList<String> list = StringListUtil.loadList();
		NewDataRemindItem item;
		// 联系人
		item = new NewDataRemindItem();
		item.setIconRes(R.drawable.ic_home_contacts);
		item.setTitle("联系人");
		item.setDescription("手机通讯录数据变化时提醒更新");
		String contact = "contact";
		item.setKey(contact);
		if (null != list) {
			if (list.size() > 0 && list.contains(contact) ) {
				// From Android 6.0 permissions are granted at runtime, so a saved contacts choice
				// shows as checked only while the contacts permission is still held.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (PermissionUtil.hasContactsPermission(activity)) {
						item.setChecked(true);
					} else {
						item.setChecked(false);
					}
	
				} else {
					item.setChecked(true);
				}
			}else{
				item.setChecked(false);
			}
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (PermissionUtil.hasContactsPermission(activity)) {
					item.setChecked(true);
				} else {
					item.setChecked(false);
				}

			} else {
				item.setChecked(true);
			}
		}
		items.add(item);
		
		
		item = new NewDataRemindItem();
		item.setIconRes(R.drawable.ic_home_photo);
		item.setTitle("照片");
		item.setDescription("手机新增照片数据时提醒更新");
		String pic = "pic";
		item.setKey(pic);
		if (null != list) {
			if(list.size()>0 && list.contains(pic)){
				item.setChecked(true);
			}else{
				item.setChecked(false);
			}
		} else {
			item.setChecked(true);
		}
		items.add(item);
		item = new NewDataRemindItem();
		item.setIconRes(R.drawable.ic_home_video);
		item.setTitle("视频");
		item.setDescription("手机新增视频数据时提醒更新");
		String video = "video";
		item.setKey(video);

		if (null != list) {
			if(list.size()>0 && list.contains(video)){
				item.setChecked(true);
			}else{
				item.setChecked(false);
			}
		} else {
			item.setChecked(true);
		}
		items.add(item);
		// Built only after all three rows exist; initUi must already have run so that listView is
		// set.
		adapter = new NewDataRemindAdapter(this, items);
		listView.setAdapter(adapter);

	}

	private void initUi() {
		toolbarHelper.titleBar(R.id.toolbar).init();
		initViews();
		setListeners();
	}

	/**
	 * 请求联系人权限
	 */
	private void requestContactsPermission() {
		// Uses request code 10004; the answer comes back through onRequestPermissionsResult to
		// PermissionHelper.
		PermissionHelper.requestPermission(this, "该功能正常运行需要获取手机通讯录读写权限",
			10004, PermissionUtil.CONTACTS_PERMISSIONS);
	}

	private void setListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveAndFinish();
			}
		});
	}

	@Override
	public void onSwipeBack() {
		saveAndFinish();
	}

   @Override
   public void onPermissionDenied(int requestCode, @NonNull List<String> list) {
       new AppSettingsDialog.Builder(this)
	       .setTitle("权限已经被您拒绝")
	       .setRationale("如果不打开权限则无法使用该功能,点击确定去打开权限")
	       .setRequestCode(this.requestCode)
	       .build()
	       .show();
   }

	/**
	 * Returns true below M. On M+ it returns false when the contacts permission is missing and
	 * starts a request, so the real answer arrives later through the permission callbacks.
	 */
	public boolean hasContactsPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (PermissionHelper.hasPermission(this, PermissionUtil.CONTACTS_PERMISSIONS)) {
				return true;
			}else {
				requestContactsPermission();
				return false;
			}
		}
		return true;
	}

	 @Override
       public void onPermissionGranted(int requestCode, @NonNull List<String> list) {
			 // Checks the contacts row only if READ_CONTACTS is among the granted permissions.
			 if (list != null && list.contains(Manifest.permission.READ_CONTACTS)) {
				 adapter.setFirstItemChecked(true);
			 }else {
				 adapter.setFirstItemChecked(false);
			 }
       }

	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
	 	super.onActivityResult(requestCode, resultCode, data);
	 	// Reads the permission again after the settings screen, since the user may have changed it
	 	// there.
	 	if (requestCode == this.requestCode) {
	 		if (PermissionUtil.hasContactsPermission(this)) {
	 		adapter.setFirstItemChecked(true);
	 	}else {
	 		adapter.setFirstItemChecked(false);
	 	}
	 	}
	 }

	 @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed so the selection is saved before the activity finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			saveAndFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
		@NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwards the result so PermissionHelper can call onPermissionGranted or
		// onPermissionDenied on this activity.
		PermissionHelper.handlePermissionResult(requestCode, permissions, grantResults, this);
	}
}
