/*
 * Shows the user's red envelope list as a paged, pull-to-refresh list with a header giving the
 * available count and the nearest expiry. initData fetches page 1, fills both header texts and
 * replaces the list contents. addMore fetches the next page when the list is scrolled to the
 * bottom and appends its rows. The page, flag and loading fields carry paging state between those
 * calls. initData resets page and flag, addMore advances page only after a non-empty reply, and
 * loading blocks a second addMore while one is in flight. Leaving through the back button or the
 * back key sets result code 124.
 */
package com.obtania.forummaoyt.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.HongBao;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperDate;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.listener.RycOnScrollListener;
import com.obtania.forummaoyt.ui.adapter.HongBaoAdapter;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.UtilString;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HongBaoActivity extends ParentActivity {
    private ImageView backIv;
    private TextView totalTv,dateTv;
    private RecyclerView v_recyclerview;
    private HongBaoAdapter adapter;
    /**
     * Last page number that loaded rows. initData sets it to 1, and addMore moves it forward only
     * after a reply that contains rows.
     */
    private int page = 1;
    /**
     * Becomes true once a later page comes back empty. From then on, reaching the bottom only
     * shows a toast until initData clears it.
     */
    private boolean flag = false;
    /**
     * True from the moment addMore queues a request until its success or error callback runs. It
     * keeps repeated bottom-of-list events from asking for the same page twice.
     */
    private boolean loading = false;
    private SwipeRefreshLayout mSwipeLayout;

    /**
     * The one list given to the adapter. initData clears and refills it, and addMore appends to
     * it.
     */
    private List<HongBao> hongbaoList;
    private static final int REFRESH_COMPLETE = 0X110;
    /**
     * This handler is created while the activity is constructed on the main thread, so it runs
     * refresh messages on the main looper.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    // initData only queues a network request. The spinner is therefore hidden
                    // right after the request is sent, not when the reply arrives.
                    initData();
                    mSwipeLayout.setRefreshing(false);
                    break;
            }
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hongbao);
        findViews();
        initViews();
        initData();
    }

    private void findViews() {
        backIv = (ImageView) findViewById(R.id.back);
        totalTv = (TextView) findViewById(R.id.total_tv);
        dateTv = (TextView) findViewById(R.id.date_out_tv);
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.id_swipe_ly);
        v_recyclerview = (RecyclerView) findViewById(R.id.v_recyclerview);
    }

    private void initViews() {
        backIv.setOnClickListener((View view)-> {
                // The back key in onKeyDown sets the same result code 124, so the caller sees one
                // result whichever way the screen is left.
                setResult(124);
                this.finish();
        });
        mSwipeLayout.setOnRefreshListener(()-> {
                // The refresh waits 600 ms, then the handler calls initData. It does not call it
                // directly from the listener.
                mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 600);
        });
        mSwipeLayout.setColorSchemeColors(getResources().getColor(R.color.backgroundcolor), getResources().getColor(R.color.titlegreen));
        // A staggered grid with one span lays the rows out as a plain vertical list.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        v_recyclerview.setLayoutManager(staggeredGridLayoutManager);
        v_recyclerview.addOnScrollListener(new RycOnScrollListener() {
            @Override
            public void onBottom() {
                super.onBottom();
                // The flag is checked before loading, so once the last page is known every bottom
                // event just shows the toast and sends no request.
                if (flag) {
                    Toast.makeText(HongBaoActivity.this, "没有更多数据", Toast.LENGTH_SHORT).show();
                } else if (!loading) {
                    addMore();
                }
            }
        });
        hongbaoList = new ArrayList<HongBao>();
        adapter = new HongBaoAdapter(this, hongbaoList);
        v_recyclerview.setAdapter(adapter);
    }

    private void initData() {
        // Paging is reset before the reply arrives, so a bottom event during a refresh starts
        // again from page 2.
        page = 1;
        flag = false;
        // The query carries the cached user's ec_uid, the cached EC_AUTH3 value and a fixed page
        // 1.
        String url = UtilString.GET_REDENVELOPE_LIST + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&page=" + 1;
        MyStringObjectRequest request = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject job = new JSONObject(s);
                    int result = job.getInt("result");
                    // A result of 1 means success. Any other value shows the server's msg text and
                    // leaves the screen unchanged.
                    if (1 == result) {
                        if (job.has("data")) {
                            JSONObject jsonDate = job.getJSONObject("data");
                            if (jsonDate.has("total")) {
                                Integer total =jsonDate.getInt("total");
                                // The count goes into HTML font tags so only the number is drawn
                                // in a different color from the text around it.
                                String totalString = "<font color='#343434'>当前可用询盘红包数：</font><font color='#FE0100'>" + total + "</font><font color='#343434'>个</font>";
                                totalTv.setText(Html.fromHtml(totalString));
                            }
                            if(jsonDate.has("last_expiry")){
                                String last_expiry =jsonDate.getString("last_expiry");
                                if(!TextUtils.isEmpty(last_expiry)){
                                    // The timestamp is formatted as yyyy-MM-dd HH:mm:ss. The date
                                    // is taken before the space, and its three hyphen-separated
                                    // parts become the year, month and day pieces of the message.
                                    String dateOut = HelperDate.timeStamp2Date(last_expiry, "yyyy-MM-dd HH:mm:ss");
                                    dateOut=dateOut.split(" ")[0];
                                    String outTime="<font color='#999999'>最近一个询盘红包将于</font>"+
                                            "<font color='#FF7878'>"+dateOut.split("-")[0]+"年"+dateOut.split("-")[1]+"月"+dateOut.split("-")[2]+"日"+"</font>"+
                                            "<font color='#999999'>"+"过期失效"+"</font>";
                                    dateTv.setText(Html.fromHtml(outTime));
                                }else{
                                    String outTime="<font color='#999999'>最近一个询盘红包将于</font>"+
                                            "<font color='#FF7878'>"+0+"年"+0+"月"+0+"日"+"</font>"+
                                            "<font color='#999999'>"+"过期失效"+"</font>";
                                    dateTv.setText(Html.fromHtml(outTime));
                                }
                            }
                            if (jsonDate.has("list")) {
                                JSONArray listArray = jsonDate.getJSONArray("list");
                                // An empty first page shows a toast and clears the list.
                                if (listArray.length() == 0) {
                                    Toast.makeText(HongBaoActivity.this, "你还没有红包", Toast.LENGTH_SHORT).show();
                                    hongbaoList.clear();
                                    adapter.notifyAdapter();
                                } else {
                                    // The list is cleared before refilling, so a refresh replaces
                                    // the rows instead of appending a second copy.
                                    hongbaoList.clear();
                                    for (int i = 0; i < listArray.length(); i++) {
                                        HongBao hongbao = JsonUtil.convertJsonToObj(listArray.getJSONObject(i), HongBao.class);
                                        hongbaoList.add(hongbao);
                                    }
                                    adapter.notifyAdapter();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(HongBaoActivity.this, job.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A parse error is only logged. Any header text already set before the failing
                    // key stays on screen.
                    e.printStackTrace();
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(HongBaoActivity.this, "网络不通", Toast.LENGTH_SHORT).show();
            }
        });
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    private void addMore() {
        // The page to request is worked out here but stored only on success. For example, after
        // page 1 this asks for page 2, sets page to 2 if rows come back, and the next scroll asks
        // for 3. After a failure it asks for page 2 again.
        final int next = page + 1;
        loading = true;
        String url = UtilString.GET_REDENVELOPE_LIST + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&page=" + next;
        MyStringObjectRequest request = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // loading is cleared before parsing, so a malformed reply does not block later
                // bottom-of-list loads.
                loading = false;
                try {
                    JSONObject job = new JSONObject(s);
                    int result = job.getInt("result");
                    if (1 == result) {
                        if (job.has("data")) {
                            JSONObject jsonDate = job.getJSONObject("data");
                            if (jsonDate.has("list")) {
                                JSONArray listArray = jsonDate.getJSONArray("list");
                                if (listArray.length() == 0) {
                                    // An empty page marks the end of the list. No page number is
                                    // stored, and later scrolls stop sending requests.
                                    flag = true;
                                    Toast.makeText(HongBaoActivity.this, "没有更多数据", Toast.LENGTH_SHORT).show();
                                } else {
                                    for (int i = 0; i < listArray.length(); i++) {
                                        HongBao hongbao = JsonUtil.convertJsonToObj(listArray.getJSONObject(i), HongBao.class);
                                        hongbaoList.add(hongbao);
                                    }
                                    page = next;
                                    // The same list is handed to the adapter again after the rows
                                    // are appended, and then the adapter is told the data changed.
                                    adapter.setmDatas(hongbaoList);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(HongBaoActivity.this, job.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Clearing loading on failure lets the next bottom event retry the same page,
                // because page was not advanced.
                loading = false;
                Toast.makeText(HongBaoActivity.this, "网络不通", Toast.LENGTH_SHORT).show();
            }
        });
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key sets result 124 and finishes the activity, then still passes the event on
        // to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(124);
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
