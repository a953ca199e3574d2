/*
 * Measures the size of a file or, recursively, a whole directory, and turns the byte count into
 * either a number in a chosen unit or a text with a B, KB, MB or GB suffix. getFileSizeString and
 * getFileSize both walk the path through getDirLength or getFileLength, which call each other down
 * the tree, then pass the total to formatSize or convertSize. Units step by 1024.
 */
package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * 获取文件大小的工具类
 */
public class FileSizeUtil {
    public static final String TAG = "f";
    public static final int UNIT_B = 1;
    public static final int UNIT_KB = 2;
    public static final int UNIT_MB = 3;
    public static final int UNIT_GB = 4;

    /*
     * b 为字节数
     * flag 指定返回值的单位
     */
    public static double convertSize(long b, int flag) {
        // Locale.ROOT keeps the decimal point a dot, so Double.valueOf can parse the formatted
        // text back; 1536 bytes as UNIT_KB gives 1.5, formatted to two decimals as 1.50 and parsed
        // to 1.5. A flag outside the four units returns 0.
        DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
        double returnValue = 0;
        switch (flag) {
            case UNIT_B://Byte
                returnValue = Double.valueOf(df.format((double) b));
                break;
            case UNIT_KB://KB
                double kb = b / 1024D;
                returnValue = Double.valueOf(df.format(kb));
                break;
            case UNIT_MB://MB
                double mb = b / (1024D * 1024D);
                returnValue = Double.valueOf(df.format(mb));
                break;
            case UNIT_GB://GB
                double gb = b / (1024D * 1024D * 1024D);
                returnValue = Double.valueOf(df.format(gb));
                break;
        }
        return returnValue;
    }

    //使用格式化数据,将文件大小处理成"B","kB","MB","GB"
    public static String formatSize(long fileS) {
        // This format uses the device's default locale, so the separator may be a comma; for
        // example 1536 bytes gives 1.50KB, and any value from 1073741824 bytes up is shown in GB.
        DecimalFormat df = new DecimalFormat("#.00");//使用"0.00"之类的能得到小数位数确定的结果
        String returnString = "0B";
        if (fileS == 0) {
            return "0B";
        } else if (fileS < 1024) {
            returnString = df.format((double) fileS) + "B";
        } else if (fileS < 1048576) {
            returnString = df.format((double) fileS / 1024) + "KB";
        } else if (fileS < 1073741824) {
            returnString = df.format((double) fileS / 1048576) + "MB";
        } else {
            returnString = df.format((double) fileS / 1073741824) + "GB";
        }
        return returnString;
    }

    /*获得指定文件或文件夹大小的格式化字符串*/
    public static String getFileSizeString(String path) {
        File f = new File(path);
        long fileS = 0;
        // Any exception is printed and leaves the size at 0, so an unreadable path reports 0B.
        try {
            if (f.isDirectory()) {
                fileS = getDirLength(f);
            } else {
                fileS = getFileLength(f);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return FileSizeUtil.formatSize(fileS);
    }

    //使用指定单位获取文件大小
    public static double getFileSize(String path, int flag) {
        File f = new File(path);
        long fileS = 0;
        try {
            if (f.isDirectory()) {
                fileS = getDirLength(f);
            } else {
                fileS = getFileLength(f);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return FileSizeUtil.convertSize(fileS, flag);
    }
    /*
     * 获取文件长度
     * */

    public static long getFileLength(File f) throws Exception {
        long size = 0;
        // A missing file reports 0. Otherwise the file is opened to check it is readable and
        // its full length is reported.
        if (f.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(f);
                size = f.length();
            } finally {
                if (fis != null) {
                    fis.close();
                }
            }
        }
        return size;
    }

    public static long getDirLength(File f) throws Exception {
        long size = 0;
        // Sizes of nested directories are added by recursion, so the total covers the files found
        // at every depth beneath f.
        File flist[] = f.listFiles();
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                size = size + getDirLength(flist[i]);
            } else {
                size = size + getFileLength(flist[i]);
            }

        }
        return size;
    }
}
