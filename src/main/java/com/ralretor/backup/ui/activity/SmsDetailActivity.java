/*
 * Shows a message thread for the number given in the "phone_num" extra, with the contact name or
 * the bare number as the title. loadSmsList turns each SmsInfo in CustomApp's shared list into an
 * SmsDetail and tags its direction by type. It then sorts the list by date and scrolls to the last
 * row. A missing extra finishes the activity before anything is loaded.
 */
package com.ralretor.backup.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ralretor.CustomApp;
import com.ralretor.backup.model.bean.po.SmsInfo;
import com.ralretor.backup.model.bean.vo.SmsDetail;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.ui.activity.R;

import app.adapter.SmsDetailAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.contact.ContactManager;

/**
 * 短信详情页
 */
public class SmsDetailActivity extends BaseGestureActivity {
	/**
	 * Assigned in onCreate and used as the context for ContactManager.
	 */
	public Activity self;
	public ImageButton backButton;
	public TextView titleView;
	public ListView smsList;
	public SmsDetailAdapter smsAdapter;
	public ArrayList<SmsDetail> details;
	public String contactName;
	public String phoneNum;
	public boolean loaded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sms_detail);

		self = this;
		initUi();
		// Loading follows initUi because it writes titleView and smsList, which initViews looks
		// up.
		loadSmsList();
	}

	private void loadSmsList() {
		phoneNum = getIntent().getStringExtra("phone_num");
		// With no number, the activity finishes and returns before building the list, so the
		// adapter is never set.
		if (phoneNum == null) {
			finish();
			return;
		}
		ContactManager cm = ContactManager.withContext(self);
		// This local shadows the field; the field gets either this name or, when the lookup
		// returns null, the phone number.
		String contactName = cm.findContactNameByNumber(phoneNum);
		
		if(contactName != null){
			titleView.setText(contactName);
			this.contactName = contactName;
		}else{
			titleView.setText(phoneNum);
			this.contactName = phoneNum;
		}
	    final ArrayList<SmsInfo> smsInfos = CustomApp.getInstance()
                .getSmsInfos();

		details = new ArrayList<SmsDetail>();
		for (SmsInfo smsInfo : smsInfos) {
			SmsDetail detail = new SmsDetail();
			detail.setDate(smsInfo.getDate());
			detail.setName(smsInfo.getName());
			detail.setPhoneNumber(smsInfo.getPhoneNumber());
			detail.setRead(smsInfo.getRead());
			detail.setSmsbody(smsInfo.getSmsbody());
			detail.setServiceCenter(smsInfo.getServiceCenter());
			detail.setType(smsInfo.getType());
			// Type "1" gives infoType 1 and replaces the name with the resolved title. Type "2"
			// gives 0, and any other type gives 2, so every record is kept.
			if (smsInfo.getType().equals("1")) {	// incoming
				detail.setInfoType(1);
				detail.setName(contactName);
				details.add(detail);
			}else if (smsInfo.getType().equals("2")) {	// outgoing
				detail.setInfoType(0);
				details.add(detail);
			}else {
				detail.setInfoType(2);
				details.add(detail);
			}
		}
		
		// Sorted ascending by getDate() under its own compareTo, so the first row is the smallest
		// date value.
		Collections.sort(details, new Comparator<SmsDetail>() {
            @Override
            public int compare(SmsDetail lhs, SmsDetail rhs) {
                return lhs.getDate().compareTo(rhs.getDate());
            }
        });

		smsAdapter = new SmsDetailAdapter(this, details);
		smsList.setAdapter(smsAdapter);

		// Selecting the last index puts the final sorted message in view; with an empty list the
		// argument is -1.
		smsList.setSelection(smsAdapter.getCount() - 1);
	}

	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.ib_back);
		titleView = (TextView) findViewById(R.id.tv_title);
		smsList = (ListView) findViewById(R.id.lv_sms);
	}

	private void initUi() {
		toolbarHelper.titleBar(R.id.toolbar).init();
		initViews();
		bindListeners();
	}

	private void bindListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backAction(SmsDetailActivity.this);
			}
		});
	}

	private static void backAction(SmsDetailActivity SmsDetailActivity) {
		SmsDetailActivity.finishActivity();
	}

	private void finishActivity() {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishActivity();
			return true;
		}
		// Back is consumed and finishes the activity; other keys get the default handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// A menu key held down produces repeats, which are consumed here; everything else goes to
		// the default dispatch.
		if (event.getRepeatCount() > 0) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onSwipeBack() {
		finishActivity();
	}
}
