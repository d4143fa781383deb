package com.obtania.forummaoyt.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions: checks them and asks for the missing ones.
 */
public class PermissionUtil {

    /** Request code used when isNeedRequestPermission asks for permissions itself. */
    public static final int REQUEST_CODE = 100;

    /**
     * True when some of the permissions are not granted yet; those are then requested and the
     * activity's onRequestPermissionsResult carries on. With no permissions named, the storage
     * permissions that reading pictures needs on this Android version are checked.
     */
    public static boolean isNeedRequestPermission(Activity activity, String... permissions) {
        if (permissions.length == 0) {
            permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? new String[]{Manifest.permission.READ_MEDIA_IMAGES}
                    : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return false;
        }
        requestPermissions(activity, REQUEST_CODE, missing.toArray(new String[0]));
        return true;
    }

    public static void requestPermissions(Activity activity, int requestCode, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
