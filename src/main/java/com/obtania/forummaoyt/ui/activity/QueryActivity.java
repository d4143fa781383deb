/*
 * Runs one search screen in three modes chosen by the "flag" intent extra: FRIEND queries the
 * SearchFriends endpoint, MEMBER queries SearchMembers and first shows a recommended-users list,
 * and QUNZU searches groups and lets the user join one. A search from the keyboard or the button
 * resets friendBeanArrayList, puts QueryMemberAdapter on the list view and queues a Volley
 * request. That request's response handler fills the list and reattaches the adapter. In MEMBER
 * mode the list view instead starts on ListMyAdapter3 over listtoadd, which the recommendation
 * request fills, and each rendered row queues a relation lookup that can mark that row. Every
 * request URL carries the cached EC_AUTH3 value and the cached USER's ec_uid, and onPause cancels
 * requests tagged QUERYACTIVITYSTRINGREQUEST.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.bumptech.glide.Glide;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.FriendBean;
import com.obtania.forummaoyt.bean.GroupsAndFriends;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerLodingDialog;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.ui.IViews;
import com.obtania.forummaoyt.ui.adapter.QueryMemberAdapter;
import com.obtania.forummaoyt.ui.widget.SimpleDialog;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilLog;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索页
 */

public class QueryActivity extends ParentActivity implements IViews
{
    private EditText editText;
    private TextView title;
    private TextView grouptitle;
    private Button button;
    private ImageView back;
    private ListView listView;
    private QueryMemberAdapter queryMemberAdapter;
    private ArrayList<FriendBean>friendBeanArrayList;
    private ManagerToast managerToast;
    private ManagerLodingDialog managerLodingDialog;
    /**
     * Shared by the search and join handlers; each response overwrites its result, while an older
     * msg stays in place when the new response has no msg key.
     */
    private ResponseMeg responseMeg;
    /**
     * The loading dialog currently in use; each search or join replaces it with a new instance,
     * and response handlers dismiss whichever instance is stored here when they run.
     */
    private Dialog dialog;
    /**
     * Last request queued for a search or join; onPause cancels tagged requests only when this is
     * non-null, so nothing is cancelled there before the first search or join.
     */
    private MyStringObjectRequest stringRequest;
    /**
     * Mode from the intent: "FRIEND", "MEMBER" or "QUNZU". It stays empty when the extra is
     * missing or empty, and then no title is set, searches queue nothing and item clicks do
     * nothing.
     */
    private String flag="";
    /**
     * Scratch values reused across parsed rows to write name-to-icon entries into
     * LocalApplication.cache; because they are fields, a row lacking the name key stores its icon
     * under the name last seen.
     */
    private String urlstr;
    private String namestr;

    /**
     * Container hidden as soon as any non-empty search starts.
     */
    LinearLayout linearLayout;
    /**
     * Hint text made visible only in MEMBER mode and hidden as soon as a search is triggered, even
     * an empty one.
     */
    TextView t;

    /**
     * Recommendation rows behind ListMyAdapter2; each successful recommendation response replaces
     * this with a new list.
     */
    ArrayList<GroupsAndFriends> list;
    /**
     * Rows behind ListMyAdapter3. After a recommendation response it is the same object as list,
     * and MEMBER clicks index into it until a search has run.
     */
    ArrayList<GroupsAndFriends>listtoadd;

    Boolean isnewusers=false;

    ListView listViewtuijan;

    /**
     * Set to true by the first non-empty search and never set back in this class, so from then on
     * MEMBER clicks read friendBeanArrayList instead of listtoadd.
     */
    Boolean isQuerresuls=false;


    /**
     * initView must run before initData, because initData sets an adapter on the listView that
     * initView looks up. The loading dialog can only be built after initView, because initView
     * obtains managerLodingDialog at its end.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query);

        Intent intent = getIntent();

        // An absent or empty extra leaves flag as "", so the flag.equals(...) calls in the search
        // handlers never run on null.
        if(intent.getStringExtra("flag")!=null&&!"".equals(intent.getStringExtra("flag"))){
            flag=intent.getStringExtra("flag");

        }


        initView();
        initDataObject();
        initData();

        // Mode-specific title and controls: FRIEND and MEMBER hide the group title, and QUNZU
        // shows it.
        if("FRIEND".equals(flag)){
            title.setText("搜索好友");
            grouptitle.setVisibility(View.GONE);

        }else if("MEMBER".equals(flag)){
            title.setText("添加好友");
            t.setVisibility(View.VISIBLE);
            editText.setHint("请输入对方昵称");
            grouptitle.setVisibility(View.GONE);

            // Only MEMBER mode loads recommendations at start. This request has no tag, so onPause
            // does not cancel it.
            HelperVolley.getInstance().getRequestQueue().add(initStringRequesttuijian());

        }else if("QUNZU".equals(flag)){
            title.setText("加入新群组");
            grouptitle.setVisibility(View.VISIBLE);
        }

        // Created here but not shown; every search or join creates and shows its own dialog in
        // place of this one.
        dialog=managerLodingDialog.createLoadingDialog(this);
        dialog.setCanceledOnTouchOutside(true);

    }

    /**
     * Builds the search adapter over an empty list and wires the item-click, keyboard-search and
     * button listeners. The listeners read flag and the list fields only when they fire, so they
     * see later reassignments of those fields.
     */
    @Override public void initView() {

        friendBeanArrayList=new ArrayList<>();
        queryMemberAdapter=new QueryMemberAdapter(this,friendBeanArrayList);
        linearLayout = (LinearLayout)findViewById(R.id.lin);
        t = (TextView) findViewById(R.id.textkn);

        listViewtuijan= (ListView) findViewById(R.id.list);

        listView=(ListView) findViewById(R.id.listview);
        // Position i indexes whichever list the current adapter shows: friendBeanArrayList after a
        // search, or listtoadd for MEMBER recommendations before one.
        listView.setOnItemClickListener((parent, v, i, id) -> {

            if("FRIEND".equals(flag)){
                // In FRIEND mode rows exist only after a search, because before that the view
                // shows ListMyAdapter3 over an empty listtoadd.
                FriendBean friendBean=friendBeanArrayList.get(i);
                Intent intent=new Intent(this,MemberDescActivity.class);
                intent.putExtra("uid",String.valueOf(friendBean.getFuid()));
                intent.putExtra("flag","FRIEND");
                startActivity(intent);
            }else if("MEMBER".equals(flag)){

                //判断是不是搜索结果

                if (isQuerresuls){
                    // Search hits open the profile in MEMBER mode with the row's username and uid.
                    Intent intent=new Intent(this,MemberDescActivity.class);
                    intent.putExtra("userorrealname",friendBeanArrayList.get(i).getUsername());
                    intent.putExtra("flag","MEMBER");
                    intent.putExtra("uid",friendBeanArrayList.get(i).getFuid());
                    startActivity(intent);
                }else {

                    // Membernum "1" is set only when the relation lookup reports relation "3", so
                    // those rows open the profile as a friend. Other rows open it as a
                    // recommendation and pass their position under request code 666.
                    if("1".equals(listtoadd.get(i).getMembernum())){
                        Intent intent=new Intent(this,MemberDescActivity.class);
                        intent.putExtra("userorrealname",listtoadd.get(i).getName());
                        intent.putExtra("flag","FRIEND");
                        startActivity(intent);
                    }else {
                        Intent intent=new Intent(this,MemberDescActivity.class);
                        intent.putExtra("userorrealname",listtoadd.get(i).getName());
                        intent.putExtra("flag","MEMBER");
                        intent.putExtra("tuijian",true);
                        intent.putExtra("position",i);
                        startActivityForResult(intent,666);

                    }

                }


            }else if("QUNZU".equals(flag)){
                // Join confirmation; only the confirm callback does anything, and the other three
                // callbacks are empty.
                SimpleDialog simpleDialog=new SimpleDialog(this,"提示信息","确认加入该群组吗？","确认","取消",View.GONE,View.VISIBLE,View.VISIBLE,false,false) {
                    @Override public void dialogsubmitclick() {
                        QueryActivity.this.dialog=managerLodingDialog.createLoadingDialog(QueryActivity.this);
                        QueryActivity.this.dialog.setCanceledOnTouchOutside(true);
                        QueryActivity.this.dialog.show();

                        // Group search rows keep the group name in username and the group id in
                        // fid, so these two values feed the join request.
                        String resname = friendBeanArrayList.get(i).getUsername();

                        stringRequest=initStringRequestAddGroup(friendBeanArrayList.get(i).getFid(),resname);
                        // Tagged like the searches, so onPause cancels a pending join.
                        stringRequest.setTag("QUERYACTIVITYSTRINGREQUEST");

                        HelperVolley.getInstance().getRequestQueue().add(stringRequest);

                    }

                    @Override public void dialogcancelclick() {
                    }

                    @Override public void dialogcloseimageclick() {
                    }

                    @Override public void dialogignoreclick() {
                    }
                };

            }
        });


        editText= (EditText) findViewById(R.id.edittext);
        title= (TextView) findViewById(R.id.title);
        grouptitle= (TextView) findViewById(R.id.grouptitle);
        back= (ImageView) findViewById(R.id.back);
        // Back always reports RESULT_OK to the caller before closing.
        back.setOnClickListener(view -> {setResult(RESULT_OK);finish();

        });

        editText.setOnEditorActionListener((textView, i, keyEvent) -> {

            // Only IME_ACTION_SEARCH is consumed; returning false for any other action leaves it
            // to the system.
            if(i==EditorInfo.IME_ACTION_SEARCH){
                // Hidden before the empty check, so an empty search still removes the hint.
                t.setVisibility(View.GONE);

                String edittext=editText.getText().toString();



                // Exact empty-string check: text made only of spaces is still sent as a search.
                if("".equals(edittext)){
                    Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
                }else {
                    isQuerresuls = true;
                    if(linearLayout!=null){
                        linearLayout.setVisibility(View.GONE);
                    }
                    listView.setVisibility(View.VISIBLE);
                    if("FRIEND".equals(flag)){

                        dialog=managerLodingDialog.createLoadingDialog(this);
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();

                        // The response handler appends to whatever list this field holds when the
                        // response arrives, not necessarily the list created here.
                        friendBeanArrayList=new ArrayList<>();
                        queryMemberAdapter.setArrayList(friendBeanArrayList);
                        listView.setAdapter(queryMemberAdapter);
                        stringRequest=initSearchFriendsGet(edittext);
                        stringRequest.setTag("QUERYACTIVITYSTRINGREQUEST");
                        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
                    } else if (flag.equals("MEMBER")){
                        dialog=managerLodingDialog.createLoadingDialog(this);
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();

                        friendBeanArrayList=new ArrayList<>();
                        queryMemberAdapter.setArrayList(friendBeanArrayList);
                        listView.setAdapter(queryMemberAdapter);
                        stringRequest=initSearchMembers(edittext);
                        stringRequest.setTag("QUERYACTIVITYSTRINGREQUEST");
                        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
                    }else if (flag.equals("QUNZU")){

                        dialog=managerLodingDialog.createLoadingDialog(this);
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();

                        friendBeanArrayList=new ArrayList<>();
                        queryMemberAdapter.setArrayList(friendBeanArrayList);
                        listView.setAdapter(queryMemberAdapter);
                        stringRequest=initStringRequestSearchGroup(edittext);
                        stringRequest.setTag("QUERYACTIVITYSTRINGREQUEST");
                        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
                    }
                }
                // Runs for empty input too. The button path hides the keyboard only after it has
                // sent a search.
                hideKeyboard(editText);
                return true;
            }


            return false;

        });

        button= (Button) findViewById(R.id.button);
        // Same search steps as the keyboard action: hide the hint, reject empty text, reset the
        // list, tag the request and queue it.
        button.setOnClickListener(view -> {
            t.setVisibility(View.GONE);
            String edittext=editText.getText().toString();


            if("".equals(edittext)){
                Toast.makeText(QueryActivity.this, "内容不能为空", Toast.LENGTH_SHORT).show();
            }else {
                isQuerresuls = true;

                if(linearLayout!=null){
                    linearLayout.setVisibility(View.GONE);
                }
                listView.setVisibility(View.VISIBLE);
                if("FRIEND".equals(flag)){

                    dialog=managerLodingDialog.createLoadingDialog(this);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();

                    friendBeanArrayList=new ArrayList<>();
                    queryMemberAdapter.setArrayList(friendBeanArrayList);
                    listView.setAdapter(queryMemberAdapter);
                    stringRequest=initSearchFriendsGet(edittext);
                    stringRequest.setTag("QUERYACTIVITYSTRINGREQUEST");
                    HelperVolley.getInstance().getRequestQueue().add(stringRequest);
                } else if (flag.equals("MEMBER")){
                    dialog=managerLodingDialog.createLoadingDialog(this);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();

                    friendBeanArrayList=new ArrayList<>();
                    queryMemberAdapter.setArrayList(friendBeanArrayList);
                    listView.setAdapter(queryMemberAdapter);
                    stringRequest=initSearchMembers(edittext);
                    stringRequest.setTag("QUERYACTIVITYSTRINGREQUEST");
                    HelperVolley.getInstance().getRequestQueue().add(stringRequest);
                }else if (flag.equals("QUNZU")){

                    dialog=managerLodingDialog.createLoadingDialog(this);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();

                    friendBeanArrayList=new ArrayList<>();
                    queryMemberAdapter.setArrayList(friendBeanArrayList);
                    listView.setAdapter(queryMemberAdapter);
                    stringRequest=initStringRequestSearchGroup(edittext);
                    stringRequest.setTag("QUERYACTIVITYSTRINGREQUEST");
                    HelperVolley.getInstance().getRequestQueue().add(stringRequest);
                }
                hideKeyboard(editText);
            }
        });


        // Both managers are singletons obtained here. managerLodingDialog must be set before
        // onCreate builds its first dialog and before any listener fires.
        managerToast= ManagerToast.getInstance();
        managerToast.initToastManager(this);

        managerLodingDialog=ManagerLodingDialog.getInstance();



    }




    /**
     * Uses the view's window token, so the view must be attached to a window; a null
     * InputMethodManager is skipped.
     */
    public void hideKeyboard(View v){
        InputMethodManager imm=(InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm!=null){
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Only defers to the superclass; the result of the launch with request code 666 is not read
     * here.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks for the relation between the logged-in user and user id. When result is "1" and
     * relation is "3", the row at position in listtoadd gets membernum "1" and myAdapter3 redraws
     * so that row's badge shows. Any other answer leaves the row unchanged, and JSON errors are
     * only printed.
     */
    public MyStringObjectRequest initStringRequestrelationsheap(String id, final int position){
        return new MyStringObjectRequest("http://board.example/index.php?r=userProfile/getrelation" + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User)LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&touid=" + id, response -> {
                    try {
                        JSONObject jsonObject =new JSONObject(response);
                        if(jsonObject.has("result")){
                            if("1".equals(jsonObject.getString("result"))){
                                if (jsonObject.has("relation")){
                                    if("3".equals(jsonObject.getString("relation"))){
                                        listtoadd.get(position).setMembernum("1");
                                        if(myAdapter3!=null)
                                            myAdapter3.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }
                }
                , error -> {UtilLog.e("网络错误");
        });

    }


    /**
     * Prefers a cached "tuijianlist"; when one exists it replaces list and refreshes myadapter
     * without a network call. Otherwise it queues the recommendation request, which fills list and
     * listtoadd and refreshes myAdapter3.
     */
    public void gettuijianfs(){

        ArrayList<GroupsAndFriends> arrayList = (ArrayList<GroupsAndFriends>) LocalApplication.cache.getAsObject("tuijianlist");
        if (arrayList!=null){
            list = arrayList;
            myadapter.notifyDataSetChanged();
        }else {

            HelperVolley.getInstance().getRequestQueue().add(initStringRequesttuijian());

        }

    }

    /**
     * Renders list with the recommendation row layout; the membernum view is visible only for rows
     * whose membernum is "1".
     */
    class ListMyAdapter2 extends BaseAdapter {
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, final ViewGroup viewGroup) {
            // Holder pattern: a row's child views are looked up once when it is inflated, then
            // reused through the view tag when the row is recycled.
            if(view==null){
                ViewMyholder2 viewMyholder=new ViewMyholder2();
                view=getLayoutInflater().inflate(R.layout.itemlisview_tuijian_layout,viewGroup,false);
                viewMyholder.name=( TextView)  view.findViewById(R.id.groupname);
                viewMyholder.icon= ( SimpleDraweeView)  view.findViewById(R.id.group_image);
                viewMyholder.num= ( TextView)  view.findViewById(R.id.membernum);
                view.setTag(viewMyholder);
            }

            ViewMyholder2 holder= (ViewMyholder2) view.getTag();

            holder.name.setText(list.get(i).getName());

            Glide.with(QueryActivity.this).load(list.get(i).getIcon()).fitCenter()
                    .thumbnail(0.5f).placeholder(R.drawable.imageloadicon).error(R.drawable.imageloadicon).dontAnimate().into(holder.icon);




            if("1".equals(list.get(i).getMembernum())){
                holder.num.setVisibility(View.VISIBLE);
            }else {
                holder.num.setVisibility(View.GONE);

            }

            return view;
        }
    }

    /**
     * Shared by both adapters, since both inflate itemlisview_tuijian_layout.
     */
    class ViewMyholder2{

        TextView name;
        SimpleDraweeView icon;
        TextView num;
    }

    /**
     * Loads recommended users. On result "1" with a data array it builds a new list, copying uid
     * to fuid, username to name and member_icon to icon, then points listtoadd at that list and
     * refreshes myAdapter3. Rows without uid are kept with a null fuid, so ListMyAdapter3 sends
     * them no relation lookup. Membernum is never set here, so every row starts without the badge.
     */
    public MyStringObjectRequest initStringRequesttuijian() {
        return new MyStringObjectRequest("http://board.example/index.php?r=userProfile/FriendRecommand&" + "ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User)LocalApplication.cache.getAsObject("USER")).getEc_uid(), response -> {



            try {
                JSONObject jsonObject=new JSONObject(response);
                if(jsonObject.has("result")){
                    // A local ResponseMeg, so this response leaves the field shared by the search
                    // handlers untouched.
                    ResponseMeg responseMeg=new ResponseMeg();
                    responseMeg.setResult(jsonObject.getString("result"));
                    if(jsonObject.has("msg")){
                        responseMeg.setMsg(jsonObject.getString("msg"));
                    }
                    if("1".equals(responseMeg.getResult())){
                        if(jsonObject.has("data")){



                            JSONArray jsonArray1=jsonObject.getJSONArray("data");

                            list = new ArrayList<>();

                            for (int t=0; t<jsonArray1.length(); t++) {
                                GroupsAndFriends groupsAndFriends = new GroupsAndFriends();

                                JSONObject jsonObject1 =jsonArray1.getJSONObject(t);

                                if(jsonObject1.has("uid")){
                                    // 跳过自己
                                    if(jsonObject1.getString("uid").equals(((User)LocalApplication.cache.getAsObject("USER")).getEc_uid())){
                                        continue;
                                    }else {
                                        groupsAndFriends.setFuid(jsonObject1.getString("uid"));
                                    }

                                }

                                if(jsonObject1.has("username")){
                                    groupsAndFriends.setName(jsonObject1.getString("username"));
                                }

                                if(jsonObject1.has("member_icon")){
                                    groupsAndFriends.setIcon(jsonObject1.getString("member_icon"));
                                }

                                list.add(groupsAndFriends);

                            }
                            // listtoadd and list become the same object, so membernum changes made
                            // through listtoadd are visible through both.
                            listtoadd = list;

                            myAdapter3.notifyDataSetChanged();



                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }, error -> {Toast.makeText(QueryActivity.this, "亲，网络不给力哦", Toast.LENGTH_SHORT).show();
        });

    }

    @Override protected void onDestroy() {
        super.onDestroy();;
    }

    @Override public void initDataObject() {
        responseMeg=new ResponseMeg();
    }

    /**
     * Starts every mode with ListMyAdapter3 over an empty listtoadd on the main list view; a
     * search later swaps in QueryMemberAdapter.
     */
    @Override public void initData() {
        listtoadd = new ArrayList<>();
        myAdapter3 = new ListMyAdapter3();
        listView.setAdapter(myAdapter3);
        listView.setVisibility(View.VISIBLE);
    }


    /**
     * Searches friends for s. On result "1", each friendlst entry becomes a FRIEND-flagged
     * FriendBean with fuid, fusername as realname, sightml, member_icon and gname, and the list is
     * reattached to the view. A count of 0 shows a no-results toast but parsing still goes on, and
     * a result other than "1" shows the server msg or "error".
     */
    public MyStringObjectRequest initSearchFriendsGet(String s) {

         Log.e("jj","http://board.example/index.php?r=userProfile/SearchFriends&"+ "searchkey=" + URLEncoder.encode(s) +"&ec_uid="+((User)LocalApplication.cache.getAsObject("USER")).getEc_uid());

         // The one-argument URLEncoder.encode uses the platform default charset, whereas the group
         // search names UTF-8 explicitly.
         return new MyStringObjectRequest("http://board.example/index.php?r=userProfile/SearchFriends&" + "searchkey=" + URLEncoder.encode(s) + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3")+"&ec_uid="+((User)LocalApplication.cache.getAsObject("USER")).getEc_uid(), response -> {

            // A response that arrives after the activity is destroyed or finishing is dropped
            // before it touches any view, and the loading dialog is left as it is.
            if(QueryActivity.this.isDestroyed()){
            }else if(QueryActivity.this.isFinishing()){

            }else {
                try {

                    // Dismissed before parsing, so a malformed body still closes the dialog.
                    dialog.dismiss();

                    JSONObject jsonObject=new JSONObject(response);
                    if(jsonObject.has("result")){
                        responseMeg.setResult(jsonObject.getString("result"));
                        if(jsonObject.has("msg")){
                            responseMeg.setMsg(jsonObject.getString("msg"));
                        }
                        if("1".equals(responseMeg.getResult())){
                            if(jsonObject.has("data")){
                                JSONObject jsonObject1=jsonObject.getJSONObject("data");
                                if(jsonObject1.has("count")){
                                    if(jsonObject1.getInt("count")==0){
                                        Toast.makeText(QueryActivity.this, "暂无搜索结果", Toast.LENGTH_SHORT).show();
                                    }
                                }
                                if(jsonObject1.has("friendlst")){
                                    JSONArray jsonArray=jsonObject1.getJSONArray("friendlst");
                                    for (int i=0; i<jsonArray.length(); i++) {
                                        FriendBean friendBean=new FriendBean();
                                        friendBean.setFlag("FRIEND");
                                        JSONObject jsonObject2=jsonArray.getJSONObject(i);
                                        if(jsonObject2.has("fuid")){
                                            friendBean.setFuid(jsonObject2.getString("fuid"));
                                        }
                                        if(jsonObject2.has("fusername")){
                                            friendBean.setRealname(jsonObject2.getString("fusername"));
                                            namestr = jsonObject2.getString("fusername");
                                        }
                                        if(jsonObject2.has("sightml")){
                                            friendBean.setSignhtml(jsonObject2.getString("sightml"));
                                        }
                                        if(jsonObject2.has("member_icon")){
                                            friendBean.setMembericon(jsonObject2.getString("member_icon"));
                                            urlstr = jsonObject2.getString("member_icon");
                                            // Caches the icon URL under the friend's display name;
                                            // see namestr for rows without fusername.
                                            LocalApplication.cache.put(namestr,urlstr);
                                        }
                                        if (jsonObject2.has("gname")){
                                            friendBean.setGname(jsonObject2.getString("gname"));
                                        }
                                        friendBeanArrayList.add(friendBean);
                                    }
                                    queryMemberAdapter.setArrayList(friendBeanArrayList);
                                    listView.setAdapter(queryMemberAdapter);
                                }
                            }
                        }else {
                            JSONObject jsoner = new JSONObject(response);
                            Toast.makeText(QueryActivity.this, jsoner.optString("msg","error"), Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (Exception el) {
                    el.printStackTrace();
                }

            }

        }, error -> {UtilLog.e("网络错误");
            dialog.dismiss();
            Toast.makeText(QueryActivity.this, "亲，网络不给力哦", Toast.LENGTH_SHORT).show();
        });


    }

    /**
     * Same flow as the friend search, but against SearchMembers and reading data.list. Each entry
     * becomes a MEMBER-flagged FriendBean with username, sightml, member_icon and uid as fuid.
     * Unlike the friend search, it does not check whether the activity is finishing, shows nothing
     * when result is not "1", and catches only JSONException.
     */
    public MyStringObjectRequest initSearchMembers(String s){
        return new MyStringObjectRequest("http://board.example/index.php?r=userProfile/SearchMembers&" + "searchkey=" + URLEncoder.encode(s)+ "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User)LocalApplication.cache.getAsObject("USER")).getEc_uid(), response -> {

            try {

                dialog.dismiss();

                JSONObject jsonObject=new JSONObject(response);
                if(jsonObject.has("result")){
                    responseMeg.setResult(jsonObject.getString("result"));
                    if(jsonObject.has("msg")){
                        responseMeg.setMsg(jsonObject.getString("msg"));
                    }
                    if("1".equals(responseMeg.getResult())){
                        if(jsonObject.has("data")){
                            JSONObject jsonObject1=jsonObject.getJSONObject("data");
                            if(jsonObject1.has("count")){
                                if(jsonObject1.getInt("count")==0){
                                    Toast.makeText(QueryActivity.this, "暂无搜索结果", Toast.LENGTH_SHORT).show();
                                }
                            }
                            if(jsonObject1.has("list")){
                                JSONArray jsonArray=jsonObject1.getJSONArray("list");

                                for (int i=0; i<jsonArray.length(); i++) {
                                    JSONObject jsonObject2=jsonArray.getJSONObject(i);
                                    FriendBean friendBean=new FriendBean();
                                    friendBean.setFlag("MEMBER");

                                    if(jsonObject2.has("username")){
                                        friendBean.setUsername(jsonObject2.getString("username"));
                                        namestr = jsonObject2.getString("username");
                                    }
                                    if(jsonObject2.has("sightml")){
                                        friendBean.setSignhtml(jsonObject2.getString("sightml"));
                                    }
                                    if(jsonObject2.has("member_icon")){
                                        friendBean.setMembericon(jsonObject2.getString("member_icon"));
                                        urlstr = jsonObject2.getString("member_icon");
                                        LocalApplication.cache.put(namestr,urlstr);
                                    }
                                    if(jsonObject2.has("uid")){
                                        friendBean.setFuid(jsonObject2.getString("uid"));
                                    }


                                    friendBeanArrayList.add(friendBean);
                                }
                                queryMemberAdapter.setArrayList(friendBeanArrayList);
                                listView.setAdapter(queryMemberAdapter);
                            }
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }



        }, error -> {UtilLog.e("网络错误");
            dialog.dismiss();
            Toast.makeText(QueryActivity.this, "亲，网络不给力哦", Toast.LENGTH_SHORT).show();
        });
    }


    /**
     * Searches groups by name. Rows whose name is in the cached added_team_names list are left
     * out, so groups joined through initStringRequestAddGroup do not show again. Each kept row
     * becomes a QUNZU FriendBean with fid, name in username, icon, description in signhtml and
     * membernum.
     */
    public MyStringObjectRequest initStringRequestSearchGroup(String name){

        try {
            // If encoding throws, the name goes into the URL unencoded.
            name= URLEncoder.encode(name,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return new MyStringObjectRequest("http://board.example/index.php?r=userProfile/SearchQun"+ "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" +  ((User)LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&searchkey=" +name, response -> {
            try {

                dialog.dismiss();

                JSONObject jsonObject=new JSONObject(response);
                if(jsonObject.has("result")){
                    responseMeg.setResult(jsonObject.getString("result"));
                    if(jsonObject.has("msg")){
                        responseMeg.setMsg(jsonObject.getString("msg"));
                    }
                    if("1".equals(responseMeg.getResult())){
                        if(jsonObject.has("data")){
                            JSONObject jsonObject1=jsonObject.getJSONObject("data");
                            if(jsonObject1.has("count")){
                                if(jsonObject1.getInt("count")==0){
                                    Toast.makeText(QueryActivity.this, "暂无搜索结果", Toast.LENGTH_SHORT).show();
                                }
                            }
                            // getString on an array returns its JSON text, so "[]" marks an empty
                            // qunlist and skips both parsing and reattaching the adapter. A
                            // qunlist that is not an array fails in getJSONArray and is caught
                            // below.
                            if(jsonObject1.has("qunlist")&&jsonObject1.getString("qunlist") != null
                                    && !"".equals(jsonObject1.getString("qunlist")) && !"[]".equals(jsonObject1.getString("qunlist"))){
                                JSONArray jsonArray=jsonObject1.getJSONArray("qunlist");


                                String searchgrouname = null;



                                // Read once per response; when it is null, no group has been
                                // recorded as joined and every row is kept.
                                ArrayList<String> arrayList = (ArrayList<String>) LocalApplication.cache.getAsObject("added_team_names");
                                for (int i=0; i<jsonArray.length(); i++) {
                                    JSONObject jsonObject2=jsonArray.getJSONObject(i);
                                    FriendBean friendBean=new FriendBean();
                                    friendBean.setFlag("QUNZU");


                                    if(jsonObject2.has("fid")){
                                        friendBean.setFid(jsonObject2.getString("fid"));
                                        namestr = jsonObject2.getString("fid");
                                    }
                                    if(jsonObject2.has("name")){
                                        friendBean.setUsername(jsonObject2.getString("name"));
                                        searchgrouname = jsonObject2.getString("name");
                                    }
                                    if(jsonObject2.has("icon")){
                                        friendBean.setMembericon(jsonObject2.getString("icon"));
                                        urlstr = jsonObject2.getString("icon");
                                        // The icon URL is cached under both the group id and the
                                        // group name; searchgrouname keeps its value across rows,
                                        // just as namestr does.
                                        LocalApplication.cache.put(namestr,urlstr);
                                        LocalApplication.cache.put(searchgrouname,urlstr);
                                    }
                                    if(jsonObject2.has("description")){
                                        friendBean.setSignhtml(jsonObject2.getString("description"));
                                    }
                                    if(jsonObject2.has("membernum")){
                                        friendBean.setMembernum(jsonObject2.getString("membernum"));
                                    }

                                    if (arrayList!=null){
                                        // Example: with added_team_names ["A"], rows named "A" and
                                        // "B" leave one visible row, "B".
                                        if(!arrayList.contains(friendBean.getUsername())){
                                            friendBeanArrayList.add(friendBean);
                                        }
                                    }else {
                                        friendBeanArrayList.add(friendBean);
                                    }


                                }

                                queryMemberAdapter.setArrayList(friendBeanArrayList);
                                listView.setAdapter(queryMemberAdapter);
                            }
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }, error -> {
            dialog.dismiss();
            Toast.makeText(QueryActivity.this, "亲，网络不给力哦", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Joins group fid and shows the server msg. It sets RESULT_OK for the caller whatever the
     * outcome, and records grouname in the cached added_team_names only when result reads as the
     * integer 1; the group search then uses that list to hide the group.
     */
    public MyStringObjectRequest initStringRequestAddGroup(String fid, String grouname) {
        return new MyStringObjectRequest("http://board.example/index.php?r=userInfo/AddGroup&fid=" + fid +"&ec_uid=" + ((User)LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3"), response -> {
            try {

                dialog.dismiss();
                JSONObject jsonObject =new JSONObject(response);
                if(jsonObject.has("result")){
                    responseMeg.setResult(jsonObject.getString("result"));
                    if(jsonObject.has("msg")){
                        responseMeg.setMsg(jsonObject.getString("msg"));
                    }
                    // May show a msg left by an earlier response when this one has no msg, because
                    // responseMeg is shared.
                    managerToast.getCustomToast(responseMeg.getMsg()).show();

                    setResult(RESULT_OK);


                    ArrayList<String> added_team_names = (ArrayList<String>) LocalApplication.cache.getAsObject("added_team_names");
                    if (added_team_names!=null){
                        added_team_names.add(grouname);
                    }else {
                        added_team_names = new ArrayList<>();
                        added_team_names.add(grouname);
                    }
                    // getInt throws for a non-numeric result; that JSONException is caught after
                    // the toast and setResult have already run.
                    if(1==(jsonObject.getInt("result"))){
                        LocalApplication.cache.put("added_team_names",added_team_names);
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> managerToast.getCustomToast("网络错误").show());
    }

    /**
     * Ends the Umeng analytics page session and cancels pending search and join requests by tag.
     * The untagged recommendation request and the relation lookups keep running.
     */
    @Override protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        if(stringRequest!=null){
            HelperVolley.getInstance().getRequestQueue().cancelAll("QUERYACTIVITYSTRINGREQUEST");
        }
    }

    /**
     * Closes the screen with RESULT_OK when Util.isLoinged returns false.
     */
    @Override protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        if(!Util.isLoinged()){
            setResult(RESULT_OK);
            finish();
        }
    }




    /**
     * Adapter that gettuijianfs refreshes after loading the cached recommendation list.
     */
    ListMyAdapter2 myadapter;
    /**
     * Adapter that initData puts on listView; the recommendation and relation handlers call
     * notifyDataSetChanged on it.
     */
    ListMyAdapter3 myAdapter3;


    /**
     * Renders listtoadd with the recommendation layout. Every getView call also queues a relation
     * lookup for the row's fuid, so each row that is shown or redrawn queries again.
     */
    class ListMyAdapter3 extends BaseAdapter {
        @Override
        public int getCount() {
            return listtoadd.size();
        }

        @Override
        public Object getItem(int i) {
            return listtoadd.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, final ViewGroup viewGroup) {
            if(view==null){
                ViewMyholder2 viewMyholder=new ViewMyholder2();
                view=getLayoutInflater().inflate(R.layout.itemlisview_tuijian_layout,viewGroup,false);
                viewMyholder.name=( TextView)  view.findViewById(R.id.groupname);
                viewMyholder.icon= ( SimpleDraweeView)  view.findViewById(R.id.group_image);
                viewMyholder.num= ( TextView)  view.findViewById(R.id.membernum);
                view.setTag(viewMyholder);
            }

            ViewMyholder2 holder= (ViewMyholder2) view.getTag();

            holder.name.setText(listtoadd.get(i).getName());

            final String thefuid = listtoadd.get(i).getFuid();

            //查询与该推荐用户的关系
            if (thefuid!=null){
                final MyStringObjectRequest httpstrr = initStringRequestrelationsheap(thefuid,i);
                // This tag differs from QUERYACTIVITYSTRINGREQUEST, so onPause does not cancel
                // these lookups.
                httpstrr.setTag("FRAGMENTFRIENDGSTRINGREQUEST");
                // A 5000 ms timeout, zero retries and a backoff multiplier of 1.0: a slow lookup
                // is given up after one attempt.
                httpstrr.setRetryPolicy(new DefaultRetryPolicy(5000,0,1.0f));
                HelperVolley.getInstance().getRequestQueue().add(httpstrr);

            }



            Glide.with(QueryActivity.this).load(listtoadd.get(i).getIcon()).fitCenter()
                    .thumbnail(0.5f).placeholder(R.drawable.imageloadicon).error(R.drawable.imageloadicon).dontAnimate().into(holder.icon);

            // Visibility is set in both branches because a recycled row view keeps the previous
            // row's state.
            if("1".equals(listtoadd.get(i).getMembernum())){
                holder.num.setVisibility(View.VISIBLE);
            }else {
                holder.num.setVisibility(View.GONE);
                Log.e("适配器里面的：","h.num.setVisibility(View.GONE);");
            }

            return view;
        }
    }



}
