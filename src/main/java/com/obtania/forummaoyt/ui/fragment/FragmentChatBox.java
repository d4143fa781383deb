/*
 * Shows the signed-in user's header and a pull-to-refresh list of recent chat sessions, which it
 * reads from a bound IM service. onCreate starts the service connection. When the service
 * connects, it loads the user's own record, asks the socket for the common-message list and builds
 * the session list. EventBus handlers for unread, session, group and user events rebuild the list
 * through onRecentContactDataReady. That method filters and sorts the sessions, passes them to the
 * adapter, requests details for unknown peers and fetches group data over HTTP into
 * LocalApplication.groupMap. The adapter draws each row and sends its swipe actions (delete,
 * shield, pin) to the session manager.
 */
package com.obtania.forummaoyt.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.imservice.callback.Packetlistener;
import com.bradanex.protobuf.imservice.entity.RecentInfo;
import com.bradanex.protobuf.imservice.event.GroupEvent;
import com.bradanex.protobuf.imservice.event.SessionEvent;
import com.bradanex.protobuf.imservice.event.SocketEvent;
import com.bradanex.protobuf.imservice.event.UnreadEvent;
import com.bradanex.protobuf.imservice.event.UserInfoEvent;
import com.bradanex.protobuf.imservice.manager.IMLoginManager;
import com.bradanex.protobuf.imservice.manager.IMSocketManager;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.imservice.support.IMServiceConnector;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMLogin;
import com.bradanex.protobuf.utils.Logger;
import com.google.protobuf.CodedInputStream;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupChat;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ecerim.event.EventPush;
import com.obtania.forummaoyt.ecerim.ui.CharAvatarView;
import com.obtania.forummaoyt.ecerim.ui.ChatSetActivity;
import com.obtania.forummaoyt.ecerim.ui.EChatActivity;
import com.obtania.forummaoyt.ecerim.ui.SearchChatActivity;
import com.obtania.forummaoyt.ecerim.ui.dialog.CustomDialog;
import com.obtania.forummaoyt.helper.HelperDate;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.activity.ContactsActivity;
import com.obtania.forummaoyt.ui.activity.TuiJianQunZuDialogActivity;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.SharePreferencesUtil;
import com.obtania.forummaoyt.util.UtilString;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentChatBox extends Fragment {

    /**
     * Photo avatar for the header. setUserInfo shows either this view or the character avatar
     * below, never both.
     */
    private ImageView headerPic1;
    /**
     * Character avatar for the header, shown when the user record has no avatar URL.
     */
    private CharAvatarView headerPic;
    private ImageView addIv;
    private TextView nameTv;
    private RelativeLayout searchLayout;
    private LinearLayout noMessageLayout;
    private RelativeLayout messageLayout;
    private PullToRefreshListView pullToRefresh;
    private ImChatAdapter imChatAdapter;
    /**
     * Sessions last read from the session manager. onRecentContactDataReady replaces this list on
     * each rebuild, and the adapter keeps its own copy.
     */
    private List<RecentInfo> recentSessionList;
    /**
     * The signed-in user's database record, reloaded by login id whenever the header is refreshed.
     */
    private UserEntity userEntity;
    //请求队列
    private RequestQueue requestQueue;
    //缓存的用户列表
    private ArrayList<Integer> lists = new ArrayList<>();
    //缓存的FB用户
    private ArrayList<Integer> fbLists = new ArrayList<>();
    /**
     * What code for the delayed message that the pull-down listener posts 600 ms after a pull
     * starts.
     */
    private static final int REFRESH_COMPLETE = 0x110;
    private Logger logger = Logger.getLogger(FragmentChatBox.class);
    private SharedPreferences sp;
    /**
     * Callback-based Handler created when the fragment is constructed, so it runs on that thread's
     * looper.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    // This flag is set by the SocketEvent handler when the message server
                    // disconnects or fails to connect, and cleared on success. A pull-down is
                    // therefore also a reconnect attempt.
                    boolean ecerimisbreak = LocalApplication.ecerimisbreak;
                    try {
                        if (ecerimisbreak && imService != null && imService.getSocketMgr() != null) {
                            imService.getSocketMgr().reconnectMsg();
                        }
                        // Ends the refresh animation before the rebuild, so the spinner stops even
                        // if a later step throws.
                        pullToRefresh.onRefreshComplete();
                        onRecentContactDataReady();
                        int imid = imService.getLoginManager().getLoginId();
                        logger.e("imid: " + imid);
                        if (imService.getDbInterface().openHelper != null) {
                            userEntity = imService.getDbInterface().getByLoginId(imid);
                            setUserInfo(userEntity);
                        }
                    } catch (NullPointerException e) {
                        e.getMessage();
                    }
                    break;
            }
            return false;
        }
    });
    private IMSocketManager imSocketManager = IMSocketManager.instance();
    private IMService imService;
    /**
     * Receives the bound service. The reference stays null until onIMServiceConnected runs, and
     * every IM call in this class checks it first.
     */
    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {
            logger.e("FragmentChatBox#recent#onIMServiceConnected");
            imService = imServiceConnector.getIMService();

            // The connector can return no service. In that case the header and the list stay as
            // they are until a later event or a pull-down.
            if (imService == null)
                return;
            int imid = imService.getLoginManager().getLoginId();
            if (imService.getDbInterface().openHelper != null) {
                userEntity = imService.getDbInterface().getByLoginId(imid);
                setUserInfo(userEntity);
            }
            // The common messages are requested before the list is built, but the reply arrives
            // asynchronously in getCommonMsg's listener.
            getCommonMsg();
            onRecentContactDataReady();
        }

        @Override
        public void onServiceDisconnected() {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Connects in onCreate, not onCreateView. The connection completes asynchronously, and
        // onIMServiceConnected fills the list when it does.
        imServiceConnector.connect(getActivity());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onCreateView can run again for the same instance while the subscriber is still
        // registered, because unregistering only happens in onDestroy. The isRegistered check
        // prevents a second registration. The value 100 is the EventBus priority for this
        // subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this,100);
        }

        View view = inflater.inflate(R.layout.fragment_chat_box, container, false);
        findViews(view);
        initViews();
        return view;
    }

    private void findViews(View view) {
        headerPic = (CharAvatarView) view.findViewById(R.id.header_pic);
        headerPic1 = (ImageView) view.findViewById(R.id.header_pic1);
        nameTv = (TextView) view.findViewById(R.id.name_tv);
        addIv = (ImageView) view.findViewById(R.id.add_echat);
        searchLayout = (RelativeLayout) view.findViewById(R.id.search_layout);
        noMessageLayout = (LinearLayout) view.findViewById(R.id.nomessage_layout);
        messageLayout = (RelativeLayout) view.findViewById(R.id.message_layout);
        pullToRefresh = (PullToRefreshListView) view.findViewById(R.id.pullToRefresh);
    }

    private void initViews() {
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        // Preferences file that getCommonMsg writes into. It must be assigned here before that
        // reply arrives.
        sp = getActivity().getSharedPreferences("ECHAT-SET", Context.MODE_PRIVATE);
        headerPic.setOnClickListener(view -> startActivity(new Intent(getActivity(), ChatSetActivity.class)));
        headerPic1.setOnClickListener(view -> startActivity(new Intent(getActivity(), ChatSetActivity.class)));
        addIv.setOnClickListener(view -> startActivity(new Intent(getActivity(), ContactsActivity.class)));
        searchLayout.setOnClickListener(view -> startActivity(new Intent(getActivity(), SearchChatActivity.class)));
        //下拉刷新
        initPullToRefresh();
        // Only pull-down does any work. It schedules REFRESH_COMPLETE, which reconnects if needed,
        // rebuilds the list and reloads the header.
        pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 600);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
        pullToRefresh.setOnItemClickListener((adapterView, view, position, l) -> {
            // The pull-to-refresh list counts its header row as position 0, so list position 1 is
            // adapter item 0.
            RecentInfo recentInfo = imChatAdapter.getItem(position - 1);
            if (recentInfo == null) {
                logger.e("recent#null recentInfo -> position:%d", position - 1);
                return;
            }
            Intent intent = new Intent(getActivity(), EChatActivity.class);
            // Passes the session key, peer, flag, event id, nickname and unread count to the chat
            // screen. Numeric ids are sent as strings.
            intent.putExtra("chat_session_key", recentInfo.getSessionKey());
            intent.putExtra("PeerId", String.valueOf(recentInfo.getPeerId()));
            intent.putExtra("flag", recentInfo.getFlag());
            intent.putExtra("Eventid", String.valueOf(recentInfo.getEventid()));
            if (!TextUtils.isEmpty(recentInfo.getNickname())) {
                intent.putExtra("EMAIL", recentInfo.getNickname());
            } else {
                intent.putExtra("EMAIL", "");
            }
            intent.putExtra("NoReadNum", recentInfo.getUnReadCnt());
            // Session type 2 is a group, matching CONTACT_TYPE_GROUP in the adapter. Groups pass
            // their membership value, defaulting to "1" when it is empty; a group missing from
            // groupMap passes nothing extra. One-to-one sessions pass their shield status instead.
            if (2 == recentInfo.getSessionType()) {
                GroupChat groupChat = LocalApplication.groupMap.get(String.valueOf(recentInfo.getPeerId()));
                if (null != groupChat) {
                    if (!TextUtils.isEmpty(groupChat.getIngroup())) {
                        intent.putExtra("isInGroup", groupChat.getIngroup());
                    } else {
                        intent.putExtra("isInGroup", "1");
                    }
                }
            } else {
                intent.putExtra("Shieldstatus", String.valueOf(recentInfo.getShieldstatus()));
            }
            intent.putExtra("latestMsgId", String.valueOf(recentInfo.getLatestMsgId()));
            // Request code 11. onActivityResult only calls super, so the result is not read here.
            startActivityForResult(intent, 11);
        });
    }

    /**
     * Fills the header. With an avatar URL it shows the circular photo and picks the name from, in
     * order, mainName, the cached USER's ec_username, then realName. Without one it shows the
     * character avatar and picks mainName, then realName. In both paths "#buyer" is removed from
     * realName, so "abc#buyer" is shown as "abc".
     */
    private void setUserInfo(UserEntity userInfo) {
        // Event handlers can call this after the fragment is detached, and the view and activity
        // calls below need an attached fragment.
        if (isDetached())
            return;
        if (userInfo == null)
            return;
        if (!TextUtils.isEmpty(userInfo.getAvatar()) && !getActivity().isFinishing()) {
            headerPic1.setVisibility(View.VISIBLE);
            headerPic.setVisibility(View.GONE);
            Glide.with(getActivity()).load(userInfo.getAvatar()).asBitmap().centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate().into(new BitmapImageViewTarget(headerPic1) {
                @Override
                protected void setResource(Bitmap resource) {
                    // Glide delivers the bitmap later, so attachment is checked again before
                    // getResources is used.
                    if (isDetached())
                        return;
                    RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                    circularBitmapDrawable.setCircular(true);
                    headerPic1.setImageDrawable(circularBitmapDrawable);
                }
            });
            if (!TextUtils.isEmpty(userInfo.getMainName())) {
                nameTv.setText(userInfo.getMainName());
            } else {
                User user = (User) LocalApplication.cache.getAsObject("USER");
                if (!TextUtils.isEmpty(user.getEc_username())) {
                    nameTv.setText(user.getEc_username());
                } else {
                    if (userInfo.getRealName().contains("#buyer")) {
                        String realName = userInfo.getRealName().replace("#buyer", "");
                        nameTv.setText(realName);
                    } else {
                        nameTv.setText(userInfo.getRealName());
                    }
                }
            }
        } else {
            headerPic1.setVisibility(View.GONE);
            headerPic.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(userInfo.getMainName())) {
                nameTv.setText(userInfo.getMainName());
            } else if (!TextUtils.isEmpty(userInfo.getRealName())) {
                if (userInfo.getRealName().contains("#buyer")) {
                    String realName = userInfo.getRealName().replace("#buyer", "");
                    nameTv.setText(realName);
                } else {
                    nameTv.setText(userInfo.getRealName());
                }
            }
            // The character avatar only gets text when a name was actually shown. Its text is
            // realName, which still includes any "#buyer" suffix.
            if (!TextUtils.isEmpty(nameTv.getText().toString())) {
                headerPic.setText(userInfo.getRealName());
            }
        }
    }

    /**
     * Loads the user's group chats over HTTP using the auth value and uid from the app cache. Each
     * entry in data.groupchat becomes a GroupChat stored in LocalApplication.groupMap under its
     * gcid, replacing any older entry with the same key. The adapter then redraws so group names
     * and icons appear.
     */
    private void initDate() {
        String url = UtilString.TONGXUNLU;
        url = url +
                "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") +
                "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        StringRequest stringRequest = new MyStringObjectRequest(url, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("data")) {
                    JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                    if (jsonObject1.has("groupchat")) {
                        JSONArray jsonArray3 = jsonObject1.getJSONArray("groupchat");
                        for (int i = 0; i < jsonArray3.length(); i++) {
                            JSONObject jsonObject2 = jsonArray3.getJSONObject(i);
                            GroupChat groupChat = JsonUtil.convertJsonToObj(jsonObject2, GroupChat.class);
                            LocalApplication.groupMap.put(groupChat.getGcid(), groupChat);
                        }
                        // The reply can arrive before the adapter exists or after onDestroy has
                        // nulled it.
                        if (imChatAdapter != null) {
                            imChatAdapter.notifyDataSetChanged();
                        }
                    }
                }

            } catch (JSONException e) {
                e.getMessage();
            }
        }, error -> { });
        // This tag lets onDestroy cancel the request if it is still pending.
        stringRequest.setTag("qunzuContacts");
        requestQueue.add(stringRequest);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initPullToRefresh() {
        // getLoadingLayoutProxy(true, true) covers both the top and bottom loading views. The
        // second call covers only the bottom, so its labels replace the first call's labels at the
        // bottom.
        ILoadingLayout startLabels = pullToRefresh.getLoadingLayoutProxy(true, true);
        startLabels.setPullLabel("下拉刷新信息...");
        startLabels.setRefreshingLabel("正在载入中...");
        startLabels.setReleaseLabel("放开刷新信息...");
        ILoadingLayout endLabels = pullToRefresh.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉加载信息...");
        endLabels.setRefreshingLabel("正在载入中...");
        endLabels.setReleaseLabel("放开刷新信息...");
    }

    /**
     * Rebuilds the visible list from the session manager. It needs a connected service and an open
     * database, and returns quietly without either, leaving the list unchanged.
     */
    private void onRecentContactDataReady() {
        if (imService == null) {
            logger.e("imService == null");
            return;
        }

        if (imService.getDbInterface().openHelper == null) {
            logger.e("openHelper == null");
            return;
        }
        if (recentSessionList == null) {
            recentSessionList = new ArrayList<>();
        } else recentSessionList.clear();

        // Replaces the reference with the session manager's list, so the cleared or new list above
        // is not used afterwards.
        recentSessionList = imService.getSessionManager().getRecentListInfo();
        //首次进入时移除不在其中的群组会话
        if(isfirst){
            // The flag is cleared before the loop, so this pruning runs once per fragment
            // instance. It only removes sessions for groups already present in groupMap at that
            // moment.
            isfirst = false;
            List<RecentInfo> recentInfoList = new ArrayList<>();
            for(int i = 0;i<recentSessionList.size();i++){
                RecentInfo info = recentSessionList.get(i);
                GroupChat groupChat = LocalApplication.groupMap.get(String.valueOf(info.getPeerId()));
                // A group whose membership value is set but is not "1" has its session queued for
                // removal on the server and dropped from the local list.
                if (groupChat != null
                        && !TextUtils.isEmpty(groupChat.getIngroup())
                        && !groupChat.getIngroup().equals("1")){
                    recentInfoList.add(info);
                    if (imService != null) {
                        imService.getSessionManager().reqRemoveSession(info.getSessionKey());
                    }
                }
            }
            recentSessionList.removeAll(recentInfoList);
        }
        getAllConversation(recentSessionList);
    }

    /**
     * Adds the signed-in user's own id once. After that the list is never empty, so a detail
     * request is sent on every call while the service is present.
     */
    private void getUsesInfo(ArrayList<Integer> userList, ArrayList<Integer> list) {
        if (!userList.contains(IMLoginManager.instance().getLoginId())) {
            userList.add(IMLoginManager.instance().getLoginId());
        }
        if (userList.size() != 0) {
            if (imService != null) {
                imService.getContactManager().reqGetDetaillUsers(userList);
            }
        }
        // The second request is sent only when the list passed as the second argument has entries.
        // The id list it sends is the first argument.
        if (list.size() != 0) {
            if (imService != null) {
                imService.getContactManager().getFbDetaillUsers(userList);
            }
        }
    }


    //不显示的群组ID列表
    private static final List<Integer> banKuaiList = new ArrayList<>();

    //从原始资源读取不显示的群组ID，完成后执行回调
    public static void loadBanKuaiGroupIds(Context mContext, Runnable runnable){
        // Reading happens on a new background thread. Each line must be a single integer. The
        // first line that fails to parse stops the reading, but the ids read before it are still
        // added.
        new Thread(() -> {
            List<Integer> dataList = new ArrayList<>();
            BufferedReader bufReader = null;
            try {
                InputStream instream = mContext.getResources().openRawResource(R.raw.ban_kuai_group_ids);
                bufReader = new BufferedReader(new InputStreamReader(instream));
                String line = "";
                while((line = bufReader.readLine()) != null){
                    dataList.add(Integer.parseInt(line));
                }
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                if(bufReader != null){
                    try {
                        bufReader.close();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            // Each call appends to the shared static list. The callback then runs on this
            // background thread, not on the UI thread.
            banKuaiList.addAll(dataList);
            runnable.run();
        }).start();
    }

    /**
     * Returns the group id of one item, so removeGroupBanKuai can filter lists of any element
     * type.
     */
    public interface GetGroupIdCallback<T>{
        int getGroupId(T t);
    }

    /**
     * Removes, in place, every item whose id appears in banKuaiList. A null or empty list is left
     * alone. For example, with banKuaiList [7, 9] and items with ids 3, 7 and 9, only the item
     * with id 3 remains.
     */
    public static <D> void removeGroupBanKuai(List<D> dataList, GetGroupIdCallback<D> callback){
        if(dataList == null || dataList.size() <= 0)
            return;
        Iterator<D> iterator = dataList.iterator();
        while (iterator.hasNext()){
            D d = iterator.next();
            for(int i=0;i<banKuaiList.size();++i){
                // The int returned here is compared with the unboxed Integer from the list, so
                // this is a numeric comparison.
                if(callback.getGroupId(d) == banKuaiList.get(i)){
                    iterator.remove();
                }
            }
        }
    }


    public void getAllConversation(List<RecentInfo> list) {
        // Every session is checked against the excluded ids by its peer id, whatever its session
        // type.
        removeGroupBanKuai(list, new GetGroupIdCallback<RecentInfo>() {
            @Override
            public int getGroupId(RecentInfo recentInfo) {
                return recentInfo.getPeerId();
            }
        });
        // If filtering leaves nothing, the empty placeholder replaces the list.
        if (null == list || list.size() == 0) {
            noMessageLayout.setVisibility(View.VISIBLE);
            messageLayout.setVisibility(View.GONE);
        } else {
            noMessageLayout.setVisibility(View.GONE);
            messageLayout.setVisibility(View.VISIBLE);
            // The adapter is created once and attached on the first non-empty rebuild. onDestroy
            // clears it.
            if (imChatAdapter == null) {
                imChatAdapter = new ImChatAdapter(getActivity());
                pullToRefresh.setAdapter(imChatAdapter);
            }

            // Pinned sessions come first, and within each group the newest update time comes
            // first. For example, pinned A at time 100, B at 500 and C at 300 sort as A, B, C.
            Collections.sort(list, (o1, o2) -> {
                if (o1.isTop() && !o2.isTop()){
                    return -1;
                }else if (o2.isTop() && !o1.isTop()){
                    return 1;
                }else{
                    return o2.getUpdateTime() - o1.getUpdateTime();
                }
            });

            // setData copies the sorted list, so changes made later to this list do not reach the
            // rows until the next setData.
            imChatAdapter.setData(list);
            for (int i = 0; i < list.size(); i++) {
                //判断是否含有用户的个人信息，没有就查询。
                RecentInfo temp = list.get(i);
                if (imService.getDbInterface().openHelper != null) {
                    // Only one-to-one sessions (type 1) whose peer has no local record and has not
                    // been requested before are added to the request list.
                    if (temp.getSessionType() == 1) {
                        UserEntity user = imService.getDbInterface().getByUserPeerid(temp.getPeerId());
                        if (user == null && !lists.contains(temp.getPeerId())) {
                            if (temp.getSessionType() == 1) {
                                lists.add(list.get(i).getPeerId());
                            }
                        }
                    }
                }
            }
            getUsesInfo(lists, fbLists);
            // Group data is refreshed on every non-empty rebuild, so group names and icons follow
            // changes on the server.
            initDate();
        }
    }

    @Override
    public void onDestroy() {
        // The adapter's rows are cleared before the reference is dropped. The service connection,
        // the event subscription and the pending group request are then released in that order.
        if (imChatAdapter != null) {
            imChatAdapter.clearData();
        }
        imChatAdapter = null;
        super.onDestroy();
        imServiceConnector.disconnect(getActivity());
        EventBus.getDefault().unregister(this);
        requestQueue.cancelAll("qunzuContacts");
    }
    /**
     * A user-info update redraws the rows, because names, avatars and online status are read from
     * the database while binding. It also reloads the header.
     */
    public void onEventMainThread(UserInfoEvent userInfoEvent) {
        logger.e("UserInfoEvent " + userInfoEvent.event);
        switch (userInfoEvent.event) {
            case USER_INFO_UPDATE:
                if (imChatAdapter != null) {
                    imChatAdapter.notifyDataSetChanged();
                }
                if (imService != null && imService.getDbInterface().openHelper != null) {
                    int imid = imService.getLoginManager().getLoginId();
                    userEntity = imService.getDbInterface().getByLoginId(imid);
                    setUserInfo(userEntity);
                }
                break;
        }

    }

    /**
     * All three unread events lead to the same full rebuild, which updates the counts and the red
     * dots.
     */
    public void onEventMainThread(UnreadEvent unreadEvent) {
        logger.e("UnreadEvent " + unreadEvent.event);
        switch (unreadEvent.event) {
            case UNREAD_MSG_LIST_OK:
                // 红点逻辑。
                onRecentContactDataReady();
                break;
            case UNREAD_MSG_RECEIVED:
                // 未读消息处理
                onRecentContactDataReady();
                break;
            case SESSION_READED_UNREAD_MSG:
                onRecentContactDataReady();
                break;
        }
    }

    /**
     * Pinning, list updates, a successful list load and group push-setting changes all rebuild the
     * list with the same logic.
     */
    public void onEventMainThread(SessionEvent event) {
        logger.e("SessionEvent# -> %s", event + "");
        switch (event) {
            case SET_SESSION_TOP:
            case RECENT_SESSION_LIST_UPDATE:
            case RECENT_SESSION_LIST_SUCCESS:
            case SET_GROUP_PUSH_SUCESS:
                onRecentContactDataReady();
                break;
        }
    }
    /**
     * Keeps LocalApplication.ecerimisbreak up to date for the pull-down reconnect.
     */
    public void onEventMainThread(SocketEvent socketEvent) {
        logger.e("SocketEvent " + socketEvent);
        switch (socketEvent) {
            case LOGIN_OTHER:
                // On a kick-out the service reference is dropped, so later guarded IM calls are
                // skipped. The login manager's kick-out flag is reset so the next LOGIN_OTHER is
                // judged again.
                if (imService != null && imService.getLoginManager().isKickout()) {
                    imService = null;
                    logger.e("账号在别处登录");
                    IMLoginManager.instance().setKickout(false);
                }
                break;
            case MSG_SERVER_DISCONNECTED:
            case CONNECT_MSG_SERVER_FAILED:
                LocalApplication.ecerimisbreak = true;
                break;
            case CONNECT_MSG_SERVER_SUCCESS:
                LocalApplication.ecerimisbreak = false;
                break;
        }

    }

    public void onEventMainThread(EventPush eventPush) {
        logger.e("EventPush " + eventPush);
        switch (eventPush) {
            // An avatar upload reloads the header from the database. A group rename fetches the
            // group list again.
            case IMAGE_UPLOAD_SUCESS:
                //上传头像成功更新用户信息。
                if (imService != null && imService.getDbInterface().openHelper != null) {
                    int imid = imService.getLoginManager().getLoginId();
                    userEntity = imService.getDbInterface().getByLoginId(imid);
                    setUserInfo(userEntity);
                }
                break;
            case ALTER_GROUP_NAME:
                //修改群组名刷新数据
                initDate();
                break;
        }
    }


    /**
     * 群成员变更成功（变更类型为1）时刷新会话列表
     */
    public void onEventMainThread(GroupEvent event) {
        // Only change type 1 triggers a rebuild. Other change types are logged only.
        logger.e("GroupEvent " + event);
        switch (event.getEvent()) {
            case CHANGE_GROUP_MEMBER_SUCCESS:
                if (1 == event.getChangeType())
                    onRecentContactDataReady();
                break;
        }
    }
    /**
     * 未记录显示时间或距上次显示超过2天时打开推荐群组页面
     */
    private void isPushTuiJianGroup(){
        try {
            User user = (User) LocalApplication.cache.getAsObject("USER");
            // The time of the last display is stored per user under a key that includes the user's
            // ec_uid.
            String time = SharePreferencesUtil.getInstance().getStringValue("groupShowTime&ec_uid=" + user.getEc_uid());
            if (!TextUtils.isEmpty(time)){
                Long groupShowTime = Long.valueOf(time);
                long currenTime = System.currentTimeMillis();
                // Elapsed milliseconds are turned into whole days by integer division, so day > 2
                // needs at least three full days. For example, 2.9 days gives 2 and the page does
                // not open. A stored value that is not a number ends up in the catch below.
                long day = (currenTime - groupShowTime) / 1000L / 60L / 60L / 24L;
                if (day > 2){
                    Intent i = new Intent(getActivity(), TuiJianQunZuDialogActivity.class);
                    startActivity(i);
                }
            }else {
                Intent i = new Intent(getActivity(), TuiJianQunZuDialogActivity.class);
                startActivity(i);
            }
        }catch (Exception e){
            e.getMessage();
        }

    }

    /**
     * Asks the IM socket for the common-message list for the signed-in user, passing app id 10004
     * and the values 1 and 282 to sendRequest. On success it rewrites that list in the ECHAT-SET
     * preferences.
     */
    private void getCommonMsg() {
        IMLogin.IMGetCommonMsgReq msgReq = IMLogin.IMGetCommonMsgReq.newBuilder().setUserId(IMLoginManager.instance().getLoginId())
                .setAppId(10004).build();
        imSocketManager.sendRequest(msgReq, 1, 282, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    // The reply arrives as a CodedInputStream and is parsed here into the response
                    // message.
                    IMLogin.IMGetCommonMsgRes msgRes = IMLogin.IMGetCommonMsgRes.parseFrom((CodedInputStream) response);
                    if (msgRes.getResultCode() == IMBaseDefine.ResultType.REFUSE_REASON_NONE) {
                        List<IMBaseDefine.CommonMessageInfo> commonMsgListList = msgRes.getCommonMsgListList();
                        JSONArray jsonArray = new JSONArray();
                        JSONObject refer = new JSONObject();
                        // Each entry becomes an object with "content" (the message bytes decoded
                        // as UTF-8), "id" and "type" (the enum's number). The stored value has the
                        // form {"CommonTerminoloyList":[{"content":…,"id":…,"type":…}]}.
                        for (int i = 0; i < commonMsgListList.size(); i++) {
                            IMBaseDefine.CommonMessageInfo messageInfo = commonMsgListList.get(i);
                            JSONObject referItem = new JSONObject();
                            referItem.put("content", messageInfo.getMsgData().toStringUtf8());
                            referItem.put("id", messageInfo.getMsgId());
                            referItem.put("type", messageInfo.getType().getNumber());
                            jsonArray.put(referItem);
                        }
                        refer.put("CommonTerminoloyList", jsonArray);
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putString("CommonTerminoloyList", refer.toString());
                        // apply writes asynchronously. The whole list is replaced each time, not
                        // merged.
                        edit.apply();
                    } else {
                        logger.e("commonmsg failed,cause by " + msgRes.getResultCode());
                    }
                } catch (IOException e) {
                    logger.e("failed,cause by " + e.getCause());
                } catch (JSONException e) {
                    e.getMessage();
                }
            }

            @Override
            public void onFaild() {
                logger.e("onFaild IMGetCommonMsgReq");
            }

            @Override
            public void onTimeout() {
                logger.e("onTimeout  IMGetCommonMsgReq");
            }
        });
    }
    /**
     * Swipe-enabled adapter for the session rows. It draws from its own copy of the list and sends
     * delete, shield and pin actions to the session manager through the fragment's imService.
     */
    private class ImChatAdapter extends BaseSwipeAdapter {
        private Context context;
        private static final int CONTACT_TYPE_INVALID = 0;
        private static final int CONTACT_TYPE_USER = 1;
        private static final int CONTACT_TYPE_GROUP = 2;
        /**
         * The adapter's own copy of the list. It shares only the name with the fragment field.
         */
        private final List<RecentInfo> recentSessionList = new ArrayList<>();

        public ImChatAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemViewType(int position) {
            try {
                // A position past the end, or any exception, gives the invalid type 0, so this
                // method never throws.
                if (position >= recentSessionList.size())
                    return CONTACT_TYPE_INVALID;
                RecentInfo info = recentSessionList.get(position);
                if (info.getSessionType() == 1) {
                    return CONTACT_TYPE_USER;
                } else if (info.getSessionType() == 2) {
                    return CONTACT_TYPE_GROUP;
                }
            } catch (Exception ex) {

            }
            return CONTACT_TYPE_INVALID;
        }

        /**
         * Clears and copies the list, then redraws. A null argument leaves the adapter empty.
         */
        public void setData(List<RecentInfo> recentSessionList) {
            this.recentSessionList.clear();
            if (recentSessionList != null) {
                this.recentSessionList.addAll(recentSessionList);
            }
            notifyDataSetChanged();
        }

        public void clearData() {
            this.recentSessionList.clear();
        }

        @Override
        public void fillValues(final int position, View v) {
            RecentInfo recent = recentSessionList.get(position);
            TextView nameTv = (TextView) v.findViewById(R.id.name_tv);
            TextView createTimeTv = (TextView) v.findViewById(R.id.createtime);
            TextView contentTv = (TextView) v.findViewById(R.id.content_tv);
            TextView unreadcount = (TextView) v.findViewById(R.id.unreadcount);
            RelativeLayout red_spot = (RelativeLayout) v.findViewById(R.id.redspot);
            LinearLayout swipe_delete = (LinearLayout) v.findViewById(R.id.swipe_delete);
            LinearLayout swipe_shield = (LinearLayout) v.findViewById(R.id.swipe_shield);
            TextView shield_tv = (TextView) v.findViewById(R.id.shield_tv);
            LinearLayout swipe_top = (LinearLayout) v.findViewById(R.id.swipe_top);
            TextView top_tv = (TextView) v.findViewById(R.id.top_tv);
            CharAvatarView headPic = (CharAvatarView) v.findViewById(R.id.headpic);
            ImageView headPic1 = (ImageView) v.findViewById(R.id.headpic1);

            LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout);
            View statusView = (View) v.findViewById(R.id.status_view);
            ImageView lableIv = (ImageView) v.findViewById(R.id.lable_iv);

            ImageView typeiv = (ImageView) v.findViewById(R.id.type);
            typeiv.setVisibility(View.VISIBLE);

            String userName;
            String latestMsg = recent.getLatestMsgData();
            final SwipeLayout swipeLayout = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(position));
            if (2 == recent.getSessionType()) {
                shield_tv.setVisibility(View.GONE);
                swipe_shield.setVisibility(View.GONE);
                statusView.setVisibility(View.GONE);
                typeiv.setBackgroundResource(R.mipmap.sign_bbs);

                // Groups with push shield status 1 show the shield icon instead of the red dot.
                // The unread badge logic further down skips these rows.
                if (recent.getPushshieldstatus() == 1) {
                    lableIv.setVisibility(View.VISIBLE);
                    red_spot.setVisibility(View.GONE);
                    lableIv.setBackgroundResource(R.mipmap.message_icon_shield);
                } else {
                    lableIv.setVisibility(View.GONE);
                    red_spot.setVisibility(View.VISIBLE);
                    lableIv.setBackgroundResource(R.mipmap.message_icon_read_green);
                }
                if (LocalApplication.groupMap.containsKey(String.valueOf(recent.getPeerId()))) {
                    GroupChat gc = LocalApplication.groupMap.get(String.valueOf(recent.getPeerId()));
                    headPic.setVisibility(View.GONE);
                    headPic1.setVisibility(View.VISIBLE);
                    Glide.with(context).load(gc.getIcon()).asBitmap().centerCrop().into(new BitmapImageViewTarget(headPic1) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(contentTv.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            headPic1.setImageDrawable(circularBitmapDrawable);
                        }
                    });
                    nameTv.setText(gc.getName());
                } else {
                    // When the group is not yet in groupMap, the type badge is hidden and the
                    // character avatar and name show the fallback text. initDate's redraw later
                    // replaces them once the group arrives.
                    typeiv.setVisibility(View.GONE);
                    userName = "群聊";
                    headPic1.setVisibility(View.GONE);
                    headPic.setVisibility(View.VISIBLE);
                    headPic.setText(userName);
                    nameTv.setText(userName);
                }
            } else if (1 == recent.getSessionType()) {
                // Only flags 10000, 10004 and 10006 set a badge. Any other flag leaves the
                // background this row view already had.
                switch (recent.getFlag()) {
                    case 10000:
                        typeiv.setBackgroundResource(R.mipmap.sign_bbs);
                        break;
                    case 10004:
                        typeiv.setBackgroundResource(R.mipmap.sign_website);
                        break;
                    case 10006:
                        typeiv.setBackgroundResource(R.mipmap.sign_facebook);
                        break;
                }
                statusView.setVisibility(View.VISIBLE);
                String avatar = "";
                // Without a service or an open database, the name, status dot and avatar URL are
                // not set here. The character avatar below then uses whatever text the name view
                // already holds.
                if (imService != null && imService.getDbInterface().openHelper != null) {
                    UserEntity user = imService.getDbInterface().getByUserPeerid(recent.getPeerId());
                    if (user != null) {
                        if (!TextUtils.isEmpty(user.getAvatar())) {
                            avatar = user.getAvatar();
                        }
                        Integer onlineStatus = user.getOnlineStatus();
                        // Status 1 shows the online drawable. Any other value shows the offline
                        // drawable.
                        if (1 == onlineStatus) {
                            statusView.setBackgroundResource(R.drawable.status_online);
                        } else {
                            statusView.setBackgroundResource(R.drawable.status_offline);
                        }
                        if (!TextUtils.isEmpty(user.getMainName())) {
                            nameTv.setText(user.getMainName());
                        } else if (!TextUtils.isEmpty(user.getRealName())) {
                            nameTv.setText(user.getRealName());
                        } else {
                            nameTv.setText("unkown");
                        }

                    } else {
                        nameTv.setText("unkown");
                    }
                }
                // The "#buyer" suffix is removed after the name is chosen, so it is stripped from
                // mainName and realName alike.
                if (nameTv.getText().toString().contains("#buyer")) {
                    String realName = nameTv.getText().toString();
                    realName = realName.replace("#buyer", "");
                    nameTv.setText(realName);
                }
                if (!TextUtils.isEmpty(avatar)){
                    headPic.setVisibility(View.GONE);
                    headPic1.setVisibility(View.VISIBLE);

                    Glide.with(context).load(avatar).asBitmap().centerCrop().dontAnimate().into(new BitmapImageViewTarget(headPic1) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(contentTv.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            headPic1.setImageDrawable(circularBitmapDrawable);
                        }
                    });
                }else {
                    headPic1.setVisibility(View.GONE);
                    headPic.setVisibility(View.VISIBLE);
                    // The character avatar uses the final name text, falling back to "unknown"
                    // when that text is empty.
                    if (!TextUtils.isEmpty(nameTv.getText().toString())){
                        headPic.setText(nameTv.getText().toString());
                    }else {
                        headPic.setText("unknown");
                    }
                }
                    // For one-to-one rows the shield action's label and the status icon follow the
                    // shield status, with 1 meaning shielded.
                    if (1 == recent.getShieldstatus()) {
                        shield_tv.setText("取消屏蔽");
                        lableIv.setBackgroundResource(R.mipmap.message_icon_shield);
                    } else {
                        lableIv.setBackgroundResource(R.mipmap.message_icon_read_green);
                        shield_tv.setText("屏蔽");
                    }
                }
            // 类型5和21的消息内容为JSON，按subType显示摘要
            if (5 != recent.getLatestMsgType() && 21 != recent.getLatestMsgType()) {
                contentTv.setText(latestMsg);
            } else {
                try {
                    // The preview is read as JSON. subType 4 shows "[File]", subType 2 shows
                    // "[Product]", and any other subType, a missing subType or invalid JSON shows
                    // the raw text.
                    JSONObject json = new JSONObject(latestMsg);
                    if (json.has("subType")){
                        int subtype = json.getInt("subType");
                        switch (subtype){
                            case 4:
                                contentTv.setText("[File]");
                                break;
                            case 2:
                                contentTv.setText("[Product]");
                                break;
                            default:
                                contentTv.setText(latestMsg);
                                break;
                        }
                    } else {
                        contentTv.setText(latestMsg);
                    }
                } catch (JSONException e) {
                    contentTv.setText(latestMsg);
                    e.getMessage();
                }
            }
            // Pinned rows get the top color and an unpin label. Other rows are reset to white,
            // because row views are reused.
            if (recent.isTop()){
                layout.setBackgroundColor(context.getResources().getColor(R.color.top_color));
                top_tv.setText("取消置顶");
            }else {
                layout.setBackgroundColor(context.getResources().getColor(R.color.white));
                top_tv.setText("置顶");
            }

            // Counts above 99 are capped: 150 shows "99+" and 42 shows "42". With zero unread, the
            // red dot is hidden and the status icon is shown instead.
            int newCnt = recent.getUnReadCnt();
            String newmes = "";
            if (!(2 == recent.getSessionType() && recent.getPushshieldstatus() == 1)) {
                if (newCnt > 0) {
                    if (newCnt > 99) {
                        newmes = "99+";
                    } else {
                        newmes = newCnt + "";
                    }
                    red_spot.setVisibility(View.VISIBLE);
                    unreadcount.setText(newmes);
                    lableIv.setVisibility(View.GONE);
                } else {
                    red_spot.setVisibility(View.GONE);
                    lableIv.setVisibility(View.VISIBLE);
                }
            }
            String sTime = HelperDate.setTime(recent.getUpdateTime());
            createTimeTv.setText(" · " + sTime);

            //点击事件
            final SwipeLayout swipe = swipeLayout;
            // Delete asks for confirmation first. Yes sends the removal request and closes the
            // swipe. The row only disappears once the list is rebuilt, because
            // notifyDataSetChanged redraws from the adapter's unchanged copy.
            swipe_delete.setOnClickListener(view -> {
                String notice = "确定删除会话 " + nameTv.getText().toString() + "?";
                final CustomDialog cd = new CustomDialog(context, R.style.DialogTheme,
                        notice, "取消", "确定");
                cd.setNoOnclickListener(() -> {
                    cd.dismiss();
                    this.closeAllItems();
                    swipe.close();
                });
                cd.setYesOnclickListener(() -> {
                    if (imService != null) {
                        imService.getSessionManager().reqRemoveSession(recent, recent.getFlag());
                    }
                    cd.dismiss();
                    this.closeAllItems();
                    notifyDataSetChanged();
                    swipe.close();
                });
                cd.show();
            });
            swipe_shield.setOnClickListener(view -> {
                // Only shielding asks for confirmation. When the row is already shielded (status
                // 1), the same setShieldSession call runs at once.
                if (1 != recent.getShieldstatus()) {
                    String notice = "屏蔽会话 " + nameTv.getText().toString() + "?";
                    final CustomDialog cd = new CustomDialog(context, R.style.DialogTheme,
                            notice, "取消", "确定");
                    cd.setNoOnclickListener(() -> {
                        cd.dismiss();
                        this.closeAllItems();
                        swipe.close();
                    });
                    cd.setYesOnclickListener(() -> {
                        if (imService != null) {
                            imService.getSessionManager().setShieldSession(recent, recent.getFlag());
                        }
                        cd.dismiss();
                        this.closeAllItems();
                        notifyDataSetChanged();
                        swipe.close();
                    });
                    cd.show();
                } else {
                    if (imService != null) {
                        imService.getSessionManager().setShieldSession(recent, recent.getFlag());
                    }
                    this.closeAllItems();
                    notifyDataSetChanged();
                    swipe.close();
                }
            });
            // Pinning and unpinning use the same call without confirmation. The new order shows up
            // when a session event triggers a rebuild.
            swipe_top.setOnClickListener(view -> {
                if (imService != null) {
                    imService.getSessionManager().setTopSession(recent, recent.getFlag());
                }
                this.closeAllItems();
                notifyDataSetChanged();
                swipe.close();
            });
        }

        @Override
        public View generateView(final int position, ViewGroup viewGroup) {
            View v = View.inflate(context, R.layout.item_box_chat, null);
            final SwipeLayout swipeLayout = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(position));
            swipeLayout.setSwipeEnabled(true);
            swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {

                }

                @Override
                public void onOpen(SwipeLayout layout) {
                }

                @Override
                public void onStartClose(SwipeLayout layout) {
                }

                @Override
                public void onClose(SwipeLayout layout) {
                    //when the SurfaceView totally cover the BottomView.
                }

                @Override
                public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                    //you are swiping.
                }

                @Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                    //when user's hand released.
                }
            });
            return v;
        }

        @Override
        public RecentInfo getItem(int position) {
            return recentSessionList.get(position);
        }

        @Override
        public int getCount() {
            return recentSessionList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Every row uses the same SwipeLayout id.
         */
        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipelayout;
        }

        @Override
        public int getViewTypeCount() {
            // Three view types, matching the constants 0 (invalid), 1 (user) and 2 (group)
            // returned by getItemViewType.
            return 3;
        }
    }
    /**
     * Starts true for each fragment instance. The first onRecentContactDataReady run that gets
     * past its guards sets it to false.
     */
    private boolean isfirst = true;
}
