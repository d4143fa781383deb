/*
 * Lists friend-verification entries for the signed-in user and lets each entry be opened.
 * initViews sets up the list with pull gestures disabled, backed by an adapter over
 * verificationNews, which later loads fill in place. initData shows a loading dialog and requests
 * the list using the cached EC_AUTH3 value and the cached USER's ec_uid. On result "1" with data,
 * it refills the list and then shows either the list or the empty-state text. Tapping an entry
 * opens MemberDescActivity with request code 1000, and a 1001 result reloads the list.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.bean.VerificationNews;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.adapter.VerificationNewsAdapter;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewFsActivity extends ParentActivity {

    private LinearLayout backLayout;
    private TextView titleTv;
    private PullToRefreshListView pullToRefresh;
    private TextView tailTv;
    private Dialog dialog;
    private RequestQueue requestQueue;

    /**
     * The adapter holds this same instance, so reloads must mutate it with clear and add;
     * reassigning it would leave the adapter showing the old entries.
     */
    private ArrayList<VerificationNews> verificationNews;
    private VerificationNewsAdapter verificationNewsAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ewfs);
        findViews();
        initViews();
        initData();
    }

    private void findViews() {
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        titleTv = (TextView) findViewById(R.id.title);
        pullToRefresh = (PullToRefreshListView) findViewById(R.id.pullToRefresh);
        tailTv = (TextView) findViewById(R.id.no_message_tali);
    }

    private void initViews() {
        // One dialog is reused for every load: initData shows it, and both response callbacks
        // dismiss it.
        dialog = Util.creatloaddialog(this, "");
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        backLayout.setOnClickListener(view -> finish());
        titleTv.setText("新朋友");
        verificationNews = new ArrayList<>();
        verificationNewsAdapter = new VerificationNewsAdapter(this, verificationNews);
        // Pull gestures are off in this mode, so the labels set in initPullToRefresh are not seen
        // while it holds.
        pullToRefresh.setMode(PullToRefreshBase.Mode.DISABLED);
        initPullToRefresh();
        // A white selector keeps tapped rows from showing the default highlight.
        Drawable drawable = getResources().getDrawable(R.color.white);
        pullToRefresh.getRefreshableView().setSelector(drawable);
        pullToRefresh.setAdapter(verificationNewsAdapter);

        pullToRefresh.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            Intent intent = new Intent(NewFsActivity.this, MemberDescActivity.class);
            // The click position counts the list's header row, so position 1 maps to entry 0.
            intent.putExtra("uid", verificationNews.get(position - 1).getFuid());
            intent.putExtra("verfy",verificationNews.get(position - 1).getStatus());
            intent.putExtra("verfymessage",verificationNews.get(position - 1).getNote());
            intent.putExtra("from", "NewFsActivity");
            // Request code 1000 is matched in onActivityResult.
            startActivityForResult(intent, 1000);
        });
    }

    private void initPullToRefresh() {
        // The first proxy covers both header and footer; the second covers only the footer, so the
        // footer ends with the "上拉" pull label while the header keeps "下拉".
        ILoadingLayout label = pullToRefresh.getLoadingLayoutProxy(true, true);
        label.setPullLabel("下拉刷新信息...");
        label.setRefreshingLabel("正在载入中...");
        label.setReleaseLabel("放开刷新信息...");
        label = pullToRefresh.getLoadingLayoutProxy(false, true);
        label.setPullLabel("上拉加载信息...");
        label.setRefreshingLabel("正在载入中...");
        label.setReleaseLabel("放开刷新信息...");
    }

    private void initData() {
        // The isFinishing guard avoids showing a dialog on an activity that is already going away.
        if (!this.isFinishing()) {
            dialog.show();
        }
        // Precondition: the cache must hold a User under "USER", since its ec_uid is read without
        // a null check.
        String url = "http://api.bbs.bradanex.com/index.php?r=userProfile/FriendVerifyList&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + (((User) LocalApplication.cache.getAsObject("USER")).getEc_uid());
        MyStringObjectRequest request = new MyStringObjectRequest(url, (String response) -> {
            if (!this.isFinishing()) {
                dialog.dismiss();
            }
            try {
                JSONObject jsonObject = new JSONObject(response);
                // result is compared as the string "1". A reply without "result" is ignored, and a
                // reply without "data" leaves the list and its visibility unchanged.
                if (jsonObject.has("result")) {
                    String result = jsonObject.getString("result");
                    if ("1".equals(result)) {
                        if(jsonObject.has("data")){
                            JSONArray newsArray = jsonObject.getJSONArray("data");
                            // Clearing first makes a reload replace the entries rather than append
                            // to them.
                            if (null != verificationNews) {
                                verificationNews.clear();
                            }
                            for (int i = 0; i < newsArray.length(); i++) {
                                JSONObject itemJson = newsArray.getJSONObject(i);
                                VerificationNews news = JsonUtil.convertJsonToObj(itemJson, VerificationNews.class);
                                verificationNews.add(news);
                            }
                            // When data is empty, the list is hidden and tailTv shows the
                            // no-messages text instead.
                            if (null != verificationNews && verificationNews.size() != 0) {
                                verificationNewsAdapter.notifyDataSetChanged();
                                pullToRefresh.setVisibility(View.VISIBLE);
                                tailTv.setVisibility(View.GONE);
                            } else {
                                pullToRefresh.setVisibility(View.GONE);
                                tailTv.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // Any result other than "1" only toasts the server's msg.
                        Toast.makeText(this, jsonObject.get("msg").toString(), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, (VolleyError error) -> {
            if (!this.isFinishing()) {
                dialog.dismiss();
            }
        });
        // The tag lets onDestroy cancel this request.
        request.setTag("getVerfyList");
        requestQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the request so no callback reaches the dialog or list after destruction.
        requestQueue.cancelAll("getVerfyList");
        if (null != dialog) {
            if (dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1001 for request 1000 triggers a reload; any other result leaves the
        // list as it is.
        if (requestCode == 1000 && (1001 == resultCode)){
            initData();
        }
    }

}
