/*
 * Final step of group creation: shows the friends handed over in selectListFriend, takes a group
 * name and a public or private choice, and sends the create request. UserAdapter gets the received
 * list and a copy of it, and the confirm button sends the members returned by
 * userAdapter.getSelect(). On success the new group is cached in LocalApplication.groupMap, its
 * chat is opened, and the screen returns 2001, which CreateQunZuActivity answers by finishing too.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.bradanex.protobuf.utils.Logger;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupChat;
import com.obtania.forummaoyt.bean.GroupsAndFriends;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ecerim.ui.EChatActivity;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.adapter.UserAdapter;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilString;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建的时候的确定界面
 */

public class CreateQunZuFinishActivity extends ParentActivity {
    private Logger logger = Logger.getLogger(CreateQunZuFinishActivity.class);
    private LinearLayout backLayout;
    private LinearLayout backLayout2;
    private RelativeLayout addLayout;
    //最上放的文字
    private TextView titleTv;
    //取消
    private TextView rightTv;
    //群名称
    private EditText qunzuNameEt;
    //群成员
    private ListView groupNumberLv;
    //公开
    private CheckBox publicCb;
    //不公开
    private CheckBox privateCb;
    //确定Bt
    private Button conformBt;
    //选中的群成员
    private ArrayList<GroupsAndFriends> selectFriendList = new ArrayList<>();
    private UserAdapter userAdapter;
    private RequestQueue requestQueue;
    private View lineV;
    /**
     * Separate copy of the received list, filled in getIntents and passed to UserAdapter next to
     * selectFriendList.
     */
    private ArrayList<GroupsAndFriends> select = new ArrayList<>();
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_qunzu_finish);
        getIntents();
        findViews();
        initViews();
    }

    /**
     * 获取传递过来的好友列表
     */
    private void getIntents() {
        // Without the extra, selectFriendList stays the empty list from its initializer, so no
        // members are shown.
        if (getIntent().hasExtra("selectListFriend")) {
            selectFriendList = (ArrayList<GroupsAndFriends>) getIntent().getSerializableExtra("selectListFriend");
        }
        // Copies the entries rather than sharing the list, so the two lists given to UserAdapter
        // are distinct objects.
        select.addAll(selectFriendList);
    }

    private void findViews() {
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        backLayout2 = (LinearLayout) findViewById(R.id.back_layout2);
        addLayout = (RelativeLayout) findViewById(R.id.right_top_text_layout);
        titleTv = (TextView) findViewById(R.id.title2);
        rightTv = (TextView) findViewById(R.id.right_tv);
        qunzuNameEt = (EditText) findViewById(R.id.qunzu_name_et);
        groupNumberLv = (ListView) findViewById(R.id.group_number_lv);
        publicCb = (CheckBox) findViewById(R.id.checkbox_open);
        privateCb = (CheckBox) findViewById(R.id.checkbox_no_open);
        conformBt = (Button) findViewById(R.id.confirm_bt);
        lineV = findViewById(R.id.line_v);
    }

    private void initViews() {
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        dialog = Util.creatloaddialog(this, "");
        backLayout.setVisibility(View.GONE);
        backLayout2.setVisibility(View.VISIBLE);
        addLayout.setOnClickListener(v -> finish());
        titleTv.setText("创建群聊");
        rightTv.setText("取消");
        rightTv.setTextColor(getResources().getColor(R.color.login_bt));
        addLayout.setVisibility(View.VISIBLE);
        // Recolors the underline view: login_bt while the name field has focus, gray_7 otherwise.
        qunzuNameEt.setOnFocusChangeListener((v, hasFocus) -> {
            logger.e(hasFocus + "");
            if (hasFocus) {
                lineV.setBackgroundColor(getResources().getColor(R.color.login_bt));
            } else {
                lineV.setBackgroundColor(getResources().getColor(R.color.gray_7));
            }
        });
        userAdapter = new UserAdapter(this, selectFriendList, select);
        groupNumberLv.setAdapter(userAdapter);
        //开放群组
        publicCb.setOnClickListener(v -> {
            // Clicking either box sets the other to its opposite, so after any click exactly one
            // is checked; unchecking the checked box re-checks the other.
            if (publicCb.isChecked()) {
                privateCb.setChecked(false);
            } else {
                privateCb.setChecked(true);
            }
        });
        //不开放群组
        privateCb.setOnClickListener(v -> {
            if (privateCb.isChecked()) {
                publicCb.setChecked(false);
            } else {
                publicCb.setChecked(true);
            }
        });
        //确定bt
        conformBt.setOnClickListener(v -> {
            // The name is checked and sent trimmed, so a whitespace-only name is refused.
            if (TextUtils.isEmpty(qunzuNameEt.getText().toString().trim())) {
                Toast.makeText(CreateQunZuFinishActivity.this, "请输入群名称", Toast.LENGTH_SHORT).show();
            } else {
                ArrayList<GroupsAndFriends> select = userAdapter.getSelect();
                // Members sent are whatever userAdapter.getSelect returns; null or empty stops
                // here with a toast.
                if (select == null || select.size() == 0) {
                    Toast.makeText(CreateQunZuFinishActivity.this, "群成员不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    // Joins non-null fuids with commas and cuts the trailing comma, e.g. "12" and
                    // "34" give "12,34".
                    StringBuilder uids = new StringBuilder();
                    for (int i = 0; i < select.size(); i++) {
                        String fuid = select.get(i).getFuid();
                        if (fuid != null) {
                            uids.append(fuid).append(",");
                        }
                    }
                    if (uids.length() > 0) {
                        uids = new StringBuilder(uids.substring(0, uids.length() - 1));
                    }
                    //1：公开群  2：不公开群
                    createGroup(qunzuNameEt.getText().toString().trim(), uids.toString(), publicCb.isChecked() ? "1" : "2");
                }
            }
        });
    }

    /**
     * 创建群
     *
     * @param name    群昵称
     * @param uids    邀请id
     * @param privacy 是否公开：公开=1，不公开=2
     */
    private void createGroup(String name, String uids, String privacy) {
        if (!isFinishing()) {
            dialog.show();
        }
        // Only the name is percent-encoded with Uri.encode; uids and privacy are appended as they
        // are.
        String urlss = UtilString.CREATE_QUNZU + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() +
                "&name=" + Uri.encode(name) + "&uids=" + uids + "&privacy=" + privacy;
        MyStringObjectRequest request = new MyStringObjectRequest(urlss, s -> {
            if (!isFinishing()) {
                dialog.dismiss();
            }
            try {
                JSONObject jsonObject = new JSONObject(s);
                if (jsonObject.has("result")) {
                    // Success is the result string "1"; the group details are then read from data.
                    if ("1".equals(jsonObject.getString("result"))) {
                        Toast.makeText(CreateQunZuFinishActivity.this, "创建成功", Toast.LENGTH_SHORT).show();
                        JSONObject jo = jsonObject.getJSONObject("data");
                        String gcid = "";
                        GroupChat groupChat = new GroupChat();
                        if (jo.has("gcid")) {
                            gcid = jo.get("gcid").toString();
                            groupChat.setGcid(gcid);
                        }
                        if (jo.has("name")) {
                            groupChat.setName(jo.get("name").toString());
                        }
                        if (jo.has("icon")) {
                            groupChat.setIcon(jo.get("icon").toString());
                        }
                        // The new group is marked as joined and cached in groupMap under its gcid.
                        groupChat.setIngroup("1");
                        LocalApplication.groupMap.put(groupChat.getGcid(), groupChat);

                        // The chat opens only when the response carried a gcid; the screen
                        // finishes with 2001 either way.
                        if (!TextUtils.isEmpty(gcid)) {
                            Intent intent = new Intent(CreateQunZuFinishActivity.this, EChatActivity.class);
                            intent.putExtra("chat_session_key", 2 + "_" + gcid + "_10000");
                            intent.putExtra("PeerId", gcid);
                            intent.putExtra("flag", 10000);
                            startActivity(intent);
                        }
                        setResult(2001);
                        finish();

                    } else {
                        // Any other result shows the server's msg text.
                        Toast.makeText(CreateQunZuFinishActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                // A malformed response is only logged, and the screen stays open.
                e.printStackTrace();
            }
        }, error -> {
            if (!isFinishing()) {
                dialog.dismiss();
            }
        });
        // The tag lets onDestroy cancel this request.
        request.setTag("createGroup");
        requestQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling keeps Volley from delivering the create response to this destroyed activity.
        requestQueue.cancelAll("createGroup");
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
