/*
 * Shared instance that clears the image loader's disk and memory caches and deletes the
 * image_manager_disk_cache folder under the external cache directory. It also sizes a folder of
 * that name under the internal cache directory by summing file lengths recursively, and formatSize
 * renders that byte count in 1024-based units. Public methods catch and print exceptions instead
 * of throwing them.
 */
package app.util;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.math.BigDecimal;

import app.image.ImageLoader;

public class CacheManager {
    /**
     * Created by the first getInstance call and reused afterwards.
     */
    public static CacheManager instance;

    public static CacheManager getInstance() {
        if (CacheManager.instance == null) {
            CacheManager.instance = new CacheManager();
        }
        return CacheManager.instance;
    }

    /**
     * Deletes depth first, so a directory is removed only after its children and only if it ends
     * up empty; a surviving child keeps its parent. Null or empty paths return at once. An
     * exception, such as from a null listing of an unreadable directory, is printed and ends only
     * that call.
     */
    private void deleteRecursive(final String path, final boolean deleteThis) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        try {
            final File file = new File(path);
            if (file.isDirectory()) {
                final File[] listFiles = file.listFiles();
                for (int length = listFiles.length, i = 0; i < length; ++i) {
                    this.deleteRecursive(listFiles[i].getAbsolutePath(), true);
                }
            }
            if (deleteThis) {
                if (!file.isDirectory()) {
                    file.delete();
                }
                else if (file.listFiles().length == 0) {
                    file.delete();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds the length of each file, recursing into subfolders. If listing fails, the partial sum
     * counted so far in that call is returned.
     */
    private long getFolderSize(final File file) throws Exception {
        long n = 0L;
        try {
            for (final File file2 : file.listFiles()) {
                n += file2.isDirectory() ? this.getFolderSize(file2) : file2.length();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return n;
        }
        return n;
    }

    public void clearAllCache(final Context context) {
        this.clearDiskCache(context);
        this.clearMemoryCache(context);
        this.deleteRecursive(context.getExternalCacheDir() + "/image_manager_disk_cache", true);
    }

    public void clearDiskCache(final Context context) {
        try {
            // On the main thread the clear runs on a new thread, and this method returns before it
            // finishes; on any other thread it runs inline.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ImageLoader.with(context).clearDiskCache();
                    }
                }).start();
            }
            else {
                ImageLoader.with(context).clearDiskCache();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void clearMemoryCache(final Context context) {
        try {
            // Runs only on the main thread; called from any other thread, nothing is cleared.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ImageLoader.with(context).clearMemoryCache();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public long getCacheSize(final Context context) {
        try {
            return this.getFolderSize(new File(context.getCacheDir() + "/image_manager_disk_cache"));
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return 0L;
        }
    }

    public String getCacheSizeText(final Context context) {
        try {
            return formatSize(this.getFolderSize(new File(context.getCacheDir() + "/image_manager_disk_cache")));
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    public static String formatSize(final double d) {
        // Divides by 1024 per unit and uses the first unit whose value is at least 1, rounding
        // half up (mode 4) to two places: 1536 gives 1.50KB. Values under 1024 skip rounding, so
        // 500 prints as 500.0Byte.
        final double d2 = d / 1024.0;
        if (d2 < 1.0) {
            return new StringBuilder().append(d).append("Byte").toString();
        }
        final double d3 = d2 / 1024.0;
        if (d3 < 1.0) {
            return new BigDecimal(Double.toString(d2)).setScale(2, 4).toPlainString() + "KB";
        }
        final double d4 = d3 / 1024.0;
        if (d4 < 1.0) {
            return new BigDecimal(Double.toString(d3)).setScale(2, 4).toPlainString() + "MB";
        }
        final double d5 = d4 / 1024.0;
        if (d5 < 1.0) {
            return new BigDecimal(Double.toString(d4)).setScale(2, 4).toPlainString() + "GB";
        }
        return new BigDecimal(d5).setScale(2, 4).toPlainString() + "TB";
    }
}
