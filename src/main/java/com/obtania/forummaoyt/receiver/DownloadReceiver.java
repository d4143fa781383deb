/*
 * Reacts to download-manager broadcasts. When a download completes, it looks up the finished
 * file's content URI and starts a package-installer view intent for it, unless the id equals
 * EnrollWebActivity.requestId. When a download notification is tapped, it opens the system
 * downloads list instead.
 */
package com.obtania.forummaoyt.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.obtania.forummaoyt.ui.activity.EnrollWebActivity;

public class DownloadReceiver extends BroadcastReceiver {

    /**
     * Nothing is started if the URI lookup throws or returns null. FLAG_ACTIVITY_NEW_TASK is set
     * on both branches because a receiver context has no activity task to launch into.
     */
    private static void installApk(Context context, long downloadApkId) {
        //获取下载管理器
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        //自动安装apk
        Intent install = new Intent(Intent.ACTION_VIEW);

        try {
            Uri apkFileUri = downloadManager.getUriForDownloadedFile(downloadApkId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (apkFileUri != null) {
                    // From Android N on, the read-URI grant lets the installer open the content
                    // URI it is handed.
                    install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    install.setDataAndType(apkFileUri, "application/vnd.android.package-archive");
                }else {
                    return;
                }
            } else {
                if (apkFileUri != null) {
                    install.setDataAndType(apkFileUri,
                            "application/vnd.android.package-archive");
                    install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }else {
                    return;
                }

            }

        } catch (Exception e) {

            e.getMessage();
            return;
        }
        context.startActivity(install);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            // A broadcast without the id extra yields -1 and still goes on to installApk, where a
            // failed lookup simply returns.
            if (id != EnrollWebActivity.requestId) {
                installApk(context, id);
            }
        } else if (intent.getAction().equals("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED")) {
            Intent i = new Intent();
            // The system downloads list is shown for any tapped download, not just the one this
            // app started.
            i.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }
}
