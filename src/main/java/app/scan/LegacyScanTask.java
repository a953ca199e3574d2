/*
 * Finds video files on external storage in an AsyncTask. doInBackground walks the tree depth-first
 * through scanFiles, turning each video into a TitledRecord (file name, absolute path, formatted
 * last-modified time). It passes the list through ContactListUtils.process, and onPostExecute then
 * hands the result to the callback on the UI thread.
 */
package app.scan;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import app.util.ContactListUtils;
import app.util.FileTypeUtil;
import app.model11.TitledRecord;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class LegacyScanTask extends AsyncTask<Void,Integer, List<TitledRecord>> {

    /**
     * May be null; onPostExecute then drops the result.
     */
    public ResultCallback callback = null;
    /**
     * Accumulator that scanFiles fills; doInBackground replaces it with the processed list.
     */
    public List<TitledRecord> results = new ArrayList<TitledRecord>();
    /**
     * Only used inside scanFiles, which runs on the background thread.
     */
    public SimpleDateFormat dateFormat= new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

    public interface ResultCallback{
        void onResult(List<TitledRecord> result);
    }

    public LegacyScanTask(ResultCallback callback){
        this.callback=callback;


    }

    /**
     * All the work happens inside the FileFilter: accept records video files and recurses into
     * directories. The array listFiles returns is discarded, so a null result for an unreadable
     * directory does no harm. Returns the same list it was given.
     */
    private List<TitledRecord> scanFiles(List<TitledRecord> fileBeans, File path) {
        path.listFiles(new FileFilter() {

            @Override
            public boolean accept(File file) {
                String name=file.getName();
                String filePathStr=file.getAbsolutePath();
                if (file.isFile() && FileTypeUtil.isVideoFile(filePathStr)) {

                    TitledRecord fileBean=new TitledRecord();
                    long fileSize = file.getUsableSpace();
                    long date=file.lastModified();
                    String dateStr = dateFormat.format(date);
                    fileBean.setTitle(name);
                    fileBean.setUrl(filePathStr);
                    fileBean.setSummary(dateStr);
                    fileBeans.add(fileBean);
                    return true;
                } else if (file.isDirectory()) {
                    // Recursing inside accept means a subfolder's videos are added before the rest
                    // of its siblings.
                    scanFiles(fileBeans, file);
                }
                return false;
            }
        });
        return fileBeans;
    }

    @Override
    public List<TitledRecord> doInBackground(Void... voids) {

        File mDir = Environment.getExternalStorageDirectory();
        results = scanFiles(results, mDir);
        // The returned list, not the scanned one, becomes results.
        results = ContactListUtils.process(results);
        Log.i("tga","最后的大小"+ results.size());
        return results;
    }

    /**
     * Runs on the UI thread after doInBackground.
     */
    @Override
    public void onPostExecute(List<TitledRecord> records) {
        super.onPostExecute(records);
        if(callback!=null){
            callback.onResult(records);
        }

    }

    /**
     * Never triggered, because this class calls no publishProgress.
     */
    @Override
    public void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }


}
