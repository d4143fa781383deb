/*
 * Shows another member's profile and, depending on the friendship relation the server reports,
 * sets up the buttons for adding, accepting, refusing or chatting. onCreate binds the views,
 * creates the ResponseMeg holder and reads optional extras: a user name or uid, the verification
 * state and message, group levels, a caller tag and a group id. It then calls initData, which
 * queues a tagged user-info request; onResume queues that request again, and onPause cancels it by
 * tag. When the user-info reply carries a uid, that value is stored and
 * initStringRequestrelationsheap is queued, and its reply decides what each button and bottom-bar
 * entry does. Answers to friend requests go through initStringRequestaddornot, which finishes the
 * activity with a result on success.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.Image;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ecerim.ui.EChatActivity;
import com.obtania.forummaoyt.ecerim.ui.dialog.CustomDialog;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.model.CircleImageViewin;
import com.obtania.forummaoyt.ui.IViews;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilLog;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IViews. onCreate calls initView, initDataObject and initData in that order. initData
 * also runs from onResume and after two specific activity results, so each refresh fetches the
 * profile again and, through it, the relation.
 */
public class MemberDescActivity extends ParentActivity implements IViews {

    TextView title;
    private ImageView back;
    RelativeLayout RelativeLayout;
    CircleImageViewin myimage;
    TextView name;
    LinearLayout mydeatils;
    TextView touxian;
    TextView touxiantext;
    TextView jingbi;
    TextView jingbitext;
    TextView weiwang;
    TextView weiwangtext;
    RelativeLayout persondeatuls;
    RelativeLayout fatie;
    RelativeLayout huitie;
    LinearLayout tiaomu;
    ImageView image1;
    TextView text1;
    ImageView image2;
    TextView text2;
    Button add;
    LinearLayout liner1;
    LinearLayout liner2;
    RelativeLayout group;
    /**
     * Holds only the result code of the latest user-info reply. It must exist before any request
     * is queued, because the response handler writes into it without a null check.
     */
    private ResponseMeg responseMeg;
    /**
     * The uid from the server's profile reply. It is the touid given to RfriendsActivity in the
     * relation branches.
     */
    private String fuid;
    /**
     * Starts as the "userorrealname" extra and is used to look the member up when no uid is known.
     * It is overwritten with the server's username once the profile loads, and later sent as
     * "fUserName" or "EMAIL".
     */
    private String realname;
    /**
     * The friend note. It stays empty until a profile reply carries friendNote, and is forwarded
     * to XuanzuActivity.
     */
    private String nickname = "";
    /**
     * Taken from the "fromchat" extra. When true, the chat entry in the friends branch only
     * finishes this screen instead of starting a new chat screen.
     */
    private boolean fromChatActivity;
    private RelativeLayout remarkAndGroupLayout;
    /**
     * Friend group id from the profile reply. It is passed to XuanzuActivity as "pos" when the
     * remark/group row is tapped.
     */
    private int gid;
    /**
     * Created only when an incoming request is accepted while verfy is "3". onDestroy dismisses it
     * if it is still showing.
     */
    private CustomDialog customDialog;
    private TextView nicknameTv;
    /**
     * The most recent user-info request. onPause cancels by tag only when this is non-null, that
     * is, after initData has built at least one request.
     */
    private MyStringObjectRequest stringRequest;
    /**
     * Defaults to "5" so the equals checks have a value when the extra is absent. "0" shows the
     * verification message and, together with from "NewFsActivity", the ns layout. "3" makes
     * accepting show the expired-request dialog.
     */
    private String verfy = "5";
    private TextView verfyTv;
    private Button verfyBt;
    private TextView setTv;
    /**
     * Set from the "uid" extra or later from the profile reply. While it is empty, the user-info
     * request looks the member up by realname instead.
     */
    private String uid;
    private String verfyMessage;
    /**
     * Together with userLevel, controls whether the group-settings entry setTv is shown, and both
     * are forwarded to GroupSetActivity.
     */
    private String level = "";
    /**
     * Caller tag. It is compared with "NewFsActivity" in initlistener and with "EchatActivity" in
     * the friends branch.
     */
    private String from = "";
    private String gcid = "";
    private String userLevel = "";
    private Button refuseBt;
    private LinearLayout nsLayout;
    private LinearLayout qingqiuLayout;
    /**
     * Avatar URL from the profile reply. It stays null until that reply arrives, and the avatar
     * tap reads it.
     */
    private String iconstr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_desc);
        initView();
        // Must run before initData, because the user-info response handler calls setResult on
        // responseMeg.
        initDataObject();
        Intent intent = getIntent();
        fromChatActivity = intent.getBooleanExtra("fromchat", false);


        if (intent.hasExtra("userorrealname")) {
            realname = intent.getStringExtra("userorrealname");
        }
        if (intent.hasExtra("uid")) {
            uid = intent.getStringExtra("uid");
        }
        if (intent.hasExtra("verfy")) {
            verfy = intent.getStringExtra("verfy");
        }
        if (intent.hasExtra("verfymessage")) {
            verfyMessage = intent.getStringExtra("verfymessage");
        }

        // verfyTv is already bound by initView at this point, so the verification message can be
        // shown directly. The text is only set when the caller passed verfy "0".
        if (verfy.equals("0")) {
            verfyTv.setText("验证消息：" + verfyMessage);
        }
        if (intent.hasExtra("level")) {
            level = intent.getStringExtra("level");
        }
        if (intent.hasExtra("from")) {
            from = intent.getStringExtra("from");
        }
        if (intent.hasExtra("gcid")) {
            gcid = intent.getStringExtra("gcid");
        }
        if (intent.hasExtra("userlevel")) {
            userLevel = intent.getStringExtra("userlevel");
        }
        // Runs only after uid and realname are read, because the request URL is built from them.
        // onResume also calls initData, so a fresh launch queues this request and then a second
        // one.
        initData();

        // Runs after all extras are read, because its visibility choices depend on level,
        // userLevel, from and verfy.
        initlistener();
    }

    private void initlistener() {
        // The fatie and huitie rows open the same HuitieActivity and differ only in the "tag"
        // extra. Each lambda reads the uid field at click time, so it sees a uid filled in later
        // by the profile reply. A tap does nothing while uid is still null.
        fatie.setOnClickListener((view) -> {
            if (uid != null) {
                Intent intent = new Intent(this, HuitieActivity.class);
                intent.putExtra("uid", uid);
                intent.putExtra("tag", "fatie");
                startActivity(intent);
            }
        });
        huitie.setOnClickListener((view) -> {
            if (uid != null) {
                Intent intent = new Intent(this, HuitieActivity.class);
                intent.putExtra("uid", uid);
                intent.putExtra("tag", "huitie");
                startActivity(intent);
            }
        });
        // Back just delegates to onBackPressed, so it behaves like the system back key.
        back.setOnClickListener((View v) -> {
            onBackPressed();
        });

        // The group-settings entry is considered only for level "1" or "2". For example, level "2"
        // with userLevel "3" shows setTv and opens GroupSetActivity. Level "2" with userLevel "1"
        // hides it. Any other level leaves setTv as the layout defines it.
        if (!TextUtils.isEmpty(level) && (level.equals("1") || level.equals("2"))) {
            if (userLevel.equals("1")) {
                setTv.setVisibility(View.GONE);
            } else {
                setTv.setVisibility(View.VISIBLE);
                setTv.setOnClickListener((view) -> {
                    Intent intent = new Intent(this, GroupSetActivity.class);
                    intent.putExtra("uid", uid);
                    intent.putExtra("gcid", gcid);
                    intent.putExtra("level", level);
                    intent.putExtra("userLevel", userLevel);
                    startActivity(intent);
                });
            }
        }
        // Exactly one of nsLayout and qingqiuLayout is visible. The ns layout appears only when
        // the caller tag is "NewFsActivity" and verfy is "0"; every other combination shows
        // qingqiuLayout.
        if (from.equals("NewFsActivity") && verfy.equals("0")) {
            nsLayout.setVisibility(View.VISIBLE);
            qingqiuLayout.setVisibility(View.GONE);
        } else {
            nsLayout.setVisibility(View.GONE);
            qingqiuLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog window from outliving the activity. Clearing the field
        // drops the reference to it.
        if (customDialog != null && customDialog.isShowing()) {
            customDialog.dismiss();
            customDialog = null;
        }
    }

    /**
     * 用户信息接口
     *
     * @throws UnsupportedEncodingException
     */
    public MyStringObjectRequest initStringRequestUserInfo() throws UnsupportedEncodingException {
        // With an empty uid, the member is looked up by realname URL-encoded as UTF-8; for
        // example, "a b" becomes "a+b". Otherwise the raw uid is sent. Both forms append the
        // session's ec_uid, taken from the cached USER object, and the cached EC_AUTH3 value. The
        // encode call is what declares UnsupportedEncodingException.
        String stringurl = "https://api.forum.example/index.php?r=userInfo/userInfo" + (TextUtils.isEmpty(uid) ? "&username=" + URLEncoder.encode(realname, "utf-8") : "&uid=" + uid) + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3");
        return new MyStringObjectRequest(stringurl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A reply is ignored unless it has both "result" and "data". data is read
                    // before result is checked, so a non-object data throws JSONException, which
                    // is caught below.
                    if (jsonObject.has("result") && jsonObject.has("data")) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        responseMeg.setResult(jsonObject.getString("result"));
                        // Views are updated only for result "1". Any other result shows the
                        // server's "msg" if present and leaves the screen unchanged.
                        if ("1".equals(responseMeg.getResult())) {

                            if (data.has("username")) {
                                realname = data.getString("username");
                                name.setText(data.getString("username"));
                            }
                            if (data.has("extcredits2")) {
                                jingbitext.setText(data.getString("extcredits2"));
                            }
                            if (data.has("extcredits1")) {
                                weiwangtext.setText(data.getString("extcredits1"));
                            }
                            // The reply's uid overwrites both uid and fuid and queues the relation
                            // request. This is the only place that request is queued, so a reply
                            // without a uid leaves the relation buttons untouched.
                            if (data.has("uid")) {
                                fuid = data.getString("uid");
                                uid = data.getString("uid");
                                HelperVolley.getInstance().getRequestQueue().add(initStringRequestrelationsheap(data.getString("uid")));
                            }
                            if (data.has("grouplevel")) {
                                touxiantext.setText(data.getString("grouplevel"));
                            }
                            if (data.has("icon")) {
                                //头像
                                iconstr = data.getString("icon");
                                // Disk caching is turned off, so each refresh loads the avatar
                                // again instead of reading a cached copy.
                                Glide.with(MemberDescActivity.this).load(Uri.parse(data.getString("icon"))).diskCacheStrategy(DiskCacheStrategy.NONE).into(myimage);
                            }
                            // A non-empty note is also stored in LocalApplication.nickNameMap,
                            // keyed by the server's username, and shown as a label. If the note is
                            // empty or missing, the label is hidden.
                            if (data.has("friendNote")) {
                                nickname = data.getString("friendNote");
                                if (!TextUtils.isEmpty(nickname)) {
                                    LocalApplication.nickNameMap.put(data.getString("username"), nickname);
                                    nicknameTv.setText("备注名：" + nickname);
                                    nicknameTv.setVisibility(View.VISIBLE);
                                } else {
                                    nicknameTv.setVisibility(View.GONE);
                                }
                            } else {
                                nicknameTv.setVisibility(View.GONE);
                            }
                            // The friendGroup key only gates this block; friendGroupId must also
                            // be present, otherwise getInt throws and the catch below ends the
                            // handler.
                            if (data.has("friendGroup")) {

                                gid = data.getInt("friendGroupId");
                                remarkAndGroupLayout.setVisibility(View.VISIBLE);
                                remarkAndGroupLayout.setOnClickListener((View v) -> {
                                    Intent intent = new Intent(MemberDescActivity.this, XuanzuActivity.class);
                                    // The URL ends with an empty gid parameter and carries the
                                    // current uid as fuid. The lambda builds it at tap time, so it
                                    // uses the latest uid and nickname.
                                    intent.putExtra("url", "https://api.forum.example/index.php?r=userProfile/setFriendGroup&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&fuid=" + uid + "&gid=");
                                    intent.putExtra("title", "修改备注及分组");
                                    intent.putExtra("button", "完成");
                                    intent.putExtra("pos", gid);
                                    intent.putExtra("nickname", nickname);
                                    startActivity(intent);
                                });

                            }

                        } else {
                            if (jsonObject.has("msg")) {
                                Toast.makeText(MemberDescActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Parse failures are only printed; views already updated in this pass keep
                    // their new values.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged, and the screen keeps whatever it showed
                // before.
                UtilLog.e("网络连接错误");
            }
        });
    }

    public String getUid() {
        // Returns the current uid, which changes once the profile reply arrives.
        return uid;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        if (stringRequest != null) {
            // Cancels every queued request with this tag. Only user-info requests carry it, so
            // relation and friend-request calls already queued still complete.
            HelperVolley.getInstance().getRequestQueue().cancelAll("MEMBERDESCACTIVITYSTRINGREQUEST");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // When the user is not logged in, finish is requested, but execution continues to initData
        // in the same call.
        if (!Util.isLoinged()) {
            finish();
        }
        // Fetching again here lets changes made on screens started from this one, such as a new
        // note, group or friend state, appear on return.
        initData();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 9 with result 101, and request code 1000 with RESULT_OK, both refetch the
        // profile. Any other combination is ignored.
        if (requestCode == 9 && resultCode == 101) {
            initData();
        } else if (1000 == requestCode && RESULT_OK == resultCode) {
            //刷新数据
            initData();
        }
    }

    /**
     * 同意或者拒绝别人添加好友申请
     */
    public MyStringObjectRequest initStringRequestaddornot(String touid, int type) {

        // touid and type go into the query unchanged. This class calls it with type 0 from the
        // ignore entry and type 2 from refuse.
        String urlString = "https://api.forum.example/index.php?r=userProfile/dealaddfriends&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&touid=" + touid + "&type=" + type;
        return new MyStringObjectRequest(urlString, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("result")) {
                        String result = jsonObject.getString("result");
                        // On result "1", whatever the type, the activity shows the same toast,
                        // sets result code 1001 for its caller and finishes.
                        if ("1".equals(result)) {
                            Toast.makeText(MemberDescActivity.this, "已拒绝", Toast.LENGTH_SHORT).show();
                            setResult(1001);

                            finish();
                        } else {
                            // Without a "msg" key, getString throws, and the catch only prints it.
                            Toast.makeText(MemberDescActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                UtilLog.e("网络错误");
            }
        });
    }


    @Override
    public void initView() {
        // All view binding happens in initView1, so the IViews call just delegates to it.
        initView1();
    }

    @Override
    public void initDataObject() {
        // A fresh holder is made per activity instance. It is reused by every later user-info
        // reply.
        responseMeg = new ResponseMeg();
    }

    @Override
    public void initData() {
        try {
            // A new request is built on each call so the URL uses the current uid. For example, a
            // screen opened by name only first queries by username; once the reply sets uid, the
            // next onResume queries by uid.
            stringRequest = initStringRequestUserInfo();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The tag is what lets onPause cancel this request.
        stringRequest.setTag("MEMBERDESCACTIVITYSTRINGREQUEST");
        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * 查询与对方的好友关系，并据此设置按钮和操作
     */
    public MyStringObjectRequest initStringRequestrelationsheap(String touid) {

        // touid comes from the profile reply's uid, so this request always follows a successful
        // user-info reply.
        String stringurl = "https://api.forum.example/index.php?r=userProfile/getrelation&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&touid=" + touid;
        return new MyStringObjectRequest(stringurl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("result")) {
                        String result = jsonObject.getString("result");
                        if ("1".equals(result)) {
                            // refuseBt and verfyTv are hidden first, and only relation "1" shows
                            // the refuse button again. Each handled relation value rewrites
                            // verfyBt, both bottom labels and icons, and both bottom click
                            // listeners. A value outside "0" to "4" leaves verfyBt and the bottom
                            // bar as they were.
                            if (jsonObject.has("relation")) {
                                refuseBt.setVisibility(View.GONE);
                                verfyTv.setVisibility(View.GONE);
                                String relation = jsonObject.getString("relation");
                                if ("0".equals(relation)) {//添加好友
                                    verfyBt.setVisibility(View.VISIBLE);
                                    verfyBt.setText("添加好友");
                                    verfyBt.setOnClickListener((View v) -> {
                                        Intent intent = new Intent(MemberDescActivity.this, RfriendsActivity.class);
                                        // fuid was set from the same reply that queued this
                                        // request, so it holds the member being viewed.
                                        intent.putExtra("touid", fuid);
                                        startActivity(intent);
                                    });
                                    text1.setText("添加好友");
                                    image1.setImageResource(R.drawable.jiahaoyou);
                                    text2.setText("和他聊天");
                                    image2.setImageResource(R.drawable.liaotian);
                                    liner1.setOnClickListener(view->{
                                        Intent intent = new Intent(MemberDescActivity.this, RfriendsActivity.class);
                                        intent.putExtra("touid", fuid);
                                        startActivity(intent);
                                    });
                                    liner2.setOnClickListener(view->{
                                        // For relation "0", chatting is blocked with a toast;
                                        // relation "4" sets the same entry to do nothing.
                                        Toast.makeText(MemberDescActivity.this,"添加好友之后才能聊天。",Toast.LENGTH_SHORT).show();
                                    });
                                } else if ("1".equals(relation)) {//同意还是拒绝添加好友
                                    // Relation "1" gives both a refuse button and an accept
                                    // button, plus ignore and accept entries in the bottom bar.
                                    refuseBt.setVisibility(View.VISIBLE);
                                    refuseBt.setOnClickListener((View v) -> {
                                        refuse();
                                    });

                                    verfyBt.setVisibility(View.VISIBLE);
                                    verfyBt.setText("通过验证");
                                    verfyBt.setOnClickListener((View v) -> {
                                        // With verfy "3", accepting does not answer the request.
                                        // It offers to send a new AddFriends request in group 1
                                        // instead.
                                        if (verfy.equals("3")) {
                                            customDialog = new CustomDialog(MemberDescActivity.this, R.style.DialogTheme, "朋友验证已过期，请添加对方", "取消", "确定");
                                            customDialog.setNoOnclickListener(() -> {
                                                customDialog.dismiss();
                                            });
                                            customDialog.setYesOnclickListener(() -> {
                                                // uid and fuid hold the same value once the profile
                                                // reply has arrived, so either identifies this
                                                // member.
                                                String stringurl = "https://api.forum.example/index.php?r=userProfile/AddFriends" + "&touid=" + uid + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&gid=1";
                                                MyStringObjectRequest myStringObjectRequest = new MyStringObjectRequest(stringurl, new Response.Listener<String>() {
                                                    @Override
                                                    public void onResponse(String response) {
                                                        try {
                                                            JSONObject jsonObject = new JSONObject(response);
                                                            String result = jsonObject.getString("result");
                                                            if ("1".equals(result)) {
                                                                Toast.makeText(MemberDescActivity.this, "添加好友成功", Toast.LENGTH_SHORT).show();
                                                                finish();
                                                            } else {
                                                                Toast.makeText(MemberDescActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }, new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        Toast.makeText(MemberDescActivity.this, "网络访问失败", Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                                HelperVolley.getInstance().getRequestQueue().add(myStringObjectRequest);
                                                // The dialog closes right after the request is
                                                // queued, without waiting for its reply. Only a
                                                // successful reply finishes the activity.
                                                customDialog.dismiss();
                                            });
                                            customDialog.show();

                                        } else {
                                            // For any other verfy value, accepting opens
                                            // XuanzuActivity with a dealaddfriends URL of type 1
                                            // and an empty gid parameter.
                                            Intent intent = new Intent(MemberDescActivity.this, XuanzuActivity.class);
                                            intent.putExtra("isaddfriend", "1");
                                            intent.putExtra("title", "选择分组");
                                            intent.putExtra("button", "完成");
                                            intent.putExtra("fUserName", realname);
                                            intent.putExtra("url", "https://api.forum.example/index.php?r=userProfile/dealaddfriends&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&touid=" + uid + "&type=1&gid=");
                                            intent.putExtra("nickname", nickname);
                                            startActivity(intent);
                                        }
                                    });


                                    text1.setText("忽略请求");
                                    image1.setImageResource(R.drawable.jingzhi);
                                    text2.setText("同意添加");
                                    image2.setImageResource(R.drawable.tianjia);
                                    liner1.setOnClickListener(view->{
                                        // Ignoring sends type 0 through initStringRequestaddornot,
                                        // which on success sets result 1001 and finishes.
                                        HelperVolley.getInstance().getRequestQueue().add(initStringRequestaddornot(uid, 0));

                                    });
                                    // This accept entry opens the group picker directly and does
                                    // not check verfy, unlike verfyBt above.
                                    liner2.setOnClickListener(view->{
                                        Intent intent = new Intent(MemberDescActivity.this, XuanzuActivity.class);
                                        intent.putExtra("isaddfriend", "1");
                                        intent.putExtra("title", "选择分组");
                                        intent.putExtra("button", "完成");
                                        intent.putExtra("fUserName", realname);
                                        intent.putExtra("url", "https://api.forum.example/index.php?r=userProfile/dealaddfriends&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&touid=" + uid + "&type=1&gid=");
                                        intent.putExtra("nickname", nickname);
                                        startActivity(intent);

                                    });

                                } else if ("2".equals(relation)) {//和他聊天
                                    // Relation "2" means chatting is allowed. The button label
                                    // reads "和Ta聊天", while the bottom entry reads "和他聊天".
                                    verfyTv.setVisibility(View.GONE);
                                    refuseBt.setVisibility(View.GONE);
                                    verfyBt.setVisibility(View.VISIBLE);
                                    verfyBt.setText("和Ta聊天");
                                    verfyBt.setOnClickListener((View v) -> {
                                        // When opened from "EchatActivity", the button only closes
                                        // this screen.
                                        if (from.equals("EchatActivity")) {
                                            finish();
                                        } else {
                                            Intent intent = new Intent(MemberDescActivity.this, com.obtania.forummaoyt.ecerim.ui.EChatActivity.class);
                                            // The session key wraps the uid; for example, uid "42"
                                            // gives "1_42_10000". The chat starts with an unread
                                            // count of 0.
                                            intent.putExtra("chat_session_key", "1_" + uid + "_10000");
                                            intent.putExtra("PeerId", String.valueOf(uid));
                                            intent.putExtra("flag", 10000);
                                            if (!TextUtils.isEmpty(realname)) {
                                                intent.putExtra("EMAIL", realname);
                                            } else {
                                                intent.putExtra("EMAIL", "");
                                            }
                                            intent.putExtra("NoReadNum", 0);
                                            startActivityForResult(intent, 11);
                                        }
                                        // This finish runs in both branches, so the profile closes
                                        // right after the chat screen is started.
                                        finish();
                                    });
                                    text1.setText("已为好友");
                                    image1.setImageResource(R.drawable.yihaoyou);
                                    text2.setText("和他聊天");
                                    image2.setImageResource(R.drawable.liaotian);
                                    // For friends, the first bottom entry is only a status label,
                                    // so its listener does nothing.
                                    liner1.setOnClickListener(view->{
                                    });
                                    liner2.setOnClickListener(view->{
                                        // This entry decides by the "fromchat" extra, while the
                                        // button above decides by the caller tag.
                                        if (fromChatActivity) {
                                            // finish回到聊天页
                                            Log.e("meberse", "finish();");
                                            finish();
                                        } else {

                                            Intent intent = new Intent(MemberDescActivity.this, com.obtania.forummaoyt.ecerim.ui.EChatActivity.class);
                                            intent.putExtra("chat_session_key", "1_" + uid + "_10000");
                                            intent.putExtra("PeerId", String.valueOf(uid));
                                            intent.putExtra("flag", 10000);
                                            if (!TextUtils.isEmpty(realname)) {
                                                intent.putExtra("EMAIL", realname);
                                            } else {
                                                intent.putExtra("EMAIL", "");
                                            }
                                            intent.putExtra("NoReadNum", 0);
                                            startActivityForResult(intent, 11);
                                            finish();
                                        }
                                    });
                                } else if ("3".equals(relation)) {//已发送请求
                                    verfyTv.setVisibility(View.GONE);
                                    refuseBt.setVisibility(View.GONE);
                                    verfyBt.setVisibility(View.VISIBLE);
                                    verfyBt.setText("添加好友");
                                    verfyBt.setOnClickListener((View v) -> {
                                        Toast.makeText(MemberDescActivity.this, "你已经申请对方添加好友", Toast.LENGTH_SHORT).show();
                                    });
                                    text1.setText("添加好友");
                                    image1.setImageResource(R.drawable.jiahaoyou);
                                    text2.setText("和他聊天");
                                    image2.setImageResource(R.drawable.liaotian);
                                    liner1.setOnClickListener(view->{
                                        Toast.makeText(MemberDescActivity.this,"已发送过请求",Toast.LENGTH_SHORT).show();
                                    });
                                    liner2.setOnClickListener(view->{
                                    });
                                } else if ("4".equals(relation)) {//添加好友
                                    verfyTv.setVisibility(View.GONE);
                                    refuseBt.setVisibility(View.GONE);
                                    verfyBt.setVisibility(View.VISIBLE);
                                    verfyBt.setText("添加好友");
                                    verfyBt.setOnClickListener((View v) -> {
                                        Intent intent = new Intent(MemberDescActivity.this, RfriendsActivity.class);
                                        intent.putExtra("touid", fuid);
                                        startActivity(intent);
                                    });
                                    text1.setText("添加好友");
                                    image1.setImageResource(R.drawable.jiahaoyou);
                                    text2.setText("和他聊天");
                                    image2.setImageResource(R.drawable.liaotian);
                                    liner1.setOnClickListener(view->{
                                        Intent intent = new Intent(MemberDescActivity.this, RfriendsActivity.class);
                                        intent.putExtra("touid", fuid);
                                        startActivity(intent);
                                    });
                                    liner2.setOnClickListener(view->{
                                    });
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed reply leaves the buttons in whatever state earlier code set.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Relation lookup failures are only logged, so the buttons keep their layout
                // defaults.
                UtilLog.e("网络错误");
            }
        });
    }

    private void initView1() {
        // The feedback entry needs no profile data, so it is wired as soon as the layout is set.
        findViewById(R.id.feedback).setOnClickListener((View v) -> {
            Intent intent = new Intent(MemberDescActivity.this, FeedbackActivity.class);
            startActivity(intent);
        });
        title = (TextView) findViewById(R.id.title);
        back = (ImageView) findViewById(R.id.back);
        RelativeLayout = (RelativeLayout) findViewById(R.id.RelativeLayout);
        myimage = (CircleImageViewin) findViewById(R.id.myimage);
        // Always passes a one-element list. If the avatar has not loaded, the Image is sent
        // without a URL. Every "middle" in the URL becomes "big"; for example, "a_middle.jpg"
        // becomes "a_big.jpg".
        myimage.setOnClickListener((View v) -> {
            ArrayList<Image> data = new ArrayList<>();
            Image image = new Image();
            if(iconstr!=null)
            image.setUrl(iconstr.replace("middle","big"));
            data.add(image);
            Intent intent = new Intent(MemberDescActivity.this, ImageBrowseActivity.class);
            intent.putExtra("imageinfo", data);
            startActivity(intent);
        });
        name = (TextView) findViewById(R.id.name);
        mydeatils = (LinearLayout) findViewById(R.id.mydeatils);
        touxian = (TextView) findViewById(R.id.touxian);
        touxiantext = (TextView) findViewById(R.id.touxiantext);
        jingbi = (TextView) findViewById(R.id.jingbi);
        jingbitext = (TextView) findViewById(R.id.jingbitext);
        weiwang = (TextView) findViewById(R.id.weiwang);
        weiwangtext = (TextView) findViewById(R.id.weiwangtext);
        persondeatuls = (RelativeLayout) findViewById(R.id.persondeatuls);
        fatie = (RelativeLayout) findViewById(R.id.fatie);
        huitie = (RelativeLayout) findViewById(R.id.huitie);
        tiaomu = (LinearLayout) findViewById(R.id.tiaomu);
        image1 = (ImageView) findViewById(R.id.image1);
        text1 = (TextView) findViewById(R.id.text1);
        image2 = (ImageView) findViewById(R.id.image2);
        text2 = (TextView) findViewById(R.id.text2);
        liner1 = (LinearLayout) findViewById(R.id.liner1);
        liner2 = (LinearLayout) findViewById(R.id.liner2);
        remarkAndGroupLayout = (RelativeLayout) findViewById(R.id.remarkandgroup_layout);
        nicknameTv = (TextView) findViewById(R.id.nickname_tv);
        verfyTv = (TextView) findViewById(R.id.verfy_messsage_tv);
        verfyBt = (Button) findViewById(R.id.verfy_bt);
        setTv = (TextView) findViewById(R.id.group_set_tv);
        refuseBt = (Button) findViewById(R.id.refuse_bt);
        nsLayout = (LinearLayout) findViewById(R.id.ns_layout);
        qingqiuLayout = (LinearLayout) findViewById(R.id.qingqiu);
    }

    private void refuse() {
        // Refusing sends type 2 with the current uid. The reply is handled by
        // initStringRequestaddornot, which sets result 1001 and finishes on success.
        HelperVolley.getInstance().getRequestQueue().add(initStringRequestaddornot(uid, 2));
    }

}
