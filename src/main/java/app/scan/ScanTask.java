/*
 * Walks external storage in an AsyncTask. Each file under 1 GiB becomes a TitledRecord (name,
 * absolute path, formatted last-modified time) and is sorted into lists for video, audio, images
 * and four document groups. scanFiles recurses depth-first, skipping two fixed backup folders and
 * dot-named folders, and uses containsPath to keep each category free of case-insensitive
 * duplicate paths. setListener must be called before execute, or the results are left only in the
 * public lists.
 */
package app.scan;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import app.util.FileTypeUtil;
import app.model11.TitledRecord;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ScanTask extends AsyncTask<Void,Integer,Void> {

    /**
     * Stays null unless setListener is called; doInBackground then reports nothing.
     */
    public ScanListener listener = null;
    /**
     * Gets every file under 1 GiB, including ones too small or of no known type for a category,
     * with no duplicate check.
     */
    public List<TitledRecord> allFiles = new ArrayList<>();

    public List<TitledRecord> excelDocs = new ArrayList<>();
    public List<TitledRecord> wordDocs = new ArrayList<>();
    public List<TitledRecord> pdfPptDocs = new ArrayList<>();
    public List<TitledRecord> documents = new ArrayList<>();
    public List<TitledRecord> pictures = new ArrayList<TitledRecord>();
    public List<TitledRecord> videos = new ArrayList<>();
    public List<TitledRecord> audioFiles = new ArrayList<>();

    /**
     * The pattern separates the date parts with colons, not dashes.
     */
    public SimpleDateFormat dateFormat= new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

    /**
     * Compared with equals against absolute paths, so only an exact, same-case match is skipped.
     */
    public String backupDir = Environment.getExternalStorageDirectory().getAbsolutePath() +
            File.separator+ "通讯备份";
    public String txbfDir = Environment.getExternalStorageDirectory().getAbsolutePath() +
            File.separator+ "txbf";

    public interface ScanListener{
        void onDocuments(List<TitledRecord> list);
        void onExcelDocs(List<TitledRecord> list);
        void onPdfPptDocs(List<TitledRecord> list);
        void onWordDocs(List<TitledRecord> list);
        void onPictures(List<TitledRecord> list);
        void onVideos(List<TitledRecord> list);
        void onAudioFiles(List<TitledRecord> list);
    }

    /**
     * The context is not stored; the listener arrives only through setListener.
     */
    public ScanTask(Context context){


    }

    /**
     * The walk is driven by accept and its recursion; the listFiles array is discarded. Returns
     * the same list it was given.
     */
    private List<TitledRecord> scanFiles(List<TitledRecord> filesList, File path) {
        path.listFiles(new FileFilter() {

            @Override
            public boolean accept(File file) {
                String fileName=file.getName();
                String filePath=file.getAbsolutePath();
                long fileSize = file.length();
                // 1024*1024*1024 is 1,073,741,824 bytes. A file at or above that size is skipped
                // entirely and does not reach allFiles.
                if (file != null && file.isFile() && fileSize<1024*1024*1024) {

                    TitledRecord info=new TitledRecord();
                    long date=file.lastModified();
                    String dateStr = dateFormat.format(date);
                    info.setTitle(fileName);
                    info.setUrl(filePath);
                    info.setSummary(dateStr);


                    // The type checks run in order and the first match wins. Size minimums are
                    // strict: 100*1024 = 102,400 bytes for video and images, and 5*1024 = 5,120
                    // for audio. A 50,000-byte image fails 102,400, so it lands only in allFiles.
                    if(FileTypeUtil.isVideoFile(filePath)){
                        if(fileSize>100*1024){
                            if(!containsPath(videos,filePath)) {
                                videos.add(info);
                            }
                        }

                    }else if(FileTypeUtil.isAudioFile(filePath)){
                        if(fileSize>5*1024){
                            if(!containsPath(audioFiles,filePath)) {
                                audioFiles.add(info);
                            }
                        }
                    }else if(FileTypeUtil.isImageFile(filePath)){
                        if(fileSize>100*1024) {
                            if (!containsPath(pictures, filePath)) {
                                pictures.add(info);
                            }
                        }
                    }else if(FileTypeUtil.isDocument(filePath)){
                        // Excel is tested before PDF/PPT, and that before Word. Any other document
                        // goes to documents, and documents have no size minimum.
                        if(FileTypeUtil.isExcel(filePath)){
                            if(!containsPath(excelDocs,filePath)) {
                                excelDocs.add(info);
                            }
                        }else if(FileTypeUtil.isPdfOrPpt(filePath)){
                            if(!containsPath(pdfPptDocs,filePath)) {
                                pdfPptDocs.add(info);
                            }
                        }else if(FileTypeUtil.isWord(filePath)){
                            if(!containsPath(wordDocs,filePath)) {
                                wordDocs.add(info);
                            }
                        }else {
                            if(!containsPath(documents,filePath)) {
                                documents.add(info);
                            }
                        }
                    }
                    // Runs for every accepted file, whatever its category.
                    filesList.add(info);
                    return true;

                }else if (file.isDirectory()) {

                    String filePathStr = file.getAbsolutePath();
                    // Skipping these folders also skips their whole subtree.
                    if (filePathStr.equals(backupDir) || filePathStr.equals(txbfDir)){

                    }else if(file.getName().startsWith(".")){

                    } else {
                        scanFiles(filesList, file);

                    }
                }
                return false;
            }
        });
        return filesList;
    }

    /**
     * Linear, case-insensitive match on the stored url. A null argument or an empty list gives
     * false. Each added file rescans its whole category, so the cost grows with the list.
     */
    private boolean containsPath(List<TitledRecord> records,String path){
        if(records==null || path==null){
            return false;
        }
        if(records.size()==0){
            return false;
        }
        for(TitledRecord info:records){
            if(info.getUrl().equalsIgnoreCase(path)){
                return true;
            }
        }
        return false;
    }

    @Override
    public Void doInBackground(Void... voids) {

        allFiles=scanFiles(allFiles, Environment.getExternalStorageDirectory());
        // The callbacks run on the background thread in this fixed order and receive the live
        // lists, so UI work in them must be posted to the main thread.
        if(this.listener!=null){

            listener.onExcelDocs(excelDocs);


            listener.onDocuments(documents);
            listener.onPictures(pictures);
            listener.onAudioFiles(audioFiles);
            listener.onWordDocs(wordDocs);
            listener.onPdfPptDocs(pdfPptDocs);
            listener.onVideos(videos);
        }
        return null;
    }

    /**
     * Never triggered, because this class calls no publishProgress.
     */
    @Override
    public void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }


    public void setListener(ScanListener listener) {
        this.listener = listener;
    }
}
