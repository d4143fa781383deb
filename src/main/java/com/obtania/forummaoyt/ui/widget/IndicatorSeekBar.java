/*
 * Wraps an OnIndicatorSeekBarChangeListener in a plain SeekBar listener. Start and stop touch
 * events pass straight through, and each progress change gains a pixel position worked out from
 * the bar's width, paddings, max and thumb offset.
 */
package com.obtania.forummaoyt.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * SeekBar that also reports where its thumb is, so a floating indicator above it can follow the
 * thumb: rawProgress is the thumb's left edge in pixels from the bar's left edge.
 */
public class IndicatorSeekBar extends SeekBar {

    public IndicatorSeekBar(Context context) {
        super(context);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null listener clears the SeekBar's listener. The fromUser flag is dropped, so the callback
     * cannot tell a user drag from a setProgress call.
     */
    public void setOnSeekBarChangeListener(final OnIndicatorSeekBarChangeListener listener) {
        super.setOnSeekBarChangeListener(listener == null ? null : new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onProgressChanged(seekBar, progress, getThumbLeft(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTrackingTouch(seekBar);
            }
        });
    }

    /**
     * Maps progress linearly onto the width between the paddings, shifts it left by the thumb
     * offset and clamps it at 0. Example: width 500, paddings 20 each, thumb offset 16, max 100
     * and progress 50 give 20 - 16 + 460 * 0.5 = 234. A max of 0 gives a ratio of 0.
     */
    private float getThumbLeft(int progress) {
        int available = getWidth() - getPaddingLeft() - getPaddingRight();
        float ratio = getMax() > 0 ? (float) progress / getMax() : 0f;
        return Math.max(0f, getPaddingLeft() - getThumbOffset() + available * ratio);
    }

    public interface OnIndicatorSeekBarChangeListener {
        void onProgressChanged(SeekBar seekBar, int progress, float rawProgress);

        void onStartTrackingTouch(SeekBar seekBar);

        void onStopTrackingTouch(SeekBar seekBar);
    }
}
