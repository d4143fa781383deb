package com.bradanex.protobuf.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateUtil {
    /** A chat shows the time above a message sent 5 minutes or more after the one before it (epoch seconds). */
    public static boolean needDisplayTime(int predateTime, int curdateTime) {
        return curdateTime - predateTime >= 5 * 60;
    }

    /** The time of a session's latest message: "HH:mm" today, "昨天" yesterday, "MM-dd" this year, else "yyyy-MM-dd". */
    public static String getSessionTime(int timeStamp) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(timeStamp * 1000L);
        Calendar now = Calendar.getInstance();
        int days = now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        boolean isYesterday = yesterday.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && yesterday.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
        String pattern = isYesterday ? null : now.get(Calendar.YEAR) != then.get(Calendar.YEAR) ? "yyyy-MM-dd"
                : days == 0 ? "HH:mm" : "MM-dd";
        return pattern == null ? "昨天" : new SimpleDateFormat(pattern, Locale.getDefault()).format(then.getTime());
    }
}
