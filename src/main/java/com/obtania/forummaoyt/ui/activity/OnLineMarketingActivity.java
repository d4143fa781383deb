package com.obtania.forummaoyt.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;

import org.json.JSONObject;

/**
 * "即时营销" of the "me" tab: the web chat ("webim") through which visitors of the company site reach
 * the user. The enquiry-centre home data (StringUtil.INDEXURL, cached as WEBIM at login) gives it
 * either as the address of its console, which is shown, or as a switch ("1" on, else off), whose
 * state is shown; without an enquiry-centre account there is none.
 */
public class OnLineMarketingActivity extends ParentActivity {
    private WebView webView;
    private TextView tipTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_marketing);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        tipTv = (TextView) findViewById(R.id.online_marketing_tip);
        webView = (WebView) findViewById(R.id.online_marketing_web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        String token = LocalApplication.cache.getAsString(USERTOKEN);
        String webim = LocalApplication.cache.getAsString("WEBIM");
        if (!TextUtils.isEmpty(webim)) {
            show(webim);
        } else if (TextUtils.isEmpty(token)) {
            showTip("升级宜选通或旺站后可使用即时营销。");
        } else {
            loadWebim(token);
        }
    }

    private void loadWebim(String token) {
        MyJsonObjectRequest request = new MyJsonObjectRequest(StringUtil.INDEXURL + "&token=" + token, null, response -> {
            JSONObject data = response.optJSONObject("data");
            JSONObject user = data == null ? null : data.optJSONObject("user");
            String webim = user == null ? "" : user.optString("webim");
            if (response.optInt("result", -1) == 0 && user != null) {
                LocalApplication.cache.put("WEBIM", webim);
                show(webim);
            } else {
                showTip(response.optString("msg", "暂未开通即时营销"));
            }
        }, error -> showTip(getString(R.string.bad_net)));
        request.setTag("onlineMarketing");
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    private void show(String webim) {
        if (webim.startsWith("http")) {
            webView.loadUrl(webim);
        } else if ("1".equals(webim)) {
            showTip("即时营销已开通：网站访客的在线咨询会以消息发送给您。");
        } else {
            showTip("暂未开通即时营销");
        }
    }

    private void showTip(String tip) {
        tipTv.setText(tip);
        tipTv.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        HelperVolley.getInstance().getRequestQueue().cancelAll("onlineMarketing");
        webView.destroy();
        super.onDestroy();
    }
}
