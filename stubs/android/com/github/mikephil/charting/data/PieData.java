// Stand-in for MPAndroidChart 2.x (not served by any registry): the data of a pie chart, one slice per x label.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Collections;

public class PieData extends ChartData<PieDataSet> {

    public PieData(String[] xVals, PieDataSet dataSet) {
        super(xVals, dataSet == null ? new ArrayList<PieDataSet>() : Collections.singletonList(dataSet));
    }
}
