package com.obtania.forummaoyt.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.obtania.forummaoyt.bean.ImageModel;

import java.util.ArrayList;

/**
 * The pictures of the device's albums, for the picture picker.
 */
public class ImageUtil {

    /** The JPEG pictures of the album (bucket) with that name, newest first. */
    public static ArrayList<Uri> doImageSqlite(String album, Context context) {
        ArrayList<Uri> uris = new ArrayList<>();
        Uri base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try (Cursor cursor = context.getContentResolver().query(base, new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=? AND " + MediaStore.Images.Media.MIME_TYPE + "=?",
                new String[]{album, "image/jpeg"}, MediaStore.Images.Media.DATE_MODIFIED + " desc")) {
            while (cursor != null && cursor.moveToNext()) {
                uris.add(Uri.parse("content://media" + base.getPath() + "/" + cursor.getString(0)));
            }
        }
        return uris;
    }

    /** The picture at uri, named by its file name. */
    public static ImageModel getImage(Uri uri, Context context) {
        ImageModel model = new ImageModel();
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        model.setName(name != null ? name : uri.getLastPathSegment());
        model.setPath(uri.toString());
        return model;
    }

    /** Shrinks a picture for sending, as UtilPicture.comp does. */
    public static Bitmap comp(Bitmap image) {
        return UtilPicture.comp(image);
    }
}
