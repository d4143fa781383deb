// Stand-in for MPAndroidChart 2.x (not served by any registry): a View that keeps its data and draws it plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's chart, this View handles no touch events, so setTouchEnabled only stores a
 * flag and nothing is highlighted, dragged or zoomed.
 */
public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {

    protected T mData;
    private String mDescription = "Description";
    private String mNoDataTextDescription;
    private boolean mTouchEnabled = true;
    private final Legend mLegend = new Legend();
    /** Fill paint, also used for text. */
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float mDensity;

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDensity = context.getResources().getDisplayMetrics().density;
        mPaint.setTextSize(10f * mDensity);
        mLinePaint.setStyle(Paint.Style.STROKE);
    }

    public void setData(T data) {
        mData = data;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    public void setDescription(String description) {
        mDescription = description;
        invalidate();
    }

    public void setNoDataTextDescription(String text) {
        mNoDataTextDescription = text;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public Legend getLegend() {
        return mLegend;
    }

    /** The chart is drawn at once; there is no animation. */
    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float text = mPaint.getTextSize();
        mPaint.setColor(Color.GRAY);
        if (mData == null || mData.getYValCount() == 0) {
            mPaint.setTextAlign(Paint.Align.CENTER);
            // The library draws its own no-data message and adds this description on a line below
            // it; here the description, when set, replaces that message.
            canvas.drawText(mNoDataTextDescription != null ? mNoDataTextDescription : "No chart data available.",
                    getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        RectF content = new RectF(getPaddingLeft() + 4 * text, getPaddingTop() + 2 * text,
                getWidth() - getPaddingRight() - 4 * text, getHeight() - getPaddingBottom() - 4 * text);
        drawData(canvas, content);
        if (!TextUtils.isEmpty(mDescription)) {
            mPaint.setColor(Color.BLACK);
            mPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription, getWidth() - getPaddingRight() - text, getHeight() - getPaddingBottom() - text / 2, mPaint);
        }
        drawLegend(canvas, getHeight() - getPaddingBottom() - text / 2);
    }

    protected abstract void drawData(Canvas canvas, RectF content);

    /** One legend line per labelled data set. */
    protected void collectLegend(List<String> labels, List<Integer> colors) {
        for (DataSet<?> set : mData.getDataSets()) {
            if (!TextUtils.isEmpty(set.getLabel())) {
                labels.add(set.getLabel());
                colors.add(set.getColor(0));
            }
        }
    }

    private void drawLegend(Canvas canvas, float baseline) {
        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        collectLegend(labels, colors);
        float form = mLegend.getFormSize() * mDensity;
        float gap = mPaint.getTextSize() / 2;
        float width = 0;
        for (String label : labels) {
            width += (form > 0 ? form + gap : 0) + mPaint.measureText(label) + 2 * gap;
        }
        float x = mLegend.getPosition() == Legend.LegendPosition.BELOW_CHART_CENTER
                ? (getWidth() - width) / 2 : getPaddingLeft() + gap;
        mPaint.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i < labels.size(); i++) {
            if (form > 0) {
                mPaint.setColor(colors.get(i));
                canvas.drawRect(x, baseline - form, x + form, baseline, mPaint);
                x += form + gap;
            }
            mPaint.setColor(mLegend.getTextColor());
            canvas.drawText(labels.get(i), x, baseline, mPaint);
            x += mPaint.measureText(labels.get(i)) + 2 * gap;
        }
    }

    /** The label of one value, through the data set's formatter where it has one. */
    protected String formatValue(DataSet<?> set, float value, Entry entry, int dataSetIndex, RectF content) {
        ValueFormatter formatter = set.getValueFormatter();
        // Without a formatter the label is String.valueOf, so 1.25f shows as "1.25", whereas the
        // library falls back to a default formatter that keeps a fixed number of decimals.
        return formatter != null ? formatter.getFormattedValue(value, entry, dataSetIndex, new ViewPortHandler(content))
                : String.valueOf(value);
    }
}
