// Stand-in for MPAndroidChart 2.x (not served by any registry): draws the data sets as bars grouped per x index.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

/**
 * Each data set gets an equal share of the middle 80 percent of every x slot, so bars of one index
 * stand side by side; unlike the library, no bar here can be tapped or highlighted.
 */
public class BarChart extends BarLineChartBase<BarData> {

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawValues(Canvas canvas, RectF content, float yMin, float yMax) {
        List<BarDataSet> sets = mData.getDataSets();
        float slot = slotWidth(content);
        float barWidth = slot * 0.8f / Math.max(1, sets.size());
        float zero = toY(0f, content, yMin, yMax);
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (int s = 0; s < sets.size(); s++) {
            BarDataSet set = sets.get(s);
            List<BarEntry> entries = set.getYVals();
            for (int i = 0; i < entries.size(); i++) {
                BarEntry e = entries.get(i);
                float left = content.left + slot * e.getXIndex() + slot * 0.1f + s * barWidth;
                float top = toY(e.getVal(), content, yMin, yMax);
                mPaint.setColor(set.getColor(i));
                canvas.drawRect(left, Math.min(top, zero), left + barWidth, Math.max(top, zero), mPaint);
                canvas.drawText(formatValue(set, e.getVal(), e, s, content), left + barWidth / 2,
                        Math.min(top, zero) - mPaint.getTextSize() / 3, mPaint);
            }
        }
    }
}
