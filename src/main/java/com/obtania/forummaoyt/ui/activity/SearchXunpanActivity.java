/*
 * Searches XunpanModel records by keyword and pages through them with a pull-up list. The "lable"
 * extra picks the server list type (all, my or product_post). The keyboard search action calls
 * getXunPanList for page 1, which replaces listData, and pulling up calls getMoreXunpanList for
 * the next page, which appends to it. Both requests share one tag, send the cached cookie, take
 * page and unread from the reply, and end in refreshData, which switches the empty panel and
 * notifies the adapter. page and maxPage decide whether a pull-up fetches more.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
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

/**
 * 搜索询盘Activity
 */
public class SearchXunpanActivity extends ParentActivity {

    private EditText searchEt;
    private ImageView deleteIv;
    private JSONArray inquirylist;
    /**
     * One loading dialog shared by both requests.
     */
    private Dialog dialg;
    private LinearLayout noMessageLayout;
    private PullToRefreshListView pullToRefresh;//询盘数据
    private int unread;

    /**
     * Null until the first pull-down, then holds that pull's time text for the next pull's label.
     */
    private String time = null;
    /**
     * The adapter wraps this same list, so clearing or adding and then notifying updates the rows.
     */
    private List<XunpanModel> listData = new ArrayList<>();
    /**
     * Set from each reply, raised before a load-more and rolled back when that request fails.
     */
    private int page = 1;
    /**
     * Zero until a reply carries max_page, so a pull-up before any search gives page 1 >= 0 and
     * shows the no-more toast.
     */
    private int maxPage;
    private XunpanAdapter xunpanAdapter;
    private RelativeLayout searchLayout;
    private String key = "";
    private RequestQueue requestQueue;
    private LinearLayout backLayout;
    private int lable=1;//1：询盘，2 我的询盘，3 产品询盘

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saerch_xunan);
        // Defaults to 1 when the extra is absent.
        lable=getIntent().getIntExtra("lable", 1);
        findViews();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Cancels by the shared tag, so both first-page and load-more requests stop.
        requestQueue.cancelAll("getXunPanList");
        dialg.dismiss();
        super.onDestroy();
    }

    private void findViews() {
        backLayout = findViewById(R.id.back_layout);
        searchEt = findViewById(R.id.search_et);
        searchLayout = findViewById(R.id.search_layout);
        noMessageLayout = findViewById(R.id.nomessage_layout);
        pullToRefresh = findViewById(R.id.pullToRefresh);
        deleteIv = findViewById(R.id.delete);
    }

    private void initViews() {
        // Created before any listener can start a request that shows it.
        dialg = Util.creatloaddialog(this, "");//加载对话框
        deleteIv.setOnClickListener(view -> {
            searchEt.setText("");
        });
        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Shows the clear button only while the box holds text.
                if (searchEt.getText() != null && !"".equals(searchEt.getText().toString())) {
                    deleteIv.setVisibility(View.VISIBLE);
                } else {
                    deleteIv.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        searchEt.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            // Blank input shows a toast and sends no request,
            // and the keyboard is hidden in both cases.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                //点击搜索的时候隐藏软键盘
                key = searchEt.getText().toString().trim();
                if (TextUtils.isEmpty(key)) {
                    Toast.makeText(SearchXunpanActivity.this, "请输入搜索内容", Toast.LENGTH_SHORT).show();
                } else {
                    getXunPanList(key);
                }
                hideKeyboard(searchEt);
                return true;
            }
            return false;
        });
        // Both the back area and the search area close the screen.
        backLayout.setOnClickListener(view -> {
            finish();
        });

        searchLayout.setOnClickListener(view -> {
            finish();
        });


        // The queue must exist before the search action or a pull can add a request.
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        xunpanAdapter = new XunpanAdapter(this, listData);
        // Pulling from the list end drives onPullUpToRefresh, the only path that fetches further
        // pages.
        pullToRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        initPullToRefresh();
        pullToRefresh.setAdapter(xunpanAdapter);
        pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Shows the previous time, then stores the current one; the first pull shows
                // "初次刷新" and a later one e.g. "最后更新时间:9点5分3秒", unpadded; no request is sent.
                Calendar c = Calendar.getInstance();
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int minute = c.get(Calendar.MINUTE);
                int second = c.get(Calendar.SECOND);
                if (time == null) {
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("初次刷新");
                } else {
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("最后更新时间:" + time);
                }
                time = hour + "点" + minute + "分" + second + "秒";
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // E.g. page 3 of maxPage 3 stops here; page 2 of 3 requests page 3; posting
                // onRefreshComplete ends the refresh after this callback returns.
                if (page >= maxPage) {
                    Toast.makeText(SearchXunpanActivity.this, "没有更多询盘了", Toast.LENGTH_SHORT).show();
                    pullToRefresh.post(() -> pullToRefresh.onRefreshComplete());
                } else {
                    // Pre-increments so the request asks for the next page; the error listener
                    // restores the old value.
                    getMoreXunpanList(++page,key);
                }
            }
        });

    }


    /**
     * 点击搜索的时候隐藏键盘
     *
     * @param v
     */
    public static void hideKeyboard(View v) {
        // Skips hiding when the input service is unavailable.
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * 获取搜索数据
     */
    private void getXunPanList(String key) {
        dialg.show();
        String url = StringUtil.GET_XUNPAN_LIST;

        // Any lable other than 2 or 3 keeps "all".
        String type="all";
        if (1==lable){
            type="all";
        }else if (2==lable){
            type="my";
        }else if (3==lable){
            type="product_post";
        }//lable取出的询盘列表类型值为2，询盘服务中为my
        // A new search always asks for page 1.
        url = url + "&page=" + 1 + "&keyword=" + Uri.encode(key) + "&type="+type;
        MyJsonObjectRequest objectRequest = new MyJsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dialg.dismiss();
                try {

                    // Each of unread, page and max_page is read only when present; missing keys
                    // keep the previous values.
                    if (response.has("unread")) {
                        //取出未读询盘数量
                        unread = response.getInt("unread");
                    }
                    if (response.has("page")) {
                        //取出page
                        page = response.getInt("page");
                    }
                    if (response.has("max_page")) {
                        //取出max_page
                        maxPage = response.getInt("max_page");
                    }
                    // The list is cleared only when "list" is present, so a reply without it keeps
                    // earlier results on screen.
                    if (response.has("list")) {
                        listData.clear();
                        //取出询盘列表
                        JSONArray jsonArray = new JSONArray(response.get("list").toString());
                        for (int i = 0; i < jsonArray.length(); i++) {
                            XunpanModel xunPanModel = JsonUtil.convertJsonToObj(jsonArray.getJSONObject(i), XunpanModel.class);
                            listData.add(xunPanModel);
                        }
                    }
                    // Called even without a list, so the pull state still ends and the panels
                    // match listData.
                    refreshData();

                } catch (JSONException e) {
                    // A parse error skips refreshData, leaving panels and pull state unchanged.
                    e.getMessage();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialg.dismiss();
                // A failed first page ends the pull state and keeps the existing rows.
                pullToRefresh.onRefreshComplete();
                Toast.makeText(SearchXunpanActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
        // Sends the cookie kept in the app cache with the request.
        objectRequest.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));//将资料保存的cookie添加请求中
        objectRequest.setTag("getXunPanList");
        requestQueue.add(objectRequest);
    }

    /**
     * 获取更多搜索数据
     *
     * @param number
     */
    private void getMoreXunpanList(int number,String key) {
        dialg.show();
        String url = StringUtil.GET_XUNPAN_LIST;
        String type="all";
        if (1==lable){
            type="all";
        }else if (2==lable){
            type="my";
        }else if (3==lable){
            type="product_post";
        }//lable取出的询盘列表类型值为2，询盘服务中为my
        // Same type mapping as the first page, but with the requested page number.
        url = url + "&page=" + number + "&keyword=" + Uri.encode(key)+"&type="+type;
        MyJsonObjectRequest objectRequest = new MyJsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dialg.dismiss();
                try {

                    if (response.has("unread")) {
                        //取出未读询盘数量
                        unread = response.getInt("unread");
                    }
                    if (response.has("page")) {
                        //取出page
                        page = response.getInt("page");

                    }
                    // Appends to listData without clearing, so pages stack up.
                    if (response.has("list")) {
                        //取出询盘列表
                        JSONArray jsonArray = new JSONArray(response.get("list").toString());
                        for (int i = 0; i < jsonArray.length(); i++) {
                            XunpanModel xunPanModel = JsonUtil.convertJsonToObj(jsonArray.getJSONObject(i), XunpanModel.class);
                            listData.add(xunPanModel);
                        }
                    }
                    refreshData();
                } catch (JSONException e) {
                    e.getMessage();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialg.dismiss();
                // number came from ++page, so this restores it; e.g. page 2 asks for 3, fails,
                // page returns to 2 and the next pull retries 3.
                page = number - 1;
                Toast.makeText(SearchXunpanActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                pullToRefresh.onRefreshComplete();
            }
        });
        objectRequest.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));//将资料保存的cookie添加请求中
        objectRequest.setTag("getXunPanList");
        requestQueue.add(objectRequest);
    }

    /**
     * 刷新数据的方法
     */
    private void refreshData() {
        // An empty list shows the no-message panel and hides the list, including its pull gesture.
        if (listData.size() == 0) {
            noMessageLayout.setVisibility(View.VISIBLE);
            pullToRefresh.setVisibility(View.GONE);
        } else {
            noMessageLayout.setVisibility(View.GONE);
            pullToRefresh.setVisibility(View.VISIBLE);

        }
        // Ends any running pull animation before the adapter redraws the rows.
        pullToRefresh.onRefreshComplete();
        xunpanAdapter.notifyDataSetChanged();
    }

    /**
     * 获取数据放到数组中
     */
    private List<XunpanModel> getData() {
        // Converts each inquirylist entry through its string form; a JSON error stops the loop and
        // returns the entries converted so far.
        List<XunpanModel> inquiryListData = new ArrayList<>();
        try {
            for (int i = 0; i < inquirylist.length(); i++) {
                XunpanModel xunPanModel = JsonUtil.convertJsonToObj(inquirylist.get(i).toString(), XunpanModel.class);
                inquiryListData.add(xunPanModel);
            }
        } catch (JSONException e) {
            e.getMessage();
        }
        return inquiryListData;
    }


    /**
     * 初始化下拉刷新方法
     */
    private void initPullToRefresh() {
        // 刷新框架 初始化设置显示
        ILoadingLayout startLabels = pullToRefresh.getLoadingLayoutProxy(true, true);
        startLabels.setPullLabel("下拉刷新信息...");
        startLabels.setRefreshingLabel("正在载入中...");
        startLabels.setReleaseLabel("放开刷新信息...");
        // The first proxy covers both header and footer; this one covers only the footer, so the
        // footer ends up with the 上拉 labels.
        startLabels = pullToRefresh.getLoadingLayoutProxy(false, true);
        startLabels.setPullLabel("上拉加载信息...");
        startLabels.setRefreshingLabel("正在载入中...");
        startLabels.setReleaseLabel("放开刷新信息...");
    }
}
