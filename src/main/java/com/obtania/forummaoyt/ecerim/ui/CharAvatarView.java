package com.obtania.forummaoyt.ecerim.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Round avatar: shows the image it is given, or, after setText, the first character of the name
 * on a coloured circle (the colour follows the name, so one user keeps one colour).
 */
public class CharAvatarView extends ImageView {

    private static final int[] COLORS = {
            0xFF3CA860, 0xFF1E88E5, 0xFFFF8F00, 0xFFE53935, 0xFF8E24AA, 0xFF00897B, 0xFF6D4C41};

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text;

    public CharAvatarView(Context context) {
        this(context, null);
    }

    public CharAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Shows the first character of the name instead of an image.
     */
    public void setText(String name) {
        text = TextUtils.isEmpty(name) ? null : name.trim();
        super.setImageDrawable(null);
        invalidate();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (drawable != null) {
            text = null;
        }
        super.setImageDrawable(drawable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getDrawable() != null || TextUtils.isEmpty(text)) {
            super.onDraw(canvas);
            return;
        }
        float size = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        circlePaint.setColor(COLORS[(text.hashCode() & 0x7fffffff) % COLORS.length]);
        canvas.drawCircle(cx, cy, size / 2f, circlePaint);
        textPaint.setTextSize(size / 2f);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        String first = text.substring(0, text.offsetByCodePoints(0, 1)).toUpperCase();
        canvas.drawText(first, cx, cy - (fm.ascent + fm.descent) / 2f, textPaint);
    }
}
