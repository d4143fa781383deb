/*
 * Shows whether the web chat switch is on. The cached WEBIM value is used first. If there is none
 * and there is no USERTOKEN, an upgrade hint is shown; with a token, the value is loaded from
 * StringUtil.INDEXURL, cached as WEBIM and shown. The request is tagged so that onDestroy can
 * cancel it.
 */
package com.obtania.forummaoyt.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;

import org.json.JSONObject;

/**
 * "即时营销" of the "me" tab: whether the web chat ("webim") through which visitors of the company
 * site reach the user is open. The switch ("1" on) comes with the enquiry-centre home data
 * (StringUtil.INDEXURL, cached as WEBIM at login); without an enquiry-centre account there is none.
 */
public class OnLineMarketingActivity extends ParentActivity {
    private TextView tipTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_marketing);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        tipTv = (TextView) findViewById(R.id.online_marketing_tip);
        String token = LocalApplication.cache.getAsString(USERTOKEN);
        String webim = LocalApplication.cache.getAsString("WEBIM");
        // Any non-empty cached value, "0" included, is shown without asking the server again.
        if (!TextUtils.isEmpty(webim)) {
            show(webim);
        } else if (TextUtils.isEmpty(token)) {
            tipTv.setText("升级宜选通或旺站后可使用即时营销。");
        } else {
            loadWebim(token);
        }
    }

    private void loadWebim(String token) {
        MyJsonObjectRequest request = new MyJsonObjectRequest(StringUtil.INDEXURL + "&token=" + token, null, response -> {
            JSONObject data = response.optJSONObject("data");
            JSONObject user = data == null ? null : data.optJSONObject("user");
            // Success needs result 0 and a data.user object; a missing result counts as -1.
            // Otherwise the server's msg, or a default text, is shown.
            if (response.optInt("result", -1) == 0 && user != null) {
                LocalApplication.cache.put("WEBIM", user.optString("webim"));
                show(user.optString("webim"));
            } else {
                tipTv.setText(response.optString("msg", "暂未开通即时营销"));
            }
        }, error -> tipTv.setText(getString(R.string.bad_net)));
        request.setTag("onlineMarketing");
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    private void show(String webim) {
        // Only the exact string "1" counts as open. Anything else, an empty value included, shows
        // the not-opened text.
        tipTv.setText("1".equals(webim) ? "即时营销已开通：网站访客的在线咨询会以消息发送给您。" : "暂未开通即时营销");
    }

    @Override
    protected void onDestroy() {
        HelperVolley.getInstance().getRequestQueue().cancelAll("onlineMarketing");
        super.onDestroy();
    }
}
