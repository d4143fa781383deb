/*
 * Lists the replies other users wrote in the user's threads. They are fetched once on creation,
 * using the cached EC_AUTH3 token and the ec_uid of the cached USER. The JSON objects of data.list
 * are kept unchanged in replies, which backs an ArrayAdapter whose rows show author, time, message
 * and subject. Tapping a row opens NoteDescActivity at that reply's page, tid and pid. The request
 * is tagged "huifu" and cancelled in onDestroy, so its listener does not run after the screen is
 * gone.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyStringObjectRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "回复" of the "me" tab: the replies other users wrote in the user's threads, newest first; a row
 * opens the reply in its thread. The screen answers 124, on which the tab reloads the profile and
 * with it the count of new replies.
 */
public class HuifuActivity extends ParentActivity {
    /**
     * Backs the adapter. It is cleared and refilled in place on each load, so the adapter always
     * holds the same list object.
     */
    private final List<JSONObject> replies = new ArrayList<>();
    private ArrayAdapter<JSONObject> adapter;
    private TextView emptyTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_huifu);
        // Set before anything else, so every way of leaving the screen finishes with 124.
        setResult(124);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        emptyTv = (TextView) findViewById(R.id.huifu_empty);
        ListView listView = (ListView) findViewById(R.id.huifu_list);
        adapter = new ArrayAdapter<JSONObject>(this, R.layout.item_huifu, replies) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled row when the ListView offers one. All four texts are set
                // again on every call, so a reused row shows no stale text.
                View row = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.item_huifu, parent, false);
                JSONObject reply = replies.get(position);
                ((TextView) row.findViewById(R.id.huifu_author)).setText(reply.optString("author"));
                ((TextView) row.findViewById(R.id.huifu_time)).setText(reply.optString("dateline"));
                ((TextView) row.findViewById(R.id.huifu_message)).setText(reply.optString("message"));
                ((TextView) row.findViewById(R.id.huifu_subject)).setText("回复了你的主题：" + reply.optString("subject"));
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            JSONObject reply = replies.get(position);
            Intent intent = new Intent(this, NoteDescActivity.class);
            intent.putExtra("page", reply.optString("page"));
            intent.putExtra("TID", reply.optString("tid"));
            intent.putExtra("pid", reply.optString("pid"));
            startActivity(intent);
        });
        loadReplies();
    }

    private void loadReplies() {
        String url = "http://api.forum.example/index.php?r=userInfo/ReplyPrompt&ec_auth3="
                + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid="
                + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        MyStringObjectRequest request = new MyStringObjectRequest(url, response -> {
            try {
                JSONObject json = new JSONObject(response);
                // Any result other than 1 shows msg and leaves the list as it was; a missing
                // result reads as 0.
                if (json.optInt("result") != 1) {
                    Toast.makeText(this, json.optString("msg"), Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONArray list = json.getJSONObject("data").getJSONArray("list");
                replies.clear();
                for (int i = 0; i < list.length(); i++) {
                    replies.add(list.getJSONObject(i));
                }
                adapter.notifyDataSetChanged();
                // The empty hint appears only after a successful load with no rows. Failures leave
                // it unchanged.
                emptyTv.setVisibility(replies.isEmpty() ? View.VISIBLE : View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, error -> Toast.makeText(this, "网络错误", Toast.LENGTH_SHORT).show());
        // Not cached, so each opening of the screen fetches the current replies.
        request.setShouldCache(false);
        request.setTag("huifu");
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    @Override
    protected void onDestroy() {
        HelperVolley.getInstance().getRequestQueue().cancelAll("huifu");
        super.onDestroy();
    }
}
