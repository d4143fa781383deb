/*
 * Searches for users and group entries by keyword and hands the tapped result back to the calling
 * screen. onCreate reads the optional "from" and "gcid" extras, binds views and wires listeners.
 * The keyboard's search action calls searchHaoYou, which sends a tagged Volley request built from
 * cached login values and parses the JSON reply into andFriendsList. Each non-empty result gets a
 * fresh inner adapter over that list, and tapping a row finishes with result code 3001 and that
 * entry. onDestroy cancels a pending search by its tag and closes the loading dialog.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupsAndFriends;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ecerim.ui.CharAvatarView;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.ToolUtil;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilString;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索论坛好友/群组页面
 */
public class SearchBbsHaoYouActivity extends ParentActivity {

    /**
     * Clear button for the search box, visible only while the box holds text.
     */
    private ImageView deleteIv;
    /**
     * Trimmed keyword from the last search action, never empty when a request is sent.
     */
    private String key;
    /**
     * Replaced with a new instance on every non-empty result instead of being notified.
     */
    private SearchFriendAndGroupUserAdapter searchFriendAndGroupUserAdapter;
    /**
     * Shared queue from the HelperVolley singleton, so requests must carry a tag to be cancelled
     * on their own.
     */
    private RequestQueue requestQueue;
    private LinearLayout backLayout;
    private RelativeLayout addLayout;
    private TextView titleTv;
    private TextView rightTv;
    private EditText searchEt;
    private ListView searchLv;
    private TextView noResultTv;
    /**
     * Loading dialog shown during a search; onDestroy sets it to null after dismissing it.
     */
    private Dialog dialog;
    /**
     * Null until the first non-empty result, then cleared and refilled; the row click handler
     * indexes into it, which matches the rows because the adapter wraps this same list.
     */
    private List<GroupsAndFriends>  andFriendsList;

    /**
     * Defaults to "" so the title check falls to the second title when the extra is absent.
     */
    private String from="";
    /**
     * When non-empty, sent as "filtergcid" with every search.
     */
    private String gcid="";
    /**
     * Shown in place of backLayout on this screen.
     */
    private LinearLayout backLayout2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saerch_bbs_haoyou);
        // Must run before initViews, because the title choice reads from.
        getIntents();
        findViews();
        initViews();
    }

    /**
     * Copies each extra only when present, so missing keys keep their empty defaults.
     */
    private void getIntents() {
        Intent  intent=getIntent();
        if (intent.hasExtra("from")){
            from=intent.getStringExtra("from");
        }
        if (intent.hasExtra("gcid")){
            gcid=intent.getStringExtra("gcid");
        }
    }

    private void findViews() {
        backLayout = findViewById(R.id.back_layout);
        backLayout2 = findViewById(R.id.back_layout2);
        addLayout = findViewById(R.id.right_top_text_layout);

        titleTv = findViewById(R.id.title2);
        rightTv = findViewById(R.id.right_tv);

        searchEt = findViewById(R.id.search_et);
        deleteIv = findViewById(R.id.delete);
        noResultTv = findViewById(R.id.no_result_tv);
        searchLv = findViewById(R.id.search_lv);

    }

    private void initViews() {
        // Created once here with an empty message and reused by every search.
        dialog = Util.creatloaddialog(this, "");
        requestQueue = HelperVolley.getInstance().getRequestQueue();

        backLayout.setVisibility(View.GONE);
        backLayout2.setVisibility(View.VISIBLE);
        // The top-right area acts as cancel, closing without setting a result.
        addLayout.setOnClickListener(view -> { finish(); });

        // Only "QunZuDetailActivity" selects the first title; any other or missing value selects
        // the second.
        if (!TextUtils.isEmpty(from)&&from.equals("QunZuDetailActivity")){
            titleTv.setText("邀请新成员");
        }else{
            titleTv.setText("创建群聊");
        }
        rightTv.setText("取消");
        rightTv.setTextColor(getResources().getColor(R.color.login_bt));
        addLayout.setVisibility(View.VISIBLE);

        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Toggles the clear button on every edit, including the programmatic clear below.
                if (searchEt.getText() != null && !"".equals(searchEt.getText().toString())) {
                    deleteIv.setVisibility(View.VISIBLE);
                } else {
                    deleteIv.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchEt.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            // Returning true consumes the key. Any other action
            // returns false so default handling still runs.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                //点击搜索的时候隐藏软键盘
                key = searchEt.getText().toString().trim();
                // Blank or whitespace-only input shows a toast and sends no request; the keyboard
                // is still hidden.
                if (TextUtils.isEmpty(key)) {
                    Toast.makeText(SearchBbsHaoYouActivity.this, "请输入搜索内容", Toast.LENGTH_SHORT).show();
                } else {
                    searchHaoYou(key);
                }
                ToolUtil.hideKeyboard(searchEt);
                return true;
            }
            return false;
        });

        deleteIv.setOnClickListener(view -> {
            // Emptying the text fires onTextChanged, which hides this button again.
            searchEt.setText("");
        });

        // The entry goes in the result intent; putExtra takes it only as Serializable or
        // Parcelable, so GroupsAndFriends must stay one of those.
        searchLv.setOnItemClickListener((parent, view, position, id) -> {
            GroupsAndFriends  groupsAndFriends=andFriendsList.get(position);
            Intent intent=new Intent();
            intent.putExtra("groupsAndFriends",groupsAndFriends);
            setResult(3001,intent);
            finish();
        });

    }

    private void searchHaoYou(String key) {
        // The dialog is shown only while the activity is not finishing, so no window is attached
        // to a closing screen.
        if (!this.isFinishing()){
            dialog.show();
        }
        // Adds the cached auth value, the cached USER's ec_uid and the URI-encoded keyword; e.g.
        // "a b" is sent as "a%20b".
        String  url=UtilString.SEARCH_FRIENDS_AND_GROUPCHATS+"&ec_auth3="+ LocalApplication.cache.getAsString("EC_AUTH3")+"&ec_uid="+((User)LocalApplication.cache.getAsObject("USER")).getEc_uid()+"&keyword="+Uri.encode(key);
        if (!TextUtils.isEmpty(gcid)){
            url=url+"&filtergcid="+gcid;
        }
        // Dismisses the dialog first, so it closes whether or not parsing succeeds.
        StringRequest request=new MyStringObjectRequest(url, response -> {
           if (!this.isFinishing()){
               dialog.dismiss();
           }
            try {
                JSONObject jsonResult=new JSONObject(response);
                // A missing "result", or result 1 without "data", leaves the list and panels as
                // they were; any result other than 1 shows the no-result text.
                if (jsonResult.has("result")){
                    int result=jsonResult.getInt("result");
                    if (1==result){
                        if (jsonResult.has("data")){
                            JSONArray jsonArray=jsonResult.getJSONArray("data");
                            // An empty array shows the no-result text but keeps the previous
                            // entries in memory.
                            if (jsonArray !=null&&jsonArray.length()!=0){
                                // Created on the first hit and cleared on later ones, so old rows
                                // never mix with new ones.
                                if (andFriendsList==null) andFriendsList=new ArrayList<>();
                                else  andFriendsList.clear();
                                for (int i=0;i<jsonArray.length();i++){
                                    JSONObject  jsonObject=jsonArray.getJSONObject(i);
                                    GroupsAndFriends groupsAndFriends=new GroupsAndFriends();
                                    if (jsonObject.has("uid")){
                                        groupsAndFriends.setFuid(jsonObject.get("uid").toString());
                                    }
                                    if (jsonObject.has("username")){
                                        groupsAndFriends.setName(jsonObject.get("username").toString());
                                    }
                                    if (jsonObject.has("icon")){
                                        groupsAndFriends.setIcon(jsonObject.get("icon").toString());
                                    }
                                    if (jsonObject.has("groupchat_name")){
                                        groupsAndFriends.setGroupname(jsonObject.get("groupchat_name").toString());
                                    }
                                    // Rows without "groupchat" get type "2"; every row built here
                                    // has a non-null type, which getView relies on.
                                    if (jsonObject.has("groupchat")){
                                        groupsAndFriends.setType(jsonObject.get("groupchat").toString());
                                    }else{
                                        groupsAndFriends.setType("2");
                                    }
                                    andFriendsList.add(groupsAndFriends);
                                }
                                // The adapter is rebuilt and reattached; the list and the
                                // no-result text switch visibility together.
                                searchFriendAndGroupUserAdapter=new SearchFriendAndGroupUserAdapter(SearchBbsHaoYouActivity.this,andFriendsList);
                                searchLv.setAdapter(searchFriendAndGroupUserAdapter);
                                noResultTv.setVisibility(View.GONE);
                                searchLv.setVisibility(View.VISIBLE);
                            }else{
                                noResultTv.setVisibility(View.VISIBLE);
                                searchLv.setVisibility(View.GONE);
                            }
                        }
                    }else{
                        noResultTv.setVisibility(View.VISIBLE);
                        searchLv.setVisibility(View.GONE);
                    }
                }
            } catch (JSONException e) {
                // A parse error ends handling; the dialog is already closed and the views keep
                // their previous state.
                e.getMessage();
            }
        }, error -> {
            // A network error closes the dialog and shows the no-result text, leaving
            // andFriendsList untouched.
            if (!this.isFinishing()){
                dialog.dismiss();
            }
            noResultTv.setVisibility(View.VISIBLE);
            searchLv.setVisibility(View.GONE);
        });
        // This tag is what onDestroy uses to cancel the request.
        request.setTag("searchHaoYouandchat");
        requestQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling first keeps a late reply from touching views of a destroyed activity.
        requestQueue.cancelAll("searchHaoYouandchat");
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Binds GroupsAndFriends entries to rows; it holds the caller's list reference rather than a
     * copy.
     */
    class SearchFriendAndGroupUserAdapter extends BaseAdapter {
        private Context context;
        private List<GroupsAndFriends> groupsAndFriends;

        public SearchFriendAndGroupUserAdapter(Context context, List<GroupsAndFriends> groupsAndFriends) {
            this.context = context;
            this.groupsAndFriends = groupsAndFriends;
        }

        @Override
        public int getCount() {
            return groupsAndFriends.size();
        }

        @Override
        public Object getItem(int position) {
            return groupsAndFriends.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Holder pattern: a new row is inflated and its views looked up once, then recycled
            // rows reuse the holder stored in the tag.
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.friend_and_groupuser_lv, null);
                viewHolder = new ViewHolder();
                viewHolder.name = convertView.findViewById(R.id.name);
                viewHolder.html = convertView.findViewById(R.id.html);
                viewHolder.icon = convertView.findViewById(R.id.group_image);
                viewHolder.checkBox = convertView.findViewById(R.id.checkbox);
                viewHolder.relativeLayout = convertView.findViewById(R.id.relativeLayout);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            GroupsAndFriends group = groupsAndFriends.get(position);
            // Selection is not offered here, so the checkbox is hidden on every row.
            viewHolder.checkBox.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(group.getName()))
                viewHolder.name.setText(group.getName());
            else
                viewHolder.name.setText("");

            // Type "1" shows "来自于" plus the group name in login_bt colour; any other type clears
            // the line and resets the colour, which matters for recycled rows.
            if (group.getType().equals("1")){
                if (!TextUtils.isEmpty(group.getGroupname()))
                    viewHolder.html.setText("来自于"+group.getGroupname());
                else
                    viewHolder.html.setText("");
                viewHolder.html.setTextColor(context.getResources().getColor(R.color.login_bt));
            }else{
                viewHolder.html.setText("");
                viewHolder.html.setTextColor(context.getResources().getColor(R.color.black1));
            }

            // Every row reloads its icon, so a recycled row does not keep the previous row's
            // image.
            setImage(context, group.getIcon(), viewHolder.icon);
            return convertView;
        }


        /**
         * Loads the URL as a centre-cropped bitmap and wraps it in a circular drawable before
         * setting it on the view.
         */
        private void setImage(Context act, String imgUrl, final ImageView headImg) {
            Glide.with(act).load(imgUrl).asBitmap().centerCrop().into(new BitmapImageViewTarget(headImg) {
                @Override
                protected void setResource(Bitmap resource) {
                    RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(act.getResources(), resource);
                    circularBitmapDrawable.setCircular(true);
                    headImg.setImageDrawable(circularBitmapDrawable);
                }
            });
        }


        /**
         * Caches the row's view lookups; icon is a CharAvatarView, passed to setImage as an
         * ImageView.
         */
        class ViewHolder {
            TextView name;
            TextView html;
            CharAvatarView icon;
            CheckBox checkBox;
            RelativeLayout relativeLayout;
        }
    }

}
