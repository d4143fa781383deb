/*
 * Shows one enquiry's topic, country, time and content, fetched once on open using the "id" and
 * "type" extras. The request carries the cached UC_COOKIE value and skips caching. A code other
 * than 0 shows the server's msg as a toast, and a network error shows a fixed message.
 */
package com.obtania.forummaoyt.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;

import org.json.JSONObject;

/**
 * One enquiry of the enquiry lists (extras "id" and "type" = all/my/product_post). The server
 * marks it read and, for the enquiry centre, adds it to the browsing history.
 */
public class XunpanDetailsActivity extends ParentActivity {
    public static final String DETAIL_URL = "http://api.forum.example/index.php?r=inquiry/detail";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xunpan_details);
        ((TextView) findViewById(R.id.titletext)).setText("询盘详情");
        findViewById(R.id.back).setOnClickListener(v -> finish());
        String type = getIntent().getStringExtra("type");
        // An absent id is sent as 0 and an absent type as "all".
        MyJsonObjectRequest request = new MyJsonObjectRequest(DETAIL_URL + "&id=" + getIntent().getIntExtra("id", 0)
                + "&type=" + (type == null ? "all" : type), null, response -> {
            // A missing code counts as 1, so on failure the text views keep whatever the layout
            // gives them.
            if (response.optInt("code", 1) != 0) {
                showToast(response.optString("msg"));
                return;
            }
            JSONObject data = response.optJSONObject("data");
            ((TextView) findViewById(R.id.topic)).setText(data.optString("topic"));
            ((TextView) findViewById(R.id.country)).setText(data.optString("country"));
            ((TextView) findViewById(R.id.sendtime)).setText(data.optString("addtime"));
            ((TextView) findViewById(R.id.content)).setText(data.optString("content"));
        }, error -> showToast("网络错误"));
        // The cookie and the cache setting are applied before the request is queued, because the
        // queue may send it right away.
        request.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
        request.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(request);
    }
}
