/*
 * Saves and loads the home-screen item list as one preference string in AppCachePrefs. Items are
 * joined with semicolons on save, and the stored string is handed to DelimitedStrings.splitToList
 * on load.
 */
package app.util2;

import app.cache.AppCachePrefs;
import app.contact.DelimitedStrings;

import java.util.ArrayList;

/**
 * 一个字符串列表，用分号隔开各个item保存，获取时相反
 */
public class PrefListStore {

	/** 加载item列表数据，不存在返回空 */
	public static ArrayList<String> loadList() {
		String  str = AppCachePrefs.getHomeShowItems();
		ArrayList<String> logList = null;
		// Returns null when nothing is stored, so callers must check before using the list.
		if (str == null) {
			logList = null;
		} else {
			logList = DelimitedStrings.splitToList(str);
		}

		return logList;
	}

	/** 保存item列表数据 */
	public static void saveList(ArrayList<String> mlist) {
		// A null or empty list returns without writing, so the previously stored value stays.
		if (mlist == null || mlist.size() <= 0) {
			return;
		} else {
			String forCode = "";
			for (String selectedTabItem : mlist) {
				forCode += (selectedTabItem + ";");
			}

			// Drops the trailing separator, so ["a", "b"] becomes "a;b".
			if (forCode.endsWith(";")) {
				forCode = forCode.substring(0, forCode.length() - 1);
			}
			AppCachePrefs.setHomeShowItems(forCode);
		}

	}


}
