package com.obtania.forummaoyt.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;

/**
 * Choosing, cropping and shrinking the pictures that screens upload. A picture chosen with
 * pictrueSelect comes back to onActivityResult under request code 0: as the result's data from
 * the gallery, or at imageUri from the camera.
 */
public class UtilPicture {

    private static final int MAX_SIDE = 1280;
    private static final int MAX_BYTES = 200 * 1024;

    /** Where the camera writes the picture it takes. */
    public static Uri imageUri;

    /** Offers the gallery and the camera; the picture comes back under request code 0. */
    public static void pictrueSelect(Activity activity) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "IMG_" + System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        imageUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        gallery.setType("image/*");
        Intent chooser = Intent.createChooser(gallery, "选择图片");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{camera});
        activity.startActivityForResult(chooser, 0);
    }

    /**
     * Crops the picture that came back (the result's data, else imageUri) to a square; the crop
     * is written to a new imageUri, which is returned and comes back under request code 0.
     * Without a crop screen on the device the picture itself is returned.
     */
    public static Uri pictrueCrop(Activity activity, Intent data) {
        Uri source = data != null && data.getData() != null ? data.getData() : imageUri;
        if (source == null) {
            return null;
        }
        Intent crop = new Intent("com.android.camera.action.CROP");
        crop.setDataAndType(source, "image/*");
        if (crop.resolveActivity(activity.getPackageManager()) == null) {
            return source;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "CROP_" + System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        imageUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        crop.putExtra("crop", "true");
        crop.putExtra("aspectX", 1);
        crop.putExtra("aspectY", 1);
        crop.putExtra("return-data", false);
        crop.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        crop.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        crop.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(crop, 0);
        return imageUri;
    }

    /**
     * Shrinks a picture for upload: at most 1280 pixels on its longer side, JPEG quality lowered
     * until it takes at most 200 KB. Null stays null.
     */
    public static Bitmap comp(Bitmap image) {
        if (image == null) {
            return null;
        }
        int longer = Math.max(image.getWidth(), image.getHeight());
        Bitmap scaled = image;
        if (longer > MAX_SIDE) {
            float ratio = (float) MAX_SIDE / longer;
            scaled = Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * ratio)),
                    Math.max(1, Math.round(image.getHeight() * ratio)), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() > MAX_BYTES && quality > 10) {
            quality -= 10;
            out.reset();
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        byte[] bytes = out.toByteArray();
        Bitmap result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return result != null ? result : scaled;
    }

    /** The picture as PNG bytes. */
    public static byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
