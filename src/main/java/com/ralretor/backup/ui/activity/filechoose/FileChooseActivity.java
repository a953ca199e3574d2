/*
 * Lets the user browse folders from FileUtil's root path and pick files matching the requested
 * extensions. In single-choose mode it returns one path, and in multi-choose mode it returns a
 * list of paths. Each folder entered is stored in currentPath with a trailing separator, and
 * currentPath is the prefix for every clicked row name. changeDirectory rebuilds the rows for the
 * new path and restores a scroll position saved per path. In multi-choose mode selectedPaths
 * survives moves between folders, so rows are re-checked on return, and its byte total is checked
 * against capacity values from CustomApp. Back moves up one folder until the root, where a pending
 * selection triggers a confirm dialog.
 */
package com.ralretor.backup.ui.activity.filechoose;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.activity.cloud.acc.CloudSettingActivity;
import com.ralretor.ui.activity.R;

import app.adapter.FileChooseAdapter;
import app.contact.ListSorter;
import app.model4.TimedLabel;

import dialog.ConfirmDialog;

import app.item.InitialItem;

import toast.ToastUtil;

import app.util.FileSizeUtil;
import app.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FileChooseActivity extends BaseGestureActivity{
	public ImageButton closeButton;
	public TextView titleView;
	public ListView fileListView;
	/**
	 * Each rebuild puts files (type 2) ahead of folders (type 0), each group sorted on its own;
	 * below the root a type 1 go-up row is inserted at index 0.
	 */
	public ArrayList<InitialItem> fileItems;
	public FileUtil fileHelper = new FileUtil();
	public String currentPath;
	public String[] fileTypes;
	public FileChooseAdapter fileAdapter;
	public ArrayList<String> selectedPaths;
	public RelativeLayout bottomLayout;
	public Button uploadButton;
	public FileChooseActivity activity;
	public TextView selectedInfoView;
	/**
	 * Scroll state read by the scroll listener and saved per folder into scrollPositions before
	 * moving into a subfolder.
	 */
	public  int firstVisiblePosition;
	public int firstVisibleTop;
	/**
	 * Maps a folder path to {first visible position, top offset of the first child}, so going back
	 * to that folder restores where the list was.
	 */
	public  HashMap<String, int[]> scrollPositions;
	/**
	 * Cached items whose timestamp is compared with file sizes in isBackedUp.
	 */
	public ArrayList<TimedLabel> backupList;
	public boolean multiChoose = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_file);
		activity = this;
		setupViews();
		initData();
	}
	@Override
	public void onSwipeBack() {
		handleBack();
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Repeated menu key events from a held key are swallowed, while the first press still
		// passes through.
		if (event.getRepeatCount() > 0) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == event.KEYCODE_BACK) {
			handleBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	private void initData() {
		Intent intent = getIntent();
		// The requested extensions are used both to filter listings and to match a clicked file in
		// single-choose mode.
		fileTypes = intent.getStringArrayExtra("file_type");
		backupList = CustomApp.getInstance().getCacheItems();
		if(intent.hasExtra("is_mul_choose")){
			multiChoose = intent.getBooleanExtra("is_mul_choose", false);
		}
		currentPath = fileHelper.getRootPath();
		scrollPositions = new HashMap<String, int[]>();
		titleView.setText(currentPath);
		// The root listing has no go-up row, and unlike changeDirectory it marks backed-up files
		// in both modes.
		ArrayList<File> files= fileHelper.listFilesWithExtensions(currentPath, fileTypes);
		fileItems = new ArrayList<InitialItem>();
		for(File file : files){
			if(file.isDirectory()){
				InitialItem item =  new InitialItem();
				item.setType(0);
				item.setName(file.getName());
				item.setChecked(false);
				fileItems.add(item);
			}
		}
		fileItems = ListSorter.sortByInitial(fileItems);
		ArrayList<InitialItem> temp = new ArrayList<InitialItem>();
		for(File file : files){
			if(file.isFile()){
				InitialItem item =  new InitialItem();
				item.setType(2);
				item.setName(file.getName());
				item.setFileSize(file.length());
				item.setChecked(false);
				if(isBackedUp(item)){
					item.setStatus(1);
				}
				temp.add(item);
			}
		}
		temp = ListSorter.sortByInitial(temp);
		if(temp.size()>0){
			fileItems.addAll(0,temp);
		}
		fileAdapter = new FileChooseAdapter(this, fileItems,multiChoose);
		fileListView.setAdapter(fileAdapter);
		if(multiChoose){
			showBottomBar();
			// selectedPaths exists only in multi-choose mode; in single mode it stays null, which
			// handleBack and returnSelectedFiles check for.
			selectedPaths = new ArrayList<String>();
		}	else {
			hideBottomBar(); 
		}
	}

	private void setupViews() {
		toolbarHelper.titleBar(R.id.toolbar).init();
		bindViews();
		setListeners();
		titleView.setText("文件选择");
		if (CustomApp.getInstance().getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
			fileListView.setSelector(R.drawable.ripple_bg_white);
		}
		// Upload starts disabled, and toggleSelect enables it once at least one path is selected.
		uploadButton.setEnabled(false);
	}
	private void showBottomBar() {
		bottomLayout.setVisibility(View.VISIBLE);
	}
	private void hideBottomBar() {
		bottomLayout.setVisibility(View.GONE);
		selectedInfoView.setText("");
	}
	private void bindViews() {
		closeButton = (ImageButton) findViewById(R.id.ib_close);
		titleView = (TextView) findViewById(R.id.tv_title);
		fileListView = (ListView) findViewById(R.id.lv_files);
		bottomLayout = (RelativeLayout) findViewById(R.id.rl_bottom);
		selectedInfoView = (TextView) findViewById(R.id.tv_sel_file);
		uploadButton = (Button) findViewById(R.id.btn_upload);
	}
	/**
	 * A file counts as backed up when its byte size equals the timestamp of any cached label; for
	 * example, size 2048 matches a label with timestamp 2048. A null or empty list and zero-size
	 * files never match.
	 */
	private boolean isBackedUp(InitialItem item) {
		if(backupList == null) return false;
		if(backupList.size() == 0) return false;
		if(item.getFileSize() == 0) return false;
		boolean isan = false;
		for(TimedLabel label : backupList){
			if(item.getType() == 2){
				if(item.getFileSize() == label.getTimestamp()){
					isan = true;
					break;
				}
			}
		}
		return isan;
	}
	private void setListeners() {
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//如果是文件，则直接返回到上一个页面
				File file = new File(currentPath+fileItems.get(position).getName());
				if (file.isFile()) {
					if(!multiChoose){//单选
						// In single choose, the file is returned only if its lowercased name ends
						// with one of the lowercased requested types. Otherwise the click does nothing.
						String[] fts=  fileTypes;
						for(String ft : fts){
							ft = ft.toLowerCase();
							if(file.getName().toLowerCase().endsWith(ft)){
								Intent intent = new Intent();
								intent.putExtra("path", file.getPath());
								setResult(Activity.RESULT_OK,intent);
								finish();
								// finish() only schedules closing, so the lines after it still run
								// before the return.
								scrollPositions.clear();
								return ;
							}
						}									
					} else {//多选
						// Files marked as backed up (status 1) cannot be selected.
						if(fileItems.get(position).getStatus() == 1){
							ToastUtil.showToast(activity, "已备份");
							return;
						}
						String filePath = file.getAbsolutePath();
						toggleSelect(filePath,position);
					}
					return;
				}
				changeDirectory(position);
			}
		});
		fileListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
					// The first visible position is updated only when scrolling goes idle, while
					// the top offset is refreshed on every state change.
					if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
						firstVisiblePosition= fileListView.getFirstVisiblePosition();	
					}
					if(fileItems == null)	return;
					View v = fileListView.getChildAt(0);
					firstVisibleTop = (v==null)?0:v.getTop();
				}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		uploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnSelectedFiles();
			}
		});
	}
	
	private void handleBack() {
		//如果是最外层目录，返回列表页面
		if(currentPath.equals(fileHelper.getRootPath())){
			//未备份文件
			if(selectedPaths != null && selectedPaths.size() > 0){
					String msg = "已选中 "+selectedPaths.size() +" 个文件，暂不上传？";
					new ConfirmDialog(activity, R.style.dialog,msg , new ConfirmDialog.ConfirmListener() {
						@Override
						public void onConfirm(Dialog dialog) {
							dialog.dismiss();
							finish();
						}
					}).setTitle("提示").setConfirmText("暂不上传").show();	
				return;
			}
			//清空被选择的文件
			CustomApp.getInstance().setCacheItems(null);
			finish();
			return;
		}
		//如果下级目录，返回上级目录
		changeDirectory(0);
		
	}
	private void returnSelectedFiles() {
		// With nothing selected, the screen closes without setResult, so the caller receives the
		// default result.
		if(selectedPaths != null && selectedPaths.size() >0){
			Intent intent = new Intent();
			intent.putStringArrayListExtra("file_path_list", selectedPaths);
			setResult(Activity.RESULT_OK,intent);
		}
		finish();
	}
	private void toggleSelect(String absolutePath, int index) {
		//单个检查文件大小是否超过限制
		File selectedFile = new File(absolutePath);
		if(selectedFile.exists()){
			long fileSize = selectedFile.length();
			// The limit is 1024*1024*1024 = 1,073,741,824 bytes. The check runs before both
			// selecting and deselecting, and a missing file skips it.
			if(fileSize > 1024*1024*1024){
				ToastUtil.showToast(activity, R.string.not_accepted_1G);
				return;
			}
		}
		
		//如果已经选中过，反选
		if(fileItems.get(index).isChecked()){
			fileItems.get(index).setChecked(false);
			int selectedIndex = indexOfSelected(absolutePath);
			if(selectedIndex >=0 && selectedIndex < selectedPaths.size())
				selectedPaths.remove(selectedIndex);
		}	else{
			//没有选中过，选中
			if(selectedPaths.size()>=20){
				ToastUtil.showToast(activity, "单次最多选择20个文件");
				return;
			}
			fileItems.get(index).setChecked(true);
			if(!selectedPaths.contains(absolutePath)){
				selectedPaths.add(absolutePath);
			}
		}
		fileAdapter.notifyDataSetChanged();
		// The total is recomputed over every selected path, skipping paths that no longer exist or
		// are not files.
		long sum = 0;
		for(String item : selectedPaths){
			File f = new File(item);
			if(!f.exists()) continue;
			if(f.isFile()) 	sum+=f.length();
		}
		// If used space plus the selection reaches getStartTime, for example 900 + 100 against
		// 1000, the capacity dialog is shown. The method then returns with the row's new checked
		// state kept but the info text and upload button unchanged.
		long endSize = CustomApp.getInstance().getStartTime();
		if(getUsedSpace() + sum >= endSize){
			showExpandCapacityDialog();
			return;
		}
		String size = FileSizeUtil.formatSize(sum);
		selectedInfoView.setText(selectedPaths.size()+"个文件（"+size+"）");
		if(selectedPaths.size() == 0){
			uploadButton.setEnabled(false);
		}	else {
			uploadButton.setEnabled(true);
		}
	}
	/**
	 * Adds four values from CustomApp as space already used; toggleSelect compares this sum with
	 * getStartTime.
	 */
	private long getUsedSpace() {
		return CustomApp.getInstance().getEndTime()+CustomApp.getInstance().getLastSyncTime()+CustomApp.getInstance().getTotalSize()+CustomApp.getInstance().getTimestamp();
	}
	private void changeDirectory(int position) {
			// At the root there is no go-up row, so any position is a subfolder. Below the root,
			// position 0 drops the saved scroll of the folder being left and moves to its parent,
			// while other positions save the scroll and move down.
			if(currentPath.equals(fileHelper.getRootPath())){
				int[] offset = new int[]{firstVisiblePosition, firstVisibleTop};
				scrollPositions.put(currentPath, offset);
				currentPath += fileItems.get(position).getName()+File.separator;
				fileItems.clear();
			}	else {
				if(position == 0){
					File f = new File(currentPath);
					fileItems.clear();
					scrollPositions.remove(currentPath);
					// For example, "/a/b/" has parent "/a", which becomes "/a/" so later name
					// concatenation still works.
					currentPath = f.getParent()+File.separator;
				}	else {
					int[] offset = new int[]{firstVisiblePosition, firstVisibleTop};
					scrollPositions.put(currentPath, offset);
					currentPath += fileItems.get(position).getName()+File.separator;
					fileItems.clear();
				}
			}
			titleView.setText(currentPath);	
			ArrayList<File> files= fileHelper.listFilesWithExtensions(currentPath, fileTypes);
			for(File file : files){
				if(file.isDirectory()){
					InitialItem item = new InitialItem();
					item.setType(0);
					item.setName(file.getName());
					item.setChecked(false);
					fileItems.add(item);
				}
			}
			fileItems = ListSorter.sortByInitial(fileItems);
			ArrayList<InitialItem> temp = new ArrayList<InitialItem>();
			for(File file : files){
				if(file.isFile()){
					InitialItem item = new InitialItem();
					item.setType(2);
					item.setName(file.getName());
					item.setFileSize(file.length());
					// Checked state restored from selectedPaths and backed-up marking happen here
					// only in multi-choose mode.
					if(multiChoose){
						int index = indexOfSelected(file.getAbsolutePath());
						if(index>=0 && index<selectedPaths.size()){
							item.setChecked(true);
						}	else {
							item.setChecked(false);
						}
						if(isBackedUp(item)){
							item.setStatus(1);
						}
					}
					temp.add(item);
				}
			}
			temp = ListSorter.sortByInitial(temp);
			if(temp.size()>0){
				fileItems.addAll(0,temp);
			}
			//如果不是根目录
			if(!currentPath.equals(fileHelper.getRootPath())){
				InitialItem item = new InitialItem();
				item.setType(1);
				item.setName("返回上一级");
				item.setChecked(false);
				fileItems.add(0, item);
			}
			// A folder with a saved entry is one being returned to, so its old offset is restored;
			// otherwise the list starts at the top.
			boolean back = scrollPositions.containsKey(currentPath);
			fileListView.setAdapter(fileAdapter);
			if(back){
				int offset = scrollPositions.get(currentPath)[0];
				int top =  scrollPositions.get(currentPath)[1];
				fileListView.setSelectionFromTop(offset, top);
			}	else {
				fileListView.setSelectionFromTop(0, 0);
			}
	}
	private void showExpandCapacityDialog() {
		String msg = getResources().getString(R.string.expand_capacity);
		new ConfirmDialog(activity, R.style.dialog, msg, new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm(Dialog dialog) {
				dialog.dismiss();
				Intent intent = new Intent(FileChooseActivity.this,CloudSettingActivity.class);
				intent.putExtra("is_expend_capacity", true);
				startActivity(intent);
			}
		}).setTitle("提示").setConfirmText("扩容").show();	
	}
	/**
	 * Linear search by exact string equality; returns -1 when the path is not selected.
	 */
	private int indexOfSelected(String path) {
		for(int i=0; i<selectedPaths.size(); i++){
			String currentPath= selectedPaths.get(i);
			if(currentPath.equals(path))
				return i;
		}
		return -1;
	}
	public String getCurrentPath() {
		return currentPath;
	}
}
