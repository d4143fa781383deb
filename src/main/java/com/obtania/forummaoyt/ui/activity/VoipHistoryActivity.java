/*
 * Lists the user's VoIP calls in a two-line list, each row showing the called number and its time.
 * One uncached request with the user's token fills calls from the reply's data array, then tells
 * the adapter, which reads that same list. An empty result shows the no-message layout. Tapping a
 * row returns its number to the caller as "tocall" with RESULT_OK and finishes.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** The user's VoIP calls, newest first; a tap returns the number as "tocall" (RESULT_OK). */
public class VoipHistoryActivity extends ParentActivity {
    public static final String HISTORY_URL = "https://api.forum.example/index.php?r=voip/history";
    /**
     * The adapter and the click listener share this list. Rows are added only in the response
     * callback, and the adapter is notified after them.
     */
    private final List<Map<String, String>> calls = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voip_history);
        ((TextView) findViewById(R.id.titletext)).setText("通话记录");
        findViewById(R.id.back).setOnClickListener(v -> finish());
        ListView list = findViewById(R.id.voip_history_lv);
        // Row key "to" fills text1 and key "desc" fills text2 of each list item.
        SimpleAdapter adapter = new SimpleAdapter(this, calls, android.R.layout.simple_list_item_2,
                new String[]{"to", "desc"}, new int[]{android.R.id.text1, android.R.id.text2});
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent().putExtra("tocall", calls.get(position).get("to")));
            finish();
        });
        MyJsonObjectRequest request = new MyJsonObjectRequest(HISTORY_URL + "&token="
                + LocalApplication.cache.getAsString(USERTOKEN), null, response -> {
            // A missing result counts as 1, so the reply shows the message toast and returns. On
            // this path the list stays empty and the empty view is left as it was.
            if (response.optInt("result", 1) != 0) {
                showToast(response.optString("message"));
                return;
            }
            JSONArray data = response.optJSONArray("data");
            // A missing data array adds no rows, so calls stays empty and the empty view is shown
            // below.
            for (int i = 0; data != null && i < data.length(); i++) {
                JSONObject call = data.optJSONObject(i);
                Map<String, String> row = new HashMap<>();
                row.put("to", call.optString("to"));
                // The call time is stored under "desc" so that it fills the second line.
                row.put("desc", call.optString("time"));
                calls.add(row);
            }
            findViewById(R.id.nomessage_layout).setVisibility(calls.isEmpty() ? View.VISIBLE : View.GONE);
            adapter.notifyDataSetChanged();
        }, error -> showToast(getString(R.string.WEBWARN)));
        request.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(request);
    }
}
