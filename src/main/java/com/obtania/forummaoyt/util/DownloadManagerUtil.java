package com.obtania.forummaoyt.util;

import android.app.DownloadManager;
import android.content.Context;

/**
 * Holds the system DownloadManager for the screen that owns it; DownloadReceiver installs what
 * it finishes.
 */
public class DownloadManagerUtil {

    private final Context context;
    private final DownloadManager downloadManager;

    public DownloadManagerUtil(Context context) {
        this.context = context.getApplicationContext();
        this.downloadManager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
    }
}
