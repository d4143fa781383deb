package com.obtania.forummaoyt.util;

import android.app.Dialog;
import android.content.Context;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.ui.activity.ParentActivity;

import java.text.DecimalFormat;

/**
 * Helpers most screens share: login state, the loading dialog, number formats, double taps.
 */
public class Util {

    private static final long MIN_CLICK_DELAY = 1000;
    private static long lastClickTime;

    /** A loading dialog showing msg (not shown yet). */
    public static Dialog creatloaddialog(Context context, String msg) {
        return ParentActivity.createLoadingDialog(context, msg);
    }

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** The number with thousands separators, e.g. 12345 → "12,345". */
    public static String FormatNumber(long number) {
        return new DecimalFormat("#,##0").format(number);
    }

    /** True for a second tap within a second of the last one. */
    public static synchronized boolean isFastClick() {
        long now = System.currentTimeMillis();
        boolean fast = now - lastClickTime < MIN_CLICK_DELAY;
        lastClickTime = now;
        return fast;
    }

    /** Logged in: the account of the last login is in the cache. */
    public static boolean isLoinged() {
        return LocalApplication.cache != null && LocalApplication.cache.getAsObject("USER") != null;
    }

    /** True for null, blank text and the "null" that JSON nulls turn into. */
    public static boolean isNull(String s) {
        return s == null || s.trim().isEmpty() || "null".equalsIgnoreCase(s.trim());
    }
}
