/*
 * Shows the signed-in user's coin balance, with a back button and a row that opens a fixed post.
 * onCreate binds the views first, which also shows any "coin" string passed in the Intent. It then
 * sends a Volley request whose reply overwrites that text with the server's figure. Both steps
 * write the same coins TextView, so the view lookup has to finish before the request can answer.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyStringObjectRequest;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 途中奖励
 */

public class PointsActivity extends ParentActivity {
    ImageView back;
    RelativeLayout getcoins;
    TextView coins;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_points);
        initviews();
        intdata();
    }

    private void intdata() {
      // Builds a GET URL from the cached auth value and the cached USER's uid. A USER object must
      // already be in the cache, since it is cast and dereferenced here.
      String url="https://api.forum.example/index.php?r=userInfo/GetUserCoins&ec_auth3="+ LocalApplication.cache.getAsString("EC_AUTH3")+"&ec_uid="+((User)LocalApplication.cache.getAsObject("USER")).getEc_uid();
    MyStringObjectRequest mysr=new MyStringObjectRequest(url, new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try{
                JSONObject json=new JSONObject(response);
                // Only result 1 with data.coins changes the display. Any other result shows the
                // server msg when one is present, and a reply with no result key is ignored.
                if (json.has("result")){
                if (json.getInt("result")==1){
                    if(json.has("data")){
                        JSONObject json1=json.getJSONObject("data");
                        if (json1.has("coins")){
                          int coin=json1.getInt("coins");
                            // Counts of 10000 or more are shown in units of 万 with two decimals:
                            // 12345 becomes 1.2345 and prints as 1.23万, while 9999 stays 9999.
                            if (coin>=10000){
                                DecimalFormat df=new DecimalFormat("0.00");
                                String count=df.format((float) coin / 10000);
                                coins.setText(count + "万");
                            }else {
                                coins.setText(coin+"");
                            }
                        }
                    }
                }else {
                    if (json.has("msg")){
                        Toast.makeText(PointsActivity.this,json.getString("msg"),Toast.LENGTH_SHORT).show();
                    }

                }
                }
            }catch (JSONException e) {
                // Malformed JSON is only logged, so the text already on screen stays.
                e.printStackTrace();
            }
        }
    }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Toast.makeText(PointsActivity.this,"网络错误",Toast.LENGTH_SHORT).show();
        }
    });
     HelperVolley.getInstance().getRequestQueue().add(mysr);
    }

    private void initviews() {
        back= (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        coins= (TextView) findViewById(R.id.points);
        // An incoming coin value is displayed at once and kept until the server reply replaces it.
        if (getIntent().getStringExtra("coin")!=null){
            coins.setText(getIntent().getStringExtra("coin"));
        }

        getcoins= (RelativeLayout) findViewById(R.id.getpoints);
        getcoins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /*跳转帖子界面*/
                Intent peopleintent=new Intent(PointsActivity.this,NoteDescActivity.class);
                peopleintent.putExtra("TID",String.valueOf(2136677));
                startActivity(peopleintent);
            }
        });
    }
}
