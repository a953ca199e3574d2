/*
 * Reads every SMS row from the device message provider, newest first, into SmsInfo objects through
 * a shared singleton. A caller sets the activity with withActivity before calling readSms, since
 * the query runs through that activity; rows with no address are skipped.
 */
package app.contact;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.ralretor.backup.model.bean.po.SmsInfo;

import java.util.ArrayList;

public class SmsReader 
{	
	/**
	 * One shared reader; withActivity overwrites its activity, so the last caller's activity is
	 * the one readSms uses.
	 */
	public static SmsReader instance = new SmsReader();
	public Activity activity;
	
	public static SmsReader withActivity(Activity activity)
	{
		instance.activity = activity;
		return instance;
	}
	
	public ArrayList<SmsInfo> readSms()
	{
		String [] reqCols = new String[] {"_id", "address", "person", "body", "date", "type", "read", "service_center"};
		// managedQuery ties the cursor to the activity's lifecycle; the sort order puts the newest
		// message first.
		Cursor cursor = activity.managedQuery(Uri.parse("content://sms/"), reqCols, null,null, "date desc");
		ArrayList<SmsInfo> lstSmsInfo = new ArrayList<SmsInfo>();
		
		if(cursor == null)
			return lstSmsInfo;
		
		int indexPerson = cursor.getColumnIndex("person");
		int indexAddress = cursor.getColumnIndex("address");
		int indexBody = cursor.getColumnIndex("body");
		int indexDate = cursor.getColumnIndex("date");
		int indexType = cursor.getColumnIndex("type");
		int indexRead = cursor.getColumnIndex("read");
		int indexSubject = cursor.getColumnIndex("service_center"); 
		
		if(cursor == null)
			return lstSmsInfo;
		else
		{
			while (cursor.moveToNext()) 
			{   
		    	String smsAddress = cursor.getString(indexAddress);
		    	
		    	if(smsAddress == null || smsAddress.length() <= 0)
					continue;
		    	
		    	SmsInfo info = new SmsInfo();
		    	info.setName(cursor.getString(indexPerson));
		    	info.setDate(cursor.getString(indexDate));
		        info.setPhoneNumber(cursor.getString(indexAddress));
		        info.setSmsbody(cursor.getString(indexBody));
		        info.setType(cursor.getString(indexType));
		        info.setRead(cursor.getString(indexRead));
		        info.setServiceCenter(cursor.getString(indexSubject));
		        lstSmsInfo.add(info);
		    }
			
			// The cursor is closed here only below API level 14; on later levels it is left to the
			// activity that manages it.
			if (Build.VERSION.SDK_INT < 14) 
				cursor.close();
		}
		
		return lstSmsInfo;
	}
}
