/*
 * Searches local contacts, group chats and chat history for the keyword typed into the search box,
 * and shows all three kinds of result in one scrolling list. Pressing the keyboard's search action
 * runs the query. Contacts are searched through the IM service database using a lowercase pinyin
 * form of the key, history messages with the raw key, and groups by scanning the application-wide
 * group map, so only the group search works before the service connects. The contact and group
 * ListViews sit in a header above the pull-to-refresh list, whose own rows are the matched
 * messages, so their heights are set by summing their rows. All adapters read the static searchKey
 * to highlight matches, and tapping any result opens a chat screen and finishes this one.
 */
package com.obtania.forummaoyt.ecerim.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.DB.entity.SessionEntity;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.imservice.support.IMServiceConnector;
import com.bradanex.protobuf.protobuf.helper.EntityChangeEngine;
import com.bradanex.protobuf.utils.Logger;
import com.github.promeg.pinyinhelper.Pinyin;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupChat;
import com.obtania.forummaoyt.ui.activity.ParentActivity;
import com.obtania.forummaoyt.ui.fragment.FragmentChatBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 搜索关键字匹配结果
 */
public class SearchChatActivity extends ParentActivity {
    private EditText searchEt;
    private ListView searchUserLv;
    private TextView cancleTv;
    private TextView tailTv;
    private ImageView deleteIv;
    private Logger logger = Logger.getLogger(SearchChatActivity.class);
    private SearchAdapter searchAdapter;
    /**
     * Holds the contact results. Each search replaces this list, and setmDataList hands the new
     * list to SearchAdapter, so the click handler's position lookup and the shown rows use the
     * same list.
     */
    private List<UserEntity> userEntities = new ArrayList<>();
    /**
     * Only ever cleared and refilled, never reassigned, because SearchMessageAdapter reads this
     * field directly instead of keeping its own copy.
     */
    private List<MessageEntity> messageEntities = new ArrayList<>();
    private LinearLayout linkerLayout;
    private LinearLayout messagelayout;
    private LinearLayout searchGroupLayout;
    private PullToRefreshListView pullToRefresh;
    /**
     * Header view inflated with no parent. It holds the contact list, the group list and the
     * history label, and is attached above the message rows in initViews.
     */
    private View topLayout;
    /**
     * Stays null until the service connector's callback runs, so every use checks it first.
     */
    private IMService imService;
    private ListView searchGroupLv;
    private SearchMessageAdapter searchMessageAdapter;
    /**
     * Set to the trimmed raw key (not the pinyin form) on each search action and read by setColor
     * and all three adapters. Being static, it keeps the last value across instances of this
     * activity.
     */
    public static String searchKey = "";
    private SearchGroupAdapter searchGroupAdapter;
    private TextView historyTv;
    /**
     * Replaced on each search. The group click handler indexes this field, which is the same list
     * the group adapter was built with.
     */
    private ArrayList<GroupChat> groupChats = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_chat);
        // Must be inflated before findViews, since several views are looked up inside this header
        // rather than in the activity layout.
        topLayout = getLayoutInflater().inflate(R.layout.search_top , null);
        // Starts binding to the IM service. The service reference arrives later through
        // onIMServiceConnected, not during onCreate.
        imServiceConnector.connect(this);
        findViews();
        initViews();
    }

    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {
            logger.e("SearchChatActivity#recent#onIMServiceConnected");
            // From here on, searches can query the contact and message database.
            imService = imServiceConnector.getIMService();
        }

        @Override
        public void onServiceDisconnected() {

        }
    };

    private void findViews() {
        searchEt = findViewById(R.id.search_et);
        searchUserLv = topLayout.findViewById(R.id.search_list);
        cancleTv = findViewById(R.id.cancle);
        tailTv = findViewById(R.id.tail_tv);
        deleteIv = findViewById(R.id.delete);
        pullToRefresh = findViewById(R.id.pullToRefresh);
        linkerLayout = topLayout.findViewById(R.id.layout_search_linker);
        messagelayout = findViewById(R.id.layout_search_message);
        searchGroupLayout = topLayout.findViewById(R.id.layout_search_group);
        searchGroupLv = topLayout.findViewById(R.id.search_group_lv);
        historyTv = topLayout.findViewById(R.id.history_tv);
    }

    private void initViews() {
        // Clearing the text fires the watcher below, which then hides this delete icon again.
        deleteIv.setOnClickListener(v -> searchEt.setText(""));
        // 当搜索框有内容时  右侧显示删除图片
        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the delete icon only while the box holds at least one character, including
                // spaces, since this check does not trim.
                if (searchEt.getText() != null && !"".equals(searchEt.getText().toString())) {
                    deleteIv.setVisibility(View.VISIBLE);
                }else{
                    deleteIv.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The key is read and trimmed before the action id is checked. Any editor action on blank
        // text therefore shows the prompt toast, and non-search actions on real text return false
        // so the system handles them.
        searchEt.setOnEditorActionListener((v, actionId, event) -> {
            searchKey = searchEt.getText().toString().trim();
            if(!TextUtils.isEmpty(searchKey)){
                if (actionId == EditorInfo.IME_ACTION_SEARCH ) {
                    // Clearing userEntities also empties the list the contact adapter currently
                    // shows, until a new list replaces it below.
                    userEntities.clear();
                    messageEntities.clear();
                    groupChats.clear();
                    List<MessageEntity> totalMessageList = new ArrayList<>();
                    try {
                        if(imService != null&&imService.getDbInterface() != null){
                            // Contacts are matched on a pinyin form: Chinese characters are
                            // converted with no separator and the whole key is lowercased, so a
                            // key of "ABC" is sent as "abc".
                            String key = Pinyin.toPinyin(searchKey, "").toLowerCase();
                            userEntities = imService.getDbInterface().searchUser(key);
                            // History messages are searched with the raw key, not its pinyin form.
                            totalMessageList = imService.getDbInterface().searchHistoryMsg(searchKey);
                        }
                    } catch (RuntimeException e) {
                        logger.e("search error: " + e.getMessage());
                        Toast.makeText(this, "搜索失败", Toast.LENGTH_SHORT).show();
                    }
                    groupChats = searchGroup(searchKey);
                    // Passes the group results to FragmentChatBox.removeGroupBanKuai with a mapper
                    // that turns each group's gcid into an int, falling back to 0 when gcid is not
                    // a number (for example "12a" gives 0).
                    FragmentChatBox.removeGroupBanKuai(groupChats, entity -> {
                        try {
                            return Integer.parseInt(entity.getGcid());
                        }catch (Exception e){
                            return 0;
                        }
                    });
                    logger.e("wwwwww  " + groupChats.size() + "  " + searchKey);
                    // A history message is kept only when its toId, as a string, is a key in the
                    // group map and that group's ingroup flag is "1". For example, toId 42 looks
                    // up "42", and a message whose target is not in the map is dropped.
                    for(int i = 0; i < totalMessageList.size(); i++){
                        MessageEntity messageEntity = totalMessageList.get(i);
                        GroupChat groupChat = LocalApplication.groupMap.get(String.valueOf(messageEntity.getToId()));
                        if(groupChat != null){
                            if("1".equals(groupChat.getIngroup())){
                                messageEntities.add(messageEntity);
                            }
                        }
                    }
                    searchMessageAdapter.notifyDataSetChanged();
                    // When all three result sets are empty, the results area is hidden and the
                    // tail text is shown instead.
                    if(groupChats.size() == 0 && userEntities.size() == 0 && messageEntities.size() == 0){
                        messagelayout.setVisibility(View.GONE);
                        tailTv.setVisibility(View.VISIBLE);
                    }else{
                        messagelayout.setVisibility(View.VISIBLE);
                        tailTv.setVisibility(View.GONE);
                        if(userEntities.size() != 0){
                            linkerLayout.setVisibility(View.VISIBLE);
                            searchAdapter.setmDataList(userEntities);
                            // These inner ListViews live in a header of the outer list and do not
                            // scroll on their own, so their height is set to fit every row.
                            setListViewHeightBasedOnChildren(searchUserLv);
                        }else{
                            linkerLayout.setVisibility(View.GONE);
                        }
                        if(messageEntities.size() != 0){
                            historyTv.setVisibility(View.VISIBLE);
                            searchMessageAdapter.notifyDataSetChanged();
                        }else{
                            historyTv.setVisibility(View.GONE);
                        }
                        if(groupChats.size() != 0){
                            searchGroupLayout.setVisibility(View.VISIBLE);
                            // A fresh adapter is bound on each search so that it points at the
                            // newly returned group list.
                            searchGroupAdapter = new SearchGroupAdapter(this, groupChats);
                            searchGroupLv.setAdapter(searchGroupAdapter);
                            searchGroupAdapter.notifyDataSetChanged();
                            setListViewHeightBasedOnChildren(searchGroupLv);
                        }else{
                            searchGroupLayout.setVisibility(View.GONE);
                        }

                    }
                    // Returning true consumes the search action once the results are shown.
                    hideKeyboard(searchEt);
                    return true;
                }
            }else{
                Toast.makeText(this, "请输入搜索内容", Toast.LENGTH_SHORT).show();
            }
            return false;
        });


        cancleTv.setOnClickListener(v -> {
            finish();
        });
        new LinearLayoutManager(this).setOrientation(LinearLayoutManager.VERTICAL);

        // Created once with the initial empty list. Later searches swap the list through
        // setmDataList instead of creating a new adapter.
        if(searchAdapter == null){
            searchAdapter = new SearchAdapter(userEntities, this);
        }
        searchUserLv.setAdapter(searchAdapter);
        searchUserLv.setOnItemClickListener((parent, view, position, id) -> {
            UserEntity userEntity = userEntities.get(position);
            if (imService != null) {
                // Tapping the logged-in user's own entry opens ChatSetActivity instead of a chat.
                if (userEntity.getPeerId() == imService.getLoginManager().getLoginId()) {
                    Intent intent = new Intent(this, ChatSetActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, EChatActivity.class);
                    // Single-chat session key in the form "1_<peerId>_<flag>". For example, peer 7
                    // with flag 10000 gives "1_7_10000".
                    String key = "1_" + userEntity.getPeerId() + "_" + userEntity.getFlag();
                    intent.putExtra("PeerId", String.valueOf(userEntity.getPeerId()));
                    if (imService != null) {
                        SessionEntity sessionEntity = imService.getSessionManager().findSession(key);
                        // An existing session supplies its key and latest message id to the chat
                        // screen.
                        if (sessionEntity != null) {
                            intent.putExtra("chat_session_key", key);
                            intent.putExtra("flag", userEntity.getFlag());
                            intent.putExtra("latestMsgId", String.valueOf(sessionEntity.getLatestMsgId()));
                        } else {
                            // With no session under this key, the key and flag are built with the
                            // other of the two flag values. A flag that is neither value puts no
                            // session key or flag extra.
                            if (userEntity.getFlag() == 10000) {
                                intent.putExtra("chat_session_key", "1_" + userEntity.getPeerId() + "_10004");
                                intent.putExtra("flag", 10004);
                            } else if (userEntity.getFlag() == 10004) {
                                intent.putExtra("chat_session_key", "1_" + userEntity.getPeerId() + "_10000");
                                intent.putExtra("flag", 10000);
                            }

                        }
                    } else {
                        intent.putExtra("chat_session_key", key);
                        intent.putExtra("flag", userEntity.getFlag());
                    }
                    if (!TextUtils.isEmpty(userEntity.getRealName())) {
                        intent.putExtra("EMAIL", userEntity.getRealName());
                    } else {
                        intent.putExtra("EMAIL", "");
                    }
                    startActivity(intent);
                }
            } else {
                // Without a connected service, the session key stored on the contact entity is
                // used as it is.
                Intent intent = new Intent(this, EChatActivity.class);
                intent.putExtra("chat_session_key", userEntity.getSessionKey());
                intent.putExtra("PeerId", String.valueOf(userEntity.getPeerId()));
                intent.putExtra("flag", userEntity.getFlag());
                if (!TextUtils.isEmpty(userEntity.getRealName())) {
                    intent.putExtra("EMAIL", userEntity.getRealName());
                } else {
                    intent.putExtra("EMAIL", "");
                }
                startActivity(intent);
            }
            // Each contact tap leaves the search screen after starting the chat.
            finish();
        });

        // Pulling is disabled, so the refresh listener and labels set below never come into play.
        pullToRefresh.setMode(PullToRefreshBase.Mode.DISABLED);
        initPullToRefresh();
        searchMessageAdapter = new SearchMessageAdapter(this);
        // The header is added before the adapter is set, because on older Android versions
        // ListView rejects headers added after setAdapter.
        pullToRefresh.getRefreshableView().addHeaderView(topLayout);
        pullToRefresh.setAdapter(searchMessageAdapter);
        pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });
        searchGroupLv.setOnItemClickListener((parent, view, position, id) -> {
            GroupChat groupChat = groupChats.get(position);
            Intent intent = new Intent(this, EChatActivity.class);
            // Group session keys use the form "2_<gcid>_10000", and the flag passed matches the
            // key's last part.
            intent.putExtra("chat_session_key", "2_" + groupChat.getGcid() + "_10000");
            intent.putExtra("PeerId",  String.valueOf(groupChat.getGcid()));
            intent.putExtra("flag", 10000);
            intent.putExtra("isInGroup", groupChat.getIngroup());
            startActivity(intent);
            finish();
        });
    }

    /**
     * 搜索群组
     */
    private ArrayList<GroupChat> searchGroup(String key) {
        // Iterates the shared application map directly, so results follow HashMap order and are
        // not sorted.
        HashMap<String, GroupChat> tempData = LocalApplication.groupMap;
        ArrayList<GroupChat> newSearchGroupList = new ArrayList<>();
        // The key is converted the same way as for contacts, and group names are converted too, so
        // matching is on lowercase pinyin. For example, key "AB" matches a name whose pinyin is
        // "xaby".
        key = Pinyin.toPinyin(key, "").toLowerCase();
        for (Map.Entry<String, GroupChat> entry : tempData.entrySet()) {
            String name = entry.getValue().getName() == null ? null : Pinyin.toPinyin(entry.getValue().getName(), "").toLowerCase();
            // Groups with a null name or null ingroup are skipped, and only groups whose ingroup
            // is "1" are returned. Every returned group therefore has a non-null name, which
            // SearchGroupAdapter relies on.
            if (entry.getValue().getName() != null && entry.getValue().getIngroup() != null && !TextUtils.isEmpty(name) && name.contains(key)) {
                if(entry.getValue().getIngroup().equals("1")){
                    newSearchGroupList.add(entry.getValue());
                }
            }
        }
        return newSearchGroupList;
    }

    private void initPullToRefresh() {
        //刷新样式
        ILoadingLayout startLabels = pullToRefresh.getLoadingLayoutProxy(true, true);
        startLabels.setPullLabel("下拉刷新信息...");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在载入中...");// 刷新时
        startLabels.setReleaseLabel("放开刷新信息...");// 下来达到一定距离时，显示的提示
        ILoadingLayout endLabels = pullToRefresh.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉加载信息...");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("正在载入中...");// 刷新时
        endLabels.setReleaseLabel("放开刷新信息...");// 上拉达到一定距离时，显示的提示
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each touch-down, closes the keyboard if the focused view is an EditText and the touch
        // lands outside it. The event is always passed on to super afterwards, so normal touch
        // handling still happens.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Static so that it can be called with any view. It uses that view's window token and flag 0.
     */
    public static void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Does nothing for a null token. HIDE_NOT_ALWAYS leaves the keyboard open if the user forced
     * it open explicitly.
     */
    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Compares the touch point with the EditText's bounds in window coordinates. For an edit box
     * at (40,100) sized 600x80, a touch at (50,150) is inside and returns false, while (50,300)
     * returns true. Points exactly on an edge count as outside, and focus on a non-EditText view
     * returns false.
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0];
            int top = l[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the connect call in onCreate and releases the service binding.
        imServiceConnector.disconnect(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the contact results and highlights the part of the main name, real name or email that
     * contains the raw search key.
     */
    public class SearchAdapter extends BaseAdapter {
        private List<UserEntity> mDataList;
        private Context context;

        private SearchAdapter(List<UserEntity> dataList, Context context) {
            this.mDataList = dataList;
            this.context = context;
        }

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled rows through the tag holder. The name shown is the main name, then the
         * real name, then "unknown". Highlighting uses a case-sensitive contains on the raw key,
         * so contacts found only through their pinyin are shown without highlight.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                convertView = View.inflate(context, R.layout.search_chat, null);
                ItemHolder holder = new ItemHolder();
                holder.name = convertView.findViewById(R.id.name_tv);
                holder.layout = convertView.findViewById(R.id.layout);
                holder.charAvatarView = convertView.findViewById(R.id.headpic);
                holder.email = convertView.findViewById(R.id.email_tv);
                convertView.setTag(holder);
            }
            ItemHolder holder = (ItemHolder) convertView.getTag();
            UserEntity entity = mDataList.get(position);
            if (!TextUtils.isEmpty(entity.getMainName())) {
                if (entity.getMainName().contains(searchKey)) {
                    setColor(holder.name, entity.getMainName());
                } else {
                    holder.name.setText(entity.getMainName());
                }
            } else if (!TextUtils.isEmpty(entity.getRealName())) {
                if (entity.getRealName().contains(searchKey)) {
                    setColor(holder.name, entity.getRealName());
                } else {
                    holder.name.setText(entity.getRealName());
                }
            } else {
                holder.name.setText("unknown");
            }

            if (!TextUtils.isEmpty(entity.getEmail())) {
                if (entity.getEmail().contains(searchKey)) {
                    setColor(holder.email, entity.getEmail());
                } else {
                    holder.email.setText(entity.getEmail());
                }
            } else {
                holder.email.setText("");
            }
            String url = entity.getAvatar();
            if (!TextUtils.isEmpty(url)) {
                setImage(context, url, holder.charAvatarView);
            } else {
                // With no avatar URL, the avatar view gets the displayed name as its text.
                holder.charAvatarView.setText(holder.name.getText().toString());
            }
            return convertView;
        }

        private void setImage(Context context, String url, ImageView imageView) {
            // Loads the image as a bitmap cropped to the center and shows it as a circular
            // drawable.
            Glide.with(context).load(url).asBitmap().centerCrop().into(new BitmapImageViewTarget(imageView) {
                @Override
                protected void setResource(Bitmap resource) {
                    RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                    circularBitmapDrawable.setCircular(true);
                    imageView.setImageDrawable(circularBitmapDrawable);
                }
            });
        }

        class ItemHolder {
            TextView name;
            LinearLayout layout;
            CharAvatarView charAvatarView;
            TextView email;
        }

        /**
         * Replaces the backing list and refreshes the rows. The activity passes the same list it
         * later uses for click lookups.
         */
        public void setmDataList(List<UserEntity> mDataList) {
            this.mDataList = mDataList;
            notifyDataSetChanged();
        }
    }

    /**
     * Shows the matched history messages. It reads the activity's messageEntities field directly,
     * so refilling that list and calling notifyDataSetChanged is all a refresh needs.
     */
    private class SearchMessageAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context context;

        public SearchMessageAdapter(Context context) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return messageEntities.size();
        }

        @Override
        public Object getItem(int position) {
            return messageEntities.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call and ignores convertView, so each row starts from
            // the layout's default texts.
            ViewHolder vh = new ViewHolder();
            convertView = mInflater.inflate(R.layout.search_message_item, null);
            vh.name = convertView.findViewById(R.id.name_tv);
            vh.messagecontent = convertView.findViewById(R.id.message_tv);
            vh.charAvatarView = convertView.findViewById(R.id.headpic);
            vh.layout = convertView.findViewById(R.id.layout);
            MessageEntity entity = messageEntities.get(position);
            logger.e("getSessionType: " + entity.getSessionType());
            // 会话类型 1 为单聊
            if (1 == entity.getSessionType()) {
                if (imService != null) {
                    if (imService.getDbInterface() != null) {
                        // For single chats, the row shows the contact whose peer id is the
                        // message's toId. If the service is not connected, the name keeps the
                        // layout default.
                        UserEntity contact = imService.getDbInterface().getByUserPeerid(entity.getToId());
                        if (contact != null) {
                            if (!TextUtils.isEmpty(contact.getMainName())) {
                                if (contact.getMainName().contains(searchKey)) {
                                    setColor(vh.name, contact.getMainName());
                                } else {
                                    vh.name.setText(contact.getMainName());
                                }
                            } else if (!TextUtils.isEmpty(contact.getRealName())) {
                                if (contact.getRealName().contains(searchKey)) {
                                    setColor(vh.name, contact.getRealName());
                                } else {
                                    vh.name.setText(contact.getRealName());
                                }
                            } else {
                                vh.name.setText("unknown");
                            }
                            String url = contact.getAvatar();
                            if (!TextUtils.isEmpty(url)) {
                                Glide.with(context).load(url).asBitmap().centerCrop().into(new BitmapImageViewTarget(vh.charAvatarView) {
                                    @Override
                                    protected void setResource(Bitmap resource) {
                                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                                        circularBitmapDrawable.setCircular(true);
                                        vh.charAvatarView.setImageDrawable(circularBitmapDrawable);
                                    }
                                });
                            } else {
                                vh.charAvatarView.setText(vh.name.getText().toString());
                            }
                        } else {
                            vh.name.setText("unknown");
                            vh.charAvatarView.setText(vh.name.getText().toString());
                        }
                    } else {
                        vh.name.setText("unknown");
                    }
                }
            } else {
                // Other session types show the group's icon and name from the group map, and the
                // group name is not highlighted.
                if (LocalApplication.groupMap.containsKey(String.valueOf(entity.getToId()))) {
                    GroupChat groupChat = LocalApplication.groupMap.get(String.valueOf(entity.getToId()));
                    String url = groupChat.getIcon();
                    Glide.with(context).load(url).asBitmap().centerCrop().into(new BitmapImageViewTarget(vh.charAvatarView) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            vh.charAvatarView.setImageDrawable(circularBitmapDrawable);
                        }
                    });
                    vh.name.setText(groupChat.getName());
                } else {
                    vh.name.setText("unknown");
                    vh.charAvatarView.setText("unknown");
                }
            }
            // Non-empty content is set only when it contains the raw key, highlighted. Otherwise
            // the message text keeps the layout default.
            if(!TextUtils.isEmpty(entity.getContent())){
                if(entity.getContent().contains(searchKey)){
                    setColor(vh.messagecontent, entity.getContent());
                }
            }else{
                vh.messagecontent.setText("");
            }
            // Opens the message's own session and passes its event id and message id, so the chat
            // screen receives the matched message.
            vh.layout.setOnClickListener(view -> {
                Intent intent1 = new Intent(SearchChatActivity.this, EChatActivity.class);
                intent1.putExtra("chat_session_key", entity.getSessionKey());
                logger.e(entity.getSessionKey() + "  " + entity.getToId() + " " + "getFlag " + entity.getFlag());
                intent1.putExtra("PeerId", String.valueOf(entity.getToId()));
                intent1.putExtra("Eventid", String.valueOf(entity.getEventid()));
                if (!TextUtils.isEmpty(entity.getFromusername())) {
                    intent1.putExtra("EMAIL", entity.getFromusername());
                } else {
                    intent1.putExtra("EMAIL", "");
                }
                // 会话类型 2 为群聊
                if (2 == entity.getSessionType()) {
                    // A group with an empty ingroup value is treated as "1". A group missing from
                    // the map puts no isInGroup extra.
                    GroupChat groupChat = LocalApplication.groupMap.get(String.valueOf(entity.getToId()));
                    if (groupChat != null) {
                        if (!TextUtils.isEmpty(groupChat.getIngroup())) {
                            intent1.putExtra("isInGroup", groupChat.getIngroup());
                        } else {
                            intent1.putExtra("isInGroup", "1");
                        }
                    }
                    intent1.putExtra("flag", 10000);
                } else {
                    // For non-group sessions, the flag is parsed from the third part of the split
                    // session key, and only when there are exactly three parts. A non-numeric
                    // third part makes Integer.valueOf throw.
                    String[] strings = EntityChangeEngine.spiltSessionKey(entity.getSessionKey());
                    if (strings.length == 3) {
                        intent1.putExtra("flag", Integer.valueOf(strings[2]));
                    }
                }
                intent1.putExtra("latestMsgId", String.valueOf(entity.getMsgId()));
                startActivity(intent1);
                finish();
            });

            return convertView;
        }

        private class ViewHolder {
            TextView name;
            TextView messagecontent;
            CharAvatarView charAvatarView;
            LinearLayout layout;
        }
    }

    /**
     * Shows the matched groups from the list it was constructed with, highlighting the raw key in
     * each group name.
     */
    class SearchGroupAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<GroupChat> groupChats;

        public SearchGroupAdapter(Context context, ArrayList<GroupChat> groupChats) {
            this.context = context;
            this.groupChats = groupChats;
        }

        @Override
        public int getCount() {
            return groupChats.size();
        }

        @Override
        public Object getItem(int position) {
            return groupChats.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.qunzu_item_lv, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            }
            viewHolder = (ViewHolder) convertView.getTag();
            GroupChat chat = groupChats.get(position);
            // INVISIBLE keeps the right-side area's space in the row while hiding it.
            viewHolder.rightlayout.setVisibility(View.INVISIBLE);
            // Relies on searchGroup having returned only groups with non-null names. The highlight
            // check is case-sensitive on the raw key.
            if (chat.getName().contains(searchKey)) {
                setColor(viewHolder.name, chat.getName());
            } else {
                viewHolder.name.setText(chat.getName());
            }
            setImage(context, chat.getIcon(), viewHolder.image);
            return convertView;
        }

        private void setImage(Context context, String url, ImageView imageView) {
            Glide.with(context).load(url).asBitmap().centerCrop().into(new BitmapImageViewTarget(imageView) {
                @Override
                protected void setResource(Bitmap resource) {
                    RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                    circularBitmapDrawable.setCircular(true);
                    imageView.setImageDrawable(circularBitmapDrawable);
                }
            });
        }

        /**
         * Looks up the row's child views once per inflated row and is kept in the row's tag.
         */
        public class ViewHolder {
            public final ImageView image;
            public final TextView name;
            public final CheckBox checkBox;
            public final LinearLayout rightlayout;
            public final RelativeLayout itemlayout;
            public final ImageView rightimage;
            public final View root;

            public ViewHolder(View root) {
                this.image = (ImageView) root.findViewById(R.id.image);
                this.name = root.findViewById(R.id.name);
                this.rightlayout = root.findViewById(R.id.right_layout);
                this.rightimage = root.findViewById(R.id.arror_iv);
                this.checkBox = root.findViewById(R.id.checkbox);
                this.itemlayout = root.findViewById(R.id.item_layout);
                this.root = root;
            }
        }
    }

    /**
     * Colors the first occurrence of searchKey in the text. Callers check contains first, because
     * indexOf would return -1 and setSpan rejects a negative start. For example, "hello world"
     * with key "wor" colors characters 6 to 9.
     */
    private void setColor(TextView textView, String result) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(result);
        ForegroundColorSpan span = (new ForegroundColorSpan(ContextCompat.getColor(this, R.color.login_bt)));
        spannableStringBuilder.setSpan(span, result.indexOf(searchKey), result.indexOf(searchKey) + searchKey.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableStringBuilder);
    }

    /**
     * Sums the measured height of every row and adds a divider between each pair. For example, 3
     * rows of 120 px with 1 px dividers give 362. The cast requires the list's layout params to
     * support margins, and the margins are raw pixels.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) { //listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            // A measure spec of 0 means UNSPECIFIED with size 0, so each row reports its natural
            // height regardless of the list's width.
            listItem.measure(0, 0);  //计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight();  //统计所有子项的总高度
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        ((ViewGroup.MarginLayoutParams) params).setMargins(10, 10, 10, 10);//设置margin
        listView.setLayoutParams(params);
    }
}
