/*
 * Shows the signed-in user's friends as an expandable list with pinned group headers, and the
 * number of pending friend requests. onCreateView inflates the layout and calls initView,
 * initDataObject and initData in that order; initData queues a Volley request whose response
 * builds the header list zu and the child list fenzhulist, sets a new adapter, and then queues the
 * pending-request count request. The count response replaces the header at index 0, a slot both
 * lists reserve for it, and an EventBus message with code 1 re-requests the count. Requests carry
 * tags so onPause and hiding the fragment can cancel them, while showing it again reloads the
 * list.
 */
package com.obtania.forummaoyt.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.FenzuBean;
import com.obtania.forummaoyt.bean.GroupsAndFriends;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerLodingDialog;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.model.Evebusmsg;
import com.obtania.forummaoyt.ui.IViews;
import com.obtania.forummaoyt.ui.activity.MemberDescActivity;
import com.obtania.forummaoyt.ui.adapter.ChatExpandableAdapter;
import com.obtania.forummaoyt.ui.adapter.PinnedHeaderExpandableAdapter;
import com.obtania.forummaoyt.ui.widget.PinnedHeaderExpandableListView;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.UtilLog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IViews, whose three init methods onCreateView runs in sequence, so every field they
 * set exists before any response handler reads it.
 */
public class FragmentFriendCopy extends Fragment implements IViews {
    private View view;
    /**
     * Tag for the pending friend-request count request, kept apart from the TAG_ constants below.
     */
    static final String NEWFRENSREQUESTTAG = "newfrendsrequestnum";
    HashMap<String, ArrayList<GroupsAndFriends>> exhaoyoulist;
    /**
     * Loading overlay and its spinning ring, made visible in initView and hidden once the
     * friend-list request succeeds, fails or cannot be parsed.
     */
    LinearLayout loading;
    ImageView ring;

    /**
     * Hint view, made visible only when the friend-list response body is empty.
     */
    TextView tishi;
    //下拉刷新
    SwipeRefreshLayout mSwipeLayout;
    ExpandableListView exlistview;
    private ExpandableListView expandableListView;
    PinnedHeaderExpandableAdapter pinadapter;
    PinnedHeaderExpandableListView plistview;
    TextView findfriend;
    /**
     * Group header beans; index 0 holds the pending-request count, and friendlist entry i from the
     * server sits at index i + 1.
     */
    ArrayList<FenzuBean> zu;
    private ArrayList<String> groupList;
    ListView listView;
    RelativeLayout forqunzu, fornewfs;
    private ArrayList<ArrayList<GroupsAndFriends>> childList;
    private ChatExpandableAdapter expandableAdapter;
    ArrayList<GroupsAndFriends> list;
    String qqsl;
    TextView numfornewfs;
    int num;
    private ArrayList<GroupsAndFriends> groupsAndFriendsArrayList;
    ArrayList<GroupsAndFriends> haoyou;
    ArrayList<ArrayList<GroupsAndFriends>> haoyoulist;
    //分组的集合
    ArrayList<ArrayList<GroupsAndFriends>> fenzhulist;
    private Dialog dialog;
    private MyStringObjectRequest gstringRequestfs;
    //数据实体类
    private ResponseMeg responseMeg;
    /**
     * Scratch values written while parsing members; namestr keeps the last fusername seen and is
     * used as the key for the icon cache and the nickname map.
     */
    private String namestr, namestrid, urlstr;
    //自定义数据请求工具类
    private MyJsonObjectRequest jsonObjectRequest;
    public static final int requestcode1 = 501;
    Boolean isnewusers = false;
    private MyStringObjectRequest gstringRequestnum;
    private MyStringObjectRequest gstringRequestnewfs;
    MyStringObjectRequest newfrendsrequestnum;
    private MyStringObjectRequest gstringRequestgroup;
    //防抖
    private boolean processFlag = true;
    private ManagerLodingDialog managerLodingDialog;

    private ManagerToast managerToast;
    //请求参数Tag
    public static final String TAG_FSRES = "FORREQEUSTFREINDS";
    public static final String TAG_FSNUM = "FORREQUESTFSNUM";
    public static final String TAG_NEWFS = "FORREQUESTNEWFS";
    public static final String TAG_GROUP = "FORREQUESTGROUP";
    boolean isshowhaoyou = false;
    boolean isflash = false;


    /**
     * 一秒后恢复防抖标志的线程
     */
    private class TimeThread extends Thread {
        @Override
        public void run() {
            // 重写run方法
            try {
                // Sleeping on its own thread keeps the one-second wait off the UI thread; if the
                // sleep is interrupted the exception is caught and the flag is not reset.
                Thread.sleep(1000); // sleep 1秒
                processFlag = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here is matched by unregister in onDestroy, so messages keep arriving for
        // as long as the fragment exists, not just while its view does.
        EventBus.getDefault().register(this);
    }


    /***
     * 接到消息处理消息
     * @param evebusmsg
     */
    public void onEventMainThread(Evebusmsg evebusmsg) {
        // Only message code 1 triggers a fresh count request; any other code is ignored.
        if (evebusmsg.getMsg() == 1) {
            //请求好友申请数量
            newfrendsrequestnum = initStringRefnum();
            newfrendsrequestnum.setTag(NEWFRENSREQUESTTAG);
            // 5000 ms timeout, zero retries and a backoff multiplier of 1.0, so the request is
            // sent once and then fails or succeeds.
            newfrendsrequestnum.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, 1.0f));
            HelperVolley.getInstance().getRequestQueue().add(newfrendsrequestnum);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view must be stored before initView, since every findViewById in it goes
        // through this field.
        view = inflater.inflate(R.layout.fragment_friendcopy, container, false);
        initView();
        // initDataObject creates responseMeg, which the response handlers write to, so it has to
        // run before initData queues the first request.
        initDataObject();
        initData();
        return view;
    }


    /**
     * 获取锁
     */
    private synchronized void setProcessFlag() {
        // Synchronized on the fragment instance; it only ever clears the flag, and TimeThread is
        // what sets it again.
        processFlag = false;
    }

    @Override
    public void initView() {
        tishi = view.findViewById(R.id.tishi);
        loading = view.findViewById(R.id.loading);
        ring = view.findViewById(R.id.ring);

        // The spinner starts here and keeps turning until the friend-list request clears it.
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.xz);
        loading.setVisibility(View.VISIBLE);
        ring.startAnimation(hyperspaceJumpAnimation);


        plistview = view.findViewById(R.id.explistview);
        // The pinned header view is inflated without a parent; the custom list view draws it over
        // the top group.
        plistview.setHeaderView(LayoutInflater.from(getActivity()).inflate(
                R.layout.layout_goupviewhead, null));
        mSwipeLayout = view.findViewById(R.id.swipe);
        // 刷新
        mSwipeLayout.setOnRefreshListener(() -> {
            gstringRequestfs = initStringRequestFriend();
            gstringRequestfs.setTag(TAG_FSRES);
            gstringRequestfs.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, 1.0f));
            HelperVolley.getInstance().getRequestQueue().add(gstringRequestfs);

        });
        // groupPosition indexes fenzhulist directly, which relies on the adapter showing groups in
        // the same order as the lists it was given; returning true marks the click as consumed.
        plistview.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            Intent intent = new Intent(getActivity(), MemberDescActivity.class);
            intent.putExtra("uid", fenzhulist.get(groupPosition).get(childPosition).getFuid());
            intent.putExtra("flag", "FRIEND");
            startActivity(intent);
            UtilLog.e("点击了好友");
            return true;
        });


    }

    @Override
    public void initDataObject() {
        responseMeg = new ResponseMeg();
    }

    @Override
    public void initData() {
        // Called on first creation, when a result with request code 1000 arrives, and whenever the
        // fragment is shown again.
        gstringRequestfs = initStringRequestFriend();
        gstringRequestfs.setTag(TAG_FSRES);
        gstringRequestfs.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, 1.0f));
        HelperVolley.getInstance().getRequestQueue().add(gstringRequestfs);
    }

    /**
     * 好友分组列表
     */
    public MyStringObjectRequest initStringRequestFriend() {
        // Builds the URL from the cached EC_AUTH3 token and the cached USER object's ec_uid, so a
        // USER object must already be cached when this runs.
        String url = "https://api.forum.example/index.php?r=userProfile/FriendList&flag=1&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        return new MyStringObjectRequest(url, response -> {
            // The spinner and refresh indicator are cleared before any parsing, so they stop even
            // when the body is empty or is not valid JSON.
            loading.setVisibility(View.GONE);
            ring.clearAnimation();
            if (mSwipeLayout.isRefreshing())
                mSwipeLayout.setRefreshing(false);
            UtilLog.e(response);
            // An empty body shows the hint and leaves the current list and adapter as they were.
            if (TextUtils.isEmpty(response)) {
                tishi.setVisibility(View.VISIBLE);
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("result")) {
                    responseMeg.setResult(jsonObject.getString("result"));
                    if (jsonObject.has("msg"))
                        responseMeg.setMsg(jsonObject.getString("msg"));
                    // Only a result of "1" counts as success; any other result stores the message
                    // and changes nothing on screen.
                    if ("1".equals(responseMeg.getResult())) {
                        if (jsonObject.has("data")) {
                            JSONObject dataobject = jsonObject.getJSONObject("data");
                            if (dataobject.has("friendlist")) {
                                final JSONArray jsonArray = dataobject.getJSONArray("friendlist");
                                // Collects each member's fusername in member order, the same form
                                // of array that postRequest sends as its To_Account list.
                                JSONArray jsonArrayid = new JSONArray();
                                // Both lists start with a placeholder at index 0 (a count-0 header
                                // and an empty child list); with two groups from the server, zu
                                // and fenzhulist each end up with 3 entries.
                                zu = new ArrayList<>();
                                FenzuBean fenzuBeannull = new FenzuBean();
                                fenzuBeannull.setCount(0);
                                zu.add(fenzuBeannull);
                                fenzhulist = new ArrayList<>();
                                fenzhulist.add(new ArrayList<>());
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                    // A new child list for each group, so each entry of fenzhulist
                                    // has its own list.
                                    groupsAndFriendsArrayList = new ArrayList<>();
                                    FenzuBean fenzuBean = new FenzuBean();
                                    if (jsonObject1.has("gname")) {
                                        fenzuBean.setName(jsonObject1.getString("gname"));
                                    }
                                    if (jsonObject1.has("onlines")) {
                                        fenzuBean.setOnlinecount(jsonObject1.getInt("onlines"));
                                    }
                                    if (jsonObject1.has("total")) {
                                        // The header count comes from the server's total, not from
                                        // the number of members parsed below.
                                        fenzuBean.setCount(jsonObject1.getInt("total"));
                                    }
                                    zu.add(fenzuBean);
                                    if (jsonObject1.has("members")) {
                                        JSONArray jsonArray1 = jsonObject1.getJSONArray("members");
                                        for (int j = 0; j < jsonArray1.length(); j++) {
                                            JSONObject jsonObject2 = jsonArray1.getJSONObject(j);
                                            GroupsAndFriends gf = new GroupsAndFriends();
                                            if (jsonObject2.has("fuid")) {
                                                gf.setFuid(jsonObject2.getString("fuid"));
                                            }
                                            if (jsonObject2.has("fusername")) {
                                                // If a member has no fusername, namestr still holds
                                                // the previous member's name, and the icon and note
                                                // below are stored under that name.
                                                gf.setName(namestr = jsonObject2.getString("fusername"));
                                                jsonArrayid.put(namestr);
                                            }
                                            if (jsonObject2.has("member_icon")) {
                                                gf.setIcon(jsonObject2.getString("member_icon"));
                                                urlstr = jsonObject2.getString("member_icon");
                                                // Icon URL cached under the username, in the same
                                                // application cache that holds USER and EC_AUTH3.
                                                LocalApplication.cache.put(namestr, urlstr);
                                            }
                                            if (jsonObject2.has("sightml")) {
                                                gf.setSightml(jsonObject2.getString("sightml"));
                                            }
                                            if (jsonObject2.has("present")) {
                                                gf.setPresent(jsonObject2.getString("present"));
                                            }
                                            if (jsonObject2.has("note")) {
                                                String note = jsonObject2.getString("note");
                                                // Only a non-empty note goes into nickNameMap, but
                                                // the note is set on the bean even when it is empty.
                                                if (!TextUtils.isEmpty(note)) {
                                                    LocalApplication.nickNameMap.put(namestr, note);
                                                }
                                                gf.setNote(note);
                                            }
                                            // The first bean seen for a fuid is kept, so later
                                            // refreshes and repeat appearances in other groups do
                                            // not replace an existing entry.
                                            if (!LocalApplication.friendMap.containsKey(gf.getFuid())) {
                                                LocalApplication.friendMap.put(gf.getFuid(), gf);
                                            }
                                            groupsAndFriendsArrayList.add(gf);
                                        }
                                    }
                                    //将二级列表加入集合（fenzhulist在循环外面定义）
                                    fenzhulist.add(groupsAndFriendsArrayList);
                                }
                                // A new adapter is built from the new lists on every successful
                                // load, replacing the previous adapter.
                                pinadapter = new PinnedHeaderExpandableAdapter(fenzhulist, zu, getActivity(), plistview);
                                plistview.setAdapter(pinadapter);
                                if (loading.getVisibility() == View.VISIBLE) {
                                    loading.setVisibility(View.GONE);
                                    ring.clearAnimation();
                                }
                                if (mSwipeLayout.isRefreshing())
                                    mSwipeLayout.setRefreshing(false);
                                //请求好友申请总数
                                newfrendsrequestnum = initStringRefnum();
                                newfrendsrequestnum.setTag(NEWFRENSREQUESTTAG);
                                newfrendsrequestnum.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, 1.0f));
                                HelperVolley.getInstance().getRequestQueue().add(newfrendsrequestnum);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // On a parse error the spinner is stopped; the refresh indicator was already
                // cleared at the start of the handler.
                loading.setVisibility(View.GONE);
                ring.clearAnimation();
                e.printStackTrace();
            }
        }, error -> {
            // The toast appears only while the spinner is still visible, that is, on a failed
            // first load; after a list has loaded, a failed refresh only stops the indicator.
            if (loading.getVisibility() == View.VISIBLE) {
                loading.setVisibility(View.GONE);
                ring.clearAnimation();
                Toast.makeText(getActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
            }
            if (mSwipeLayout.isRefreshing())
                mSwipeLayout.setRefreshing(false);
        });
    }


    @Override
    public void onPause() {
        super.onPause();
        // Each tag is cancelled only when its matching request field has been set; cancelled
        // Volley requests deliver no callback.
        if (gstringRequestfs != null) {
            HelperVolley.getInstance().getRequestQueue().cancelAll(TAG_FSRES);
        }
        if (gstringRequestnum != null) {
            HelperVolley.getInstance().getRequestQueue().cancelAll(TAG_FSNUM);
        }
        if (gstringRequestnewfs != null) {
            HelperVolley.getInstance().getRequestQueue().cancelAll(TAG_NEWFS);
        }
        if (gstringRequestgroup != null) {
            HelperVolley.getInstance().getRequestQueue().cancelAll(TAG_GROUP);
        }
        // Cancelled requests never reach their handlers, so the indicator has to be stopped here
        // or it would keep spinning.
        if (mSwipeLayout.isRefreshing())
            mSwipeLayout.setRefreshing(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 1000 reloads the friend list; any other request code is ignored.
            case 1000:
                initData();
                break;
            default:
                break;
        }
    }


    /**
     * 调取腾讯sdk批量获取状态
     */
    private MyJsonObjectRequest postRequest(final JSONArray jsonArray) {
        String url = "https://console.tim.qq.com/v4/openim/querystate?usersig=YOUR_USERSIG&identifier=YOUR_IDENTIFIER&sdkappid=YOUR_SDKAPPID&contenttype=json";

        JSONObject jsonOb = new JSONObject();
        try {
            // Sends the body {"To_Account": [names]}; if the put fails, the error is logged and an
            // empty object is posted.
            jsonOb.put("To_Account", jsonArray);
            UtilLog.e(jsonOb.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new MyJsonObjectRequest(Request.Method.POST, url, jsonOb, response -> {
            UtilLog.e("~~~~~~~~~~~~~~~~~~~~~" + "好友在线状态：" + response.toString());
            // A response without QueryResult is ignored, so presence and online counts stay as the
            // friend list set them.
            if (response.has("QueryResult")) {
                try {
                    JSONArray jsonArray3 = response.getJSONArray("QueryResult");
                    for (int i = 0; i < jsonArray3.length(); i++) {
                        JSONObject jsonObject4 = jsonArray3.getJSONObject(i);
                        if (jsonObject4.has("To_Account")) {
                            String name = jsonObject4.getString("To_Account");
                            // Starts at 1 to skip the placeholder group and compares trimmed
                            // account names with member names; "Online" sets present to "1", and
                            // other states leave the existing value in place.
                            for (int j = 1; j < fenzhulist.size(); j++) {
                                for (int k = 0; k < fenzhulist.get(j).size(); k++) {
                                    if (name.trim().equals(fenzhulist.get(j).get(k).getName().trim())) {
                                        //判断好友的上线状态
                                        if (jsonObject4.has("State")) {
                                            if ("Online".equals(jsonObject4.getString("State"))) {
                                                fenzhulist.get(j).get(k).setPresent("1");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Recounts each group's online total as the number of members whose present is
                    // "1", overwriting the server's onlines; members with present "1", "0", "1"
                    // give 2.
                    for (int l = 1; l < fenzhulist.size(); l++) {
                        int sum = 0;
                        for (int z = 0; z < fenzhulist.get(l).size(); z++) {
                            if (fenzhulist.get(l).get(z).getPresent().equals("1")) {
                                sum += 1;
                            }
                        }
                        zu.get(l).setOnlinecount(sum);
                    }
                    // Refreshes the existing adapter, so this handler needs a friend list to have
                    // been loaded first, making fenzhulist, zu and pinadapter non-null.
                    pinadapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, error -> {
            // Failures are only logged, and the list keeps its previous presence values.
            UtilLog.e("~~~~~~~~~~~~~~~" + "好友在线状态：" + "error");
        });
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the fragment reloads the friend list, and hiding it cancels the tagged requests.
        if (!hidden) {
            initData();
        }
        if (hidden) {
            if (gstringRequestfs != null) {
                HelperVolley.getInstance().getRequestQueue().cancelAll(TAG_FSRES);
            }
            if (gstringRequestnum != null) {
                HelperVolley.getInstance().getRequestQueue().cancelAll(TAG_FSNUM);
            }
            if (gstringRequestnewfs != null) {
                HelperVolley.getInstance().getRequestQueue().cancelAll(TAG_NEWFS);
            }
            if (gstringRequestgroup != null) {
                HelperVolley.getInstance().getRequestQueue().cancelAll(TAG_GROUP);
            }
        }
    }

    /**
     * 获取未处理好友请求数量
     */
    public MyStringObjectRequest initStringRefnum() {
        // Uses the same cached uid and token as the friend-list URL; the local urlstr hides the
        // field of the same name.
        final String urlstr = "https://api.forum.example/index.php?r=userProfile/getrfriendsnum&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3");
        return new MyStringObjectRequest(urlstr, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("result")) {
                    responseMeg.setResult(jsonObject.getString("result"));
                    if (jsonObject.has("msg"))
                        responseMeg.setMsg(jsonObject.getString("msg"));
                    if ("1".equals(responseMeg.getResult())) {
                        // A count that arrives before the friend list has loaded, for example one
                        // triggered by an EventBus message, is dropped.
                        if (jsonObject.has("total") && zu != null && pinadapter != null) {
                            FenzuBean fenzuBean = new FenzuBean();
                            fenzuBean.setCount(jsonObject.getInt("total"));
                            // Removing and then inserting at index 0 swaps in a bean that holds
                            // only the count and keeps every group header at the same index; a
                            // total of 3 makes zu.get(0).getCount() return 3.
                            zu.remove(0);
                            zu.add(0, fenzuBean);
                            pinadapter.notifyDataSetChanged();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
        });
    }
}
