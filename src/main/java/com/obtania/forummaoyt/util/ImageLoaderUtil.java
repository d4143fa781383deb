package com.obtania.forummaoyt.util;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtania.forummaoyt.LocalApplication;

/**
 * Loads pictures from the net into image views through Universal Image Loader.
 */
public class ImageLoaderUtil {

    private static ImageLoaderUtil instance;

    private ImageLoaderUtil() {
    }

    public static synchronized ImageLoaderUtil getInstance() {
        if (instance == null) {
            instance = new ImageLoaderUtil();
        }
        return instance;
    }

    private ImageLoader loader() {
        LocalApplication.initImageLoader(LocalApplication.appContext);
        return ImageLoader.getInstance();
    }

    public void displayFromInternet(String url, ImageView imageView) {
        loader().displayImage(url, imageView);
    }

    /** Same, with the caller's options (rounded corners and placeholders). */
    public void displayFromInternetCorner(String url, ImageView imageView, DisplayImageOptions options) {
        loader().displayImage(url, imageView, options);
    }
}
