/*
 * Checks that the local picture picker lists only pictures outside the app's own album, and that a
 * picked one is returned to the caller. A fake media provider serves three rows to the screen. The
 * test selects one grid cell, opens the preview pager, and feeds the pager's result back into the
 * picker. The result intent must then carry that one picture's name and content URI.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ImageModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubserver.Harness;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Picking local pictures: the grid shows the phone's JPEGs outside the app's own album; the picked ones come back. */
@RunWith(RobolectricTestRunner.class)
public class SendImageActivityTest {

    /** The phone's picture store: three JPEGs, one of them in the app's album "Maoyt". */
    public static class Media extends ContentProvider {
        /**
         * Each row holds an id, an album (bucket) name and a file name.
         */
        private static final String[][] ROWS = {{"1", "Camera", "a.jpg"}, {"2", "Camera", "b.jpg"}, {"3", "Maoyt", "c.jpg"}};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            String id = uri.getLastPathSegment();
            for (String[] row : ROWS) {
                // A null selection, or one without "bucket", keeps every row. For example, a
                // bucket selection with args {"Camera"} keeps ids 1 and 2.
                boolean inAlbum = selection == null || !selection.contains("bucket") || row[1].equals(args[0]);
                // A non-numeric last segment such as "media" returns every kept row, while
                // ".../media/2" returns only b.jpg.
                if (inAlbum && (!id.matches("\\d+") || id.equals(row[0]))) {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        // "_id" gets the id, any column starting with "bucket" gets the album, and
                        // every other column gets the file name.
                        values[i] = projection[i].equals("_id") ? row[0] : projection[i].startsWith("bucket") ? row[1] : row[2];
                    }
                    c.addRow(values);
                }
            }
            return c;
        }

        /**
         * Write operations do nothing and report nothing changed.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pickedPicturesArePreviewedAndReturned() {
        Harness.start();
        new LocalApplication().onCreate(RuntimeEnvironment.getApplication());
        Robolectric.setupContentProvider(Media.class, "media");
        SendImageActivity screen = SignedIn.start(SendImageActivity.class, new Intent());
        GridView grid = ((PullToRefreshGridView) screen.findViewById(R.id.gridview)).getRefreshableView();
        // Two cells are expected: the three rows minus c.jpg, which sits in the app's own album.
        Harness.await(() -> grid.getAdapter().getCount() == 2);
        // Builds cell 1 and taps its picture view to select it. Cell 1 is b.jpg, as the final
        // assertion shows.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.user_avator).performClick();

        // The counter opens the preview pager. Its intent is kept so the result can be routed back
        // as the answer to that request.
        screen.findViewById(R.id.count_tv).performClick();
        Intent preview = shadowOf(screen).getNextStartedActivity();
        ImagePagerActivity pager = SignedIn.start(ImagePagerActivity.class, preview);
        pager.findViewById(R.id.pager_send_bt).performClick();
        // Delivers the pager's result to the picker as its activity result, after which the picker
        // finishes with the picked list.
        shadowOf(screen).receiveResult(preview, shadowOf(pager).getResultCode(), shadowOf(pager).getResultIntent());

        assertEquals(SendImageActivity.IAMGE_RESULT_CODE, shadowOf(screen).getResultCode());
        List<ImageModel> picked = (List<ImageModel>) shadowOf(screen).getResultIntent().getSerializableExtra("imageLists");
        // The returned path is the provider's content URI for id 2, not a file path.
        assertEquals("b.jpg content://media/external/images/media/2", picked.get(0).getName() + " " + picked.get(0).getPath());
        assertEquals(1, picked.size());
    }
}
