/*
 * Imports SMS from a CSV file. On API 19 and above, this app must be the system default SMS app
 * before SmsImportManager runs. onResume refreshes isDefaultSms by comparing this package with
 * Telephony's default. waitingDefault marks a pending switch request, so a toast confirms once the
 * switch happens. Picking a file saves the prior default SMS package in AppCachePrefs and
 * BackupStore. On exit, if this app is still the default, finishWithResult opens the
 * change-default dialog for that saved package instead of finishing; otherwise it finishes, with
 * RESULT_OK only after an import.
 */
package com.ralretor.backup.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.cache.AppCachePrefs;
import app.cache.BackupStore;

import app.confirm.ConfirmDialog2;

import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.activity.filechoose.FileChooseActivity;
import com.ralretor.ui.activity.R;

import core.ImportCallback;

import toast.ToastUtil;

import app.util.ScreenUtils;

import app.contact.FileOpener;

import app.sms.SmsImportManager;

/**
 * 短信导入页面
 */
public class ImptSmsActivity extends BaseGestureActivity {
	public ImageButton backButton;
	public Button chooseButton;
	public TextView nameView;
	public Button importButton;
	public Button previewButton;
	public ImageView flagView;
	public LinearLayout nameLayout;
	
	/**
	 * Recomputed on each onResume on API 19+. It decides whether the import button imports or asks
	 * to become default, and whether back finishes or hands the default back.
	 */
	public boolean isDefaultSms = false;
	/**
	 * Set after a change-default request is launched, and cleared with a toast in onResume once
	 * this package is the default.
	 */
	public boolean waitingDefault = false;
	/**
	 * A second copy of the prior default SMS package next to AppCachePrefs, read when the prefs
	 * value is null.
	 */
	public BackupStore defaultSmsStore;
	public String filePath;
	public boolean imported = false;

	public static final int IMPORT_REQUEST = 1;
	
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
		setContentView(R.layout.activity_import_sms);

		// Created before initUi so the store exists before any handler can reach
		// setDefaultSmsPackage or openDefaultSmsSettings.
		defaultSmsStore = new BackupStore();
		initUi();
		resetImported();
	}

	private void resetImported() {
	    imported = false;
	    
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onResume() {
		super.onResume();
		// When getSdkVersion() is below 19, the check is skipped and isDefaultSms keeps its last
		// value, which is false after creation.
		if (CustomApp.getInstance().getSdkVersion() < 19) {
			return;
		}
		// Returning from the system change-default dialog resumes this activity, so the user's
		// choice is picked up by this comparison.
		String myPkgName = getPackageName();
		String defSmsApp = Telephony.Sms.getDefaultSmsPackage(this);
		if (!myPkgName.equals(defSmsApp)) {
			isDefaultSms = false;
		} else {
			// The toast appears only when this screen asked for the switch, so ordinary resumes
			// stay silent.
			if (waitingDefault) {
				ToastUtil.showText(this, "已设置为系统短信应用");
				waitingDefault = false;
			}
			isDefaultSms = true;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == IMPORT_REQUEST && resultCode == RESULT_OK) {
			String path = data.getStringExtra("path");
			flagView.setVisibility(View.VISIBLE);
			importButton.setEnabled(true);
			// Only a case-sensitive ".csv" suffix is accepted. Any other path still shows the flag
			// and enables import but keeps the earlier filePath.
			if (path.endsWith(".csv")) {
				filePath = path;
				nameView.setText(path);
				previewButton.setEnabled(true);
				flagView.setImageResource(R.drawable.file_csv);
				// The current default SMS app is recorded when a file is picked, before this app
				// asks to become default, so it can be handed back on exit.
				setDefaultSmsPackage();
			}
		}
	}
	
	@SuppressLint("NewApi")
	private void requestDefaultSmsApp() {
		if (CustomApp.getInstance().getSdkVersion() < 19) {
			return;
		}
		// Asks the system to make this package the default SMS app. waitingDefault is set after
		// launch so the next onResume can confirm the switch.
		Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
		intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
		startActivity(intent);
		waitingDefault = true;
	}
	
	@SuppressLint("NewApi")
	public void openDefaultSmsSettings() {
		Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
		// Fallback order for the package to restore: the prefs value, then the stored backup, then
		// "com.android.mms" when both are null.
		String defApp = AppCachePrefs.getDefaultSmsApp();
		if (defApp == null) {
			defApp = defaultSmsStore.readBackup();
		}
		intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, defApp == null ? "com.android.mms" : defApp);
		startActivity(intent);
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setDefaultSmsPackage() {
		if (CustomApp.getInstance().getSdkVersion() < 19) {
			return;
		}
		// Writes happen only while prefs hold nothing, so the first recorded package survives
		// later picks. If prefs already hold X, nothing is written. If prefs are null and the
		// backup holds Y, Y goes to both stores. If both are null, the current system default is
		// saved.
		if (AppCachePrefs.getDefaultSmsApp() == null) {
			String backupSmsApp = defaultSmsStore.readBackup();
			if (backupSmsApp == null) {
				backupSmsApp = Telephony.Sms.getDefaultSmsPackage(this);
			}
			AppCachePrefs.setDefaultSmsApp(backupSmsApp);
			defaultSmsStore.writeBackup(backupSmsApp);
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
	}

	private void initUi(){
		toolbarHelper.titleBar(R.id.toolbar).init();
		initViews();
		bindListeners();
	}
	
	private void bindListeners(){
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    backAction(ImptSmsActivity.this);
			}
		});
		chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ScreenUtils.isSdCardAvailable()) {
                    ToastUtil.show(ImptSmsActivity.this, R.string.check_sd_tip);
                    return;
                }
                Intent intent =  new Intent(ImptSmsActivity.this, FileChooseActivity.class);
                intent.putExtra("file_type", new String[]{".csv"});
                startActivityForResult(intent, IMPORT_REQUEST);
            }
        });
		importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When getSdkVersion() is below 19, the import runs directly with no default-app
                // check.
                if (CustomApp.getInstance().getSdkVersion() < 19) {
                    if(filePath.endsWith(".csv")){
                        SmsImportManager.withActivity(ImptSmsActivity.this).withListener(importCallback).importCsv(filePath);
                    }
                    return;
                }
                
                // On API 19+, the import runs only while this app is default. Otherwise a
                // change-default request is made and the user must press import again after
                // returning.
                if (isDefaultSms) {
                    if(filePath.endsWith(".csv")){
                        SmsImportManager.withActivity(ImptSmsActivity.this).withListener(importCallback).importCsv(filePath);
                    }
                } else {
                    // While the tip is enabled, a confirmation dialog comes before the request.
                    // Confirming with the box checked turns the tip off, so later clicks go
                    // straight to requestDefaultSmsApp.
                    if (AppCachePrefs.isNeedSmsAppTip()) {
                        ConfirmDialog2 dialog = new ConfirmDialog2(ImptSmsActivity.this, R.style.dialog, new ConfirmDialog2.ConfirmCallback() {
                            @Override
                            public void onConfirm(Dialog dialog, boolean check) {
                                dialog.dismiss();
                                requestDefaultSmsApp();
                                if (check) {
                                    AppCachePrefs.setNeedSmsAppTip(false);
                                }
                            }
                        });
                        dialog.show();
                    } else {
                        requestDefaultSmsApp();
                    }
                }
            }
        });
		previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileOpener opener = FileOpener.withContext(ImptSmsActivity.this);
                // A lower-cased copy for the checks; the field keeps the chosen path for the import.
                String filePath = ImptSmsActivity.this.filePath.toLowerCase();
                if(filePath.endsWith(".xls") || filePath.endsWith(".xlsx")){
                    opener.openSpreadsheet(ImptSmsActivity.this.filePath);
                }else if(filePath.endsWith(".vcf")){
                    opener.openLogFile(ImptSmsActivity.this.filePath);
                }else if(filePath.endsWith(".csv")){
                    opener.openTextFile(ImptSmsActivity.this.filePath);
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
	}
	
	private static void backAction(ImptSmsActivity imptSmsActivity) {
        imptSmsActivity.finishWithResult();
    }
	
	/**
	 * While default, this does not finish: it opens the change-default dialog for the saved app.
	 * After the user switches back, onResume clears isDefaultSms and the next back finishes. Below
	 * API 19, isDefaultSms never becomes true, so this always finishes.
	 */
	private void finishWithResult() {
        if (isDefaultSms) {
            resumeImportIfDefault();
        } else {
            if (imported) {
                setResult(RESULT_OK);
            }
            finish();
        }
    }
	
	private void resumeImportIfDefault() {
	    if (CustomApp.getInstance().getSdkVersion() < 19) {
            return;
        }
	    if (isDefaultSms) {
	        openDefaultSmsSettings();    
        }
    }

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
		// Held-down menu key repeats are swallowed; all other key events pass through.
		if (event.getRepeatCount() > 0) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onSwipeBack() {
	    finishWithResult();
	}
}
