/*
 * Lists the device's SMS messages grouped by contact and exports them to external storage, either
 * as one text file per phone number or as a single CSV file. On create, messages are loaded once
 * from SmsPicker, each sender number is mapped to a contact display name where one exists, and the
 * list shows a message count for each name or number. Either export first builds a progress
 * dialog, which sets maxValue, and then runs on a new thread. The thread posts running counts to
 * pbHandler, which updates the bar and closes the dialog. fName is written by the export thread
 * and read by the handler for its toast.
 */
package com.ralretor.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.csvreader.CsvWriter;
import com.ralretor.model.SmsPicker;
import com.ralretor.model.po.ContactSection;
import com.ralretor.model.po.SmsInfo;
import com.ralretor.model.vo.ContactExportOpera;
import com.ralretor.model.vo.Sms;
import com.ralretor.utils.DeviceUtil;
import com.ralretor.utils.FileUtil;
import app.util.DateFormatter;
import com.ralretor.view.adapter.ContactBakOperaAdapter;
import com.ralretor.view.adapter.SmsListAdapter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class SmsBakActivity extends Activity {

	private ImageButton ibBack;
	private Button btnExport;
	private ListView lvSms;
	private ArrayList<Sms> list;
	private ArrayList<SmsInfo> infos;
	private ArrayList<ContactSection> contacts;
	private Dialog dlgExportSms;
	private ProgressBar pb;
	private TextView tvTip;
	private int maxValue;
	private String fName;
	private Dialog dlgProgressbar;

	/**
	 * Built on the main thread, so export threads post progress here and only this handler touches
	 * the views. Percent is arg1 * 100 / maxValue in integer math, e.g. 37 of 150 gives 24%. The
	 * dialog closes when a message carries exactly maxValue, or with a failure tip on what 1.
	 */
	private Handler pbHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pb.setProgress(msg.arg1);
			tvTip.setText(new StringBuilder(String.valueOf(msg.arg1 * 100
					/ maxValue)).append("%"));
			if (msg.what == 1) {
				Toast.makeText(SmsBakActivity.this,
						"导出失败:" + fName, 5000).show();
				dlgProgressbar.dismiss();
			} else if (msg.arg1 == maxValue && dlgProgressbar.isShowing()) {
				Toast.makeText(SmsBakActivity.this,
						"成功导出至:" + fName, 5000).show();
				dlgProgressbar.dismiss();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_bak);
		initView();
		initLv();
	}

	private void initView() {
		ibBack = (ImageButton) findViewById(R.id.ib_back);
		ibBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SmsBakActivity.this.finish();
			}
		});

		btnExport = (Button) findViewById(R.id.btn_export_sms);
		btnExport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This check runs before the dialog is built, so the dialog title never reports
				// zero messages.
				if (!DeviceUtil.checkSDCard()) {
					Toast.makeText(SmsBakActivity.this,
							R.string.check_sd_tip, 5000).show();
				} else if (infos.size() == 0) {
					Toast.makeText(SmsBakActivity.this,
							R.string.sms_not_exist, 5000).show();
				} else {
					buildDlgExportSms();
					dlgExportSms.show();
				}
			}
		});
	}

	/**
	 * A new dialog is built on every click, so its title always shows the current infos.size().
	 */
	private void buildDlgExportSms() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = getLayoutInflater().inflate(R.layout.dlg_bak_opera, null);
		// 设置标题
		String title = new StringBuilder(getResources().getString(
				R.string.export_sms))
				.append("(")
				.append(getResources().getString(R.string.total))
				.append(" ")
				.append(infos.size())
				.append(getResources().getString(R.string.num_call_record))
				.append(" )").toString();
		builder.setTitle(title);
		builder.setIcon(R.drawable.item_export);
		builder.setView(view);

		ListView lv = (ListView) view.findViewById(R.id.lv_dlg_bak_opera);
		ArrayList<ContactExportOpera> operas = new ArrayList<ContactExportOpera>();
		operas.add(new ContactExportOpera(R.drawable.folder, getResources()
				.getString(R.string.export_contact_folder)));
		operas.add(new ContactExportOpera(R.drawable.file_csv, getResources()
				.getString(R.string.export_contact_csv)));
		ContactBakOperaAdapter adapter = new ContactBakOperaAdapter(this, operas);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parentView, View childView,
					int position, long id) {
				// The same checks run again when an item is picked, so storage removed while the
				// dialog is open is caught before any export starts.
				if (!DeviceUtil.checkSDCard()) {
					Toast.makeText(SmsBakActivity.this,
							R.string.check_sd_tip, 5000).show();
				} else if (infos.size() == 0) {
					Toast.makeText(SmsBakActivity.this,
							R.string.sms_not_exist, 5000).show();
				} else {
					// Positions follow the order operas was filled in: 0 is the folder export and
					// 1 is the CSV export.
					switch (position) {
					case 0:
						startExportFolder();
						break;
					case 1:
						startExportCsv();
						break;
					default:
						break;
					}
					// The dialog closes only when an export starts; after a failed check it stays
					// open.
					dlgExportSms.dismiss();
				}
			}
		});

		builder.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dlgExportSms.dismiss();
					}
				});

		dlgExportSms = builder.create();
	}

	private void initLv() {
		lvSms = (ListView) findViewById(R.id.lv_sms_bak);
		list = new ArrayList<Sms>();

		// infos is loaded once here; the folder export and the progress maximum both rely on this
		// same list.
		infos = SmsPicker.getInstance(this).getSmsInfo();
		System.out.println("infos.size()--->" + infos.size());
		if (infos.size() != 0) {
			ArrayList<String> phoneNums = new ArrayList<String>();
			String phone, name;
			for (SmsInfo info : infos) {
				phone = info.getPhoneNumber();
				name = getContactByAddr(phone);
				System.out.println("name--->" + name);
				// With no matching contact the raw number stands in as the name, so a message
				// always has a grouping key.
				if (name == null) {
					info.setName(phone);
					phoneNums.add(phone);
				} else {
					info.setName(name);
					phoneNums.add(name);
				}
			}

			// Each distinct key is counted over the full list, e.g. keys [Ann, 555, Ann] give
			// Sms("Ann", 2) and Sms("555", 1). HashSet iteration order decides the row order, so
			// rows are not sorted.
			Set<String> uniqueSet = new HashSet<String>(phoneNums);
			for (String temp : uniqueSet) {
				list.add(new Sms(temp, Collections.frequency(phoneNums, temp)));
			}

			SmsListAdapter adapter = new SmsListAdapter(this, list);
			lvSms.setAdapter(adapter);
		} else {
			Toast.makeText(this, R.string.sms_not_exist, 5000).show();
		}
	}

	/**
	 * Returns the display_name of the first PhoneLookup row for the number, or null when the
	 * lookup yields no row.
	 */
	private String getContactByAddr(String add) {
		String name = null;
		Uri personUri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI, add);
		Cursor cur = getContentResolver().query(personUri,
				new String[] { "display_name" }, null, null, null);
		if (cur.moveToFirst()) {
			int nameIdx = cur.getColumnIndex("display_name");
			name = cur.getString(nameIdx);
		}

		cur.close();

		return name;
	}

	private void startExportCsv() {
		// showDlg runs before the thread starts, so pb, tvTip and maxValue are set before any
		// progress message can reach the handler.
		showDlg();
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				exportSmsCsv();
			}
		});
		thread.start();
	}

	private void startExportFolder() {
		showDlg();
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				exportSmsFolder();
			}
		});
		thread.start();
	}

	private void exportSmsFolder() {
		FileUtil fileUtil = new FileUtil();
		// A timestamped folder name is set on the worker thread; the handler later shows it in its
		// toast.
		fName = "短信备份" + DateFormatter.getCurrentTime();
		fileUtil.createFolderInSd("通讯备份" + fileUtil.separator + "短信"
				+ fileUtil.separator + fName);
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		try {
			int count = 0;
			for (SmsInfo info : infos) {
				System.out.println("aaaaa--->" + info);

				String fileName;
				File file;

				fileName = info.getPhoneNumber() + ".txt";
				file = new File(fName, fileName);
				if (!fileUtil.isSdFileExist("短信备份", fileName)) {
					file = fileUtil.createFileInSdCard("通讯备份"
							+ fileUtil.separator + "短信" + fileUtil.separator
							+ fName, fileName);
				}

				// The writer opens in append mode, so all messages from one number build up in the
				// same .txt file, one block each.
				FileWriter fw = new FileWriter(file, true);
				BufferedWriter bw = new BufferedWriter(fw);
				
				// Type "2" entries are labelled with the device owner's label; all other types are
				// labelled with the sender number.
				if(info.getType().equals("2")) {
					bw.write("本机号码： "+ info.getSmsbody());
				} else {
					bw.write(info.getPhoneNumber() + "： " + info.getSmsbody());
				}
				bw.newLine();
				// The stored date is parsed as epoch milliseconds; a non-numeric value would throw
				// NumberFormatException, which the IOException catch does not handle.
				Date d = new Date(Long.parseLong(info.getDate()));
				bw.write("时间：" + dateFormat.format(d));
				bw.newLine();
				bw.write("----------------------------------------------");
				bw.newLine();

				bw.flush();
				fw.flush();
				bw.close();
				fw.close();

				// After the last message count equals infos.size(), which is maxValue, and the
				// handler closes the dialog with a success toast.
				count++;
				Message msg = pbHandler.obtainMessage();
				msg.arg1 = count;
				pbHandler.sendMessage(msg);
			}
		} catch (IOException e) {
			e.printStackTrace();
			pbHandler.sendEmptyMessage(1);
		}
	}

	private void exportSmsCsv() {
		FileUtil fileUtil = new FileUtil();
		fName = "短信备份" + DateFormatter.getCurrentTime() + ".csv";
		String path = fileUtil.getSdCardRoot() + "通讯备份" + File.separator + "短信"
				+ File.separator + fName;
		// The empty file is created before CsvWriter opens the same path built above.
		fileUtil.createFileInSdCard("通讯备份" + fileUtil.separator + "短信", fName);

		try {
			final CsvWriter writer = new CsvWriter(path, ',',
					Charset.forName("UTF-8"));
			// Rows here come from a fresh read through SmsPicker.export, not from infos; the
			// dialog closes on success only if a reported count equals maxValue.
			SmsPicker.getInstance(this).export(new SmsPicker.ReadListener() {

				@Override
				public void onRead(String address, String person, String body,
						String date, String type, int count) {
					// Commas, full-width commas, newlines, tabs and carriage returns are replaced
					// with marker text, so the body itself holds none of these characters.
					body = body.replaceAll(",", "c-o-m-m-a");
					body = body.replaceAll("，", "C-O-M-M-A");
					body = body.replaceAll("\n", "u-0-0-0-a");
					body = body.replaceAll("\t", "u-0-0-0-9");
					body = body.replaceAll("\r", "u-0-0-0-d");
					System.out.println("body--->" + body);
					// Column order per row: person, address, body, date, type.
					String[] arr = { person, address, body, date, type };
					
					try {
						writer.writeRecord(arr);

						Message msg = pbHandler.obtainMessage();
						msg.arg1 = count;
						pbHandler.sendMessage(msg);
					} catch (IOException e) {
						e.printStackTrace();
						pbHandler.sendEmptyMessage(1);
					}
				}
			});
			writer.flush();
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
			pbHandler.sendEmptyMessage(1);
		}
	}

	private void showDlg() {
		buildDlgProgressbar();
		dlgProgressbar.show();
	}

	/**
	 * 创建导出进度条对话框
	 */
	private void buildDlgProgressbar() {
		AlertDialog.Builder builder = new AlertDialog.Builder(SmsBakActivity.this);
		View view = getLayoutInflater().inflate(R.layout.dlg_progressbar, null);

		pb = (ProgressBar) view.findViewById(R.id.pb);
		// maxValue is set here, alongside the bar's maximum, and the handler divides by it to get
		// the percentage.
		pb.setMax(maxValue = infos.size());

		builder.setView(view);
		tvTip = (TextView) view.findViewById(R.id.tv_tip);
		dlgProgressbar = builder.create();
		// Back cannot close this dialog; only the handler dismisses it, when progress reaches
		// maxValue or an export fails.
		dlgProgressbar.setCancelable(false);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only repeated MENU key events, such as those sent while the key is held, are consumed;
		// the first press and all other keys pass through.
		if (event.getRepeatCount() > 0) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_MENU)
				return true;
		}
		return super.dispatchKeyEvent(event);
	}

}
