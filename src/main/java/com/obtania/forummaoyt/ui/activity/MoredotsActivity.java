/*
 * Shows a two-pane forum picker: a left list of forum groups and a right list of the forums in the
 * selected group. onCreate binds the views, then wires the click handlers and starts the loading
 * spinner, then sends one Volley request tagged "blocks" for the group list. A reply with result 1
 * is cached in shared preferences under "blocklist" and parsed. A reply with any other result, a
 * body that is not JSON, or a network error falls back to that cached copy when one exists.
 * Parsing rebuilds blockGroups, installs the left adapter and clicks the first row in code, so the
 * right pane fills without user input.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.BlockGroup;
import com.obtania.forummaoyt.bean.Forum;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.adapter.LeftAdapter;
import com.obtania.forummaoyt.ui.adapter.RightAdapter;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.SharePreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoredotsActivity extends ParentActivity {

    private ImageView back;
    private ListView leftLv;
    private ListView rightLv;
    private LinearLayout loading;
    private ImageView ring;
    /**
     * Replaced wholesale by praseJson; the left-list handler indexes into it, so it must be the
     * same list the left adapter shows.
     */
    private List<BlockGroup> blockGroups;
    /**
     * Forums of the most recently selected group, read by the right-list handler; it stays null
     * until a left row has been selected.
     */
    private List<Forum> forums;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moredots);
        // Order matters: both initView and initData dereference the view fields that findsViews
        // assigns.
        findsViews();
        initView();
        initData();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        MyStringObjectRequest stringObjectRequest = new MyStringObjectRequest("http://api.bbs.bradanex.com/index.php?r=forum/forumGroups", response -> {
            // Hides the spinner only on the first reply; the error path below repeats the same
            // check.
            if (loading.getVisibility() == View.VISIBLE) {
                loading.setVisibility(View.GONE);
                ring.clearAnimation();
            }
            try {
                JSONObject jsonObject = new JSONObject(response);
                int result = jsonObject.getInt("result");
                if (1 == result) {
                    // The whole reply is cached so that later failed loads can still show the last
                    // good group list.
                    SharePreferencesUtil.getInstance().savaKeyValue("blocklist", jsonObject.toString());
                    praseJson(jsonObject.toString());
                } else {
                    // On a non-1 result the cached list is shown if there is one, and the server's
                    // msg is toasted in either case.
                    if (!TextUtils.isEmpty(SharePreferencesUtil.getInstance().getStringValue("blocklist"))) {
                        praseJson(SharePreferencesUtil.getInstance().getStringValue("blocklist"));
                    }
                    Toast.makeText(this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                }


            } catch (JSONException e) {
                e.printStackTrace();
                // Reached when "result" is missing or the body is not valid JSON; the cached list
                // is then used the same way.
                if (!TextUtils.isEmpty(SharePreferencesUtil.getInstance().getStringValue("blocklist"))) {
                    praseJson(SharePreferencesUtil.getInstance().getStringValue("blocklist"));
                }
            }
        }, error -> {
            if (loading.getVisibility() == View.VISIBLE) {
                loading.setVisibility(View.GONE);
                ring.clearAnimation();
            }
            if (!TextUtils.isEmpty(SharePreferencesUtil.getInstance().getStringValue("blocklist"))) {
                praseJson(SharePreferencesUtil.getInstance().getStringValue("blocklist"));
            }
        });
        // The tag lets onDestroy cancel this request by name.
        stringObjectRequest.setTag("blocks");
        HelperVolley.getInstance().getRequestQueue().add(stringObjectRequest);
    }

    /**
     * 解析json数据
     */
    private void praseJson(String s) {
        // A fresh list on every call, so a fallback parse after a partial one never appends
        // duplicate groups.
        blockGroups = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(s);
            // A reply without "data" still installs an empty adapter, which clears the left list.
            if (jsonObject.has("data")) {
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonItme = new JSONObject(jsonArray.get(i).toString());
                    BlockGroup blockGroup = new BlockGroup();
                    // Each key is optional; an absent key leaves that BlockGroup field unset.
                    if (jsonItme.has("name")) {
                        blockGroup.setName(jsonItme.getString("name"));
                    }
                    if (jsonItme.has("fid")) {
                        blockGroup.setFid(jsonItme.getString("fid"));
                    }
                    if (jsonItme.has("forums")) {
                        JSONArray array = jsonItme.getJSONArray("forums");
                        ArrayList<Forum> list = new ArrayList<>();
                        for (int j = 0; j < array.length(); j++) {
                            // JsonUtil maps each forum object onto a Forum instance.
                            Forum forum = JsonUtil.convertJsonToObj(array.getJSONObject(j), Forum.class);
                            list.add(forum);
                        }
                        blockGroup.setForums(list);
                    }
                    blockGroups.add(blockGroup);
                }
            }
            leftLv.setAdapter(new LeftAdapter(blockGroups, this));
            // Clicking row 0 in code triggers the left item listener, which fills the right pane;
            // that listener ignores the view argument, so a row that is not yet laid out (a null
            // child) does no harm.
            if (!blockGroups.isEmpty()) {
                View child = leftLv.getChildAt(0);
                leftLv.performItemClick(child, 0, leftLv.getItemIdAtPosition(0));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化事件
     */
    private void initView() {
        back.setOnClickListener(view -> finish());
        leftLv.setOnItemClickListener((adapterView, view, i, l) -> {
            // Keeps the selection so that taps on the right list resolve against the same list its
            // adapter shows.
            forums = blockGroups.get(i).getForums();
            rightLv.setAdapter(new RightAdapter(this, forums, 0));
        });
        rightLv.setOnItemClickListener((adapterView, view, i, l) -> {
            Forum forum = forums.get(i);
            Intent intent = new Intent(this, MainNextActivity.class);
            String fid = forum.getFid();
            intent.putExtra("fid", fid);
            intent.putExtra("fname", forum.getName());
            // Only fid "1124" gets the isForum_V2 flag; every other forum opens with fid and fname
            // alone.
            if ("1124".equals(fid)) {
                intent.putExtra("isForum_V2", true);
            }
            startActivity(intent);
        });
        // Shown here and hidden by whichever callback in initData runs first.
        loading.setVisibility(View.VISIBLE);
        Animation loadAnimation = AnimationUtils.loadAnimation(this, R.anim.xz);
        ring.startAnimation(loadAnimation);
    }

    /**
     * 初始化控件
     */
    private void findsViews() {
        back = (ImageView) findViewById(R.id.back);
        leftLv = (ListView) findViewById(R.id.left_lv);
        rightLv = (ListView) findViewById(R.id.right_lv);
        loading = (LinearLayout) findViewById(R.id.loading);
        ring = (ImageView) findViewById(R.id.ring);
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending request so its callbacks cannot touch this activity's views after
        // destruction.
        HelperVolley.getInstance().getRequestQueue().cancelAll("blocks");
        super.onDestroy();
    }


}
