// Stand-in for MPAndroidChart 2.x (not served by any registry): axes and grid shared by line and bar charts.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

import java.util.List;

/**
 * setDragEnabled, setScaleEnabled and setPinchZoom only store flags that nothing here reads, so
 * the chart neither drags nor zooms as the library's does.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends DataSet<? extends Entry>>> extends Chart<T> {

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private boolean mDrawBorders;
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mPinchZoom;
    private boolean mDrawGridBackground = true;
    private int mGridBackgroundColor = Color.rgb(240, 240, 240);

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setGridBackgroundColor(int color) {
        mGridBackgroundColor = color;
    }

    /** Shows the whole chart; the stand-in never zooms, so this only redraws. */
    public void fitScreen() {
        invalidate();
    }

    @Override
    protected void drawData(Canvas canvas, RectF content) {
        float text = mPaint.getTextSize();
        if (mDrawGridBackground) {
            mPaint.setColor(mGridBackgroundColor);
            canvas.drawRect(content, mPaint);
        }
        // Both axes share one range: from the lower of 0 and the smallest value, up to the left
        // axis's fixed max or else the largest value, with no room added above. The library
        // instead gives each axis its own range and by default adds ten percent above the top.
        float yMin = Math.min(0f, mData.getYMin());
        float yMax = Float.isNaN(mAxisLeft.getAxisMaxValue()) ? mData.getYMax() : mAxisLeft.getAxisMaxValue();
        if (yMax <= yMin) {
            yMax = yMin + 1f;
        }
        mLinePaint.setStrokeWidth(mDensity);
        for (int side = 0; side < 2; side++) {
            YAxis axis = side == 0 ? mAxisLeft : mAxisRight;
            if (!axis.isEnabled()) {
                continue;
            }
            float x = side == 0 ? content.left : content.right;
            // There are always six labels at equal fifths of the range, so 0 to 37 gives 0, 7.4,
            // 14.8 and so on up to 37. The library rounds its label steps to tidy numbers instead.
            for (int i = 0; i <= 5; i++) {
                float value = yMin + (yMax - yMin) * i / 5;
                float y = toY(value, content, yMin, yMax);
                if (axis.isDrawGridLinesEnabled()) {
                    mLinePaint.setColor(axis.getGridColor());
                    canvas.drawLine(content.left, y, content.right, y, mLinePaint);
                }
                mPaint.setColor(Color.DKGRAY);
                mPaint.setTextAlign(side == 0 ? Paint.Align.RIGHT : Paint.Align.LEFT);
                canvas.drawText(axis.getFormattedLabel(value), side == 0 ? x - text / 2 : x + text / 2, y + text / 3, mPaint);
            }
            if (axis.isDrawAxisLineEnabled()) {
                mLinePaint.setColor(Color.GRAY);
                canvas.drawLine(x, content.top, x, content.bottom, mLinePaint);
            }
        }
        if (mXAxis.isEnabled()) {
            List<String> xVals = mData.getXVals();
            boolean bottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
            float lineY = bottom ? content.bottom : content.top;
            float widest = 0;
            for (String label : xVals) {
                widest = Math.max(widest, mPaint.measureText(label));
            }
            float slot = content.width() / Math.max(1, xVals.size());
            int step = Math.max(1, (int) Math.ceil((widest + mXAxis.getSpaceBetweenLabels() * mPaint.measureText("0")) / slot));
            mPaint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < xVals.size(); i += step) {
                float x = xCenter(i, content);
                if (mXAxis.isDrawGridLinesEnabled()) {
                    mLinePaint.setColor(mXAxis.getGridColor());
                    canvas.drawLine(x, content.top, x, content.bottom, mLinePaint);
                }
                float half = mPaint.measureText(xVals.get(i)) / 2;
                if (mXAxis.isAvoidFirstLastClippingEnabled()) {
                    x = Math.max(half, Math.min(getWidth() - half, x));
                }
                mPaint.setColor(Color.DKGRAY);
                canvas.drawText(xVals.get(i), x, bottom ? lineY + text * 1.2f : lineY - text / 2, mPaint);
            }
            if (mXAxis.isDrawAxisLineEnabled()) {
                mLinePaint.setColor(Color.GRAY);
                canvas.drawLine(content.left, lineY, content.right, lineY, mLinePaint);
            }
        }
        if (mDrawBorders) {
            mLinePaint.setColor(Color.BLACK);
            canvas.drawRect(content, mLinePaint);
        }
        drawValues(canvas, content, yMin, yMax);
    }

    protected abstract void drawValues(Canvas canvas, RectF content, float yMin, float yMax);

    /** The middle of the slot of an x index. */
    protected float xCenter(int xIndex, RectF content) {
        return content.left + slotWidth(content) * (xIndex + 0.5f);
    }

    protected float slotWidth(RectF content) {
        return content.width() / Math.max(1, mData.getXVals().size());
    }

    protected float toY(float value, RectF content, float yMin, float yMax) {
        float clamped = Math.max(yMin, Math.min(yMax, value));
        return content.bottom - (clamped - yMin) / (yMax - yMin) * content.height();
    }
}
