package com.obtania.forummaoyt.util;

/**
 * Time since an earlier moment.
 */
public class UtilInterval {

    /** Whole minutes from beforeTime (milliseconds since 1970) until now. */
    public static long getInterval(long beforeTime) {
        return (System.currentTimeMillis() - beforeTime) / 60000;
    }
}
