package app.upload2;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralretor.CustomApp;
import com.ralretor.backup.model.service.upload.UploadTaskBean;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;

import api.ApiUrls;
import app.cache.AppCachePrefs;
import app.crypto.SignUtil;
import app.parse.ResponseParser;
import app.update.LengthResult;
import app.thumbnail.ThumbnailGenerator;


/**
 * Shared queue that sends one file at a time. States used: 3 is waiting, 2 is sending, 1 means the
 * server answered code 0, and 4 means failed.
 */
public class UploadManager
{
    public static UploadManager instance = new UploadManager();
    public ArrayList<UploadTaskBean> uploadQueue = new ArrayList();
    public AsyncHttpClient httpClient;
    public UploadListener listener;
    public UploadTaskBean currentTask = null;
    public boolean uploading = false;
    public Context context;
    
    private void resetQueue()
    {
        this.uploadQueue.clear();
        this.uploading = false;
    }
    
    /**
     * Skips entries with a null path and returns the first match, or -1.
     */
    private int indexOfPath(String filePath)
    {
        for (int i = 0; i < this.uploadQueue.size(); i++)
        {
            String filePathCached = ((UploadTaskBean)this.uploadQueue.get(i)).getFilePath();
            if (filePathCached != null) {
                if (filePathCached.equals(filePath)) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * Each call replaces the stored context. The HTTP client is created once and then reused.
     */
    public static UploadManager getInstance(Context context)
    {
        instance.context = context;
        if (instance.httpClient == null) {
            instance.httpClient = new AsyncHttpClient();
        }
        return instance;
    }
    
    /**
     * A null or empty path never counts as queued.
     */
    private boolean containsPath(String filePath)
    {
        if (filePath == null) {
            return false;
        }
        if (filePath.length() == 0) {
            return false;
        }
        Iterator iterator = this.uploadQueue.iterator();
        while (iterator.hasNext())
        {
            UploadTaskBean bean = (UploadTaskBean)iterator.next();
            if (filePath.equals(bean.getFilePath())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Sends the first waiting task. Returns false when nothing waits, and true once a request is
     * posted. onFinish calls it again, which drains the queue.
     */
    private boolean startUpload()
    {
        int i;
        if (this.uploadQueue == null) {
            return false;
        }
        if (this.uploadQueue.size() == 0) {
            return false;
        }
        this.currentTask = null;
        // take the first waiting task (state 3) and mark it as uploading (state 2)
        for (i = 0; i < this.uploadQueue.size(); i++)
        {
            UploadTaskBean task = (UploadTaskBean)this.uploadQueue.get(i);
            if (task.getUploadState() == 3)
            {
                this.currentTask = task;
                task.setUploadState(2);
                break;
            }
        }
        // Fires when no task is in state 3, even if failed tasks remain.
        if (this.currentTask == null)
        {
            if (this.listener != null) {
                this.listener.onQueueEmpty();
            }
            return false;
        }
        if (this.listener != null)
        {
            ArrayList<UploadTaskBean> list = new ArrayList();
            for (i = 0; i < this.uploadQueue.size(); i++)
            {
                UploadTaskBean bean = (UploadTaskBean)this.uploadQueue.get(i);
                int state = bean.getUploadState();
                if (state == 3) {
                    list.add(bean);
                }
            }
            this.listener.onUploadListChanged(list);
        }
        this.currentTask.setUploadState(2);
        final String filePath = this.currentTask.getFilePath();
        final String cloudDirName = this.currentTask.getCloudDirName();
        final int fileType = this.currentTask.getFileType();
        
        File file = new File(filePath);
        // A missing file is marked failed and the next waiting task is sent.
        if (!file.exists())
        {
            updateStateByPath(filePath, 4);
            if (this.listener != null) {
                this.listener.onUploadFailed(this.currentTask);
            }
            return startUpload();
        }
        // Set before posting so addTask does not start a second upload alongside this one.
        this.uploading = true;
        RequestParams params = new RequestParams();
        try
        {
            String url = null;
            
            params.add("userId", AppCachePrefs.getUserId());
            params.add("token", SignUtil.sign(AppCachePrefs.getUserSk()));
            params.add("fileOriginalName", file.getName());
            params.add("cloudDir", cloudDirName);
            params.put("srcFile", file);
            params.put("lastModified", file.lastModified() + "");
            // fileType 0 is a picture with an optional thumbnail, 1 a video with a thumbnail and a
            // duration parsed from the thumbnail name, 2 a document, and 3 a file whose duration
            // is read with MediaPlayer.
            if (fileType == 0)
            {
                url = ApiUrls.getPicUploadUrl();
                String thumbnailBaseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/txbf/tmp/pic/";
                
                // For "a.jpg" this gives ".../txbf/tmp/pic/txbf_thumb_a.jpg" under external
                // storage.
                String previewFilePath = thumbnailBaseDir + "txbf_thumb_" + file.getName();
                File previewFile = new File(previewFilePath);
                // The preview is attached only when it is a non-empty regular file.
                if ((previewFile.exists()) && (previewFile.isFile()) && (previewFile.length() > 0L)) {
                    params.put("compressFile", previewFile);
                }
            }
            else if (fileType == 1)
            {
                url = ApiUrls.getVideoUploadUrl();
                String videoFileName = file.getName();
                ThumbnailGenerator sdcardFile = new ThumbnailGenerator();
                File previewFile = sdcardFile.findThumbnail(videoFileName);
                if ((previewFile != null) && (previewFile.exists()) && (previewFile.isFile()))
                {
                    params.put("duration", sdcardFile.parseDuration(previewFile.getName()));
                    if (previewFile.length() > 0L) {
                        params.put("compressFile", previewFile);
                    }
                }
            }
            else if (fileType == 2)
            {
                url = ApiUrls.getDocUploadUrl();
            }
            else if (fileType == 3)
            {
                url = ApiUrls.getFileUploadUrl();
                try
                {
                    MediaPlayer player = new MediaPlayer();
                    player.setDataSource(file.getAbsolutePath());
                    player.prepare();
                    // MediaPlayer reports milliseconds. Any failure sends a duration of 0 instead.
                    long videoDuration = player.getDuration();
                    params.put("duration", videoDuration);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    params.put("duration", 0);
                }
            }
            // AsyncHttpClient retries up to 3 times with a 10000 ms timeout.
            this.httpClient.setMaxRetriesAndTimeout(3, 10000);
            
            updateStateByPath(filePath, 2);
            if (this.listener != null) {
                this.listener.onUploadProgress(this.currentTask, 0);
            }
            AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler()
            {
                // Runs after both success and failure. It clears the busy flag and starts the next
                // waiting task.
                public void onFinish()
                {
                    super.onFinish();
                    UploadManager.this.uploading = false;
                    UploadManager.this.startUpload();
                }
                
                // An HTTP success alone is not enough. Body code 0 sets state 1, and any other
                // code sets state 4. A positive length is stored on CustomApp by file type.
                public void onSuccess(int statusCode, Header[] headers, byte[] response)
                {
                    String responseBody = new String(response);
                    LengthResult resp = ResponseParser.parseLengthResult(responseBody);
                    int code = resp.getCode();
                    resp.getMessage();
                    long reqLength = resp.getLength();
                    if (code == 0)
                    {
                        if (reqLength > 0L) {
                            switch (fileType)
                            {
                                case 0: 
                                    CustomApp.getInstance().setEndTime(reqLength);
                                    break;
                                case 1: 
                                    CustomApp.getInstance().setLastSyncTime(reqLength);
                                    break;
                                case 2: 
                                    CustomApp.getInstance().setTotalSize(reqLength);
                                    break;
                                case 3: 
                                    CustomApp.getInstance().setTimestamp(reqLength);
                            }
                        }
                        UploadManager.this.updateStateByPath(filePath, 1);
                        if (UploadManager.this.listener != null) {
                            // Called here after the server accepts the file with code 0.
                            UploadManager.this.listener.onUploadStarted(UploadManager.this.currentTask);
                        }
                    }
                    else
                    {
                        UploadManager.this.updateStateByPath(filePath, 4);
                        if (UploadManager.this.listener != null) {
                            UploadManager.this.listener.onUploadFailed(UploadManager.this.currentTask);
                        }
                    }
                }
                
                public void onProgress(long bytesWritten, long totalSize)
                {
                    super.onProgress(bytesWritten, totalSize);
                    double percent = bytesWritten;
                    double rate = totalSize;
                    // For example, 512 of 2048 bytes gives 25. If totalSize is 0, the cast yields
                    // 0 for NaN or Integer.MAX_VALUE for infinity.
                    int progress = (int)((double)100 * (percent / rate) * 1.0D);
                    UploadManager.this.currentTask.setUploadState(2);
                    if (UploadManager.this.listener != null) {
                        UploadManager.this.listener.onUploadProgress(UploadManager.this.currentTask, progress);
                    }
                }
                
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
                {
                    UploadManager.this.updateStateByPath(filePath, 4);
                    if (UploadManager.this.listener != null) {
                        UploadManager.this.listener.onUploadFailed(UploadManager.this.currentTask);
                    }
                }
            };
            // Posting with the context lets cancelUpload cancel this request.
            this.httpClient.post(this.context, url, params, handler);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        return true;
    }
    
    /**
     * Sets every entry with this path. For any non-empty path it returns true, even if nothing
     * matched.
     */
    private boolean updateStateByPath(String filePath, int newState)
    {
        if (filePath == null) {
            return false;
        }
        if (filePath.length() == 0) {
            return false;
        }
        Iterator iterator = this.uploadQueue.iterator();
        while (iterator.hasNext())
        {
            UploadTaskBean bean = (UploadTaskBean)iterator.next();
            if (bean.getFilePath().equals(filePath)) {
                bean.setUploadState(newState);
            }
        }
        return true;
    }
    
    /**
     * The listener must already be set, because it is called without a null check. Duplicate paths
     * and fileType -1 are rejected. Sending starts only when nothing is uploading.
     */
    public boolean addTask(File resource, int fileType, String cloudDirName)
    {
        String filePath = resource.getAbsolutePath();
        if (containsPath(filePath)) {
            return false;
        }
        if (fileType == -1) {
            return false;
        }
        UploadTaskBean uploadFile = new UploadTaskBean();
        uploadFile.setFileType(fileType);
        uploadFile.setUploadState(3);
        uploadFile.setFileName(resource.getName());
        uploadFile.setFilePath(filePath);
        uploadFile.setCloudDirName(cloudDirName);
        this.uploadQueue.add(uploadFile);
        ArrayList<UploadTaskBean> list = new ArrayList();
        for (int i = 0; i < this.uploadQueue.size(); i++)
        {
            UploadTaskBean bean = (UploadTaskBean)this.uploadQueue.get(i);
            if (bean.getUploadState() == 3) {
                list.add(bean);
            }
        }
        this.listener.onUploadListChanged(list);
        if (!this.uploading) {
            startUpload();
        }
        return true;
    }
    
    /**
     * Removes only the first match, always returns true, and leaves a request already in flight
     * running.
     */
    public boolean removeTask(String filePath)
    {
        if (filePath != null)
        {
            if ((this.uploadQueue != null) && (this.uploadQueue.size() > 0))
            {
                int index = indexOfPath(filePath);
                if (index >= 0) {
                    this.uploadQueue.remove(index);
                }
            }
        }
        return true;
    }
    
    /**
     * Cancels all requests tied to the stored context, then drops every task, including failed
     * ones.
     */
    public void cancelUpload()
    {
        if (this.httpClient != null)
        {
            this.httpClient.cancelRequests(this.context, true);
            this.uploading = false;
        }
        resetQueue();
    }
    
    /**
     * Returns the live list, so changes by the caller alter the queue.
     */
    public ArrayList<UploadTaskBean> getUploadQueue()
    {
        return this.uploadQueue;
    }
    
    /**
     * Returns a new list of the tasks in state 4, empty if there are none.
     */
    public ArrayList<UploadTaskBean> getFailedTasks()
    {
        if (this.uploadQueue == null) {
            return null;
        }
        ArrayList<UploadTaskBean> failedTasks = new ArrayList();
        Iterator iterator = this.uploadQueue.iterator();
        while (iterator.hasNext())
        {
            UploadTaskBean task = (UploadTaskBean)iterator.next();
            int state = task.getUploadState();
            if (state == 4) {
                failedTasks.add(task);
            }
        }
        return failedTasks;
    }
    
    public void setListener(UploadListener listener)
    {
        // Writes to the shared instance.
        instance.listener = listener;
    }
}
