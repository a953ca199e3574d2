/*
 * Keeps one shared holder for an indeterminate progress dialog that callers show, optionally
 * attach a cancel listener to, and later dismiss. Each show call builds a new cancelable dialog
 * and replaces the held one, so setOnCancelListener and dismiss act on the most recently shown
 * dialog.
 */
package com.ralretor.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

public class ProgressDlg
{
	private static ProgressDlg instance = new ProgressDlg();
	private ProgressDialog dlgProgress;
	
	private ProgressDlg()
	{
	}
	
	public static ProgressDlg getInstance()
	{
		return instance;
	}

    public void show(Context context, String msg)
    {
    	dlgProgress = ProgressDialog.show(context, "", msg);
    	dlgProgress.setCancelable(true);
    }
    
    public void show(Context context, int strId)
    {
    	Resources resources = context.getResources();
    	String strMsg = resources.getString(strId);
    	dlgProgress = ProgressDialog.show(context, "", strMsg);
    	dlgProgress.setCancelable(true);
    }
    
    /**
     * Must follow a show call, because the dialog reference is only set there and is null before
     * the first show.
     */
    public void setOnCancelListener(DialogInterface.OnCancelListener cancelListener)
    {
    	dlgProgress.setOnCancelListener(cancelListener);
    }
    
    public void dismiss()
    {
    	// Safe to call repeatedly or before any show: it does nothing unless a dialog exists and
    	// is still on screen.
    	if (dlgProgress != null && dlgProgress.isShowing())
    		dlgProgress.dismiss();
    }
}
