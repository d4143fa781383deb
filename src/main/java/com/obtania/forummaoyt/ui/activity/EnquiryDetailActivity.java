/*
 * Loads one enquiry by id, keeps the reply's data object as the screen's state and renders it; the
 * allot, refuse and mail buttons read from that object and do nothing until it has arrived. An
 * allotment returns from AllotActivity and is either sent to the server by deliver or, without a
 * UID, only written into data; a refusal returning with result 2 reloads the whole enquiry.
 * showState derives the assignee line, the refusal note and the refuse button from data, so each
 * change to data is followed by showState.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A member's enquiry (extra "lable" 1) or purchase intent (lable 2) with id "IID", opened from
 * pushes and the main screen. From here it is allotted to a colleague (AllotActivity), refused
 * with reasons (RefuseMsgActivity, purchase intents only), read as mail (EmailDetailActivity) and
 * its chat history opened (LishiDiatelActivity). "isUseUcData" marks user-centre data.
 */
public class EnquiryDetailActivity extends ParentActivity {
    public static final String DETAIL_URL = "http://api.forum.example/index.php?r=inquiry/maoytDetail";
    /**
     * Request codes that onActivityResult uses to tell the two returning screens apart.
     */
    private static final int ALLOT = 1;
    private static final int REFUSE = 2;

    private String iid;
    private int lable;
    private boolean isUseUcData;
    /**
     * Null until the detail has loaded; every button handler checks it before reading.
     */
    private JSONObject data;
    private TextView assignee;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enquiry_detail);
        iid = getIntent().getStringExtra("IID");
        // A missing extra defaults to 1, an enquiry.
        lable = getIntent().getIntExtra("lable", 1);
        isUseUcData = getIntent().getBooleanExtra("isUseUcData", false);
        ((TextView) findViewById(R.id.titletext)).setText(lable == 2 ? "采购意向详情" : "询盘详情");
        assignee = findViewById(R.id.assignee);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.allot_btn).setOnClickListener(v -> allot());
        findViewById(R.id.refuse_btn).setOnClickListener(v -> refuse());
        findViewById(R.id.mail_btn).setOnClickListener(v -> mail());
        findViewById(R.id.history_btn).setOnClickListener(v ->
                startActivity(new Intent(this, LishiDiatelActivity.class).putExtra("id", iid)));
        load();
    }

    /**
     * Read from the cache on each call, so every request uses the token stored at that moment.
     */
    private String token() {
        return LocalApplication.cache.getAsString(USERTOKEN);
    }

    private void load() {
        MyJsonObjectRequest request = new MyJsonObjectRequest(DETAIL_URL + "&token=" + token() + "&iid=" + iid, null,
                response -> {
                    // Success is result 0 here; a missing result defaults to 1, so it is treated
                    // as failure and its message shown.
                    if (response.optInt("result", 1) != 0) {
                        showToast(response.optString("message"));
                        return;
                    }
                    data = response.optJSONObject("data");
                    ((TextView) findViewById(R.id.topic)).setText(data.optString("topic"));
                    ((TextView) findViewById(R.id.sender)).setText(data.optString("fromname") + "(" + data.optString("frommail") + ")");
                    ((TextView) findViewById(R.id.country)).setText(data.optString("country"));
                    ((TextView) findViewById(R.id.sendtime)).setText(data.optString("addtime"));
                    ((TextView) findViewById(R.id.content)).setText(data.optString("content"));
                    showState();
                }, error -> showToast(getString(R.string.WEBWARN)));
        // Caching is off so each load, including the reload after a refusal, fetches the current
        // state.
        request.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    private void showState() {
        String name = data.optString("assignee");
        // optString gives an empty string for a missing assignee, which shows as not allotted.
        assignee.setText(name.isEmpty() ? "未分配" : "已分配给：" + name);
        // Tag 2 means refused. The refuse button shows only for a purchase intent not yet refused:
        // lable 2 with tag 0 shows it, lable 2 with tag 2 hides it, lable 1 never shows it.
        boolean refused = data.optInt("tag") == 2;
        ((TextView) findViewById(R.id.state)).setText(refused ? "已拒绝：" + data.optString("tag_msg") : "");
        findViewById(R.id.refuse_btn).setVisibility(lable == 2 && !refused ? View.VISIBLE : View.GONE);
    }

    private void allot() {
        if (data == null) {
            return;
        }
        Intent intent = new Intent(this, AllotActivity.class);
        // The staff array is handed over as its JSON text.
        intent.putExtra("USERLIST", data.optJSONArray("staff").toString());
        intent.putExtra("IID", iid);
        intent.putExtra("lable", lable);
        // The current assignee, empty when nobody has been allotted.
        intent.putExtra("current", data.optString("assignee"));
        startActivityForResult(intent, ALLOT);
    }

    private void refuse() {
        if (data == null) {
            return;
        }
        ArrayList<String> reasons = new ArrayList<>();
        JSONArray list = data.optJSONArray("refuse_reasons");
        // A missing refuse_reasons array gives an empty list instead of failing.
        for (int i = 0; list != null && i < list.length(); i++) {
            reasons.add(list.optString(i));
        }
        Intent intent = new Intent(this, RefuseMsgActivity.class);
        intent.putExtra("iid", iid);
        // The ArrayList goes into the intent as a Serializable extra.
        intent.putExtra("msgList", reasons);
        intent.putExtra("uid", data.optString("uc_uid"));
        intent.putExtra("isUseUcData", isUseUcData);
        startActivityForResult(intent, REFUSE);
    }

    private void mail() {
        if (data == null) {
            return;
        }
        Intent intent = new Intent(this, EmailDetailActivity.class);
        for (String key : new String[]{"frommail", "fromname", "tomail", "toname"}) {
            intent.putExtra(key, data.optString(key));
        }
        String owner = data.optString("assignee");
        intent.putExtra("subject", data.optString("topic"));
        intent.putExtra("type", "1");
        // Falls back to the owner when nobody has been allotted.
        intent.putExtra("respusername", owner.isEmpty() ? data.optString("owner") : owner);
        intent.putExtra("sendtime", data.optString("addtime"));
        intent.putExtra("message", data.optString("content"));
        // String.valueOf turns a missing attachments value into the text null and an array into
        // its JSON text.
        intent.putExtra("attachments", String.valueOf(data.opt("attachments")));
        intent.putExtra("isFromUC", isUseUcData);
        startActivity(intent);
    }

    /** Sends the allotment to the colleague picked in AllotActivity. */
    private void deliver(String uid, String name) {
        // The same result-0 rule as load; the assignee shown changes only after the server
        // confirms.
        MyJsonObjectRequest request = new MyJsonObjectRequest(StringUtil.DELIVERURL + "&token=" + token()
                + "&iid=" + iid + "&uid=" + uid, null, response -> {
            if (response.optInt("result", 1) == 0) {
                showToast(lable == 1 ? "询盘分配成功" : "采购意向分配成功");
                setAssignee(name);
            } else {
                showToast(response.optString("message"));
            }
        }, error -> showToast("亲，网络不给力，分配失败！"));
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    private void setAssignee(String name) {
        try {
            // Writing the name into data lets showState and later allot and mail calls see the new
            // assignee without a reload.
            data.put("assignee", name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        showState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only result code 0 with an intent counts here, and data must be loaded because
        // setAssignee writes into it.
        if (requestCode == ALLOT && resultCode == 0 && intent != null && data != null) {
            // With a UID the pick goes to the server through deliver; with only a NAME it is
            // applied locally.
            if (intent.getStringExtra("UID") != null) {
                deliver(intent.getStringExtra("UID"), intent.getStringExtra("NAME"));
            } else {
                setAssignee(intent.getStringExtra("NAME"));
            }
        } else if (requestCode == REFUSE && resultCode == 2) {
            // Result 2 from the refusal screen reloads, so the refused tag and its message come
            // from the server.
            load();
        }
    }
}
