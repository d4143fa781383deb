// Stand-in for MPAndroidChart 2.x (not served by any registry): the drawing area handed to value formatters.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {

    private final RectF mContentRect;

    public ViewPortHandler(RectF contentRect) {
        mContentRect = contentRect;
    }

    public RectF getContentRect() {
        return mContentRect;
    }
}
