/*
 * Lets a user whose point balance is too small buy a point package and pay for it. The starting
 * balance, the cost and an item id come from the launching intent. A list request fills the level
 * grid and shows the payment rows the server allows, then selects the first enabled level. Each
 * selected level fetches its price, and the pay button asks the server for an order. That order is
 * paid either through PayTask on a worker thread, reported back via mHandler, or through IWXAPI.
 * Click handlers and responses share mPoint, paytype, point and payno.
 */
package com.obtania.forummaoyt.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.PayResult;
import com.obtania.forummaoyt.bean.Point;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.model.WxResult;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.SharePreferencesUtil;
import com.obtania.forummaoyt.util.StringUtil;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilLog;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LackPointsActivity extends ParentActivity {

    private GridView leveGv;
    public static final String TAG = "LackPointsActivity";
    /**
     * Filled only by initData's response; LevelAdapter holds this same list reference, so the grid
     * reads whatever is added here.
     */
    private List<Point> pointList = new ArrayList<>();
    private LevelAdapter adapter;
    private TextView pointTailTv;
    /**
     * Keyed by level and cleared before each insert, so it holds at most one entry; the adapter
     * highlights a cell when its level is a key here.
     */
    private HashMap<Integer, Point> pointSelectList = new HashMap<>();
    private ImageView backIv;
    private String leftpoints;
    private String points;
    private String iid;
    private RequestQueue requestQueue;
    private TextView buyPointsTv;
    private TextView moneyTv;
    private RelativeLayout aipayLayout;
    private RelativeLayout wechatLayout;
    private CheckBox aipayCb;
    private CheckBox wechatCb;
    private Button goPayBt;
    /**
     * 0 means no payment method chosen, 1 the PayTask path, 2 the IWXAPI path; only the two row
     * click handlers change it.
     */
    private int paytype = 0;
    /**
     * Last tapped level; the pay button reads it, and price responses compare against it to drop
     * replies for an older tap.
     */
    private Point mPoint;
    private Dialog pd;

    IWXAPI msgApi;

    /**
     * Order number from the pay response; the PayTask success branch in mHandler forwards it to
     * the success screen.
     */
    private String payno;
    /**
     * Preference key under which the IWXAPI path stores "lack" before handing off the payment.
     */
    private static final String WXPAY_TOAC = "wxtoactivity";
    /**
     * Total points from the latest price response, forwarded to the success screen as the "point"
     * extra.
     */
    int point;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of these calls matters: initViews builds its text from the extras read by
        // getOfIntent and needs the views from findViews, and initData assigns requestQueue, which
        // the click handlers use.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lack_points);
        getOfIntent();
        findViews();
        initViews();
        initData();
    }

    private void getOfIntent() {
        Intent i = getIntent();
        leftpoints = i.getStringExtra("leftpoints");
        points = i.getStringExtra("points");
        iid = i.getStringExtra("iid");
    }

    private void findViews() {
        backIv = (ImageView) findViewById(R.id.back);
        pointTailTv = (TextView) findViewById(R.id.point_tail);
        leveGv = (GridView) findViewById(R.id.level);
        buyPointsTv = (TextView) findViewById(R.id.jife_tv);
        moneyTv = (TextView) findViewById(R.id.money_tv);
        goPayBt = (Button) findViewById(R.id.buy_points_bt);
        aipayLayout = (RelativeLayout) findViewById(R.id.zhifubao_layout);
        wechatLayout = (RelativeLayout) findViewById(R.id.weixin_layout);
        aipayCb = (CheckBox) findViewById(R.id.zhifubao_cb);
        wechatCb = (CheckBox) findViewById(R.id.weixin_cb);

        // Both payment rows stay hidden until the list response names typeid 1 or 2.
        aipayLayout.setVisibility(View.GONE);
        wechatLayout.setVisibility(View.GONE);
    }

    private void initViews() {
        backIv.setOnClickListener(v -> finish());
        // The balance and the cost are wrapped in red font tags so Html.fromHtml renders them
        // highlighted inside the sentence.
        String tail = "您当前的余额为" + "<font color='#ed0100'>" + leftpoints + "</font>" +
                "积分，确认该条采购意向需要消费" + "<font color='#ed0100'>" + points + "</font>" +
                "积分，请进行积分充值，充值后将确认该条采购意向，并扣除相应积分。";
        pointTailTv.setText(Html.fromHtml(tail));
        leveGv.setOnItemClickListener((parent, view, position, id) -> {
            mPoint = pointList.get(position);
            // Tapping the level that is already selected does nothing, so no duplicate price
            // request is sent.
            if (pointSelectList.containsKey(mPoint.getLevel())) {
                return;
            }
            pointSelectList.clear();
            pointSelectList.put(mPoint.getLevel(), mPoint);
            // Price lookup for the tapped level, authorised by the cached user token.
            String URL = StringUtil.GETPAY_PRECE + "&token=" + LocalApplication.cache.getAsString(USERTOKEN) + "&level=" + mPoint.getLevel();
            final Point tapped = mPoint;
            MyJsonObjectRequest gotopay = new MyJsonObjectRequest(URL, null, response -> {
                // A price for a level that is no longer selected is ignored.
                if (tapped != mPoint) {
                    return;
                }
                try {
                    if (response.getInt("result") == 0) {
                        JSONObject obj = response.getJSONObject("data");
                        // totalpoints is also saved under "pointdone" and kept in the point field
                        // for the success screen.
                        if (obj.has("totalpoints")) {
                            point = obj.getInt("totalpoints");
                            SharePreferencesUtil.getInstance().savaKeyValue("pointdone",String.valueOf(point));
                            String str = "<font color='#333333'>充值积分：</font><font color='#ed0100'>" + Util.FormatNumber(point) + "</font><font color='#333333'> 积分</font>";
                            buyPointsTv.setText(Html.fromHtml(str));
                        }
                        if (obj.has("totalprice")) {
                            int price = obj.getInt("totalprice");
                            if(obj.has("discount")){
                                if(!"1".equals(obj.getString("discount"))){
                                    // The server's discount fraction is scaled by ten for the
                                    // label, e.g. "0.8" becomes 8.0 and the text reads "（8.0折）"; a
                                    // value of exactly "1" takes the plain label below.
                                    float discount = Float.valueOf(obj.getString("discount"))*10;
                                    String s = "（"+discount+"折）：";
                                    String str = "<font color='#333333'>支付金额"+s+"</font><font color='#ed0100'>￥" + Util.FormatNumber(price) + "</font>";
                                    moneyTv.setText(Html.fromHtml(str));
                                }else{
                                    String str = "<font color='#333333'>支付金额：</font><font color='#ed0100'>￥" + Util.FormatNumber(price) + "</font>";
                                    moneyTv.setText(Html.fromHtml(str));
                                }
                            }else{
                                // Without a discount key, only the bare label is shown and the
                                // price is left out.
                                moneyTv.setText("支付金额：");
                            }
                        }
                    } else {
                        Toast.makeText(this, response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    UtilLog.e(TAG, e.getMessage());
                }
            }, error -> Toast.makeText(this, this.getResources().getString(R.string.WEBWARN), Toast.LENGTH_SHORT).show());
            gotopay.setTag("GetTotalPrice");
            requestQueue.add(gotopay);
            // Redraws the grid right away so the highlight moves before the price arrives.
            adapter.notifyDataSetChanged();
        });
        goPayBt.setOnClickListener(v -> {
            // Checks run in this order: repeated taps, payment method, selected level, then
            // whether that level is enabled.
            if (Util.isFastClick()) return;
            if (paytype == 0) {
                Toast.makeText(this, "请选择支付方式", Toast.LENGTH_SHORT).show();
                return;
            }
            if (mPoint == null) {
                Toast.makeText(this, "请选择充值金额", Toast.LENGTH_SHORT).show();
                return;
            }

            if (1 != mPoint.getEnable()) {
                Toast.makeText(this, "该充值金额不可用", Toast.LENGTH_SHORT).show();
                return;
            }

            int level = mPoint.getLevel();
            // The order request carries the item id, level and payment type plus a fixed pay_from
            // value of 4.
            String URL = StringUtil.GO_PAY_URL + "&token=" + LocalApplication.cache.getAsString(USERTOKEN) + "&iid=" + iid + "&level=" + level + "&paytype=" + paytype+"&pay_from=4";
            MyJsonObjectRequest gotopay = new MyJsonObjectRequest(URL, null, response -> {
                try {
                    if (response.getInt("result") == 0) {
                        JSONObject obj = response.getJSONObject("data");
                        if (obj.has("retstring")) {
                            // For paytype 1 this is an order string that is URL-decoded before
                            // payV2; for paytype 2 the same key holds a JSON object that is parsed
                            // into WxResult below.
                            final String retstring = obj.getString("retstring");
                            if (1 == paytype) { //支付宝
                                // payV2 blocks until the payment UI finishes, so it runs on its
                                // own thread and posts the result map to mHandler for handling on
                                // the main thread.
                                Runnable payRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        PayTask alipay = new PayTask(LackPointsActivity.this);
                                        Map<String, String> result = alipay.payV2(URLDecoder.decode(retstring), true);
                                        Message msg = new Message();
                                        msg.what = SDK_PAY_FLAG;
                                        msg.obj = result;
                                        mHandler.sendMessage(msg);
                                    }
                                };
                                Thread payThread = new Thread(payRunnable);
                                payThread.start();
                            } else if (2 == paytype) { //微信
                                Gson gson=new Gson();
                                WxResult wxResult = gson.fromJson(obj.getJSONObject("retstring").toString(), WxResult.class);
                                PayReq request = new PayReq();
                                // The app id comes from the server response; it is registered here
                                // and also copied into the static StringUtil.appidwxpay.
                                msgApi = WXAPIFactory.createWXAPI(this, null);
                                msgApi.registerApp(wxResult.getAppid());
                                StringUtil.appidwxpay = wxResult.getAppid();
                                request.appId = wxResult.getAppid();
                                request.partnerId = wxResult.getPartnerid();
                                request.prepayId = wxResult.getPrepayid();
                                request.packageValue = "Sign=WXPay";
                                request.nonceStr = wxResult.getNoncestr();
                                request.timeStamp = wxResult.getTimestamp();
                                request.sign = wxResult.getSign();
                                msgApi.sendReq(request);
                                // The outcome of this path does not come back through mHandler;
                                // this activity only records the "lack" marker under WXPAY_TOAC.
                                SharePreferencesUtil.getInstance().savaKeyValue(WXPAY_TOAC,"lack");

                            }
                        }
                        // payno is stored both in the field and in preferences, whichever payment
                        // type was used.
                        if (obj.has("payno")) {
                            payno = obj.getString("payno");
                            SharePreferencesUtil.getInstance().savaKeyValue("payno",payno);
                        }
                    } else {
                        Toast.makeText(this, response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    UtilLog.e(TAG, e.getMessage());
                }
            }, error -> Toast.makeText(this, this.getResources().getString(R.string.WEBWARN), Toast.LENGTH_SHORT).show());
            gotopay.setTag("gopay");
            requestQueue.add(gotopay);
        });

        aipayLayout.setOnClickListener(v -> {
            // Tapping a row toggles it: if it is checked, it is cleared and paytype returns to 0;
            // otherwise it is selected and the other row is cleared, so at most one method is
            // active.
            if (aipayCb.isChecked()) {
                aipayCb.setChecked(false);
                paytype = 0;
            } else {
                paytype = 1;
                aipayCb.setChecked(true);
                wechatCb.setChecked(false);
            }
        });

        wechatLayout.setOnClickListener(v -> {
            if (wechatCb.isChecked()) {
                wechatCb.setChecked(false);
                paytype = 0;
            } else {
                wechatCb.setChecked(true);
                paytype = 2;
                aipayCb.setChecked(false);
            }
        });

        // The checkboxes ignore direct taps, so only the row handlers change them and paytype
        // always stays in step with their state.
        wechatCb.setClickable(false);
        aipayCb.setClickable(false);
    }

    private static final int SDK_PAY_FLAG = 1;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG:
                    // PayResult wraps the map returned by payV2 and exposes its status and result
                    // strings.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultBack = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    UtilLog.e("HttpRe", "" + resultStatus + "   " + resultBack);
                    UtilLog.e("HttpRe", resultBack);
                    // Status "9000" opens BuyPointSucessActivity with payno, point and tag "lack"
                    // and closes this screen, "6001" shows a cancellation toast, and any other
                    // status shows a failure toast.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 跳转到添加成功
                        Intent intent = new Intent(LackPointsActivity.this, BuyPointSucessActivity.class);
                        intent.putExtra("payno", payno);
                        intent.putExtra("point", point);
                        intent.putExtra("tag", "lack");
                        startActivity(intent);
                        finish();
                    } else if (TextUtils.equals(resultStatus, "6001")) {
                        Toast.makeText(LackPointsActivity.this, "支付取消", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(LackPointsActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void initData() {
        // requestQueue is first assigned here; the click handlers and onDestroy both rely on it.
        requestQueue = HelperVolley.getInstance().getRequestQueue();

        String URL = StringUtil.POINT_LIST_URL + "&token=" + LocalApplication.cache.getAsString(USERTOKEN) +
                "&id=" + iid;
        // The loading dialog can be dismissed by touching outside; it is cancelled on success and
        // dismissed on error.
        pd = createLoadingDialog(LackPointsActivity.this, "");
        pd.setCanceledOnTouchOutside(true);
        pd.show();
        // logged without the user token
        UtilLog.e(TAG, StringUtil.POINT_LIST_URL + "&id=" + iid);
        MyJsonObjectRequest request = new MyJsonObjectRequest(URL, null,
                response -> {
                    pd.cancel();
                    UtilLog.e(TAG, response.toString());
                    try {
                        if (response.getInt("result") == 0) {
                            if(response.has("data")){
                                JSONObject objData = response.getJSONObject("data");
                                // Each element is converted to a Point and appended, and the
                                // adapter below wraps the same list.
                                JSONArray points = objData.getJSONArray("point");
                                for (int i = 0; i < points.length(); i++) {
                                    Point point = JsonUtil.convertJsonToObj(points.getJSONObject(i), Point.class);
                                    pointList.add(point);
                                }
                                adapter = new LevelAdapter(pointList, this);
                                leveGv.setAdapter(adapter);

                                if(pointList !=null){
                                    // Programmatically clicks the first enabled level, which runs
                                    // the item click handler and fetches its price; if no level is
                                    // enabled, nothing is selected and the pay button later asks
                                    // for an amount.
                                    for (int i = 0; i < pointList.size(); i++) {
                                        Point point = pointList.get(i);
                                        if(1==point.getEnable()){
                                            leveGv.performItemClick(leveGv.getChildAt(i), i, leveGv.getItemIdAtPosition(i));
                                            break;
                                        }
                                    }
                                }


                                try {
                                    // optJSONArray returns null when "paytype" is absent; the
                                    // resulting exception is caught right here, so both payment
                                    // rows stay hidden while the grid still shows.
                                    JSONArray pay = objData.optJSONArray("paytype");
                                    for (int i = 0; i < pay.length(); i++) {
                                        String typeid = pay.optJSONObject(i).optString("typeid");
                                        if ("1".equals(typeid)) {
                                            aipayLayout.setVisibility(View.VISIBLE);
                                        } else if ("2".equals(typeid)) {
                                            wechatLayout.setVisibility(View.VISIBLE);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            Toast.makeText(this, response.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        UtilLog.e(TAG, e.getMessage());
                        Toast.makeText(this, "操作失败，请稍后再试", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    pd.dismiss();
                    Toast.makeText(this, this.getResources().getString(R.string.WEBWARN), Toast.LENGTH_SHORT).show();
                });
        request.setTag("getPointsList");
        requestQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every request this screen issued by its tag, so Volley delivers no responses
        // after the activity is destroyed.
        requestQueue.cancelAll("getPointsList");
        requestQueue.cancelAll("gopay");
        requestQueue.cancelAll("GetTotalPrice");
    }

    /**
     * Inner class, so getView can read the outer pointSelectList to decide the highlight; item ids
     * are simply positions.
     */
    class LevelAdapter extends BaseAdapter {
        private List<Point> pointList;
        private Context context;

        public LevelAdapter(List<Point> pointList, Context context) {
            this.pointList = pointList;
            this.context = context;
        }

        @Override
        public Object getItem(int position) {
            return pointList.get(position);
        }

        @Override
        public int getCount() {
            return pointList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            View view = null;
            // Standard view reuse: a new cell is inflated only when convertView is null, otherwise
            // its stored ViewHolder is taken from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.item_point_list, null);
                holder.nameText = (TextView) view.findViewById(R.id.point_tv);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }

            if (pointList != null && pointList.size() != 0) {
                Point point = pointList.get(position);
                // A nonzero gift adds it in parentheses after the base amount, e.g. point 1000
                // with giftpoint 100 shows both numbers; a gift of 0 shows only the base amount.
                if (point.getGiftpoint() != 0) {
                    holder.nameText.setText("充值" + Util.FormatNumber(Integer.valueOf(point.getPoint())) + "送(" + Util.FormatNumber(Integer.valueOf(point.getGiftpoint())) + ")积分");
                } else {
                    holder.nameText.setText("充值" + Util.FormatNumber(Integer.valueOf(point.getPoint())) + "积分");
                }

                // The selected level gets white text on the yellow-bordered background; every
                // other cell is reset to dark text on the gray border, because recycled views may
                // still carry the highlight.
                if (pointSelectList.containsKey(point.getLevel())) {
                    holder.nameText.setTextColor(getResources().getColor(R.color.white));
                    holder.nameText.setBackgroundResource(R.drawable.buttomyellowborder);
                } else {
                    holder.nameText.setTextColor(getResources().getColor(R.color.dialgtextblack));
                    holder.nameText.setBackgroundResource(R.drawable.buttongrayboard);
                }
            }
            return view;
        }

        /**
         * Caches the single label so a reused cell does not need another findViewById.
         */
        class ViewHolder {
            TextView nameText;
        }
    }
}
