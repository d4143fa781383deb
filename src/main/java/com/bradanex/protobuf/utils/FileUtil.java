/*
 * Reports whether external storage is mounted with read and write access.
 */
package com.bradanex.protobuf.utils;

import android.os.Environment;

public class FileUtil {
    public static boolean isSdCardAvailuable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
