/*
 * Builds and shows an app update prompt with a title and release notes. Each show call creates a
 * new dialog and keeps it in the shared instance. The update button calls the registered
 * UpdateListener without closing the dialog, while the ignore button closes it and records the
 * version code in AppCachePrefs. In forced mode the ignore button is hidden, the dialog cannot be
 * cancelled and Back finishes the activity.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import app.cache.AppCachePrefs;

import com.ralretor.ui.activity.R;

public class VersionUpdateDialog {
	public Dialog dialog;
	public UpdateListener listener;
	public static VersionUpdateDialog INSTANCE=new VersionUpdateDialog();
	public static VersionUpdateDialog getInstance() {
		return INSTANCE;
	}
	public interface UpdateListener {
		public void onUpdate();
		
	}

	
	/**
	 * Acts on the dialog from the last show call; it is null before any show.
	 */
	public void dismiss2(){
		dialog.dismiss();
	}
	
	
	public void setListener(UpdateListener listener) {
		this.listener = listener;
	}
	
	public void show(final Activity activity,boolean isForceUpdate,String adTip,String message,final int ignoreVerCode) {
		// Nothing is built or shown for an activity that is finishing.
		if (activity.isFinishing()) {
			return;
		}
		
		LayoutInflater inflater = activity.getLayoutInflater();
		View parent = inflater.inflate(R.layout.dlg_version_update_tip, null);
		TextView titleView= (TextView)parent.findViewById(R.id.tv_title);
		TextView contentView=(TextView)parent.findViewById(R.id.tv_update_cont);
		
		Button bn_ok=(Button)parent.findViewById(R.id.btn_ok);
		ImageButton ib_ignore=(ImageButton)parent.findViewById(R.id.ib_ignore);
		
		titleView.setText(adTip);
		if(message!=null){
			message=message.replace("\\n", "\n").replace("\\u3000", "　");
		}
		contentView.setText(message);
		
		ib_ignore.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				AppCachePrefs.setIgnoreVerCode(ignoreVerCode);
			}
		});
		
		bn_ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onUpdate();
				}
			}
		});
		
		
		dialog=new Dialog(activity,R.style.DialogStyle);
		if (isForceUpdate) {// 强制更新
			bn_ok.setVisibility(View.VISIBLE);
			ib_ignore.setVisibility(View.GONE);
			dialog.setCancelable(false);
		} else { // 不需要强制更新
			bn_ok.setVisibility(View.VISIBLE);
			ib_ignore.setVisibility(View.VISIBLE);
			dialog.setCancelable(true);
		}
		// 如果强制更新(升级)的话,监听返回键事件
		if(isForceUpdate){
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode,
						KeyEvent event) {
					if(keyCode == KeyEvent.KEYCODE_BACK ){
						activity.finish();
					}
					// Returning false leaves the event unconsumed; because the dialog is not
					// cancelable here, Back only finishes the activity.
					return false;
				}
			});
		}
		dialog.setContentView(parent);
		
		dialog.show();
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		LayoutParams params =  dialog.getWindow().getAttributes();
		// The width is the screen width less 80 pixels, so a 1080-pixel screen gives 1000, set
		// after the dialog is shown.
		params.width = metrics.widthPixels - 80;
		params.gravity= Gravity.CENTER_VERTICAL;
		dialog.getWindow().setAttributes(params);
	}
}
