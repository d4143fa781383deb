/*
 * Shows a pull-to-refresh list of inquiry entries of type product_post, fetched page by page over
 * Volley with the cached UC_COOKIE. onCreateView binds the views, sets up the adapter and
 * listeners, then requests page one. Pulling down reloads page one and replaces listData; pulling
 * up asks for page + 1 and appends to it. The page and maxPage fields, updated from responses,
 * decide whether pull-up sends a request or only shows a toast. listData is the list object handed
 * to XunpanAdapter, so responses edit it in place and refreshData tells the adapter to redraw.
 */
package com.obtania.forummaoyt.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ProductXunpanFragment extends Fragment {
    private RequestQueue requestQueue;
    private PullToRefreshListView pullToRefresh;
    /**
     * Shared with the adapter by reference and never reassigned, only cleared or appended to, so
     * notifyDataSetChanged sees every change.
     */
    private List<XunpanModel> listData = new ArrayList<>();
    private XunpanAdapter xunpanAdapter;
    private int unread;
    /**
     * Last page number the server reported; raised before a load-more request and rolled back if
     * that request fails.
     */
    private int page = 1;
    /**
     * Total pages from the last first-page response; it stays 0 until one arrives, so a pull-up
     * before then finds page >= maxPage and sends nothing.
     */
    private int maxPage;

    /**
     * Clock text of the previous pull-down, shown on the next pull; null means there has been no
     * pull-down yet.
     */
    private String time = null;
    private JSONArray inquirylist; //询盘主列表

    private LinearLayout noMessageLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.product_xunpan_fragment, container, false);
        findViews(view);
        initViews();
        // Starts the first load as soon as the view exists; the response arrives later, so
        // findViews and initViews must already have run.
        getXunPanList();

        return view;
    }

    /**
     * 绑定所有的控件
     */
    private void findViews(View parentView) {
        pullToRefresh = (PullToRefreshListView) parentView.findViewById(R.id.pullToRefresh);
        noMessageLayout = (LinearLayout) parentView.findViewById(R.id.nomessage_layout);
    }

    /**
     * 初始化view
     */
    private void initViews() {
        // The empty-state layout is the only place to retry when no rows came back, since the list
        // view is hidden then.
        noMessageLayout.setOnClickListener(view -> {
            //刷新当前页
            getXunPanList();
        });
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        xunpanAdapter = new XunpanAdapter(getActivity(), listData);
        xunpanAdapter.needTipCert = true;
        xunpanAdapter.type = "product_post";
        // BOTH enables the pull-down and pull-up gestures, which go to the two OnRefreshListener2
        // callbacks below.
        pullToRefresh.setMode(PullToRefreshBase.Mode.BOTH);
        initPullToRefresh();
        pullToRefresh.setAdapter(xunpanAdapter);
        pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                int minute = Calendar.getInstance().get(Calendar.MINUTE);
                int second = Calendar.getInstance().get(Calendar.SECOND);
                // The label is set before time is overwritten, so it shows the previous pull: a
                // pull at 9:05:30 after one at 9:00:00 shows 9点0分0秒, then stores 9点5分30秒.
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
                // With page 3 and maxPage 3 no request is sent, and onRefreshComplete is posted to
                // run on a later pass of the message loop instead of inside this callback.
                if (page >= maxPage) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "没有更多询盘了", Toast.LENGTH_SHORT).show();
                    }
                    pullToRefresh.post(() -> pullToRefresh.onRefreshComplete());
                    return;
                }
                // page is raised before the request; the error handler sets it back to pageNum - 1
                // so the same page is asked for again next time.
                getMoreXunpanList(++page);
            }
        });
    }

    /**
     * 获取第一页询盘列表
     */
    private void getXunPanList() {
        // Always asks for page 1 whatever the current page, so both pull-down and the retry tap
        // reset paging and maxPage.
        String url = StringUtil.GET_XUNPAN_LIST + "&page=" + 1 + "&type=product_post";
        MyJsonObjectRequest request = new MyJsonObjectRequest(url, null, response -> {
            try {
                if (response.has("unread")) {
                    unread = response.getInt("unread");
                }
                if (response.has("page")) {
                    page = response.getInt("page");
                }
                if (response.has("max_page")) {
                    maxPage = response.getInt("max_page");
                }
                if (response.has("list")) {
                    // Old rows are cleared only when the response carries list; a response without
                    // it keeps the previous rows.
                    listData.clear();
                    JSONArray listJsonArray = new JSONArray(response.get("list").toString());
                    for (int i = 0; i < listJsonArray.length(); i++) {
                        XunpanModel model = JsonUtil.convertJsonToObj(listJsonArray.getJSONObject(i), XunpanModel.class);
                        listData.add(model);
                    }

                }
                // An empty list hides the list view and shows noMessageLayout, the tap-to-retry
                // target.
                if (listData.size() == 0) {
                    noMessageLayout.setVisibility(View.VISIBLE);
                    pullToRefresh.setVisibility(View.GONE);
                } else {
                    noMessageLayout.setVisibility(View.GONE);
                    pullToRefresh.setVisibility(View.VISIBLE);
                }
                refreshData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, error -> {
            // On a network error the rows are left as they were and only the refresh indicator is
            // stopped.
            pullToRefresh.onRefreshComplete();
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
        // The cookie is read from the application cache on every request, so a value stored after
        // startup is used.
        request.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
        // Both loaders use the tag getXunPanList, so a Volley cancelAll with that tag drops either
        // kind of request.
        request.setTag("getXunPanList");
        requestQueue.add(request);
    }

    /**
     * 获取询盘列表
     */
    private void getMoreXunpanList(int pageNum) {
        // Unlike the first-page load, this reads no max_page, so maxPage keeps the value from the
        // last first-page response, and new rows are appended rather than replacing old ones.
        String url = StringUtil.GET_XUNPAN_LIST + "&page=" + pageNum + "&type=product_post";
        MyJsonObjectRequest request = new MyJsonObjectRequest(url, null, response -> {
            try {
                if (response.has("unread")) {
                    unread = response.getInt("unread");
                }
                if (response.has("page")) {
                    // The server's page value replaces the locally raised one.
                    page = response.getInt("page");
                }
                if (response.has("list")) {
                    JSONArray listJsonArray = new JSONArray(response.get("list").toString());
                    for (int i = 0; i < listJsonArray.length(); i++) {
                        XunpanModel model = JsonUtil.convertJsonToObj(listJsonArray.getJSONObject(i), XunpanModel.class);
                        listData.add(model);
                    }
                }
                if (listData.size() == 0) {
                    noMessageLayout.setVisibility(View.VISIBLE);
                    pullToRefresh.setVisibility(View.GONE);
                } else {
                    noMessageLayout.setVisibility(View.GONE);
                    pullToRefresh.setVisibility(View.VISIBLE);
                }
                refreshData();
            } catch (JSONException e) {
                e.getMessage();
            }
        }, error -> {
            page = pageNum - 1;
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "网络错误", Toast.LENGTH_SHORT).show();
            }
            pullToRefresh.onRefreshComplete();
        });
        request.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
        request.setTag("getXunPanList");
        requestQueue.add(request);

    }

    /**
     * 刷新数据
     */
    private void refreshData() {
        // Ends the pull indicator for whichever direction started the load, then redraws from the
        // shared listData.
        pullToRefresh.onRefreshComplete();
        xunpanAdapter.notifyDataSetChanged();
    }

    /**
     * 将JSONArray转成List
     */
    private List<XunpanModel> getData() {
        // Converts each element of inquirylist through its string form; a JSONException ends the
        // loop and returns the entries converted so far.
        List<XunpanModel> data = new ArrayList<>();
        try {
            int length = inquirylist.length();
            for (int i = 0; i < length; i++) {
                String inquiry = inquirylist.get(i).toString();
                XunpanModel model = JsonUtil.convertJsonToObj(inquiry, XunpanModel.class);
                data.add(model);
            }
        } catch (JSONException e) {
            e.getMessage();
        }
        return data;
    }

    private void initPullToRefresh() {
        // The first proxy covers both header and footer; the second then overrides only the
        // footer, so the two differ only in their pull label.
        ILoadingLayout startLabels = pullToRefresh.getLoadingLayoutProxy(true, true);
        startLabels.setPullLabel("下拉刷新信息...");
        startLabels.setRefreshingLabel("正在载入中...");
        startLabels.setReleaseLabel("放开刷新信息...");

        ILoadingLayout end = pullToRefresh.getLoadingLayoutProxy(false, true);
        end.setPullLabel("上拉加载信息...");
        end.setRefreshingLabel("正在载入中...");
        end.setReleaseLabel("放开刷新信息...");
    }
}
