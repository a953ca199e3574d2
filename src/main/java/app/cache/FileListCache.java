package app.cache;

import android.content.Context;
import android.content.SharedPreferences;

import app.model11.TitledRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The files found by the storage scan, one list per category, kept as JSON arrays of
 * {title, url, summary} so the local lists open without scanning again.
 */
public class FileListCache {
    public SharedPreferences prefs;

    public FileListCache(Context context) {
        prefs = context.getSharedPreferences("file_list_cache", Context.MODE_PRIVATE);
    }

    public void save(String key, List<TitledRecord> records) {
        JSONArray array = new JSONArray();
        try {
            for (TitledRecord r : records) {
                array.put(new JSONObject().put("title", r.getTitle()).put("url", r.getUrl())
                        .put("summary", r.getSummary()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        prefs.edit().putString(key, array.toString()).apply();
    }

    /** The saved list, empty when nothing was saved. */
    public ArrayList<TitledRecord> load(String key) {
        ArrayList<TitledRecord> result = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                TitledRecord r = new TitledRecord();
                r.setTitle(o.optString("title", null));
                r.setUrl(o.optString("url", null));
                r.setSummary(o.optString("summary", null));
                result.add(r);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void savePicFiles(List<TitledRecord> files) { save("pic", files); }
    public void saveVideoFiles(List<TitledRecord> files) { save("video", files); }
    public void saveAudioFiles(List<TitledRecord> files) { save("audio", files); }
    public void saveDocExcelFiles(List<TitledRecord> files) { save("doc_excel", files); }
    public void saveDocWordWpsFiles(List<TitledRecord> files) { save("doc_word_wps", files); }
    public void saveDocPptPdfFiles(List<TitledRecord> files) { save("doc_ppt_pdf", files); }
    public void saveDocFiles(List<TitledRecord> files) { save("doc_other", files); }

    public List<TitledRecord> loadPicFiles() { return load("pic"); }
    public List<TitledRecord> getAllPics() { return loadPicFiles(); }
    public List<TitledRecord> loadVideoFiles() { return load("video"); }
    public List<TitledRecord> loadAudioFiles() { return load("audio"); }
    public List<TitledRecord> loadDocExcelFiles() { return load("doc_excel"); }
    public List<TitledRecord> loadDocWordWpsFiles() { return load("doc_word_wps"); }
    public List<TitledRecord> loadDocPptPdfFiles() { return load("doc_ppt_pdf"); }
    public List<TitledRecord> loadDocFiles() { return load("doc_other"); }
}
