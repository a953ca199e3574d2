/*
 * Maintains the cloud document list cached in AppCachePrefs as a JSON string. removeUploadedFiles
 * parses that string into an ItemBundle and drops the entries whose path matches each given name.
 * It then writes back JSON rebuilt by buildJsonResponse, or clears the cache when nothing is left.
 * indexOfFile finds an entry by path; findFileIndex and buildResponse are raw-list wrappers around
 * indexOfFile and buildJsonResponse.
 */
package app.upload;

import app.cache.AppCachePrefs;
import app.model.BaseEntry;
import app.model.ItemBundle;
import app.parse.ResponseParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadResponses {

    public static int findFileIndex(String title, ArrayList entries) {
        return indexOfFile(title, entries);
    }

    public static String buildResponse(Integer retCode, String retMsg, ArrayList entries, ArrayList names) {
        return buildJsonResponse(retCode, retMsg, entries, names);
    }

    /**
     * Builds an object with retCode, retMsg, doc and folders. Each doc object carries an entry's
     * size as length, its title as fileOriginalName and its path as fileEncodeName. A null or
     * empty list leaves its key out. A JSONException is printed, and whatever was put before it is
     * returned.
     */
    public static String buildJsonResponse(Integer retCode, String retMsg, ArrayList<BaseEntry> entries,
                                            ArrayList<String> names) {
        JSONObject root = new JSONObject();
        try {
            root.put("retCode", retCode);
            root.put("retMsg", retMsg);

            if (entries != null && entries.size() > 0) {
                JSONArray docs = new JSONArray();
                for (BaseEntry de : entries) {
                    JSONObject json = new JSONObject();
                    json.put("length", de.getSize());
                    json.put("fileOriginalName", de.getTitle());
                    json.put("fileEncodeName", de.getPath());
                    docs.put(json);
                }
                // Stored as arrays, as the server sends them and parseDocFolderListResult reads them.
                root.put("doc", docs);
            }

            if (names != null && names.size() > 0) {
                JSONArray folders = new JSONArray();
                for (String name : names) {
                    folders.put(name);
                }
                root.put("folders", folders);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return root.toString();
    }

    /**
     * Returns the index of the first entry whose path equals filePath. It returns -1 for a null
     * path, a null or empty list, or no match; entries with a null path never match.
     */
    public static int indexOfFile(String filePath, ArrayList<BaseEntry> entries) {
        if (filePath != null && entries != null && entries.size() > 0) {
            for (int i = 0; i < entries.size(); i++) {
                BaseEntry entry = entries.get(i);
                String path = entry.getPath();
                if (path != null && path.equals(filePath)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static void removeUploadedFiles(final ArrayList<String> names) {
        if (names == null) return;
        if (names.size() == 0) return;

        // A missing or empty cache means there is nothing to remove.
        String json = AppCachePrefs.getCloudDocListCacheData();
        if (json == null) return;
        if (json.length() == 0) return;

        final ItemBundle bundle = ResponseParser.parseDocFolderListResult(json);
        final ArrayList entries = bundle.getEntries();
        if (entries != null && entries.size() > 0) {
            // The removal and the cache rewrite run on a new thread, so this method returns before
            // the cache changes.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (String filePath : names) {
                        // The index is searched again for each name, so earlier removals that
                        // shift the list do no harm; each name removes at most one entry, the
                        // first match.
                        int index = findFileIndex(filePath, entries);
                        if (index >= 0) {
                            entries.remove(index);
                        }
                    }

                    // Removing the last entry clears the cache instead of storing a response with
                    // no doc key.
                    if (entries.size() == 0) {
                        AppCachePrefs.clearCloudDocListCacheData();
                    } else {
                        AppCachePrefs.setCloudDocListCacheData(buildResponse(bundle.getRetCode(),
                                bundle.getRetMsg(), bundle.getEntries(), bundle.getNames()));
                    }
                }
            }).start();
        } else {
            // When the cached response parses to no entries, the cache is cleared at once on the
            // calling thread.
            AppCachePrefs.clearCloudDocListCacheData();
        }
    }
}
