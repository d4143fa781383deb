/*
 * Tests the member report charts and the query-word screen for user 1. Each test starts from
 * MemberSession.login, which resets the store and caches that member's token and cookie. The chart
 * test seeds one enquiry and two visits dated today, opens MaoytReportActivity and waits for the
 * asynchronous chart data. It then checks the last point of each series against those counts. The
 * query test checks that a typed word comes back in the result bundle, and that a later screen
 * offers it again ahead of a row for clearing the history.
 */
package com.obtania.forummaoyt.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.obtania.forummaoyt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import stubserver.Harness;
import stubserver.Store;

import static stubserver.StubServer.json;

/** The member report charts and the query-word screen (user 1). */
@RunWith(RobolectricTestRunner.class)
public class MaoytReportActivityTest {

    @Before
    public void setUp() throws Exception {
        MemberSession.login(1);
    }

    /**
     * Returns the y value of the final entry of data set set; the assertions treat it as today's
     * point. An empty set makes the index -1, and get then throws.
     */
    private static float last(BarLineChartBase<?> chart, int set) {
        List<?> values = chart.getData().getDataSets().get(set).getYVals();
        return ((com.github.mikephil.charting.data.Entry) values.get(values.size() - 1)).getVal();
    }

    @Test
    public void chartsHoldTheWeeklyAndMonthlyNumbersOfTheServer() throws Exception {
        // Locale.ROOT keeps the digits and format of today's date independent of the default
        // locale, so the seeded rows match the server's day keys.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
        // A single enquiry of type my, from Germany, timed 08:00 today.
        Store.insert("enquiries", "id", json("uid", 1, "type", "my", "topic", "LED strips", "country", "Germany",
                "addtime", today + " 08:00", "frommail", "k@buyer.example"));
        // Two visits today from two different countries; the weekly and monthly traffic series
        // both end at 2.
        Store.table("visits").add(json("uid", 1, "date", today, "country", "China"));
        Store.table("visits").add(json("uid", 1, "date", today, "country", "France"));
        MaoytReportActivity a = Robolectric.buildActivity(MaoytReportActivity.class).setup().get();
        LineChart visits = a.findViewById(R.id.week_spread_line_chart01);
        // Chart data arrives asynchronously; the other charts are read only after the first has
        // filled.
        Harness.await(() -> visits.getData() != null);
        assertEquals(7, visits.getData().getXVals().size());
        assertEquals(2f, last(visits, 0), 0);
        assertEquals(2f, last(a.findViewById(R.id.month_traffic_spread_line_chart), 0), 0);
        // The second monthly traffic set ends at 1 for the same two visits.
        assertEquals(1f, last(a.findViewById(R.id.month_traffic_spread_line_chart), 1), 0);
        assertEquals(1f, last(a.findViewById(R.id.month_inquiry_number_spread_line_chart), 0), 0);
        PieChart area = a.findViewById(R.id.month_inquiry_region_spread_line_chart);
        // Germany, the only enquiry country, is the first slice label of the region pie.
        assertEquals("Germany", area.getData().getXVals().get(0));

        // The enquiry radio button redraws the weekly chart under a different view id; its last
        // point is the single enquiry.
        a.findViewById(R.id.radioenquiry).performClick();
        assertEquals(1f, last(a.findViewById(R.id.week_spread_line_chart), 0), 0);
    }

    @Test
    public void queryWordIsReturnedAndOfferedAgainWithClearRow() {
        MaoytQueryActivity a = Robolectric.buildActivity(MaoytQueryActivity.class).setup().get();
        ((AutoCompleteTextView) a.findViewById(R.id.autocompletetextview)).setText("LED");
        a.findViewById(R.id.querybutton).performClick();
        Intent result = shadowOf(a).getResultIntent();
        // The query is returned inside the bundle extra BUNDLE under QUERYCONTENT.
        assertEquals("LED", result.getBundleExtra("BUNDLE").getString("QUERYCONTENT"));

        // A new screen instance still offers the word, so the first query was stored persistently
        // rather than held in the first activity.
        MaoytQueryActivity again = Robolectric.buildActivity(MaoytQueryActivity.class).setup().get();
        AutoCompleteTextView auto = again.findViewById(R.id.autocompletetextview);
        auto.setText("le");
        // Idling lets the adapter filter run; the lowercase prefix "le" still matches "LED", and
        // the clear-history row follows the matches.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListAdapter words = auto.getAdapter();
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < words.getCount(); i++) {
            shown.add(words.getItem(i));
        }
        assertEquals(List.of("LED", "清空搜索记录"), shown);
    }
}
