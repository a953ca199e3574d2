/*
 * Shows a non-cancelable upload progress dialog for one app through a shared instance. Callers set
 * the activity with withActivity, then call createDialog to build the views and set the maximum,
 * then call show. updateProgress, setPercent and reset act on the views from the latest
 * createDialog. Cancelling goes through a close button that reveals a hidden cancel button, which
 * forwards the tap to the registered UploadCancelListener.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralretor.ui.activity.R;

public class UploadDialog {
	
	public ImageView appIcon;//上传中的应用icon
	public TextView appName;
	public ProgressBar progressBar;
	public TextView percentText;
	public int maxProgress;
	public Activity activity;
	public Dialog dialog;
	public static UploadDialog INSTANCE=new UploadDialog();
	/**
	 * Overwrites the activity on the single shared instance, so later createDialog and show calls
	 * use the activity passed last.
	 */
	public static UploadDialog withActivity(Activity activity) {
		INSTANCE.activity=activity;
		return INSTANCE;
	}
	
	public interface UploadCancelListener {
		public void onCancel();
	}
	
	public UploadCancelListener listener;
	
	public void createDialog(int max) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View parent = inflater.inflate(R.layout.dlg_upload_app_pbar, null);
		progressBar = (ProgressBar) parent.findViewById(R.id.pb);
		percentText=(TextView) parent.findViewById(R.id.tv_percent);
		
		progressBar.setProgress(0);
		
		maxProgress=max;
		progressBar.setMax(max);
		appIcon = (ImageView) parent.findViewById(R.id.iv_app_icon);
		appName = (TextView) parent.findViewById(R.id.tv_app_name);
		
		ImageButton ib_close=(ImageButton) parent.findViewById(R.id.ib_close);
		final Button cancelButton=(Button)parent.findViewById(R.id.btn_cancel_upload);
		// Each tap switches the cancel button between shown and gone, so cancelling takes two
		// taps.
		ib_close.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(cancelButton.getVisibility()==View.VISIBLE){
					cancelButton.setVisibility(View.GONE);
				}else{
					cancelButton.setVisibility(View.VISIBLE);
				}
			}
		});
		cancelButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(listener!=null){
					listener.onCancel();
				}
			}
		});
		cancelButton.setVisibility(View.GONE);
		dialog=new Dialog(activity, R.style.DialogStyle);
		dialog.setContentView(parent);
		// The Back key and outside taps cannot close it; reset dismisses it.
		dialog.setCancelable(false);
	}
	
	public void reset() {
		this.dialog.dismiss();
		this.progressBar.setProgress(0);
		// Zeroing maxProgress stops updateProgress from changing the name and icon until
		// createDialog runs again.
		this.maxProgress = 0;
	}
	
	public void hidePercent() {
		this.percentText.setVisibility(View.GONE);
	}
	
	public void setPercent(int percent) {
		if(percentText.getVisibility()!=View.VISIBLE){
			percentText.setVisibility(View.VISIBLE);
		}
		percentText.setText("上传中："+percent+"%");
	}
	
	public void setListener(UploadCancelListener listener) {
		this.listener = listener;
	}
	
	public void updateProgress(int progress, String appName,
			Drawable appIcon) {
		this.progressBar.setProgress(progress);
		// The name and icon are written only while a nonzero maximum is set; with maxProgress at 0
		// only the bar moves.
		if (this.maxProgress != 0) {
			this.appName.setText(appName);
			this.appIcon.setImageDrawable(appIcon);
		}
	}
	
	public void show() {
		dialog.show();
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		LayoutParams params =  dialog.getWindow().getAttributes();
		// The width is the screen width less 24 pixels, so a 1080-pixel screen gives 1056, applied
		// after the dialog is shown.
		params.width = metrics.widthPixels - 24;
		params.gravity = Gravity.CENTER_VERTICAL;
		dialog.getWindow().setAttributes(params);
	}
	
}
