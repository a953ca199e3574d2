/*
 * Stores the new-data reminder item list in AppCachePrefs as one semicolon-joined string and
 * parses it back with parseList.
 */
package app.util2;

import app.cache.AppCachePrefs;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class StringListUtil {

    public static ArrayList<String> parseList(String str1) {
        if (str1 == null) {
            return null;
        }
        // All spaces are removed first, and both the ASCII ';' and the full-width '；' split items;
        // StringTokenizer skips empty tokens, so " a ;;b；c" yields [a, b, c].
        str1 = str1.replace(" ", "");
        ArrayList<String> list = new ArrayList<String>();
        StringTokenizer tokenizer = new StringTokenizer(str1, ";；");
        while (tokenizer.hasMoreTokens()) {
            String payloadString = tokenizer.nextToken();
            list.add(payloadString);
        }
        return list;
    }

    public static ArrayList<String> loadList() {

        String str = AppCachePrefs.getNewDataRemindItems();

        if (str == null) {
            return null;
        }
        return parseList(str);
    }

    public static void saveList(ArrayList<String> mlist) {
        // An empty list still writes an empty string, which parseList later reads back as an empty
        // list; only null skips the write.
        if (mlist != null) {
            String forCode = "";
            for (String selectedTabItem : mlist) {
                forCode += (selectedTabItem + ";");
            }
            if (forCode.endsWith(";")) {
                forCode = forCode.substring(0, forCode.length() - 1);
            }
            AppCachePrefs.setNewDataRemindItems(forCode);
        }

    }


}
