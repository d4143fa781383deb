package com.obtania.forummaoyt.ui.widget.htmltext;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * Loads the pictures of the <img> tags that HtmlText shows.
 */
public interface HtmlImageLoader {

    /**
     * Loads the picture at url and reports it to the callback.
     */
    void loadImage(String url, Callback callback);

    /**
     * Shown while loading; null shows nothing.
     */
    Drawable getDefaultDrawable();

    /**
     * Shown when loading fails; null shows nothing.
     */
    Drawable getErrorDrawable();

    /**
     * Widest a picture may be shown, in pixels; 0 or less means the text view's width.
     */
    int getMaxWidth();

    /**
     * Whether every picture is scaled to the full width.
     */
    boolean fitWidth();

    interface Callback {
        void onLoadComplete(Bitmap bitmap);

        void onLoadFailed();
    }
}
