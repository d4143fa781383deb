/*
 * Shows the groups the signed-in user belongs to and lets them open a group chat, search for more
 * groups or leave a group. The first list arrives as a serializable intent extra. Every onResume
 * asks the server for the current group list, which replaces qunzulist, fills several app-wide
 * caches and refreshes ListMyAdapter. Each row's swipe delete button sends a leave request; on
 * success it re-requests the list and removes the group's local IM session through the IMService
 * bound in onCreate. Requests are tagged with the activity so that onDestroy can cancel them when
 * it unbinds the IM service.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupChat;
import com.obtania.forummaoyt.bean.GroupsAndFriends;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.ui.widget.RoundTransformation;
import com.obtania.forummaoyt.util.Constants;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.UtilLog;
import com.bradanex.protobuf.imservice.entity.RecentInfo;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.imservice.support.IMServiceConnector;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QunzuActivity extends ParentActivity {

    ImageView back;
    ImageView addmore;
    ListView listView;
    /**
     * Rows shown by the adapter. It starts as the intent list and is replaced wholesale by each
     * successful group-list response, so getCount, getItem and the click handlers read whichever
     * list was assigned last.
     */
    ArrayList<GroupsAndFriends> qunzulist;
    /**
     * Built fresh for each response and then assigned to qunzulist.
     */
    ArrayList<GroupsAndFriends> groupsAndFriendsArrayList;
    ResponseMeg responseMeg;
    /**
     * namestr, namestrid and urlstr are fields, not locals, so they keep the last parsed name, fid
     * and icon from one entry to the next and across responses.
     */
    String namestr;
    String namestrid;
    String urlstr;
    ListMyAdapter adapter;

    /**
     * Null until the connector reports a connection, so the leave flow checks it before removing
     * sessions.
     */
    private IMService imService;
    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {
            logger.d("FragmentChat#recent#onIMServiceConnected");
            // The service reference is only valid after binding completes, which happens some time
            // after connect is called in onCreate.
            imService = imServiceConnector.getIMService();
            if (imService == null) {
                return;
            }
        }

        @Override
        public void onServiceDisconnected() {

        }
    };
    ManagerToast managerToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qunzu);
        // Binding starts here and is undone in onDestroy.
        imServiceConnector.connect(this);
        responseMeg = new ResponseMeg();
        // The extra may be absent. In that case no adapter or item click handler is set up, and
        // later list responses only fill caches without being displayed.
        qunzulist = (ArrayList<GroupsAndFriends>) getIntent().getSerializableExtra("list");
        if (qunzulist != null) {
            ArrayList<String> names = new ArrayList<>();
            for (GroupsAndFriends f : qunzulist) {
                names.add(f.getName());
            }
            // Stores just the names of the groups passed in, under a fixed key in the application
            // cache.
            LocalApplication.cache.put("added_team_names", names);
        }

        back = (ImageView) findViewById(R.id.back);
        addmore = (ImageView) findViewById(R.id.addqunzu);
        listView = (ListView) findViewById(R.id.qunzulist);
        back.setOnClickListener(listener);
        addmore.setOnClickListener(listener);
        managerToast = ManagerToast.getInstance();
        // The toast manager needs this activity as its context before responses can show custom
        // toasts.
        managerToast.initToastManager(this);
        if (qunzulist != null) {
            adapter = new ListMyAdapter();
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The session key joins type 2 and the group fid; for example, fid 37 gives
                    // "2_37". MessageActivity also receives the type and the fid as separate
                    // extras.
                    String fid = qunzulist.get(position).getFid();
                    String groupname = qunzulist.get(position).getName();
                    Intent intent = new Intent(QunzuActivity.this, MessageActivity.class);
                    intent.putExtra("chat_session_key", "2_" + fid);
                    intent.putExtra("SessionType", 2);
                    intent.putExtra("Name", groupname);
                    intent.putExtra("PeerId", fid);
                    UtilLog.e("groupname=" + groupname + " PeerId=" + fid);
                    startActivity(intent);

                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from search or a chat reloads the list. A 5000 ms
        // timeout with 0 retries and multiplier 1.0 means a single attempt. The tag is what
        // cancelAll in onDestroy matches.
        MyStringObjectRequest gstringRequest = initStringRequestGroup();
        gstringRequest.setTag(this);
        gstringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
        HelperVolley.getInstance().getRequestQueue().add(gstringRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every request tagged with this activity, including leave-triggered reloads, so
        // no listener runs after the activity is gone.
        HelperVolley.getInstance().getRequestQueue().cancelAll(this);
        imServiceConnector.disconnect(this);
    }

    /**
     * Builds the joined-groups request but does not queue it. The user id and auth token are read
     * from the application cache on each call, so they reflect the current login.
     */
    public MyStringObjectRequest initStringRequestGroup() {
        return new MyStringObjectRequest(
                "https://api.bbs.example/index.php?r=UserInfo/userjoingroup&flag=1&uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") +
                        "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // A response without a result field is ignored without any message.
                            // responseMeg is one shared object reused across responses.
                            if (jsonObject.has("result")) {
                                responseMeg.setResult(jsonObject.getString("result"));
                                if (jsonObject.has("msg")) {
                                    responseMeg.setMsg(jsonObject.getString("msg"));
                                }
                                // The result is compared as the string "1". Any other value shows
                                // the server's msg as a toast.
                                if ("1".equals(responseMeg.getResult())) {
                                    if (jsonObject.has("data")) {
                                        JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                                        if (jsonObject1.has("list")) {
                                            JSONArray jsonArray = jsonObject1.getJSONArray("list");
                                            groupsAndFriendsArrayList = new ArrayList<GroupsAndFriends>();
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                // Each array element is re-parsed from its string
                                                // form into a standalone JSONObject before its
                                                // fields are read.
                                                JSONObject jsonObject2 = new JSONObject(jsonArray.get(i).toString());
                                                GroupsAndFriends groupsAndFriends = new GroupsAndFriends();
                                                if (jsonObject2.has("fid")) {
                                                    groupsAndFriends.setFid(jsonObject2.getString("fid"));
                                                    namestrid = jsonObject2.getString("fid");
                                                }
                                                if (jsonObject2.has("name")) {
                                                    groupsAndFriends.setName(jsonObject2.getString("name"));
                                                    namestr = jsonObject2.getString("name");
                                                }
                                                if (jsonObject2.has("icon")) {
                                                    groupsAndFriends.setIcon(jsonObject2.getString("icon"));
                                                    urlstr = jsonObject2.getString("icon");
                                                    // The icon URL is cached under both the group name
                                                    // and the fid, so a lookup by either key finds it.
                                                    LocalApplication.cache.put(namestr, urlstr);
                                                    LocalApplication.cache.put(namestrid, urlstr);
                                                }
                                                if (jsonObject2.has("membernum")) {
                                                    groupsAndFriends.setMembernum(jsonObject2.getString("membernum"));
                                                }
                                                groupsAndFriendsArrayList.add(groupsAndFriends);
                                                // Maps fid to name in a shared static cache for use
                                                // outside this screen.
                                                Constants.Group_Name_Cache.put(namestrid, namestr);
                                                if (!LocalApplication.groupMap.containsKey(namestrid)) {
                                                    // JSONObject.put returns the same object, so gcid, a
                                                    // copy of the fid, is added to the entry before it
                                                    // is converted to GroupChat. An existing groupMap
                                                    // entry for that fid is kept and not refreshed.
                                                    LocalApplication.groupMap.put(namestrid, JsonUtil.convertJsonToObj(jsonObject2.put("gcid", namestrid), GroupChat.class));
                                                }
                                            }
                                            // Swapping the reference is enough for the adapter,
                                            // because every adapter method reads qunzulist
                                            // directly.
                                            qunzulist = groupsAndFriendsArrayList;
                                            // The adapter only exists when a list was passed in the intent
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                            }
                                        }
                                    }
                                } else {
                                    managerToast.getCustomToast(responseMeg.getMsg()).show();
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Any Volley failure, including a timeout, shows a generic network error toast.
                managerToast.getCustomToast("网络错误").show();
            }
        });
    }

    /**
     * Shared by the back and add buttons. Adding opens the search screen, and the list then
     * refreshes in onResume when the user returns.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    finish();
                    break;
                case R.id.addqunzu:
                    Intent intent = new Intent(QunzuActivity.this, QunzuSearchActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    /**
     * Swipe adapter whose rows hide a delete button inside R.id.swipelayout. generateView only
     * inflates the row, and fillValues binds the data and handlers for a position.
     */
    class ListMyAdapter extends BaseSwipeAdapter {

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipelayout;
        }

        @Override
        public View generateView(final int position, ViewGroup parent) {
            View v = View.inflate(QunzuActivity.this, R.layout.itemlisview_group_layout, null);
            final SwipeLayout swipeLayout = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(position));

            return v;
        }

        @Override
        public void fillValues(final int position, View convertView) {
            TextView groupname = (TextView) convertView.findViewById(R.id.groupname);
            TextView groupnum = (TextView) convertView.findViewById(R.id.membernum);
            SimpleDraweeView icon = (SimpleDraweeView) convertView.findViewById(R.id.group_image);
            TextView tvSwipeDelete = (TextView) convertView.findViewById(R.id.swipe_delete);
            final SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
            // Name, member count and icon are read from qunzulist at bind time, so a refresh shows
            // the new list once notifyDataSetChanged runs.
            groupname.setText(qunzulist.get(position).getName());
            groupnum.setText(qunzulist.get(position).getMembernum());
            Glide
                    .with(QunzuActivity.this)
                    .load(qunzulist.get(position).getIcon())
                    .transform(new BitmapTransformation[]{new RoundTransformation(QunzuActivity.this, 5)})
                    .fitCenter()
                    .thumbnail(0.5f)
                    .placeholder(R.drawable.imageloadicon)
                    .error(R.drawable.imageloadicon)
                    .dontAnimate()
                    .into(icon);
            // A new listener is attached on every bind, replacing any earlier one, so a recycled
            // row always acts on its current position.
            tvSwipeDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the swipe before the request goes out, so the row returns to its
                    // normal state whatever the result.
                    swipeLayout.close();
                    // The fid comes from qunzulist at the time of the tap, using the position
                    // captured when the row was bound.
                    StringRequest request = new MyStringObjectRequest(
                            "https://api.bbs.example/index.php?r=userInfo/exitGroup" +
                                    "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") +
                                    "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() +
                                    "&fid=" + qunzulist.get(position).getFid(),
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String s) {
                                    JSONObject jb = null;
                                    try {
                                        jb = new JSONObject(s);
                                        // Here the result is read as an int. A missing result
                                        // field throws JSONException, and the catch only logs it.
                                        if (jb.getInt("result") == 1) {
                                            // Reloads the group list in the same way onResume
                                            // does, so the group that was left disappears once the
                                            // server confirms. The reload is only queued at this
                                            // point, so the lines below still read the list the
                                            // row was bound from.
                                            MyStringObjectRequest gstringRequest = initStringRequestGroup();
                                            gstringRequest.setTag(QunzuActivity.this);
                                            gstringRequest.setRetryPolicy(new
                                                    DefaultRetryPolicy(5000, 0, 1.0f));
                                            HelperVolley.getInstance().getRequestQueue().add(gstringRequest);
                                            // Without a bound IM service the local chat session is
                                            // left in place, but the leave still counts as
                                            // successful.
                                            if (imService != null) {
                                                RecentInfo recentInfo = new RecentInfo();
                                                recentInfo.setSessionKey("2_" + qunzulist.get(position).getFid());
                                                // 0x02 is the same session type 2 used in the "2_"
                                                // key and in the SessionType extra when a chat is
                                                // opened.
                                                recentInfo.setSessionType(0x02);
                                                // The peer id must be numeric, because the string
                                                // fid is converted with Integer.valueOf.
                                                recentInfo.setPeerId(Integer.valueOf(qunzulist.get(position).getFid()));
                                                imService.getSessionManager().removeLocalSession(recentInfo);
                                            }
                                            // Shows the leave-success message. A failed leave
                                            // shows the server's msg instead.
                                            Toast.makeText(QunzuActivity.this, "退出群组成功", Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(QunzuActivity.this, jb.getString("msg"), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            Toast.makeText(QunzuActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    HelperVolley.getInstance().getRequestQueue().add(request);
                }
            });
        }

        @Override
        public int getCount() {
            // Only called while an adapter exists, which happens only when qunzulist came from the
            // intent, so the list is not null here.
            return qunzulist.size();
        }

        @Override
        public Object getItem(int position) {
            return qunzulist.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the row position as the id, because rows have no numeric id of their own.
            return position;
        }

    }
}
