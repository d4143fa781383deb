/*
 * Lets the user find members to add. A recommended list loads on open and again after the refresh
 * icon is tapped, and a keyword search runs from the button or the keyboard's search key. Both
 * requests go on the shared Volley queue with the cached EC_AUTH3 token and User id. The reply is
 * parsed with Gson into TuiHaoyouModel, and the list adapter is replaced when result is 1. Tapping
 * a row opens MemberDescActivity for that row's uid.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.TuiHaoyouModel;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.adapter.HaoyoujianAdpter;
import com.obtania.forummaoyt.util.MyStringObjectRequest;

import java.net.URLEncoder;

public class HaoYouAddactivity extends ParentActivity {

    RelativeLayout RelativeLayout;
    TextView textkn;
    ImageView shuaxin;
    RelativeLayout rela1;
    ListView listview;
    TextView title;
    ImageView back;
    EditText edittext;
    TextView button;
    HaoyoujianAdpter adpter;
    RelativeLayout linearlayout;
    RelativeLayout activityqunzusearch;
    Animation animation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hao_you_addactivity);
        // initdata runs before initlisenter loads the rotate animation; the first load's callbacks
        // only clear any animation on shuaxin, so this order does not matter.
        initView();
        initdata();
        initlisenter();

    }

    private void initlisenter() {
        animation = AnimationUtils.loadAnimation(this, R.anim.rotate);

        button.setOnClickListener((v) -> {

            // TextUtils.isEmpty covers null and zero-length text, so an empty field only shows a
            // toast and sends nothing.
            if (!TextUtils.isEmpty(edittext.getText())) {
                initdataserch(edittext.getText().toString());
            } else {
                Toast.makeText(this, "输入文字再搜索", Toast.LENGTH_SHORT).show();

            }

        });
        back.setOnClickListener((v) -> {
            finish();
        });
        shuaxin.setOnClickListener((v) -> {
            // The spin continues until the response or error callback in initdata clears it.
            shuaxin.startAnimation(animation);
            initdata();

        });
        // Returning true only after a search has started marks the key as consumed; for an empty
        // field or any other action, false lets default handling continue.
        edittext.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (!TextUtils.isEmpty(edittext.getText())) {
                    initdataserch(edittext.getText().toString());
                    return true;
                }
                Toast.makeText(this, "输入文字再搜索", Toast.LENGTH_SHORT).show();
            }
            return false;
        });

        listview.setOnItemClickListener((parent, view, position, id) -> {
            // adpter is the one from the latest load or search, so position indexes the list that
            // is currently on screen.
            String uid = ((TuiHaoyouModel.DataBean.ListBean) adpter.getItem(position)).getUid();
            Intent i = new Intent(HaoYouAddactivity.this, MemberDescActivity.class);
            i.putExtra("uid", uid);
            startActivity(i);
        });
    }

    private void initdata() {
        String url = "https://api.forum.example/index.php?r=userProfile/FriendRecommand" + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") +
                "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        // Each successful reply builds a fresh adapter, so the recommended list fully replaces any
        // search results that were showing.
        MyStringObjectRequest request = new MyStringObjectRequest(url, response -> {
            shuaxin.clearAnimation();
            Gson gson = new Gson();
            TuiHaoyouModel tuiHaoyouModel = gson.fromJson(response, TuiHaoyouModel.class);
            // Any result other than 1 shows the server's msg and leaves the current list in place.
            if (tuiHaoyouModel.getResult() == 1) {
                adpter = new HaoyoujianAdpter(HaoYouAddactivity.this, tuiHaoyouModel.getData().getList());
                listview.setAdapter(adpter);
            } else {
                Toast.makeText(HaoYouAddactivity.this, tuiHaoyouModel.getMsg(), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            shuaxin.clearAnimation();
            Toast.makeText(HaoYouAddactivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
        });
        RequestQueue queue = HelperVolley.getInstance().getRequestQueue();
        queue.add(request);
    }

    private void initView() {
        title = (TextView) findViewById(R.id.title);
        back = (ImageView) findViewById(R.id.back);
        RelativeLayout = (RelativeLayout) findViewById(R.id.RelativeLayout);


        edittext = (EditText) findViewById(R.id.edittext);
        button = (TextView) findViewById(R.id.button);
        linearlayout = (RelativeLayout) findViewById(R.id.linearlayout);
        textkn = (TextView) findViewById(R.id.textkn);
        shuaxin = (ImageView) findViewById(R.id.shuaxin);
        rela1 = (RelativeLayout) findViewById(R.id.rela1);
        listview = (ListView) findViewById(R.id.listview);

        activityqunzusearch = (RelativeLayout) findViewById(R.id.activity_qunzu_search);
    }

    private void initdataserch(String searchKey) {
        // rela1 stays hidden after the first search, because a refresh through initdata does not
        // show it again.
        rela1.setVisibility(View.GONE);
        // URLEncoder escapes the key for the query string; for example, a b is sent as a+b and
        // non-ASCII text as percent escapes.
        String url = "https://api.forum.example/index.php?r=userProfile/SearchMembers&searchkey=" + URLEncoder.encode(searchKey) +
                "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") +
                "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        // Handled the same way as initdata, except there is no refresh animation to stop.
        MyStringObjectRequest request = new MyStringObjectRequest(url, response -> {
            Gson gson = new Gson();
            TuiHaoyouModel tuiHaoyouModel = gson.fromJson(response, TuiHaoyouModel.class);
            if (tuiHaoyouModel.getResult() == 1) {
                adpter = new HaoyoujianAdpter(HaoYouAddactivity.this, tuiHaoyouModel.getData().getList());
                listview.setAdapter(adpter);
            } else {
                Toast.makeText(HaoYouAddactivity.this, tuiHaoyouModel.getMsg(), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            Toast.makeText(HaoYouAddactivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
        });
        RequestQueue queue = HelperVolley.getInstance().getRequestQueue();
        queue.add(request);
    }


}
