/*
 * Robolectric test of DownloadReceiver. A completed DownloadManager download starts a view intent
 * for its file as an Android package, unless its id is the one stored in
 * EnrollWebActivity.requestId.
 */
package com.obtania.forummaoyt.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obtania.forummaoyt.ui.activity.EnrollWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

/** A finished download opens its file, except the enrolment page's own downloads. */
@RunWith(RobolectricTestRunner.class)
public class DownloadReceiverTest {

    @Test
    public void finishedDownloadOpensItsFileUnlessItIsTheEnrolmentPagesOwn() {
        Application app = RuntimeEnvironment.getApplication();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://api.forum.example/yxw.apk"));
        // enqueue returns the id that the completion broadcast carries. Marking the shadow request
        // successful lets a query by that id report the download as finished.
        long id = downloads.enqueue(request);
        ((ShadowDownloadManager.ShadowRequest) org.robolectric.shadow.api.Shadow.extract(request)).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        new DownloadReceiver().onReceive(app, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/vnd.android.package-archive", open.getType());
        // The data Uri's last path segment is the download id, so the file is addressed through
        // that id.
        assertEquals(id, Long.parseLong(open.getData().getLastPathSegment()));

        // Once requestId matches, the receiver treats the download as the enrolment page's own and
        // starts nothing.
        EnrollWebActivity.requestId = id;
        new DownloadReceiver().onReceive(app, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Resets the static value so later tests do not see this download id.
        EnrollWebActivity.requestId = -1L;
    }
}
