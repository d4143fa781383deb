/*
 * Shows the user's favorite posts from the forum favorites API, 20 per page, in a pull-to-refresh
 * list. Pulling down reloads page 1 and builds a new adapter; pulling up raises nowpage and
 * appends that page to the adapter's list. Tapping a row opens NoteDescActivity with the post's
 * tid. nowpage is shared by the refresh listeners and the response callbacks, which lower it when
 * a later page fails or comes back empty.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.model.FavoratesModle;
import com.obtania.forummaoyt.ui.adapter.ColloctsAdpters;
import com.obtania.forummaoyt.util.MyStringObjectRequest;

import java.util.List;

public class CollectsActivity extends ParentActivity {

    ImageView back;
    TextView titletext;
    RelativeLayout titlelayout;
    PullToRefreshListView mylist;
    TextView emptyText;
    ScrollView empty;
    RelativeLayout activitycollects;
    ColloctsAdpters adpters;
    /**
     * Highest page asked for so far; it is reset to 1 by a pull-down.
     */
    int nowpage=1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);setContentView(R.layout.activity_collects);
        initView();
        // Loads the first page before any listener is attached.
        initData(1);
        initListener();
    }

    private void initListener() {
        back.setOnClickListener(view -> finish());
        mylist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                nowpage = 1;
                initData(nowpage);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                nowpage++;
                initData(nowpage);
            }
        });
        mylist.setOnItemClickListener((adapterView, view, i, l) -> {
            if (adpters != null) {
                // List positions are offset by one for the list's header row, so i - 1 indexes the
                // adapter's entries.
                String tid = adpters.getList().get(i - 1).getTid();
                Intent intent = new Intent(CollectsActivity.this, NoteDescActivity.class);
                intent.putExtra("TID",tid);
                startActivity(intent);
            }

        });
    }


    private void initData(int page) {


        // Each call asks for one page of 20 favorites, using the cached auth token and the current
        // user's ec_uid.
        String url = "https://api.forum.example/index.php?r=forum/GetFavoriteList" +
                "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") +
                "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() +
                "&page="+page+ "&page_size=20";
        MyStringObjectRequest request = new MyStringObjectRequest(url,
                response -> {


                    // The refresh indicator is stopped before parsing, so it ends even if the
                    // reply has no data.
                    if (mylist.isRefreshing()) {
                        mylist.onRefreshComplete();
                    }
                    Gson gson = new Gson();
                    FavoratesModle favoratesModle = gson.fromJson(response, FavoratesModle.class);

                    // Only result 1 updates the list; any other result shows the server's msg when
                    // it has one.
                    if (1==favoratesModle.getResult()) {

                        if (favoratesModle.getData() != null) {
                            FavoratesModle.DataBean data = favoratesModle.getData();
                            // A null or empty first page clears the entries shown; a null or empty
                            // later page steps the page counter back.
                            if (data.getList()!=null&&data.getList().size()!=0){
                                // Page 1 replaces the adapter. Later pages are appended to the
                                // existing adapter's list, and they are dropped if no adapter
                                // exists yet.
                                if (page == 1) {
                                    List<FavoratesModle.DataBean.ListBean> list = data.getList();

                                    adpters = new ColloctsAdpters(CollectsActivity.this, list);
                                    mylist.setAdapter(adpters);
                                } else {
                                    if (adpters != null) {
                                        List<FavoratesModle.DataBean.ListBean> list = adpters.getList();
                                        list.addAll(data.getList());
                                        adpters.setList(list);
                                        adpters.notifyDataSetChanged();
                                    }

                                }

                            } else if (page == 1) {
                                if (adpters != null) {
                                    adpters.getList().clear();
                                    adpters.notifyDataSetChanged();
                                }
                            } else if (page == nowpage) {
                                nowpage--;
                            }

                        }
                    } else {
                        String msg = favoratesModle.getMsg();
                        if (msg != null) {
                            Toast.makeText(CollectsActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                },

                volleyError -> {
                    // A failed later page that is still the current one is stepped back. A failed
                    // page 1 keeps nowpage at 1.
                    if (page > 1 && page == nowpage) {
                        nowpage--;
                    }
                    if (mylist.isRefreshing()) {
                        mylist.onRefreshComplete();
                    }
                });
        // Volley's cache is turned off, so every pull fetches fresh data from the network.
        request.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(request);

    }


    private void initView() {
        titletext = (TextView) findViewById(R.id.titletext);
        back = (ImageView) findViewById(R.id.back);
        titlelayout = (RelativeLayout) findViewById(R.id.titlelayout);
        mylist = (PullToRefreshListView) findViewById(R.id.my_list);
        emptyText = (TextView) findViewById(R.id.emptyText);
        empty = (ScrollView) findViewById(R.id.empty);
        activitycollects = (RelativeLayout) findViewById(R.id.activity_collects);
    }
}
