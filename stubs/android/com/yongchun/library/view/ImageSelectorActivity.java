// Stand-in for the yongchun ImageSelector library (not served by any registry): no gallery of its own, it hands on to the system's picker (ACTION_GET_CONTENT, image/*), copies each chosen image to the cache directory and answers RESULT_OK with their paths as "outputList" (an ArrayList<String>), or RESULT_CANCELED when nothing was chosen.
package com.yongchun.library.view;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class ImageSelectorActivity extends Activity {

    public static final int REQUEST_IMAGE = 66;
    public static final String EXTRA_MAX_SELECT_NUM = "MaxSelectNum";
    public static final String EXTRA_SELECT_MODE = "SelectMode";
    public static final String EXTRA_SHOW_CAMERA = "ShowCamera";
    public static final String EXTRA_ENABLE_PREVIEW = "EnablePreview";
    public static final String EXTRA_ENABLE_CROP = "EnableCrop";

    public static void start(Activity activity, int maxSelectNum, int mode, boolean isShow, boolean enablePreview, boolean enableCrop) {
        Intent intent = new Intent(activity, ImageSelectorActivity.class);
        intent.putExtra(EXTRA_MAX_SELECT_NUM, maxSelectNum);
        intent.putExtra(EXTRA_SELECT_MODE, mode);
        intent.putExtra(EXTRA_SHOW_CAMERA, isShow);
        intent.putExtra(EXTRA_ENABLE_PREVIEW, enablePreview);
        intent.putExtra(EXTRA_ENABLE_CROP, enableCrop);
        activity.startActivityForResult(intent, REQUEST_IMAGE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
            // Of the five extras only the maximum is read, and only as whether it exceeds one:
            // mode, camera, preview and crop are ignored, and the system picker does not cap the
            // count, whereas the library stops selection at the maximum.
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getIntent().getIntExtra(EXTRA_MAX_SELECT_NUM, 1) > 1);
            startActivityForResult(pick, REQUEST_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Set<Uri> uris = new LinkedHashSet<>();
        if (resultCode == RESULT_OK && data != null) {
            if (data.getData() != null) uris.add(data.getData());
            ClipData clip = data.getClipData();
            for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
                if (clip.getItemAt(i).getUri() != null) uris.add(clip.getItemAt(i).getUri());
            }
        }
        ArrayList<String> paths = new ArrayList<>();
        for (Uri uri : uris) {
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                File file = File.createTempFile("picked", ".img", getCacheDir());
                try (OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                }
                paths.add(file.getPath());
            } catch (IOException | RuntimeException e) {
                // an image that cannot be read is left out
            }
        }
        setResult(paths.isEmpty() ? RESULT_CANCELED : RESULT_OK, new Intent().putExtra("outputList", paths));
        finish();
    }
}
