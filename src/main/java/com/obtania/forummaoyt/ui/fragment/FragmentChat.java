package com.obtania.forummaoyt.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupChat;
import com.obtania.forummaoyt.bean.GroupsAndFriends;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.TuiHaoyouModel;
import com.obtania.forummaoyt.bean.UpdateSessionEvent;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.activity.MemberDescActivity;
import com.obtania.forummaoyt.ui.activity.MessageActivity;
import com.obtania.forummaoyt.ui.adapter.HaoyoujianAdpter;
import com.obtania.forummaoyt.ui.widget.VerticalSwipeRefreshLayout;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.bradanex.protobuf.DB.entity.GroupEntity;
import com.bradanex.protobuf.imservice.entity.RecentInfo;
import com.bradanex.protobuf.imservice.event.GroupEvent;
import com.bradanex.protobuf.imservice.event.LoginEvent;
import com.bradanex.protobuf.imservice.event.ReconnectEvent;
import com.bradanex.protobuf.imservice.event.SessionEvent;
import com.bradanex.protobuf.imservice.event.SocketEvent;
import com.bradanex.protobuf.imservice.event.UnreadEvent;
import com.bradanex.protobuf.imservice.event.UserInfoEvent;
import com.bradanex.protobuf.imservice.manager.IMUnreadMsgManager;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.imservice.support.IMServiceConnector;
import com.bradanex.protobuf.utils.DateUtil;
import com.bradanex.protobuf.utils.Logger;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主要处理session的展示
 */
public class FragmentChat extends Fragment {

    private IMService imService;


    private List<RecentInfo> recentSessionList;
    private ImChatAdapter imChatAdapter;
    private ListView recyclerView;
    private VerticalSwipeRefreshLayout swipeRefreshLayout;
    private static final int REFRESH_COMPLETE = 0X110;
    private View view;     //这里指的事view整体，包括在其中填充的子布局
    ListMyAdapter myadapter;
    ArrayList<GroupsAndFriends> list;
    boolean firstcreate;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    boolean isbreak = LocalApplication.ecerimisbreak;
                    if (isbreak) {
                        imService.getSocketMgr().reconnectMsg();

                    }
                    onRecentContactDataReady();

                    swipeRefreshLayout.setRefreshing(false);
                    break;
                default:
                    break;
            }
        }
    };
    LinearLayout linearLayout;
    ListView listView;
    HaoyoujianAdpter adpter;
    Boolean isnewusers = false;
    private boolean isfresh = false;
    private Logger logger = Logger.getLogger(FragmentChat.class);
    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onServiceDisconnected() {
            if (EventBus.getDefault().isRegistered(FragmentChat.this)) {
                EventBus.getDefault().unregister(FragmentChat.this);
            }
        }

        @Override
        public void onIMServiceConnected() {
            logger.e("FragmentChat#recent#onIMServiceConnected");
            imService = imServiceConnector.getIMService();
            if (imService != null) {
                EventBus.getDefault().registerSticky(FragmentChat.this);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.e("onCreate");
        imServiceConnector.connect(getActivity());
    }

    //创建Fragment中的View视图，即我们需要设置Fragment什么效果，在这里定义。
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_chat, container, false);
        firstcreate = true;
        initView();
        initData();

        return this.view;
    }

    private void initdatatuijian() {


        MyStringObjectRequest myStringObjectRequest = new MyStringObjectRequest(
                "http://api.forum.example/index.php?r=userProfile/FriendRecommand" + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") +
                        "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Gson gson = new Gson();
                        TuiHaoyouModel modle = gson.fromJson(s, TuiHaoyouModel.class);
                        if (modle.getResult() == 1) {

                            adpter = new HaoyoujianAdpter(getContext(), modle.getData().getList());
                            listView.setAdapter(adpter);
                        } else {

                            Toast.makeText(getContext(), modle.getMsg(), Toast.LENGTH_SHORT).show();

                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
        HelperVolley.getInstance().getRequestQueue().add(myStringObjectRequest);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                TuiHaoyouModel.DataBean.ListBean listBean = (TuiHaoyouModel.DataBean.ListBean) adpter.getItem(i);
                String uid = listBean.getUid();
                Intent intent = new Intent(getContext(), MemberDescActivity.class);
                intent.putExtra("uid", uid);
                startActivity(intent);
            }
        });

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        boolean isbreak = LocalApplication.ecerimisbreak;
        if (isbreak) {
            imService.getSocketMgr().reconnectMsg();

        }
        if (!hidden && isfresh == true) {
            isfresh = false;

            onRecentContactDataReady();
        }


    }

    RelativeLayout relativeLayout;// 列表的容器
    LinearLayout loading;//加载动画的容器
    ImageView ring;//ring

    public void initView() {
        relativeLayout = (RelativeLayout) this.view.findViewById(R.id.r);
        relativeLayout.setVisibility(View.GONE);
        loading = (LinearLayout) this.view.findViewById(R.id.loading);
        ring = (ImageView) this.view.findViewById(R.id.ring);
        //实例化动画资源文件
        Animation an = AnimationUtils.loadAnimation(getContext(), R.anim.xz);
        loading.setVisibility(View.VISIBLE);
        //启动动画
        ring.startAnimation(an);
        swipeRefreshLayout = (VerticalSwipeRefreshLayout)
                this.view.findViewById(R.id.id_swipe_ly);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 600);
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.backgroundcolor
                , R.color.titlegreen
        );

        recyclerView = (ListView) this.view.findViewById(R.id.v_recyclerview);

        //给mList设置LongItemClick事件
        recyclerView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return false;
            }
        });
        //给mList设置短按事件
        recyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                RecentInfo recentInfo = imChatAdapter.getItem(position);
                if (recentInfo == null) {
                    logger.e("recent#null recentInfo -> position:%d", position);
                    return;
                }

                Intent intent = new Intent(getActivity(), MessageActivity.class);

                intent.putExtra("chat_session_key", recentInfo.getSessionKey());

                intent.putExtra("SessionType", recentInfo.getSessionType());
                intent.putExtra("PeerId", String.valueOf(recentInfo.getPeerId()));
                startActivity(intent);
            }
        });
        linearLayout = (LinearLayout) this.view.findViewById(R.id.lin);
        listView = (ListView) this.view.findViewById(R.id.list);
    }

    public void initDataObject() {
        getFriendList();
    }

    public void initData() {
        //显示会话界面的时候，将群组与好友列表获得下来
        MyStringObjectRequest request = new MyStringObjectRequest(
                "http://api.forum.example/index.php?r=UserInfo/userjoingroup&flag=1" + "&uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") +
                        "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        try {
                            JSONObject resobj = new JSONObject(s);
                            ResponseMeg responseMeg = new ResponseMeg();

                            //判断result是否存在
                            if (resobj.has("result")) {
                                responseMeg.setResult(resobj.getString("result"));
                                //判断msg是否存在
                                if (resobj.has("msg")) {
                                    responseMeg.setMsg(resobj.getString("msg"));
                                }
                                //resultdata里面的相关数据
                                if ("1".equals(responseMeg.getResult())) {
                                    //判断data是否存在
                                    if (resobj.has("data")) {
                                        JSONObject contentobj = resobj.getJSONObject("data");
                                        if (contentobj.has("list")) {
                                            JSONArray group = contentobj.getJSONArray("list");
                                            ArrayList<String> joinedGroupNames = new ArrayList<String>();//已加入的群名称
                                            for (int i = 0; i < group.length(); i++) {
                                                JSONObject item = new JSONObject(group.get(i).toString());
                                                String urlstr = null;
                                                String namestrid = "";
                                                String namestr = "";
                                                //这个是头像的地址
                                                if (item.has("icon")) {
                                                    urlstr = item.getString("icon");

                                                }
                                                if (item.has("fid")) {
                                                    namestrid = item.getString("fid");
                                                    LocalApplication.cache.put(namestrid, urlstr);

                                                }
                                                if (item.has("name")) {
                                                    namestr = item.getString("name");
                                                    joinedGroupNames.add(namestr);
                                                    LocalApplication.cache.put(namestr, urlstr);

                                                }
                                                //把我所在的群存储起来
                                                GroupChat groupitem = new GroupChat();
                                                groupitem.setName(namestr);
                                                groupitem.setIcon(urlstr);
                                                groupitem.setGcid(namestrid);
                                                groupitem.setIngroup("1");
                                                if (!LocalApplication.groupMap.containsKey(namestrid)) {
                                                    LocalApplication.groupMap.put(namestrid, groupitem);
                                                }
                                            }
                                            initDataObject();
                                            LocalApplication.cache.put("added_team_names", joinedGroupNames);
                                        }

                                    }


                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
        request.setTag("FRAGMENTFRIENDGSTRINGREQUEST");
        HelperVolley.getInstance().getRequestQueue().add(request);

    }

    class ViewMyholder {
        TextView name;
        SimpleDraweeView icon;
        TextView num;
    }

    class ListMyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewMyholder h;
            if (convertView == null) {
                h = new ViewMyholder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.itemlisview_tuijian_layout, parent, false);
                h.name = (TextView) convertView.findViewById(R.id.groupname);
                h.icon = (SimpleDraweeView) convertView.findViewById(R.id.group_image);
                h.num = (TextView) convertView.findViewById(R.id.membernum);
                convertView.setTag(h);


            }
            h = (ViewMyholder) convertView.getTag();
            h.name.setText(list.get(position).getName());
            Glide.with(getContext()).load(list.get(position).getIcon()).fitCenter().thumbnail(0.5f).placeholder(R.drawable.imageloadicon).error(R.drawable.imageloadicon).dontAnimate().into(h.icon);

            if ("1".equals(list.get(position).getMembernum())) {
                h.num.setVisibility(View.VISIBLE);
            } else {
                h.num.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    //获取所有的会话

    public void getAllConversation(List<RecentInfo> recentSessionList) {
        if (loading.getVisibility() == View.VISIBLE) {
            loading.setVisibility(View.GONE);
            relativeLayout.setVisibility(View.VISIBLE);
            ring.clearAnimation();
        }
        long size = recentSessionList.size();
        logger.e("recentSessionList.size():" + size);
        imChatAdapter = new ImChatAdapter(getActivity());
        recyclerView.setAdapter(imChatAdapter);

        if (size > 0) {
            imChatAdapter.setData(recentSessionList);

            if (linearLayout != null)
                linearLayout.setVisibility(View.GONE);
            if (recyclerView != null)
                recyclerView.setVisibility(View.VISIBLE);
            isnewusers = false;

        } else {
            isnewusers = true;
            //否则显示推荐的，刚来时的界面
            if (linearLayout != null)
                linearLayout.setVisibility(View.VISIBLE);
            if (recyclerView != null)
                recyclerView.setVisibility(View.GONE);
            initdatatuijian();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    private void getFriendList() {
        final MyStringObjectRequest reqeu = new MyStringObjectRequest("http://api.forum.example/index.php?r=userProfile/FriendList" + "&flag=1&" + "ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" +
                ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        try {
                            JSONObject reobj = new JSONObject(s);
                            //判断整个数据的返回结果
                            if (reobj.has("result")) {
                                if ("1".equals(reobj.getString("result"))) {
                                    //判断data是否存在
                                    if (reobj.has("data")) {
                                        JSONObject contentobj = reobj.getJSONObject("data");
                                        if (contentobj.has("friendlist")) {
                                            JSONArray contentlist = contentobj.getJSONArray("friendlist");
                                            JSONArray membersarray = new JSONArray();
                                            JSONObject item = null;
                                            JSONObject item1 = null;
                                            //把好友存入好友表
                                            for (int i = 0; i < contentlist.length(); i++) {
                                                item = contentlist.getJSONObject(i);
                                                if (item.has("members")) {
                                                    membersarray = item.getJSONArray("members");
                                                    for (int k = 0; k < membersarray.length(); k++) {
                                                        item1 = membersarray.getJSONObject(k);
                                                        GroupsAndFriends friendunit = new GroupsAndFriends();
                                                        String username = item1.getString("fusername");
                                                        //昵称
                                                        friendunit.setName(username);
                                                        //为备注的值
                                                        String beizhu = item1.getString("note");
                                                        //用户id
                                                        String fuserid = item1.getString("fuid");
                                                        friendunit.setFuid(fuserid);
                                                        //如果备注不为空，则将备注赋值
                                                        if (!TextUtils.isEmpty(beizhu)) {
                                                            friendunit.setNote(beizhu);
                                                        }
                                                        if (!LocalApplication.friendMap.containsKey(fuserid)) {
                                                            LocalApplication.friendMap.put(fuserid, friendunit);
                                                        }

                                                    }
                                                }

                                            }
                                            onRecentContactDataReady();
                                        }
                                    }

                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });


        HelperVolley.getInstance().getRequestQueue().add(reqeu);
    }

    private void getGroupList() {
        MyStringObjectRequest request = new MyStringObjectRequest(
                "http://api.forum.example/index.php?r=UserInfo/userjoingroup&flag=1" + "&uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") +
                        "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        try {
                            JSONObject resobj = new JSONObject(s);
                            ResponseMeg responseMeg = new ResponseMeg();

                            //判断result是否存在
                            if (resobj.has("result")) {
                                responseMeg.setResult(resobj.getString("result"));
                                //判断msg是否存在
                                if (resobj.has("msg")) {
                                    responseMeg.setMsg(resobj.getString("msg"));
                                }
                                //resultdata里面的相关数据
                                if ("1".equals(responseMeg.getResult())) {
                                    //判断data是否存在
                                    if (resobj.has("data")) {
                                        JSONObject contentobj = resobj.getJSONObject("data");
                                        if (contentobj.has("list")) {
                                            JSONArray group = contentobj.getJSONArray("list");
                                            ArrayList<String> joinedGroupNames = new ArrayList<String>();//已加入的群名称
                                            for (int i = 0; i < group.length(); i++) {
                                                JSONObject item = new JSONObject(group.get(i).toString());
                                                String urlstr = null;
                                                String namestrid = "";
                                                String namestr = "";
                                                //这个是头像的地址
                                                if (item.has("icon")) {
                                                    urlstr = item.getString("icon");

                                                }
                                                if (item.has("fid")) {
                                                    namestrid = item.getString("fid");
                                                    LocalApplication.cache.put(namestrid, urlstr);

                                                }
                                                if (item.has("name")) {
                                                    namestr = item.getString("name");
                                                    joinedGroupNames.add(namestr);
                                                    LocalApplication.cache.put(namestr, urlstr);

                                                }
                                                //把我所在的群存储起来
                                                GroupChat groupitem = new GroupChat();
                                                groupitem.setName(namestr);
                                                groupitem.setIcon(urlstr);
                                                groupitem.setGcid(namestrid);
                                                groupitem.setIngroup("1");
                                                if (!LocalApplication.groupMap.containsKey(namestrid)) {
                                                    LocalApplication.groupMap.put(namestrid, groupitem);
                                                }
                                            }

                                            onRecentContactDataReady();
                                        }

                                    }


                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
        request.setTag("FRAGMENTFRIENDGSTRINGREQUEST");
        HelperVolley.getInstance().getRequestQueue().add(request);


    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case 2:
                switch (resultCode) {

                }
                break;
            case 666:
                if (resultCode == 666) {
                    int p = data.getIntExtra("position", -1);
                    if (p != -1) {

                        list.get(p).setMembernum("1");
                        LocalApplication.cache.put("tuijianlist", list);

                        myadapter.notifyDataSetChanged();

                    }
                }
                break;
        }


    }

    public void onStop() {
        super.onStop();
    }

    public void onDestroy() {
        super.onDestroy();
        //解除服务连接
        imServiceConnector.disconnect(getActivity());
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public void onPause() {
        super.onPause();
    }


    /**
     * 当 未读消息数目
     * 当前会话 有 更新的时候 都会引起页面上的未读数目的调整
     */
    private void onRecentContactDataReady() {
        if (imService !=null) {
            //群组，好友以及会话数据是否获取
            boolean imSocketReady = imService.getContactManager().isUserDataReady();
            boolean sessionDataReady = imService.getSessionManager().isSessionListReady();
            boolean groupReady = imService.getGroupManager().isGroupReady();
            if (imSocketReady && sessionDataReady && groupReady) {
                recentSessionList = new ArrayList<>();
                recentSessionList.clear();
                recentSessionList = imService.getSessionManager().getRecentListInfo(10000);
                getAllConversation(recentSessionList);
            }
        }
    }


    /**
     * ----------------------------event 事件驱动---------------------------------------
     */
    public void onEventMainThread(SessionEvent sessionEvent) {

        logger.e("chatfragment#SessionEvent# -> %s", "" + sessionEvent);
        switch (sessionEvent) {
            case RECENT_SESSION_LIST_UPDATE_BY_NEWFRIEND:
                getFriendList();
                break;
            case RECENT_SESSION_LIST_UPDATE:

            case RECENT_SESSION_LIST_SUCCESS:

            case SET_SESSION_TOP:
                onRecentContactDataReady(); // sm recentSession服务
                break;

        }
    }

    public void onEventMainThread(GroupEvent event) {
        logger.e("chatfragment#GroupEvent# -> %s", "" + event.getEvent());
        switch (event.getEvent()) {
            default:
                break;
        }
    }

    public void onEventMainThread(UnreadEvent event) {
        switch (event.event) {
            case UNREAD_MSG_RECEIVED:

            case UNREAD_MSG_LIST_OK:
            case SESSION_READED_UNREAD_MSG:
                if (event.entity == null) {
                    onRecentContactDataReady();
                } else {
                    if (1 == event.entity.getSessionType() && !LocalApplication.friendMap.containsKey(String.valueOf(event.entity.getPeerId()))) {
                        getFriendList();
                    } else if (2 == event.entity.getSessionType() && !LocalApplication.groupMap.containsKey(String.valueOf(event.entity.getPeerId()))) {
                        getGroupList();
                    } else {

                        onRecentContactDataReady();
                    }


                }
                break;
        }
    }

    public void onEventMainThread(UserInfoEvent event) {
        logger.e("chatfragment#UserInfoEvent# -> %s", "" + event.event);
        switch (event.event) {
            default:
                break;
        }
    }

    public void onEventMainThread(LoginEvent loginEvent) {
        logger.e("chatfragment#LoginEvent# -> %s", loginEvent);

        switch (loginEvent) {
            case LOCAL_LOGIN_SUCCESS:
            case LOGINING:
                logger.d("chatFragment#login#recv handleDoingLogin event");
                break;
            case LOGIN_INNER_FAILED: 
                onLoginFailure(loginEvent);
                break;
            case LOGIN_AUTH_FAILED: 
                onLoginFailure(loginEvent);
                break;
            case LOCAL_LOGIN_MSG_SERVICE:
            case LOGIN_OK:
                // 重连导致的loginOK
                logger.d("chatfragment#loginOk");
                break;
            default:
                break;
        }
    }

    public void onEventMainThread(SocketEvent socketEvent) {
        logger.e("chatfragment#SocketEvent# -> %s", socketEvent);
        switch (socketEvent) {
            case CONNECT_MSG_SERVER_FAILED:

            case REQ_MSG_SERVER_ADDRS_FAILED:
                onSocketFailure(socketEvent);
                break;
        }
    }

    public void onEventMainThread(ReconnectEvent reconnectEvent) {
        logger.e("chatfragment#ReconnectEvent# -> %s", reconnectEvent);

        switch (reconnectEvent) {
            default:
                break;
        }
    }


    public void onEventMainThread(UpdateSessionEvent updateSessionEvent) {
        logger.e("chatfragment#updateSessionEvent# -> %s", updateSessionEvent);
        switch (updateSessionEvent) {
            case UPDATE_FRIEND_SESSION:
                getFriendList();
                break;
            case UPDATE_GROUP_SESSION:
                getGroupList();
                break;

            default:
                break;
        }


    }

    /**
     * ---------------------------事件处理db--------------------------
     */
    /**
     * 登录失败
     */
    private void onLoginFailure(LoginEvent event) {
        logger.e("login#errorTip:%s", event);

    }

    /**
     * socketfailed
     */
    private void onSocketFailure(SocketEvent event) {
        logger.e("login#errorTip:%s", event);

    }

    private class ImChatAdapter extends BaseSwipeAdapter {
        private List<RecentInfo> recentSessionList=new ArrayList<>();
        private static final int CONTACT_TYPE_INVALID = 0x00;
        private static final int CONTACT_TYPE_USER = 0x01;
        private static final int CONTACT_TYPE_GROUP = 0x02;
        private Context context;

        public ImChatAdapter(Context context) {
            this.context = context;
        }

        public int getViewTypeCount() {
            return 3;
        }

        public int getItemViewType(int position) {
            int contactType = CONTACT_TYPE_INVALID;
            try {
                if (position < recentSessionList.size()) {
                    RecentInfo recentInfo = recentSessionList.get(position);
                    //会话类型：1 单聊，2 群聊
                    if (recentInfo.getSessionType() == 1) {
                        contactType = CONTACT_TYPE_USER;
                    } else if (recentInfo.getSessionType() == 2) {
                        contactType = CONTACT_TYPE_GROUP;
                    }
                }
            }catch (Exception ex){
                logger.e(ex.toString());
            }
            return contactType;
        }

        public void setData(List<RecentInfo> contactList) {
            logger.d("recent#set New recent session list");
            logger.d("recent#notifyDataSetChanged");
            this.recentSessionList = contactList;
            notifyDataSetChanged();
        }

        @Override
        public void fillValues(int position, View convertView) {
            RecentInfo recentInfo = recentSessionList.get(position);
            SimpleDraweeView avatar = (SimpleDraweeView) convertView.findViewById(R.id.forum_v_image);
            TextView uname = (TextView) convertView.findViewById(R.id.sendername);
            TextView lastContenttv = (TextView) convertView.findViewById(R.id.message);
            TextView lastTimetv = (TextView) convertView.findViewById(R.id.sendertime);
            TextView msgCount = (TextView) convertView.findViewById(R.id.newcount);
            RelativeLayout totalnumlayout = (RelativeLayout) convertView.findViewById(R.id.totalnum);
            LinearLayout trash = (LinearLayout) convertView.findViewById(R.id.trash);
            final SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
            int uid = recentInfo.getPeerId();
            GroupsAndFriends onemsg;
            if (2 == recentInfo.getSessionType()) {
                if (LocalApplication.groupMap.containsKey(String.valueOf(uid))) {
                    GroupChat onegroup = LocalApplication.groupMap.get(String.valueOf(uid));
                    uname.setText(onegroup.getName());
                    String avatarUrl = onegroup.getIcon();
                    Glide.with(context).load(avatarUrl).thumbnail(0.5f).dontAnimate().into(avatar);

                } else {
                    //群组未缓存，标记需要刷新
                    isfresh = true;
                }
            } else if (1 == recentInfo.getSessionType()) {
                if (LocalApplication.friendMap.containsKey(String.valueOf(uid))) {
                    onemsg = LocalApplication.friendMap.get(String.valueOf(uid));
                    if (!TextUtils.isEmpty(onemsg.getNote())) {
                        uname.setText(onemsg.getNote());
                    } else {
                        uname.setText(onemsg.getName());
                    }

                    String avatarUrl = "http://uc.forum.example/uc/avatar.php?uid=" + uid + "&size=middle&random=300";
                    Glide.with(context).load(avatarUrl).thumbnail(0.5f).dontAnimate().into(avatar);

                } else {
                    //好友未缓存，标记需要刷新
                    isfresh = true;
                }
            }
            //lastContentmsg，消息类型3和19为红包
            if (3 == recentInfo.getLatestMsgType() || 19 == recentInfo.getLatestMsgType()) {
                lastContenttv.setText("[询盘红包]");
            } else {

                lastContenttv.setText(recentInfo.getLatestMsgData());
            } //发送时间
            String lastTime = DateUtil.getSessionTime(recentInfo.getUpdateTime());
            //未读数
            int unReadCount = recentInfo.getUnReadCnt();
            if (unReadCount > 0) {
                String strCnt = String.valueOf(unReadCount);
                if (unReadCount > 99) {
                    strCnt = "99+";
                }
                msgCount.setVisibility(View.VISIBLE);
                msgCount.setText(strCnt);
                totalnumlayout.setVisibility(View.VISIBLE);
            } else {
                msgCount.setVisibility(View.GONE);
                totalnumlayout.setVisibility(View.GONE);
            }
            lastTimetv.setText(lastTime);
            trash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    swipeLayout.close();
                    imService.getSessionManager().reqRemoveSession(recentInfo, 10000);
                }
            });
        }

        @Override
        public View generateView(int i, ViewGroup viewGroup) {
            View itemView = View.inflate(context, R.layout.item_chat_layout1, null);
            SwipeLayout layout = (SwipeLayout) itemView.findViewById(getSwipeLayoutResourceId(i));

            return itemView;
        }

        @Override
        public RecentInfo getItem(int i) {
            return recentSessionList.get(i);
        }

        @Override
        public int getCount() {
            return recentSessionList.size();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getSwipeLayoutResourceId(int i) {
            return R.id.swipelayout;
        }


        public void updateRecentInfoByShield(GroupEntity entity) {
            String sessionKey = entity.getSessionKey();
            for (RecentInfo recentInfo : recentSessionList) {
                if (recentInfo.getSessionKey().equals(sessionKey)) {
                    int status= entity.getStatus();
                    recentInfo.setForbidden(status==1);
                    notifyDataSetChanged();
                    break;
                }
            }
        }

        public void updateRecentInfoByTop(String sessionKey, boolean isTop) {
            for (RecentInfo recentInfo : recentSessionList) {
                if (recentInfo.getSessionKey().equals(sessionKey)) {
                    recentInfo.setTop(isTop);
                    notifyDataSetChanged();
                    break;
                }
            }
        }

        public int getUnreadPositionOnView(int currentPostion) {
            int nextPosition = currentPostion + 1;
            int count = getCount();
            if (nextPosition > count) {
                currentPostion = 0;
            }
            for (int pos = nextPosition; pos < count; pos++) {
                RecentInfo recentInfo = recentSessionList.get(pos);
                int readCnt = recentInfo.getUnReadCnt();
                if (readCnt > 0) {
                    return pos;
                }
            }

            for (int pos = 0; pos < currentPostion; pos++) {
                RecentInfo recentInfo = recentSessionList.get(pos);
                int readCnt = recentInfo.getUnReadCnt();
                if (readCnt > 0) {
                    return pos;
                }
            }
            return 0;
        }
    }

    /**
     * -----------------------CC╯▂╰!群事件！--------------------------
     */

    private void onShieldSuccess(GroupEntity entity) {

        if (entity != null) {
            imChatAdapter.updateRecentInfoByShield(entity);
            IMUnreadMsgManager unreadMsgManager = imService.getUnReadMsgManager();
            int totalUnreadMsgCnt = unreadMsgManager.getTotalUnreadCount();
            logger.d("unread#total cnt %d", totalUnreadMsgCnt);
           
        }

    }

    private void onShieldFail() {
        Toast.makeText(getActivity(), "操作失败，请稍后重试", Toast.LENGTH_SHORT).show();
    }


}
