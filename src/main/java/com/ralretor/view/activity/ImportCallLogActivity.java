/*
 * Imports call-log entries from a user-chosen CSV file into the device call log. The choose button
 * opens ChooseFileActivity limited to .csv files, and onActivityResult stores the returned path in
 * curFileName and enables import and preview. startImportCsv parses the whole file on the UI
 * thread into maps, sets maxValue to the row count, shows the progress dialog, then starts a
 * worker thread running importCallLog. That worker inserts one row per record and posts each
 * running count to pbHandler, which updates the dialog and closes it after the last row. Parse
 * failures go to handlerDis instead.
 */
package com.ralretor.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.csvreader.CsvReader;
import com.ralretor.utils.DeviceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

public class ImportCallLogActivity extends Activity {
	private Button btnChoose, btnImport , btnPre;
	private ImageButton ibBack; // 返回
	private TextView tvFileName;
	/**
	 * Request code passed to startActivityForResult and matched in onActivityResult to recognise
	 * the file chooser's reply.
	 */
	public static final int REQUSET = 1;
	private String curFileName; // 当前文件路径
	private ImageView ivFlag;
	private LinearLayout llFileName;
	/**
	 * One map per CSV record, keyed name, phoneNumber, date, duration and type; startImportCsv
	 * fills it completely before the worker thread starts, and the thread only reads it.
	 */
	private ArrayList<HashMap<String, String>> maps;
	private Dialog dlgProgressbar;
	private ProgressBar pb;
	private TextView tvTip;
	/**
	 * Number of parsed records, used both as the progress bar maximum and as the percentage
	 * divisor; it is at least 1 whenever the dialog is shown, because an empty parse returns
	 * first.
	 */
	private int maxValue;
	/**
	 * Receives the count of rows written so far in arg1. With maxValue 3, arg1 1 shows 33% by
	 * integer division, and arg1 3 shows 100%, toasts and dismisses the dialog.
	 */
	private Handler pbHandler = new Handler() {
		public void handleMessage(Message msg) {
			pb.setProgress(msg.arg1);
			tvTip.setText(msg.arg1 * 100 / maxValue + "%");
			System.out.println(msg.arg1);
			if (msg.arg1 >= maxValue) {
				Toast.makeText(ImportCallLogActivity.this, "已导入至通话记录！", 5000)
						.show();
				dlgProgressbar.dismiss();
			}
		};
	};
	/**
	 * Shows the format error for any exception caught in startImportCsv, and closes a progress
	 * dialog if an earlier import created one.
	 */
	private Handler handlerDis = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Toast.makeText(ImportCallLogActivity.this, "格式有误，或数据不存在！", 5000)
					.show();
			// 读取失败时进度框可能尚未创建
			if (dlgProgressbar != null) {
				dlgProgressbar.dismiss();
			}
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calllog_import);
		initView();
	}

	private void initView() {
		ibBack = (ImageButton) findViewById(R.id.ib_back);
		ibBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		btnChoose = (Button) findViewById(R.id.btn_choose);
		btnChoose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A file can only be chosen when DeviceUtil reports external storage available;
				// otherwise a toast is shown and nothing starts.
				if (!DeviceUtil.checkSDCard()) {
					Toast.makeText(ImportCallLogActivity.this,
							R.string.check_sd_tip, 5000).show();
				} else {
					Intent intent = new Intent(ImportCallLogActivity.this,
							ChooseFileActivity.class);
					// 添加文件名过滤类型(数组形式)
					String type[] = { ".csv" };
					// 文件过滤（csv）
					intent.putExtra("types", type);
					startActivityForResult(intent, REQUSET);
				}
			}
		});
		tvFileName = (TextView) findViewById(R.id.tv_name);
		btnImport = (Button) findViewById(R.id.btn_import);
		btnImport.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				System.out.println("curFileName-->" + curFileName);
				// 点击导入的时候判断文件类型
				if(curFileName.endsWith(".csv")){//csv
					//csv
					startImportCsv();
				}
			}
		});
		btnPre = (Button) findViewById(R.id.btn_pre_view);
		btnPre.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					// Hands the chosen file to any viewer registered for text/plain through a file
					// Uri, so the CSV can be inspected before importing.
					Intent it=new Intent(Intent.ACTION_VIEW);     
				    it.addCategory(Intent.CATEGORY_DEFAULT);     
				    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    Uri uri = Uri.fromFile(new File(curFileName));     
				    it.setDataAndType(uri, "text/plain");     
					startActivity(it);
			}
		});
		ivFlag = (ImageView) findViewById(R.id.iv_flag);
		llFileName = (LinearLayout) findViewById(R.id.ll_name);
		llFileName.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				System.out.println("ok");
				if (curFileName == null) {

				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Import is enabled for any path the chooser returns, but only a .csv path replaces
		// curFileName, updates the label and enables preview; another extension leaves the
		// previous path in place.
		if (requestCode == REQUSET && resultCode == RESULT_OK) {
			String path = data.getStringExtra("path");
			ivFlag.setVisibility(View.VISIBLE);
			btnImport.setEnabled(true);
			if (path.endsWith(".csv")) {
				curFileName = path;
				tvFileName.setText("csv文件：" + curFileName);
				tvFileName.setTextColor(Color.rgb(0, 0, 0));
				btnPre.setEnabled(true);
				ivFlag.setImageResource(R.drawable.file_csv);
			}
		}
	}

	private void startImportCsv() {
		System.out.println("curFileName-->" + curFileName);
		// A fresh list on every run, so a second import never repeats rows from the first.
		maps = new ArrayList<HashMap<String, String>>();
		try {
			// 文件的路径，分隔符，编码格式
			CsvReader r = new CsvReader(curFileName, ',', Charset.forName("UTF-8"));
			ArrayList<String[]> csvList = new ArrayList<String[]>(); // 用来保存数据
			// Every record is kept, including the first line; no header row is skipped, so the
			// file is expected to hold data rows only.
			while (r.readRecord()) {
				csvList.add(r.getValues());
			}
			r.close();
			System.out.println("");
			// 遍历csvList
			for (int row = 0; row < csvList.size(); row++) {
				// 姓名、号码、时间、通话时长、通话类型
				HashMap<String, String> map = new HashMap<String, String>();
				// Columns are taken by position: 0 name, 1 number, 2 date, 3 duration, 4 type. A
				// row with fewer than five fields throws ArrayIndexOutOfBoundsException, which
				// aborts the whole import before anything is written; extra fields are ignored.
				map.put("name", csvList.get(row)[0]);
				map.put("phoneNumber", csvList.get(row)[1]);
				map.put("date", csvList.get(row)[2]);
				map.put("duration", csvList.get(row)[3]);
				map.put("type", csvList.get(row)[4]);
				maps.add(map);
			}
			// An empty file shows the error directly, without handlerDis, and returns before the
			// dialog or the thread exist.
			if (maps.size() < 1) {
				Toast.makeText(ImportCallLogActivity.this, "格式有误，或数据不存在！",5000).show();
				return;
			}
			// Must be set before showDlg, since buildDlgProgressbar reads it as the bar maximum.
			maxValue = maps.size();
			System.out.println("maps.size()--->" + maps.size());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			handlerDis.sendEmptyMessage(0);
			return;
		} catch (IOException e) {
			e.printStackTrace();
			handlerDis.sendEmptyMessage(0);
			return;
		}catch(ArrayIndexOutOfBoundsException e){
			e.printStackTrace();
			handlerDis.sendEmptyMessage(0);
			return;
		} catch(Exception e){
			e.printStackTrace();
			handlerDis.sendEmptyMessage(0);
			return;
		}
		// The dialog is built and shown before the thread starts, so pb and tvTip are assigned
		// before the first progress message arrives.
		showDlg();
		// 写入数据库中，开启线程
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				importCallLog();
			}
		});
		t.start();

	}

	/**
	 * Runs on the worker thread and touches no views. Each field goes into the call log as the raw
	 * CSV string, one insert per record in file order, and after each insert the 1-based count is
	 * posted to pbHandler.
	 */
	private void importCallLog() {
		int mapSize = maps.size();
		ContentResolver resolver = getContentResolver();
		for (int i = 0; i < mapSize; i++) {
			HashMap<String, String> map = maps.get(i);
			String name = map.get("name");
			String phoneNumber = map.get("phoneNumber");
			String date = map.get("date");
			String duration = map.get("duration");
			String type = map.get("type");
			ContentValues values = new ContentValues();
			values.put(CallLog.Calls.CACHED_NAME, name);
			values.put(CallLog.Calls.NUMBER, phoneNumber);
			values.put(CallLog.Calls.DATE, date);
			values.put(CallLog.Calls.DURATION, duration);
			values.put(CallLog.Calls.TYPE, type);
			resolver.insert(CallLog.Calls.CONTENT_URI, values);
			Message msg = pbHandler.obtainMessage();
			msg.arg1 = i + 1;
			pbHandler.sendMessage(msg);
		}
	}

	private void showDlg() {
		buildDlgProgressbar();
		dlgProgressbar.show();
	}

	/**
	 * Inflates a new dialog for each import and reassigns pb and tvTip, which pbHandler writes to.
	 * The dialog is not cancelable, so only pbHandler or handlerDis closes it.
	 */
	private void buildDlgProgressbar() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater factory = getLayoutInflater();
		View layout = factory.inflate(R.layout.dlg_progressbar, null);// 加载布局
		pb = (ProgressBar) layout.findViewById(R.id.pb);
		System.out.println("maxValue--->" + maxValue);
		pb.setMax(maxValue);// 以记录条数作为进度最大值
		TextView tvWords = (TextView) layout.findViewById(R.id.tv_words);
		tvWords.setText("正在导入...");
		builder.setView(layout);
		tvTip = (TextView) layout.findViewById(R.id.tv_tip);
		dlgProgressbar = builder.create();
		dlgProgressbar.setCancelable(false);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Swallows auto-repeated MENU key events from a held key; the first press and every other
		// key reach the default dispatch.
		if (event.getRepeatCount() > 0 && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
