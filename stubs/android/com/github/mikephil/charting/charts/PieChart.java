// Stand-in for MPAndroidChart 2.x (not served by any registry): draws one slice per entry, sized by its share.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.List;
import java.util.Locale;

/**
 * setRotationEnabled only stores a flag, and no slice can be spun or tapped, unlike the library's
 * pie.
 */
public class PieChart extends Chart<PieData> {

    private boolean mHoleTransparent;
    private float mHoleRadius = 50f;
    private boolean mRotationEnabled = true;
    private boolean mUsePercentValues;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setHoleColorTransparent(boolean enabled) {
        mHoleTransparent = enabled;
    }

    /** Hole radius in percent of the pie radius. */
    public void setHoleRadius(float percent) {
        mHoleRadius = percent;
    }

    public void setRotationEnabled(boolean enabled) {
        mRotationEnabled = enabled;
    }

    /** Slice labels show each slice's percentage of the total instead of its value. */
    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    @Override
    protected void drawData(Canvas canvas, RectF content) {
        PieDataSet set = mData.getDataSets().get(0);
        List<Entry> entries = set.getYVals();
        float total = 0;
        for (Entry e : entries) {
            total += Math.abs(e.getVal());
        }
        float radius = Math.min(content.width(), content.height()) / 2;
        float cx = content.centerX();
        float cy = content.centerY();
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        if (total <= 0) {
            mLinePaint.setColor(Color.LTGRAY);
            canvas.drawOval(oval, mLinePaint);
            return;
        }
        float angle = 270f;
        float space = set.getSliceSpace();
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            float sweep = Math.abs(e.getVal()) / total * 360f;
            mPaint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle + space / 2, Math.max(0f, sweep - space), true, mPaint);
            double middle = Math.toRadians(angle + sweep / 2);
            float shown = mUsePercentValues ? Math.abs(e.getVal()) / total * 100f : e.getVal();
            String label = mUsePercentValues && set.getValueFormatter() == null
                    ? String.format(Locale.US, "%.1f %%", shown) : formatValue(set, shown, e, 0, content);
            mPaint.setColor(Color.DKGRAY);
            canvas.drawText(label, cx + (float) Math.cos(middle) * radius * 0.75f, cy + (float) Math.sin(middle) * radius * 0.75f, mPaint);
            angle += sweep;
        }
        // Only the hole is drawn; the library also rings it with a half-see-through circle, which
        // by default has 55 percent of the pie's radius.
        if (!mHoleTransparent) {
            mPaint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, radius * mHoleRadius / 100f, mPaint);
        }
    }

    /** One legend line per slice, named by its x value. */
    @Override
    protected void collectLegend(List<String> labels, List<Integer> colors) {
        PieDataSet set = mData.getDataSets().get(0);
        List<String> xVals = mData.getXVals();
        for (int i = 0; i < set.getYVals().size() && i < xVals.size(); i++) {
            labels.add(xVals.get(i));
            colors.add(set.getColor(i));
        }
    }
}
