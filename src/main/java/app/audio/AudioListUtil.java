/*
 * Removes entries from the cached cloud audio list, which is kept as a JSON string. deleteAudios
 * parses the cache with ResponseParser, looks each name up with findAudioIndex (a linear scan on
 * getOriginName), and either writes the remaining list back through buildResponseJson or clears
 * the cache once nothing is left. The rewrite happens on a new thread, so deleteAudios returns
 * before the cache changes.
 */
package app.audio;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.audio.AudioFile;
import app.audio.AudioList;
import app.cache.AppCachePrefs;
import app.parse.ResponseParser;

public class AudioListUtil {
    /**
     * Raw-typed overload of findAudioIndex; the list's elements must be AudioFile or the scan
     * throws ClassCastException.
     */
    public static int indexOfAudio(String originName, ArrayList audios) {
        return findAudioIndex(originName, audios);
    }

    public static String buildResponse(Integer retCode, String retMsg, ArrayList audios) {
        return buildResponseJson(retCode, retMsg, audios);
    }

    /**
     * The audio entries are stored as an array under "audio", as the server sends them. The key
     * is left out entirely when the list is null or empty. A JSONException is only printed, and
     * whatever was put so far is still returned.
     */
    public static String buildResponseJson(Integer retCode, final String retMsg, final ArrayList<AudioFile> audios) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("retCode", retCode);
            obj.put("retMsg", retMsg);
            if (audios != null && audios.size() > 0) {
                JSONArray audiosArray = new JSONArray();
                for (AudioFile audio : audios) {
                    JSONObject a = new JSONObject();
                    a.put("length", audio.getLength());
                    a.put("fileOriginalName", audio.getFileOriginalName());
                    // fileEncodeName holds getOriginName, the value that findAudioIndex compares.
                    a.put("fileEncodeName", audio.getOriginName());
                    audiosArray.put(a);
                }
                obj.put("audio", audiosArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    public static int findAudioIndex(String originName, ArrayList<AudioFile> audios) {
        // A null name, null list or empty list gives -1; with duplicates the first match wins.
        if (originName != null && audios != null && audios.size() > 0) {
            for(int i = 0; i < audios.size(); i++) {
                String origin_name = audios.get(i).getOriginName();
                if (origin_name != null && origin_name.equals(originName)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static void deleteAudios(final ArrayList<String> originNames) {
        // Nothing to delete, or no cached text, leaves the cache as it is.
        if (originNames == null) return;
        if (originNames.size() == 0) return;
        String audios = AppCachePrefs.getCloudAudioListCacheData();
        if (audios == null) return;
        if (audios.length() == 0) return;
        final AudioList audioList = ResponseParser.parseAudioListResult(audios);
        final ArrayList<AudioFile> list = audioList.getAudios();
        if (list != null && list.size() > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each name removes at most one entry: names [a] against cached [a, a] leave
                    // one a.
                    for (String fileOriginalName: originNames) {
                        int index = indexOfAudio(fileOriginalName, list);
                        if (index >= 0) {
                            list.remove(index);
                        }
                    }
                    // An emptied list is cleared rather than stored, since the rebuilt JSON would
                    // lack the audio key.
                    if (list.size() == 0) {
                        AppCachePrefs.clearCloudAudioListCacheData();
                    } else {
                        AppCachePrefs.setCloudAudioListCacheData(buildResponse(
                                audioList.getRetCode(), audioList.getRetMsg(), list
                        ));
                    }
                }
            }).start();
        } else {
            // A cache that parses to no entries is cleared at once, on the calling thread.
            AppCachePrefs.clearCloudAudioListCacheData();
        }
    }
}
