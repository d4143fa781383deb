package com.bradanex.protobuf.ui.adapter.album;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the device's pictures from MediaStore, grouped by album; the result is kept until a refresh is asked.
 */
public class AlbumHelper {
    private static AlbumHelper instance;
    private final ContentResolver resolver;
    private List<ImageBucket> buckets;

    private AlbumHelper(Context ctx) {
        resolver = ctx.getApplicationContext().getContentResolver();
    }

    public static synchronized AlbumHelper getHelper(Context ctx) {
        if (instance == null) {
            instance = new AlbumHelper(ctx);
        }
        return instance;
    }

    public synchronized List<ImageBucket> getImagesBucketList(boolean refresh) {
        if (buckets != null && !refresh) {
            return buckets;
        }
        Map<String, ImageBucket> map = new LinkedHashMap<>();
        String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        try (Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (c != null && c.moveToNext()) {
                ImageBucket bucket = map.get(c.getString(2));
                if (bucket == null) {
                    bucket = new ImageBucket(c.getString(3));
                    map.put(c.getString(2), bucket);
                }
                bucket.getImageList().add(new ImageItem(c.getString(0), c.getString(1)));
            }
        }
        buckets = new ArrayList<>(map.values());
        return buckets;
    }
}
