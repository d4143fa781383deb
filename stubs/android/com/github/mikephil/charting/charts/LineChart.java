// Stand-in for MPAndroidChart 2.x (not served by any registry): draws each data set as a straight polyline.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

/**
 * Each point sits at the middle of its x slot, so the first and last points lie half a slot in
 * from the edges, whereas the library puts them on the chart's left and right edges.
 */
public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawValues(Canvas canvas, RectF content, float yMin, float yMax) {
        List<LineDataSet> sets = mData.getDataSets();
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (int s = 0; s < sets.size(); s++) {
            LineDataSet set = sets.get(s);
            List<Entry> entries = set.getYVals();
            if (entries.isEmpty()) {
                continue;
            }
            Path path = new Path();
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                float x = xCenter(e.getXIndex(), content);
                float y = toY(e.getVal(), content, yMin, yMax);
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(path);
                fill.lineTo(xCenter(entries.get(entries.size() - 1).getXIndex(), content), content.bottom);
                fill.lineTo(xCenter(entries.get(0).getXIndex(), content), content.bottom);
                fill.close();
                mPaint.setColor(set.getFillColor());
                mPaint.setAlpha(85);
                canvas.drawPath(fill, mPaint);
                mPaint.setAlpha(255);
            }
            mLinePaint.setColor(set.getColor(0));
            mLinePaint.setStrokeWidth(set.getLineWidth() * mDensity);
            canvas.drawPath(path, mLinePaint);
            for (Entry e : entries) {
                float x = xCenter(e.getXIndex(), content);
                float y = toY(e.getVal(), content, yMin, yMax);
                if (set.isDrawCirclesEnabled()) {
                    mPaint.setColor(set.getCircleColor());
                    canvas.drawCircle(x, y, set.getCircleSize() * mDensity, mPaint);
                }
                mPaint.setColor(set.getColor(0));
                canvas.drawText(formatValue(set, e.getVal(), e, s, content), x, y - mPaint.getTextSize() / 2, mPaint);
            }
        }
    }
}
