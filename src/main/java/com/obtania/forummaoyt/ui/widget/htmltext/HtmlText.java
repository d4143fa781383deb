/*
 * into parses the HTML once with Html.fromHtml. For each <img>, the ImageGetter returns an
 * ImageDrawable placeholder and starts a load. The loader's callbacks may come from any thread, so
 * they post to the main Handler, which swaps the placeholder's content and bounds and then resets
 * the TextView's current text. Without a loader the getter is null, and pictures are left to
 * Html's default handling.
 */
package com.obtania.forummaoyt.ui.widget.htmltext;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.widget.TextView;

/**
 * Shows HTML in a TextView, pictures included: HtmlText.from(html).setImageLoader(loader).into(tv).
 * Each picture holds the loader's default drawable until it is loaded, then the text is laid out
 * again with the picture at its size (scaled down to the widest allowed, or to it when fitWidth).
 */
public class HtmlText {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String source;
    private HtmlImageLoader imageLoader;

    private HtmlText(String source) {
        // A null source is treated as empty text.
        this.source = source == null ? "" : source;
    }

    public static HtmlText from(String source) {
        return new HtmlText(source);
    }

    public HtmlText setImageLoader(HtmlImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        return this;
    }

    public void into(final TextView textView) {
        // Each call of the getter makes its own placeholder, so every picture is sized and swapped
        // on its own.
        Html.ImageGetter getter = imageLoader == null ? null : src -> {
            final ImageDrawable drawable = new ImageDrawable();
            drawable.show(imageLoader.getDefaultDrawable(), textView);
            imageLoader.loadImage(src, new HtmlImageLoader.Callback() {
                @Override
                public void onLoadComplete(Bitmap bitmap) {
                    MAIN.post(() -> {
                        drawable.show(new BitmapDrawable(textView.getResources(), bitmap), textView);
                        // Setting the same text again forces a new layout, so the lines around the
                        // picture follow the drawable's new bounds.
                        textView.setText(textView.getText());
                    });
                }

                @Override
                public void onLoadFailed() {
                    MAIN.post(() -> {
                        drawable.show(imageLoader.getErrorDrawable(), textView);
                        textView.setText(textView.getText());
                    });
                }
            });
            return drawable;
        };
        textView.setText(Html.fromHtml(source, getter, null));
    }

    /**
     * A positive loader maximum wins; otherwise the text view's inner width is used. Before layout
     * that width is 0 or less, and show then leaves pictures at their own size.
     */
    private int maxWidth(TextView textView) {
        if (imageLoader.getMaxWidth() > 0) {
            return imageLoader.getMaxWidth();
        }
        return textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
    }

    /**
     * The drawable placed in the text for one picture; what it draws changes once the picture is
     * loaded.
     */
    private class ImageDrawable extends Drawable {

        private Drawable inner;

        /**
         * Both the inner drawable and this wrapper get the same bounds, because the text reserves
         * space by the wrapper's bounds while draw paints the inner drawable. A null drawable
         * takes no space.
         */
        void show(Drawable drawable, TextView textView) {
            inner = drawable;
            if (drawable == null) {
                setBounds(0, 0, 0, 0);
                return;
            }
            int width = Math.max(drawable.getIntrinsicWidth(), 0);
            int height = Math.max(drawable.getIntrinsicHeight(), 0);
            int max = maxWidth(textView);
            // Scales while keeping the aspect ratio, when fitWidth is set or the picture is too
            // wide. Example: with max 600, a 1200x800 picture becomes 600x400, and with fitWidth a
            // 300x200 picture grows to 600x400. Integer division rounds the height down.
            if (max > 0 && width > 0 && (imageLoader.fitWidth() || width > max)) {
                height = height * max / width;
                width = max;
            }
            drawable.setBounds(0, 0, width, height);
            setBounds(0, 0, width, height);
        }

        @Override
        public void draw(Canvas canvas) {
            if (inner != null) {
                inner.draw(canvas);
            }
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
