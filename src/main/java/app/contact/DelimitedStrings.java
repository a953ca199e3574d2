/*
 * Converts between a list of strings and one delimited string.
 */
package app.contact;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

public class DelimitedStrings {

	/**
	 * Joins with commas and drops the trailing one: [a, b] gives a,b, and an empty list gives an
	 * empty string.
	 */
	public static String joinList(ArrayList<String> list) {
		if (list == null) {
			return null;
		}
		String str = "";
		Iterator<String> iter = list.iterator();
		while (iter.hasNext()) {
			str = str + iter.next() + ",";
		}
		if (str.length() > 0) {
			str = str.substring(0, str.length() - 1);
		}
		return str;
	}

    /**
     * Splits on ';' or full-width '；', not on commas, so joinList output comes back as one
     * element; spaces are removed first and empty tokens are skipped, so a;;b gives [a, b].
     */
    public static ArrayList<String> splitToList(String delimitedStr) {
		if ((delimitedStr == null) || (delimitedStr != null && delimitedStr.length() == 0)) {
			return null;
		}
		delimitedStr = delimitedStr.replace(" ", "");
		if (delimitedStr.length() == 0) { // 内容全是空格也算空
			return null;
		}
		ArrayList<String> strList = new ArrayList<String>();
		StringTokenizer strToken = new StringTokenizer(delimitedStr, ";；");
		while (strToken.hasMoreTokens()) {
			strList.add(strToken.nextToken());
		}
		return strList;
	}
}
