// Stand-in for the Tencent QQ open SDK (not served by any registry): holds the permission flag; nothing is signed in or shared through QQ.
package com.tencent.tauth;

public class Tencent {

    private static boolean sPermissionGranted;

    /** Records whether the user granted the privacy permission that the QQ SDK asks for. */
    public static void setIsPermissionGranted(boolean granted) {
        sPermissionGranted = granted;
    }
}
