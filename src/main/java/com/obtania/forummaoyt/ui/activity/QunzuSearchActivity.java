/*
 * Group search screen: on open it lists recommended groups, and a keyboard search action replaces
 * that list with matches for the typed text. Both loaders build a GET URL from the cached auth
 * value and user id and parse the reply with Gson into QunzutuijianModle. On result 1 they put a
 * new QunzutuijianAdpter on the shared ListView; otherwise they show the server msg. The refresh
 * icon spins while the recommendations reload. The views must be bound before data loads or
 * listeners attach, because both use the fields set in initView.
 */
package com.obtania.forummaoyt.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.QunzutuijianModle;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.adapter.QunzutuijianAdpter;
import com.obtania.forummaoyt.util.MyStringObjectRequest;

import java.net.URLEncoder;

/**
 * 搜索群组界面
 */

public class QunzuSearchActivity extends ParentActivity {
   RelativeLayout activityqunzusearch;
    RelativeLayout rela1;
    ImageView shuaxin;
    TextView title;
    ImageView back;
    RelativeLayout RelativeLayout;
    EditText edittext;
    TextView button;
    RelativeLayout linearlayout;
    TextView textkn;
    ListView listview;
    Animation animation;
    QunzutuijianAdpter adpter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qunzu_search);
        initView();
        initdata();
        initListner();
    }

    public void getGroupDetailInfoByMember(String tag, String str) {
    }

    public void createGroup(String errno, String error) {

    }

    public void joinGroup(String error) {

    }

    private void initListner() {
        // The rotation is loaded once and reused on every refresh tap. The recommendation
        // callbacks clear it from the icon.
        animation = AnimationUtils.loadAnimation(this,R.anim.rotate);

        shuaxin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shuaxin.startAnimation(animation);
                initdata();
            }
        });
        edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled. With text present it starts a
                // search and consumes the event. With empty text it shows a hint and returns
                // false, so the action falls through to default handling.
                if(actionId== EditorInfo.IME_ACTION_SEARCH){
                    if (!TextUtils.isEmpty(edittext.getText())){
                        initdataserchgroups(edittext.getText().toString());
                        return true;
                    }else {
                        Toast.makeText(QunzuSearchActivity.this,"输入文字再搜索",Toast.LENGTH_SHORT).show();
                    }
                }
                return false;
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The text button closes the screen just like the back arrow.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                QunzutuijianModle.DataBean dataBean = (QunzutuijianModle.DataBean) adpter.getItem(position);
            }
        });
    }

    private void initdata() {
      // Needs a cached USER object, since it is cast and its uid read while the URL is built.
      String url="https://api.forum.example/index.php?r=userProfile/qunRecommand&ec_auth3="+LocalApplication.cache.getAsString("EC_AUTH3")+"&ec_uid="+((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        MyStringObjectRequest mysr=new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The spin is stopped before parsing, so it ends even when the reply is not a
                // success.
                shuaxin.clearAnimation();
                Gson gson = new Gson();
                final QunzutuijianModle qunzutuijianModle = gson.fromJson(response, QunzutuijianModle.class);
                if (qunzutuijianModle.getResult()==1) {
                    // A fresh adapter is created on each success rather than updating the old one,
                    // so the list shows exactly the latest reply's data.
                    adpter = new QunzutuijianAdpter(QunzuSearchActivity.this,qunzutuijianModle.getData());
                    listview.setAdapter(adpter);
                }else {
                    Toast.makeText(QunzuSearchActivity.this, qunzutuijianModle.getMsg(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                shuaxin.clearAnimation();
                Toast.makeText(QunzuSearchActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
            }
        });
       HelperVolley.getInstance().getRequestQueue().add(mysr);
    }
    //搜索群
    private void initdataserchgroups(String searchkey) {
        // Hides rela1 as soon as a search starts, before the reply arrives.
        rela1.setVisibility(View.GONE);
        String url="https://api.forum.example/index.php?r=userProfile/SearchQun&ec_auth3="+LocalApplication.cache.getAsString("EC_AUTH3")+"&ec_uid="+((User) LocalApplication.cache.getAsObject("USER")).getEc_uid()
                +"&searchkey="+ URLEncoder.encode(searchkey);
        MyStringObjectRequest mysr=new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();
                final QunzutuijianModle qunzutuijianModle = gson.fromJson(response, QunzutuijianModle.class);
                if (qunzutuijianModle.getResult()==1) {
                    // Search results replace whatever list was showing, including the
                    // recommendations, by swapping in a new adapter.
                    adpter = new QunzutuijianAdpter(QunzuSearchActivity.this,qunzutuijianModle.getData());
                    listview.setAdapter(adpter);
                }else {
                    Toast.makeText(QunzuSearchActivity.this, qunzutuijianModle.getMsg(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Unlike the recommendation loader, a failed search does not touch the refresh
                // icon, since the search never started it spinning.
                Toast.makeText(QunzuSearchActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
            }
        });

        HelperVolley.getInstance().getRequestQueue().add(mysr);

    }


    private void initView() {
        rela1= (RelativeLayout) findViewById(R.id.rela1);
        shuaxin= (ImageView) findViewById(R.id.shuaxin);
        title= (TextView) findViewById(R.id.title);
        back= (ImageView) findViewById(R.id.back);

        RelativeLayout= (RelativeLayout) findViewById(R.id.RelativeLayout);
        edittext= (EditText) findViewById(R.id.edittext);
        button= (TextView) findViewById(R.id.button);
        linearlayout= (RelativeLayout) findViewById(R.id.linearlayout);
        textkn= (TextView) findViewById(R.id.textkn);
        listview= (ListView) findViewById(R.id.listview);
        activityqunzusearch= (RelativeLayout) findViewById(R.id.activity_qunzu_search);
    }

    @Override
    protected void onDestroy() {
        // Drops the adapter reference before the base class tears the screen down.
        if (adpter!=null){
            adpter=null;
            System.gc();
        }
        super.onDestroy();
    }
}
