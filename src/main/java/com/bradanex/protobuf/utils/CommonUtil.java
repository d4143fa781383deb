package com.bradanex.protobuf.utils;

public class CommonUtil {
    /** True for the url of a GIF picture. */
    public static boolean gifCheck(String url) {
        return url != null && url.toLowerCase().split("\\?")[0].endsWith(".gif");
    }
}
