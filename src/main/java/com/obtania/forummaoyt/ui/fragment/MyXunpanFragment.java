package com.obtania.forummaoyt.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.model.XunpanModel;
import com.obtania.forummaoyt.ui.adapter.XunpanAdapter;
import com.obtania.forummaoyt.ui.event.XunpanUnreadEvent;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the user's own inquiries ("type=my"). Pulling down reloads page 1; pulling up appends the
 * next page.
 */
public class MyXunpanFragment extends Fragment {

    private PullToRefreshListView pullToRefresh;
    private XunpanAdapter xunpanAdapter;
    private LinearLayout noMessageLayout;

    private RequestQueue requestQueue;

    private List<XunpanModel> listData = new ArrayList<XunpanModel>();

    /**
     * Time of the previous pull-down, null before the first one.
     */
    private String time = null;

    private int page = 1;
    private int maxPage;
    private int unread;

    private JSONArray inquirylist;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_xunpan_fragment, container, false);
        findViews(view);
        initViews();
        getXunPanList();
        return view;
    }

    private void findViews(View view) {
        pullToRefresh = view.findViewById(R.id.pullToRefresh);
        noMessageLayout = view.findViewById(R.id.nomessage_layout);
    }

    private void initViews() {
        requestQueue = HelperVolley.getInstance().getRequestQueue();

        xunpanAdapter = new XunpanAdapter(getActivity(), listData);
        xunpanAdapter.needTipCert = true;
        xunpanAdapter.type = "my";

        pullToRefresh.setMode(PullToRefreshBase.Mode.BOTH);
        initPullToRefresh();
        pullToRefresh.setAdapter(xunpanAdapter);
        pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

                int timeHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                int timeMinute = Calendar.getInstance().get(Calendar.MINUTE);
                int timeSecond = Calendar.getInstance().get(Calendar.SECOND);

                // The label shows the previous refresh time, because time is updated only
                // afterwards.
                if (time == null) {
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("初次刷新");
                } else {
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("最后更新时间:" + time);
                }

                // For example, 14:05:09 gives "14点5分9秒", without zero padding.
                time = timeHour + "点" + timeMinute + "分" + timeSecond + "秒";

                getXunPanList();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // maxPage is 0 until the first response, so a pull-up before that lands here too.
                if (page >= maxPage) {
                    Toast.makeText(getActivity(), "没有更多询盘了", Toast.LENGTH_SHORT).show();
                    // On the last page the current page is requested with false. Nothing is
                    // appended, but the callback still ends the pull-up indicator.
                    getMoreXunpanList(page, false);
                } else {
                    page++;
                    getMoreXunpanList(page, true);
                }
            }
        });
    }

    /**
     * Always asks for page 1. The response publishes the unread count on the EventBus and replaces
     * listData.
     */
    private void getXunPanList() {
        String url = StringUtil.GET_XUNPAN_LIST + "&page=1&type=my";

        MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest(url, null, (JSONObject response) -> {
            try {
                if (response.has("unread")) {
                    unread = response.getInt("unread");
                    XunpanUnreadEvent xunpanUnreadEvent = new XunpanUnreadEvent(unread, XunpanUnreadEvent.Event.MY_XUNPAN);
                    EventBus.getDefault().post(xunpanUnreadEvent);
                }

                if (response.has("page")) {
                    // page follows the server, so the next pull-up continues from the page it
                    // reports.
                    page = response.getInt("page");
                }

                if (response.has("max_page")) {
                    maxPage = response.getInt("max_page");
                }

                if (response.has("list")) {
                    // Rows are cleared only when "list" is present; a response without it keeps
                    // the old rows.
                    listData.clear();

                    JSONArray inquirylist = new JSONArray(response.get("list").toString());
                    for (int i = 0; i < inquirylist.length(); i++) {
                        XunpanModel model = JsonUtil.convertJsonToObj(inquirylist.getJSONObject(i), XunpanModel.class);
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
            } catch (Exception e) {
                String exception = e.getMessage();
            }
        }, (VolleyError error) -> {
            // The response can arrive after the fragment has left its activity; getActivity() is
            // then null.
            FragmentActivity activity = getActivity();
            if (activity != null&&!activity.isDestroyed() && !activity.isFinishing()){
                pullToRefresh.onRefreshComplete();
                Toast.makeText(getActivity(), "网络错误", Toast.LENGTH_SHORT).show();
            }
        });

        // Both requests send the cookie stored under "UC_COOKIE".
        myJsonObjectRequest.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
        // Both methods use this tag, so all inquiry requests can be cancelled together through the
        // queue.
        myJsonObjectRequest.setTag("getXunPanList");
        requestQueue.add(myJsonObjectRequest);
    }

    private void getMoreXunpanList(int currentPage, boolean isPullUpToRefresh) {
        String url = StringUtil.GET_XUNPAN_LIST + "&page=" + currentPage + "&type=my";

        MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest(url, null, (JSONObject response) -> {
            try {
                if (response.has("page")) {
                    page = response.getInt("page");
                }

                // With false only page is updated, which ends the last-page pull without new rows.
                if (isPullUpToRefresh && response.has("list")) {
                    JSONArray inquirylist = new JSONArray(response.get("list").toString());

                    for (int i = 0; i < inquirylist.length(); i++) {
                        XunpanModel model = JsonUtil.convertJsonToObj(inquirylist.getJSONObject(i), XunpanModel.class);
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
            } catch (Exception e) {
                String exception = e.getMessage();
            }

        }, (VolleyError error) -> {
            if (isPullUpToRefresh) {
                page = currentPage - 1;
            }
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "网络错误", Toast.LENGTH_SHORT).show();
            }
            pullToRefresh.onRefreshComplete();
        });

        myJsonObjectRequest.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
        myJsonObjectRequest.setTag("getXunPanList");
        requestQueue.add(myJsonObjectRequest);
    }

    /**
     * The adapter holds listData itself, so notifying it is enough to show added or cleared rows.
     */
    private void refreshData() {
        pullToRefresh.onRefreshComplete();
        xunpanAdapter.notifyDataSetChanged();
    }

    private void initPullToRefresh() {
        // (true, true) labels the header used by pull-down. (false, true) below labels the footer
        // used by pull-up.
        ILoadingLayout startLable = pullToRefresh.getLoadingLayoutProxy(true, true);
        startLable.setPullLabel("下拉刷新信息...");
        startLable.setRefreshingLabel("正在载入中...");
        startLable.setReleaseLabel("放开刷新信息...");

        ILoadingLayout endLable = pullToRefresh.getLoadingLayoutProxy(false, true);
        endLable.setPullLabel("上拉加载信息...");
        endLable.setRefreshingLabel("正在载入中...");
        endLable.setReleaseLabel("放开刷新信息...");
    }
}
