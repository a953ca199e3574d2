/*
 * Lists the device call log and exports it to a file as Excel, plain text or CSV. On create, the
 * records from the call-log picker are kept in list and converted into display rows in callRecords
 * for the list view. The export button opens a dialog with three format choices. Each choice shows
 * a progress dialog and starts a background thread that writes the file and posts the running
 * record count to pbHandler. pbHandler updates the bar and percentage on the UI thread and closes
 * the dialog when the count reaches maxValue. That value is set from list's size when the progress
 * dialog is built.
 */
package com.ralretor.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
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
import com.ralretor.model.CallLogPicker;
import com.ralretor.model.po.Call;
import com.ralretor.model.vo.CallRecord;
import com.ralretor.model.vo.ContactExportOpera;
import com.ralretor.utils.DeviceUtil;
import com.ralretor.utils.FileUtil;
import app.util.DateFormatter;
import com.ralretor.view.adapter.CallRecordListAdapter;
import com.ralretor.view.adapter.ContactBakOperaAdapter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class CallBakActivity extends Activity
{
	private ImageButton ibBack;
	private Button btnExport;
	private ListView lvCall;
	private CallRecordListAdapter adapter;
	/**
	 * Display rows built from list in initLv. When a call has no name, the number is moved into
	 * the name field and the phone field is left empty. The text export uses that empty phone
	 * field.
	 */
	private ArrayList<CallRecord> callRecords;
	/**
	 * Raw call entries from the picker. They are the source for the Excel export and for the
	 * record count shown in the dialogs.
	 */
	private ArrayList<Call> list;
	private Dialog dlgExportCall;
	private Dialog dlgProgressbar;
	private ProgressBar pb;
	private TextView tvTip;
	/**
	 * Total record count used as the progress bar maximum and as the count that marks an export
	 * finished in pbHandler and the CSV listener.
	 */
	private int maxValue;
	/**
	 * Set by whichever export ran last and read by pbHandler for the success toast.
	 */
	private String fileName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_bak);
		initView();
		initLv();
	}
	
	private void initView()
	{
		ibBack = (ImageButton)this.findViewById(R.id.ib_back);
		ibBack.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				CallBakActivity.this.finish();
			}
		});
		
		btnExport = (Button)this.findViewById(R.id.btn_export_call);
		btnExport.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Checks storage first, then whether any call records were loaded, before it
				// builds the format dialog.
				if (!DeviceUtil.checkSDCard())
				{
					Toast.makeText(CallBakActivity.this, R.string.check_sd_tip, 5000).show();
					return;
				}
				else if (CallBakActivity.this.list == null || (CallBakActivity.this.list != null && CallBakActivity.this.list.size() == 0))
				{
					Toast.makeText(CallBakActivity.this, R.string.call_record_not_exist, 5000).show();
					return;
				}
				// The dialog is rebuilt on every click so its title shows the current record
				// count.
				CallBakActivity.this.buildDlgExportCall(CallBakActivity.this.list.size());
				CallBakActivity.this.dlgExportCall.show();
			}
		});
	}
	
	private void initLv()
	{
		lvCall = (ListView)this.findViewById(R.id.lv_call_bak);
		callRecords = new ArrayList<CallRecord>();
		// The picker's result is used directly. If it is empty, no adapter is attached and only a
		// toast is shown.
		list = CallLogPicker.getInstance(this).getRecords();
		
		if (list.size() != 0)
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			for (Call call : list)
			{
				String name = call.getName();
				String phoneNum = call.getPhoneNumber();
				
				String duration = call.getDuration();
				duration = "时长：" + duration + "秒";
				
				// Calls with a null or empty name show the number as the name and leave the phone
				// field empty, so the row is not shown as "name (number)".
				if (name == null)
				{
					name = phoneNum;
					phoneNum = "";
				}
				else if (name.length() == 0)
				{
					name = phoneNum;
					phoneNum = "";
				}
				
				String date = call.getDate();
				Date d;
				// The stored date is parsed as epoch milliseconds. If that fails, list is cleared
				// and the method returns early. The adapter is then never attached, and the export
				// button reports that there are no records.
				try
				{
					d = new Date(Long.parseLong(date));
				}
				catch (Exception e)
				{
					this.list.clear();
					Toast.makeText(this, "通话记录数据异常，初始化失败！", 5000).show();
					e.printStackTrace();
					return;
				}
				
				date = dateFormat.format(d);
				date = "时间：" + date;
						
				String type = call.getType();
				// The stored type is a numeric string mapped through the CallLog constants. For
				// example, "2" matches OUTGOING_TYPE, and any value outside the three handled
				// types becomes the unknown label.
				int _type = Integer.parseInt(type);
				switch (_type)
				{
				case CallLog.Calls.INCOMING_TYPE:
					type = "拨入";
					break;
				case CallLog.Calls.MISSED_TYPE:
					type = "未接";
					break;
				case CallLog.Calls.OUTGOING_TYPE:
					type = "拨出";
					break;
				default:
					type = "未知";
					break;
				}
				
				callRecords.add(new CallRecord(name, phoneNum, duration, date, type));
			}
			adapter = new CallRecordListAdapter(this, this.callRecords);
			lvCall.setAdapter(adapter);
		}
		else
			Toast.makeText(this, R.string.call_record_not_exist, 5000).show();
	}
	
	/**
	 * Builds the export format dialog: an inflated list view with three options, a title that
	 * includes num, and a cancel button. The click listener turns the chosen position into an
	 * export.
	 */
	private void buildDlgExportCall(int num)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = getLayoutInflater().inflate(R.layout.dlg_bak_opera, null);
		
		// The title is assembled from resource strings with the count in the middle. For 120
		// records the count appears as " 120" between the total and unit strings.
		String title = this.getResources().getString(R.string.export_call)
		+ "(" 
		+ this.getResources().getString(R.string.total) 
		+ " " + num 
		+ this.getResources().getString(R.string.num_call_record) 
		+ " )";
		builder.setTitle(title);

		builder.setIcon(R.drawable.item_export);
		builder.setView(view);

		ListView lv = (ListView)view.findViewById(R.id.lv_dlg_bak_opera);

		ArrayList<ContactExportOpera> operas = new ArrayList<ContactExportOpera>();
		operas.add(new ContactExportOpera(R.drawable.file_xls, this.getResources().getString(R.string.export_contact_excel)));
		operas.add(new ContactExportOpera(R.drawable.file_txt, this.getResources().getString(R.string.export_contact_txt)));
		operas.add(new ContactExportOpera(R.drawable.file_csv, this.getResources().getString(R.string.export_contact_csv)));

		ContactBakOperaAdapter adapter = new ContactBakOperaAdapter(this, operas);
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parentView, View childView, int position, long id)
			{
				if (!DeviceUtil.checkSDCard())
				{
					Toast.makeText(CallBakActivity.this, R.string.check_sd_tip, 5000).show();
					return;
				}
				else if (CallBakActivity.this.list.size() == 0)
				{
					Toast.makeText(CallBakActivity.this, R.string.contact_not_exist, 5000).show();
					return;
				}
				else
				{
					// Positions follow the order in which operas were added: 0 is Excel, 1 is text
					// and 2 is CSV.
					switch (position)
					{
					case 0:
						CallBakActivity.this.startExportExcel();
						break;
					case 1:
						CallBakActivity.this.startExportTxt();
						break;
					case 2:
						CallBakActivity.this.startExportCsv();
						break;
					}
					// The format dialog is closed right after the background export starts. The
					// progress dialog shown by showDlg stays up until the export reaches maxValue.
					CallBakActivity.this.dlgExportCall.dismiss();
				}
			}
		});

		builder.setNegativeButton(this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				CallBakActivity.this.dlgExportCall.dismiss();
			}
		});
		dlgExportCall = builder.create();
	}

	/**
	 * Swallows repeated menu key events while the key is held down; all other key events are
	 * dispatched normally.
	 */
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		if (event.getRepeatCount() > 0 && event.getKeyCode() == KeyEvent.KEYCODE_MENU)
			return true;
		else
			return super.dispatchKeyEvent(event);
	}
	
	/**
	 * The three start methods share one pattern: show the progress dialog on the UI thread first,
	 * so pb and maxValue exist, then write the file on a new thread that reports through
	 * pbHandler.
	 */
	private void startExportTxt()
	{
		showDlg();
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				exportCallTxt();
			}
		});
		thread.start();
	}
	
	private void startExportCsv()
	{
		showDlg();
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				exportCallCsv();
			}
		});
		thread.start();
	}
	
	private void startExportExcel()
	{
		showDlg();
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				exportCallExcel();
			}
		});
		thread.start();
	}

	/**
	 * Writes a single sheet with a header row at row 0 and each call at row i + 1, for example the
	 * first call at row 1. The workbook is written and closed only after every row has been added.
	 */
	private void exportCallExcel()
	{
		FileUtil fileUtil = new FileUtil();
		fileName = this.getResources().getString(R.string.call_record) + DateFormatter.getCurrentTime() + ".xls";
		File file = fileUtil.createFileInSdCard("通讯备份" + fileUtil.separator + "通话记录", fileName);
		WritableWorkbook workbook;
		try
		{
			workbook = Workbook.createWorkbook(file);
			WritableSheet sheet = workbook.createSheet(this.getResources().getString(R.string.call_bak), 0);
			String sContact = "联系人";
			String sTime = "通话时间";
			String sDuration = "通话时长";
			String sType = "类型";

			Label labelSContact = new Label(0, 0, sContact);
			Label labelSTime = new Label(1, 0, sTime);
			Label labelSDuration = new Label(2, 0, sDuration);
			Label labelSType = new Label(3, 0, sType);

			sheet.addCell(labelSContact);
			sheet.addCell(labelSTime);
			sheet.addCell(labelSDuration);
			sheet.addCell(labelSType);

			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			int len = this.list.size();
			for (int i = 0; i < len; i++)
			{
				System.out.println("name--->" + this.list.get(i).getName());
				if (this.list.get(i).getName() != null)
					System.out.println(this.list.get(i).getName().length());
				System.out.println("contact--->" + this.list.get(i).getPhoneNumber());

				String name = this.list.get(i).getName();
				String date = this.list.get(i).getDate();
				Date d;
				String duration;
				String type;

				// Uses the same name fallback as initLv, but puts only one value in the contact
				// column and does not clear the phone number.
				if (name == null)
					name = this.list.get(i).getPhoneNumber();
				else if (name.length() == 0)
					name = this.list.get(i).getPhoneNumber();

				// Unlike initLv, the parse here is not guarded, so an unparsable date ends up as
				// an unchecked exception on the export thread.
				d = new Date(Long.parseLong(date));
				date = dateFormat.format(d);
				
				duration = this.list.get(i).getDuration();
				duration = duration + "秒";

				int _type = Integer.parseInt(this.list.get(i).getType());
				switch (_type)
				{
				case CallLog.Calls.INCOMING_TYPE:
					type = "拨入";
					break;
				case CallLog.Calls.MISSED_TYPE:
					type = "未接";
					break;
				case CallLog.Calls.OUTGOING_TYPE:
					type = "拨出";
					break;
				default:
					type = "未知";
					break;
				}

				Label labelContact = new Label(0, i + 1, name);
				Label labelDate = new Label(1, i + 1, date);
				Label labelDuration = new Label(2, i + 1, duration);
				Label labelType = new Label(3, i + 1, type);
				
				sheet.addCell(labelContact);
				sheet.addCell(labelDate);
				sheet.addCell(labelDuration);
				sheet.addCell(labelType);
				
				// Sends the 1-based count of rows written. The last row sends list's size, which
				// equals maxValue and triggers completion in pbHandler.
				Message msg = pbHandler.obtainMessage();
				msg.arg1 = i + 1;
				pbHandler.sendMessage(msg);
			}
			
			workbook.write();
			workbook.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (WriteException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Exports from callRecords rather than list, so names, number placement and the date, duration
	 * and type labels are those already formatted in initLv. Each record is followed by a dashed
	 * separator line.
	 */
	private void exportCallTxt()
	{
		FileUtil fileUtil = new FileUtil();
		fileName = this.getResources().getString(R.string.call_record) + DateFormatter.getCurrentTime() + ".txt";
		File file = fileUtil.createFileInSdCard("通讯备份" + fileUtil.separator + "通话记录", fileName);
		
		try
		{
			FileWriter fw = new FileWriter(file);
			BufferedWriter bw = new BufferedWriter(fw);
			int len = this.callRecords.size();
			
			for (int i = 0; i < len; i++)
			{
				CallRecord record = this.callRecords.get(i);
				// An empty phone field means initLv moved the number into the name, so only the
				// name is written; otherwise the number follows the name in parentheses.
				if (record.getPhoneNum().length() == 0)
				{
					bw.write("联系人：" + record.getName());
					bw.newLine();
					
					bw.write(record.getDate());
					bw.newLine();
					
					bw.write(record.getDuration());
					bw.newLine();
					
					bw.write("类型：" + record.getType());
				}
				else
				{
					bw.write("联系人：" + record.getName() + "(" + record.getPhoneNum() + ")");
					bw.newLine();
					
					bw.write(record.getDate());
					bw.newLine();
					
					bw.write(record.getDuration());
					bw.newLine();
					
					bw.write("类型：" + record.getType());
				}
				// This newline ends the type line in both branches before the separator is
				// written.
				bw.newLine();
				bw.write("----------------------------------------------");
				bw.newLine();
				
				Message msg = pbHandler.obtainMessage();
				msg.arg1 = i + 1;
				pbHandler.sendMessage(msg);
			}
			
			bw.flush();
			fw.flush();
			bw.close();
			fw.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the CSV path by hand from the storage root and the same folders used by
	 * createFileInSdCard, so both refer to one file. The writer is final so the listener can use
	 * it.
	 */
	private void exportCallCsv()
	{
		FileUtil fileUtil = new FileUtil();
		fileName = this.getResources().getString(R.string.call_record) + DateFormatter.getCurrentTime() + ".csv";
		String path = fileUtil.getSdCardRoot() + "通讯备份" + fileUtil.separator + "通话记录" + fileUtil.separator + fileName;
		fileUtil.createFileInSdCard("通讯备份" + fileUtil.separator + "通话记录", fileName);
		final CsvWriter writer = new CsvWriter(path, ',', Charset.forName("UTF-8"));
		
		try
		{
			// The picker calls onRead once per record with a running count. Rows here come from
			// the picker's own read rather than from list.
			CallLogPicker.getInstance(this).export(new CallLogPicker.ReadListener()
			{
				public void onRead(String name, String phoneNum, String date, String duration, String type, int count)
				{
					String[] arr = new String[]{name, phoneNum, date, duration, type};
					try
					{
						writer.writeRecord(arr);
						
						Message msg = pbHandler.obtainMessage();
						msg.arg1 = count;
						System.out.println("count--->" + count);
						pbHandler.sendMessage(msg);
						
						// The writer is flushed and closed only when the picker's count equals
						// maxValue, which is list's size taken when the progress dialog was built.
						if (count == maxValue)
						{
							writer.flush();
							writer.close();
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void showDlg()
	{
		this.buildDlgProgressbar();
		dlgProgressbar.show();
	}
	
	/**
	 * Must run before the export thread starts, because pbHandler uses pb, tvTip and maxValue from
	 * here. The dialog is not cancelable, so it stays up until the handler dismisses it.
	 */
	private void buildDlgProgressbar()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(CallBakActivity.this);
		View view = CallBakActivity.this.getLayoutInflater().inflate(R.layout.dlg_progressbar, null);

		pb = (ProgressBar)view.findViewById(R.id.pb);
		maxValue = this.list.size();
		System.out.println("maxValue--->" + maxValue);
		pb.setMax(maxValue);
		
		builder.setView(view);
		tvTip = (TextView)view.findViewById(R.id.tv_tip);

		dlgProgressbar = builder.create();
		dlgProgressbar.setCancelable(false);
	}
	
	/**
	 * Created on the UI thread during field initialization, so messages posted from the export
	 * threads are handled there and can safely touch views.
	 */
	private Handler pbHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			pb.setProgress(msg.arg1);
			// Integer percentage of maxValue. For example, 37 of 120 gives 3700 / 120 = 30, shown
			// as "30%".
			tvTip.setText(msg.arg1 * 100 / maxValue + "%");
			System.out.println("msg.arg1--->" + msg.arg1);
			// Completion is detected only by a count equal to maxValue; a smaller final count
			// leaves the dialog open.
			if (msg.arg1 == maxValue)
			{
				Toast.makeText(CallBakActivity.this, "成功导出至文件:" + fileName, 5000).show();
				dlgProgressbar.dismiss();
			}
		}
	};
}
