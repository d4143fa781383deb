/*
 * Displays one notice whose model arrives in the launching intent. Its title fills the header, and
 * its id plus the cached user token are sent to the notice-info endpoint through the shared Volley
 * queue. The returned HTML is rendered in a WebView set up for enlarged text.
 */
package com.obtania.forummaoyt.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.NoticeModel;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;

import org.json.JSONObject;

public class NoticeInfoActivity extends ParentActivity {
    private NoticeModel noticeModel;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_noticeinfo_layout);
        // Requires extras holding a Serializable NoticeModel under "model"; initView and initData
        // both read it, so it must be set before they run.
        noticeModel = (NoticeModel) getIntent().getExtras().getSerializable("model");
        initView();
        initData();
    }

    private void initView() {
        ((TextView) findViewById(R.id.title_center_tv)).setText(noticeModel.getTitle());
        webView = (WebView) findViewById(R.id.noticeinfo_webview);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setUseWideViewPort(true);//关键点
        webView.getSettings().setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        webView.getSettings().setJavaScriptEnabled(true);
        // Renders text at 280% of the normal size, offsetting the shrink that wide-viewport
        // overview mode applies to the HTML.
        webView.getSettings().setTextZoom(280);
        findViewById(R.id.title_left_layout).setOnClickListener((View view) -> finish());
    }

    private void initData() {
        // The request URL is NOTICE_INFO_URL followed by "&id=" and "&token=", with the token read
        // from the cache under USERTOKEN.
        MyJsonObjectRequest jsObj = new MyJsonObjectRequest(StringUtil.NOTICE_INFO_URL + "&id=" + noticeModel.getId() + "&token=" + LocalApplication.cache.getAsString(USERTOKEN),
                null,
                jsonObject -> {
                    try {
                        // A result of 0 means success, and only then is data.message loaded as
                        // HTML. Otherwise the server message is shown as a toast. Parse and
                        // network errors leave the WebView empty and show a toast.
                        if (jsonObject.getInt("result") == 0) {

                            JSONObject dataObj = jsonObject.getJSONObject("data");
                            // When data has no "message" key, the WebView stays blank and no toast
                            // is shown.
                            if (dataObj.has("message")) {
                                String strHtml = dataObj.getString("message");
                                // With a null base URL, relative links or images in the HTML have
                                // no server to resolve against.
                                webView.loadDataWithBaseURL(null, strHtml, "text/html", "UTF-8", null);
                            }
                        } else {
                            Toast.makeText(this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, "加载失败", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(this, "加载失败", Toast.LENGTH_SHORT).show());
        // The tag lets Volley's cancelAll on the queue drop this request by name.
        jsObj.setTag("queryNoticeList");
        HelperVolley.getInstance().getRequestQueue().add(jsObj);
    }

}
