/*
 * Shows a modal progress dialog with a text message through one shared instance. showWithMessage,
 * or showById after it looks up the string, inflates a fresh view and dialog on every call and
 * replaces the stored ones. setMessage, dismiss and setOnCancelListener then act on whichever
 * dialog was built last.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralretor.ui.activity.R;

public class LoadingDialog {
	public Dialog dialog;
	public TextView messageView;
	public static LoadingDialog INSTANCE=new LoadingDialog();
	public static LoadingDialog getInstance() {
		return INSTANCE;
	}

	/**
	 * Does nothing before any show call or once the dialog has closed.
	 */
	public void dismiss(){
		if(dialog!=null && dialog.isShowing()){
			dialog.dismiss();
		}
	}

	/**
	 * Needs an earlier show call, because dialog stays null until then.
	 */
	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		dialog.setOnCancelListener(listener);
	}

	public void setMessage(String msg){
		if(messageView!=null){
			this.messageView.setText(msg);
		}
	}

	public void showById(Activity activity,int resourceId,boolean isCanCancel){
		String msg=activity.getResources().getString(resourceId);
		showWithMessage(activity, msg, isCanCancel);
	}

	public void showWithMessage(Activity activity,String msg,boolean isCanCancel){
		LayoutInflater inflater=activity.getLayoutInflater();
		View view=inflater.inflate(R.layout.dlg_progbar, null);
		messageView=(TextView) view.findViewById(R.id.tv_tip);
		messageView.setText(msg);
		dialog=new Dialog(activity, R.style.DialogStyle);
		dialog.setContentView(view);
		dialog.setCancelable(isCanCancel);
		dialog.show();
	}
}
