/*
 * String helpers for file names: one turns a space marker back into spaces, the other takes a
 * path's extension.
 */
package app.util2;

public class ThumbFileUtil {
	public static final String THUMB_PREFIX = "txbf_thumb_";
	public static final String JPG_EXTENSION = ".jpg";

	/**
	 * 将字符串的空格标志应用并trim
	 * 把其中的_sflag_替换成空格并trim
	 */
	public static String decodeSpaceFlag(String str){
		if(str == null) {
			return null;
		}
		// Example: "_sflag_abc_sflag_" becomes " abc " and then "abc" after trim.
		if(str.contains("_sflag_")){
			str = str.replace("_sflag_"," ");
		}
		return str.trim();
	}

	public static String getExtension(String sourceFilePath) {
		String extension = null;
		if (sourceFilePath == null) {
			return "";
		}
		sourceFilePath = sourceFilePath.replace(" ", "");
		sourceFilePath = sourceFilePath.trim();
		if (sourceFilePath.length() == 0) {
			return "";
		}
		if (!sourceFilePath.contains(".")) {
			return "";
		}
		// Keeps the dot and everything after the last one, with spaces stripped first: "my
		// pic.JPG" gives ".JPG" and "a.tar.gz" gives ".gz".
		extension = sourceFilePath.substring(sourceFilePath.lastIndexOf("."));
		return extension;
	}

}
