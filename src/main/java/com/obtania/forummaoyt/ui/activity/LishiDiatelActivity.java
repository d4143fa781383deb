/*
 * Shows the details of one past buyer inquiry. The screen binds its views first, then sends one
 * JSON request built from a base URL, the cached user token and the "id" intent extra. The
 * response callback parses "data" with Gson and fills in the buyer's name, email, IP and phone,
 * the product block and the chat history. Each field that is missing or empty hides its row
 * instead of showing blank text.
 */
package com.obtania.forummaoyt.ui.activity;

import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.LishiDiaelModle;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.adapter.LishiDialeAdapter;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LishiDiatelActivity extends ParentActivity {

    SwipeRefreshLayout idswipely;
    TextView buyeremail;
    TextView buyername;
    TextView buyercompany;
    TextView buyerip;
    TextView mobile;
    LinearLayout buyermessage;
    TextView textView;
    SimpleDraweeView useravator;
    TextView productname;
    LinearLayout productlinearlayout;
    ListView chatlist;
    LinearLayout outlayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lishi_diatel);
        // initView must run before initData, because the response callback writes into the view
        // fields that initView assigns.
        initView();
        initData();
    }

    private void initData() {
        // The token and id are appended as plain query parameters, so a token "abc" and an id "42"
        // give the base URL followed by "&token=abc&id=42". A missing "id" extra is concatenated
        // as the text "null".
        String urll = StringUtil.LISHIDIATEL_URL + "&token=" + LocalApplication.cache.getAsString(USERTOKEN) + "&id=" + getIntent().getStringExtra("id");
        MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(urll,
                null,
                jsonObject -> {
                    try {
                        // Only a result of 0 is treated as success. Any other value shows the
                        // server's "message" text instead.
                        int result = jsonObject.getInt("result");
                        if (result == 0) {
                            // When "data" is absent, nothing is filled in and the title keeps the
                            // default "消息" set in initView.
                            if (jsonObject.has("data")) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                Gson gson = new Gson();
                                // The org.json object is turned back into a string so Gson can map
                                // it onto the model class.
                                LishiDiaelModle lishiDiaelModle = gson.fromJson(data.toString(), LishiDiaelModle.class);
                                String buyerName = lishiDiaelModle.getInquiry_info().getSendername();
                                String buyeremali = lishiDiaelModle.getInquiry_info().getSendermail();
                                // When a sender name exists, the title becomes "消息(name)", for
                                // example "消息(Li)". The email row is shown unless the email is
                                // empty or equals the fixed default address checked below.
                                if (!TextUtils.isEmpty(buyerName)) {
                                    textView.setText("消息(" + buyerName + ")");
                                    buyername.setText(buyerName);
                                    if (!TextUtils.isEmpty(buyeremali)) {
                                        if (!buyeremali.equals("ecer_webim_default@maoyt.com"))
                                            buyeremail.setText(buyeremali);
                                        else {
                                            buyeremail.setVisibility(View.GONE);
                                        }
                                    } else {
                                        buyeremail.setVisibility(View.GONE);
                                    }
                                } else {
                                    // Without a name, the title falls back to the part of the
                                    // email before "@". A value shaped like "x@y" gives "消息(x)".
                                    // An empty email or the default address leaves the plain "消息"
                                    // title.
                                    buyername.setVisibility(View.GONE);
                                    if (!TextUtils.isEmpty(buyeremali)) {
                                        if (!buyeremali.equals("ecer_webim_default@maoyt.com")) {
                                            String[] split = buyeremali.split("@");
                                            String s = split[0];
                                            textView.setText("消息(" + s + ")");
                                            buyeremail.setText(buyeremali);
                                        } else {
                                            buyeremail.setVisibility(View.GONE);
                                            textView.setText("消息");
                                        }
                                    } else {
                                        buyeremail.setVisibility(View.GONE);
                                        textView.setText("消息");
                                    }

                                }
                                // An empty IP or phone hides its row rather than showing blank
                                // text.
                                String ip = lishiDiaelModle.getInquiry_info().getIp();
                                if (ip.isEmpty()) {
                                    buyerip.setVisibility(View.GONE);
                                } else {
                                    buyerip.setText(ip);
                                }
                                String phoner = lishiDiaelModle.getInquiry_info().getSenderphone();
                                if (phoner.isEmpty()) {
                                    mobile.setVisibility(View.GONE);
                                } else {
                                    mobile.setText(phoner);
                                }
                                // Without product_info, the whole product block is hidden.
                                // Otherwise its picture URL is loaded into the image view and the
                                // name is styled as a blue underlined link.
                                if (lishiDiaelModle.getProduct_info() != null) {
                                    useravator.setImageURI(Uri.parse(lishiDiaelModle.getProduct_info().getPic_url()));
                                    productname.setText(lishiDiaelModle.getProduct_info().getName());
                                    // setFlags replaces every paint flag with the underline flag
                                    // alone. That is why anti-aliasing has to be switched back on
                                    // two lines later.
                                    productname.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                                    productname.setTextColor(Color.BLUE);
                                    productname.getPaint().setAntiAlias(true);
                                } else {
                                    productlinearlayout.setVisibility(View.GONE);
                                }
                                List<LishiDiaelModle.Message> message = lishiDiaelModle.getInquiry_info().getMessage();

                                // Drop system notices from the chat history
                                if (message != null) {
                                    // Entries are removed through the iterator so the list can
                                    // shrink during the loop without a
                                    // ConcurrentModificationException. A message is dropped only
                                    // when its content exactly equals one of the two notice texts.
                                    for (Iterator<LishiDiaelModle.Message> iterator = message.iterator(); iterator.hasNext(); ) {
                                        LishiDiaelModle.Message next = iterator.next();
                                        if (next.getContent().equals("seller online") || next.getContent().equals("浏览了你的站点")) {
                                            iterator.remove();
                                        }
                                    }
                                }
                                // The adapter is attached only if some messages remain after
                                // filtering. An empty history leaves the list without an adapter.
                                if (message != null && message.size() > 0) {
                                    LishiDialeAdapter lishiDialeAdapter = new LishiDialeAdapter(this, message);
                                    chatlist.setAdapter(lishiDialeAdapter);
                                }

                            }
                        } else {
                            String string = jsonObject.getString("message");
                            Toast.makeText(LishiDiatelActivity.this, string, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // JSON errors are only logged, so the screen keeps whatever defaults and
                        // partial values were already set.
                        e.printStackTrace();
                    }
                },
                volleyError -> {
                }
        );
        // The request is sent on the shared Volley queue, which delivers the response on the main
        // thread, so the callback can touch the views directly.
        HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    private void initView() {
        textView = findViewById(R.id.title_center_tv);
        // Default title, shown until a successful response replaces it.
        textView.setText("消息");
        buyeremail = findViewById(R.id.buyeremail);
        buyername = findViewById(R.id.buyername);
        buyercompany = findViewById(R.id.buyercompany);
        buyerip = findViewById(R.id.buyerip);
        mobile = findViewById(R.id.mobile);
        buyermessage = findViewById(R.id.buyermessage);
        useravator = findViewById(R.id.user_avator);
        productname = findViewById(R.id.productname);
        productlinearlayout = findViewById(R.id.productlinearlayout);
        chatlist = findViewById(R.id.chat_list);
        outlayout = findViewById(R.id.outlayout);

        // The back icon simply finishes this activity.
        findViewById(R.id.back_iv).setOnClickListener(v -> {
            finish();
        });
    }
}
