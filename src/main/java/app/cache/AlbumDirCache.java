/*
 * Persists two ordered lists of album directory paths, one for pictures and one for videos, in the
 * private "album_dir_cache" preferences. Each list is stored as one JSON array string under its
 * own key. The save methods build and commit that string, and the matching get methods parse it
 * back. A get returns null when nothing was saved or when the stored text does not parse.
 */
package app.cache;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 专辑目录数组缓存
 */
public class AlbumDirCache {
    /**
     * 获取本地照片相册目录列表
     */
    public static ArrayList<String> getPicDirs(Context context) {
        // The null default lets a never-saved list return null instead of an empty list, so
        // callers can tell "no cache" apart from a saved empty list (which returns an empty
        // ArrayList).
        String picDir = context.getSharedPreferences("album_dir_cache",
                Context.MODE_PRIVATE).getString("pic_dir", null);
        if (picDir == null) {
            return null;
        }
        try {
            // A malformed stored string throws here and falls through to the catch, so the method
            // returns null rather than a partial list.
            JSONArray json = new JSONArray(picDir);
            int length = json.length();

            ArrayList<String> result = new ArrayList<String>();
            for (int i = 0; i < length; i++) {
                result.add(json.getString(i));
            }

            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after a JSONException.
        return null;

    }

    /**
     * 获取本地相册视频目录列表
     */
    public static ArrayList<String> getVideoDirs(Context context) {
        String videoDir = context.getSharedPreferences("album_dir_cache",
                Context.MODE_PRIVATE).getString("video_dir", null);
        if (videoDir == null) {
            return null;
        }
        try {
            JSONArray json = new JSONArray(videoDir);
            int length = json.length();

            ArrayList<String> result = new ArrayList<String>();
            for (int i = 0; i < length; i++) {
                result.add(json.getString(i));
            }

            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 保存本地相册目录数组；可事先对list重新排序
     */
    public static boolean savePicDirs(Context context, ArrayList<String> dirs) {
        if (dirs == null) {
            return false;
        }
        // Entries are appended in list order and read back in that order, so sorting the list
        // before saving sets the order that getPicDirs returns.
        JSONArray json = new JSONArray();
        for (String dir : dirs) {
            json.put(dir);
        }
        SharedPreferences sp = context.getSharedPreferences("album_dir_cache",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("pic_dir", json.toString());
        // commit writes synchronously and returns whether the write succeeded; a null list never
        // reaches here and returns false.
        return editor.commit();

    }

    /**
     * 保存本地相册视频目录数组；可事先对list重新排序
     */
    public static boolean saveVideoDirs(Context context, ArrayList<String> dirs) {
        if (dirs == null) {
            return false;
        }
        JSONArray json = new JSONArray();
        for (String dir : dirs) {
            json.put(dir);
        }
        SharedPreferences sp = context.getSharedPreferences("album_dir_cache",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("video_dir", json.toString());
        return editor.commit();
    }
}
