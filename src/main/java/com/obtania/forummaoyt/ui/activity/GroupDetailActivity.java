/*
 * Shows one chat group's details, fetched from the server by the group id in the launching intent:
 * its title, description, up to twenty member tiles and the current user's nickname in the group.
 * initData sends the member-list request. Whether the response carries a "me" entry decides how
 * the bottom button is wired: quitQun makes it leave the group, and setIn makes it ask to join
 * after a confirmation dialog. The IM service connection opened in onCreate supplies imService,
 * which the leave path uses to drop the local group session. The nickname editor returns through
 * onActivityResult with request code 1, which reloads the data.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupUser;
import com.obtania.forummaoyt.bean.UpdateSessionEvent;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.adapter.GroudUserAdapter;
import com.obtania.forummaoyt.ui.widget.SimpleDialog;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.UtilString;
import com.bradanex.protobuf.imservice.entity.RecentInfo;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.imservice.support.IMServiceConnector;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views are looked up once in findViews, and initViews must run after it because it attaches
 * listeners to those views and starts the first load.
 */
public class GroupDetailActivity extends ParentActivity {
    private GridView gridView;
    private LinearLayout moreLayout;
    private RelativeLayout nickLayout;
    private Button deteleBt;
    private List<GroupUser> groupUserList;
    private GroudUserAdapter adapter;
    private ImageView backIv;
    private TextView titalTv, nickname;
    /**
     * Group id from the "fid" intent extra; it is appended to every request URL and forms the chat
     * session key "2_" + fid.
     */
    private String fid = "";
    /**
     * Filled from the "me" entry of the latest response and passed to the nickname editor; both
     * stay empty when the user is not a member.
     */
    private String uid = "";
    private String username = "";
    /**
     * Raw body of the most recent member-list response, stored before the result code is checked.
     */
    private String groupUser;
    /**
     * Stays null until the connector reports a connection, so the leave handler checks it before
     * removing the local session.
     */
    private IMService imService;
    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onServiceDisconnected() {

        }

        @Override
        public void onIMServiceConnected() {
            logger.d("FragmentChat#recent#onIMServiceConnected");
            // Keeps the service so the leave success handler can reach its session manager later.
            imService = imServiceConnector.getIMService();
            if (imService == null) {
                return;
            }
        }
    };
    TextView jieshao;
    TextView textView1;
    String groupname;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_detail);
        // Connecting before the views are built gives the service time to become ready before the
        // user can press the leave button.
        imServiceConnector.connect(this);
        findViews();
        initViews();
    }

    private void findViews() {
        backIv = (ImageView) findViewById(R.id.back);
        titalTv = (TextView) findViewById(R.id.titletext);
        gridView = (GridView) findViewById(R.id.gridview);
        moreLayout = (LinearLayout) findViewById(R.id.more_layout);
        nickLayout = (RelativeLayout) findViewById(R.id.nick_name_layout);
        deteleBt = (Button) findViewById(R.id.delete_bt);
        nickname = (TextView) findViewById(R.id.nickname);
        textView1 = (TextView) findViewById(R.id.text);
        jieshao= (TextView) findViewById(R.id.jieshao);
    }

    private void initViews() {
        //返回
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The id must be read before initData, since the request URL is built from it.
        fid = getIntent().getStringExtra("fid");
        groupname = getIntent().getStringExtra("groupname");
        if (!TextUtils.isEmpty(groupname)) {
            // Shows the name passed in at once; initData replaces it with the server's "name" once
            // the response arrives.
            titalTv.setText(groupname);
        }
        // Listeners set after this call are still in place before the response can arrive, because
        // the response is delivered asynchronously.
        initData();
        //查看更多
        moreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupDetailActivity.this, MoreUserActivity.class);
                intent.putExtra("fid", fid);
                startActivity(intent);
            }
        });
        //更改用户昵称
        nickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupDetailActivity.this, AlterNicknameActivity.class);
                intent.putExtra("username", username);
                intent.putExtra("fid", fid);
                intent.putExtra("uid", uid);
                // Request code 1 is the one onActivityResult checks to decide whether to reload.
                startActivityForResult(intent, 1);
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes groupUserList directly, which lines up with the grid because
                // the adapter is built from this same list.
                GroupUser groupUser = groupUserList.get(i);
                Intent intent = new Intent(GroupDetailActivity.this, MemberDescActivity.class);
                intent.putExtra("uid", groupUser.getUid());
                startActivity(intent);
            }
        });
    }

    /**
     * Only installs the button's click listener; the leave request is sent when the button is
     * pressed, with the auth token and user id read from the application cache at that moment.
     */
    private void quitQun() {
        deteleBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StringRequest stringRequest = new MyStringObjectRequest("https://api.forum.example/index.php?r=userInfo/exitGroup&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3")
                        + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&fid=" + fid
                        , new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        try {
                            JSONObject jb = new JSONObject(s);
                            // A result of 1 means success; any other value shows the server's
                            // "msg" text, and a missing field throws JSONException, which is
                            // caught and only printed.
                            if (jb.getInt("result") == 1) {
                                if (imService != null) {
                                    RecentInfo recentInfo = new RecentInfo();
                                    // Rebuilds the same key the chat screen uses for this group,
                                    // e.g. fid "37" gives "2_37" with session type 2;
                                    // Integer.valueOf requires fid to be numeric or it throws.
                                    recentInfo.setSessionKey("2" + "_" + fid);
                                    recentInfo.setSessionType(2);
                                    recentInfo.setPeerId(Integer.valueOf(fid));
                                    imService.getSessionManager().removeLocalSession(recentInfo);
                                }
                                // RESULT_OK tells the calling screen the user left, and finish
                                // closes this now stale screen.
                                setResult(RESULT_OK);
                                Toast.makeText(GroupDetailActivity.this, "退出成功", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(GroupDetailActivity.this, jb.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Toast.makeText(GroupDetailActivity.this, "网络有点问题", Toast.LENGTH_SHORT).show();
                    }
                });
                HelperVolley.getInstance().getRequestQueue().add(stringRequest);
            }
        });

    }

    /**
     * url is the group icon from the response, or null when the response has none; pressing the
     * button opens a confirm/cancel dialog, and only the confirm handler does any work.
     */
    private void setIn(final String url) {
        deteleBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SimpleDialog(GroupDetailActivity.this, "提示信息", "确认加入该群组吗？", "确认", "取消", View.GONE, View.VISIBLE, View.VISIBLE, false, false) {
                    @Override
                    public void dialogcloseimageclick() {
                    }

                    @Override
                    public void dialogsubmitclick() {
                        StringRequest stringRequest = new MyStringObjectRequest("https://api.forum.example/index.php?r=userInfo/AddGroup" + "&fid=" + fid + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3"), new Response.Listener<String>() {
                            @Override
                            public void onResponse(String s) {
                                try {
                                    JSONObject jb = new JSONObject(s);
                                    if (jb.getInt("result") == 1) {
                                        // The icon is cached under the group id only when one was
                                        // supplied, so a missing icon never overwrites an earlier
                                        // entry.
                                        if (url != null) {
                                            LocalApplication.cache.put(fid, url);
                                        }
                                        Toast.makeText(GroupDetailActivity.this, "您已成功加入该群。", Toast.LENGTH_SHORT).show();
                                        // Posted sticky so that a subscriber registering after
                                        // this point still receives the group-session refresh.
                                        EventBus.getDefault().postSticky(UpdateSessionEvent.UPDATE_GROUP_SESSION);
                                        Intent intent = new Intent(GroupDetailActivity.this, MessageActivity.class);
                                        // Opens the group chat with the same "2_" + fid key, type
                                        // 2 and peer id, then finishes so Back does not return to
                                        // the join screen.
                                        intent.putExtra("chat_session_key", "2" + "_" + fid);
                                        intent.putExtra("SessionType", 2);
                                        intent.putExtra("PeerId", String.valueOf(fid));
                                        intent.putExtra("Name", groupname);
                                        startActivity(intent);
                                        finish();
                                    } else if (jb.has("msg")) {
                                        Toast.makeText(GroupDetailActivity.this, jb.getString("msg"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                Toast.makeText(GroupDetailActivity.this, "网络有点问题", Toast.LENGTH_SHORT).show();
                            }
                        });
                        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
                    }

                    @Override
                    public void dialogcancelclick() {
                    }

                    @Override
                    public void dialogignoreclick() {
                    }
                };
            }
        });
    }

    /**
     * Builds the list URL from the cached user id and auth token plus fid, and queues it on the
     * shared Volley queue; all view updates happen in the response callback.
     */
    private void initData() {
        //根据用户fid 对该群信息进行请求
        String url = UtilString.GET_GroupMEMBER_List + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() +
                "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&fid=" + fid;
        // A fresh list on each call keeps a reload after a nickname change from duplicating
        // members.
        groupUserList = new ArrayList<>();
        MyStringObjectRequest request = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject object = new JSONObject(s);
                    groupUser = s;
                    String  name = "";
                    if (1 == object.getInt("result")) {
                        if (object.has("data")) {
                            JSONObject data = object.getJSONObject("data");
                            if (data.has("description")){
                                // Fields missing from the response leave the current view text
                                // unchanged, except the title, which is set to "" when "name" is
                                // absent.
                                jieshao.setText(data.getString("description"));
                            }
                            if (data.has("name")) {
                                name = data.getString("name");
                            }
                            if (data.has("membernum")) {
                                data.getInt("membernum");
                            }
                            titalTv.setText(name);
                            //判断自己是否属于群成员。
                            if (data.has("me") && !"null".equals(data.getString("me"))){
                                JSONObject me = data.getJSONObject("me");
                                GroupUser groupUser = JsonUtil.convertJsonToObj(me, GroupUser.class);
                                uid = groupUser.getUid();
                                // A non-empty group note takes priority over the account username
                                // as the displayed nickname.
                                if (TextUtils.isEmpty(groupUser.getNote())){
                                    username = groupUser.getUsername();
                                }else {
                                    username = groupUser.getNote();
                                }
                                nickname.setText(username);
                                // Members get the leave action; the button label from the layout
                                // is kept.
                                quitQun();
                                deteleBt.setVisibility(View.VISIBLE);

                            }else {
                                //隐藏掉没有用的控件，也就是用户信息
                                nickLayout.setVisibility(View.GONE);
                                deteleBt.setVisibility(View.VISIBLE);
                                deteleBt.setText("申请加入");
                                setIn(data.optString("icon", null));
                            }

                            if (data.has("users")) {
                                JSONArray jsonArray = data.getJSONArray("users");
                                int num = 0;
                                // Caps the grid at twenty tiles: with 35 users the first 20 are
                                // shown and the "more" row appears, while 12 users all show with
                                // the row hidden.
                                if (jsonArray.length() > 20) {
                                    num = 20;
                                    moreLayout.setVisibility(View.VISIBLE);
                                } else {
                                    num = jsonArray.length();
                                    moreLayout.setVisibility(View.GONE);
                                }
                                for (int i = 0; i < num; i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    GroupUser groupUser = JsonUtil.convertJsonToObj(jsonObject, GroupUser.class);
                                    groupUserList.add(groupUser);
                                }
                            }
                            if (groupUserList != null) {
                                // The adapter is rebuilt on every load so it always wraps the list
                                // that the item-click handler reads.
                                adapter = new GroudUserAdapter(GroupDetailActivity.this, groupUserList);
                                gridView.setAdapter(adapter);
                            }
                        }
                    } else {
                        Toast.makeText(GroupDetailActivity.this, object.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Transport failures only show a toast; the views keep whatever they showed
                // before.
                Toast.makeText(GroupDetailActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the nickname editor's result triggers a reload, and only when it reports RESULT_OK.
        if (1 == requestCode) {
            if (resultCode == RESULT_OK) {
                initData();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the connect call in onCreate so the service binding does not outlive the
        // activity.
        imServiceConnector.disconnect(this);
    }
}
