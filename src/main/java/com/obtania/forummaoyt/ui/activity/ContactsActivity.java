/*
 * Shows two lists, group chats and friends by group, kept in fields the adapters hold by
 * reference, so each load refills those same lists and then calls notifyDataSetChanged. onResume
 * reloads everything on every return through the private get helper, which tags each request so
 * onDestroy can cancel them together. The friend load puts an empty first group in front for new
 * friends and then starts a third request to fill that group's count, so the count only appears
 * after the friend list has arrived.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.FenzuBean;
import com.obtania.forummaoyt.bean.GroupChat;
import com.obtania.forummaoyt.bean.GroupsAndFriends;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ecerim.ui.AddByNameActivity;
import com.obtania.forummaoyt.ecerim.ui.EChatActivity;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.adapter.HaoYouExpandableAdapter;
import com.obtania.forummaoyt.ui.adapter.QunZuAdapter;
import com.obtania.forummaoyt.ui.dialog.ContactsPopWindow;
import com.obtania.forummaoyt.ui.widget.CustomExpandableListView;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.UtilString;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 通讯录 (FragmentChatBox's add button): the group chats the user is in (UtilString.TONGXUNLU) and
 * the friends by friend group (r=userProfile/FriendList) with "新朋友" on top (its count from
 * r=userProfile/getrfriendsnum). A group chat opens its chat, a friend his member page, the search
 * row the friend search. "+" opens ContactsPopWindow: add contact (AddByNameActivity), create a
 * group (CreateQunZuActivity), join a group (TuiJianQunZuDialogActivity).
 */
public class ContactsActivity extends ParentActivity {
    /**
     * Final and shared with the adapters: these lists are cleared and refilled in place, never
     * replaced, so the adapters keep showing the current contents.
     */
    private final ArrayList<GroupChat> groupChats = new ArrayList<>();
    private final ArrayList<FenzuBean> zu = new ArrayList<>();
    /**
     * Entry i holds the members of group i in zu, so both lists must keep the same size and order;
     * entry 0 is the new-friends group and stays empty.
     */
    private final ArrayList<ArrayList<GroupsAndFriends>> fenzhulist = new ArrayList<>();
    private QunZuAdapter qunZuAdapter;
    private HaoYouExpandableAdapter haoYouAdapter;
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        // Taken once here and used both by get and by onDestroy.
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        findViewById(R.id.back_layout).setOnClickListener(v -> finish());
        findViewById(R.id.search_layout).setOnClickListener(v ->
                startActivity(new Intent(this, QueryActivity.class).putExtra("flag", "FRIEND")));
        findViewById(R.id.add_iv).setOnClickListener(v -> {
            // Each press builds a new popup wired to the three actions and shows it below the
            // button.
            ContactsPopWindow pop = new ContactsPopWindow(this);
            pop.setOnClickBack(new ContactsPopWindow.OnClickBack() {
                @Override
                public void back(String creatChat) {
                    startActivity(new Intent(ContactsActivity.this, CreateQunZuActivity.class));
                }

                @Override
                public void joinFriend() {
                    startActivity(new Intent(ContactsActivity.this, AddByNameActivity.class));
                }

                @Override
                public void joinGroup() {
                    startActivity(new Intent(ContactsActivity.this, TuiJianQunZuDialogActivity.class));
                }
            });
            pop.showAsDropDown(v);
        });
        ListView qunzuLv = findViewById(R.id.qunzu_lv);
        qunZuAdapter = new QunZuAdapter(this, groupChats, new ArrayList<>(), 3);
        qunzuLv.setAdapter(qunZuAdapter);
        qunzuLv.setOnItemClickListener((parent, view, position, id) -> {
            // The position maps straight into groupChats because the adapter was built on this
            // same list.
            GroupChat chat = groupChats.get(position);
            Intent intent = new Intent(this, EChatActivity.class);
            // The session key joins the prefix 2, the group chat id and 10000, the same number
            // passed as flag; a group chat with gcid 57 gets 2_57_10000.
            intent.putExtra("chat_session_key", "2_" + chat.getGcid() + "_10000");
            intent.putExtra("PeerId", chat.getGcid());
            intent.putExtra("flag", 10000);
            intent.putExtra("isInGroup", "1");
            startActivity(intent);
        });
        CustomExpandableListView friendLv = findViewById(R.id.explistview);
        // Inflated against the list for its layout params but not attached, so setHeaderView can
        // place it.
        friendLv.setHeaderView(getLayoutInflater().inflate(R.layout.layout_goupviewhead, friendLv, false));
        haoYouAdapter = new HaoYouExpandableAdapter(fenzhulist, zu, this, friendLv, 1, new ArrayList<>());
        friendLv.setAdapter(haoYouAdapter);
        friendLv.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            Intent intent = new Intent(this, MemberDescActivity.class);
            // groupPosition indexes fenzhulist directly, which matches the adapter only while zu
            // and fenzhulist stay aligned; group 0 has no children, so it never reaches here.
            intent.putExtra("uid", fenzhulist.get(groupPosition).get(childPosition).getFuid());
            startActivity(intent);
            // Returning true marks the click as handled.
            return true;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // One query suffix with the auth token and user id, appended to all three requests.
        String auth = "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid="
                + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        get(UtilString.TONGXUNLU + auth, json -> {
            // A missing key throws here, and get catches it, so a malformed reply leaves the shown
            // list as it was.
            JSONArray list = json.getJSONObject("data").getJSONArray("groupchat");
            // Built in a local list and swapped in only after the whole array has parsed, so a
            // failure midway changes nothing on screen.
            ArrayList<GroupChat> newChats = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                GroupChat chat = JsonUtil.convertJsonToObj(list.getJSONObject(i), GroupChat.class);
                // Also stores each group chat in the app-wide groupMap by gcid; a repeated id
                // replaces the earlier entry.
                LocalApplication.groupMap.put(chat.getGcid(), chat);
                newChats.add(chat);
            }
            groupChats.clear();
            groupChats.addAll(newChats);
            qunZuAdapter.notifyDataSetChanged();
        });
        get("https://api.forum.example/index.php?r=userProfile/FriendList&flag=1" + auth, json -> {
            JSONArray list = json.getJSONObject("data").getJSONArray("friendlist");
            ArrayList<FenzuBean> newZu = new ArrayList<>();
            ArrayList<ArrayList<GroupsAndFriends>> newFenzhulist = new ArrayList<>();
            // An empty group with an empty member list goes first for the new-friends row, so
            // server groups start at index 1 in both lists.
            newZu.add(new FenzuBean());
            newFenzhulist.add(new ArrayList<>());
            for (int i = 0; i < list.length(); i++) {
                JSONObject g = list.getJSONObject(i);
                FenzuBean bean = new FenzuBean();
                bean.setName(g.optString("gname"));
                // Missing counts read as 0 through optInt.
                bean.setCount(g.optInt("total"));
                bean.setOnlinecount(g.optInt("onlines"));
                newZu.add(bean);
                ArrayList<GroupsAndFriends> friends = new ArrayList<>();
                JSONArray members = g.getJSONArray("members");
                for (int j = 0; j < members.length(); j++) {
                    JSONObject m = members.getJSONObject(j);
                    GroupsAndFriends friend = new GroupsAndFriends();
                    friend.setFuid(m.optString("fuid"));
                    friend.setName(m.optString("username"));
                    friend.setIcon(m.optString("member_icon"));
                    friend.setSightml(m.optString("sightml"));
                    friend.setPresent(m.optString("present"));
                    friend.setNote(m.optString("note"));
                    friends.add(friend);
                }
                newFenzhulist.add(friends);
            }
            // Swapped in only after parsing succeeded, as with the group chats.
            zu.clear();
            zu.addAll(newZu);
            fenzhulist.clear();
            fenzhulist.addAll(newFenzhulist);
            haoYouAdapter.notifyDataSetChanged();
            get("http://api.forum.example/index.php?r=userProfile/getrfriendsnum" + auth, num -> {
                // A missing total reads as 0.
                zu.get(0).setCount(num.optInt("total"));
                haoYouAdapter.notifyDataSetChanged();
            });
        });
    }

    /**
     * Lets a callback throw JSON errors; get wraps the call in a catch for any Exception.
     */
    private interface OnData {
        void on(JSONObject json) throws Exception;
    }

    /** GETs url; a reply with result 1 goes to onData (errors and other replies leave the lists as they are). */
    private void get(String url, OnData onData) {
        MyStringObjectRequest request = new MyStringObjectRequest(url, response -> {
            try {
                JSONObject json = new JSONObject(response);
                // optInt gives 0 for a missing result, which counts as failure and skips the
                // callback.
                if (json.optInt("result") == 1) {
                    onData.on(json);
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }, error -> { });
        // One tag for all requests of this screen; cancelling by it in onDestroy stops Volley from
        // delivering late replies to a destroyed screen.
        request.setTag("contacts");
        requestQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestQueue.cancelAll("contacts");
    }
}
