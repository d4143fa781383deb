/*
 * Static helpers that set up MPAndroidChart line, pie and bar charts. Each chart type has a pair
 * of methods: a get…Data method parses parallel string arrays into chart data, and a show… method
 * styles the chart and then hands it that data. In every get…Data method, position i in the label
 * array is the x index for the value at position i, so the value arrays must be at least as long
 * as the label array. No state is shared between calls; each call configures only the chart or
 * data object it is given.
 */
package com.obtania.forummaoyt.util;

import android.graphics.Color;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class ChartUtil {

    /**
     * 展示折线图的标准流程
     *
     * @param chart       折线图Chart控件
     * @param data        折线图数据
     * @param color       折线图背景色
     * @param description 描述信息
     */
    public static void showLineChart(LineChart chart, LineData data, int color, String description) {
        //清除上一次动画效果
        chart.clearAnimation();
        //不绘制边框
        chart.setDrawBorders(false);
        //设置描述信息
        chart.setDescription(description);
        //折线图无数据的文字描述
        chart.setNoDataTextDescription("抱歉，暂无数据信息");
        //允许触摸
        chart.setTouchEnabled(true);
        //允许拖拽
        chart.setDragEnabled(true);
        //允许缩放
        chart.setScaleEnabled(true);
        //横纵放大
        chart.setPinchZoom(true);
        //不显示网格背景
        chart.setDrawGridBackground(false);
        //设置网格背景颜色
        chart.setGridBackgroundColor(0x70FFFFFF);
        //设置折线图外层的背景颜色
        chart.setBackgroundColor(color);

        chart.getAxisRight().setEnabled(false);//隐藏右侧Y轴
        //设置X轴的位置
        XAxis xAxis = chart.getXAxis();
        // Axis labels are drawn under the plot. Only the left Y axis remains, because the right
        // one is disabled above.
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setSpaceBetweenLabels(0);//X轴刻度密度
        xAxis.setAvoidFirstLastClipping(true);//避免X轴首尾标签被裁剪


        //左侧Y轴标签显示为整数
        YAxis yAxis = chart.getAxisLeft();
        yAxis.setDrawAxisLine(false);//不显示Y轴轴线
        // Left-axis tick labels are cast to int, which truncates toward zero: 3.7 shows as "3" and
        // -2.5 shows as "-2".
        yAxis.setValueFormatter((value, yAxis1) -> String.valueOf((int) value));

        // setScrollX and setScrollY are plain Android View scroll offsets of 10 and -15 pixels.
        // fitScreen then resets any chart zoom and pan, so the chart starts fully zoomed out.
        chart.setScrollX(10);
        chart.setScrollY(-15);
        chart.fitScreen();

        //设置图例
        Legend legend = chart.getLegend();
        legend.setTextColor(Color.WHITE);
        // A form size of 0 shrinks the legend's colour key to nothing, leaving only the dataset
        // label text.
        legend.setFormSize(0);
        //设置动画效果
        chart.animateXY(2000, 2000);
        //设置数据
        chart.setData(data);

    }

    /**
     * 给所需展示的折线图设置数据
     *
     * @param xValues       X轴数据
     * @param yValues       Y轴数据
     * @param info          折线图下备注信息
     * @param fillColor     折线图阴影的颜色
     * @param color         折线图显示点、标注点的颜色
     * @param lightColor    高亮线的颜色
     * @param showLineColor 曲线的颜色
     */
    public static LineData getLineDataForStringX(String[] xValues, String[] yValues, String info,
                                                 int fillColor, int color, int lightColor, int showLineColor) {

        ArrayList<Entry> values = new ArrayList<Entry>();
        for (int i = 0; i < xValues.length; i++) {
            // Integer.valueOf means every y string must be an integer literal: "12" becomes 12.0f,
            // while "12.5" throws NumberFormatException. yValues must hold at least xValues.length
            // items, and any extra values are ignored.
            float v = Integer.valueOf(yValues[i]);
            // i is the x index, and it matches xValues[i], which LineData uses as the label.
            values.add(new Entry(v, i));
        }
        //将数据集合转换成折线图数据集
        LineDataSet lineDataSet = new LineDataSet(values, info);
        //设置线宽
        lineDataSet.setLineWidth(0.9f);
        lineDataSet.setCircleSize(3f); //设置拐点的大小
        //设置曲线颜色
        lineDataSet.setColor(showLineColor);
        //设置折线图圆点的颜色
        lineDataSet.setCircleColor(color);
        //设置高亮线颜色
        lineDataSet.setHighLightColor(lightColor);
        //显示小圆点
        lineDataSet.setDrawCircles(true);
        //线模式为平滑曲线
        lineDataSet.setDrawCubic(true);
        // 设置曲线上各点之间 平缓
        lineDataSet.setCubicIntensity(0.2f);
        //不显示阴影颜色
        lineDataSet.setDrawFilled(false);
        //设置阴影颜色
        lineDataSet.setFillColor(fillColor);

        // Point labels are truncated to whole numbers in the same way as the axis labels.
        lineDataSet.setValueFormatter((value, entry, dataSetIndex, viewPortHandler) -> String.valueOf((int) value));

        //创建折线数据集的集合
        ArrayList<LineDataSet> lineDataSets = new ArrayList<>();
        lineDataSets.add(lineDataSet);

        // xValues supplies the X-axis label strings for the single dataset.
        return new LineData(xValues, lineDataSets);
    }

    /**
     * 展示饼图的标准流程
     *
     * @param pieChart
     * @param pieData
     * @param info
     */
    public static void showPieChart(PieChart pieChart, PieData pieData, String info) {

        // The centre hole is drawn opaque. Its radius of 45 is a percentage of the pie radius.
        pieChart.setHoleColorTransparent(false);
        pieChart.setBackgroundColor(Color.WHITE);

        pieChart.setDescription(info);
        pieChart.setNoDataTextDescription("抱歉，暂无数据信息");
        pieChart.setHoleRadius(45f);
        pieChart.setRotationEnabled(true);
        //设置饼图为百分比形式
        pieChart.setUsePercentValues(true);

        //允许触摸
        pieChart.setTouchEnabled(true);

        //设置数据
        pieChart.setData(pieData);

        // 底部说明的样式
        Legend legend = pieChart.getLegend();
        legend.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);

        legend.setTextColor(Color.BLACK);
        legend.setFormSize(6);

    }

    /**
     * Builds one pie dataset. Slice i gets the float parsed from pieY[i] and the label pieX[i].
     * Non-numeric strings throw NumberFormatException, and pieY must be at least as long as pieX.
     */
    public static PieData getPieData(String[] pieSource, String[] pieInfo) {
        String[] pieX = pieSource;
        String[] pieY = pieInfo;
        // If both arrays are null, this draws one slice of value 0.0 labeled "0.0". If only
        // pieSource is null, just the first value of pieInfo is used. If only pieInfo is null,
        // every slice has the value 0.0.
        if (pieSource == null) {
            pieX = new String[]{"0.0"};
        }
        if (pieInfo == null) {
            pieY = new String[pieX.length];
            Arrays.fill(pieY, "0.0");
        }
        ArrayList<Entry> entries = new ArrayList<>();
        for (int i = 0; i < pieX.length; i++) {
            entries.add(new Entry(Float.parseFloat(pieY[i]), i));
        }
        PieDataSet dataSet = new PieDataSet(entries, "");
        // A slice space of 0 draws adjacent slices with no gap between them.
        dataSet.setSliceSpace(0f);
        //每块扇区使用随机的浅色
        ArrayList<Integer> colors = new ArrayList<Integer>();
        for (String label : pieX) {
            // Each channel is 255 minus a value from 0 to 99, so it falls in 156..255 and every
            // slice gets a light colour. For example, draws of 10, 50 and 99 give rgb(245, 205,
            // 156). Colours change on every call.
            int color = Color.rgb(255 - new Random().nextInt(100), 255 - new Random().nextInt(100),
                    255 - new Random().nextInt(100));
            colors.add(color);
        }
        dataSet.setColors(colors);
        // pieX supplies the slice labels, so after a null pieSource the single slice is labelled
        // "0.0".
        return new PieData(pieX, dataSet);
    }

    /**
     * 展示柱状图的标准流程
     *
     * @param chart       柱状图Chart控件
     * @param barData     柱状图的数据
     * @param description 描述信息
     */
    public static void showBarChart(BarChart chart, BarData barData, String description) {
        //设置不显示柱状图的边框
        chart.setDrawBorders(false);
        //设置描述信息
        chart.setDescription(description);
        //柱状图无数据的文字描述
        chart.setNoDataTextDescription("抱歉，暂无数据");

        //允许触摸
        chart.setTouchEnabled(true);
        //允许拖拽
        chart.setDragEnabled(true);
        //允许缩放
        chart.setScaleEnabled(true);
        //横纵放大
        chart.setPinchZoom(true);
        //不显示网格背景
        chart.setDrawGridBackground(false);
        //设置网格背景颜色
        chart.setGridBackgroundColor(0x70FFFFFF);
        //设置柱状图外层的背景颜色
        chart.setBackgroundColor(Color.WHITE);

        chart.getAxisRight().setEnabled(false);//隐藏右侧Y轴
        //设置X轴的位置
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        //设置网格的颜色
        chart.getXAxis().setGridColor(Color.WHITE);
        //展示数据图形
        chart.setData(barData);

        YAxis yAxis= chart.getAxisLeft();
        yAxis.setDrawGridLines(false);
        yAxis.setDrawAxisLine(false);
        // Adding 0.2 before the int cast moves values just below a whole number up to it. For
        // example, 2.85 becomes 3.05 and shows as "3", while 2.75 becomes 2.95 and shows as "2".
        yAxis.setValueFormatter((value, yAxis1) -> String.valueOf((int) (value+0.2)));

        Legend legend = chart.getLegend();
        legend.setFormSize(6);
        legend.setTextColor(Color.BLACK);
    }

    /**
     * @param barSource     X轴需要显示的数据
     * @param barInfo       第一组柱上的信息
     * @param barInfo2      第二组柱上的信息
     * @param barFirstName  第一组柱的说明
     * @param barSecondName 第二组柱的说明
     * @param firstColor    第一组柱的颜色
     * @param secondColor   第二组柱的颜色
     */
    public static BarData getBarData(String[] barSource,
                                     String[] barInfo, String[] barInfo2, String barFirstName, String barSecondName,
                                     int firstColor, int secondColor) {

        // Null inputs are replaced with empty arrays or strings. An absent value array therefore
        // leaves out its dataset instead of failing.
        String[] xVals = barSource;
        String[] yVals = barInfo;
        String[] yVals2 = barInfo2;

        if (barSource == null) {
            xVals = new String[0];
        }
        if (barInfo == null) {
            yVals = new String[0];
        }
        if (barInfo2 == null) {
            yVals2 = new String[0];
        }
        if (barFirstName == null) {
            barFirstName = "";
        }
        if (barSecondName == null) {
            barSecondName = "";
        }

        ArrayList<BarDataSet> listSets = new ArrayList<BarDataSet>();
        // A dataset is created only when its value array is non-empty. The result can hold zero,
        // one or two sets.
        if (yVals != null && yVals.length != 0) {
            ArrayList<BarEntry> entries = new ArrayList<>();
            // The loop is driven by the label count. With barSource {"Mon","Tue"}, barInfo
            // {"3","5"} and barInfo2 {"4","1"}, set one gets (3,0),(5,1) and set two gets
            // (4,0),(1,1), so both bars share each x index. A null barSource gives sets with no
            // entries.
            for (int i = 0; i < xVals.length; i++) {
                float v = Integer.valueOf(yVals[i]);
                entries.add(new BarEntry(v, i));
            }
            BarDataSet dataSet = new BarDataSet(entries, barFirstName);
            // The colour list holds one entry, so every bar in this set is drawn in firstColor.
            dataSet.setColors(new ArrayList<Integer>(){{add(firstColor);}});
            listSets.add(dataSet);
        }

        if (yVals2 != null && yVals2.length != 0) {
            ArrayList<BarEntry> entries = new ArrayList<>();
            for (int i = 0; i < xVals.length; i++) {
                float v = Integer.valueOf(yVals2[i]);
                entries.add(new BarEntry(v, i));
            }
            BarDataSet dataSet2 = new BarDataSet(entries, barSecondName);

            // In the same way, every bar in the second set is drawn in secondColor.
            dataSet2.setColors(new ArrayList<Integer>(){{add(secondColor);}});
            listSets.add(dataSet2);
        }

        // xVals supplies the category labels shared by both datasets.
        BarData barData = new BarData(xVals, listSets);
        // Bar value labels are truncated to ints. The parsed values are already whole, because
        // they were read with Integer.valueOf.
        barData.setValueFormatter((value, entry, dataSetIndex, viewPortHandler) -> String.valueOf((int) value));
        return barData;
    }

}
