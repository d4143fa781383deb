/*
 * Shows the user's history list of XunpanModel entries in a pull-to-refresh list that the server
 * pages. The first page loads on create and on every pull-down and replaces listData. Each pull-up
 * requests the next page and appends it, until the page counter reaches max_page. Both request
 * paths send the cached UC_COOKIE, share one tag so onDestroy can cancel them together, show a
 * loading dialog while pending, and end in refreshData, which switches between the list and the
 * empty view.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.model.XunpanModel;
import com.obtania.forummaoyt.ui.adapter.XunpanAdapter;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;
import com.obtania.forummaoyt.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryXunPanActivity extends ParentActivity {
    private LinearLayout backLayout, noMessageLayout;
    private RequestQueue requestQueue;
    private XunpanAdapter xunpanAdapter;
    private PullToRefreshListView pullToRefresh;
    /**
     * maxPage stays 0 until the first reply sets it, so a pull-up before then is treated as having
     * no more pages.
     */
    private int maxPage, unread;
    /**
     * Text for the time of the previous pull-down; null before the first one.
     */
    private String time = null;
    /**
     * Changed in place and never reassigned, because the adapter is built on this list once in
     * initViews.
     */
    private List<XunpanModel> listData = new ArrayList<>();
    private int page = 1;
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_xunpan);

        findViews();
        initViews();
        getXunPanList();
    }

    private void findViews() {
        backLayout = findViewById(R.id.back_layout);
        noMessageLayout = findViewById(R.id.nomessage_layout);
        pullToRefresh = findViewById(R.id.pullToRefresh);
    }

    private void initViews() {
        // The dialog must exist before getXunPanList runs in onCreate, because that call shows it.
        dialog = Util.creatloaddialog(this, "");
        backLayout.setOnClickListener(view -> finish());
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        xunpanAdapter = new XunpanAdapter(HistoryXunPanActivity.this, listData);
        pullToRefresh.setMode(PullToRefreshBase.Mode.BOTH);

        initPullToRefresh();
        pullToRefresh.setAdapter(xunpanAdapter);
        pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                int minute = Calendar.getInstance().get(Calendar.MINUTE);
                int second = Calendar.getInstance().get(Calendar.SECOND);
                // The label shows the previous pull-down's time, and only afterwards is the
                // current time stored for next time; at 9:05:07 the stored text becomes 9点5分7秒,
                // with no zero padding.
                if (time == null) {
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("初次刷新");
                } else {
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("最后更新时间:" + time);
                }
                time = hour + "点" + minute + "分" + second + "秒";
                getXunPanList();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // With page 2 and maxPage 5, the next call asks for page 3; once page reaches
                // maxPage, no request is sent.
                if (page >= maxPage) {
                    Toast.makeText(HistoryXunPanActivity.this, "没有更多询盘了", Toast.LENGTH_SHORT).show();
                    pullToRefresh.post(() -> pullToRefresh.onRefreshComplete());
                    return;
                }
                // The field is incremented before the request is sent, so a failure must undo it,
                // which the error callback in getMoreXunpanList does.
                getMoreXunpanList(++page, true);
            }
        });
    }

    private void getXunPanList() {
        // Always asks for page 1, so a pull-down drops the loaded pages and starts over.
        String url = StringUtil.GET_XUNPAN_LIST + "&page=1&type=all&history=1";
        dialog.show();
        MyJsonObjectRequest request = new MyJsonObjectRequest(url, null, response -> {
            dialog.dismiss();
            try {
                if (response.has("unread")) {
                    unread = response.getInt("unread");
                }

                if (response.has("page")) {
                    // Resets the page counter from the server, bringing it back in line after
                    // earlier load-more calls.
                    page = response.getInt("page");
                }

                if (response.has("max_page")) {
                    maxPage = response.getInt("max_page");
                }

                // listData is cleared only when the reply carries a list, so a reply without one
                // keeps the old entries.
                if (response.has("list")) {
                    listData.clear();
                    JSONArray jsonArray = new JSONArray(response.get("list").toString());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        XunpanModel xunpanModel = JsonUtil.convertJsonToObj(object, XunpanModel.class);
                        listData.add(xunpanModel);
                    }
                }
                refreshData();
            } catch (JSONException e) {
                e.getMessage();
            }
        }, error -> {
            dialog.dismiss();
            pullToRefresh.onRefreshComplete();
            Toast.makeText(HistoryXunPanActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
        });
        request.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
        request.setTag("getXunPanList");
        requestQueue.add(request);
    }

    /**
     * The page parameter shadows the field, which is why the field is written through
     * HistoryXunPanActivity.this; with loadmore false, a reply would only update the counters.
     */
    private void getMoreXunpanList(int page, boolean loadmore) {
        String url = StringUtil.GET_XUNPAN_LIST + "&page=" + page + "&type=all&history=1";
        dialog.show();
        MyJsonObjectRequest request = new MyJsonObjectRequest(url, null, response -> {
            dialog.dismiss();
            try {
                if (response.has("unread")) {
                    unread = response.getInt("unread");
                }

                if (response.has("page")) {
                    // max_page is not read here, so the limit stays at the value from the last
                    // first-page load.
                    HistoryXunPanActivity.this.page = response.getInt("page");
                }

                if (loadmore && response.has("list")) {
                    JSONArray jsonArray = new JSONArray(response.get("list").toString());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        XunpanModel xunpanModel = JsonUtil.convertJsonToObj(object, XunpanModel.class);
                        listData.add(xunpanModel);
                    }
                }
                refreshData();
            } catch (JSONException e) {
                e.getMessage();
            }
        }, error -> {
            // Undoes the increment made in onPullUpToRefresh: a failed request for page 3 sets the
            // field back to 2.
            HistoryXunPanActivity.this.page = page - 1;
            dialog.dismiss();
            Toast.makeText(HistoryXunPanActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
            pullToRefresh.onRefreshComplete();
        });
        request.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
        request.setTag("getXunPanList");
        requestQueue.add(request);
    }

    private void refreshData() {
        // An empty list hides the list view and shows the no-message layout instead.
        if (listData.size() == 0) {
            noMessageLayout.setVisibility(View.VISIBLE);
            pullToRefresh.setVisibility(View.GONE);
        } else {
            noMessageLayout.setVisibility(View.GONE);
            pullToRefresh.setVisibility(View.VISIBLE);
        }

        // Ends any running pull animation; the initial load in onCreate, with none running, also
        // comes through here.
        pullToRefresh.onRefreshComplete();

        xunpanAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // Cancels both first-page and load-more requests, which share this tag, before
        // super.onDestroy runs.
        requestQueue.cancelAll("getXunPanList");
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    private void initPullToRefresh() {
        // The first proxy covers both the header and the footer; the second call then overwrites
        // only the footer labels, so these two blocks must stay in this order.
        ILoadingLayout startLabels = pullToRefresh.getLoadingLayoutProxy(true, true);
        startLabels.setPullLabel("下拉刷新信息...");
        startLabels.setRefreshingLabel("正在载入中...");
        startLabels.setReleaseLabel("放开刷新信息...");

        ILoadingLayout endLabels = pullToRefresh.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉加载信息...");
        endLabels.setRefreshingLabel("正在载入中...");
        endLabels.setReleaseLabel("放开刷新信息...");
    }
}
