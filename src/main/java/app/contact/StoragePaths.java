/*
 * Measures and shortens paths relative to the external storage root: both methods strip the root
 * with String.replace and then count separators in the remaining text.
 */
package app.contact;

import android.os.Environment;

import java.io.File;

import app.util.StringUtils;

public class StoragePaths {

    public static int countPathSegments(String path) {
        String s = path.replace(Environment.getExternalStorageDirectory().getAbsolutePath(), "");
        return StringUtils.countOccurrences(s, File.separator);
    }

    public static String trimToStorageRoot(String path) {
        try {
            String root = Environment.getExternalStorageDirectory().getAbsolutePath();
            String relative = path.replace(root, "");

            // When the count exceeds 2, the result keeps the root plus the first two directories,
            // so root/DCIM/Camera/a.jpg becomes root/DCIM/Camera. On any exception the path is
            // returned unchanged.
            int count = StringUtils.countOccurrences(relative, File.separator);
            if (count > 2) {
                String key = relative.substring(File.separator.length());
                int index = key.indexOf(File.separator);
                String first = key.substring(0, index);
                String second = key.substring(index + 1);

                second = second.substring(0, second.indexOf(File.separator));
                path = root + File.separator + first + File.separator + second;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return path;
    }

}
