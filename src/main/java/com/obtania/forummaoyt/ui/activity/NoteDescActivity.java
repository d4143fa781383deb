/*
 * Shows one forum thread as a paged list of posts and lets the user reply, edit, delete, report,
 * favorite and share it. onCreate only builds views and listeners; onResume clears the list and
 * loads page 1, so each return to the screen reloads. initStringRequestGet is the single loader:
 * it appends further pages as the list reaches its bottom, and it replaces the whole list when
 * doReceive calls it with the "init" lable. viewThreadList holds the posts that the adapter
 * renders, and the scroll indicator, floor jump and delete code index into it by position. Compose
 * state lives in fields shared across callbacks: lable picks new reply or edit, repquote holds the
 * target post id and aid holds an uploaded image id, and each is reset when the server answers.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupChat;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.bean.ViewThread;
import com.obtania.forummaoyt.ecerim.ui.EChatActivity;
import com.obtania.forummaoyt.ecerim.ui.dialog.CustomDialog;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.listener.RycOnScrollListener;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.promotion.Promotion;
import com.obtania.forummaoyt.receiver.ConnectionChangeReceiver;
import com.obtania.forummaoyt.ui.IViews;
import com.obtania.forummaoyt.ui.adapter.NoteDescVerticalAdapter;
import com.obtania.forummaoyt.ui.dialog.BottomDialog;
import com.obtania.forummaoyt.ui.dialog.TailDialog;
import com.obtania.forummaoyt.ui.widget.IndicatorSeekBar;
import com.obtania.forummaoyt.util.MultipartEntity;
import com.obtania.forummaoyt.util.MultipartRequest;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.PermissionUtil;
import com.obtania.forummaoyt.util.StringUtil;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilLog;
import com.obtania.forummaoyt.util.UtilPicture;
import com.obtania.forummaoyt.util.UtilString;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.ShareBoardConfig;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Fills in IViews through initView, initDataObject and initData, which onCreate calls in that
 * order. initView must run first, because initData attaches the adapter to recyclerview and
 * initListener sets listeners on shouchang, share and pinlun, all of which initView looks up.
 * Every network call goes through the queue from HelperVolley and updates views, fields and toasts
 * from its listener.
 */
public class NoteDescActivity extends ParentActivity implements IViews {
    /**
     * Message code whose handler calls obtainEnrollState with the message's obj, converted to a
     * string, as the forum id.
     */
    private static final int FID_YES = 273;
    /**
     * Message code posted 600 ms after a swipe-to-refresh starts; handling it reloads page 1
     * through doReceive and then stops the spinner.
     */
    private static final int REFRESH_COMPLETE = 272;
    private ImageView back;
    private RelativeLayout photo;
    private TextView cameranums;
    private EditText input;
    /**
     * Id of the post to scroll to once a loaded page contains it. It comes from the intent extra
     * or the deep link, and the first posts response clears it to null, so later loads and pages
     * never jump back to it.
     */
    private String pid;
    private TextView send;
    private TextView notetitle;
    private TextView see;
    private TextView replytext;
    private RequestQueue requestQueue;
    private InputMethodManager imm;
    private RecyclerView recyclerview;
    private NoteDescVerticalAdapter noteDescVerticalAdapter;
    private TextView discuss;
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Page most recently loaded. Each response overwrites it with page_info.page, and onBottom
     * raises it before asking for the next page. With totalpage it stops paging: at nowpage 3 and
     * totalpage 3, onBottom requests nothing more.
     */
    private int nowpage = 1;
    private int totalpage;
    private LinearLayout liner;
    private RelativeLayout pinlun;
    /**
     * Attachment id returned by the last successful image upload. It is sent with the next reply
     * or edit, and both response handlers reset it to empty.
     */
    private String aid = "";
    /**
     * Post id the compose box targets: the quoted post for a new reply, or the post being changed
     * while lable is 2. An empty value makes a reply go to the thread itself.
     */
    private String repquote = "";
    private String message;
    /**
     * Send mode read by the send button: 1 posts a new reply through initStringRequestReplyGet and
     * 2 saves an edit through alterPinglun. Any other value makes the button do nothing. Only the
     * inline-edit path sets it to 2, and it goes back to 1 when the edit request answers.
     */
    private int lable = 1;
    public String fid;
    private String tid;
    String page;
    private LinearLayout addGroupLayout;
    private BottomDialog bottomDialog;
    private LinearLayout check_faild_ll;
    private TextView check_failed_des;
    private ImageView check_iv;
    private LinearLayout check_ll;
    private TextView check_state_des;
    private CustomDialog customDialog;
    private Dialog dialog2;
    private String extcredits1;
    private String extcredits2;
    private TextView firstFoorTv;
    /**
     * Taken from the "flag" extra of the result for request code 1. While it is non-null, leaving
     * through the back button or back key reports result 2 with flag "update" instead of result
     * 2001.
     */
    private String flag;
    private RelativeLayout globalrelativelayout;
    private RelativeLayout goFoorLayout;
    private RelativeLayout huifuLayout;
    private LinearLayout indicator;
    private IndicatorSeekBar indicatorSeekBar;
    private TextView lastFoorTv;
    private RelativeLayout loucengLayout;
    private ManagerToast managerToast;
    private MultipartRequest multipartRequest;
    private ConnectionChangeReceiver myReceiver;
    private TailDialog.OnclickListener onclickListener;
    private String reply;
    private ResponseMeg responseMeg;
    private LinearLayout reytop;
    private ImageView share;
    private ImageView shouchang;
    /**
     * Holds the last request built by initStringRequestGet, initStringRequestReplyGet or
     * checkUserEnrollState. onDestroy checks only whether it is null before it cancels requests by
     * the NOTEDESCACTIVITYSTRINGREQUEST tag.
     */
    private MyStringObjectRequest stringRequest;
    private String subject;
    private TailDialog tailDialog;
    private View tipDisableReplyView;
    private String titlename;
    private TextView tvIndicator;
    private Uri uri;
    private String view;
    /**
     * Posts in display order. After each load the adapter receives it through setMdata. The scroll
     * indicator, the floor jump and delPinglun all treat its indices as adapter positions.
     */
    private ArrayList<ViewThread> viewThreadList;
    /**
     * Text shown when the disabled-reply tip is tapped. It is filled from stop_reply_reason, or
     * from a fixed default when the server leaves that out.
     */
    private String disableReplyReason = "";
    /**
     * Highest floor number from page_info. It becomes the seek bar's maximum and the label of the
     * last-floor text.
     */
    private int max_position = 0;
    /**
     * Runs on the thread that creates the activity. Because the callback returns false, the
     * Handler's own handleMessage also runs after it, as the Handler contract defines.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    NoteDescActivity.this.doReceive();
                    NoteDescActivity.this.mSwipeLayout.setRefreshing(false);
                    break;
                case FID_YES:
                    NoteDescActivity.this.obtainEnrollState(msg.obj.toString());
                    break;
            }
            return false;
        }
    });
    /**
     * Index in viewThreadList found by a pid or floor search, or -1 when nothing matched. Each
     * posts response sets it to -1 before it searches, so an index from an earlier load is never
     * reused.
     */
    private int ipid = -1;
    /**
     * Server flag copied from data.stop_reply, where "1" blocks replying. It starts as "1", so
     * until a response carries another value, tapping the input shows the not-allowed toast and
     * the pinlun button skips its login check.
     */
    private String stop_reply = "1";
    private String gcid = "";
    /**
     * Whether the thread is in the user's favorites. Each load sets it from thread.favorite, and
     * the favorite button flips it only when the add or remove call returns result 1, so the icon
     * follows what the server reports.
     */
    private boolean isshouc = false;
    /**
     * Reports the outcome of a share with a short toast. A start event shows nothing.
     */
    private UMShareListener shareListener = new UMShareListener() {
        public void onResult(SHARE_MEDIA share_media) {
            Toast.makeText(NoteDescActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
            SHARE_MEDIA media1 = SHARE_MEDIA.SINA;
        }

        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            Log.e("分享失败", throwable.getMessage());
            Toast.makeText(NoteDescActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
        }

        public void onCancel(SHARE_MEDIA share_media) {
            Toast.makeText(NoteDescActivity.this, "取消分享", Toast.LENGTH_SHORT).show();
        }

        public void onStart(SHARE_MEDIA share_media) {
        }
    };
    /**
     * Runs when a share-board entry is tapped. It builds a web page from tid, with titlename as
     * the title, subject as the description and the app icon as the thumbnail, and shares it to
     * the chosen platform.
     */
    private ShareBoardlistener shareBoardlistener = new ShareBoardlistener() {
        public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {
            // For the QZONE target it first marks permission as granted in that platform's SDK,
            // before the share starts.
            if (share_media == SHARE_MEDIA.QZONE) {
                Tencent.setIsPermissionGranted(true);
            }
            UMImage image = new UMImage(NoteDescActivity.this, R.drawable.appicon);
            UMWeb web = new UMWeb("http://bbs.forum.example/thread-" + NoteDescActivity.this.tid + "-1-1" + ".html");
            web.setTitle(NoteDescActivity.this.titlename);
            web.setThumb(image);
            web.setDescription(NoteDescActivity.this.subject);
            // A null platform means a custom board button was tapped. Only the button keyed
            // umeng_sharebutton_custom, which the share click listener adds, leads to a SINA
            // share; any other custom key does nothing.
            if (share_media == null) {
                if (snsPlatform.mKeyword.equals("umeng_sharebutton_custom")) {
                    new ShareAction(NoteDescActivity.this).setPlatform(SHARE_MEDIA.SINA).withMedia(web).setCallback(NoteDescActivity.this.shareListener).share();
                }
            } else {
                new ShareAction(NoteDescActivity.this).setPlatform(share_media).setCallback(NoteDescActivity.this.shareListener).withMedia(web).share();
            }
        }
    };
    /**
     * Makes checkUserEnrollState run at most once for each activity instance. obtainEnrollState
     * sets it before the request is sent, and nothing in this class clears it, so a failed check
     * is not retried.
     */
    boolean isChecked = false;

    /**
     * Builds views, data holders and listeners but loads nothing from the network. The first fetch
     * happens in onResume, which the lifecycle always runs after onCreate.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_desc);
        getIntents();
        initView();
        initDataObject();
        initData();
        // A missing or "0" page becomes "1". onResume sets page to "1" in any case, so this value
        // only lasts until the first resume.
        if (this.page == null || this.page.equals("0")) {
            this.page = "1";
        }
        initListener();
        Promotion.getInstance().onActivityCreate(this);
    }

    /**
     * Reads the thread id, forum id, page and target post id from extras, plus the title, subject,
     * reply and view counts and group id used elsewhere.
     */
    private void getIntents() {
        Intent intent = getIntent();
        this.tid = intent.getStringExtra("TID");
        this.fid = intent.getStringExtra("FID");
        this.page = intent.getStringExtra("page");
        this.pid = intent.getStringExtra("pid");
        // For a VIEW intent, the URI's tid, pid and page query parameters replace the extras. A
        // parameter missing from the URI comes back as null, which clears any value the extra had
        // given.
        if ("android.intent.action.VIEW".equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                this.tid = uri.getQueryParameter("tid");
                this.pid = uri.getQueryParameter("pid");
                this.page = uri.getQueryParameter("page");
            }
        }
        this.titlename = intent.getStringExtra("TITLENAME");
        this.subject = intent.getStringExtra("SUBJECT");
        this.reply = intent.getStringExtra("REPLY");
        this.view = intent.getStringExtra("VIEW");
        this.gcid = intent.getStringExtra("gcid");
    }

    /**
     * Wires the favorite, share and floor-jump toggle buttons. It must run after initView because
     * it uses the views found there.
     */
    private void initListener() {
        this.shouchang.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Not logged in: opens the login screen and sends no request.
                if (!Util.isLoinged()) {
                    NoteDescActivity.this.startActivity(new Intent(NoteDescActivity.this, ActivityLogin.class));
                } else if (!Util.isFastClick()) {
                    String str;
                    // The current favorite state picks the endpoint: add when the thread is not a
                    // favorite, delete when it is. Both URLs carry the cached auth token, the user
                    // id and the thread id.
                    if (!NoteDescActivity.this.isshouc) {
                        StringBuilder stringBuffer = new StringBuilder();
                        stringBuffer.append("http://api.bbs.forum.example/index.php?r=forum/AddFavorite");
                        stringBuffer.append("&ec_auth3=");
                        stringBuffer.append(LocalApplication.cache.getAsString("EC_AUTH3"));
                        stringBuffer.append("&ec_uid=");
                        // Casts the cached USER object to read the user id. This branch runs only
                        // after Util.isLoinged() returned true.
                        stringBuffer.append(((User) LocalApplication.cache.getAsObject("USER")).getEc_uid());
                        stringBuffer.append("&id=");
                        stringBuffer.append(NoteDescActivity.this.tid);
                        str = stringBuffer.toString();
                    } else {
                        str = "http://api.bbs.forum.example/index.php?r=forum/DelFavorite&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&id=" + NoteDescActivity.this.tid;
                    }
                    MyStringObjectRequest request = new MyStringObjectRequest(str, new Listener<String>() {
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // Only result 1 flips the icon and isshouc. A failure leaves both
                                // as they were, so the button keeps matching the server state.
                                if (jsonObject.has("result") && jsonObject.getInt("result") == 1) {
                                    if (NoteDescActivity.this.isshouc) {
                                        NoteDescActivity.this.shouchang.setImageResource(R.drawable.shoucang);
                                        NoteDescActivity.this.isshouc = false;
                                    } else {
                                        NoteDescActivity.this.shouchang.setImageResource(R.drawable.en_shouc);
                                        NoteDescActivity.this.isshouc = true;
                                    }
                                }
                                // The server's msg is shown on both success and failure. A body
                                // that is not JSON is caught and only logged.
                                if (jsonObject.has("msg")) {
                                    Toast.makeText(NoteDescActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new ErrorListener() {
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(NoteDescActivity.this, "网络有点小问题", Toast.LENGTH_SHORT).show();
                        }
                    });
                    // Caching is turned off so each toggle reaches the server and is not answered
                    // from an earlier response.
                    request.setShouldCache(false);
                    HelperVolley.getInstance().getRequestQueue().add(request);
                }
            }
        });
        // Opens the share board once the storage permissions needed for the current SDK level are
        // granted.
        this.share.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                String[] permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
                String[] newPermissions = new String[]{"android.permission.READ_MEDIA_IMAGES"};
                // The check depends on the SDK level. Levels 23 to 32 need both external-storage
                // permissions, for example level 30 checks READ and WRITE. Level 33 and above
                // needs READ_MEDIA_IMAGES. Below 23 nothing is checked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    if (ActivityCompat.checkSelfPermission(NoteDescActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(NoteDescActivity.this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                        // Asks with request code 123 and returns at once. The board opens only on
                        // a later tap, after the permissions have been granted.
                        PermissionUtil.requestPermissions(NoteDescActivity.this, 123, permissions);
                        return;
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(NoteDescActivity.this, "android.permission.READ_MEDIA_IMAGES") != PackageManager.PERMISSION_GRANTED) {
                    PermissionUtil.requestPermissions(NoteDescActivity.this, 123, newPermissions);
                    return;
                }
                // The board opens only when subject, tid and titlename are all non-null, since
                // shareBoardlistener puts all three into the shared page.
                if (NoteDescActivity.this.subject != null && NoteDescActivity.this.tid != null && NoteDescActivity.this.titlename != null) {
                    ShareBoardConfig config = new ShareBoardConfig();
                    config.setTitleVisibility(false);
                    config.setIndicatorVisibility(false);
                    // Shows three platforms plus one custom button. shareBoardlistener receives a
                    // null platform for that custom button and tells it apart by its keyword.
                    new ShareAction(NoteDescActivity.this).setDisplayList(SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE).addButton("微博", "umeng_sharebutton_custom", "umeng_socialize_sina", "umeng_socialize_sina").setShareboardclickCallback(NoteDescActivity.this.shareBoardlistener).open(config);
                }
            }
        });
        // Shows or hides the floor-jump panel on every tap. When replies are allowed and the user
        // is not logged in, it also opens the login screen.
        this.pinlun.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                if (NoteDescActivity.this.loucengLayout.getVisibility() == View.VISIBLE) {
                    NoteDescActivity.this.loucengLayout.setVisibility(View.GONE);
                } else {
                    NoteDescActivity.this.loucengLayout.setVisibility(View.VISIBLE);
                }
                // When replying is blocked, the tap only toggles the panel and never asks for
                // login.
                if (NoteDescActivity.this.stop_reply.equals("1")) {
                    return;
                }
                if (!Util.isLoinged()) {
                    NoteDescActivity.this.startActivity(new Intent(NoteDescActivity.this, ActivityLogin.class));
                }
            }
        });
    }

    /**
     * Looks up every view and attaches the listeners that depend on them: compose box, list
     * scrolling and paging, back navigation, refresh, send, photo pick and the floor seek bar.
     */
    public void initView() {
        this.firstFoorTv = (TextView) findViewById(R.id.first_foor_tv);
        this.lastFoorTv = (TextView) findViewById(R.id.last_foor_tv);
        this.goFoorLayout = (RelativeLayout) findViewById(R.id.go_layout);
        this.loucengLayout = (RelativeLayout) findViewById(R.id.louceng_layout);
        this.indicator = (LinearLayout) findViewById(R.id.layout_indicator);
        this.tvIndicator = (TextView) findViewById(R.id.tv_indicator);
        this.indicatorSeekBar = (IndicatorSeekBar) findViewById(R.id.indicator_seek_bar);
        // One loading dialog shared by all requests in this screen. Each request shows it before
        // sending and dismisses it in both its success and error listeners, after checking that
        // the activity is not finishing.
        this.dialog2 = Util.creatloaddialog(this, "");
        this.requestQueue = HelperVolley.getInstance().getRequestQueue();
        this.addGroupLayout = (LinearLayout) findViewById(R.id.add_group_layout);
        this.pinlun = (RelativeLayout) findViewById(R.id.pinlun);
        this.back = (ImageView) findViewById(R.id.back);
        this.photo = (RelativeLayout) findViewById(R.id.camera);
        this.cameranums = (TextView) findViewById(R.id.cameranums);
        this.input = (EditText) findViewById(R.id.input);
        this.tipDisableReplyView = findViewById(R.id.disable_reply_tip);
        // Tapping the disabled-reply tip shows the reason the last load stored.
        this.tipDisableReplyView.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                NoteDescActivity.this.showToast(NoteDescActivity.this.disableReplyReason);
            }
        });
        this.send = (TextView) findViewById(R.id.fasong);
        this.liner = (LinearLayout) findViewById(R.id.liner);
        this.discuss = (TextView) findViewById(R.id.numfordiscus);
        this.shouchang = (ImageView) findViewById(R.id.keep);
        this.share = (ImageView) findViewById(R.id.share);
        this.huifuLayout = (RelativeLayout) findViewById(R.id.huifu_layout);
        this.check_ll = (LinearLayout) findViewById(R.id.check_state_ll);
        this.check_faild_ll = (LinearLayout) findViewById(R.id.tiezi_check_faild_ll);
        this.check_iv = (ImageView) findViewById(R.id.tiezi_check_iv);
        this.check_state_des = (TextView) findViewById(R.id.tiezi_check_state_des);
        this.check_failed_des = (TextView) findViewById(R.id.tiezi_check_faild_des);
        // Shows the not-allowed toast on a tap while stop_reply is "1". Once a load blocks
        // replies, the input is also made non-focusable, so it cannot be typed into.
        this.input.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                if (NoteDescActivity.this.stop_reply.equals("1")) {
                    Toast.makeText(NoteDescActivity.this, "该帖不允许回复", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Gaining focus swaps the bottom bar from the counts row to the photo and send buttons.
        // Losing focus swaps them back and hides the keyboard.
        this.input.setOnFocusChangeListener(new OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    NoteDescActivity.this.photo.setVisibility(View.VISIBLE);
                    NoteDescActivity.this.send.setVisibility(View.VISIBLE);
                    NoteDescActivity.this.liner.setVisibility(View.GONE);
                    return;
                }
                NoteDescActivity.this.photo.setVisibility(View.GONE);
                NoteDescActivity.this.send.setVisibility(View.GONE);
                NoteDescActivity.this.liner.setVisibility(View.VISIBLE);
                NoteDescActivity.this.imm.hideSoftInputFromWindow(NoteDescActivity.this.input.getWindowToken(), 0);
            }
        });
        this.notetitle = (TextView) findViewById(R.id.notetitle);
        this.see = (TextView) findViewById(R.id.see);
        this.replytext = (TextView) findViewById(R.id.reply);
        this.globalrelativelayout = (RelativeLayout) findViewById(R.id.globalrelativelayout);
        this.recyclerview = (RecyclerView) findViewById(R.id.recyclerview);
        this.mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.id_swipe_ly);
        // The "input_method" string is the platform's input-method service name, so this returns
        // the InputMethodManager used to show and hide the keyboard.
        this.imm = (InputMethodManager) getSystemService("input_method");
        this.recyclerview.setLayoutManager(new LinearLayoutManager(this));
        // Handles three things while the list scrolls: it gates pull-to-refresh, hides the
        // keyboard and moves the floor indicator. It also loads the next page when the list
        // reaches its bottom.
        this.recyclerview.addOnScrollListener(new RycOnScrollListener() {

            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int top;
                // Pull-to-refresh is enabled only while the first visible child's top is at least
                // 75dp; with no children it stays enabled. On a 3x screen 75dp is 225px, so a
                // first child at top 240 enables refresh and one at top 100 disables it.
                if (recyclerView == null || recyclerView.getChildCount() == 0) {
                    top = Util.dp2px(NoteDescActivity.this, 75.0f);
                } else {
                    top = recyclerView.getChildAt(0).getTop();
                }
                NoteDescActivity.this.mSwipeLayout.setEnabled(top >= Util.dp2px(NoteDescActivity.this, 75.0f));
                // Scrolling dismisses the keyboard whenever the input method is active.
                if (NoteDescActivity.this.imm.isActive()) {
                    NoteDescActivity.this.imm.hideSoftInputFromWindow(NoteDescActivity.this.input.getWindowToken(), 0);
                }
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager != null && (layoutManager instanceof LinearLayoutManager)) {
                    // The last visible adapter position is used directly as an index into
                    // viewThreadList. The post at that index sets the seek bar to its floor
                    // number, for example a post with position "12" moves the indicator to 12.
                    int lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                    if (NoteDescActivity.this.viewThreadList.size() > lastVisibleItemPosition && lastVisibleItemPosition >= 0) {
                        ViewThread thread = NoteDescActivity.this.viewThreadList.get(lastVisibleItemPosition);
                        try {
                            // A post whose position is not numeric throws here; the exception is
                            // caught and the indicator stays where it was.
                            int position = Integer.parseInt(thread.getPosition());
                            if (position >= 0) {
                                NoteDescActivity.this.indicatorSeekBar.setProgress(position);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Loads the next page only while pages remain, and appends it because the lable is
            // empty. For example, nowpage 1 and totalpage 4 requests page "2".
            public void onBottom() {
                super.onBottom();
                if (NoteDescActivity.this.nowpage < NoteDescActivity.this.totalpage) {
                    NoteDescActivity.this.nowpage = NoteDescActivity.this.nowpage + 1;
                    NoteDescActivity.this.initStringRequestGet(NoteDescActivity.this.nowpage + "", "", "");
                }
            }
        });
        // Finishes with result 2 and flag "update" when flag is set, otherwise with result 2001.
        this.back.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                if (NoteDescActivity.this.flag != null) {
                    Intent intent = new Intent();
                    intent.putExtra("flag", "update");
                    NoteDescActivity.this.setResult(2, intent);
                    NoteDescActivity.this.finish();
                    return;
                }
                NoteDescActivity.this.setResult(2001, new Intent());
                NoteDescActivity.this.finish();
            }
        });
        // Sets up the toast manager used for the custom toasts that the request listeners show.
        this.managerToast = ManagerToast.getInstance();
        this.managerToast.initToastManager(this);
        // The reload does not start at once; it is posted as REFRESH_COMPLETE and runs 600 ms
        // later, and its handler also stops the spinner.
        this.mSwipeLayout.setOnRefreshListener(new OnRefreshListener() {
            public void onRefresh() {
                NoteDescActivity.this.mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 600);
            }
        });
        this.mSwipeLayout.setColorSchemeColors(new int[]{getResources().getColor(R.color.backgroundcolor), getResources().getColor(R.color.titlegreen)});
        // Sends the compose text. Not logged in: opens the login screen. Empty text: shows a toast
        // and sends nothing.
        this.send.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (Util.isLoinged()) {
                    NoteDescActivity.this.message = NoteDescActivity.this.input.getText().toString();
                    if (TextUtils.isEmpty(NoteDescActivity.this.message)) {
                        Toast.makeText(NoteDescActivity.this, "请输入评论内容", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The loading dialog is shown before either request is built, and each
                    // request's own listener dismisses it.
                    if (!NoteDescActivity.this.isFinishing() && NoteDescActivity.this.dialog2 != null) {
                        NoteDescActivity.this.dialog2.show();
                    }
                    NoteDescActivity.this.imm.hideSoftInputFromWindow(NoteDescActivity.this.input.getWindowToken(), 0);
                    // The send mode chooses the call. initStringRequestReplyGet can throw only
                    // from URLEncoder with "utf-8", a charset every Java platform must support.
                    if (1 == NoteDescActivity.this.lable) {
                        try {
                            NoteDescActivity.this.initStringRequestReplyGet();
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        } finally {
                            if (!NoteDescActivity.this.isFinishing() && NoteDescActivity.this.dialog2 != null && NoteDescActivity.this.dialog2.isShowing()) {
                                NoteDescActivity.this.dialog2.show();
                            }
                        }
                    } else if (2 == NoteDescActivity.this.lable) {
                        NoteDescActivity.this.alterPinglun(NoteDescActivity.this.message);
                        return;
                    } else {
                        return;
                    }
                }
                NoteDescActivity.this.startActivity(new Intent(NoteDescActivity.this, ActivityLogin.class));
            }
        });
        // Opens the picture picker for logged-in users. Otherwise it opens login with flag "note".
        // The chosen image comes back through onActivityResult and is uploaded from there.
        this.photo.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (Util.isLoinged()) {
                    UtilPicture.pictrueSelect(NoteDescActivity.this);
                    return;
                }
                Intent intent = new Intent(NoteDescActivity.this, ActivityLogin.class);
                intent.putExtra("flag", "note");
                NoteDescActivity.this.startActivity(intent);
            }
        });
        this.addGroupLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                TextUtils.isEmpty(NoteDescActivity.this.gcid);
            }
        });
        // The same LayoutParams object is changed on every progress event and then set again,
        // which makes the indicator bubble lay out at its new margin.
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.indicator.getLayoutParams();
        this.indicatorSeekBar.setOnSeekBarChangeListener(new IndicatorSeekBar.OnIndicatorSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, float rawProgress) {
                NoteDescActivity.this.tvIndicator.setText(String.valueOf(progress));
                // The bubble's left margin follows the raw progress value passed by
                // IndicatorSeekBar, so the floor number shown moves along with the thumb.
                params.leftMargin = (int) rawProgress;
                NoteDescActivity.this.indicator.setLayoutParams(params);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Jumps to the floor number shown in the indicator. It first closes the jump panel.
        this.goFoorLayout.setOnClickListener(new OnClickListener() {

            public void onClick(View view) {
                if (NoteDescActivity.this.loucengLayout.getVisibility() == View.VISIBLE) {
                    NoteDescActivity.this.loucengLayout.setVisibility(View.GONE);
                }
                String position = NoteDescActivity.this.tvIndicator.getText().toString().trim();
                if (!TextUtils.isEmpty(position)) {
                    // An empty text or floor "0" is ignored.
                    if (!position.equals("0")) {
                        // Looks for the floor in the posts already loaded. A match scrolls there
                        // directly, and ipid goes back to -1 right after.
                        for (int i = 0; i < NoteDescActivity.this.viewThreadList.size(); i++) {
                            if (position.equals(NoteDescActivity.this.viewThreadList.get(i).getPosition())) {
                                NoteDescActivity.this.ipid = i;
                                break;
                            }
                        }
                        if (NoteDescActivity.this.ipid != -1) {
                            Log.e("定位位置pid" + NoteDescActivity.this.pid, "位置：" + NoteDescActivity.this.ipid);
                            NoteDescActivity.this.recyclerview.scrollToPosition(NoteDescActivity.this.ipid);
                            NoteDescActivity.this.ipid = -1;
                        } else {
                            // When the floor is not loaded, it requests page "0" with that
                            // position. Because the lable is empty, the returned posts are
                            // appended to the current list, and the response handler scrolls to
                            // the matching floor.
                            NoteDescActivity.this.initStringRequestGet(String.valueOf(0), "", position);
                        }
                        // Moves the seek bar to the chosen floor. The text was written from an int
                        // progress, so it parses.
                        NoteDescActivity.this.indicatorSeekBar.setProgress(Integer.valueOf(position).intValue());
                    }
                }
            }
        });
    }

    /**
     * Joins the group chats in gcids and, on success, opens the group chat screen. The loading
     * dialog is shown for the whole request.
     */
    private void joinGroup(final String gcids) {
        if (!isFinishing() && this.dialog2 != null) {
            this.dialog2.show();
        }
        // The URL carries the auth token and user id from the cache, with gcids appended as given.
        String url = UtilString.JOIN_QUNZU + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&gcids=" + gcids;
        StringRequest stringRequest = new MyStringObjectRequest(url, new Listener<String>() {
            public void onResponse(String response) {
                if (!(NoteDescActivity.this.isFinishing() || NoteDescActivity.this.dialog2 == null)) {
                    NoteDescActivity.this.dialog2.dismiss();
                }
                try {
                    GroupChat gc;
                    JSONObject object = new JSONObject(response);
                    if (object.has("result")) {
                        // On result 1 it records the group as joined when data is present, then
                        // opens the chat. Any other result shows the server's msg.
                        if (1 == object.getInt("result")) {
                            Toast.makeText(NoteDescActivity.this, "加入成功", Toast.LENGTH_SHORT).show();
                            if (object.has("data")) {
                                gc = new GroupChat();
                                JSONObject gcObject = object.getJSONObject("data");
                                if (gcObject.has("gcid")) {
                                    gc.setGcid(String.valueOf(gcObject.get("gcid")));
                                }
                                if (gcObject.has("name")) {
                                    gc.setName(String.valueOf(gcObject.get("name")));
                                }
                                if (gcObject.has("icon")) {
                                    gc.setIcon(String.valueOf(gcObject.get("icon")));
                                }
                                gc.setIngroup("1");
                                // The group is stored in LocalApplication.groupMap under its gcid
                                // with ingroup "1". A gcid missing from data leaves the key as
                                // whatever getGcid() returns on a new GroupChat.
                                LocalApplication.groupMap.put(gc.getGcid(), gc);
                            }
                            Intent intent = new Intent(NoteDescActivity.this, EChatActivity.class);
                            // The chat session key is built as "2_" + gcids + "_10000", so gcids
                            // "88" gives "2_88_10000". The same gcids is passed as PeerId.
                            intent.putExtra("chat_session_key", "2_" + gcids + "_" + 10000);
                            intent.putExtra("PeerId", String.valueOf(gcids));
                            intent.putExtra("flag", 10000);
                            NoteDescActivity.this.startActivity(intent);
                            return;
                        }
                        Toast.makeText(NoteDescActivity.this, object.get("msg").toString(), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        }, new ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                if (!(NoteDescActivity.this.isFinishing() || NoteDescActivity.this.dialog2 == null)) {
                    NoteDescActivity.this.dialog2.dismiss();
                }
            }
        });
        stringRequest.setTag("joinGroup");
        stringRequest.setShouldCache(false);
        this.requestQueue.add(stringRequest);
    }

    /**
     * Handles the back key. The adapter gets the first chance to consume it through onBackPress.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.noteDescVerticalAdapter != null && this.noteDescVerticalAdapter.onBackPress()) {
                return true;
            }
            Intent intent = new Intent();
            // With flag set, it reports result 2 with "update" and leaves finishing to the default
            // key handling. Otherwise it reports 2001 and finishes.
            if (this.flag != null) {
                intent.putExtra("flag", "update");
                setResult(2, intent);
            } else {
                setResult(2001, intent);
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Creates the ResponseMeg that the load and reply handlers fill with each response's result
     * and msg.
     */
    public void initDataObject() {
        this.responseMeg = new ResponseMeg();
    }

    /**
     * Creates the empty post list and the adapter. The adapter's long-press callback opens a
     * BottomDialog of actions for the tapped post.
     */
    public void initData() {
        this.viewThreadList = new ArrayList<>();
        this.noteDescVerticalAdapter = new NoteDescVerticalAdapter(this, this.viewThreadList, (mViewThread, postion) -> {
            // The dialog is built with 0 when the post author's id equals the cached user's id and
            // with 1 otherwise. The action handlers below check getLable() against 0 to allow
            // editing or deleting the whole thread.
            if (!mViewThread.getAuthorid().equals(((User) LocalApplication.cache.getAsObject("USER")).getEc_uid())) {
                this.bottomDialog = new BottomDialog(this, R.style.DialogTheme, 1);
            } else {
                this.bottomDialog = new BottomDialog(this, R.style.DialogTheme, 0);
            }
            // Post and position are handed to the dialog before it shows. It is only shown when
            // the activity is not finishing.
            if (!isFinishing()) {
                this.bottomDialog.setViewThread(mViewThread);
                this.bottomDialog.setPostion(postion);
                if (!this.bottomDialog.isShowing()) {
                    this.bottomDialog.show();
                }
            }
            // A new listener is set for each long-press, so each action works on the post and
            // position the dialog was given.
            this.bottomDialog.setYesOnclickListener(new BottomDialog.onYesOnclickListener() {

                public void alterOnclick(ViewThread thread, int viewThreadpostion) {
                    if (!(NoteDescActivity.this.bottomDialog == null || NoteDescActivity.this.isFinishing())) {
                        NoteDescActivity.this.bottomDialog.dismiss();
                    }
                    // Own post at position 0: opens the full editor with request code 1000. That
                    // result, when OK, reloads the thread from page 1.
                    if (viewThreadpostion == 0 && NoteDescActivity.this.bottomDialog.getLable() == 0) {
                        Intent aintent = new Intent(NoteDescActivity.this, ActivityEditor.class);
                        aintent.putExtra("flag", "alternote");
                        aintent.putExtra("fid", thread.getFid());
                        aintent.putExtra("tid", thread.getTid());
                        aintent.putExtra("pid", thread.getPid());
                        NoteDescActivity.this.startActivityForResult(aintent, 1000);
                    } else if (NoteDescActivity.this.bottomDialog.getLable() == 0) {
                        NoteDescActivity.this.input.requestFocus();
                        NoteDescActivity.this.repquote = thread.getPid();
                        // Removes markup with a lazy tag pattern, so "<p>Hi <b>all</b></p>"
                        // becomes "Hi all", and places the cursor at the end of the text.
                        String str = thread.getMessage().replaceAll("<.+?>", "");
                        NoteDescActivity.this.input.setText(str);
                        NoteDescActivity.this.input.setSelection(str.length());
                        NoteDescActivity.this.imm.showSoftInput(NoteDescActivity.this.input, 0);
                        NoteDescActivity.this.lable = 2;
                    }
                }

                // Asks for confirmation, then deletes. For its own post at position 0 it deletes
                // the whole thread; in every other case it deletes only that post.
                public void deleteOnClick(ViewThread thread, int viewThreadpostion) {
                    if (!(NoteDescActivity.this.bottomDialog == null || NoteDescActivity.this.isFinishing())) {
                        NoteDescActivity.this.bottomDialog.dismiss();
                    }
                    if (viewThreadpostion == 0 && NoteDescActivity.this.bottomDialog.getLable() == 0) {
                        NoteDescActivity.this.customDialog = new CustomDialog(NoteDescActivity.this, R.style.DialogTheme, "确定删除该帖?", "取消", "确定");
                        NoteDescActivity.this.customDialog.setNoOnclickListener(() -> {
                            if (!(NoteDescActivity.this.customDialog == null || NoteDescActivity.this.isFinishing())) {
                                NoteDescActivity.this.customDialog.dismiss();
                            }
                        });
                        NoteDescActivity.this.customDialog.setYesOnclickListener(() -> {
                            if (!(NoteDescActivity.this.customDialog == null || NoteDescActivity.this.isFinishing())) {
                                NoteDescActivity.this.customDialog.dismiss();
                            }
                            NoteDescActivity.this.delTieZi();
                        });
                        if (!(NoteDescActivity.this.customDialog == null || NoteDescActivity.this.isFinishing())) {
                            NoteDescActivity.this.customDialog.show();
                        }
                    } else {
                        NoteDescActivity.this.customDialog = new CustomDialog(NoteDescActivity.this, R.style.DialogTheme, "确定删除该评论?", "取消", "确定");
                        NoteDescActivity.this.customDialog.setNoOnclickListener(() -> {
                            if (!(NoteDescActivity.this.customDialog == null || NoteDescActivity.this.isFinishing())) {
                                NoteDescActivity.this.customDialog.dismiss();
                            }
                        });
                        NoteDescActivity.this.customDialog.setYesOnclickListener(() -> {
                            if (!(NoteDescActivity.this.customDialog == null || NoteDescActivity.this.isFinishing())) {
                                NoteDescActivity.this.customDialog.dismiss();
                            }
                            // The list position is captured here, and delPinglun removes that
                            // index from viewThreadList on success.
                            NoteDescActivity.this.delPinglun(thread.getPid(), viewThreadpostion);
                        });
                        if (!(NoteDescActivity.this.customDialog == null || NoteDescActivity.this.isFinishing())) {
                            NoteDescActivity.this.customDialog.show();
                        }
                    }
                }

                // Focuses the compose box for a reply. The tapped post's id is kept as repquote,
                // so the reply quotes it.
                public void pinglubOnClick(ViewThread thread, int viewThreadpostion) {
                    if (!(NoteDescActivity.this.bottomDialog == null || NoteDescActivity.this.isFinishing())) {
                        NoteDescActivity.this.bottomDialog.dismiss();
                    }
                    NoteDescActivity.this.input.requestFocus();
                    NoteDescActivity.this.repquote = thread.getPid();
                    // Position 0 is the thread's first post, so repquote is cleared and the reply
                    // goes to the thread itself with the thread-starter hint.
                    if (viewThreadpostion == 0) {
                        NoteDescActivity.this.input.setHint("回复楼主:");
                        NoteDescActivity.this.repquote = "";
                        NoteDescActivity.this.imm.showSoftInput(NoteDescActivity.this.input, 0);
                        return;
                    }
                    NoteDescActivity.this.input.setHint("回复" + thread.getAuthor() + ":");
                    NoteDescActivity.this.imm.showSoftInput(NoteDescActivity.this.input, 0);
                }

                // Opens the report dialog. It is created once and reused for later reports.
                public void jubaoOnClick(ViewThread thread, int viewThreadpostion) {
                    if (!(NoteDescActivity.this.bottomDialog == null || NoteDescActivity.this.isFinishing())) {
                        NoteDescActivity.this.bottomDialog.dismiss();
                    }
                    if (NoteDescActivity.this.tailDialog == null) {
                        NoteDescActivity.this.tailDialog = new TailDialog(NoteDescActivity.this, "举报", "请输入举报内容", "", "取消", "确定");
                    }
                    // 每次都绑定当前被举报的帖子
                    NoteDescActivity.this.onclickListener = new TailDialog.OnclickListener() {

                        public void onNoClick() {
                            if (!(NoteDescActivity.this.tailDialog == null || NoteDescActivity.this.isFinishing())) {
                                NoteDescActivity.this.tailDialog.dismiss();
                            }
                        }

                        // An empty report is refused with a toast and the dialog stays open.
                        // Otherwise the dialog closes and juBao sends the report.
                        public void onYesOnclick(String editText) {
                            if (TextUtils.isEmpty(editText)) {
                                Toast.makeText(NoteDescActivity.this, "请输入举报内容", Toast.LENGTH_SHORT).show();
                            } else {
                                if (!(NoteDescActivity.this.tailDialog == null || NoteDescActivity.this.isFinishing())) {
                                    NoteDescActivity.this.tailDialog.dismiss();
                                }
                                NoteDescActivity.this.juBao(thread.getFid(), thread.getTid(), editText, thread.getPid());
                            }
                        }
                    };
                    NoteDescActivity.this.tailDialog.setOnClickListener(NoteDescActivity.this.onclickListener);
                    if (!NoteDescActivity.this.isFinishing()) {
                        NoteDescActivity.this.tailDialog.show();
                    }
                }

                public void cancleOnClick(ViewThread thread, int viewThreadpostion) {
                    if (!(NoteDescActivity.this.bottomDialog == null || NoteDescActivity.this.isFinishing())) {
                        NoteDescActivity.this.bottomDialog.dismiss();
                    }
                }
            });
        }) {
            // Passes the reply click to the adapter's own handling unchanged.
            public void onNDAReplyClick(int position) {
                super.onNDAReplyClick(position);
            }
        };
        this.recyclerview.setAdapter(this.noteDescVerticalAdapter);
    }

    /**
     * Sends a report for one post with its forum, thread and post ids and the user's text. Only a
     * toast shows the result.
     */
    private void juBao(String fid, String tid, String content, String pid) {
        String encodedContent;
        // The report text is URL-encoded as UTF-8. If encoding throws, the raw text is used
        // instead.
        try {
            encodedContent = URLEncoder.encode(content, "utf-8");
        } catch (UnsupportedEncodingException e) {
            encodedContent = content;
        }
        StringBuilder stringBuffer = new StringBuilder();
        stringBuffer.append(UtilString.JUBAO_TIEZZI);
        stringBuffer.append("&pid=");
        stringBuffer.append(pid);
        stringBuffer.append("&fid=");
        stringBuffer.append(fid);
        stringBuffer.append("&tid=");
        stringBuffer.append(tid);
        stringBuffer.append("&message=");
        stringBuffer.append(encodedContent);
        stringBuffer.append("&username=");
        // The cached user name is encoded with Uri.encode before it goes into the query.
        stringBuffer.append(Uri.encode(((User) LocalApplication.cache.getAsObject("USER")).getEc_username()));
        stringBuffer.append("&ec_auth3=");
        stringBuffer.append(LocalApplication.cache.getAsString("EC_AUTH3"));
        stringBuffer.append("&ec_uid=");
        stringBuffer.append(((User) LocalApplication.cache.getAsObject("USER")).getEc_uid());
        MyStringObjectRequest request = new MyStringObjectRequest(stringBuffer.toString(), new Listener<String>() {

            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("result")) {
                        // The result is compared as a string, so both numeric 1 and "1" count as
                        // success. Any other result shows the server's msg.
                        if (jsonObject.get("result").toString().equals("1")) {
                            Toast.makeText(NoteDescActivity.this, "举报成功", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(NoteDescActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        }, new ErrorListener() {
            // Network errors show nothing and change no state.
            public void onErrorResponse(VolleyError error) {
            }
        });
        request.setTag("delPinglun");
        request.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    /**
     * Deletes one post by pid. On success it removes the entry at viewThreadpostion from the list.
     */
    private void delPinglun(String pid, final int viewThreadpostion) {
        if (!(this.dialog2 == null || isFinishing())) {
            this.dialog2.show();
        }
        StringBuilder stringBuffer = new StringBuilder();
        stringBuffer.append(UtilString.DEL_POST);
        stringBuffer.append("&pid=");
        stringBuffer.append(pid);
        stringBuffer.append("&ec_auth3=");
        stringBuffer.append(LocalApplication.cache.getAsString("EC_AUTH3"));
        stringBuffer.append("&ec_uid=");
        stringBuffer.append(((User) LocalApplication.cache.getAsObject("USER")).getEc_uid());
        MyStringObjectRequest request = new MyStringObjectRequest(stringBuffer.toString(), new Listener<String>() {

            public void onResponse(String response) {
                if (!(NoteDescActivity.this.dialog2 == null || NoteDescActivity.this.isFinishing())) {
                    NoteDescActivity.this.dialog2.dismiss();
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("result")) {
                        if (jsonObject.get("result").toString().equals("1")) {
                            Toast.makeText(NoteDescActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                            // Removes by the index captured when the dialog opened. It relies on
                            // the list not having been reloaded or reordered since, because
                            // otherwise a different entry would be removed.
                            NoteDescActivity.this.viewThreadList.remove(viewThreadpostion);
                            if (NoteDescActivity.this.noteDescVerticalAdapter != null) {
                                NoteDescActivity.this.noteDescVerticalAdapter.notifyDataSetChanged();
                                return;
                            }
                            return;
                        }
                        Toast.makeText(NoteDescActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        }, new ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                if (!(NoteDescActivity.this.dialog2 == null || NoteDescActivity.this.isFinishing())) {
                    NoteDescActivity.this.dialog2.dismiss();
                }
            }
        });
        request.setTag("delPinglun");
        request.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    /**
     * Deletes the whole thread by tid. On success it closes this screen.
     */
    private void delTieZi() {
        if (!(this.dialog2 == null || isFinishing())) {
            this.dialog2.show();
        }
        StringBuilder stringBuffer = new StringBuilder();
        stringBuffer.append(UtilString.DEL_POST_THREAD);
        stringBuffer.append("&tid=");
        stringBuffer.append(this.tid);
        stringBuffer.append("&ec_auth3=");
        stringBuffer.append(LocalApplication.cache.getAsString("EC_AUTH3"));
        stringBuffer.append("&ec_uid=");
        stringBuffer.append(((User) LocalApplication.cache.getAsObject("USER")).getEc_uid());
        MyStringObjectRequest request = new MyStringObjectRequest(stringBuffer.toString(), new Listener<String>() {

            public void onResponse(String response) {
                if (!(NoteDescActivity.this.dialog2 == null || NoteDescActivity.this.isFinishing())) {
                    NoteDescActivity.this.dialog2.dismiss();
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("result")) {
                        if (jsonObject.get("result").toString().equals("1")) {
                            Toast.makeText(NoteDescActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                            // After the thread is deleted it finishes, so result codes already set
                            // through setResult go back to the caller.
                            NoteDescActivity.this.finish();
                            return;
                        }
                        Toast.makeText(NoteDescActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        }, new ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                if (!(NoteDescActivity.this.dialog2 == null || NoteDescActivity.this.isFinishing())) {
                    NoteDescActivity.this.dialog2.dismiss();
                }
            }
        });
        request.setTag("delTieZi");
        request.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    /**
     * Saves an inline edit of the post whose id is in repquote. It sends the new text, an empty
     * subject and any uploaded aid.
     */
    private void alterPinglun(String message) {
        if (!(this.dialog2 == null || isFinishing())) {
            this.dialog2.show();
        }
        String encodedMessage;
        try {
            // The edited text is URL-encoded as UTF-8, falling back to the raw text if encoding
            // throws.
            encodedMessage = URLEncoder.encode(message, "utf-8");
        } catch (UnsupportedEncodingException e) {
            encodedMessage = message;
        }
        StringBuilder stringBuffer = new StringBuilder();
        stringBuffer.append(UtilString.POST_EDIT_SAVE);
        stringBuffer.append("&pid=");
        stringBuffer.append(this.repquote);
        stringBuffer.append("&message=");
        stringBuffer.append(encodedMessage);
        stringBuffer.append("&subject=");
        stringBuffer.append("");
        stringBuffer.append("&aid=");
        stringBuffer.append(this.aid);
        stringBuffer.append("&ec_auth3=");
        stringBuffer.append(LocalApplication.cache.getAsString("EC_AUTH3"));
        stringBuffer.append("&ec_uid=");
        stringBuffer.append(((User) LocalApplication.cache.getAsObject("USER")).getEc_uid());
        MyStringObjectRequest stringRequest = new MyStringObjectRequest(stringBuffer.toString(), new Listener<String>() {

            public void onResponse(String response) {
                if (!(NoteDescActivity.this.dialog2 == null || NoteDescActivity.this.isFinishing())) {
                    NoteDescActivity.this.dialog2.dismiss();
                }
                // The compose state is reset before the body is parsed, so lable, aid, text, hint
                // and the image marker return to new-reply mode even when the edit fails.
                NoteDescActivity.this.lable = 1;
                NoteDescActivity.this.aid = "";
                NoteDescActivity.this.input.setText("");
                NoteDescActivity.this.input.setHint("写评论");
                NoteDescActivity.this.cameranums.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("result")) {
                        if (jsonObject.get("result").toString().equals("1")) {
                            Toast.makeText(NoteDescActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                            // A successful edit reloads page 1 and replaces the list, so the
                            // edited post shows its new text.
                            NoteDescActivity.this.doReceive();
                            return;
                        }
                        Toast.makeText(NoteDescActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        }, new ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                if (!(NoteDescActivity.this.dialog2 == null || NoteDescActivity.this.isFinishing())) {
                    NoteDescActivity.this.dialog2.dismiss();
                }
                Log.e("http", "onErrorResponse");
            }
        });
        stringRequest.setTag("alterPinglun");
        stringRequest.setShouldCache(false);
        this.requestQueue.add(stringRequest);
    }

    /**
     * Loads one page of the thread and applies it to the views. lable "init" replaces the list and
     * any other value appends. A non-empty position requests the page containing that floor and
     * scrolls to it.
     */
    public void initStringRequestGet(String page, final String lable, final String position) {
        String URL = "http://api.bbs.forum.example/index.php?r=forum/viewThread&tid=" + this.tid + "&flag=1&page=" + page;
        // The auth token and user id are added only when logged in; anonymous loads omit them.
        if (Util.isLoinged()) {
            URL = URL + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        }
        if (!TextUtils.isEmpty(position)) {
            URL = URL + "&position=" + position;
        }
        if (!(isFinishing() || this.dialog2 == null)) {
            this.dialog2.show();
        }
        this.stringRequest = new MyStringObjectRequest(URL, new Listener<String>() {
            public void onResponse(String response) {
                try {
                    if (!(NoteDescActivity.this.isFinishing() || NoteDescActivity.this.dialog2 == null)) {
                        NoteDescActivity.this.dialog2.dismiss();
                    }
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("result")) {
                        // result and msg are stored in the shared ResponseMeg. msg is overwritten
                        // only when the response carries one.
                        NoteDescActivity.this.responseMeg.setResult(jsonObject.getString("result"));
                        if (jsonObject.has("msg")) {
                            NoteDescActivity.this.responseMeg.setMsg(jsonObject.getString("msg"));
                        }
                        if ("1".equals(NoteDescActivity.this.responseMeg.getResult())) {
                            if (jsonObject.has("data")) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                // stop_reply "1" blocks replying: the input loses focusability and
                                // its text, the tip appears and gcid is kept. Any other value, or
                                // a missing key, shows the reply bar and hides the add-group
                                // layout.
                                if (data.has("stop_reply")) {
                                    NoteDescActivity.this.stop_reply = data.get("stop_reply").toString();
                                    if (NoteDescActivity.this.stop_reply.equals("1")) {
                                        NoteDescActivity.this.input.setFocusable(false);
                                        NoteDescActivity.this.input.setText("");
                                        // The reason comes from stop_reply_reason, or from the
                                        // fixed default text when that key is absent.
                                        NoteDescActivity.this.disableReplyReason = data.optString("stop_reply_reason", "板块已关闭，暂不支持回复");
                                        NoteDescActivity.this.tipDisableReplyView.setVisibility(View.VISIBLE);
                                        if (data.has("gcid")) {
                                            NoteDescActivity.this.gcid = data.get("gcid").toString();
                                        }
                                    } else {
                                        NoteDescActivity.this.tipDisableReplyView.setVisibility(View.GONE);
                                        NoteDescActivity.this.huifuLayout.setVisibility(View.VISIBLE);
                                        NoteDescActivity.this.addGroupLayout.setVisibility(View.GONE);
                                    }
                                } else {
                                    NoteDescActivity.this.tipDisableReplyView.setVisibility(View.GONE);
                                    NoteDescActivity.this.huifuLayout.setVisibility(View.VISIBLE);
                                    NoteDescActivity.this.addGroupLayout.setVisibility(View.GONE);
                                }
                                // The forum name replaces titlename, which is the title used when
                                // sharing.
                                if (data.has("forum")) {
                                    NoteDescActivity.this.titlename = data.getJSONObject("forum").getString("name");
                                }
                                if (data.has("page_info")) {
                                    JSONObject pageInfo = data.getJSONObject("page_info");
                                    if (pageInfo.has("total_page")) {
                                        // totalpage and nowpage come from the server, so
                                        // onBottom's paging check uses the server's idea of the
                                        // current page.
                                        NoteDescActivity.this.totalpage = pageInfo.getInt("total_page");
                                    }
                                    if (pageInfo.has("page")) {
                                        NoteDescActivity.this.nowpage = pageInfo.getInt("page");
                                    }
                                    // Each response carrying max_position resets the seek bar
                                    // range to 1..max_position with progress 1, and labels both
                                    // ends, for example "1楼" and "57楼" for 57.
                                    if (pageInfo.has("max_position")) {
                                        NoteDescActivity.this.max_position = pageInfo.getInt("max_position");
                                        NoteDescActivity.this.indicatorSeekBar.setMax(NoteDescActivity.this.max_position);
                                        NoteDescActivity.this.indicatorSeekBar.setProgress(1);
                                        NoteDescActivity.this.firstFoorTv.setText("1楼");
                                        NoteDescActivity.this.lastFoorTv.setText(NoteDescActivity.this.max_position + "楼");
                                    }
                                }
                                if (data.has("posts")) {
                                    // Only "init" starts a fresh list. Other loads add to the
                                    // existing one, which onResume clears before its own load.
                                    if ("init".equals(lable)) {
                                        NoteDescActivity.this.viewThreadList = new ArrayList<>();
                                    }
                                    JSONArray list = data.getJSONArray("posts");
                                    for (int i = 0; i < list.length(); i++) {
                                        JSONObject object = list.getJSONObject(i);
                                        ViewThread vt = new ViewThread();
                                        if (object.has("author")) {
                                            vt.setAuthor(object.getString("author"));
                                        }
                                        if (object.has("message")) {
                                            String originalString = object.getString("message");
                                            vt.setOrinalString(originalString);
                                            // The test is a plain substring match, so any message
                                            // containing the letters div goes through Jsoup. Every
                                            // div is cut out of the body, and those divs, with
                                            // their links removed, supply the text stored by
                                            // setYingyong.
                                            if (originalString.contains("div")) {
                                                /**
                                                 * parse()：通过HTML源码字符串转换为Document对象
                                                 * jsoup中Element类似于JavaScript中的节点标签对象。
                                                 */
                                                Document document = Jsoup.parse(originalString);
                                                /**
                                                 * select()：使用选择器，返回一组与指定CSS选择器匹配的标签节点的集合
                                                 */
                                                Elements eles = document.select("div");
                                                // Example: "<div>Quote <a>link</a> text</div>Reply".
                                                // editString holds the div's HTML. After removal,
                                                // body is the full parsed document, html and body
                                                // tags included, with just "Reply" inside. Yingyong
                                                // becomes "Quote text".
                                                String editString = eles.outerHtml();
                                                eles.remove();
                                                String body = document.outerHtml();
                                                Document document1 = Jsoup.parse(editString);
                                                Elements ele1 = document1.select("a");
                                                ele1.remove();
                                                vt.setYingyong(document1.text());
                                                vt.setMessage(body);
                                            } else {
                                                vt.setYingyong("");
                                                vt.setMessage(object.getString("message"));
                                            }
                                        }
                                        if (object.has("dateline")) {
                                            vt.setDateline(object.getString("dateline"));
                                        }
                                        if (object.has("position")) {
                                            vt.setPosition(object.getString("position"));
                                        }
                                        if (object.has("member_icon")) {
                                            vt.setMember_icon(object.getString("member_icon"));
                                        }
                                        if (object.has("tid")) {
                                            vt.setTid(object.getString("tid"));
                                        }
                                        if (object.has("pid")) {
                                            vt.setPid(object.getString("pid"));
                                        }
                                        if (object.has("authorid")) {
                                            vt.setAuthorid(object.getString("authorid"));
                                        }
                                        if (object.has("fid")) {
                                            String fid = object.getString("fid");
                                            vt.setFid(fid);
                                            // Every post with a fid calls obtainEnrollState, whose
                                            // isChecked guard sends at most one enroll check for
                                            // the activity.
                                            NoteDescActivity.this.obtainEnrollState(fid);
                                        }
                                        if (object.has("check_state")) {
                                            vt.setCheck_state(object.optString("check_state"));
                                        }
                                        if (object.has("check_remark")) {
                                            vt.setCheck_remark(object.optString("check_remark"));
                                        }
                                        NoteDescActivity.this.viewThreadList.add(vt);
                                    }
                                    // Reset before searching, so an index from an earlier load
                                    // cannot trigger a scroll.
                                    NoteDescActivity.this.ipid = -1;
                                    // A pending pid from the intent is looked up once in the
                                    // loaded posts and then cleared. The adapter is refreshed
                                    // before the scroll so the target row exists.
                                    if (NoteDescActivity.this.pid != null) {
                                        for (int i = 0; i < NoteDescActivity.this.viewThreadList.size(); i++) {
                                            if (NoteDescActivity.this.pid.equals(NoteDescActivity.this.viewThreadList.get(i).getPid())) {
                                                NoteDescActivity.this.ipid = i;
                                                break;
                                            }
                                        }
                                        NoteDescActivity.this.pid = null;
                                        NoteDescActivity.this.noteDescVerticalAdapter.setStop_reply(NoteDescActivity.this.stop_reply);
                                        // Hands the current list to the adapter. After an "init"
                                        // load this is a new list object, which the adapter would
                                        // not otherwise know about.
                                        NoteDescActivity.this.noteDescVerticalAdapter.setMdata(NoteDescActivity.this.viewThreadList);
                                        NoteDescActivity.this.noteDescVerticalAdapter.notifyDataSetChanged();
                                        if (NoteDescActivity.this.ipid != -1) {
                                            Log.e("定位位置pid" + NoteDescActivity.this.pid, "位置：" + NoteDescActivity.this.ipid);
                                            NoteDescActivity.this.recyclerview.scrollToPosition(NoteDescActivity.this.ipid);
                                            NoteDescActivity.this.ipid = -1;
                                        }
                                    } else {
                                        NoteDescActivity.this.noteDescVerticalAdapter.setStop_reply(NoteDescActivity.this.stop_reply);
                                        NoteDescActivity.this.noteDescVerticalAdapter.setMdata(NoteDescActivity.this.viewThreadList);
                                        NoteDescActivity.this.noteDescVerticalAdapter.notifyDataSetChanged();
                                        // After a floor jump, scrolls to the post whose position
                                        // equals the requested floor and moves the seek bar to it,
                                        // overriding the progress of 1 set above.
                                        if (!TextUtils.isEmpty(position)) {
                                            for (int i = 0; i < NoteDescActivity.this.viewThreadList.size(); i++) {
                                                if (position.equals(NoteDescActivity.this.viewThreadList.get(i).getPosition())) {
                                                    NoteDescActivity.this.ipid = i;
                                                    break;
                                                }
                                            }
                                            if (NoteDescActivity.this.ipid != -1) {
                                                Log.e("定位位置pid" + NoteDescActivity.this.pid, "位置：" + NoteDescActivity.this.ipid);
                                                NoteDescActivity.this.recyclerview.scrollToPosition(NoteDescActivity.this.ipid);
                                            }
                                            NoteDescActivity.this.indicatorSeekBar.setProgress(Integer.valueOf(position).intValue());
                                        }
                                    }
                                }
                                if (data.has("thread")) {
                                    JSONObject threadObject = data.getJSONObject("thread");
                                    if (threadObject.has("replies")) {
                                        NoteDescActivity.this.replytext.setText(threadObject.getString("replies"));
                                        // The reply count is shown in full in one place and capped
                                        // in the other: 1234 shows "999+", 57 shows "57". A
                                        // non-numeric count throws and is caught below, which
                                        // skips the rest of the thread block.
                                        if (Integer.valueOf(threadObject.getString("replies")).intValue() > 999) {
                                            NoteDescActivity.this.discuss.setText("999+");
                                        } else {
                                            NoteDescActivity.this.discuss.setText(threadObject.getString("replies"));
                                        }
                                    }
                                    if (threadObject.has("views")) {
                                        NoteDescActivity.this.see.setText(threadObject.getString("views"));
                                    }
                                    if (threadObject.has("subject")) {
                                        NoteDescActivity.this.notetitle.setText(threadObject.getString("subject"));
                                        // The thread subject also becomes the share description.
                                        NoteDescActivity.this.subject = threadObject.getString("subject");
                                    }
                                    // favorite is read with getString, so a thread object without
                                    // it throws and the review-state block below is skipped.
                                    if ("1".equals(threadObject.getString("favorite"))) {
                                        NoteDescActivity.this.isshouc = true;
                                        NoteDescActivity.this.shouchang.setImageResource(R.drawable.en_shouc);
                                    } else {
                                        NoteDescActivity.this.isshouc = false;
                                        NoteDescActivity.this.shouchang.setImageResource(R.drawable.shoucang);
                                    }
                                    String checkState = threadObject.optString("check_state");
                                    // An empty check_remark is replaced by a fixed message asking
                                    // the user to contact an administrator.
                                    String remake = TextUtils.isEmpty(threadObject.optString("check_remark")) ? "请联系管理员!" : threadObject.optString("check_remark");
                                    int checkStateValue;
                                    // An empty check_state counts as 0 and falls to the default
                                    // branch. A non-numeric value throws and is caught by the
                                    // outer handler.
                                    if (!TextUtils.isEmpty(checkState)) {
                                        checkStateValue = Integer.valueOf(checkState).intValue();
                                    } else {
                                        checkStateValue = 0;
                                    }
                                    // States 10 and 20 show the checking icon and gray text.
                                    // States 40 and 50 show the failed icon, red text and the
                                    // remark. State 30 and any other value hide both review rows.
                                    switch (checkStateValue) {
                                        case 10:
                                        case 20:
                                            NoteDescActivity.this.check_ll.setVisibility(View.VISIBLE);
                                            NoteDescActivity.this.check_faild_ll.setVisibility(View.GONE);
                                            NoteDescActivity.this.check_iv.setImageDrawable(NoteDescActivity.this.getResources().getDrawable(R.mipmap.tiezi_checking));
                                            NoteDescActivity.this.check_state_des.setText(R.string.tiezi_checking);
                                            NoteDescActivity.this.check_state_des.setTextColor(NoteDescActivity.this.getResources().getColor(R.color.gray_7));
                                            break;
                                        case 40:
                                        case 50:
                                            NoteDescActivity.this.check_ll.setVisibility(View.VISIBLE);
                                            NoteDescActivity.this.check_faild_ll.setVisibility(View.VISIBLE);
                                            NoteDescActivity.this.check_iv.setImageDrawable(NoteDescActivity.this.getResources().getDrawable(R.mipmap.tiezi_check_failed));
                                            NoteDescActivity.this.check_state_des.setText(R.string.tiezi_check_failed);
                                            NoteDescActivity.this.check_state_des.setTextColor(NoteDescActivity.this.getResources().getColor(R.color.red1));
                                            NoteDescActivity.this.check_failed_des.setText(remake);
                                            break;
                                        case 30:
                                            NoteDescActivity.this.check_ll.setVisibility(View.GONE);
                                            NoteDescActivity.this.check_faild_ll.setVisibility(View.GONE);
                                            break;
                                        default:
                                            NoteDescActivity.this.check_ll.setVisibility(View.GONE);
                                            NoteDescActivity.this.check_faild_ll.setVisibility(View.GONE);
                                            break;
                                    }
                                }
                            }
                            return;
                        }
                        // A result other than "1" shows the stored msg in a custom toast.
                        NoteDescActivity.this.managerToast.getCustomToast(NoteDescActivity.this.responseMeg.getMsg()).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new ErrorListener() {
            // A network failure dismisses the loading dialog and warns that the data shown may not
            // be current.
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (!(NoteDescActivity.this.isFinishing() || NoteDescActivity.this.dialog2 == null)) {
                    NoteDescActivity.this.dialog2.dismiss();
                }
                NoteDescActivity.this.managerToast.getCustomToast("网络连接错误，非最新数据，请稍后再试！").show();
            }
        });
        this.stringRequest.setTag("NOTEDESCACTIVITYSTRINGREQUEST");
        this.stringRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(this.stringRequest);
    }

    /**
     * Posts a new reply to the thread. repquote supplies the quoted post id, aid the uploaded
     * image, and message the URL-encoded text.
     */
    public void initStringRequestReplyGet() throws UnsupportedEncodingException {
        StringBuilder buffer = new StringBuilder();
        buffer.append("http://api.bbs.forum.example/index.php?r=forum/postReply");
        buffer.append("&ec_auth3=");
        buffer.append(LocalApplication.cache.getAsString("EC_AUTH3"));
        buffer.append("&ec_uid=");
        buffer.append(((User) LocalApplication.cache.getAsObject("USER")).getEc_uid());
        buffer.append("&tid=");
        buffer.append(this.tid);
        buffer.append("&aid=");
        buffer.append(this.aid);
        buffer.append("&repquote=");
        buffer.append(this.repquote);
        buffer.append("&message=");
        buffer.append(URLEncoder.encode(this.message, "utf-8"));
        this.stringRequest = new MyStringObjectRequest(buffer.toString(), new Listener<String>() {
            public void onResponse(String response) {
                if (!(NoteDescActivity.this.isFinishing() || NoteDescActivity.this.dialog2 == null)) {
                    NoteDescActivity.this.dialog2.dismiss();
                }
                // The compose box, quote target and attachment are cleared before parsing, so a
                // failed reply also discards the typed text.
                NoteDescActivity.this.input.setText("");
                NoteDescActivity.this.input.setHint("写评论...");
                NoteDescActivity.this.repquote = "";
                NoteDescActivity.this.aid = "";
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("result")) {
                        NoteDescActivity.this.responseMeg.setResult(jsonObject.getString("result"));
                        if (jsonObject.has("msg")) {
                            NoteDescActivity.this.responseMeg.setMsg(jsonObject.getString("msg"));
                        }
                        // Success hides the image marker and reloads page 1 with "init", so the
                        // new reply appears.
                        if ("1".equals(NoteDescActivity.this.responseMeg.getResult())) {
                            NoteDescActivity.this.cameranums.setVisibility(View.GONE);
                            NoteDescActivity.this.noteDescVerticalAdapter.notifyDataSetChanged();
                            NoteDescActivity.this.doReceive();
                            StringBuilder msg = new StringBuilder();
                            msg.append("回复");
                            msg.append(NoteDescActivity.this.responseMeg.getMsg());
                            msg.append("  ");
                            // A data value of "[]" is skipped because getJSONObject would throw on
                            // an array. With no usable data, no success toast is shown.
                            if (jsonObject.has("data") && !"[]".equals(jsonObject.getString("data"))) {
                                JSONObject dataObject = jsonObject.getJSONObject("data");
                                if (dataObject.has("extcredits1")) {
                                    NoteDescActivity.this.extcredits1 = dataObject.getString("extcredits1");
                                    if (dataObject.has("extcredits2")) {
                                        NoteDescActivity.this.extcredits2 = dataObject.getString("extcredits2");
                                        // The credit message is added only when both extcredits1
                                        // and extcredits2 are present. Example: msg "成功",
                                        // extcredits1 "2" and check_state 30 give "回复成功
                                        // 恭喜您，威望+2". State 10 or 20 gives the after-review text.
                                        // Any other state gives the failed-review text.
                                        if (dataObject.has("check_state") && dataObject.optInt("check_state") == 30) {
                                            msg.append("恭喜您，威望+").append(NoteDescActivity.this.extcredits1);
                                        } else if (dataObject.has("check_state") && (dataObject.optInt("check_state") == 10 || dataObject.optInt("check_state") == 20)) {
                                            msg.append("审核通过后威望+").append(NoteDescActivity.this.extcredits1);
                                        } else {
                                            msg.append("帖子审核未通过！");
                                        }
                                    }
                                }
                                Toast.makeText(NoteDescActivity.this, msg.toString(), Toast.LENGTH_SHORT).show();
                                if (dataObject.has("addgroup") && dataObject.get("addgroup").toString().equals("1")) {
                                    dataObject.has("gcid");
                                }
                            }
                            return;
                        }
                        NoteDescActivity.this.managerToast.getCustomToast(NoteDescActivity.this.responseMeg.getMsg()).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                if (!(NoteDescActivity.this.isFinishing() || NoteDescActivity.this.dialog2 == null)) {
                    NoteDescActivity.this.dialog2.dismiss();
                }
                NoteDescActivity.this.managerToast.getCustomToast("网络连接错误，请稍后再试！").show();
            }
        });
        this.stringRequest.setTag("NOTEDESCACTIVITYSTRINGREQUEST");
        this.stringRequest.setShouldCache(false);
        this.requestQueue.add(this.stringRequest);
    }

    /**
     * Builds the image-upload request for the picture at uri and returns it unqueued. It returns
     * null when the image cannot be loaded.
     */
    public MultipartRequest initMultipartRequestUploadImg() {
        if (!(isFinishing() || this.dialog2 == null)) {
            this.dialog2.show();
        }
        MultipartRequest multipartRequest = new MultipartRequest("http://api.bbs.forum.example/index.php?r=forum/uploadImg", new Listener<String>() {

            public void onResponse(String response) {
                if (!(NoteDescActivity.this.isFinishing() || NoteDescActivity.this.dialog2 == null)) {
                    NoteDescActivity.this.dialog2.dismiss();
                }
                // A body containing "result" is treated as JSON carrying a message and never as an
                // attachment id. A body that fails to parse is only logged.
                if (response.contains("result")) {
                    NoteDescActivity.this.cameranums.setVisibility(View.GONE);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("result")) {
                            NoteDescActivity.this.responseMeg.setResult(jsonObject.getString("result"));
                        }
                        if (jsonObject.has("msg")) {
                            NoteDescActivity.this.responseMeg.setMsg(jsonObject.getString("msg"));
                            NoteDescActivity.this.managerToast.getCustomToast(NoteDescActivity.this.responseMeg.getMsg()).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any other body is read as the attachment id. It is stored only when it
                    // parses to an integer above 1000: "5012" is kept as aid, while "7" or
                    // non-numeric text fails and shows the upload-failed toast.
                    int uploadedAid = -1;
                    try {
                        uploadedAid = Integer.parseInt(response);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    if (uploadedAid > 1000) {
                        NoteDescActivity.this.cameranums.setVisibility(View.VISIBLE);
                        NoteDescActivity.this.aid = response;
                    } else {
                        NoteDescActivity.this.cameranums.setVisibility(View.GONE);
                        NoteDescActivity.this.managerToast.getCustomToast("上传失败！").show();
                    }
                }
                UtilLog.e("response:" + response);
            }
        }, new ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                if (!(NoteDescActivity.this.isFinishing() || NoteDescActivity.this.dialog2 == null)) {
                    NoteDescActivity.this.dialog2.dismiss();
                }
                NoteDescActivity.this.managerToast.getCustomToast("网络连接错误，请稍后再试！").show();
            }
        });
        // Form fields sent are the auth token, fid when known, user id, version "2.0" and the
        // image file.
        MultipartEntity multiPartEntity = multipartRequest.getMultiPartEntity();
        multiPartEntity.addStringPart("ec_auth3", LocalApplication.cache.getAsString("EC_AUTH3"));
        if (this.fid != null) {
            multiPartEntity.addStringPart("fid", this.fid);
        }
        multiPartEntity.addStringPart("ec_uid", ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid());
        multiPartEntity.addStringPart("version", "2.0");
        Bitmap bitmap = null;
        try {
            // The image is decoded from uri through the content resolver. An IOException leaves
            // bitmap null.
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), this.uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Without a bitmap it dismisses the dialog, shows the failure toast and returns null, and
        // the caller then skips queuing.
        if (bitmap == null) {
            if (!(isFinishing() || this.dialog2 == null)) {
                this.dialog2.dismiss();
            }
            this.managerToast.getCustomToast("上传失败！").show();
            return null;
        }
        // The bitmap is first passed through UtilPicture.comp and then converted to bytes, and the
        // result is sent as a PNG file part.
        multiPartEntity.addBinaryPart("file", "image/png", UtilPicture.Bitmap2Bytes(UtilPicture.comp(bitmap)), "imagename.png");
        // 10-second timeout, no retries, backoff multiplier 1.0, so a slow upload fails once
        // rather than being sent again.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
        return multipartRequest;
    }

    /**
     * Reloads from page 1 with the "init" lable, which replaces the list rather than appending to
     * it.
     */
    public void doReceive() {
        initStringRequestGet("1", "init", "");
    }

    /**
     * Handles results from the picker, crop, login, permission and editor screens.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are first forwarded to the share SDK so it can finish any share that is in
        // progress.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request 0 with RESULT_OK takes the picked image's URI, or UtilPicture.imageUri when
            // no data is returned, then builds and queues the upload.
            case 0:
                if (resultCode != RESULT_OK) {
                    return;
                }
                if (data != null) {
                    this.uri = data.getData();
                } else {
                    this.uri = UtilPicture.imageUri;
                }
                this.multipartRequest = initMultipartRequestUploadImg();
                if (this.multipartRequest == null) {
                    return;
                }
                // The tag lets onDestroy cancel an upload still in flight.
                this.multipartRequest.setTag("NOTENEWACTIVITYMULTIPARTREQUEST");
                if (!(isFinishing() || this.dialog2 == null)) {
                    this.dialog2.show();
                }
                HelperVolley.getInstance().getRequestQueue().add(this.multipartRequest);
                return;
            // Request 1 keeps the returned "flag" extra, which changes the result code reported
            // when leaving.
            case 1:
                if (requestCode == 1) {
                    this.flag = data.getStringExtra("flag");
                    return;
                }
                return;
            // Request 9 stores the URI returned by UtilPicture.pictrueCrop for the data received.
            case 9:
                this.uri = UtilPicture.pictrueCrop(this, data);
                return;
            // Request 123 reloads page 1 only when the result code is also 123.
            case 123:
                if (resultCode == 123) {
                    doReceive();
                    return;
                }
                return;
            // An OK result from the editor reloads page 1 so the edited thread shows. Control then
            // falls into default, which just returns.
            case 1000:
                if (resultCode == RESULT_OK) {
                    doReceive();
                }
            default:
                return;
        }
    }

    /**
     * Pauses the analytics session that onResume resumes.
     */
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Releases the adapter and the promotion hook, dismisses any dialog still showing, cancels
     * tagged requests and releases the share SDK.
     */
    protected void onDestroy() {
        if (this.noteDescVerticalAdapter != null) {
            this.noteDescVerticalAdapter.onRelease();
        }
        Promotion.getInstance().onActivityDestroy(this);
        super.onDestroy();
        if (this.dialog2 != null && this.dialog2.isShowing()) {
            this.dialog2.dismiss();
            this.dialog2 = null;
        }
        if (this.customDialog != null && this.customDialog.isShowing()) {
            this.customDialog.dismiss();
            this.customDialog = null;
        }
        if (this.bottomDialog != null && this.bottomDialog.isShowing()) {
            this.bottomDialog.dismiss();
            this.bottomDialog = null;
        }
        if (this.tailDialog != null && this.tailDialog.isShowing()) {
            this.tailDialog.dismiss();
            this.tailDialog = null;
        }
        // Requests are cancelled by tag; only those tagged NOTEDESCACTIVITYSTRINGREQUEST and
        // NOTENEWACTIVITYMULTIPARTREQUEST are matched.
        if (this.stringRequest != null) {
            HelperVolley.getInstance().getRequestQueue().cancelAll("NOTEDESCACTIVITYSTRINGREQUEST");
        }
        if (this.multipartRequest != null) {
            HelperVolley.getInstance().getRequestQueue().cancelAll("NOTENEWACTIVITYMULTIPARTREQUEST");
        }
        UMShareAPI.get(this).release();
    }

    /**
     * Each resume, the first one included, clears the list and loads page 1 afresh. Returning from
     * the editor or login therefore always shows current posts.
     */
    protected void onResume() {
        super.onResume();
        this.page = "1";
        // Clearing the list and notifying the adapter first stops stale rows from showing while
        // the request is in flight. Because the load uses an empty lable, it appends to this
        // now-empty list.
        this.viewThreadList.clear();
        if (this.noteDescVerticalAdapter != null) {
            this.noteDescVerticalAdapter.notifyDataSetChanged();
        }
        initStringRequestGet(this.page, "", "");
        MobclickAgent.onResume(this);
        Promotion.getInstance().onActivityResume(this);
    }

    /**
     * Starts the enroll check only for a logged-in user, a fid equal to StringUtil.ENROLL_FID, and
     * an activity that has not checked yet.
     */
    private void obtainEnrollState(String fid) {
        if (Util.isLoinged() && !TextUtils.isEmpty(fid) && fid.equals(StringUtil.ENROLL_FID) && !this.isChecked) {
            this.isChecked = true;
            checkUserEnrollState();
        }
    }

    /**
     * POSTs the thread and user id to the enroll-state endpoint and passes the returned code to
     * the adapter. It replaces the shared ResponseMeg and reinitialises the toast manager.
     */
    private void checkUserEnrollState() {
        RequestQueue requestQueue = HelperVolley.getInstance().getRequestQueue();
        this.managerToast = ManagerToast.getInstance();
        this.managerToast.initToastManager(this);
        this.responseMeg = new ResponseMeg();
        this.stringRequest = new MyStringObjectRequest(Request.Method.POST, StringUtil.ENROLL_STATE, new Listener<String>() {

            public void onResponse(String response) {
                if (!NoteDescActivity.this.isFinishing()) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("code")) {
                            // Only the two known codes change the adapter's state. Any response
                            // with a code sets isChecked, which obtainEnrollState has already set
                            // before sending.
                            if (String.valueOf(StringUtil.ENROLL_YES_STATE).equals(jsonObject.getString("code"))) {
                                NoteDescActivity.this.noteDescVerticalAdapter.setEnrollState(StringUtil.ENROLL_YES_STATE);
                            } else if (String.valueOf(StringUtil.ENROLL_NO_STATE).equals(jsonObject.getString("code"))) {
                                NoteDescActivity.this.noteDescVerticalAdapter.setEnrollState(StringUtil.ENROLL_NO_STATE);
                            }
                            NoteDescActivity.this.isChecked = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new ErrorListener() {

            public void onErrorResponse(VolleyError error) {
                NoteDescActivity.this.managerToast.getCustomToast("网络连接错误，请稍后再试！").show();
            }
        }) {

            // Sends tid and the cached user's id as form parameters. The superclass result is
            // ignored and a new map is returned.
            protected Map<String, String> getParams() throws AuthFailureError {
                super.getParams();
                Map<String, String> params = new HashMap<>();
                params.put("tid", NoteDescActivity.this.tid);
                params.put("uid", ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid());
                return params;
            }
        };
        this.stringRequest.setTag("ENROLLSTATEREQUEST");
        this.stringRequest.setShouldCache(false);
        requestQueue.add(this.stringRequest);
    }
}
