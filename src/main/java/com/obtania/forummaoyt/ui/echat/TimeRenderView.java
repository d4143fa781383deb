package com.obtania.forummaoyt.ui.echat;

import android.content.Context;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The time line between chat rows: today's times as "HH:mm", older ones with their date.
 */
public class TimeRenderView extends SysRenderView {

    private TimeRenderView(Context ctx) {
        super(ctx);
    }

    public static TimeRenderView inflater(Context ctx, ViewGroup parent) {
        return new TimeRenderView(ctx);
    }

    /** time in seconds since 1970. */
    public void setTime(Integer time) {
        Date date = new Date(time * 1000L);
        String day = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(date);
        boolean today = day.equals(new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date()));
        setText(new SimpleDateFormat(today ? "HH:mm" : "yyyy-MM-dd HH:mm", Locale.CHINA).format(date));
    }
}
