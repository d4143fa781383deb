/*
 * Lets the user pick people from a group's member list, fetched page by page from the server and
 * sorted by post time or by name, then either invites the picked people into an existing group or
 * moves on to create a new group. onCreate reads the intent extras, binds the views and loads page
 * 1. The sort tabs reset to page 1 and reload the list, and pulling up appends the next page. The
 * shown rows (selectFriendList) are shared with UserAdapter, while the picked entries (select) are
 * replaced by BbsEvent TYPE_SELECT events, which also refresh the confirm button. When from is
 * "QunZuDetailActivity", confirm sends select's uids to the group in filtergcid; otherwise it
 * opens CreateQunZuFinishActivity, and a 2001 result from that screen closes this one with 2001
 * too.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.bradanex.protobuf.utils.Logger;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupsAndFriends;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ecerim.ui.EChatActivity;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.adapter.UserAdapter;
import com.obtania.forummaoyt.ui.event.BbsEvent;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilString;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择群组的好友
 */
public class ChooseQunZuUserActivity extends ParentActivity {
    private LinearLayout backLayout;
    private TextView titleTv;
    private LinearLayout timeLayout;
    private TextView timeTv;
    private LinearLayout nameLayout;
    private TextView nameTv;
    private PullToRefreshListView pullToRefresh;
    private Button confirmBt;

    private Dialog dialog;
    private RequestQueue requestQueue;
    private Logger logger = Logger.getLogger(ChooseQunZuUserActivity.class);

    private String groupName = "";
    /**
     * Group whose members are listed, sent as gcid on every list request.
     */
    private String gcid = "";
    private int lable = 1;//1时间，2名称，
    /**
     * Rows currently shown in the list, handed to UserAdapter; list loads fill it.
     */
    private ArrayList<GroupsAndFriends> selectFriendList = new ArrayList<>();
    /**
     * Entries the user has picked, kept apart from the shown rows; it sizes the confirm button and
     * feeds the invite or create step.
     */
    private ArrayList<GroupsAndFriends> select = new ArrayList<>();
    private UserAdapter userAdapter;
    /**
     * Last page requested: reset to 1 by a sort switch, raised before each pull-up load and
     * lowered again when that load fails.
     */
    private int page = 1;
    /**
     * Set to "QunZuDetailActivity" to run the invite flow; any other value, or none, runs the
     * create flow.
     */
    private String from = "";
    /**
     * Group the picked users are invited to; when non-empty it is also sent as filtergcid with
     * each list request.
     */
    private String filtergcid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_qunzu_user);

        // Registered before any load so TYPE_SELECT events reach onEventMainThread; onDestroy
        // unregisters it.
        EventBus.getDefault().register(this);
        getIntents();
        findViews();
        initViews();
        // The first load uses lable 1, so it asks for sort "post".
        getGroupUser(page);
    }

    private void getIntents() {
        Intent intent = getIntent();
        groupName = intent.getStringExtra("groupname");
        gcid = intent.getStringExtra("gcid");
        if (intent.hasExtra("selectListFriend"))
            selectFriendList = (ArrayList<GroupsAndFriends>) getIntent().getSerializableExtra("selectListFriend");

        // Copies the preselected entries into select, so clearing selectFriendList on the first
        // reply does not drop the user's earlier picks. Without the extra, both lists start empty.
        select.addAll(selectFriendList);

        if (intent.hasExtra("from"))
            from = intent.getStringExtra("from");
        if (intent.hasExtra("filtergcid"))
            filtergcid = intent.getStringExtra("filtergcid");
    }

    private void findViews() {
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        titleTv = (TextView) findViewById(R.id.title);
        timeLayout = (LinearLayout) findViewById(R.id.time_order_layout);
        timeTv = (TextView) findViewById(R.id.time_tv);
        nameLayout = (LinearLayout) findViewById(R.id.name_order_layout);
        nameTv = (TextView) findViewById(R.id.name_tv);
        pullToRefresh = (PullToRefreshListView) findViewById(R.id.pullToRefresh);
        confirmBt = (Button) findViewById(R.id.confirm_bt);
    }

    private void initViews() {
        dialog = Util.creatloaddialog(this, "");
        requestQueue = HelperVolley.getInstance().getRequestQueue();

        // Back only finishes the screen, with no result set.
        backLayout.setOnClickListener(view -> finish());
        titleTv.setText(groupName);
        // Tapping the tab that is already active does nothing; switching swaps the tab styles,
        // goes back to page 1 and reloads, which replaces the shown rows.
        timeLayout.setOnClickListener(view -> {
            if (1 != lable) {
                lable = 1;
                page = 1;
                timeLayout.setBackgroundResource(R.drawable.round_cor_stroke);
                timeTv.setTextColor(getResources().getColor(R.color.login_bt));
                nameLayout.setBackgroundResource(R.drawable.round_cor_stroke_unselect);
                nameTv.setTextColor(getResources().getColor(R.color.black1));
                getGroupUser(page);
            }
        });
        nameLayout.setOnClickListener(view -> {
            if (2 != lable) {
                lable = 2;
                page = 1;
                timeLayout.setBackgroundResource(R.drawable.round_cor_stroke_unselect);
                timeTv.setTextColor(getResources().getColor(R.color.black1));
                nameLayout.setBackgroundResource(R.drawable.round_cor_stroke);
                nameTv.setTextColor(getResources().getColor(R.color.login_bt));
                getGroupUser(page);
            }
        });

        // Only pull-up is enabled, so onPullUpToRefresh is the only refresh callback that runs.
        pullToRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // The adapter gets both the shown rows and the picked entries, so it can draw which rows
        // are selected.
        userAdapter = new UserAdapter(this, selectFriendList, select);
        pullToRefresh.setAdapter(userAdapter);
        initPullToRefresh();
        pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page is raised before the request; if that request fails, getMoreGroupUser
                // lowers it again.
                page++;
                getMoreGroupUser(page);
            }
        });
        // Sets the button state from the preselected entries before any event has arrived.
        setConfirmBt();
        confirmBt.setOnClickListener(view -> {
            // Both paths use select: the invite path sends its uids to the group invited to
            // (filtergcid), the create path passes it on.
            if (!TextUtils.isEmpty(from) && from.equals("QunZuDetailActivity")) {
                // Joins non-null fuids with commas and trims the trailing comma. For example,
                // fuids "12", null and "34" give "12,34," and then "12,34".
                String uids = "";
                for (int i = 0; i < select.size(); i++) {
                    String fuid = select.get(i).getFuid();
                    if (fuid != null) {
                        uids = uids + fuid + ",";
                    }
                }
                if (uids.length() > 0)
                    uids = uids.substring(0, uids.length() - 1);
                inviteJoinGroup(filtergcid, uids);
            } else {
                Intent intent = new Intent(ChooseQunZuUserActivity.this, CreateQunZuFinishActivity.class);
                intent.putExtra("selectListFriend", select);
                // Request code 2000 is matched in onActivityResult to pass a finished creation
                // back up.
                startActivityForResult(intent, 2000);
            }
        });
    }

    private void inviteJoinGroup(String gcid, String uids) {
        // The dialog is only shown while the window is not finishing, because showing it on a
        // closing activity can fail.
        if (!ChooseQunZuUserActivity.this.isFinishing())
            dialog.show();
        // Sends the cached auth token and the current user's ec_uid together with the target group
        // and the comma-joined uids.
        String url = UtilString.IBNVATE_GROUP_USER +
                "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") +
                "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() +
                "&gcid=" + gcid +
                "&uids=" + uids;
        StringRequest request = new MyStringObjectRequest(url,
                response -> {
                    if (!ChooseQunZuUserActivity.this.isFinishing())
                        dialog.dismiss();
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("result")) {
                            int result = jsonObject.getInt("result");
                            // On success it opens the group chat. For gcid "88" the session key is
                            // "2_88_10000". It then sets result 2001 and closes this screen.
                            if (1 == result) {
                                Toast.makeText(ChooseQunZuUserActivity.this, "邀请成功", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ChooseQunZuUserActivity.this, EChatActivity.class);
                                intent.putExtra("chat_session_key", 2 + "_" + gcid + "_" + 10000);
                                intent.putExtra("PeerId", String.valueOf(gcid));
                                intent.putExtra("flag", 10000);
                                startActivity(intent);
                                ChooseQunZuUserActivity.this.setResult(2001);
                                finish();
                            } else {
                                // Any other result shows the server's msg text. A reply without
                                // "result" only dismisses the dialog.
                                Toast.makeText(ChooseQunZuUserActivity.this, jsonObject.get("msg").toString(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed reply shows a failure toast; the dialog was already dismissed
                        // above.
                        e.getMessage();
                        Toast.makeText(ChooseQunZuUserActivity.this, "邀请失败", Toast.LENGTH_SHORT).show();
                    }
                },
                volleyError -> {
                    // A network error only hides the dialog; no message is shown and the screen
                    // stays open.
                    if (!ChooseQunZuUserActivity.this.isFinishing())
                        dialog.dismiss();
                });
        // The tag lets onDestroy cancel this request.
        request.setTag("invateGroup");
        requestQueue.add(request);
    }

    private void setConfirmBt() {
        // The button is disabled when nothing is picked. Otherwise the label carries the count;
        // with 3 picked in invite mode it reads "立即邀请（3）".
        if (null == select || 0 == select.size()) {
            confirmBt.setEnabled(false);
            if (!TextUtils.isEmpty(from) && from.equals("QunZuDetailActivity")) {
                confirmBt.setText("立即邀请");
            } else {
                confirmBt.setText("立即创建");
            }
        } else {
            confirmBt.setEnabled(true);
            if (!TextUtils.isEmpty(from) && from.equals("QunZuDetailActivity")) {
                confirmBt.setText("立即邀请（" + select.size() + "）");
            } else {
                confirmBt.setText("立即创建（" + select.size() + "）");
            }
        }
    }

    private void initPullToRefresh() {
        // The (true, true) proxy sets the header labels for pulling down; the (false, true) proxy
        // below sets the footer labels for pulling up.
        ILoadingLayout startLabels = pullToRefresh
                .getLoadingLayoutProxy(true, true);
        startLabels.setPullLabel("下拉刷新信息...");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在载入中...");// 刷新时
        startLabels.setReleaseLabel("放开刷新信息...");// 下来达到一定距离时，显示的提示

        ILoadingLayout endLabels = pullToRefresh
                .getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉加载信息...");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("正在载入中...");// 刷新时
        endLabels.setReleaseLabel("放开刷新信息...");// 上拉达到一定距离时，显示的提示
    }

    private void getGroupUser(int page) {
        if (!ChooseQunZuUserActivity.this.isFinishing())
            dialog.show();
        // Maps lable to the server's sort key: 1 becomes "post" and 2 becomes "username".
        String sort = "";
        if (1 == lable) {
            sort = "post";
        } else if (2 == lable) {
            sort = "username";
        }
        // The current user's ec_uid is sent both as ec_uid and as filteruid; filtergcid is added
        // only in invite mode.
        String url = UtilString.GET_GROUP_USERS +
                "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") +
                "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() +
                "&sort=" + sort +
                "&page=" + page +
                "&gcid=" + gcid +
                "&filteruid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        if (!TextUtils.isEmpty(filtergcid)) {
            url += "&filtergcid=" + filtergcid;
        }
        StringRequest request = new MyStringObjectRequest(url,
                response -> {
                    if (!ChooseQunZuUserActivity.this.isFinishing())
                        dialog.dismiss();
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("result")) {
                            int result = jsonObject.getInt("result");
                            if (1 == result) {
                                if (jsonObject.has("data")) {
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    if (data.has("userlist")) {
                                        JSONArray userlist = data.getJSONArray("userlist");
                                        // The list is cleared in place rather than replaced, so
                                        // the adapter built on it sees the new rows.
                                        if (null == selectFriendList)
                                            selectFriendList = new ArrayList<GroupsAndFriends>();
                                        else
                                            selectFriendList.clear();
                                        for (int i = 0; i < userlist.length(); i++) {
                                            JSONObject user = userlist.getJSONObject(i);
                                            // Missing uid, username or icon keys leave those
                                            // fields unset; every row is given type "1".
                                            GroupsAndFriends gf = new GroupsAndFriends();
                                            if (user.has("uid"))
                                                gf.setFuid(user.get("uid").toString());
                                            if (user.has("username"))
                                                gf.setName(user.get("username").toString());
                                            if (user.has("icon"))
                                                gf.setIcon(user.get("icon").toString());
                                            gf.setType("1");
                                            selectFriendList.add(gf);
                                        }
                                        // Logs the row count received.
                                        logger.e(selectFriendList.size() + "");
                                        // The cleared list is always redrawn and the refresh
                                        // ended, even for an empty reply.
                                        pullToRefresh.onRefreshComplete();
                                        userAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A parse error leaves the list as it was, and the loading dialog has
                        // already been hidden above.
                        e.getMessage();
                    }
                },
                volleyError -> {
                    if (!ChooseQunZuUserActivity.this.isFinishing())
                        dialog.dismiss();
                });
        request.setTag("groupUserList");
        requestQueue.add(request);
    }

    /**
     * 加载更多用户时
     */
    private void getMoreGroupUser(int page) {
        // Uses the same request as getGroupUser, but shows no loading dialog and appends rows
        // instead of replacing them.
        String sort = "";
        if (1 == lable) {
            sort = "post";
        } else if (2 == lable) {
            sort = "username";
        }
        String url = UtilString.GET_GROUP_USERS +
                "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") +
                "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() +
                "&sort=" + sort +
                "&page=" + page +
                "&gcid=" + gcid +
                "&filteruid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        if (!TextUtils.isEmpty(filtergcid)) {
            url += "&filtergcid=" + filtergcid;
        }
        StringRequest request = new MyStringObjectRequest(url,
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("result")) {
                            int result = jsonObject.getInt("result");
                            if (1 == result) {
                                if (jsonObject.has("data")) {
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    if (data.has("userlist")) {
                                        JSONArray userlist = data.getJSONArray("userlist");
                                        // Rows are added after the existing ones, with no clear,
                                        // so earlier pages stay in the list.
                                        if (null == selectFriendList)
                                            selectFriendList = new ArrayList<GroupsAndFriends>();
                                        for (int i = 0; i < userlist.length(); i++) {
                                            JSONObject user = userlist.getJSONObject(i);
                                            GroupsAndFriends gf = new GroupsAndFriends();
                                            if (user.has("uid"))
                                                gf.setFuid(user.get("uid").toString());
                                            if (user.has("username"))
                                                gf.setName(user.get("username").toString());
                                            if (user.has("icon"))
                                                gf.setIcon(user.get("icon").toString());
                                            gf.setType("1");
                                            selectFriendList.add(gf);
                                        }
                                        // After an append the pull-up is ended and the adapter is
                                        // handed the current select, because TYPE_SELECT events
                                        // may have swapped the field for another list object.
                                        if (0 != selectFriendList.size()) {
                                            pullToRefresh.onRefreshComplete();
                                            userAdapter.setSelect(select);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A parse error here leaves the footer spinner running, because
                        // onRefreshComplete is only called on the paths above.
                        e.getMessage();
                    }
                },
                volleyError -> {
                    // Steps back so the next pull asks for the same page again.
                    if (ChooseQunZuUserActivity.this.page == page)
                        ChooseQunZuUserActivity.this.page--;
                    // The footer spinner is stopped on every failure, whether or not the page was
                    // changed.
                    pullToRefresh.onRefreshComplete();
                });
        request.setTag("groupMoreUserList");
        requestQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending list loads and invites so their callbacks do not reach a destroyed screen.
        requestQueue.cancelAll("groupUserList");
        requestQueue.cancelAll("groupMoreUserList");
        requestQueue.cancelAll("invateGroup");
        // A dialog that is still showing is dismissed before the activity goes away, which avoids
        // Android's leaked-window error.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls this on the main thread. Only TYPE_SELECT is handled: it takes the event's
     * list as the new select and refreshes the button text and state.
     */
    public void onEventMainThread(BbsEvent event) {
        switch (event.event) {
            case TYPE_SELECT:
                select = event.getGroupsAndFriends();
                setConfirmBt();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (userAdapter != null) {
            // Redraws the rows when the user returns, for example from the create screen.
            userAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2000) {
            // Only a 2001 result from the create screen (request 2000) passes 2001 up and closes
            // this screen. Other results keep it open, so the user can change the picks.
            if (2001 == resultCode) {
                setResult(2001);
                finish();
            }
        }
    }
}
