/*
 * Shows a dialog-style list of recommended group chats, four per request, and joins the ones the
 * user selects in a single request. initData fills qunzuList for the adapter and advances page
 * after each successful load, so the refresh text steps through the pages. Selections live in
 * selectGroupChats; that list is handed to QunZuAdapter and replaced when a TYPE_SELECT_GROUP
 * BbsEvent arrives over EventBus. Confirm sends the chosen gcids comma-separated. onCreate
 * registers with EventBus; onDestroy unregisters and cancels both request tags.
 */
package com.obtania.forummaoyt.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.bradanex.protobuf.utils.Logger;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupChat;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.adapter.QunZuAdapter;
import com.obtania.forummaoyt.ui.event.BbsEvent;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.SharePreferencesUtil;
import com.obtania.forummaoyt.util.UtilString;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TuiJianQunZuDialogActivity extends ParentActivity {
    private TextView cancleTv, confirmTv,freshTv;
    private Logger logger = Logger.getLogger(TuiJianQunZuDialogActivity.class);

    private QunZuAdapter tuiJianAdapter;
    private ListView qunzuLv;
    private ArrayList<GroupChat> qunzuList;
    /**
     * Read by the confirm click and handed to the adapter. onEventMainThread swaps in a new list,
     * and initData passes the current one back to the adapter via setSelectList.
     */
    private ArrayList<GroupChat> selectGroupChats = new ArrayList<>();
    private RequestQueue requestQueue;
    private LinearLayout loading;
    private ImageView ring;

    /**
     * Starts at 1 and advances only when a page response has result 1.
     */
    private int page = 1;
    private int pageSize = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to precede setContentView. Any exception during this setup
        // finishes the activity and skips the rest of onCreate.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_dialog_tuijian_qunzu);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }
        // Touches outside the dialog window do not close it; only cancel, confirm or back do.
        setFinishOnTouchOutside(false);
        EventBus.getDefault().register(this);
        findViews();
        initViews();
        initData(page);
    }

    private void findViews() {
        freshTv = (TextView) findViewById(R.id.fresh_tv);
        qunzuLv = (ListView) findViewById(R.id.qunzu_lv);
        cancleTv = (TextView) findViewById(R.id.cancel);
        confirmTv = (TextView) findViewById(R.id.confirm);
        loading = (LinearLayout) findViewById(R.id.loading);
        ring = (ImageView) findViewById(R.id.ring);
    }

    private void initViews() {
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        freshTv.setOnClickListener(v -> {
            // Passes the field, which already points past the last loaded page, so each tap
            // replaces the list with the next page.
            initData(page);
        });
        cancleTv.setOnClickListener(v -> finish());
        confirmTv.setOnClickListener(v -> {
            if (selectGroupChats.size() == 0) {
                Toast.makeText(this, "请选择加入的群组", Toast.LENGTH_SHORT).show();
                return;
            }
            StringBuilder gcids = new StringBuilder();
            // Selections with gcids 12 and 34 produce "12,34"; a comma is added only before the
            // second and later ids.
            for (GroupChat g : selectGroupChats) gcids.append(gcids.length() == 0 ? "" : ",").append(g.getGcid());
            joinGroup(gcids.toString());
        });
        qunzuList = new ArrayList<>();
        tuiJianAdapter=new QunZuAdapter(this,qunzuList,selectGroupChats,1);
        qunzuLv.setAdapter(tuiJianAdapter);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.xz);
        ring.startAnimation(animation);
    }

    private void joinGroup(String gcids) {
        loading.setVisibility(View.VISIBLE);
        // The gcids string is appended to UtilString.JOIN_QUNZU without encoding, after the same
        // credentials used elsewhere.
        String url = UtilString.JOIN_QUNZU + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&gcids=" + gcids;
        StringRequest request = new MyStringObjectRequest(url, response -> {
            loading.setVisibility(View.GONE);
            try {
                JSONObject jsonObject = new JSONObject(response);
                // A response without "result" only hides the loading view. A network error does
                // the same, with no message.
                if (jsonObject.has("result")) {
                    if (1 == jsonObject.getInt("result")) {
                        Toast.makeText(TuiJianQunZuDialogActivity.this, "加入成功", Toast.LENGTH_SHORT).show();
                        this.finish();
                    } else {
                        Toast.makeText(TuiJianQunZuDialogActivity.this, jsonObject.get("msg").toString(), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                logger.e("" + e.getMessage());
                Toast.makeText(TuiJianQunZuDialogActivity.this, "加入失败", Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            loading.setVisibility(View.GONE);
        });
        request.setTag("joinGroup");
        requestQueue.add(request);
    }

    private void initData(int page) {
        loading.setVisibility(View.VISIBLE);
        String time = System.currentTimeMillis()+"";
        // Records the current time in milliseconds under a key that includes the user's ec_uid, on
        // every page request.
        SharePreferencesUtil.getInstance().savaKeyValue("groupShowTime&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid(), time);
        String url = "http://api.forum.example/index.php?r=groupchat/Recommend" + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid()+"&page=" + page + "&pagesize=" + pageSize;
        StringRequest request = new MyStringObjectRequest(url, response -> {
            loading.setVisibility(View.GONE);
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("result")) {
                    if (1 == jsonObject.getInt("result")) {
                        // Increments the field, not the parameter, so the next refresh asks for
                        // the following page.
                        this.page++;
                        GroupChat groupChat;
                        if (jsonObject.has("data")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            // Each page replaces the shown list rather than appending to it.
                            if (qunzuList.size() != 0) {
                                qunzuList.clear();
                            }
                            for (int i = 0; i < jsonArray.length(); i++) {
                                groupChat = JsonUtil.convertJsonToObj(jsonArray.getJSONObject(i), GroupChat.class);
                                qunzuList.add(groupChat);
                                // Adds the group to the shared LocalApplication.groupMap only if
                                // its gcid is absent, so an existing entry is never overwritten.
                                if(!LocalApplication.groupMap.containsKey(groupChat.getGcid())){
                                    LocalApplication.groupMap.put(groupChat.getGcid(), groupChat);
                                }
                            }
                            tuiJianAdapter.setSelectList(selectGroupChats);
                            tuiJianAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(TuiJianQunZuDialogActivity.this, jsonObject.get("msg").toString(), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                logger.e("" + e.getMessage());
                tuiJianAdapter.notifyDataSetChanged();
                Toast.makeText(TuiJianQunZuDialogActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            loading.setVisibility(View.GONE);
        });
        request.setTag("Group");
        requestQueue.add(request);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            // Volley does not deliver responses for cancelled requests, so neither handler runs
            // after the activity is destroyed.
            requestQueue.cancelAll("Group");
            requestQueue.cancelAll("joinGroup");
        }
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(BbsEvent e) {
        switch (e.event) {
            case TYPE_SELECT_GROUP:
                // Replaces the selection with the event's list. cancelEventDelivery then stops
                // EventBus from passing this event on to any other subscriber.
                selectGroupChats = e.getGroupChats();
                logger.e("" + selectGroupChats.size());
                EventBus.getDefault().cancelEventDelivery(e);
                break;
        }
    }
}
