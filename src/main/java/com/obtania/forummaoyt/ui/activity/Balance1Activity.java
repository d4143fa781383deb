/*
 * Shows a signed-in user's gold (金币) and points (积分) history one month at a time, with two tabs, a
 * month picker, and pull-to-refresh paging. Tab clicks, the picker's confirm button and both pull
 * gestures call getGoldList or getIntegralList. Each builds a query from uid, page, pageSize and a
 * "year-month" string, sends it on the shared Volley queue, appends the parsed rows to goldList or
 * integralList, and points the single MyAdapter at that list. flag picks which list and fetcher
 * apply; page, selectYear and selectMonth hold paging and the month filter; begDateGold and
 * begDateIntegral, set by responses, bound the picker's month range.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.UtilString;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账户余额
 */
public class Balance1Activity extends ParentActivity {
    /**
     * Tapping this layout opens the month picker dialog, but only after a gold or points response
     * has set a starting month.
     */
    private LinearLayout time;
    private ImageView back;
    /**
     * text1 and text2 are the gold and points tabs; textMonth shows "本月" or the chosen month as
     * year年month月.
     */
    private TextView text1, text2, textMonth;
    /**
     * Underline bars under the two tabs, set to titlegreen for the active tab and gray for the
     * other.
     */
    private View line1, line2;
    private LinearLayout empty_layout;
    private PullToRefreshListView pullToRefresh;
    private Dialog pd;//弹出对话框

    /**
     * Read once in onCreate and sent as the uid query parameter on every request.
     */
    private String uid;
    private MyAdapter myadapter;
    private ArrayList<MyItem> goldList;//存储金币明细数据
    private ArrayList<MyItem> integralList;//存储积分明细数据
    private String refreshTime;//存储刷新时间
    /**
     * Zero in selectYear or selectMonth means no month was picked, so fetches use the current
     * month; pageSize stays 10 for every request.
     */
    private int selectYear, selectMonth, page, pageSize;//select:筛选的年份、月份   page:第n页数据   pagesize：一页多少条数据
    private String flag;//判断当前要展示的是积分明细还是金币明细
    private Date begDateGold;//存储金币开始的年月
    /**
     * Set to the current time each time the picker opens and used as the end of the month range;
     * despite its name it also bounds the points range.
     */
    private Date endDateGold;
    private Date begDateIntegral;
    private Date dateSelect;//存储选择的时间

    /**
     * The cached "USER" object is cast straight to User and dereferenced, so it must already exist
     * or this throws. The three init calls must run in order: initListener sets flag and the tab
     * click handlers, and initData may call text2.performClick() and creates the loading dialog
     * and adapter that every fetch uses.
     */
    @Override
    protected void onCreate(Bundle savedInstanceStatus) {
        super.onCreate(savedInstanceStatus);
        setContentView(R.layout.activity_balance1);
        selectYear = 0;
        selectMonth = 0;
        page = 1;
        pageSize = 10;
        uid = ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        goldList = new ArrayList<>();
        integralList = new ArrayList<>();
        initView();
        initListener();
        initData();
    }

    /**
     * Binds the views and sets up the pull list: pulling down reloads page 1 of the active tab,
     * and pulling up loads the next page for the same month.
     */
    private void initView() {
        back = (ImageView) findViewById(R.id.back);
        text1 = (TextView) findViewById(R.id.text1);
        text2 = (TextView) findViewById(R.id.text2);
        line1 = findViewById(R.id.line1);
        line2 = findViewById(R.id.line2);
        time = (LinearLayout) findViewById(R.id.time);
        textMonth = (TextView) findViewById(R.id.text);
        empty_layout = (LinearLayout) findViewById(R.id.empty_layout);
        //下拉的ListView控件
        pullToRefresh = (PullToRefreshListView) findViewById(R.id.pullToRefresh);
        // BOTH enables the header (pull down) and the footer (pull up), which map to the two
        // callbacks below.
        pullToRefresh.setMode(PullToRefreshBase.Mode.BOTH);
        // The proxy for start and end sets these labels on header and footer; the next proxy, for
        // the end only, then overrides the footer's pull label.
        ILoadingLayout loadingLayout = pullToRefresh.getLoadingLayoutProxy(true, true);
        loadingLayout.setPullLabel("下拉刷新信息...");
        loadingLayout.setRefreshingLabel("正在载入中...");
        loadingLayout.setReleaseLabel("放开刷新信息...");
        ILoadingLayout loadingLayout2 = pullToRefresh.getLoadingLayoutProxy(false, true);
        loadingLayout2.setPullLabel("上拉加载信息...");
        loadingLayout2.setRefreshingLabel("正在载入中...");
        loadingLayout2.setReleaseLabel("放开刷新信息...");
        //设置刷新监听
        pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            // Created once with the listener, so "current month" here is the month when the screen
            // was built, not when the pull happens.
            Calendar calendar = Calendar.getInstance();

            // The label shows the previous refresh time before refreshTime is overwritten; the
            // first pull shows "初次刷新", and a later one shows, for example, "最后更新时间:9点5分30秒".
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                int minute = Calendar.getInstance().get(Calendar.MINUTE);
                int second = Calendar.getInstance().get(Calendar.SECOND);
                if (refreshTime == null) {
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("初次刷新");
                } else {
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("最后更新时间:" + refreshTime);
                }
                refreshTime = hour + "点" + minute + "分" + second + "秒";
                // Restarting at page 1 and clearing the list makes the response replace the rows
                // rather than append to them.
                page = 1;
                if (flag.equals("gold")) {
                    goldList.clear();
                    myadapter.notifyDataSetChanged();
                    if (selectYear != 0 && selectMonth != 0) {
                        getGoldList(page, selectYear, selectMonth);
                    } else {
                        // Calendar.MONTH is zero-based, so +1 gives the 1–12 month the server's
                        // date parameter expects, for example March gives "2016-3".
                        getGoldList(page, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
                    }
                }
                if (flag.equals("integral")) {
                    integralList.clear();
                    myadapter.notifyDataSetChanged();
                    if (selectYear != 0 && selectMonth != 0) {
                        getIntegralList(page, selectYear, selectMonth);
                    } else {
                        getIntegralList(page, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
                    }
                }
            }

            // page is incremented before the call, so the field already holds the requested page;
            // the error callback uses this to roll it back.
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 加载更多时沿用已筛选的月份
                boolean selected = selectYear != 0 && selectMonth != 0;
                int year = selected ? selectYear : calendar.get(Calendar.YEAR);
                int month = selected ? selectMonth : calendar.get(Calendar.MONTH) + 1;
                if (flag.equals("gold")) {
                    getGoldList(++page, year, month);
                }
                if (flag.equals("integral")) {
                    getIntegralList(++page, year, month);
                }
            }
        });
    }

    /**
     * flag starts as "gold" so that the first pulls and initData's default fetch target the gold
     * list.
     */
    private void initListener() {
        flag = "gold";
        //返回的方法
        back.setOnClickListener(v -> Balance1Activity.this.finish());
        //“金币”那里的监听
        text1.setOnClickListener(v -> {
            text1.setTextColor(getResources().getColor(R.color.titlegreen));
            text2.setTextColor(getResources().getColor(R.color.black));
            line1.setBackgroundResource(R.color.titlegreen);
            line2.setBackgroundResource(R.color.gray);
            textMonth.setText("本月");
            flag = "gold";
            Calendar calendar = Calendar.getInstance();
            page = 1;
            selectYear = 0;
            selectMonth = 0;
            goldList.clear();
            getGoldList(page, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
        });
        //“积分”那里的监听
        text2.setOnClickListener(v -> {
            // Unlike the gold tab, this handler does not restyle the tabs; getIntegralList does
            // that only when the server answers with code 0.
            flag = "integral";
            textMonth.setText("本月");
            Calendar calendar = Calendar.getInstance();
            page = 1;
            selectYear = 0;
            selectMonth = 0;
            integralList.clear();
            getIntegralList(page, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
        });
        // Builds the list of months from the known starting month up to now, newest first, and
        // shows it in a dialog.
        time.setOnClickListener(v -> {
            Calendar end = Calendar.getInstance();
            if (begDateGold != null || begDateIntegral != null) {
                endDateGold = end.getTime();
                // 金币起始时间可能尚未加载，此时使用积分起始时间
                Date begin = begDateGold != null ? begDateGold : begDateIntegral;
                // For example, begin in Jan 2016 and now in mid-March 2016 gives Jan, Feb, Mar and
                // Apr; dropping the last entry leaves Jan–Mar, and reversing puts March first.
                ArrayList<Date> dateList = findDates(begin, endDateGold);
                dateList.remove(dateList.size() - 1);
                Collections.reverse(dateList);
                //创建对话框
                final AlertDialog dialog = new AlertDialog.Builder(Balance1Activity.this).create();
                dialog.setCancelable(true);
                dialog.show();
                Window window = dialog.getWindow();
                // setContentView on the window must follow show(), since the dialog's window
                // content is replaced only after it is shown.
                window.setContentView(R.layout.dialoglayout);
                ListView listView = (ListView) window.findViewById(R.id.listview);
                listView.setAdapter(new MyAdapter2(dateList, Balance1Activity.this));
                // Tapping a row stores the choice at once; confirm then reads it. Date.getYear()
                // counts from 1900 and getMonth() from 0, hence the +1900 and +1.
                listView.setOnItemClickListener((parent, view, position, id) -> {
                    dateSelect = dateList.get(position);
                    selectYear = dateSelect.getYear() + 1900;
                    selectMonth = dateSelect.getMonth() + 1;
                });
                TextView quit = (TextView) window.findViewById(R.id.quit);
                quit.setOnClickListener(v1 -> dialog.dismiss());
                TextView check = (TextView) window.findViewById(R.id.check);
                check.setOnClickListener(v12 -> {
                    // Guards against confirming before any row was tapped in this picker session,
                    // or after a tab switch reset selectYear and selectMonth to 0.
                    if (dateSelect == null || selectYear == 0 || selectMonth == 0) {
                        Toast.makeText(v12.getContext(), "操作失败，请稍后再试", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Resetting page and clearing the active list makes the chosen month replace
                    // the rows shown so far.
                    page = 1;
                    if ("gold".equals(flag)) {
                        goldList.clear();
                        getGoldList(page, selectYear, selectMonth);
                    } else if ("integral".equals(flag)) {
                        integralList.clear();
                        getIntegralList(page, selectYear, selectMonth);
                    }
                    //判断选取的时间是否为当前的时间
                    if (new Date().getYear() == dateSelect.getYear() && new Date().getMonth() == dateSelect.getMonth()) {
                        textMonth.setText("本月");
                    } else {
                        textMonth.setText((dateSelect.getYear() + 1900) + "年" + (dateSelect.getMonth() + 1) + "月");
                    }
                    dialog.dismiss();
                });
            }
        });
    }

    /**
     * Returns dBegin followed by dates one month apart until the first one not before dEnd, so the
     * final entry is on or after dEnd. If dEnd is not after dBegin, only dBegin is returned.
     */
    public static ArrayList<Date> findDates(Date dBegin, Date dEnd) {
        ArrayList<Date> list = new ArrayList<>();
        list.add(dBegin);
        Calendar calBegin = Calendar.getInstance();
        // 使用给定的 Date 设置此 Calendar 的时间
        calBegin.setTime(dBegin);
        Calendar calEnd = Calendar.getInstance();
        // 使用给定的 Date 设置此 Calendar 的时间
        calEnd.setTime(dEnd);
        // 测试此日期是否在指定日期之后
        while (calEnd.after(calBegin)) {
            // 根据日历的规则，为给定的日历字段添加或减去指定的时间量
            calBegin.add(Calendar.MONTH, 1);
            // Each call to getTime() creates a new Date, so the entries do not share the
            // calendar's changing state.
            list.add(calBegin.getTime());
        }
        return list;
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The loading dialog must exist before the first fetch below, since both fetchers call
        // pd.show() right away.
        pd = ParentActivity.createLoadingDialog(Balance1Activity.this, "");
        pd.setCanceledOnTouchOutside(true);
        // One adapter serves both tabs; the fetchers swap its backing list with setData.
        myadapter = new MyAdapter(goldList, getLayoutInflater());
        pullToRefresh.setAdapter(myadapter);
        Calendar calendar = Calendar.getInstance();
        // The "tag" extra "integral" opens on the points tab by running the same click handler a
        // user tap would.
        String tag = getIntent().getStringExtra("tag");
        if ("integral".equals(tag)) {
            text2.performClick();
        } else {
            getGoldList(page, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
        }
    }

    /**
     * 获取金币明细
     */
    public void getGoldList(int page, int year, int month) {
        // Shows the loading dialog; both the success and error callbacks dismiss it.
        pd.show();
        // The month is not zero-padded, so May 2016 is sent as "2016-5".
        String date = year + "-" + month;
        String url = UtilString.GET_USER_GOLD_BALANCE_UC + "?uid=" + uid + "&page=" + page + "&pagesize=" + pageSize + "&date=" + date;
        MyStringObjectRequest request = new MyStringObjectRequest(Request.Method.GET, url, response -> {
            pd.dismiss();
            try {
                JSONObject jsonObject = new JSONObject(response);
                // A response without "code", or with code 0 but no "data" field, changes nothing
                // except ending the refresh animation.
                if (jsonObject.has("code")) {
                    int code = jsonObject.optInt("code");
                    if (code == 0) {
                        if (jsonObject.has("data")) {
                            // The gold range always starts in January 2008 whatever the server
                            // returns; only year and month are set, so the day and time come from
                            // the moment of the response.
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(Calendar.YEAR, 2008);
                            calendar.set(Calendar.MONTH, 0);
                            begDateGold = calendar.getTime();
                            JSONArray data = jsonObject.optJSONArray("data");
                            // An empty first page hides the list and shows the empty view; an
                            // empty later page only shows a toast, and page is not rolled back.
                            if (data == null || data.length() == 0) {
                                if (page == 1) {
                                    pullToRefresh.setVisibility(View.GONE);
                                    empty_layout.setVisibility(View.VISIBLE);
                                } else {
                                    Toast.makeText(Balance1Activity.this, "没有更多金币数据了", Toast.LENGTH_SHORT).show();
                                }
                                pullToRefresh.onRefreshComplete();
                                return;
                            }
                            // Fields are set only if present, so a row without "reason",
                            // "create_time" or "score_change" keeps null there.
                            for (int i = 0; i < data.length(); i++) {
                                MyItem item = new MyItem();
                                JSONObject indexObj = data.getJSONObject(i);
                                if (indexObj.has("reason")) {
                                    item.setMessage(indexObj.optString("reason"));
                                }
                                if (indexObj.has("create_time")) {
                                    item.setTime(indexObj.optString("create_time"));
                                }
                                if (indexObj.has("score_change")) {
                                    item.setPoint(indexObj.optString("score_change"));
                                }
                                goldList.add(item);
                            }
                            pullToRefresh.setVisibility(View.VISIBLE);
                            empty_layout.setVisibility(View.GONE);
                            // Rebinding the adapter here makes it show gold rows again if the
                            // points list was bound before.
                            myadapter.setData(goldList);
                            myadapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Balance1Activity.this, jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
                    }
                }
                pullToRefresh.onRefreshComplete();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            // The page parameter shadows the field. Roll back only if the field still holds the
            // failed page: pull-up sets page 3, it fails, page returns to 2, and the next pull-up
            // asks for 3 again. A reload that has reset page to 1 in the meantime is left alone.
            pd.dismiss();
            pullToRefresh.onRefreshComplete();
            if (page > 1 && Balance1Activity.this.page == page) {
                Balance1Activity.this.page = page - 1;
            }
            Toast.makeText(Balance1Activity.this, "网络有点问题~", Toast.LENGTH_SHORT).show();
        });
        // Volley caching is off, so every pull goes to the server rather than reusing a stored
        // response.
        request.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    /**
     * 获取积分明细
     */
    public void getIntegralList(int page, int year, int month) {
        // Same flow as getGoldList, except that the points tab is restyled and flag is set only on
        // code 0, and the range start comes from the response.
        pd.show();
        String date = year + "-" + month;
        String url = UtilString.GET_USER_INTEGRAL_BALANCE_UC + "?uid=" + uid + "&page=" + page + "&pagesize=" + pageSize + "&date=" + date;
        MyStringObjectRequest request = new MyStringObjectRequest(url, response -> {
            pd.dismiss();
            try {
                JSONObject jsonObject = new JSONObject(response);
                // getInt throws JSONException when "code" is missing, so such a response is only
                // logged and the refresh animation is not ended.
                int code = jsonObject.getInt("code");
                if (code == 0) {
                    JSONArray data = jsonObject.optJSONArray("data");
                    text2.setTextColor(getResources().getColor(R.color.titlegreen));
                    text1.setTextColor(getResources().getColor(R.color.black));
                    line2.setBackgroundResource(R.color.titlegreen);
                    line1.setBackgroundResource(R.color.gray);
                    flag = "integral";
                    // When "firstyear" or "firstmonth" is absent, January 2016 is used; firstMonth
                    // is 1–12, so it is shifted to Calendar's zero-based month.
                    int firstYear = jsonObject.has("firstyear") ? Integer.parseInt(jsonObject.optString("firstyear")) : 2016;
                    int firstMonth = jsonObject.has("firstmonth") ? Integer.parseInt(jsonObject.optString("firstmonth")) : 1;
                    Calendar first = Calendar.getInstance();
                    first.set(Calendar.YEAR, firstYear);
                    first.set(Calendar.MONTH, firstMonth - 1);
                    begDateIntegral = first.getTime();
                    // An empty first page shows the empty view; an empty later page only shows a
                    // toast.
                    if (data == null || data.length() == 0) {
                        if (page == 1) {
                            pullToRefresh.setVisibility(View.GONE);
                            empty_layout.setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(Balance1Activity.this, "没有更多积分数据了", Toast.LENGTH_SHORT).show();
                        }
                        pullToRefresh.onRefreshComplete();
                        return;
                    }
                    // optString returns "" for an absent key, so these rows never hold null,
                    // unlike gold rows.
                    for (int i = 0; i < data.length(); i++) {
                        MyItem item = new MyItem();
                        JSONObject indexObj = data.getJSONObject(i);
                        item.setMessage(indexObj.optString("message"));
                        item.setPoint(indexObj.optString("points"));
                        item.setTime(indexObj.optString("addtime"));
                        integralList.add(item);
                    }
                    pullToRefresh.setVisibility(View.VISIBLE);
                    empty_layout.setVisibility(View.GONE);
                    myadapter.setData(integralList);
                    myadapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Balance1Activity.this, jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
                }
                pullToRefresh.onRefreshComplete();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            pd.dismiss();
            pullToRefresh.onRefreshComplete();
            // Same rollback as the gold error callback: the page field is restored only if it
            // still holds the failed page.
            if (page > 1 && Balance1Activity.this.page == page) {
                Balance1Activity.this.page = page - 1;
            }
            Toast.makeText(Balance1Activity.this, "网络有点问题", Toast.LENGTH_SHORT).show();
        });
        request.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(request);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * ListView适配器
     */
    class MyAdapter extends BaseAdapter {
        /**
         * list is the live goldList or integralList, not a copy, so the fetchers' clear and add
         * calls change what getCount reports.
         */
        LayoutInflater inflater;
        ArrayList<MyItem> list;

        public MyAdapter(ArrayList<MyItem> data, LayoutInflater inflater) {
            list = data;
            this.inflater = inflater;
        }

        /**
         * 传递数据
         */
        public void setData(ArrayList<MyItem> data) {
            // Callers must call notifyDataSetChanged afterwards; setData alone does not refresh
            // the ListView.
            this.list = data;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so nothing may rely on item ids to tell rows apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse the ViewHolder stored in the view's tag, so each row layout is
            // inflated and its views looked up only once.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.billitem, null);
                holder.message = (TextView) convertView.findViewById(R.id.message);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                holder.point = (TextView) convertView.findViewById(R.id.point);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A missing message or the text "null" is shown as blank; any other message is rendered as HTML.
            if (list.get(position).getMessage() == null || list.get(position).getMessage().equals("null")) {
                holder.message.setText("");
            } else {
                holder.message.setText(Html.fromHtml(list.get(position).getMessage()));
            }
            holder.time.setText(list.get(position).getTime());
            holder.point.setText(list.get(position).getPoint());
            return convertView;
        }

        class ViewHolder {
            TextView message, time;
            TextView point;
        }
    }

    /**
     * Baseadapter中子项需要存放对应的数据
     */
    static class MyItem {
        /**
         * Each field stays null until its setter runs; the gold parser skips setters for absent
         * keys.
         */
        String message;
        String time;
        String point;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getPoint() {
            return point;
        }

        public void setPoint(String point) {
            this.point = point;
        }
    }

    /**
     * Rows of the month picker: each Date is shown as year年MM月, with the month zero-padded.
     */
    class MyAdapter2 extends BaseAdapter {
        Context context;
        ArrayList<Date> list;
        TextView textView;

        public MyAdapter2(ArrayList<Date> list, Context context) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyHolder holder = null;
            if (convertView == null) {
                holder = new MyHolder();
                convertView = View.inflate(context, R.layout.alertdialogitem, null);
                holder.textView = (TextView) convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            } else {
                holder = (MyHolder) convertView.getTag();
            }
            // The Date methods count years from 1900 and months from 0, so a date in March 2016
            // gives y = 2016 and m = 3.
            Date date = list.get(position);
            int y = date.getYear() + 1900;
            int m = date.getMonth() + 1;
            String m_str;
            // Months below 10 get a leading zero, so 3 becomes "03月" and 11 stays "11月".
            if (m < 10) {
                m_str = "0" + m + "月";
            } else {
                m_str = m + "月";
            }
            String date_str = y + "年" + m_str;
            holder.textView.setText(date_str);
            return convertView;
        }

        class MyHolder {
            TextView textView;
        }
    }
}
