package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time texts. The server sends times as yyyyMMddHHmmss ("99991231235959" is permanent),
 * the phone keeps them as milliseconds, and the file scanner as "yyyy:MM:dd HH:mm:ss"; the
 * formatters below take any of these.
 */
public class DateFormatter {
    /** File-name stamp: starts with yyyy-MM-dd (record lists cut it at 0-4, 5-7 and 8-10), no ':'. */
    public static final String FILE_STAMP = "yyyy-MM-dd_HH-mm-ss";
    public static final String SERVER_TIME = "yyyyMMddHHmmss";
    public static final String[] WEEKDAYS = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /** Reads milliseconds (13 digits) or a date whose digits run yyyyMMdd[HHmmss]; null if neither. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String digits = text.replaceAll("[^0-9]", "");
        if (digits.length() == 13 && digits.equals(text.trim())) {
            return new Date(Long.parseLong(digits));
        }
        if (digits.length() < 8) {
            return null;
        }
        digits = (digits + "000000").substring(0, 14);
        try {
            SimpleDateFormat f = new SimpleDateFormat(SERVER_TIME, Locale.US);
            f.setLenient(false);
            return f.parse(digits);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String reformat(String text, String pattern) {
        Date date = parse(text);
        return date == null ? text : format(date, pattern);
    }

    /** Request time stamp, yyyyMMddHHmmss. */
    public static String getTimeStamp() {
        return format(new Date(), SERVER_TIME);
    }

    /** Stamp for export file names and their records. */
    public static String formatNow() {
        return format(new Date(), FILE_STAMP);
    }

    public static String getNowDateTime() {
        return formatNow();
    }

    public static String getCurrentTime() {
        return formatNow();
    }

    public static String getTimestamp() {
        return formatNow();
    }

    public static String format(long millis) {
        return format(new Date(millis), "yyyy-MM-dd HH:mm:ss");
    }

    public static String format(String date) {
        return reformat(date, "yyyy-MM-dd");
    }

    public static String formatDate(String date) {
        return reformat(date, "yyyy年MM月dd日");
    }

    public static String toDateTitle(String date) {
        return formatDate(date);
    }

    /** The year prefix that formatDate gives for this year. */
    public static String getCurrentYear() {
        return format(new Date(), "yyyy年");
    }

    public static String formatSmsTime(String millis) {
        return reformat(millis, "yyyy-MM-dd HH:mm");
    }

    public static String formatPayTime(String time) {
        return reformat(time, "yyyy-MM-dd HH:mm:ss");
    }

    public static String formatUploadTime(String time) {
        return reformat(time, "yyyy-MM-dd HH:mm:ss");
    }

    public static String toWeekday(String date) {
        Date d = parse(date);
        if (d == null) {
            return "";
        }
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return WEEKDAYS[c.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /** Milliseconds as mm:ss, or h:mm:ss from an hour on. */
    public static String formatDuration(long millis) {
        long s = millis / 1000;
        if (s >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        }
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    /** A yyyyMMddHHmmss time plus some months; from now when the time is missing. */
    public static String addMonths(String time, int months) {
        Date start = parse(time);
        Calendar c = Calendar.getInstance();
        if (start != null) {
            c.setTime(start);
        }
        c.add(Calendar.MONTH, months);
        return format(c.getTime(), SERVER_TIME);
    }
}
