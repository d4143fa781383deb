/*
 * Makes avatars round by clipping the canvas to a circle in onDraw before ImageView draws; the
 * three constructors only forward to ImageView.
 */
package com.obtania.forummaoyt.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its image clipped to a circle, used for avatars.
 */
public class CircleImageViewin extends ImageView {
    /**
     * Kept as a field and reset on each draw, so onDraw builds no new Path per frame.
     */
    private final Path clip = new Path();

    public CircleImageViewin(Context context) {
        super(context);
    }

    public CircleImageViewin(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageViewin(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        clip.reset();
        // The circle sits at the view's centre with a radius of half the shorter side: a 100x60
        // view gets centre (50,30) and radius 30, so a wide view loses its sides.
        clip.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        // Restoring to the count saved before clipping removes the clip again once the image is
        // drawn.
        canvas.restoreToCount(save);
    }
}
