/*
 * Each instance carries one tag and sends the text to the matching android.util.Log level, after
 * building it with a shared formatter.
 */
package com.bradanex.protobuf.utils;

import android.util.Log;

/**
 * android.util.Log under the class's simple name; a message with arguments is a String.format pattern.
 */
public class Logger {
    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(Class<?> cls) {
        return new Logger(cls.getSimpleName());
    }

    /**
     * A null msg becomes "null". If formatting throws, for example a %d given a string, the raw
     * pattern is logged instead of the exception escaping to the caller.
     */
    private static String text(String msg, Object... args) {
        try {
            return args.length == 0 ? String.valueOf(msg) : String.format(String.valueOf(msg), args);
        } catch (RuntimeException e) {
            return String.valueOf(msg);
        }
    }

    public void d(String msg, Object... args) {
        Log.d(tag, text(msg, args));
    }

    public void i(String msg, Object... args) {
        Log.i(tag, text(msg, args));
    }

    public void w(String msg, Object... args) {
        Log.w(tag, text(msg, args));
    }

    public void e(String msg, Object... args) {
        Log.e(tag, text(msg, args));
    }
}
