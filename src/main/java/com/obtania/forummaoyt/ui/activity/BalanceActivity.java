/*
 * Shows the user's point balance and lets them buy more points through WeChat Pay or Alipay.
 * onCreate binds the views, wires the click handlers, then initData sends two Volley requests: one
 * for the balance, which is shown red with a caution at or below a threshold, and one for the
 * buyable levels and enabled payment types, which fills the grid and selects the first enabled
 * level. Selecting a level fetches its point and price totals. The pay button then posts the
 * chosen level and paytype, and the response either sends a WeChat PayReq or runs Alipay on a
 * worker thread whose result comes back through mHandler. The fields level, paytype, point and
 * payno carry state between these steps and the success screen.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.PayResult;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.model.ForpayLevel;
import com.obtania.forummaoyt.model.WxResult;
import com.obtania.forummaoyt.ui.adapter.Gridviewadapter;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.SharePreferencesUtil;
import com.obtania.forummaoyt.util.StringUtil;
import com.obtania.forummaoyt.util.Util;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceActivity extends ParentActivity {
    private ImageView back;
    private LinearLayout caution;
    private TextView number;
    RequestQueue requestQueue;
    MyJsonObjectRequest jsonObjectRequest;
    /**
     * Created again and registered with the returned appid on every WeChat pay response, so it
     * holds whichever app id the last response carried.
     */
    private IWXAPI msgApi = null;
    /**
     * Stays null until a grid item is selected, and the pay button refuses to proceed while it is
     * null. It is overwritten on every selection, including the automatic one after the levels
     * load.
     */
    private String level = null;
    private static final int SDK_PAY_FLAG = 1;
    /**
     * Shared-preference key under which the WeChat branch records "balance" as the place the
     * payment started from.
     */
    private static final String WXPAY_TOAC = "wxtoactivity";
    /**
     * Set from the pay response and passed to BuyPointSucessActivity when Alipay reports success.
     */
    private String payno;
    /**
     * Parsed from totalpoints in the price response for the selected level, and later handed to
     * the success screen as the "point" extra.
     */
    private int point;
    private RelativeLayout addmoney;
    GridView gridView;
    Gridviewadapter gridviewadapter;
    RelativeLayout weixinpay;
    RelativeLayout zhibaopay;
    TextView buypoints;
    TextView payment_amount;
    Button gotopay;
    CheckBox wxbox;
    CheckBox zfbox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance);
        initview();
        addlistener();
        initData();
        if (weixinpay.getVisibility() == View.VISIBLE) {
            weixinpay.performClick();
        }
    }

    /**
     * The two pay rows behave as a radio pair. Each sets paytype (1 for the Alipay branch, 2 for
     * the WeChat branch) and ticks its own checkbox while clearing the other.
     */
    private void addlistener() {
        back.setOnClickListener(v -> finish());
        weixinpay.setOnClickListener(view -> {
            paytype = 2;
            wxbox.setChecked(true);
            zfbox.setChecked(false);
        });

        zhibaopay.setOnClickListener(view -> {
            paytype = 1;
            wxbox.setChecked(false);
            zfbox.setChecked(true);
        });


        gotopay.setOnClickListener(v -> {
            //防止多次点击
            if (Util.isFastClick()) {
                return;
            }
            // paytype starts at -1 and changes only when a pay row is tapped, so the user must
            // pick a method explicitly.
            if (paytype == -1) {
                Toast.makeText(this, "请选择充值方式", Toast.LENGTH_SHORT).show();
                return;
            }
            if (level == null) {
                Toast.makeText(this, "请选择充值金额", Toast.LENGTH_SHORT).show();
                return;
            }
            // The logged URL leaves out the token that the real request below carries.
            Log.e("gopay", StringUtil.GOTO_PAY + "&level=" + level + "&paytype=" + paytype + "&pay_from=4");
            // The server echoes the paytype inside data. retstring is a JSON object of WeChat
            // fields for paytype "2" and an encoded Alipay order string for paytype "1".
            MyStringObjectRequest myStringObjectRequest = new MyStringObjectRequest(StringUtil.GOTO_PAY + "&token=" + LocalApplication.cache.getAsString(USERTOKEN) + "&level=" + level + "&paytype=" + paytype + "&pay_from=4", response -> {
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.has("result")) {
                        try {
                            // A result of 0 means the order was created. Any other value shows the
                            // server's message and starts no payment.
                            if (object.getInt("result") == 0) {
                                if (object.has("data")) {
                                    JSONObject data = object.getJSONObject("data");
                                    if (data.has("paytype")) {
                                        if ("2".equals(data.getString("paytype"))) {
                                            // Gson maps the retstring object onto WxResult, and
                                            // its fields are copied one for one into the PayReq
                                            // below.
                                            WxResult wxResult = new Gson().fromJson(data.getJSONObject("retstring").toString(), WxResult.class);
                                            msgApi = WXAPIFactory.createWXAPI(this, null);
                                            msgApi.registerApp(wxResult.getAppid());
                                            // The app id is also kept in the shared static
                                            // StringUtil.appidwxpay, outside this activity
                                            // instance.
                                            StringUtil.appidwxpay = wxResult.getAppid();
                                            PayReq req = new PayReq();
                                            req.appId = wxResult.getAppid();
                                            req.partnerId = wxResult.getPartnerid();
                                            req.prepayId = wxResult.getPrepayid();
                                            // WeChat expects this fixed package value, unlike the
                                            // other fields, which come from the server.
                                            req.packageValue = "Sign=WXPay";
                                            req.nonceStr = wxResult.getNoncestr();
                                            req.timeStamp = wxResult.getTimestamp();
                                            req.sign = wxResult.getSign();
                                            req.extData = "balance"; // optional
                                            msgApi.sendReq(req);
                                            // Records in preferences that this WeChat payment
                                            // started from the balance screen. No WeChat result is
                                            // handled in this class.
                                            SharePreferencesUtil.getInstance().savaKeyValue(WXPAY_TOAC, "balance");
                                        }
                                        if ("1".equals(data.getString("paytype"))) {

                                            String payinfo = data.getString("retstring");
                                            Runnable payRunnable = new Runnable() {

                                                @Override
                                                public void run() {
                                                    PayTask alipay = new PayTask(BalanceActivity.this);
                                                    // retstring is URL-decoded before payV2. payV2
                                                    // blocks until the Alipay flow ends, so the result
                                                    // map is posted to mHandler with SDK_PAY_FLAG and
                                                    // handled back on the main thread.
                                                    Map<String, String> result = alipay.payV2(URLDecoder.decode(payinfo), true);
                                                    Message msg = new Message();
                                                    msg.what = SDK_PAY_FLAG;
                                                    msg.obj = result;
                                                    mHandler.sendMessage(msg);
                                                }
                                            };
                                            // 必须异步调用
                                            Thread payThread = new Thread(payRunnable);
                                            payThread.start();

                                        }
                                        // payno is kept both in the field, for the Alipay success
                                        // intent, and in preferences under "payno". It is read
                                        // after both branches, so it is stored whichever method
                                        // was used.
                                        if (data.has("payno")) {
                                            payno = data.getString("payno");
                                            SharePreferencesUtil.getInstance().savaKeyValue("payno", payno);
                                        }
                                    }

                                }
                            } else {
                                Toast.makeText(this, object.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }, error -> {
                Toast.makeText(this, "网络出错拉~", Toast.LENGTH_SHORT).show();
            });
            // Caching is off so that every press creates a fresh order on the server instead of
            // reusing an earlier response.
            myStringObjectRequest.setShouldCache(false);
            HelperVolley.getInstance().getRequestQueue().add(myStringObjectRequest);
        });


    }

    /**
     * Sends the balance request and the levels request together. Their responses can arrive in
     * either order, and neither depends on the other.
     */
    private void initData() {
        String urls = StringUtil.BALANCE_URL + "&token=" + LocalApplication.cache.getAsString(ParentActivity.USERTOKEN);
        MyStringObjectRequest jsonObjectRequest = new MyStringObjectRequest(urls, response -> {

            try {
                JSONObject json = new JSONObject(response);
                int result = json.optInt("result");
                if (result == 0) {//成功
                    if (json.has("data")) {
                        JSONObject data_bj = json.optJSONObject("data");
                        double leftPoints;
                        try {
                            // A missing or non-numeric leftpoints falls back to 0.0, which then
                            // shows as 0.00 in red with the caution visible.
                            leftPoints = Double.parseDouble(data_bj.optString("leftpoints"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            leftPoints = 0.0;
                        }
                        // The threshold is strict. For example, 800.0 gives a red "800.00" with
                        // the caution shown, while 800.5 gives a dark grey "800.50" with the
                        // caution hidden.
                        if (leftPoints > 800) {
                            caution.setVisibility(View.GONE);
                            number.setTextColor(Color.parseColor("#333333"));
                            DecimalFormat decimalFormat = new DecimalFormat("0.00");//构造方法的字符格式这里如果小数不足2位,会以0补足.
                            number.setText(decimalFormat.format(leftPoints));

                        } else {
                            caution.setVisibility(View.VISIBLE);
                            DecimalFormat decimalFormat = new DecimalFormat("0.00");//构造方法的字符格式这里如果小数不足2位,会以0补足.
                            number.setText(decimalFormat.format(leftPoints));
                            number.setTextColor(Color.RED);
                        }

                        // The single business object is wrapped in a one-element JSONArray before
                        // being stored in teamlist.
                        if (data_bj.has("business")) {
                            JSONObject participation = data_bj.optJSONObject("business");
                            JSONArray participationarr = new JSONArray();
                            participationarr.put(participation);
                            teamlist = participationarr;
                        }
                    } else {
                        // teamlist is cleared only when a successful response has no data. A
                        // non-zero result leaves the earlier value in place.
                        teamlist = null;
                    }

                } else if (json.has("message") && !TextUtils.isEmpty(json.optString("message"))) {
                    Toast.makeText(this, json.optString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }, error -> {

            // A failed balance request closes the screen. A failed levels request below only
            // shows a message.
            Toast.makeText(this, "网络出错拉~", Toast.LENGTH_SHORT).show();
            finish();

        });
        jsonObjectRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);


        MyStringObjectRequest myStringObjectRequest = new MyStringObjectRequest(StringUtil.FORPAY_LEVEL + "&token=" + LocalApplication.cache.getAsString(USERTOKEN), response -> {
            // Gson reads the whole levels response. The grid and pay rows are set up only when
            // result is 0.
            ForpayLevel forpayLevel = new Gson().fromJson(response.toString(), ForpayLevel.class);
            if (forpayLevel != null) {
                if (forpayLevel.getResult() == 0) {
                    // The adapter and the click handler read the same point list, so a grid
                    // position i maps to the same level in both.
                    gridviewadapter = new Gridviewadapter(this, forpayLevel.getData().getPoint());
                    gridView.setAdapter(gridviewadapter);
                    gridView.setOnItemClickListener((adapterView, view, i, l) -> {
                        //判断可选模块
                        if ("0".equals(gridviewadapter.getList().get(i).getEnable())) {
                            Toast.makeText(BalanceActivity.this, "该选项不可选", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        gridviewadapter.setPresspoint(i);
                        gridviewadapter.notifyDataSetChanged();
                        // level is updated before the price request goes out, and the request
                        // captures it as reqLevel so the stale-response check below has something
                        // to compare against.
                        level = forpayLevel.getData().getPoint().get(i).getLevel();
                        final String reqLevel = level;
                        // Each tap fetches the price for that level. A response for a level that is
                        // no longer selected is ignored.
                        MyStringObjectRequest myStringObjectRequest1 = new MyStringObjectRequest(StringUtil.GETPAY_PRECE + "&token=" + LocalApplication.cache.getAsString(USERTOKEN) + "&level=" + level, response1 -> {
                            if (!TextUtils.equals(reqLevel, level)) {
                                return;
                            }
                            try {
                                JSONObject object = new JSONObject(response1);
                                if (object.getInt("result") == 0) {
                                    if (object.has("data")) {
                                        JSONObject jsonObject = object.getJSONObject("data");
                                        try {
                                            if (jsonObject.has("totalpoints")) {
                                                // The points total is also saved to preferences
                                                // under "pointdone".
                                                point = Integer.parseInt(jsonObject.getString("totalpoints"));
                                                SharePreferencesUtil.getInstance().savaKeyValue("pointdone", String.valueOf(point));
                                                String points = Util.FormatNumber(point);
                                                // This String point shadows the int field for the
                                                // rest of the block. The field already holds the
                                                // parsed number.
                                                String point = points + "积分";

                                                SpannableStringBuilder style = new SpannableStringBuilder();

                                                style.append("充值积分：");
                                                SpannableString spannableString = new SpannableString(point);
                                                //设置指定位置颜色
                                                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#EE0000")), 0, points.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                                                style.append(spannableString);

                                                buypoints.setText(style);

                                            }
                                            if (jsonObject.has("totalprice")) {
                                                String money = "支付金额";
                                                //折扣
                                                if (jsonObject.has("discount") && !"1".equals(jsonObject.getString("discount"))) {
                                                    money += ("（" + Float.valueOf(jsonObject.getString("discount")) * 10 + "折）");
                                                }
                                                money = money + "：";
                                                // totalprice must be an integer string, and the
                                                // price is shown with the ￥ prefix.
                                                String moneyint = Util.FormatNumber(Integer.valueOf(jsonObject.getString("totalprice")));
                                                moneyint = "￥" + moneyint;

                                                SpannableStringBuilder style = new SpannableStringBuilder();
                                                style.append(money);
                                                SpannableString spannableString = new SpannableString(moneyint);
                                                //设置指定位置颜色
                                                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#EE0000")), 0, moneyint.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                                                style.append(spannableString);

                                                payment_amount.setText(style);
                                            }


                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        }, error -> {

                        });
                        myStringObjectRequest1.setShouldCache(false);
                        HelperVolley.getInstance().getRequestQueue().add(myStringObjectRequest1);
                    });
                    // performItemClick runs the listener above for the first enabled level, which
                    // selects it and fetches its price. The listener ignores the view argument, so
                    // it does not matter if getChildAt returns null before layout.
                    for (int i = 0; i < forpayLevel.getData().getPoint().size(); i++) {
                        if ("1".equals(forpayLevel.getData().getPoint().get(i).getEnable())) {
                            gridView.performItemClick(gridView.getChildAt(i), i, gridView.getItemIdAtPosition(i));
                            break;
                        }
                    }
                    // Both pay rows are hidden first and then shown only for typeids "1" and "2"
                    // in the response. If paytype is absent, both stay hidden and no method can be
                    // chosen.
                    weixinpay.setVisibility(View.GONE);
                    zhibaopay.setVisibility(View.GONE);

                    if (forpayLevel.getData().getPaytype() != null) {
                        for (ForpayLevel.Paytype p : forpayLevel.getData().getPaytype()) {
                            if ("1".equals(p.getTypeid()))
                                zhibaopay.setVisibility(View.VISIBLE);
                            if ("2".equals(p.getTypeid()))
                                weixinpay.setVisibility(View.VISIBLE);
                        }
                    }

                }
            }

        }, error -> {
            Toast.makeText(this, "网络出错拉~", Toast.LENGTH_SHORT).show();
        });
        myStringObjectRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(myStringObjectRequest);


    }


    /**
     * The handler is created while the activity is constructed on the main thread, so
     * handleMessage runs on the main looper even though the Alipay result is posted from the
     * worker thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        //支付成功
                        Intent intent = new Intent(BalanceActivity.this, BuyPointSucessActivity.class);
                        intent.putExtra("payno", payno);
                        intent.putExtra("point", point);
                        intent.putExtra("tag", "balance");
                        startActivity(intent);
                        finish();

                    } else {
                        // "6001" shows a cancel message. Any other status is appended to the
                        // failure toast so the code is visible to the user.
                        if (TextUtils.equals(resultStatus, "6001")) {
                            // 支付取消
                            Toast.makeText(BalanceActivity.this, "支付取消", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(BalanceActivity.this, "支付失败" + resultStatus, Toast.LENGTH_SHORT).show();
                        }
                        // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                    }

                    break;
                }

            }
        }
    };


    /**
     * Both pay rows start hidden and become visible only after the levels response lists their
     * payment types.
     */
    private void initview() {
        back = (ImageView) findViewById(R.id.back);
        caution = (LinearLayout) findViewById(R.id.caution);
        number = (TextView) findViewById(R.id.number);
        gridView = (GridView) findViewById(R.id.gridview);
        weixinpay = (RelativeLayout) findViewById(R.id.wxpay);
        weixinpay.setVisibility(View.GONE);
        zhibaopay = (RelativeLayout) findViewById(R.id.zfbpay);
        zhibaopay.setVisibility(View.GONE);
        buypoints = (TextView) findViewById(R.id.buypoints);
        payment_amount = (TextView) findViewById(R.id.payment_amount);
        gotopay = (Button) findViewById(R.id.gotopay);
        wxbox = (CheckBox) findViewById(R.id.wxcbox);
        zfbox = (CheckBox) findViewById(R.id.zfbcbox);
    }

    /**
     * -1 means no method chosen yet. Only the pay-row listeners set it, to 1 or 2.
     */
    int paytype = -1;
    JSONArray teamlist = null;//保存业务列表
}
