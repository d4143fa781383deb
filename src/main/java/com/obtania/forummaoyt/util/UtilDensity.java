package com.obtania.forummaoyt.util;

import android.content.Context;

/**
 * Converts dp to pixels on this screen.
 */
public class UtilDensity {

    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
