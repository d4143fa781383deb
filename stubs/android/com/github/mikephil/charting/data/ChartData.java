// Stand-in for MPAndroidChart 2.x (not served by any registry): x labels plus the data sets of a chart.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Nothing here checks that a data set has no more entries than there are x values; the library's
 * constructor throws IllegalArgumentException when one does.
 */
public class ChartData<T extends DataSet<? extends Entry>> {

    private final List<String> mXVals;
    private final List<T> mDataSets;

    public ChartData(String[] xVals, List<T> dataSets) {
        mXVals = xVals == null ? new ArrayList<String>() : Arrays.asList(xVals);
        mDataSets = dataSets == null ? new ArrayList<T>() : dataSets;
    }

    public List<String> getXVals() {
        return mXVals;
    }

    public List<T> getDataSets() {
        return mDataSets;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        for (T set : mDataSets) {
            set.setValueFormatter(formatter);
        }
    }

    public int getYValCount() {
        int count = 0;
        for (T set : mDataSets) {
            count += set.getYVals().size();
        }
        return count;
    }

    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (T set : mDataSets) {
            for (Entry e : set.getYVals()) {
                min = Math.min(min, e.getVal());
            }
        }
        return getYValCount() == 0 ? 0f : min;
    }

    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (T set : mDataSets) {
            for (Entry e : set.getYVals()) {
                max = Math.max(max, e.getVal());
            }
        }
        return getYValCount() == 0 ? 0f : max;
    }
}
