/*
 * Lets the user pick people, by way of their group chats, either to invite into an existing group
 * or to start a new one. On creation it reads the intent extras, asks the server for the user's
 * group chats, and lists only those the user is in. Tapping a group opens ChooseQunZuUserActivity
 * with the current selection. Changes to the selection come back through EventBus BbsEvent
 * TYPE_SELECT events, which refresh the confirm button. Confirm either sends an invite request or
 * opens CreateQunZuFinishActivity. Result code 2001 is passed back up through this screen so the
 * screens that called it close too.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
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
import com.obtania.forummaoyt.bean.GroupsAndFriends;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ecerim.ui.EChatActivity;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.adapter.QunZuAdapter;
import com.obtania.forummaoyt.ui.event.BbsEvent;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilString;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseQunZuActivity extends ParentActivity {

    private LinearLayout backLayout;
    private TextView titleTv, noResultTv;
    private ListView qunzuLv;
    private Button confirmBt;

    private final Logger logger = Logger.getLogger(ChooseQunZuActivity.class);

    private QunZuAdapter qunZuAdapter;
    private Dialog dialog;
    private RequestQueue requestQueue;

    /**
     * Filled only by the group-list response. The item click listener indexes it by list position,
     * which matches the adapter because the adapter is built from this same list.
     */
    private ArrayList<GroupChat> groupChats;
    /**
     * Handed to the adapter as its selection list; nothing in this class adds to it.
     */
    private ArrayList<GroupChat> selectGroupChats = new ArrayList<>();
    private ArrayList<GroupsAndFriends> selectFriendList = new ArrayList<>();

    /**
     * Working selection of friends. It starts as a copy of the incoming selectListFriend, is
     * replaced wholesale by TYPE_SELECT events, and is what gets passed on to the next screens,
     * counted on the button and turned into the uid list.
     */
    private ArrayList<GroupsAndFriends> select = new ArrayList<>();
    /**
     * Mode switch: only the exact value "QunZuDetailActivity" selects invite mode. Any other
     * value, including the empty default, means create mode.
     */
    private String from = "";
    /**
     * Group being invited into. When non-empty, it is also sent as filtergcid with the group-list
     * request.
     */
    private String gcid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_qunzu);
        // Registration lasts until onDestroy, so selection events posted while a child screen is
        // on top still reach this activity.
        EventBus.getDefault().register(this);
        // Order matters: from and gcid must be read before initViews sets the button mode and
        // before initDate builds the URL, and views must be found before any response writes to
        // them.
        getIntents();
        findViews();
        initViews();
        initDate();
    }

    private void getIntents() {
        Intent intent = getIntent();
        if (intent.hasExtra("selectListFriend")) {
            selectFriendList = (ArrayList<GroupsAndFriends>) getIntent().getSerializableExtra("selectListFriend");
        }

        // Copies into a separate list, so select and selectFriendList stay distinct objects until
        // an event replaces select.
        select.addAll(selectFriendList);
        if (intent.hasExtra("from")) {
            from = intent.getStringExtra("from");
        }
        if (intent.hasExtra("gcid")) {
            gcid = intent.getStringExtra("gcid");
        }
    }

    private void findViews() {
        backLayout = findViewById(R.id.back_layout);
        titleTv = findViewById(R.id.title);
        qunzuLv = findViewById(R.id.qunzu_lv);
        noResultTv =  findViewById(R.id.no_result_tail);
        confirmBt = (Button) findViewById(R.id.confirm_bt);
    }

    private void initViews() {
        dialog = Util.creatloaddialog(ChooseQunZuActivity.this, "");

        requestQueue = HelperVolley.getInstance().getRequestQueue();
        backLayout.setOnClickListener(v -> finish());
        titleTv.setText("选择群聊");

       if (!TextUtils.isEmpty(from) && from.equals("QunZuDetailActivity")) {
            confirmBt.setText("立即邀请");
        } else {
            confirmBt.setText("立即创建");
        }

        qunzuLv.setOnItemClickListener((adapterView, view, i, l) -> {
                //获取群聊的gcid
                GroupChat groupChat = groupChats.get(i);
                Intent intent = new Intent(ChooseQunZuActivity.this, ChooseQunZuUserActivity.class);
                intent.putExtra("groupname", groupChat.getName());
                intent.putExtra("gcid", groupChat.getGcid());
                intent.putExtra("selectListFriend", select);

                // In invite mode the child screen is told the mode and the group to filter by, so
                // it can treat members of that group accordingly.
                if (!TextUtils.isEmpty(from) && from.equals("QunZuDetailActivity")) {
                    intent.putExtra("from", "QunZuDetailActivity");
                    intent.putExtra("filtergcid", gcid);
                }
            // Request code 2000 is the one onActivityResult checks for the 2001 close-chain
            // result.
            startActivityForResult(intent, 2000);
        });
        // Runs after the plain label set above and overrides it, adding the count or disabling the
        // button when nothing is selected.
        setConfirmBt();
        confirmBt.setOnClickListener(view -> {
            if (!TextUtils.isEmpty(from) && from.equals("QunZuDetailActivity")) {
                // Builds a comma-separated id list and skips null fuids. For example, fuids "7"
                // and "9" give "7,9," and the trim leaves "7,9". With no ids, an empty string is
                // sent.
                String uids = "";
                for (int a = 0; a < select.size(); a++) {
                    String fuid = select.get(a).getFuid();
                    if (fuid != null) {
                        uids += fuid + ",";
                    }
                }
                if (uids.length() > 0) {
                    uids = uids.substring(0, uids.length() - 1);
                }
                inviteJoinGroup(gcid, uids);
            } else {
                Intent intent = new Intent(ChooseQunZuActivity.this, CreateQunZuFinishActivity.class);
                intent.putExtra("selectListFriend", select);
                startActivity(intent);
            }
        });
    }

    private void inviteJoinGroup(String gcid, String myfriendids) {
        if (!isFinishing()) {
            dialog.show();
        }
        // The auth token and user id come from the app cache, so a cached "USER" object must exist
        // before this screen makes requests.
        String url = UtilString.IBNVATE_GROUP_USER + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") +
                "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid()+ "&gcid=" + gcid + "&uids=" + myfriendids;

        StringRequest stringRequest = new MyStringObjectRequest(url, response -> {
            if (!isFinishing()) {
                dialog.dismiss();
            }
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("result")) {
                    int success = jsonObject.getInt("result");
                    // A result of 1 shows a toast, opens the group chat with session key
                    // "2_<gcid>_10000", and then sets 2001 and finishes so the caller closes too.
                    // A response with no "result" key only closes the dialog.
                    if (1 == success) {
                        Toast.makeText(ChooseQunZuActivity.this, "邀请成功", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ChooseQunZuActivity.this, EChatActivity.class);
                        intent.putExtra("chat_session_key", "2_" + gcid + "_10000");
                        intent.putExtra("PeerId", gcid+"");
                        intent.putExtra("flag", 10000);
                        startActivity(intent);

                        setResult(2001);
                        finish();
                    } else {
                        // Any other result shows the server's msg text.
                        String msg = jsonObject.get("msg").toString();
                        Toast.makeText(ChooseQunZuActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                String message = e.getMessage();
                Toast.makeText(ChooseQunZuActivity.this, "邀请失败", Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            // The network error path only hides the dialog and shows no message.
            if (!isFinishing()) {
                dialog.dismiss();
            }
        });
        stringRequest.setTag("invateGroup");
        requestQueue.add(stringRequest);
    }

    private void initDate() {
        // Requests the contact data; only its data.groupchat array is used here.
        String gohttp = UtilString.TONGXUNLU + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") +
            "&ec_uid="+((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();

        if (!TextUtils.isEmpty(gcid)) {
            gohttp += "&filtergcid=" + gcid;
        }

        StringRequest stringRequest = new MyStringObjectRequest(gohttp, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("data")) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    if (data.has("groupchat")) {
                        JSONArray feed = data.getJSONArray("groupchat");
                        groupChats = new ArrayList<>();

                        for (int i = 0; i < feed.length(); i++) {
                            JSONObject object = feed.getJSONObject(i);
                            //将jsonObject对象转换成GroupChat实体类，只保留已在群内的群聊
                            GroupChat groupChat = JsonUtil.convertJsonToObj(object, GroupChat.class);
                            // Only entries whose ingroup string equals "1" are listed.
                            if (groupChat.getIngroup().equals("1")) {
                                groupChats.add(groupChat);
                            }
                        }
                        // When no group is kept, the adapter is never set. The no-result text only
                        // appears when "groupchat" is absent or the response cannot be parsed.
                        if (groupChats == null || groupChats.size() == 0) {
                            return;
                        }

                       qunZuAdapter = new QunZuAdapter(ChooseQunZuActivity.this, groupChats, selectGroupChats, 2);
                        qunzuLv.setAdapter(qunZuAdapter);
                    } else {
                        noResultTv.setVisibility(View.VISIBLE);
                        qunzuLv.setVisibility(View.GONE);
                    }
                }
            } catch (JSONException e) {
                String message = e.getMessage();
                noResultTv.setVisibility(View.VISIBLE);
                qunzuLv.setVisibility(View.GONE);
            }
        }, error -> {
        });
        stringRequest.setTag("groupList");
        requestQueue.add(stringRequest);
    }

    /**
     * Called on the main thread by greenrobot EventBus because of the onEventMainThread name, so
     * it can touch the button directly.
     */
    public void onEventMainThread(BbsEvent event) {
        switch (event.event) {
            case TYPE_SELECT:
                // Replaces the list reference instead of merging, so later clicks send the event's
                // list as it is.
                select = event.getGroupsAndFriends();
                setConfirmBt();
                break;
        }
    }

    /**
     * The label shows the selection count in parentheses, for example 3 selected gives the create
     * label followed by "（3）". An empty or null selection disables the button.
     */
    private void setConfirmBt() {
        if (!TextUtils.isEmpty(from) && from.equals("QunZuDetailActivity")) {
            if (select == null || select.size() == 0) {
                confirmBt.setEnabled(false);
                confirmBt.setText("立即邀请");
            } else {
                confirmBt.setEnabled(true);
                confirmBt.setText("立即邀请（" + select.size() + "）");
            }
        } else {
            if (select == null || select.size() == 0) {
                confirmBt.setEnabled(false);
                confirmBt.setText("立即创建");
            } else {
                confirmBt.setEnabled(true);
                confirmBt.setText("立即创建（" + select.size() + "）");
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A 2001 from the child is forwarded to this screen's caller before finishing, so a chain
        // of selection screens closes together.
        if (requestCode == 2000) {
            switch (resultCode) {
                case 2001:
                    setResult(2001);
                    finish();
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels both request tags so late responses do not update views or show toasts after
        // destruction.
        requestQueue.cancelAll("groupList");
        requestQueue.cancelAll("invateGroup");
        EventBus.getDefault().unregister(this);
        // Dismissing a showing dialog here keeps it from outliving the activity's window.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
