package app.upload2;

import com.ralretor.backup.model.service.upload.UploadTaskBean;

import java.util.ArrayList;


/**
 * Callbacks from UploadManager. onUploadListChanged receives only the tasks still waiting in state
 * 3.
 */
public abstract interface UploadListener {
	public abstract void onQueueEmpty();
	
	public abstract void onUploadListChanged(ArrayList<UploadTaskBean> uploadList);
	
	public abstract void onUploadStarted(UploadTaskBean task);
	
	public abstract void onUploadProgress(UploadTaskBean task, int progress);
	
	public abstract void onUploadFailed(UploadTaskBean task);
}
