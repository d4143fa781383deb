package com.obtania.forummaoyt.helper;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates and times as the lists show them.
 */
public class HelperDate {

    private static final String FULL = "yyyy-MM-dd HH:mm:ss";

    /** The moment seconds after 1970 as "yyyy-MM-dd HH:mm:ss". */
    public static String GetStringFormat(long seconds) {
        return new SimpleDateFormat(FULL, Locale.CHINA).format(new Date(seconds * 1000));
    }

    /**
     * A timestamp in seconds (as text) in the given format; "" for no timestamp, other text as it
     * is.
     */
    public static String timeStamp2Date(String seconds, String format) {
        if (TextUtils.isEmpty(seconds) || "null".equals(seconds)) {
            return "";
        }
        try {
            return new SimpleDateFormat(format, Locale.CHINA).format(new Date(Long.parseLong(seconds.trim()) * 1000));
        } catch (NumberFormatException e) {
            return seconds;
        }
    }

    /** setTime of a "yyyy-MM-dd HH:mm:ss" date; text that is no such date is returned as it is. */
    public static String setTime(String date) {
        try {
            return setTime(new SimpleDateFormat(FULL, Locale.CHINA).parse(date).getTime() / 1000);
        } catch (ParseException | NullPointerException e) {
            return date;
        }
    }

    /**
     * A moment (seconds after 1970) the short way: the time for today, "昨天" and the time for
     * yesterday, month, day and time for this year, else the full date.
     */
    public static String setTime(long seconds) {
        Date date = new Date(seconds * 1000);
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (then.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
            return "昨天 " + new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);
        }
        if (then.get(Calendar.YEAR) != today.get(Calendar.YEAR)) {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
        }
        int days = today.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR);
        if (days == 0) {
            return new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);
        }
        if (days == 1) {
            return "昨天 " + new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);
        }
        return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(date);
    }
}
