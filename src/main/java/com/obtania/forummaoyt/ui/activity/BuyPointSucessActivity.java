/*
 * Shows the outcome of a points purchase. It reads the order number and the point amount from the
 * intent, asks the server for that order's payment status, and fills the screen from the answer.
 * For a paid order it posts a ToflushMainactivitydata(2) event on EventBus and shows the amount;
 * otherwise it switches the title and text to failure and hides the success image. The request is
 * tagged so that onDestroy can cancel it if the screen closes before the answer arrives. One
 * button opens the points history; the other, shown only when the screen is opened with the
 * "balance" tag, opens MaoytActivity.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;
import com.obtania.forummaoyt.util.ToflushMainactivitydata;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilLog;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * activity 充值成功。
 */
public class BuyPointSucessActivity extends ParentActivity {
    public static final String TAG = "BuyPointSucessActivity";
    private ImageView backIv;
    private TextView titleTv;
    private TextView pointTv;
    private Button historyBt;
    private ImageView sucessIm;

    private int point;
    private String payno;
    private RequestQueue requestQueue;
    Button go_equiry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buypoint_success);

        getOfIntent();
        findViews();
        initViews();
        initData();
    }

    /**
     * 获取Intent传递过来的值。
     */
    private void getOfIntent() {
        Intent intent = getIntent();
        payno = intent.getStringExtra("payno");
        // Defaults to 0 when the extra is missing, in which case the success text shows 0 points.
        point = intent.getIntExtra("point", 0);
    }

    /**
     * 控件查找类。
     */
    private void findViews() {
        backIv = (ImageView) findViewById(R.id.back);
        titleTv = (TextView) findViewById(R.id.titletext);
        pointTv = (TextView) findViewById(R.id.jifen);
        historyBt = (Button) findViewById(R.id.history_bt);
        sucessIm = (ImageView) findViewById(R.id.success_logo);
        go_equiry = (Button) findViewById(R.id.go_enquiry);
    }

    /**
     * 给控件设值和绑定监听事件。
     */
    private void initViews() {
        backIv.setOnClickListener((View v) -> finish());
        titleTv.setText("充值成功");
        historyBt.setOnClickListener((View v) -> {
            Intent intent = new Intent(BuyPointSucessActivity.this, Balance1Activity.class);
            intent.putExtra("tag", "integral");
            startActivity(intent);
            finish();
        });

        go_equiry.setOnClickListener((View v) -> {
            // A userType of "1" adds isOrder true; any other or missing value opens the same
            // screen at index 1 without it. Both paths finish this screen.
            if ("1".equals(LocalApplication.cache.getAsString("userType"))) {
                startActivity(new Intent(BuyPointSucessActivity.this, MaoytActivity.class).putExtra("index", 1).putExtra("isOrder", true));
            } else {
                startActivity(new Intent(BuyPointSucessActivity.this, MaoytActivity.class).putExtra("index", 1));
            }
            finish();
        });

        String tag = getIntent().getStringExtra("tag");
        // "balance".equals(tag) also handles a missing extra, which hides the button.
        if ("balance".equals(tag)) {
            go_equiry.setVisibility(View.VISIBLE);
        } else {
            go_equiry.setVisibility(View.GONE);
        }
    }

    /**
     * 通过网络请求获取数据并设置。
     */
    private void initData() {
        // Assigned here, and onCreate always calls initData, so onDestroy can rely on the field
        // being set.
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        //充值订单查询地址。
        String url = StringUtil.PAY_STATUS_URL
                + "&token=" + LocalApplication.cache.getAsString(USERTOKEN)
                + "&payno=" + payno;
        MyJsonObjectRequest request = new MyJsonObjectRequest(
                url,
                null,
                (JSONObject jsonObject) -> {
                    try {
                        //请求成功
                        if (jsonObject.getInt("result") == 0) {
                            final int payStatus = jsonObject.getJSONObject("data")
                                    .getInt("paystatus");
                            // 1 已支付。
                            if (1 == payStatus) {
                                //更新账户
                                EventBus.getDefault().post(new ToflushMainactivitydata(2));
                                // The amount shown is the value passed in the intent, formatted by
                                // Util.FormatNumber, not a value taken from the server response.
                                String str = "您已成功购买<font color='#ed0100'>"
                                        + Util.FormatNumber(point) + "</font>" +
                                        "<font color='#666666'> 积分</font>";
                                pointTv.setText(Html.fromHtml(str));
                            } else {//没有成功支付 显示失败。
                                pointTv.setText("充值失败");
                                titleTv.setText("充值失败");
                                sucessIm.setVisibility(View.GONE);
                            }
                        } else {//操作失败，打印错误信息。
                            Toast.makeText(this, jsonObject
                                    .getString("message"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        // A response without the expected fields is only logged, and the screen
                        // keeps its layout defaults.
                        UtilLog.e(TAG, e.getMessage());
                    }
                },
                (VolleyError volleyError) -> Toast.makeText(
                        this,
                        getResources().getString(R.string.WEBWARN),
                        Toast.LENGTH_SHORT
                ).show()
        );
        // onDestroy cancels by this tag. Volley does not deliver responses for cancelled requests,
        // so the callbacks do not update this screen after it is destroyed.
        request.setTag("Paystatus");
        requestQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestQueue.cancelAll("Paystatus");
    }
}
