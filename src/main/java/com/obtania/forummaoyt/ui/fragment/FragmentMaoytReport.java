/*
 * Renders a report screen of line, pie and bar charts plus summary sentences, all built from one
 * JSON report fetched with Volley. onCreateView binds the views, fills header texts from the app
 * cache, shows a loading dialog and sends the request tagged "Report". The success callback caches
 * the response and the error callback reads a cached report; both hand it to doJsonObject.
 * doJsonObject walks the week and month sections, turns each part into String arrays held in
 * fields, and passes those to ChartUtil to build and show each chart. The weekly arrays stay in
 * fields so the radio group can redraw and switch the two weekly charts later, and pending
 * requests are cancelled on pause and stop.
 */
package com.obtania.forummaoyt.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.PieData;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ui.activity.ParentActivity;
import com.obtania.forummaoyt.ui.activity.WebActivity;
import com.obtania.forummaoyt.util.ChartUtil;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;

import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every chart, label and parsed array is a field because three places write to them at different
 * times: onCreateView, the asynchronous Volley callbacks through doJsonObject, and the radio
 * listener, which runs whenever the user switches the weekly tab.
 */
public class FragmentMaoytReport extends Fragment  {

    /**
     * Loading dialog shown before the request is queued; both the success and the error callback
     * dismiss it, each checking isShowing first.
     */
    Dialog pd;

    /**
     * Created anew in each onCreateView. onPause and onStop cancel its "Report" requests, and
     * onDestroyView stops it.
     */
    private RequestQueue requestQueue;

    /**
     * The two tabs of the weekly radio group; the listener compares the checked id with their ids
     * to decide which weekly chart and which date-range block is visible.
     */
    private RadioButton radioenquiry;
    private RadioButton radiovisit;

    /**
     * Legend titles passed to ChartUtil for the weekly inquiry line and the weekly traffic line.
     */
    private static String INQUIRY = "每周询盘量";
    private static String VISIT = "每周访问量";

    /**
     * Weekly inquiry chart. Only the radio listener draws into it; doJsonObject stores its arrays
     * but never draws it.
     */
    private LineChart WeekSpreadLineChart;
    /**
     * Weekly traffic chart, drawn by doJsonObject as soon as the traffic part is parsed and again
     * each time the visit tab is checked.
     */
    private LineChart WeekSpreadLineChart01;
    private LineChart MonthInquiryNumberSpreadLineChart;
    private PieChart MonthInquiryRegionSpreadLineChart;
    private PieChart MonthInquiryStarChart;
    private BarChart MonthInquiryTypeSpreadLineChart;
    private LineChart MonthInquiryBuyerSpreadLineChart;
    private BarChart MonthTrafficSpreadLineChart;
    private BarChart monthsitecontentnumchart;
    private BarChart monthproductremarkchart;
    private BarChart monthproductpicturechart;
    private BarChart monthproductupdatechart;
    private TextView sitecontentinstruction;
    private TextView productupdateinstruction;

    /**
     * Parallel arrays from analyzeJsonToArray: index i of a key array pairs with index i of its
     * value array, in sorted key order. They stay null until a report containing that week part
     * has been parsed.
     */
    private String[] inquriykey;
    private String[] inquiryvalue;
    private String[] traffickey;
    private String[] trafficvalue;
    /**
     * Containers of the inquiry and visit date-range labels, toggled together with the two weekly
     * charts.
     */
    private LinearLayout enquriylayoutmage;
    private LinearLayout visitlayoutmage;
    /**
     * Hold the parts before and after the '-' of the first and last weekly keys; the plain set
     * belongs to traffic, the enquriy set to inquiries.
     */
    private TextView startday;
    private TextView startdayenquriy;
    private TextView endday;
    private TextView enddayenquriy;
    private TextView startmonth;
    private TextView startmonthenquriy;
    private TextView endmonth;
    private TextView endmonthenquriy;
    /**
     * Show the monthly inquiry range: the category at index 1 and the last category, with every
     * '-' turned into '.'.
     */
    private TextView startyearmonth08;
    private TextView endyearmonth08;
    /**
     * Wrapper of the star pie chart; hidden when the report's star series is JSON null.
     */
    private LinearLayout starlayout;

    // 月询盘-询盘数量
    private String[] inquirymonthcategories;
    /**
     * Paired by index with inquirymonthcategories. Like all these fields, it is overwritten only
     * when a report contains the matching key, so values from an earlier parse stay otherwise.
     */
    private String[] inquirymonthseries;
    // 月询盘-询盘地区分布
    private String[] xname;
    /**
     * Names and values taken from the two-element arrays of inquiry_area_series, paired by index
     * for the region pie chart.
     */
    private String[] yper;
    // 月询盘-询盘买家
    private String[] buyermonthcategories;
    /**
     * Paired by index with buyermonthcategories for the buyer line chart.
     */
    private String[] buyermonthseries;
    // 月询盘-访问人群分布
    private String[] trafficercategories;
    /**
     * Bracket-stripped data of the first and second objects in traffic_series; drawn as two bar
     * series against trafficercategories.
     */
    private String[] hometrafficerseries;
    private String[] abroadtrafficerseries;
    // 月询盘-分类询盘分布
    private String[] inquirycatecategoriesstr;
    /**
     * Category and series arrays of inquiry_cate, both stored in reverse source order so their
     * pairing by index is kept.
     */
    private String[] inquirycateseriesstr;

    /**
     * Category and value pairs for the four product bar charts; the last entries of the
     * content-number pair also feed the site content sentence, and the update categories feed the
     * update sentence.
     */
    private String[] xsitecontentnumcategories;
    private String[] ysitecontentnumseries;
    private String[] xsitedetaillevelcategories;
    private String[] ysitedetaillevelseries;
    private String[] xsitephotonumcategories;
    private String[] ysitephotonumseries;
    private String[] xsitecontentupdatecategories;
    private String[] ysitecontentupdateseries;

    /**
     * Extra key under which the mobile site address is passed to WebActivity.
     */
    private static String URL = "URL";

    /**
     * Target of the logo image that doJsonObject loads with Glide from the cached logo address.
     */
    ImageView networkImageView;

    /**
     * Binds views and cached header values, then starts the report request and returns at once;
     * the charts are filled later on the main thread by the Volley callbacks through doJsonObject,
     * and the radio listener redraws the weekly charts from the stored fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report, container, false);

        sitecontentinstruction = (TextView) view.findViewById(R.id.sitecontentinstruction);
        productupdateinstruction = (TextView) view.findViewById(R.id.productupdateinstruction);

        starlayout = (LinearLayout) view.findViewById(R.id.starlayout);

        networkImageView = (ImageView) view.findViewById(R.id.NetworkImageView);

        TextView companydomain = (TextView) view.findViewById(R.id.companydomain);

        // The company domain replaces the layout's text only when the cache holds a non-empty
        // value.
        String temp = LocalApplication.cache.getAsString(StringUtil.CACHECOMPANYDOMAIN);
        if (TextUtils.isEmpty(temp) == false) {

            companydomain.setText(temp);

        }


        // 业务员近一周询盘数量，流量数量
        WeekSpreadLineChart = (LineChart) view.findViewById(R.id.week_spread_line_chart);
        WeekSpreadLineChart01 = (LineChart) view.findViewById(R.id.week_spread_line_chart01);
        // 业务员每月询盘数量
        MonthInquiryNumberSpreadLineChart = (LineChart) view.findViewById(R.id.month_inquiry_number_spread_line_chart);
        // 业务员每月询盘地区分布
        MonthInquiryRegionSpreadLineChart = (PieChart) view.findViewById(R.id.month_inquiry_region_spread_line_chart);
        // 业务员每月询盘星级分布
        MonthInquiryStarChart = (PieChart) view.findViewById(R.id.month_inquiry_star_chart);
        // 业务员每月分类询盘信息
        MonthInquiryTypeSpreadLineChart = (BarChart) view.findViewById(R.id.month_inquiry_type_spread_line_chart);
        // 业务员每月分买家询盘信息
        MonthInquiryBuyerSpreadLineChart = (LineChart) view.findViewById(R.id.month_inquiry_buyer_spread_line_chart);
        // 业务员每月分访问人群信息
        MonthTrafficSpreadLineChart = (BarChart) view.findViewById(R.id.month_traffic_spread_line_chart);

        monthsitecontentnumchart = (BarChart) view.findViewById(R.id.month_sitecontentnum_chart);
        monthproductremarkchart = (BarChart) view.findViewById(R.id.month_product_remark_chart);
        monthproductpicturechart = (BarChart) view.findViewById(R.id.month_product_picture_chart);
        monthproductupdatechart = (BarChart) view.findViewById(R.id.month_product_update_chart);

        visitlayoutmage = (LinearLayout) view.findViewById(R.id.visitlayoutmage);
        enquriylayoutmage = (LinearLayout) view.findViewById(R.id.enquriylayoutmage);
        // Kept local because these two views are only filled once, here, from the cache.
        TextView yesterdaytraffic = (TextView) view.findViewById(R.id.yesterdaytraffic);
        TextView enquiryweek = (TextView) view.findViewById(R.id.enquiryweek);

        TextView startyear = (TextView) view.findViewById(R.id.startyear);
        TextView startyearenquriy = (TextView) view.findViewById(R.id.startyearenquriy);
        startmonth = (TextView) view.findViewById(R.id.startmonth);
        startmonthenquriy = (TextView) view.findViewById(R.id.startmonthenquriy);

        startday = (TextView) view.findViewById(R.id.startday);
        startdayenquriy = (TextView) view.findViewById(R.id.startdayenquriy);

        TextView endyear = (TextView) view.findViewById(R.id.endyear);
        TextView endyearenquriy = (TextView) view.findViewById(R.id.endyearenquriy);

        endmonth = (TextView) view.findViewById(R.id.endmonth);
        endmonthenquriy = (TextView) view.findViewById(R.id.endmonthenquriy);

        endday = (TextView) view.findViewById(R.id.endday);
        enddayenquriy = (TextView) view.findViewById(R.id.enddayenquriy);

        // Only the year comes from the device clock: all four year views show the current year,
        // while month and day views come from the report's weekly keys.
        Calendar calendar = Calendar.getInstance();
        int currentyear = calendar.get(Calendar.YEAR);
        startyear.setText(String.valueOf(currentyear));
        startyearenquriy.setText(String.valueOf(currentyear));
        endyear.setText(String.valueOf(currentyear));
        endyearenquriy.setText(String.valueOf(currentyear));

        String yesterdaytrafficstr = LocalApplication.cache.getAsString(StringUtil.CACHEWEEKTRAFFIC);
        // Each text is set only when the cache has an entry, so a missing entry leaves the
        // layout's default text.
        if (yesterdaytrafficstr != null) {
            yesterdaytraffic.setText(LocalApplication.cache.getAsString(StringUtil.CACHEWEEKTRAFFIC));
        }

        String inquiryweekstr = LocalApplication.cache.getAsString(StringUtil.CACHEWEEK);
        if (inquiryweekstr != null) {
            enquiryweek.setText(LocalApplication.cache.getAsString(StringUtil.CACHEWEEK));
        }

        startyearmonth08 = (TextView) view.findViewById(R.id.start08);
        endyearmonth08 = (TextView) view.findViewById(R.id.end08);

        // Tapping the logo area opens WebActivity with the cached mobile address under the URL
        // extra and the cached company domain under the CACHECOMPANYDOMAIN key.
        LinearLayout LogoLinearLayout = (LinearLayout) view.findViewById(R.id.LogoLinearLayout);

        LogoLinearLayout.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), WebActivity.class);
            String mobileurl = LocalApplication.cache.getAsString(StringUtil.CACHEMOBILEURL);
            intent.putExtra(URL, mobileurl);
            intent.putExtra(StringUtil.CACHECOMPANYDOMAIN, LocalApplication.cache.getAsString(StringUtil.CACHECOMPANYDOMAIN));
            startActivity(intent);
        });

        // The dialog can be cancelled by a touch outside it, so by the time a callback runs it may
        // already be gone; that is why both callbacks test isShowing before dismissing.
        pd = ParentActivity.createLoadingDialog(getActivity(), "");
        pd.setCanceledOnTouchOutside(true);
        pd.show();

        // 实例化RequestQueue
        requestQueue = Volley.newRequestQueue(getActivity());

        // 请求地址
        String reporturl = StringUtil.REPORTURL;
        // The cached user token is appended to REPORTURL as an extra query parameter joined with
        // '&'.
        String token = LocalApplication.cache.getAsString(ParentActivity.USERTOKEN);

        // 实例化JsonObjectRequest对象
        MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(reporturl + "&token=" + token, null, response -> {

            if (pd.isShowing()) {
                pd.dismiss();
            }

            // Caches the raw response under the literal key REPORTOBJECT before rendering it.
            LocalApplication.cache.put("REPORTOBJECT", response);

            doJsonObject(response);

        }, error -> {
            // here handle your error
            error.printStackTrace();

            if (pd.isShowing()) {
                pd.dismiss();
            }

            // Centred long toast with the WEBWARN00 string tells the user the request failed
            // before the cached data is shown.
            Toast toast = Toast.makeText(getActivity(), this.getResources().getString(R.string.WEBWARN00), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            // Reads the report cached under CACHEREPORTOBJECT. If this yields null, doJsonObject
            // still starts the logo load, then throws at its first response.has call and its catch
            // block leaves the charts empty.
            JSONObject object = LocalApplication.cache.getAsJSONObject(StringUtil.CACHEREPORTOBJECT);

            doJsonObject(object);

        });

        // 设置tag
        requestQueue.add(jsonObjectRequest);
        // The tag set here is the one onPause and onStop match in cancelAll, so the three "Report"
        // strings must stay identical.
        jsonObjectRequest.setTag("Report");

        // 一键拨打客服电话
        LinearLayout unify_custom_tel = (LinearLayout) view.findViewById(R.id.unifycustomtel);
        // ACTION_DIAL opens the dialer with StringUtil.TEL filled in and leaves placing the call
        // to the user, so no call permission is needed.
        unify_custom_tel.setOnClickListener(v -> {

            // 做意图传递
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(StringUtil.TEL));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);

        });

        // 选择周分析的图
        RadioGroup radiogroup = (RadioGroup) view.findViewById(R.id.chartradiogroup);
        radioenquiry = (RadioButton) view.findViewById(R.id.radioenquiry);
        radiovisit = (RadioButton) view.findViewById(R.id.radiovisit);
        // Both checks run on every change: the checked button gets the main colour and
        // green-bordered background plus its chart and date block, and the other button falls to
        // the plain style through its else branch.
        radiogroup.setOnCheckedChangeListener((group, checkedId) -> {
            // 对立面是否选中,哪一个按键被选中了
            if (checkedId == radioenquiry.getId()) {
                radioenquiry.setTextColor(getResources().getColor(R.color.mainlinecolor));
                radioenquiry.setBackgroundResource(R.drawable.layoutbottombordergreen01);

                WeekSpreadLineChart.setVisibility(View.VISIBLE);
                WeekSpreadLineChart01.setVisibility(View.GONE);

                visitlayoutmage.setVisibility(View.GONE);
                enquriylayoutmage.setVisibility(View.VISIBLE);
                // Draws from the stored arrays; before any report has been parsed both are null,
                // so switching tabs only changes visibility.
                if (inquriykey != null && inquiryvalue != null) {
                    LineData mLineData = ChartUtil.getLineDataForStringX(inquriykey, inquiryvalue, INQUIRY, getResources().getColor(R.color.chartgreencolor), getResources().getColor(R.color.mainlinecolor), getResources().getColor(R.color.mainlinecolor), getResources().getColor(R.color.mainlinecolor));
                    ChartUtil.showLineChart(WeekSpreadLineChart, mLineData, -1, "");
                }

                // Keys are split at '-': a first key a-b and a last key c-d give start month a,
                // start day b, end month c and end day d. Each key needs a '-' so that index 1
                // exists.
                if (inquriykey != null) {
                    String start01 = inquriykey[0].split("-")[0];
                    String start02 = inquriykey[0].split("-")[1];
                    startmonthenquriy.setText(start01);
                    startdayenquriy.setText(start02);

                    String end01 = inquriykey[inquriykey.length - 1].split("-")[0];
                    String end02 = inquriykey[inquriykey.length - 1].split("-")[1];
                    endmonthenquriy.setText(end01);
                    enddayenquriy.setText(end02);
                }

            } else {
                radioenquiry.setTextColor(getResources().getColor(R.color.textblack));
                radioenquiry.setBackgroundResource(R.drawable.layoutbottomborder);
            }

            if (checkedId == radiovisit.getId()) {
                radiovisit.setTextColor(getResources().getColor(R.color.mainlinecolor));
                radiovisit.setBackgroundResource(R.drawable.layoutbottombordergreen01);

                WeekSpreadLineChart.setVisibility(View.GONE);
                WeekSpreadLineChart01.setVisibility(View.VISIBLE);

                visitlayoutmage.setVisibility(View.VISIBLE);
                enquriylayoutmage.setVisibility(View.GONE);
                // Same as the inquiry branch but with traffic arrays, orange colours and
                // WeekSpreadLineChart01.
                if (traffickey != null && trafficvalue != null) {
                    LineData mLineData = ChartUtil.getLineDataForStringX(traffickey, trafficvalue, VISIT, getResources().getColor(R.color.chartorangecolor), getResources().getColor(R.color.textorange), getResources().getColor(R.color.textorange), getResources().getColor(R.color.textorange));
                    ChartUtil.showLineChart(WeekSpreadLineChart01, mLineData, -1, "");
                }

                // Fills the traffic date labels from the first and last traffic keys, split at '-'
                // exactly as for inquiries.
                if (traffickey != null) {
                    String start01 = traffickey[0].split("-")[0];
                    String start02 = traffickey[0].split("-")[1];
                    startmonth.setText(start01);
                    startday.setText(start02);

                    String end01 = traffickey[traffickey.length - 1].split("-")[0];
                    String end02 = traffickey[traffickey.length - 1].split("-")[1];
                    endmonth.setText(end01);
                    endday.setText(end02);
                }

            } else {
                radiovisit.setTextColor(getResources().getColor(R.color.textblack));
                radiovisit.setBackgroundResource(R.drawable.layoutbottomborder);
            }

        });

        return view;

    }

    /**
     * Each section is optional and guarded by has(); a parsed section is stored in fields and its
     * chart drawn right away. All work runs in one try block, so an exception in one section stops
     * every later section while charts already drawn stay.
     */
    private void doJsonObject(JSONObject response) {

        try {

            // The logo loads before the response is inspected, so it appears even when the report
            // itself is unusable.
            String logoUrl = LocalApplication.cache.getAsString("LOGOURL");

            if (!TextUtils.isEmpty(logoUrl)) {

                Glide.with(getActivity()).load(logoUrl).into(networkImageView);

            }

            // Only a response with result 0 and a data member is rendered; any other response
            // leaves the screen as it was.
            if (response.has("result") && response.getInt("result") == 0 && response.has("data")) {

                // 获取data
                String dataString = response.get("data").toString();

                // Nested values are re-parsed from their toString text, which turns whatever get
                // returns into a fresh JSONObject.
                JSONObject data = new JSONObject(dataString);

                if (data.has("week")) {

                    // 获取week
                    String weekString = data.get("week").toString();

                    JSONObject week = new JSONObject(weekString);

                    if (week.has("inquiry")) {

                        // 获取inquiry
                        String inquiryString = week.get("inquiry").toString();
                        JSONObject inquiry = new JSONObject(inquiryString);
                        // Re-serialising gives compact JSON text with no spaces, which the brace
                        // removal, comma split and sort below work on.
                        inquiryString = inquiry.toString();

                        // 去掉字符
                        inquiryString = inquiryString.replace("}", "").replace("{", "");
                        // Splitting on ',' treats each key:value pair as one entry, so keys and
                        // values must contain no ',' or brace.
                        String[] inquiryStringArray = inquiryString.split(",");
                        // Each entry starts with its quoted key, so sorting the strings orders by
                        // key: "b":4 and "a":2 become "a":2,"b":4. The sort is by characters, so
                        // keys of equal width are needed for the order to follow their numbers.
                        Arrays.sort(inquiryStringArray);
                        String inquiryAllString = "";
                        for (String element : inquiryStringArray) {
                            inquiryAllString = inquiryAllString + "," + element;
                        }

                        // substring(1) drops the comma the loop put before the first entry, then
                        // braces are restored, e.g. {"a":2,"b":4}. At least one entry is expected.
                        inquiryAllString = "{" + inquiryAllString.substring(1) + "}";

                        // Values and keys come from the same sorted string, so index i of both
                        // arrays names one entry. Only the arrays are stored here; the inquiry
                        // chart waits for the radio listener.
                        inquiryvalue = analyzeJsonToArray(inquiryAllString, "value");
                        inquriykey = analyzeJsonToArray(inquiryAllString, "key");

                    }

                    if (week.has("traffic")) {

                        // 获取traffic
                        String trafficString = week.get("traffic").toString();
                        JSONObject trafic = new JSONObject(trafficString);
                        trafficString = trafic.toString();

                        trafficString = trafficString.replace("}", "").replace("{", "");
                        String[] trafficStringArray = trafficString.split(",");
                        Arrays.sort(trafficStringArray);
                        String trafficAllString = "";
                        for (String element : trafficStringArray) {
                            trafficAllString = trafficAllString + "," + element;
                        }

                        trafficAllString = "{" + trafficAllString.substring(1) + "}";

                        trafficvalue = analyzeJsonToArray(trafficAllString, "value");
                        traffickey = analyzeJsonToArray(trafficAllString, "key");

                        // Traffic, unlike inquiries, is drawn at once into WeekSpreadLineChart01
                        // with the VISIT title and orange colours.
                        LineData mLineData = ChartUtil.getLineDataForStringX(traffickey, trafficvalue, VISIT, getResources().getColor(R.color.chartorangecolor), getResources().getColor(R.color.textorange), getResources().getColor(R.color.textorange), getResources().getColor(R.color.textorange));
                        ChartUtil.showLineChart(WeekSpreadLineChart01, mLineData, -1, "");

                        // analyzeJsonToArray returns an array for "key", so the check passes here;
                        // it mirrors the guard in the radio listener.
                        if (traffickey != null) {
                            String start01 = traffickey[0].split("-")[0];
                            String start02 = traffickey[0].split("-")[1];
                            startmonth.setText(start01);
                            startday.setText(start02);

                            String end01 = traffickey[traffickey.length - 1].split("-")[0];
                            String end02 = traffickey[traffickey.length - 1].split("-")[1];
                            endmonth.setText(end01);
                            endday.setText(end02);
                        }

                    }

                }

                if (data.has("month")) {

                    // 获取month
                    String monthString = data.get("month").toString();

                    JSONObject month = new JSONObject(monthString);

                    if (month.has("inquiry_month")) {

                        // 获取inquiry_month
                        String inquiryMonthString = month.get("inquiry_month").toString();

                        JSONObject inquiryMonth = new JSONObject(inquiryMonthString);

                        if (inquiryMonth.has("inquiry_num_categories")) {

                            // 获取inquiry_num_categories
                            String inquiryNumCategoriesString = inquiryMonth.get("inquiry_num_categories").toString();

                            // The categories array is copied element by element into Strings,
                            // keeping source order so it pairs with inquirymonthseries by index.
                            JSONArray monthcategoriesarray = new JSONArray(inquiryNumCategoriesString);

                            inquirymonthcategories = new String[monthcategoriesarray.length()];
                            for (int i = 0; i < monthcategoriesarray.length(); i++) {
                                String element = monthcategoriesarray.get(i).toString();
                                inquirymonthcategories[i] = element;
                            }

                        }

                        if (inquiryMonth.has("inquiry_num_series")) {

                            // 获取inquiry_num_series
                            String inquiryNumSeriesString = inquiryMonth.get("inquiry_num_series").toString();

                            JSONArray monthseriesarray = new JSONArray(inquiryNumSeriesString);

                            inquirymonthseries = new String[monthseriesarray.length()];
                            for (int i = 0; i < monthseriesarray.length(); i++) {
                                String element = monthseriesarray.get(i).toString();
                                inquirymonthseries[i] = element;
                            }

                        }

                        // X labels come from inquirymonthcategories and y values from
                        // inquirymonthseries, paired by index, drawn in red tones.
                        LineData mLineData = ChartUtil.getLineDataForStringX(inquirymonthcategories, inquirymonthseries, "每月询盘数量报告", getResources().getColor(R.color.chartorangered), getResources().getColor(R.color.textrad), getResources().getColor(R.color.textrad), getResources().getColor(R.color.textrad));
                        ChartUtil.showLineChart(MonthInquiryNumberSpreadLineChart, mLineData, -1, "");
                        // Offsets the chart view's scroll position by -5 pixels after it has been
                        // drawn.
                        MonthInquiryNumberSpreadLineChart.setScrollX(-5);

                        // With two or more categories the range runs from index 1, not 0, to the
                        // last: [p, q-r, s-t] shows q.r to s.t. With one category or none, both
                        // views show the placeholder text instead.
                        if (inquirymonthcategories.length > 1) {
                            startyearmonth08.setText
                                    (inquirymonthcategories[1].replace("-", "."));
                            endyearmonth08.setText
                                    (inquirymonthcategories[inquirymonthcategories.length - 1].replace("-", "."));
                        } else {
                            startyearmonth08.setText("初期报告");
                            endyearmonth08.setText("初期报告");
                        }

                    }

                    if (month.has("inquiry_area")) {

                        // 获取inquiry_area
                        String inquiryAreaString = month.get("inquiry_area").toString();

                        JSONObject inquiryArea = new JSONObject(inquiryAreaString);

                        if (inquiryArea.has("inquiry_area_series")) {

                            String objectvalue = inquiryArea.get("inquiry_area_series").toString();

                            // A JSON null series turns into the text null and is skipped, leaving
                            // the region pie chart as it was.
                            if (!"null".equals(objectvalue)) {

                                // 获取inquiry_area_series
                                String inquiryAreaSeriesString = inquiryArea.get("inquiry_area_series").toString();
                                JSONArray regionarray = new JSONArray(inquiryAreaSeriesString);
                                String[] inquiryAreaSeriesAllString = new String[regionarray.length()];
                                xname = new String[regionarray.length()];
                                yper = new String[regionarray.length()];
                                for (int i = 0; i < regionarray.length(); i++) {
                                    // getString returns each inner array as JSON text; stripping
                                    // brackets from ["X",30] leaves "X",30, so the split gives
                                    // name X once quotes are removed and value 30. Names must hold
                                    // no ','.
                                    String element = regionarray.getString(i).replace("[", "").replace("]", "");
                                    inquiryAreaSeriesAllString[i] = element;

                                    xname[i] = element.split(",")[0].replace("\"", "").replace("\"", "");
                                    yper[i] = inquiryAreaSeriesAllString[i].split(",")[1];

                                }

                                // Names and values are paired by index into one pie data set and
                                // shown without a description.
                                PieData mPieData = ChartUtil.getPieData(xname, yper);
                                ChartUtil.showPieChart(MonthInquiryRegionSpreadLineChart, mPieData, "");

                            }

                        }

                    }

                    // 本月询盘买家报告
                    if (month.has("buyer_month")) {

                        String buyermonthstring = month.get("buyer_month").toString();
                        JSONObject buyermonth = new JSONObject(buyermonthstring);
                        // Buyer categories and series are copied exactly like the monthly inquiry
                        // ones, keeping source order.
                        if (buyermonth.has("inquiry_buyer_categories")) {

                            // 获取inquiry_buyer_categories
                            String buyecategoriesstring = buyermonth.get("inquiry_buyer_categories").toString();

                            JSONArray buyermonthcategoriesarray = new JSONArray(buyecategoriesstring);

                            buyermonthcategories = new String[buyermonthcategoriesarray.length()];
                            for (int i = 0; i < buyermonthcategoriesarray.length(); i++) {
                                String element = buyermonthcategoriesarray.get(i).toString();
                                buyermonthcategories[i] = element;
                            }

                        }

                        if (buyermonth.has("inquiry_buyer_series")) {

                            // 获取inquiry_buyer_series
                            String buyeseriesstring = buyermonth.get("inquiry_buyer_series").toString();

                            JSONArray buyermonthseriesarray = new JSONArray(buyeseriesstring);

                            buyermonthseries = new String[buyermonthseriesarray.length()];
                            for (int i = 0; i < buyermonthseriesarray.length(); i++) {
                                String element = buyermonthseriesarray.get(i).toString();
                                buyermonthseries[i] = element;
                            }

                        }

                        // Same line-chart shape as the monthly inquiry chart, with orange colours
                        // and its own title, and the same -5 scroll offset.
                        LineData mLineData = ChartUtil.getLineDataForStringX(buyermonthcategories, buyermonthseries, "本月询盘买家报告", getResources().getColor(R.color.chartorangecolor), getResources().getColor(R.color.textorange), getResources().getColor(R.color.textorange), getResources().getColor(R.color.textorange));
                        ChartUtil.showLineChart(MonthInquiryBuyerSpreadLineChart, mLineData, -1, "");
                        MonthInquiryBuyerSpreadLineChart.setScrollX(-5);

                    }

                    // 本月访问人群报告
                    if (month.has("uv_month")) {

                        String uvmonth = month.get("uv_month").toString();

                        JSONObject uvmonthobject = new JSONObject(uvmonth);

                        if (uvmonthobject.has("traffic_categories")) {

                            // 获取traffic_categories
                            String trafficcategoriesString = uvmonthobject.get("traffic_categories").toString();

                            JSONArray trafficcategoriesarray = new JSONArray(trafficcategoriesString);

                            trafficercategories = new String[trafficcategoriesarray.length()];
                            for (int i = 0; i < trafficcategoriesarray.length(); i++) {
                                String element = trafficcategoriesarray.get(i).toString();
                                trafficercategories[i] = element;
                            }

                        }

                        if (uvmonthobject.has("traffic_series")) {

                            // 获取traffic_series
                            String trafficseriesstring = uvmonthobject.get("traffic_series").toString();

                            // traffic_series is expected to hold at least two objects: data of
                            // index 0 fills hometrafficerseries and data of index 1 fills
                            // abroadtrafficerseries.
                            JSONArray uvmonterseriesarray = new JSONArray(trafficseriesstring);

                            // 获取areavalue
                            JSONObject areavalue = new JSONObject(uvmonterseriesarray.get(0).toString());
                            if (areavalue.has("data")) {

                                // 获取data
                                JSONArray datas = new JSONArray(areavalue.get("data").toString());

                                hometrafficerseries = new String[datas.length()];
                                for (int i = 0; i < datas.length(); i++) {
                                    // 将json 字符串转为数组 且去掉字符
                                    String element = datas.get(i).toString();
                                    // Brackets are stripped from each data item, so an item
                                    // written as [n] becomes n.
                                    hometrafficerseries[i] = element.replace("[", "").replace("]", "");
                                }
                            }

                            // 获取areavalue
                            JSONObject area2value = new JSONObject(uvmonterseriesarray.get(1).toString());
                            if (area2value.has("data")) {

                                // 获取data
                                JSONArray area2value01 = new JSONArray(area2value.get("data").toString());

                                abroadtrafficerseries = new String[area2value01.length()];
                                for (int i = 0; i < area2value01.length(); i++) {
                                    // 将json 字符串转为数组 且去掉字符
                                    String element = area2value01.get(i).toString();
                                    abroadtrafficerseries[i] = element.replace("[", "").replace("]", "");
                                }

                            }

                        }

                        // Two bar series share trafficercategories as labels, each with its own
                        // legend text and colour.
                        BarData mBarData = ChartUtil.getBarData
                                (trafficercategories, hometrafficerseries, abroadtrafficerseries, "全部访客", "国外访客", Color.rgb(114, 188, 223), Color.rgb(166, 188, 222));
                        ChartUtil.showBarChart(MonthTrafficSpreadLineChart, mBarData, "");

                    }

                    // 本月询盘分类信息
                    if (month.has("inquiry_cate")) {

                        String uvmonth = month.get("inquiry_cate").toString();

                        JSONObject uvmonthobject = new JSONObject(uvmonth);

                        // Flags record which arrays this report filled; the chart is drawn only
                        // when both were, so a null part never reaches ChartUtil.
                        boolean catecategories = false;
                        boolean cateseries = false;
                        String catecategoriesstring = "";
                        String cateseriesstring = "";

                        if (uvmonthobject.has("inquiry_cate_categories")) {

                            // 获取inquiry_cate_categories
                            catecategoriesstring = uvmonthobject.get("inquiry_cate_categories").toString();

                            // Categories are copied in reverse: [a, b, c] becomes [c, b, a].
                            if (!"null".equals(catecategoriesstring)) {

                                catecategories = true;

                                JSONArray catecategoriesarray = new JSONArray(catecategoriesstring);

                                inquirycatecategoriesstr = new String[catecategoriesarray.length()];

                                for (int i = 0; i < catecategoriesarray.length(); i++) {

                                    String element = catecategoriesarray.get(catecategoriesarray.length() - 1 - i).toString();

                                    inquirycatecategoriesstr[i] = element;

                                }

                            }

                        }

                        // Series are read only when categories succeeded, and reversed the same
                        // way, so index i still pairs a category with its value.
                        if (catecategories) {

                            if (uvmonthobject.has("inquiry_cate_series")) {

                                cateseriesstring = uvmonthobject.get("inquiry_cate_series").toString();

                                if (!"null".equals(cateseriesstring)) {

                                    cateseries = true;

                                    JSONArray cateseriesarray = new JSONArray(cateseriesstring);

                                    inquirycateseriesstr = new String[cateseriesarray.length()];

                                    for (int i = 0; i < cateseriesarray.length(); i++) {

                                        String element = cateseriesarray.get(cateseriesarray.length() - 1 - i).toString();

                                        inquirycateseriesstr[i] = element;

                                    }

                                }

                            }

                        }

                        // On two booleans '&' gives the same result as '&&'; both operands are
                        // plain variables.
                        if (catecategories & cateseries) {

                            // Single-series bar chart: null second series, empty second legend
                            // text and colour 0.
                            BarData mBarData = ChartUtil.getBarData
                                    (inquirycatecategoriesstr, inquirycateseriesstr, null, "每月询盘分类报告", "", Color.rgb(116, 188, 222), 0);
                            ChartUtil.showBarChart(MonthInquiryTypeSpreadLineChart, mBarData, "");

                        }

                    }

                    if (month.has("inquiry_star")) {

                        // 获取inquiry_star
                        String inquiryStarString = month.get("inquiry_star").toString();

                        JSONObject inquiryStar = new JSONObject(inquiryStarString);

                        if (inquiryStar.has("inquiry_star_series")) {

                            String objectvalue = inquiryStar.get("inquiry_star_series").toString();

                            // A JSON null star series hides the whole star layout instead of
                            // drawing an empty pie.
                            if (!"null".equals(objectvalue)) {

                                // 获取inquiry_star_series
                                String inquiryStarSeriesString = inquiryStar.get("inquiry_star_series").toString();
                                JSONArray stararray = new JSONArray(inquiryStarSeriesString);
                                String[] inquiryStarSeriesAllString = new String[stararray.length()];
                                String[] starname = new String[stararray.length()];
                                String[] starper = new String[stararray.length()];
                                for (int i = 0; i < stararray.length(); i++) {
                                    // Parsed like the region series: ["S",40] gives name S and
                                    // value 40, paired by index for the star pie.
                                    String element = stararray.getString(i).replace("[", "").replace("]", "");
                                    inquiryStarSeriesAllString[i] = element;

                                    starname[i] = element.split(",")[0].replace("\"", "").replace("\"", "");
                                    starper[i] = inquiryStarSeriesAllString[i].split(",")[1];

                                }

                                PieData mPieData = ChartUtil.getPieData(starname, starper);
                                ChartUtil.showPieChart(MonthInquiryStarChart, mPieData, "");

                                // Legend changes come after showPieChart, so they apply on top of
                                // whatever ChartUtil set: smaller swatches, black text and
                                // placement below the chart.
                                Legend mLegend = MonthInquiryStarChart.getLegend();
                                mLegend.setFormSize(10f);
                                mLegend.setTextColor(Color.BLACK);
                                mLegend.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);

                            } else {

                                starlayout.setVisibility(View.GONE);

                            }

                        }

                    }

                    // 产品建设
                    if (month.has("product_add")) {

                        // 产品建设
                        String productaddstring = month.get("product_add").toString();

                        JSONObject productaddobject = new JSONObject(productaddstring);

                        if (productaddobject.has("site_content_num_categories")) {

                            // 产品数量形状 站点内容数量 产品数量
                            String productaddcontentnumcategories = productaddobject.get("site_content_num_categories").toString();

                            // Product categories and series are copied in source order, paired by
                            // index for the content-number bar chart.
                            JSONArray productaddcontentnumcategoriesarray = new JSONArray(productaddcontentnumcategories);

                            xsitecontentnumcategories = new String[productaddcontentnumcategoriesarray.length()];

                            for (int i = 0; i < productaddcontentnumcategoriesarray.length(); i++) {

                                String element = productaddcontentnumcategoriesarray.get(i).toString();
                                xsitecontentnumcategories[i] = element;

                            }

                        }

                        if (productaddobject.has("site_content_num_series")) {

                            // 产品数量形状 站点内容数量 产品数量
                            String productaddcontentnumseries = productaddobject.get("site_content_num_series").toString();

                            JSONArray productaddcontentnumseriesarray = new JSONArray(productaddcontentnumseries);

                            ysitecontentnumseries = new String[productaddcontentnumseriesarray.length()];

                            for (int i = 0; i < productaddcontentnumseriesarray.length(); i++) {

                                String element = productaddcontentnumseriesarray.get(i).toString();
                                ysitecontentnumseries[i] = element;

                            }

                        }

                        BarData mBarData = ChartUtil.getBarData
                                (xsitecontentnumcategories, ysitecontentnumseries, null, "有效产品", "", Color.rgb(114, 188, 223), 0);
                        ChartUtil.showBarChart(monthsitecontentnumchart, mBarData, "");

                        // The sentence takes the last category and the last series value:
                        // categories ending in L and series ending in 120 produce a sentence
                        // naming L and 120. Both arrays must be non-empty.
                        String temp_01 = xsitecontentnumcategories[xsitecontentnumcategories.length - 1];
                        String temp_02 = ysitecontentnumseries[ysitecontentnumseries.length - 1];
                        String addtitle = "截至 " + temp_01 + "，贸易通网站上包含" + temp_02 + "个有效产品（包括普通产品和卖点产品）。";

                        sitecontentinstruction.setText(addtitle);

                    }

                    // 产品说明
                    if (month.has("product_remark")) {

                        // 产品说明
                        String productremarkstring = month.get("product_remark").toString();

                        JSONObject productremarkobject = new JSONObject(productremarkstring);

                        if (productremarkobject.has("site_detail_level_categories")) {

                            // 站点详细度 产品说明分类
                            String productaddcontentnumcategories = productremarkobject.get("site_detail_level_categories").toString();

                            JSONArray productaddcontentnumcategoriesarray = new JSONArray(productaddcontentnumcategories);

                            xsitedetaillevelcategories = new String[productaddcontentnumcategoriesarray.length()];

                            for (int i = 0; i < productaddcontentnumcategoriesarray.length(); i++) {

                                String element = productaddcontentnumcategoriesarray.get(i).toString();
                                xsitedetaillevelcategories[i] = element;

                            }

                        }

                        if (productremarkobject.has("site_detail_level_series")) {

                            // 站点详细度 产品说明
                            String productaddcontentnumseries = productremarkobject.get("site_detail_level_series").toString();

                            JSONArray productaddcontentnumseriesarray = new JSONArray(productaddcontentnumseries);

                            ysitedetaillevelseries = new String[productaddcontentnumseriesarray.length()];

                            for (int i = 0; i < productaddcontentnumseriesarray.length(); i++) {

                                String element = productaddcontentnumseriesarray.get(i).toString();
                                ysitedetaillevelseries[i] = element;

                            }

                        }

                        // Single-series bar chart with an empty legend text for the product
                        // description levels.
                        BarData mBarData = ChartUtil.getBarData
                                (xsitedetaillevelcategories, ysitedetaillevelseries, null, "", "", Color.rgb(166, 188, 222), 0);

                        // Left axis maximum fixed at 6, set before the chart is shown.
                        monthproductremarkchart.getAxisLeft().setAxisMaxValue(6);
                        ChartUtil.showBarChart(monthproductremarkchart, mBarData, "");
                        Legend mLegend = monthproductremarkchart.getLegend();
                        // Legend form size 0 makes the swatch of this unlabelled series
                        // zero-sized.
                        mLegend.setFormSize(0f);

                    }

                    // 产品图片
                    if (month.has("product_picture")) {

                        // 产品图片
                        String productremarkstring = month.get("product_picture").toString();

                        JSONObject productremarkobject = new JSONObject(productremarkstring);

                        if (productremarkobject.has("site_photo_num_categories")) {

                            // 站点图片数量 分类
                            String productaddcontentnumcategories = productremarkobject.get("site_photo_num_categories").toString();

                            JSONArray productaddcontentnumcategoriesarray = new JSONArray(productaddcontentnumcategories);

                            xsitephotonumcategories = new String[productaddcontentnumcategoriesarray.length()];

                            for (int i = 0; i < productaddcontentnumcategoriesarray.length(); i++) {

                                String element = productaddcontentnumcategoriesarray.get(i).toString();
                                xsitephotonumcategories[i] = element;

                            }

                        }

                        if (productremarkobject.has("site_photo_num_series")) {

                            // 站点图片数量 图片数量
                            String productaddcontentnumseries = productremarkobject.get("site_photo_num_series").toString();

                            JSONArray productaddcontentnumseriesarray = new JSONArray(productaddcontentnumseries);

                            ysitephotonumseries = new String[productaddcontentnumseriesarray.length()];

                            for (int i = 0; i < productaddcontentnumseriesarray.length(); i++) {

                                String element = productaddcontentnumseriesarray.get(i).toString();
                                ysitephotonumseries[i] = element;

                            }

                        }

                        // Photo-count chart built the same way as the description chart, without
                        // the axis limit.
                        BarData mBarData = ChartUtil.getBarData
                                (xsitephotonumcategories, ysitephotonumseries, null, "", "", Color.rgb(114, 188, 223), 0);
                        ChartUtil.showBarChart(monthproductpicturechart, mBarData, "");
                        Legend mLegend = monthproductpicturechart.getLegend();
                        mLegend.setFormSize(0f);

                    }

                    // 产品更新
                    if (month.has("product_update")) {

                        // 产品更新
                        String productaddstring = month.get("product_update").toString();

                        JSONObject productaddobject = new JSONObject(productaddstring);

                        if (productaddobject.has("site_content_update_categories")) {

                            // 站点内容更新 分类
                            String productaddcontentnumcategories = productaddobject.get("site_content_update_categories").toString();

                            JSONArray productaddcontentnumcategoriesarray = new JSONArray(productaddcontentnumcategories);

                            xsitecontentupdatecategories = new String[productaddcontentnumcategoriesarray.length()];

                            for (int i = 0; i < productaddcontentnumcategoriesarray.length(); i++) {

                                String element = productaddcontentnumcategoriesarray.get(i).toString();
                                xsitecontentupdatecategories[i] = element;

                            }

                        }

                        if (productaddobject.has("site_content_update_series")) {

                            // 站点内容更新 产品数量
                            String productaddcontentnumseries = productaddobject.get("site_content_update_series").toString();

                            JSONArray productaddcontentnumseriesarray = new JSONArray(productaddcontentnumseries);

                            ysitecontentupdateseries = new String[productaddcontentnumseriesarray.length()];

                            for (int i = 0; i < productaddcontentnumseriesarray.length(); i++) {

                                String element = productaddcontentnumseriesarray.get(i).toString();
                                ysitecontentupdateseries[i] = element;

                            }

                        }

                        // Update chart, single series with its legend swatch shrunk to zero like
                        // the two charts above.
                        BarData mBarData = ChartUtil.getBarData
                                (xsitecontentupdatecategories, ysitecontentupdateseries, null, "", "", Color.rgb(166, 188, 222), 0);
                        ChartUtil.showBarChart(monthproductupdatechart, mBarData, "");
                        Legend mLegend = monthproductupdatechart.getLegend();
                        mLegend.setFormSize(0f);

                        String temp_01 = "";
                        String temp_02 = "";
                        String temp_03 = "";

                        // The sentence depends on the category count: more than two gives a range
                        // from index 1 to the last; exactly two uses index 1 alone with '-' turned
                        // into the year character and the month character appended, so a-b reads
                        // a年b月; otherwise index 0 is used.
                        if (xsitecontentupdatecategories.length > 2) {
                            temp_01 = xsitecontentupdatecategories[1];
                            temp_02 = xsitecontentupdatecategories[xsitecontentupdatecategories.length - 1];
                            temp_03 = "在 " + temp_01 + " 至 " + temp_02 + " 之间更新或新增的产品数量。";
                            productupdateinstruction.setText(temp_03);
                        } else if (xsitecontentupdatecategories.length == 2) {
                            temp_01 = xsitecontentupdatecategories[1];
                            temp_01 = temp_01.replace("-", "年");
                            temp_03 = "在" + temp_01 + "月期间更新或新增的产品数量。";
                            productupdateinstruction.setText(temp_03);
                        } else {
                            // Reached with one category or none; index 0 needs at least one.
                            temp_01 = xsitecontentupdatecategories[0];
                            temp_03 = "在" + temp_01 + "期间更新或新增的产品数量。";
                            productupdateinstruction.setText(temp_03);
                        }

                    }

                }

            }
        } catch (Exception e) {
            // Failures are only printed: the user gets no message, and sections handled before the
            // failure stay drawn.
            e.printStackTrace();
        }

    }

    /**
     * Turns flat JSON object text into keys or values by splitting text, without parsing. Braces
     * and all double quotes are removed, entries split at ',' and each entry at ':'; {"a":2,"b":4}
     * becomes a:2,b:4, so "key" yields [a, b] and "value" yields [2, 4]. Any other key argument
     * returns null. Entries must contain no ',', and a value ends at any second ':'.
     */
    private String[] analyzeJsonToArray(String sourceString, String key) {

        String[] result = null;
        // 去掉字符
        sourceString = sourceString.replace("}", "").replace("{", "").replace("\"", "");
        String[] sourceStringArray = sourceString.split(",");

        switch (key) {
            case "key":
                result = new String[sourceStringArray.length];
                for (int i = 0; i < sourceStringArray.length; i++) {
                    result[i] = sourceStringArray[i].split(":")[0];
                }
                break;
            case "value":
                result = new String[sourceStringArray.length];
                for (int i = 0; i < sourceStringArray.length; i++) {
                    result[i] = sourceStringArray[i].split(":")[1];
                }
                break;
        }
        return result;
    }

    /**
     * Cancelling by tag keeps Volley from delivering the Report callbacks once the fragment is
     * stopped, so they do not touch its views or resources afterwards.
     */
    @Override
    public void onStop() {
        super.onStop();
        requestQueue.cancelAll("Report");
        System.gc();
    }

    /**
     * The same cancel as in onStop; onPause runs first, so a request still in flight when the
     * screen is left is dropped at the earliest point.
     */
    @Override
    public void onPause() {
        super.onPause();
        requestQueue.cancelAll("Report");
        System.gc();
    }

    /**
     * Stops the queue made in onCreateView; a new queue is built when the view is created again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        requestQueue.stop();
    }

    /**
     * Only defers to the superclass: hiding or showing the fragment neither cancels nor reloads
     * the report.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

}
