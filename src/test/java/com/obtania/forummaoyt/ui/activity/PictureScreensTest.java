/*
 * Checks two flows of the picture screen. In the first, a local PNG is uploaded, and the test
 * expects a server row, a copy in the app's pictures folder and a preference flag for that copy.
 * In the second, a remote picture's details open the description screen, and a file path opens the
 * full-screen preview, which closes on tap. Every test first calls `SignedIn.as`, so each starts
 * from a reset store and a cached login.
 */
package com.obtania.forummaoyt.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.obtania.forummaoyt.ui.activity.MemberSession.text;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.Harness;
import stubserver.Store;

/** Upload (and gallery copy) of a local picture, its details, and the full-screen preview. */
@RunWith(RobolectricTestRunner.class)
public class PictureScreensTest {

    /**
     * Draws a blank 60×40 bitmap and writes it as PNG into the cache folder. Every call rewrites
     * the same `product.png`. The stream is closed before the file is returned, so readers always
     * see a complete image.
     */
    private static File png() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "product.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void localPictureIsUploadedAndCopiedToTheGallery() throws Exception {
        SignedIn.as("zhangwei");
        PhotoAndPictureActivity a = SignedIn.start(PhotoAndPictureActivity.class, new Intent()
                .putExtra("LOCALPICTRUEFLAG", "1").putExtra("url", Uri.fromFile(png()).toString()));
        a.findViewById(R.id.upload).performClick();
        // The success text appears in a dialog only after the server answers, so the test polls
        // for it. `content` can be null while the latest dialog is one without a `dialogcontent`
        // view.
        Harness.await(() -> {
            TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.dialogcontent);
            return content != null && "上传成功".equals(content.getText().toString());
        });
        assertEquals(1, Store.table("pictures").size());
        // The upload must be stored with kind "album".
        assertEquals("album", Store.table("pictures").get(0).getString("kind"));
        // The gallery copy is expected as the only file in the app's external pictures folder. The
        // "pictrue" preferences must map that file's path to true.
        File[] saved = a.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertTrue(a.getSharedPreferences("pictrue", 0).getBoolean(saved[0].getPath(), false));
    }

    @Test
    public void pictureDetailsAndPreview() throws Exception {
        SignedIn.as("zhangwei");
        Bundle details = new Bundle();
        details.putString("picname", "led-panel.jpg");
        // An empty group id must show as "未分组" on the description screen.
        details.putString("pcid", "");
        details.putString("isused", "0");
        PhotoAndPictureActivity a = SignedIn.start(PhotoAndPictureActivity.class, new Intent()
                .putExtra("PICTUREOBJ", details).putExtra("url", "https://www.photo-forum.example/p/1.jpg"));
        a.findViewById(R.id.picdesc).performClick();
        // The intent that the picture screen fired is replayed into a real `PictureDescActivity`,
        // so the extras pass through unchanged.
        PictureDescActivity desc = SignedIn.start(PictureDescActivity.class, shadowOf(a).getNextStartedActivity());
        assertEquals("led-panel.jpg", text(desc, R.id.picname));
        assertEquals("未分组", text(desc, R.id.pcid));

        // The preview takes a file path under "bitmap", so a drawable can only be present if the
        // path was decoded.
        PicpreActivity preview = SignedIn.start(PicpreActivity.class, new Intent().putExtra("bitmap", png().getPath()));
        assertNotNull(((ImageView) preview.findViewById(R.id.preimage)).getDrawable());
        preview.findViewById(R.id.preimage).performClick();
        assertTrue(preview.isFinishing());
    }
}
