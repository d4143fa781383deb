package com.obtania.forummaoyt.util;

import android.util.Log;

/**
 * Error-level logging, under the app's tag when none is given.
 */
public class UtilLog {

    private static final String TAG = "forummaoyt";

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
