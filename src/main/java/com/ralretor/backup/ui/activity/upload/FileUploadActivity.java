/*
 * Runs an upload screen. It reads file paths, a type code and an optional cloud directory from the
 * launching intent, shows the first file in a header and the rest in a list, and after one second
 * hands every path to the UploadManager singleton through fileHandler. uploadListener updates the
 * header with progress, rebuilds the list when the queue changes and records each started path in
 * filePaths. When the queue empties, failed tasks are queued again once; otherwise finishHandler
 * returns RESULT_OK with filePaths after a short delay. The cancel text finishes with
 * RESULT_CANCELED instead.
 */
package com.ralretor.backup.ui.activity.upload;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.upload2.UploadListener;
import app.upload2.UploadManager;
import app.util.FileSizeUtil;
import app.util.FileTypeUtil;
import app.util.ScreenUtils;

import fileitem.FileItem;
import app.image.ImageLoader;
import fileadapter.FileAdapter;

import com.ralretor.backup.model.service.upload.UploadTaskBean;
import com.ralretor.ui.activity.R;

import java.io.File;
import java.util.ArrayList;

public class FileUploadActivity extends Activity {

	/**
	 * Set to this in onCreate before any call to UploadManager.getInstance reads it.
	 */
	public FileUploadActivity context;
	public ArrayList<FileItem> uploadItems;
	public FileAdapter adapter;

	public ImageView cloudIcon;
	public TextView titleText;
	public ImageView fileIcon;
	public TextView fileNameText;
	public TextView fileSizeText;
	public TextView filePathText;
	public TextView progressText;
	public View divider;
	public ListView listView;
	public TextView cancelText;

	/**
	 * Paths whose upload has started, appended in onUploadStarted and returned in the result
	 * intent on both finish paths.
	 */
	public ArrayList<String> filePaths;

	public Animation cloudAnim;
	
	/**
	 * What-code of the delayed finish message; finishHandler does not check it.
	 */
	public final int updateMessageWhat = 1001;

	// failed uploads are retried once
	public boolean retried = false;

	/**
	 * Unpacks the bundle built by scheduleUpload and queues one task per path, all with the same
	 * type and directory.
	 */
	public Handler fileHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Bundle b = msg.getData();
			int fileType = b.getInt("fileType");
			String dirName = b.getString("dirName");
			ArrayList<String> filePathList = b
					.getStringArrayList("filePathList");
			if (filePathList != null && filePathList.size() > 0) {
				for (String filePath : filePathList) {
					File fi = new File(filePath);
					UploadManager.getInstance(context).addTask(fi, fileType,
							dirName);
				}
			}
			return false;
		}
	});

	public UploadListener uploadListener = new UploadListener() {

		@Override
		public void onUploadStarted(UploadTaskBean t) {

			String filePath = t.getFilePath();
			// Every start appends, so a file started again by the retry in onQueueEmpty is listed
			// twice.
			filePaths.add(filePath);

			startCloudAnimation();
		}

		@Override
		public void onUploadProgress(UploadTaskBean t, int progress) {
			if (t == null) {
				return;
			}

			progressText.setText(progress + "%");
			// Header details change only at 0%, when a task begins reporting; other values update
			// only the percent text. A file that is not a document, image or video keeps the
			// previous icon.
			if (progress == 0) {

				String filePath = t.getFilePath();
				String fileName = t.getFileName();
				
				if (FileTypeUtil.isDocument(filePath)) {
					int resourceId = FileTypeUtil
							.getDefaultFileIconResource(filePath);
					fileIcon.setImageResource(resourceId);
				} else if(FileTypeUtil.isImageFile(filePath)){
					ImageLoader.with(context)
					.load(filePath)
					.into(fileIcon);
				} else if(FileTypeUtil.isVideoFile(filePath)){
					ImageLoader.with(context)
					.load(filePath)
					.into(fileIcon);
				}
				
				fileNameText.setText(fileName);
				fileSizeText.setText(FileSizeUtil.getFileSizeString(filePath));
				filePathText.setText(filePath);
			}
		}

		@Override
		public void onUploadFailed(UploadTaskBean t) {

			// A failure is only logged here; the single retry happens in onQueueEmpty.
			Log.i("failed--->", "" + t.getFilePath());
		}

		// Failed tasks are queued again once. The activity finishes when the queue empties after
		// that, with the paths the server accepted.
		@Override
		public void onQueueEmpty() {
			ArrayList<UploadTaskBean> uploadTasks =  UploadManager.getInstance(context).getFailedTasks();
			if(!retried && uploadTasks!= null && uploadTasks.size() > 0) {
				retried = true;

				// The failed list is read before cancelUpload is called, and each task is added
				// back with its stored type and cloud directory.
				UploadManager.getInstance(context).cancelUpload();
				
				for (UploadTaskBean task : uploadTasks) {
					String filePath = task.getFilePath();
					int type = task.getFileType();
					String dirName = task.getCloudDirName();
					File fi = new File(filePath);
					UploadManager.getInstance(context).addTask(fi, type, dirName);
				}
				
			} else {
				// The header rows are hidden so the screen shows only the cloud and list while the
				// finish message is pending.
				fileIcon.setVisibility(View.GONE);
				fileNameText.setVisibility(View.GONE);
				fileSizeText.setVisibility(View.GONE);
				filePathText.setVisibility(View.GONE);
				progressText.setVisibility(View.GONE);
				
				// The finish runs 300 ms later through finishHandler.
				finishHandler.sendEmptyMessageDelayed(updateMessageWhat, 300);
			}
		}

		@Override
		public void onUploadListChanged(ArrayList<UploadTaskBean> data) {

			// uploadItems and adapter exist only when more than one path was given, so with one
			// file the list is never rebuilt.
			if (uploadItems != null) {
				uploadItems.clear();

				if (data != null && data.size() > 0) {
					for (UploadTaskBean task : data) {
						FileItem item = new FileItem();
						item.setFileName(task.getFileName());
						item.setFilePath(task.getFilePath());
						item.setSelected(false);
						uploadItems.add(item);
					}
				}
				
				// Failed tasks are appended after the active ones so they stay visible in the
				// list.
				ArrayList<UploadTaskBean> uploadTasks =  UploadManager.getInstance(context).getFailedTasks();
				if(uploadTasks!= null && uploadTasks.size() > 0) {
					for (UploadTaskBean task : uploadTasks) {
						FileItem item = new FileItem();
						item.setFileName(task.getFileName());
						item.setFilePath(task.getFilePath());
						item.setSelected(false);
						uploadItems.add(item);
					}
				}

				adapter.notifyDataSetChanged();
			}
		}

	};

	private void cancelUpload() {
		UploadManager.getInstance(context).cancelUpload();
		// A result intent is set only if some upload started; otherwise the activity finishes
		// without setting a result, which Android reports as RESULT_CANCELED with no data.
		if (filePaths != null && filePaths.size() > 0) {
			Intent intent = new Intent();
			intent.putStringArrayListExtra("file_path_list", filePaths);
			this.setResult(RESULT_CANCELED, intent);
		}

		this.finish();
		overridePendingTransition(R.anim.in_to, R.anim.out_to_top);
	}

	private void findViews() {
		cloudIcon = (ImageView) findViewById(R.id.iv_cloud);
		titleText = (TextView) findViewById(R.id.tv_title);
		fileIcon = (ImageView) findViewById(R.id.iv_file);
		fileNameText = (TextView) findViewById(R.id.tv_file_name);
		fileSizeText = (TextView) findViewById(R.id.tv_file_size);
		filePathText = (TextView) findViewById(R.id.tv_file_path);
		progressText = (TextView) findViewById(R.id.tv_upload_pro);
		divider = (View) findViewById(R.id.v_divider);
		listView = (ListView) findViewById(R.id.lv_items);
		cancelText = (TextView) findViewById(R.id.tv_cancel);
	}

	private void loadIntentData() {
		Intent intent = getIntent();

		// -1 when absent, which matches none of the icon branches below, so the layout's icon
		// stays.
		int fileType = intent.getIntExtra("file_type", -1);
		String dirName = null;

		if (intent.hasExtra("file_dir")) {
			dirName = intent.getStringExtra("file_dir");
		}

		ArrayList<String> filePathList = intent
				.getStringArrayListExtra("file_path_list");

		if (filePathList == null) {
			return;
		}

		if (filePathList.size() == 0) {
			return;
		}

		// The copy keeps every path for the delayed upload message, because filePathList itself
		// loses its first entry below.
		ArrayList<String> filePathCopy = new ArrayList<String>();

		for (String path : filePathList) {
			filePathCopy.add(path);
		}

		String firstPath = filePathList.get(0);
		File fi = new File(firstPath);

		// Type 2 gets a default icon chosen from the path, types 0 and 1 get a thumbnail in a 36
		// dp square centred vertically, and type 3 gets the fixed audio icon.
		if (fileType == 2) {
			int resourceId = FileTypeUtil
					.getDefaultFileIconResource(firstPath);
			fileIcon.setImageResource(resourceId);
		} else if (fileType == 0 || fileType == 1) {
			fileIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					ScreenUtils.dip2px(context, 36), ScreenUtils.dip2px(context,
							36));
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			fileIcon.setLayoutParams(layoutParams);

			ImageLoader.with(context)
				.load(firstPath)
				.into(fileIcon);
		} else if (fileType == 3) {
			fileIcon.setImageResource(R.drawable.ic_flag_audio);
		}

		// An empty string replaces a missing directory before it goes into the message bundle.
		if (dirName == null) {
			dirName = "";
		}
		scheduleUpload(fileType, dirName, filePathCopy);

		fileNameText.setText(fi.getName());
		fileSizeText.setText(FileSizeUtil.getFileSizeString(firstPath));
		filePathText.setText(firstPath);

		// The first path is removed because the header shows it; with one path the divider is
		// hidden and no list adapter is made.
		filePathList.remove(0);

		if (filePathList.size() == 0) {
			divider.setVisibility(View.GONE);
		} else {

			uploadItems = new ArrayList<FileItem>();

			for (String filePath : filePathList) {
				File f = new File(filePath);
				String fName = f.getName();

				FileItem item = new FileItem();
				item.setFileName(fName);
				item.setFilePath(filePath);
				item.setSelected(false);
				uploadItems.add(item);
			}

			adapter = new FileAdapter(context, uploadItems);
			listView.setAdapter(adapter);
		}
	}

	private void scheduleUpload(int fileType, String dirName,
			ArrayList<String> filePathList) {
		// The listener is registered before the message is posted, so callbacks from the tasks
		// queued one second later reach this screen.
		UploadManager.getInstance(context).setListener(uploadListener);

		Bundle b = new Bundle();
		b.putInt("fileType", fileType);
		b.putString("dirName", dirName);
		b.putStringArrayList("filePathList", filePathList);

		Message msg = fileHandler.obtainMessage();
		msg.setData(b);
		fileHandler.sendMessageDelayed(msg, 1000);
	}

	private void initUi() {
		findViews();
		setListeners();

		cloudAnim = AnimationUtils.loadAnimation(this, R.anim.cloud_ic_anim);
	}

	private void setListeners() {
		cancelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelUpload();
			}
		});
	}

	private void startCloudAnimation() {
		cloudIcon.startAnimation(cloudAnim);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Only repeated Menu events are swallowed; the first press still passes through.
		if (event.getRepeatCount() > 0) {
			if ((event.getKeyCode() == KeyEvent.KEYCODE_MENU)) {

				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so the screen closes only through cancel or after uploads finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void removeUploadItem(int position) {

		// Does nothing when there is no list or the position is past its end; otherwise the task
		// is dropped from the manager by path before the row is removed.
		if (uploadItems != null && uploadItems.size() > position) {
			FileItem item = uploadItems.get(position);
			String filePath = item.getFilePath();
			UploadManager.getInstance(context).removeTask(filePath);
			uploadItems.remove(position);
			adapter.notifyDataSetChanged();
		}
	}

	public Handler finishHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			
			// The manager is cancelled before the screen finishes with RESULT_OK and filePaths,
			// which may be empty.
			UploadManager.getInstance(context).cancelUpload();
			
			Intent intent = new Intent();
			intent.putStringArrayListExtra("file_path_list", filePaths);
			FileUploadActivity.this.setResult(RESULT_OK, intent);
			FileUploadActivity.this.finish();
			FileUploadActivity.this.overridePendingTransition(R.anim.in_to, R.anim.out_to_top);
			return false;
		}
	});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_upload);

		// Created before loadIntentData schedules uploads, since listener callbacks append to it.
		filePaths = new ArrayList<String>();
		context = this;
		initUi();

		loadIntentData();
	}

}
