package com.ralretor.backup.ui.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.ExportRecordAdapter;
import app.model2.ExportRecord;

import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.ui.activity.R;

import db.ExportUploader;

import entity.CallLogEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 本地导出记录: the contact, SMS and call-log files exported to this phone, newest first, each with
 * a share button while its file is still there.
 */
public class ExptRecActivity extends BaseGestureActivity {

    /** The record kinds of the export-record store (0 contacts, 1 SMS, 2 call log) as the adapter names them. */
    private static final String[] TYPES = {"CONTACT", "SMS", "CALLLOG"};

    public ImageButton backButton;
    public ListView recordList;
    public TextView emptyText;
    public ArrayList<ExportRecord> records;
    public ExportRecordAdapter recordAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expt_rec);
        toolbarHelper.titleBar(R.id.toolbar).init();
        backButton = (ImageButton) findViewById(R.id.ib_back);
        recordList = (ListView) findViewById(R.id.lv_items);
        emptyText = (TextView) findViewById(R.id.tv_empty);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        loadRecords();
    }

    private void loadRecords() {
        records = new ArrayList<ExportRecord>();
        ExportUploader store = new ExportUploader(this);
        for (int type = 0; type < TYPES.length; type++) {
            for (CallLogEntry entry : store.loadRecords(type)) {
                records.add(new ExportRecord(TYPES[type], entry.time, entry.getPath()));
            }
        }
        // The stamps sort as text in time order.
        Collections.sort(records, new Comparator<ExportRecord>() {
            @Override
            public int compare(ExportRecord a, ExportRecord b) {
                return b.getTime().compareTo(a.getTime());
            }
        });
        emptyText.setVisibility(records.size() == 0 ? View.VISIBLE : View.GONE);
        recordAdapter = new ExportRecordAdapter(this, records);
        recordList.setAdapter(recordAdapter);
    }

    @Override
    public void onSwipeBack() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
