/*
 * Lets the user pick a contact file, preview it and import it, and tells the caller whether an
 * import happened. The choose button opens FileChooseActivity with the allowed extensions.
 * onActivityResult stores the returned path in filePath, shows it, sets the file icon and enables
 * the buttons. The import button picks a ContactImporter method by file suffix and passes
 * importCallback, which sets imported and locks the button. Every exit (back button, back key,
 * swipe) goes through finishWithResult, which sets RESULT_OK only when imported is true.
 */
package com.ralretor.backup.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.activity.filechoose.FileChooseActivity;
import com.ralretor.backup.ui.activity.picbrowse.PicBrowseActivity;
import com.ralretor.ui.activity.R;

import core.ImportCallback;

import contacts.importer.ContactImporter;

import toast.ToastUtil;

import app.util.ScreenUtils;

import app.contact.FileOpener;

/**
 * 联系人导入页面
 */
public class ImptContactActivity extends BaseGestureActivity {
	/**
	 * Points at this activity; assigned in onCreate before initUi runs.
	 */
	public ImptContactActivity self;
	public ImageButton backButton;
	public Button chooseButton;
	public TextView nameView;
	public Button importButton;
	public Button previewButton;
	public ImageView flagView;
	public LinearLayout nameLayout;
	public ImageView demoView;
	/**
	 * Set only in onActivityResult, when the returned path ends with .xls, .xlsx, .vcf or .csv;
	 * the import and preview handlers read it with no null check.
	 */
	public String filePath;
    /**
     * Set true by importCallback and read by finishWithResult to decide whether the caller gets
     * RESULT_OK.
     */
    public boolean imported = false;
	
	public static final int IMPORT_REQUEST = 1;
	
	/**
	 * Passed to every ContactImporter call. On success it greys out the import button with the
	 * text 已导入 until another file is chosen, because onActivityResult re-enables it and resets the
	 * text to 导入.
	 */
	public ImportCallback importCallback = new ImportCallback() {

        @Override
        public void onImported() {
            imported = true;
            importButton.setText("已导入");
            importButton.setEnabled(false);
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import_contact);

		self = this;
		initUi();
		resetImported();
	}
	
	private void resetImported() {
	    imported = false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK answer to the chooser request is handled, so a cancelled choice leaves
		// the earlier file state as it was.
		if (requestCode == IMPORT_REQUEST && resultCode == RESULT_OK) {
			String path = data.getStringExtra("path");
			// The flag, import button and its text change before the suffix checks. A path
			// matching none of the four suffixes still enables import, while filePath, the name
			// and the preview button keep their earlier state.
			flagView.setVisibility(View.VISIBLE);
			importButton.setEnabled(true);
			importButton.setText("导入");
			// Matching is case-sensitive here, so "book.XLS" matches no branch.
			if (path.endsWith(".xls")) {
				filePath = path;
				nameView.setText(path);
				previewButton.setEnabled(true);
				flagView.setImageResource(R.drawable.file_xls);
			}else if (path.endsWith(".xlsx")) {
				filePath = path;
				nameView.setText(path);
				previewButton.setEnabled(true);
				flagView.setImageResource(R.drawable.file_xlsx);
			}else if (path.endsWith(".vcf")) {
				filePath = path;
				nameView.setText(path);
				previewButton.setEnabled(true);
				flagView.setImageResource(R.drawable.file_vcf);
			}else if (path.endsWith(".csv")) {
				filePath = path;
				nameView.setText(path);
				previewButton.setEnabled(true);
				flagView.setImageResource(R.drawable.file_csv);
			}
		}
	}

	private void initViews(){
		backButton = (ImageButton)findViewById(R.id.ib_back);
		chooseButton = (Button)findViewById(R.id.btn_choose);
		nameView = (TextView)findViewById(R.id.tv_name);
		importButton = (Button)findViewById(R.id.btn_import);
		previewButton = (Button)findViewById(R.id.btn_pre_view);
		flagView = (ImageView)findViewById(R.id.iv_flag);
		nameLayout = (LinearLayout)findViewById(R.id.ll_name);
		demoView = (ImageView)findViewById(R.id.iv_demo);

	}

	/**
	 * initViews must run before bindListeners, which calls setOnClickListener on the fields it
	 * fills.
	 */
	private void initUi(){
		toolbarHelper.titleBar(R.id.toolbar).init();
		initViews();
		bindListeners();
	}
	
	private void bindListeners(){
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    backAction(ImptContactActivity.this);
			}
		});
		chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an available SD card the chooser is not opened; a toast is shown
                // instead.
                if (!ScreenUtils.isSdCardAvailable()) {
                    ToastUtil.show(ImptContactActivity.this, R.string.check_sd_tip);
                    return;
                }
                Intent intent =  new Intent(ImptContactActivity.this, FileChooseActivity.class);
                // The chooser gets the allowed suffixes under "file_type" and returns the picked
                // file under "path", which onActivityResult reads.
                intent.putExtra("file_type", new String[]{".vcf",".xls",".xlsx",".csv"});
                startActivityForResult(intent, IMPORT_REQUEST);
            }
        });
		importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The suffix selects the importer method, and the order of checks is harmless:
                // "a.xlsx" does not end with ".xls", so it reaches the importXlsx branch.
                if(filePath.endsWith(".xls")){
                    ContactImporter.withActivity(ImptContactActivity.this).setCallback(importCallback).importXls(filePath);
                }else if(filePath.endsWith(".xlsx")){
                    ContactImporter.withActivity(ImptContactActivity.this).setCallback(importCallback).importXlsx(filePath);
                }else if(filePath.endsWith(".vcf")){
                    ContactImporter.withActivity(ImptContactActivity.this).setCallback(importCallback).openVcf(filePath);
                }else if(filePath.endsWith(".csv")){
                    ContactImporter.withActivity(ImptContactActivity.this).setCallback(importCallback).importCsv(filePath);
                }
            }
        });
		previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileOpener opener = FileOpener.withContext(ImptContactActivity.this);
                // Only the checks use the lower-cased copy, and the opener gets the path as
                // chosen. For example, "List.CSV" goes to openTextFile("List.CSV").
                String path = filePath.toLowerCase();
                if(path.endsWith(".xls") || path.endsWith(".xlsx")){
                    opener.openSpreadsheet(filePath);
                }else if(path.endsWith(".vcf")){
                    opener.openLogFile(filePath);
                }else if(path.endsWith(".csv")){
                    opener.openTextFile(filePath);
                }
            }
        });
		nameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filePath == null) {
                    return;
                }
            }
        });
		demoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ImptContactActivity.this, PicBrowseActivity.class);
                startActivity(intent);    
            }
        });
	}
	
	/**
	 * The back button uses this path, so it ends the same way as the back key and the swipe
	 * gesture.
	 */
	private static void backAction(ImptContactActivity imptContactActivity) {
        imptContactActivity.finishWithResult();
    }
	
	/**
	 * RESULT_OK is set only after a completed import; otherwise the activity finishes with its
	 * default result, RESULT_CANCELED.
	 */
	private void finishWithResult() {
        if (imported) {
            setResult(RESULT_OK);
        }
        finish();
    }

    /**
     * Back is consumed by returning true and finishes the activity.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishWithResult();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Menu key events with a repeat count above zero, as when the key is held, are swallowed.
		// The first press and all other keys pass through.
		if (event.getRepeatCount() > 0) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * The swipe gesture from BaseGestureActivity exits through the same result logic as the back
	 * key.
	 */
	@Override
	public void onSwipeBack() {
	    finishWithResult();
	}
}
