/*
 * Edits the cached cloud video list after local uploads succeed. removeUploadedVideos parses the
 * cached JSON and drops each entry whose path equals an uploaded path. It then writes the list
 * back in the same retCode, retMsg and video layout, or clears the cache when no entries remain.
 * findIndex and buildResponse forward to indexOfFile and buildResponseJson.
 */
package app.video;

import app.cache.AppCachePrefs;
import app.video.FileItem;
import app.video.VideoListResult;
import app.parse.ResponseParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoListUtil {
    public static int findIndex(String path,ArrayList<FileItem> videos){
        return indexOfFile(path, videos);
    }
    public static String buildResponse(Integer result,String msg,ArrayList<FileItem> videos){
        return buildResponseJson(result, msg, videos);
    }
    public static String buildResponseJson(Integer result,String msg,ArrayList<FileItem> videos){
        JSONObject json = new JSONObject();
        try {
            json.put("retCode",result);
            json.put("retMsg",msg);
            // A null or empty list leaves out the video key. A JSONException keeps whatever keys
            // were added before it.
            if (videos!=null&&videos.size()>0){
                JSONArray jsonArray = new JSONArray();
                for (FileItem video : videos) {
                    JSONObject json2 = new JSONObject();
                    json2.put("length",video.getLength());
                    json2.put("fileOriginalName",video.getFileOriginalName());
                    json2.put("fileEncodeName",video.getPath());
                    jsonArray.put(json2);
                }
                // The same shape as the server's list, which the parser reads back.
                json.put("video",jsonArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
    public static int indexOfFile(String path,ArrayList<FileItem> videos){
        // Returns the first matching position, or -1. A null path or an empty list gives -1
        // without scanning, and entries with a null path are skipped.
        if (path==null||videos==null||videos.size()<=0){
            return -1;
        }
        for (int i = 0; i < videos.size(); i++) {
            String itemPath = videos.get(i).getPath();
            if (itemPath!=null&&itemPath.equals(path))
                return i;
        }
        return -1;
    }
    /**
     * 从列表缓存中去除上传成功的视频项
     * @param uploadedPaths 已上传成功的视频文件本地路径列表
     */
    public static void removeUploadedVideos(final ArrayList<String> uploadedPaths){
        if (uploadedPaths==null)
            return;
        if (uploadedPaths.size()==0)
            return;
        String data = AppCachePrefs.getCloudVideoListCacheData();
        if (data==null)
            return;
        if (data.length()==0)
            return;
        final VideoListResult result = ResponseParser.parseVideoListResult(data);
        final ArrayList<FileItem> videos = result.getVideos();
        if (videos==null||videos.size()<=0) {
            AppCachePrefs.clearCloudVideoListCacheData();
            return;
        }
        // Parsing happens on the calling thread; the removal and the write-back run on this new
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String p:uploadedPaths) {
                    // Each uploaded path removes at most one entry, the first match. Paths [a, b]
                    // against entries [a, c, b] leave [c].
                    final int index = findIndex(p, videos);
                    if (index>=0){
                        videos.remove(index);
                    }
                }
                if (videos.size()==0){
                    AppCachePrefs.clearCloudVideoListCacheData();
                    return;
                }
                String newData = buildResponse(result.getRetCode(),result.getRetMsg(),videos);
                AppCachePrefs.setCloudVideoListCacheData(newData);
            }
        }).start();
    }
}
