/*
 * Restores text messages from a user-chosen CSV file into the device's SMS inbox provider. The
 * choose button opens ChooseFileActivity limited to .csv files, and onActivityResult records the
 * picked path in curFileName and enables import and preview. startImportCsv reads every record on
 * the UI thread into SmsInfo objects, decoding tokens in the body, then sets maxValue and shows a
 * progress dialog. It hands the list to a worker thread running importSms. Each inserted message
 * posts its running count to pbHandler, which updates the dialog and closes it after the last one;
 * read failures are sent to handlerDis.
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
import com.ralretor.model.po.SmsInfo;
import com.ralretor.utils.DeviceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * 短信导入Activity
 */
public class ImportSmsActivity extends Activity {
	private Button btnChoose, btnImport, btnPre;
	private ImageButton ibBack; // 返回
	private TextView tvFileName;
	/**
	 * Request code passed to startActivityForResult and checked in onActivityResult so only the
	 * chooser's reply is handled.
	 */
	public static final int REQUSET = 1;
	private String curFileName; // 当前文件路径
	private ImageView ivFlag;
	private LinearLayout llFileName;
	private Dialog dlgProgressbar;
	private ProgressBar pb;
	private TextView tvTip;
	/**
	 * Record count used as the progress bar maximum and as the divisor for the percentage; the
	 * dialog is only shown when it is at least 1.
	 */
	private int maxValue;
	/**
	 * Parsed messages in file order; startImportCsv rebuilds the list on each run, and importSms
	 * reads it on the worker thread only after it is complete.
	 */
	private ArrayList<SmsInfo> smsInfos;
	/**
	 * arg1 is the number of messages inserted so far. With maxValue 4, arg1 1 shows 25%, and arg1
	 * 4 shows 100%, toasts and dismisses the dialog.
	 */
	private Handler pbHandler = new Handler() {// 进度条
		public void handleMessage(android.os.Message msg) {
			pb.setProgress(msg.arg1);
			tvTip.setText(msg.arg1 * 100 / maxValue + "%");
			System.out.println(msg.arg1);
			if (msg.arg1 >= maxValue) {
				Toast.makeText(ImportSmsActivity.this, "已导入至短信！", 5000)
						.show();

				dlgProgressbar.dismiss();
			}
		};
	};
	/**
	 * Shows the format error for exceptions caught while reading the CSV, and closes a progress
	 * dialog if an earlier import created one.
	 */
	private Handler handlerDis = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Toast.makeText(ImportSmsActivity.this, "格式有误，或数据不存在！", 5000)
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
		setContentView(R.layout.sms_import);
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
				// Choosing a file requires DeviceUtil to report external storage; otherwise only a
				// toast is shown.
				if (!DeviceUtil.checkSDCard()) {
					Toast.makeText(ImportSmsActivity.this,
							R.string.check_sd_tip, 5000).show();
				} else {
					Intent intent = new Intent(ImportSmsActivity.this,
							ChooseFileActivity.class);
					String type[] = { ".csv" };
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
				if (curFileName.endsWith(".csv")) {// csv
					// 开始csv
					startImportCsv();
				}
			}
		});
		btnPre = (Button) findViewById(R.id.btn_pre_view);
		btnPre.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the selected CSV in any app that views text/plain through a file Uri, so
				// the raw rows can be checked before import.
				Intent it = new Intent(Intent.ACTION_VIEW);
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
		// Any returned path enables import, but only a .csv path updates curFileName, the label,
		// the icon and the preview button; another extension keeps the previous path.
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
		// 读取csv中数据到集合中
		smsInfos = new ArrayList<SmsInfo>();
		// The whole file is read into memory before any conversion, so a bad row anywhere stops
		// the import before a single message is inserted.
		try {
			// 文件的路径，分隔符，编码格式
			CsvReader r = new CsvReader(curFileName, ',', Charset.forName("UTF-8"));
			ArrayList<String[]> csvList = new ArrayList<String[]>(); // 用来保存数据
			// Every record is kept, the first line included; a header row would be treated as a
			// message.
			while (r.readRecord()) {
				// 遍历完后放入csvList
				csvList.add(r.getValues());
			}
			r.close();
			System.out.println("");

			// 遍历csvList的每一条记录
			int size = csvList.size();
			// Columns are read by position: 0 name, 1 number, 2 body, 3 date, 4 type. A row with
			// fewer than five fields throws ArrayIndexOutOfBoundsException, which is caught below
			// and discards all rows.
			for (int row = 0; row < size; row++) {
				// 姓名、号码、内容、时间、类型
				SmsInfo info = new SmsInfo();
				System.out.println(csvList.get(row).length);
				info.setName(csvList.get(row)[0]);
				info.setPhoneNumber(csvList.get(row)[1]);
				// Restores characters that were stored as tokens in the body. c-o-m-m-a becomes
				// ",", C-O-M-M-A becomes "，", u-0-0-0-a a newline, u-0-0-0-9 a tab and u-0-0-0-d a
				// carriage return. For example, "a c-o-m-m-a b" becomes "a , b".
				String smsbody = csvList.get(row)[2].replaceAll("c-o-m-m-a", ",").replaceAll("C-O-M-M-A", "，")
						.replaceAll("u-0-0-0-a", "\n").replaceAll("u-0-0-0-9", "\t").replaceAll("u-0-0-0-d", "\r");
				info.setSmsbody(smsbody);
				// Date and type stay as the raw strings from the file; importSms passes them to
				// the provider unchanged.
				info.setDate(csvList.get(row)[3]);
				info.setType(csvList.get(row)[4]);
				System.out.println("dddddddddddd");
				System.out.println(csvList.get(row)[0]);
				System.out.println(smsbody);
				System.out.println(csvList.get(row)[3]);
				System.out.println(csvList.get(row)[4]);
				smsInfos.add(info);
			}
			// An empty file reports the error directly here and returns before maxValue, the
			// dialog or the thread are set up.
			if (smsInfos.size() < 1) {
				Toast.makeText(ImportSmsActivity.this, "格式有误，或数据不存在！", 5000)
						.show();
				return;
			}
			// Must be set before showDlg, because buildDlgProgressbar reads it as the bar maximum
			// and pbHandler divides by it.
			maxValue = smsInfos.size();
			System.out.println("maps.size()--->" + smsInfos.size());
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
		}
		// Showing the dialog before starting the thread guarantees pb and tvTip exist when the
		// first progress message is handled.
		showDlg();
		// 写入数据库中，开启线程
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				importSms();
			}
		});
		t.start();

	}

	/**
	 * Runs on the worker thread. For each SmsInfo in list order it inserts one row into the inbox
	 * URI with the address, body, date and type columns, then posts progress.
	 */
	private void importSms() {
		int numbers = smsInfos.size();
		ContentResolver resolver = getContentResolver();
		Uri uri = Uri.parse("content://sms/inbox");
		for (int i = 0; i < numbers; i++) {
			SmsInfo info = smsInfos.get(i);
			String name = info.getName();
			String phoneNumber = info.getPhoneNumber();
			String smsbody = info.getSmsbody();
			String date = info.getDate();
			String type = info.getType();
			System.out.println("phoneNumber--->" + phoneNumber);
			System.out.println("body--->" + smsbody);
			System.out.println("date--->" + date);
			System.out.println("type--->" + type);
			ContentValues values = new ContentValues();
			values.put("address", phoneNumber);
			values.put("body", smsbody);
			values.put("date", date);
			values.put("type", type);
			resolver.insert(uri, values);

			// arg1 is i + 1, so the final message carries maxValue and triggers the dismiss in
			// pbHandler.
			Message msg = pbHandler.obtainMessage();
			System.out.println("i--->" + i);
			msg.arg1 = i + 1;
			pbHandler.sendMessage(msg);
		}
	}

	private void showDlg() {
		buildDlgProgressbar();
		dlgProgressbar.show();
	}

	/**
	 * Builds a new non-cancelable dialog for each import and reassigns pb and tvTip for pbHandler;
	 * only pbHandler or handlerDis dismisses it.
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
		// Consumes repeated MENU key events while the key is held; the initial press and all other
		// keys go to the default dispatch.
		if (event.getRepeatCount() > 0 && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
