/*
 * Lets the user pick contacts and then either creates a new group chat or invites them into an
 * existing one, depending on the "from" extra. onCreate reads the extras, binds views and requests
 * the friend list, whose response fills parallel group and member lists for an expandable list.
 * Selections arrive through EventBus TYPE_SELECT events and through results from the search
 * screen, and setChooseUsers recounts them into the button and two labels. In invite mode the
 * button sends the fuids to the server; otherwise it hands selectList to
 * CreateQunZuFinishActivity, and a 2001 result from that screen or the group picker closes this
 * one with 1001.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.bradanex.protobuf.utils.Logger;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.FenzuBean;
import com.obtania.forummaoyt.bean.GroupsAndFriends;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ecerim.ui.EChatActivity;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.adapter.HaoYouExpandableAdapter;
import com.obtania.forummaoyt.ui.event.BbsEvent;
import com.obtania.forummaoyt.ui.widget.CustomExpandableListView;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilString;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建群组
 */

public class CreateQunZuActivity extends ParentActivity {
    private Logger logger = Logger.getLogger(ContactsActivity.class);
    private LinearLayout backLayout;
    private LinearLayout backLayout2;
    private RelativeLayout addLayout;
    //最上放的文字
    private TextView titleTv;
    //取消
    private TextView rightTv;
    //查找
    private RelativeLayout searchLayout;
    private CustomExpandableListView plistview;
    private RequestQueue requestQueue;
    /**
     * Member list of the JSON group currently being parsed; reassigned for every group in the
     * friend-list response.
     */
    private ArrayList<GroupsAndFriends> groupsAndFriendsArrayList;
    /**
     * Group headers; index 0 is an empty placeholder with count 0, so the header for JSON group i
     * sits at index i + 1.
     */
    private ArrayList<FenzuBean> zu;
    /**
     * Member lists, kept index-aligned with zu, including the empty list at index 0.
     */
    private ArrayList<ArrayList<GroupsAndFriends>> fenzhulist;
    private HaoYouExpandableAdapter haoYouExpandableAdapter;
    //选择好友
    private TextView selectHaoYou;
    //群组布局
    private RelativeLayout qunzuLayout;
    //立即创建
    private Button createBt;
    private Dialog dialog;
    /**
     * Current selection; replaced as a whole by TYPE_SELECT events, appended to by search results,
     * and read by the create button.
     */
    private ArrayList<GroupsAndFriends> selectList;
    //选择群组
    private TextView selectQunZuUser;
    //表明是从哪里过来的
    private String from = "";
    /**
     * Existing group id from the intent; a non-empty value filters the friend list and names the
     * group to invite into. Both this and from default to empty strings, so the TextUtils checks
     * never see null unless the extra itself was null.
     */
    private String gcid = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_quzu);
        // Paired with unregister in onDestroy; onEventMainThread only receives events between the
        // two calls.
        EventBus.getDefault().register(this);
        getIntents();
        findViews();
        initViews();
        // Must run after initViews, because the request uses the requestQueue and dialog created
        // there.
        getHaoYouList();
    }

    /**
     * 接受数据
     */
    private void getIntents() {
        Intent intent = getIntent();
        if (intent.hasExtra("from")) {
            from = intent.getStringExtra("from");
        }
        if (intent.hasExtra("gcid")) {
            gcid = intent.getStringExtra("gcid");
        }
    }


    /**
     * 绑定id
     */
    private void findViews() {
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        backLayout2 = (LinearLayout) findViewById(R.id.back_layout2);
        addLayout = (RelativeLayout) findViewById(R.id.right_top_text_layout);
        titleTv = (TextView) findViewById(R.id.title2);
        rightTv = (TextView) findViewById(R.id.right_tv);
        searchLayout = (RelativeLayout) findViewById(R.id.search_layout);
        plistview = (CustomExpandableListView) findViewById(R.id.explistview);
        selectHaoYou = (TextView) findViewById(R.id.haoyou_tv);
        createBt = (Button) findViewById(R.id.confirm_bt);
        qunzuLayout = (RelativeLayout) findViewById(R.id.qunzu_layout);
        selectQunZuUser = (TextView) findViewById(R.id.qunzu_tv);
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        dialog = Util.creatloaddialog(CreateQunZuActivity.this, "");
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        backLayout.setVisibility(View.GONE);
        backLayout2.setVisibility(View.VISIBLE);
        addLayout.setOnClickListener(v -> finish());
        // Invite mode is chosen only when from is exactly "QunZuDetailActivity"; any other value,
        // or none, means creation mode. The same check recurs in each click handler and in
        // setChooseUsers.
        if (!TextUtils.isEmpty(from) && from.equals("QunZuDetailActivity")) {
            titleTv.setText("邀请新成员");
            createBt.setText("立即邀请");
        } else {
            titleTv.setText("创建群聊");
            createBt.setText("立即创建");
        }
        rightTv.setText("取消");
        rightTv.setTextColor(getResources().getColor(R.color.login_bt));
        addLayout.setVisibility(View.VISIBLE);
        searchLayout.setOnClickListener(v -> {
            Intent intent = new Intent(CreateQunZuActivity.this, SearchBbsHaoYouActivity.class);
            // In invite mode the search screen gets the same from and gcid extras as this screen
            // received.
            if (!TextUtils.isEmpty(from) && from.equals("QunZuDetailActivity")) {
                intent.putExtra("from", "QunZuDetailActivity");
                intent.putExtra("gcid", gcid);
            }
            // Request code 3000 is matched in onActivityResult, where a 3001 result adds one
            // picked user.
            startActivityForResult(intent, 3000);
        });
        View headView = getLayoutInflater().inflate(R.layout.layout_goupviewhead, null);
        plistview.setHeaderView(headView);
        selectList = new ArrayList<>();
        // Stays disabled until setChooseUsers sees at least one selected entry.
        createBt.setEnabled(false);
        createBt.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(from) && from.equals("QunZuDetailActivity")) {
                StringBuilder uids = new StringBuilder();
                // Joins non-null fuids with commas and then cuts the trailing comma, e.g. "12" and
                // "34" give "12,34," and then "12,34". Entries without a fuid are skipped.
                for (int i = 0; i < selectList.size(); i++) {
                    String fuid = selectList.get(i).getFuid();
                    if (fuid != null) {
                        uids.append(fuid).append(",");
                    }
                }
                if (uids.length() > 0) {
                    uids = new StringBuilder(uids.substring(0, uids.length() - 1));
                }
                inviteJoinGroup(gcid, uids.toString());
            } else {
                Intent intent = new Intent(CreateQunZuActivity.this, CreateQunZuFinishActivity.class);
                // selectList travels as a Serializable extra; request code 2000 lets
                // onActivityResult close this screen when the finish screen reports 2001.
                intent.putExtra("selectListFriend", selectList);
                startActivityForResult(intent, 2000);
            }
        });
        qunzuLayout.setOnClickListener(v -> {
            Intent intent = new Intent(CreateQunZuActivity.this, ChooseQunZuActivity.class);
            intent.putExtra("selectListFriend", selectList);
            if (!TextUtils.isEmpty(from) && from.equals("QunZuDetailActivity")) {
                intent.putExtra("from", "QunZuDetailActivity");
                intent.putExtra("gcid", gcid);
            }
            // Request code 1000; a 2001 result from the group picker also closes this screen.
            startActivityForResult(intent, 1000);
        });
    }

    /**
     * 拿到好友列表
     */
    private void getHaoYouList() {
        // Skipping dialog calls while finishing avoids showing a window for an activity that is
        // going away.
        if (!isFinishing()) {
            dialog.show();
        }
        // Credentials come from the app cache: the stored EC_AUTH3 string and the ec_uid of the
        // cached USER object, which the cast expects to be present.
        String url = "https://api.bbs.example/index.php?r=userProfile/FriendList&flag=1" + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        if (!TextUtils.isEmpty(gcid)) {
            // With a gcid, the server is also passed filtergcid with that group id.
            url += "&filtergcid=" + gcid;
        }
        MyStringObjectRequest myStringObjectRequest = new MyStringObjectRequest(url, s -> {
                    if (!isFinishing()) {
                        dialog.dismiss();
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        // Anything other than result "1" with data.friendlist is ignored silently:
                        // no adapter is set and only the dialog was dismissed.
                        if (jsonObject.has("result")) {
                            if ("1".equals(jsonObject.getString("result"))) {
                                if (jsonObject.has("data")) {
                                    JSONObject dataJson = jsonObject.getJSONObject("data");
                                    if (dataJson.has("friendlist")) {
                                        JSONArray friendlistArray = dataJson.getJSONArray("friendlist");
                                        zu = new ArrayList<>();
                                        // The placeholder first group keeps zu and fenzhulist
                                        // aligned with each other, both one entry ahead of the
                                        // JSON array.
                                        FenzuBean fzb0 = new FenzuBean();
                                        fzb0.setCount(0);
                                        zu.add(fzb0);
                                        fenzhulist = new ArrayList<>();
                                        ArrayList<GroupsAndFriends> friendsArrayList0 = new ArrayList<>();
                                        fenzhulist.add(friendsArrayList0);
                                        for (int i = 0; i < friendlistArray.length(); i++) {
                                            JSONObject o = friendlistArray.getJSONObject(i);
                                            // A fresh list per group; a group without "members"
                                            // still gets an empty list, so zu and fenzhulist keep
                                            // equal lengths.
                                            groupsAndFriendsArrayList = new ArrayList<>();
                                            FenzuBean bean = new FenzuBean();
                                            if (o.has("gname")) {
                                                bean.setName(o.getString("gname"));
                                            }
                                            if (o.has("onlines")) {
                                                bean.setOnlinecount(o.getInt("onlines"));
                                            }
                                            if (o.has("total")) {
                                                bean.setCount(o.getInt("total"));
                                            }
                                            zu.add(bean);
                                            if (o.has("members")) {
                                                JSONArray members = o.getJSONArray("members");
                                                for (int j = 0; j < members.length(); j++) {
                                                    JSONObject o1 = members.getJSONObject(j);
                                                    GroupsAndFriends groupsAndFriends = new GroupsAndFriends();
                                                    // Each field is copied only when present, otherwise
                                                    // the bean keeps its default.
                                                    if (o1.has("fuid")) {
                                                        groupsAndFriends.setFuid(o1.getString("fuid"));
                                                    }
                                                    if (o1.has("username")) {
                                                        groupsAndFriends.setName(o1.getString("username"));
                                                    }
                                                    if (o1.has("member_icon")) {
                                                        groupsAndFriends.setIcon(o1.getString("member_icon"));
                                                    }
                                                    if (o1.has("sightml")) {
                                                        groupsAndFriends.setSightml(o1.getString("sightml"));
                                                    }
                                                    if (o1.has("present")) {
                                                        groupsAndFriends.setPresent(o1.getString("present"));
                                                    }
                                                    if (o1.has("note")) {
                                                        groupsAndFriends.setNote(o1.getString("note"));
                                                    }
                                                    groupsAndFriendsArrayList.add(groupsAndFriends);
                                                }
                                            }
                                            fenzhulist.add(groupsAndFriendsArrayList);
                                        }
                                        // The adapter is built only after a successful parse, with
                                        // mode value 2 and the current selectList; onResume relies
                                        // on it being null until then.
                                        haoYouExpandableAdapter = new HaoYouExpandableAdapter(fenzhulist, zu, CreateQunZuActivity.this, plistview, 2, selectList);
                                        plistview.setAdapter(haoYouExpandableAdapter);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed response is only logged; the dialog was already dismissed
                        // above.
                        e.printStackTrace();
                    }
                }
                , error -> {
                    // Network errors only dismiss the dialog; the user sees no message.
                    if (!isFinishing()) {
                        dialog.dismiss();
                    }
                });
        // The tag lets onDestroy cancel this request.
        myStringObjectRequest.setTag("getHaoYouList");
        // Not cached, so each opening of the screen fetches a fresh list.
        myStringObjectRequest.setShouldCache(false);
        requestQueue.add(myStringObjectRequest);
    }

    /**
     * EventBus calls this on the main thread for each posted BbsEvent; only TYPE_SELECT is
     * handled, and it replaces selectList with the event's list rather than merging the two.
     */
    public void onEventMainThread(BbsEvent event) {
        switch (event.event) {
            case TYPE_SELECT:
                //选择之后的list得到了这个pager中
                selectList = event.getGroupsAndFriends();
                setChooseUsers();
                break;
            default:
                break;
        }
    }

    /**
     * 邀请用户
     *
     * @param gcid 群组id
     * @param uids 群成员的id，用逗号分隔
     */
    private void inviteJoinGroup(final String gcid, String uids) {
        if (!isFinishing()) {
            dialog.show();
        }
        // Builds the invite URL from UtilString.IBNVATE_GROUP_USER plus the cached credentials,
        // the group id and the comma-joined uids.
        String url = UtilString.IBNVATE_GROUP_USER + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() +
                "&gcid=" + gcid + "&uids=" + uids;
        StringRequest request = new MyStringObjectRequest(url, s -> {
                    if (!isFinishing()) {
                        dialog.dismiss();
                    }
                    try {
                        JSONObject jo = new JSONObject(s);
                        if (jo.has("result")) {
                            // On result 1 the group's chat opens with session key
                            // "2_<gcid>_10000", e.g. gcid 57 gives "2_57_10000", and this screen
                            // finishes with 1001 for its caller.
                            if (1 == jo.getInt("result")) {
                                Toast.makeText(CreateQunZuActivity.this, "邀请成功", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(CreateQunZuActivity.this, EChatActivity.class);
                                intent.putExtra("chat_session_key", 2 + "_" + gcid + "_10000");
                                intent.putExtra("PeerId", String.valueOf(gcid));
                                intent.putExtra("flag", 10000);
                                startActivity(intent);
                                setResult(1001);
                                finish();
                            } else {
                                // Any other result shows the server's msg text.
                                Toast.makeText(CreateQunZuActivity.this, jo.get("msg").toString(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A parse failure shows a generic failure toast.
                        Toast.makeText(CreateQunZuActivity.this, "邀请失败", Toast.LENGTH_SHORT).show();
                    }
                }
                , error -> {
                    if (!isFinishing()) {
                        dialog.dismiss();
                    }
                });
        // Tag matched in onDestroy.
        request.setTag("invateGroup");
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    //根据已选列表更新按钮和选择数量
    private void setChooseUsers() {
        // Counts the selection by origin and updates the button and both labels; e.g. three
        // entries, one with type "1", give "立即创建（3）" in creation mode, friends 2 and groups 1.
        int size = selectList.size();
        int fromFriends = 0;
        int fromGroups = 0;
        //"type" 为 "1" 时是群组，其余为好友
        for (int k = 0; k < size; k++) {
            GroupsAndFriends groupsAndFriends = selectList.get(k);
            if (!TextUtils.isEmpty(groupsAndFriends.getType()) && groupsAndFriends.getType().equals("1")) {
                fromGroups++;
            } else {
                fromFriends++;
            }
        }
        if (!TextUtils.isEmpty(from) && from.equals("QunZuDetailActivity")) {
            // An empty selection disables the button again and drops the count from its text.
            if (size == 0) {
                createBt.setEnabled(false);
                createBt.setText("立即邀请");
            } else {
                createBt.setEnabled(true);
                createBt.setText("立即邀请（" + size + "）");
            }
        } else {
            if (size == 0) {
                createBt.setEnabled(false);
                createBt.setText("立即创建");
            } else {
                createBt.setEnabled(true);
                createBt.setText("立即创建（" + size + "）");
            }
        }
        selectHaoYou.setText("从好友中选择（" + fromFriends + "）");
        selectQunZuUser.setText("从群聊中选择（" + fromGroups + "）");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2001 from the group picker (1000) or the finish screen (2000) means the group work is
        // done, so this screen closes and passes 1001 up.
        if (requestCode == 1000 || requestCode == 2000) {
            if (2001 == resultCode) {

                setResult(1001);
                finish();
            }
        } else if (requestCode == 3000 && 3001 == resultCode) {
            // The search screen returns one user under "groupsAndFriends"; it is added only if
            // contains, which relies on GroupsAndFriends.equals, finds no match, and the labels
            // are recounted either way.
            GroupsAndFriends groupsAndFriends = (GroupsAndFriends) data.getSerializableExtra("groupsAndFriends");
            if (!selectList.contains(groupsAndFriends)) {
                selectList.add(groupsAndFriends);
            }
            setChooseUsers();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling both tags keeps Volley from delivering responses to this destroyed activity.
        requestQueue.cancelAll("getHaoYouList");
        requestQueue.cancelAll("invateGroup");
        EventBus.getDefault().unregister(this);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            // The reference is cleared only when the dialog was still showing.
            dialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null until the first successful friend-list response; from then on the list is redrawn
        // each time the screen resumes.
        if (haoYouExpandableAdapter != null) {
            haoYouExpandableAdapter.notifyDataSetChanged();
        }
    }
}
