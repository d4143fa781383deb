/*
 * Hosts the app's five bottom tabs as fragments in one container and routes every launch or
 * notification intent to the right screen. onCreate stores intent extras in fields, builds the
 * views and fragments, starts the version check and the logged-in data requests, and binds the IM
 * service. Binding leads through initTypeData to an IM login, and the resulting LoginEvent
 * registers the push token and calls pushJumpEchat, which opens a chat or call or falls back to
 * jump(). The current tab (lable), the pending routing fields and the IM service reference are
 * shared across these callbacks. Routing fields are cleared once used so a later login or intent
 * does not repeat the same jump.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.android.volley.toolbox.StringRequest;
import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.DB.entity.SessionEntity;
import com.bradanex.protobuf.DB.sp.SystemConfigSp;
import com.bradanex.protobuf.imservice.event.LoginEvent;
import com.bradanex.protobuf.imservice.event.MessageEvent;
import com.bradanex.protobuf.imservice.event.PriorityEvent;
import com.bradanex.protobuf.imservice.event.PushEvent;
import com.bradanex.protobuf.imservice.event.ReconnectEvent;
import com.bradanex.protobuf.imservice.event.SocketEvent;
import com.bradanex.protobuf.imservice.event.UnreadEvent;
import com.bradanex.protobuf.imservice.manager.IMLoginManager;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.imservice.support.IMServiceConnector;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMMessage;
import com.bradanex.protobuf.utils.Logger;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupChat;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ecerim.event.StringEvent;
import com.obtania.forummaoyt.ecerim.ui.EChatActivity;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerSharedpreferences;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.model.Evebusmsg;
import com.obtania.forummaoyt.promotion.Promotion;
import com.obtania.forummaoyt.receiver.ConnectionChangeReceiver;
import com.obtania.forummaoyt.receiver.HomeKeyReciver;
import com.obtania.forummaoyt.ui.IViews;
import com.obtania.forummaoyt.ui.fragment.FragmentChatBox;
import com.obtania.forummaoyt.ui.fragment.FragmentIndex;
import com.obtania.forummaoyt.ui.fragment.FragmentSetting;
import com.obtania.forummaoyt.ui.fragment.FragmentVoip;
import com.obtania.forummaoyt.ui.fragment.FragmentXunpan;
import com.obtania.forummaoyt.util.BadgeUtils;
import com.obtania.forummaoyt.util.DownloadManagerUtil;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.LogUtil;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.SharePreferencesUtil;
import com.obtania.forummaoyt.util.StringUtil;
import com.obtania.forummaoyt.util.ToflushMainactivitydata;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilEcerIMPush;
import com.obtania.forummaoyt.util.UtilPicture;
import com.obtania.forummaoyt.util.UtilString;
import com.obtania.forummaoyt.webrtc.ui.ChatSingleActivity;
import com.obtania.forummaoyt.webrtc.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.List;
import java.util.Set;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IViews through initView, initDataObject and initData, and OnClickListener for the
 * five tabs and the two version-dialog buttons; EventBus delivers events to the onEventMainThread
 * methods because the activity registers itself in onCreate.
 */
public class MainActivity extends ParentActivity implements IViews, View.OnClickListener {
    public static final int NOTENEWACTIVITYFLAG = 1;
    /**
     * Window in milliseconds within which a second back press exits the app; onKeyDown compares
     * the gap between two presses against it.
     */
    private static final int CLICKTIME = 2000;
 /**
  * Set to true only when the chat tab is selected and to false when the main or friend tab is
  * selected; the enquiry and setting tabs leave it as it was.
  */
 boolean isshootliaoba=false;
    boolean shouldshow=false;
    //小米推送
    public static final String XIAOMITAG = "com.obtania.forummaoyt";
    public static final String APP_ID = "YOUR_XIAOMI_APP_ID";
    public static final String APP_KEY = "YOUR_XIAOMI_APP_KEY";
    /**
     * Request code checked in onActivityResult, where result code 123 carries a gcid extra.
     */
    public static final int REQUEST_FA_TIE = 1002;
    //按钮区域
    private RelativeLayout mainpage, chatpage, friendpage, enquirypage, settingpage;
    //按钮上的文字提示
    private TextView mainpagetext, chatpagetext, friendpagetext, enquirypagetext, settingpagetext;
    //按钮上的图片
    private ImageView mainpageimage, chatpageimage, friendpageimage, enquirypageimage, settingpageimage;
    //tab图片隐藏显示图片数据

    private Drawable uihomegreen, uihomewhite, lbuigreen, lbuiwhile, uihygreen, uihywhile, lduigreen, lduiwhile, uiszgreen, uiszwhile;
    /**
     * fragmentIndex is created and added in initView; the other four are created in initData and
     * only added to the container the first time changeFragment shows them.
     */
    private FragmentIndex fragmentIndex;
    private FragmentXunpan fragmentXunpan;
    private FragmentVoip fragmentVoip;
    private FragmentChatBox fragmentChatBox;
    private FragmentSetting fragmentSetting;
    /**
     * Opened in initDataObject under the names "IMLOGIN" and "FULLQUIT".
     */
    private SharedPreferences preferences0, preferences;
    /**
     * Holds the result and msg of a sig response that turns out to be a JSON error object; see
     * initSignStringRequest.
     */
    private ResponseMeg responseMeg;
    private Context context;
    private Dialog dialog2;
    private ManagerToast managerToast;
    /**
     * Stays null until onResume registers the connectivity receiver, so it is registered once, and
     * onDestroy only unregisters it when it was created.
     */
    private ConnectionChangeReceiver myReceiver;
    String flag;
    /**
     * Filled from the "typevodice" intent extras in onCreate and read by pushJumpEchat once the IM
     * login succeeds.
     */
    private int toId, roomId, appid;
    private boolean videoEnable;
    private String name;
    /**
     * Receives the raw body of the sig request whenever that body does not contain the text
     * "result".
     */
    public String userSig;
    public String fname, fid;
    private View versionProgressRoot;

    //====================================================================================

    private RelativeLayout messageUnreadLayout;
    private TextView messageUnreadTv;

    public void finish() {
        super.finish();
    }

    /**
     * Created in onCreate with this activity as its context.
     */
    private DownloadManagerUtil downloadManagerUtil;
    long downloadId = 0;
    /**
     * Registered in onCreate for ACTION_CLOSE_SYSTEM_DIALOGS and unregistered in onDestroy; the
     * field initializer keeps it non-null.
     */
    HomeKeyReciver receiver = new HomeKeyReciver();
    /**
     * Time of the last back press that showed the exit hint; starting at 0 makes the first press
     * always land outside the CLICKTIME window.
     */
    private long firstTime = 0;
    private TextView newVersonTv;
    /**
     * Filled by the checkVersion response; versionUrl is read when the update button is tapped,
     * and the others fill the version dialog.
     */
    private String versionName, versionUrl, versionContent, is_latest_version;
    private RelativeLayout versionLayout;
    private TextView versionText;
    private Button updateBt;
    private ProgressBar versionProgress;
    /**
     * Tab title for the enquiry section; initMaoyitong sets it from the cached user level and
     * setDingdanTab can switch it once.
     */
    private String enquerTitle = "旺站";
    /**
     * True while the new package downloads; onKeyDown swallows the back key during that time and
     * the download callback resets it.
     */
    private boolean updating = false;
    /**
     * 1 means a forced update: the dialog's close row is hidden, back does not dismiss the dialog
     * and cancelling the download exits the app.
     */
    private int mustUpdate = 0;
    //要切换到的tab
    private int index = 0;

    //====================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;
        //设置server
        SystemConfigSp.instance().init(getApplicationContext());
        SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER, "http://imlogin.example:8080/msg_server");
        // Registered before binding the IM service so the LoginEvent and SocketEvent handlers
        // below are already subscribed when the service starts posting; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        imServiceConnector.connect(this);

        //预处理跳转参数
        if (getIntent().hasExtra("index")) {
                             index = getIntent().getIntExtra("index", 0);
        }
        Log.e("main","oncreat"+index);
        downloadManagerUtil = new DownloadManagerUtil(this);
        // initView must run first because checkVersion's response and every tab click use the
        // views it binds; initDataObject creates responseMeg before initData starts the sig
        // request that writes into it.
        initView();
        checkVersion();
        initDataObject();
        initData();

        // Sets the push alias "ec" plus the cached user's uid, so uid 123 gives "ec123"; the
        // callback only logs, and only when the result code is 0.
        if (Util.isLoinged()) {

            final String ali = "ec" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();

            JPushInterface.setAlias(this, ali, new TagAliasCallback() {
                @Override
                public void gotResult(int i, String s, Set<String> set) {
                    if (i == 0) {
                        Log.e("JPush", "setAliaSuccess"+ali);
                    }
                }
            });
        }
        Intent intent = getIntent();
        //IM的判断
        if (intent.hasExtra("typevodice")) {
            typevodice = intent.getStringExtra("typevodice");
            if (typevodice.equals("typevodice")) {
                isMe = intent.getBooleanExtra("isme", false);
                toId = intent.getIntExtra("toid", 0);
                eventId = intent.getIntExtra("eventId", 0);
                roomId = intent.getIntExtra("roomId", 0);
                sessionType = intent.getIntExtra("sessiontype", 1);
                name = intent.getStringExtra("name");
                videoEnable = intent.getBooleanExtra("videoEnable", false);
                appid = intent.getIntExtra("appid", 0);
            } else if (typevodice.equals("typetext")) {
                toId = intent.getIntExtra("toid", 0);
                eventId = intent.getIntExtra("eventId", 0);
                name = intent.getStringExtra("name");
                appid = intent.getIntExtra("appid", 0);
                sessionType = intent.getIntExtra("sessiontype", 1);

            }


        }
        // Notification routing extras; onCreate only stores them, and jump() acts on them later,
        // on the cold-start path through pushJumpEchat after login.
        if (intent.hasExtra("notifyType")) {
            notifyType = intent.getStringExtra("notifyType");
            Log.e("wwww", "notifyType= " + notifyType);
            if (intent.hasExtra("fid")) {
                notifyId = intent.getStringExtra("fid");
            }
            if (intent.hasExtra("notifySubId")) {
                notifySubId = intent.getStringExtra("notifySubId");
            }
            if (intent.hasExtra("id")) {
                new_inquiry_id = intent.getStringExtra("id");
            }
        }
        if (intent.hasExtra("TID")) {
            tid = intent.getStringExtra("TID");

        }
        if (intent.hasExtra("page")) {
            page = intent.getStringExtra("page");
        }
        if (intent.hasExtra("pid")) {
            pid = intent.getStringExtra("pid");
        }
        if (intent.hasExtra("IID")) {
            iid = intent.getStringExtra("IID");
        }
        if (intent.hasExtra("lable")) {
            labletype = intent.getIntExtra("lable", 1);
        }
        if (intent.getStringExtra("flag") != null) {
            flag = intent.getStringExtra("flag");
        }
        // Each flag value starts a task that waits 100 ms off the main thread and then clicks a
        // tab or opens a screen in onPostExecute; the thread pool executor keeps it from queuing
        // behind other serial AsyncTasks.
        if ("NOTIFICATION".equals(flag)) {
            new onTIMNotification().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if ("onlineMarking".equals(flag)) {
            new onMarkingNotification().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if ("REGISTER".equals(flag)) {
            new onRegisterSuccess().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);//首次注册成功
        } else if ("voip".equals(flag)) {
            new Voip().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // FinishRefresh runs on the default serial executor and waits 600 ms, so it fires after
        // the 100 ms flag tasks and can override the tab they selected.
        if (0 != index) {
            new FinishRefresh().execute();
        }
        //注册home键receiver
        registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        //banner
        int bannerNeedHeight = getResources().getDisplayMetrics().heightPixels / 5 * 3;
        Promotion.getInstance().onActivityCreate(this, 0, bannerNeedHeight);

        Promotion.getInstance().preLoadBbsLoginToken(this);
    }

    /**
     * Waits 600 ms in the background, then clicks the tab that index names on the main thread; an
     * interrupted sleep is swallowed and the click still happens.
     */
    private class FinishRefresh extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Thread.sleep(600);
            } catch (InterruptedException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // performClick goes through onClick, so for tabs other than main a user who is not
            // logged in gets the login screen instead of the tab.
            switch (index) {
                case 1:
                    chatpage.performClick();
                    break;
                case 2:
                    friendpage.performClick();
                    break;
                case 3:
                    enquirypage.performClick();
                    break;
                case 4:
                    settingpage.performClick();
                    break;
                default:
                    break;
            }
        }
    }

    static final int GETCOINSBYDAKA_RESULETCEDE = 1001;
    static final int GETCOINSBYDAKA_REQUESTCODE = 1;


    /**
     * 刷新通讯录
     */
    private void getTongxunlu() {
        // Fetches the contact list with the cached auth token and uid and merges the returned
        // group chats into LocalApplication.groupMap; parse failures and network errors are
        // ignored.
        String url = UtilString.TONGXUNLU + "&ec_auth3="
                + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid="
                + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();

        StringRequest stringRequest = new MyStringObjectRequest(url, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("data")) {
                    JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                    if (jsonObject1.has("groupchat")) {
                        JSONArray jsonArray = jsonObject1.getJSONArray("groupchat");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            GroupChat groupChat = JsonUtil.convertJsonToObj(jsonArray.getJSONObject(i), GroupChat.class);
                            // Existing entries are kept, so a group already stored by joinGroup
                            // with ingroup "1" is not overwritten by the list version.
                            if (!LocalApplication.groupMap.containsKey(groupChat.getGcid())) {
                                LocalApplication.groupMap.put(groupChat.getGcid(), groupChat);
                            }

                        }
                    }
                }
            } catch (JSONException e) {
                e.getMessage();
            }


        }, error -> {

        });
        // The tag lets onDestroy cancel this request if it is still pending.
        stringRequest.setTag("qunzuContactList");
        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * 推送消息跳转
     */
    private void pushJumpEchat() {
        // Runs after an IM login success: a stored call opens the call screen, a stored text
        // message opens EChatActivity, and an empty typevodice falls back to jump(); any other
        // non-empty value does nothing.
        logger.e("typevodice:  " + typevodice + "  " + appid);
        if (!TextUtils.isEmpty(typevodice)) {
            if (typevodice.equals("typevodice")) {
                ChatSingleActivity.openActivity(this, videoEnable, appid, eventId, roomId, sessionType, toId, false, name);
            } else if (typevodice.equals("typetext")) {
                logger.e("PushMessageReceiver  " + toId + " " + eventId + "  " + name);
                Intent tempIntent = new Intent(this, EChatActivity.class);
                // The session key is sessionType_toId_appid, so session type 1, peer 42 and appid
                // 10006 give "1_42_10006".
                tempIntent.putExtra("chat_session_key", sessionType + "_" + toId + "_" + appid);
                tempIntent.putExtra("PeerId", String.valueOf(toId));
                tempIntent.putExtra("Eventid", String.valueOf(eventId));
                tempIntent.putExtra("EMAIL", name);
                tempIntent.putExtra("NoReadNum", 1);
                tempIntent.putExtra("Shieldstatus", "0");
                tempIntent.putExtra("isfrompush", true);
                tempIntent.putExtra("flag", appid);
                startActivity(tempIntent);
            }
        } else {
            jump();

        }


    }

    /**
     * Opens a text chat only for "typetext" with appid 10006; unlike pushJumpEchat, the session
     * key here is "1_" + toId + "_" + eventId, with the event id in the third slot.
     */
    private void pushJumpMessenger() {
        logger.e("typevodice:  " + typevodice + "  " + appid);
        if (!TextUtils.isEmpty(typevodice)) {
            if (typevodice.equals("typetext") && 10006 == appid) {
                Intent tempIntent = new Intent(this, EChatActivity.class);
                tempIntent.putExtra("chat_session_key", "1" + "_" + toId + "_" + eventId);
                tempIntent.putExtra("PeerId", String.valueOf(toId));
                tempIntent.putExtra("Eventid", String.valueOf(eventId));
                tempIntent.putExtra("EMAIL", name);
                tempIntent.putExtra("NoReadNum", 1);
                tempIntent.putExtra("isfrompush", true);
                startActivity(tempIntent);

            }

        }
    }

    @Override
    public void initView() {
        //得到存放按钮上的文字的条目
        mainpagetext = (TextView) findViewById(R.id.mainpagetext);
        chatpagetext = (TextView) findViewById(R.id.chatpagetext);
        friendpagetext = (TextView) findViewById(R.id.friendpagetext);
        enquirypagetext = (TextView) findViewById(R.id.enquirypagetext);
        settingpagetext = (TextView) findViewById(R.id.settingpagetext);
        //得到存放tab图片的条目
        mainpageimage = (ImageView) findViewById(R.id.mainpageimage);
        chatpageimage = (ImageView) findViewById(R.id.chatpageimage);
        friendpageimage = (ImageView) findViewById(R.id.friendpageimage);
        enquirypageimage = (ImageView) findViewById(R.id.enquirypageimage);
        settingpageimage = (ImageView) findViewById(R.id.settingpageimage);
        //得到存放tab按钮的组件
        mainpage = (RelativeLayout) findViewById(R.id.mainpage);
        chatpage = (RelativeLayout) findViewById(R.id.chatpage);
        friendpage = (RelativeLayout) findViewById(R.id.friendpage);
        enquirypage = (RelativeLayout) findViewById(R.id.enquirypage);
        settingpage = (RelativeLayout) findViewById(R.id.settingpage);

        closeIm = (ImageView) findViewById(R.id.new_version_close_btn);
        closeIm.setOnClickListener(this);
        updateBt = (Button) findViewById(R.id.new_version_btn);
        updateBt.setOnClickListener(this);
        newVersonTv = (TextView) findViewById(R.id.new_version);
        versionLayout = (RelativeLayout) findViewById(R.id.main_version_layout);
        versionProgress = (ProgressBar) findViewById(R.id.progress);
        versionProgressRoot = findViewById(R.id.progress_root);
        versionText = (TextView) findViewById(R.id.new_version_text);
        //第一个按钮变色
        mainpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.titlegreen));
        //点击监听
        mainpage.setOnClickListener(this);
        chatpage.setOnClickListener(this);
        friendpage.setOnClickListener(this);
        enquirypage.setOnClickListener(this);
        settingpage.setOnClickListener(this);

        //tab选中与未选中的图标
        uihomegreen = ContextCompat.getDrawable(this,R.mipmap.tab_icon_bbs_select);
        uihomewhite = ContextCompat.getDrawable(this,R.mipmap.tab_icon_bbs);
        lbuigreen = ContextCompat.getDrawable(this,R.mipmap.tab_icon_mail_select);
        lbuiwhile = ContextCompat.getDrawable(this,R.mipmap.tab_icon_mail);
        uihygreen = ContextCompat.getDrawable(this,R.mipmap.tab_icon_chat_select);
        uihywhile = ContextCompat.getDrawable(this,R.mipmap.tab_icon_chat);
        lduigreen = ContextCompat.getDrawable(this,R.mipmap.tab_icon_phone_select);
        lduiwhile = ContextCompat.getDrawable(this,R.mipmap.tab_icon_phone);

        uiszgreen = ContextCompat.getDrawable(this,R.mipmap.tab_icon_mine_select);
        uiszwhile = ContextCompat.getDrawable(this,R.mipmap.tab_icon_mine);
        // Only the main fragment is put in the container at start; if the instance is already
        // attached it is shown instead of being added a second time.
        if (fragmentIndex == null) {
            fragmentIndex = new FragmentIndex();
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (!fragmentIndex.isAdded()) {
            fragmentTransaction.add(R.id.fragmentlinearlayout, fragmentIndex);
        } else {
            fragmentTransaction.show(fragmentIndex);
        }
        fragmentTransaction.commit();
        messageUnreadLayout = (RelativeLayout) findViewById(R.id.message_unread_layout);
        messageUnreadTv = (TextView) findViewById(R.id.message_unread_tv);
    }

    @Override
    public void initDataObject() {
        // Must run before initData, because the sig request started there writes into responseMeg.
        responseMeg = new ResponseMeg();
        preferences0 = getSharedPreferences("IMLOGIN", Context.MODE_PRIVATE);
        preferences = getSharedPreferences("FULLQUIT", Context.MODE_PRIVATE);
    }

    @Override
    public void initData() {
        // The remaining four fragments must exist before any tab click, because changeFragment,
        // hideAllFragment and removeallfrag call isAdded on all of them.
        if (fragmentXunpan == null) {
            fragmentXunpan = new FragmentXunpan();

        }
        if (fragmentChatBox == null) {
            fragmentChatBox = new FragmentChatBox();

        }
        if (fragmentVoip == null) {
            fragmentVoip = new FragmentVoip();
        }
        if (fragmentSetting == null) {
            fragmentSetting = new FragmentSetting();
        }
        // managerToast is set before initSignStringRequest, whose error branch shows a toast
        // through it.
        managerToast = ManagerToast.getInstance();
        managerToast.initToastManager(this);
        //判断是否登录过
        if (Util.isLoinged()) {
            initMaoyitong();
            initSignStringRequest();
            getTongxunlu();
        }
    }

    //跳转参数
    private String typevodice = "";
    private String notifyType = "";
    String notifyId = "0", notifySubId = "0", new_inquiry_id = "0";
    private int sessionType = 1;
    private int eventId = 0;
    private boolean isMe = false;
    private String phoneNumber = "";
    /**
     * Index of the selected tab: 1 main, 2 chat, 3 friend, 4 enquiry, 5 setting. It starts at 1
     * because initView shows the main fragment.
     */
    private int lable = 1;
    private String tid = "", page = "", pid = "", iid = "";
    private int labletype = 1;

    @Override
    public void onClick(View v) {
        // Each tab case returns early when it is already selected, then recolours the labels,
        // shows its fragment through changeFragment and swaps the icons. All tabs except main need
        // a login; otherwise the login screen starts with request code 11.
        switch (v.getId()) {
            case R.id.mainpage:
                // Returning here also skips the Promotion show in changeFragment, which
                // removeallfrag relies on when it clicks this tab.
                if (lable == 1) {
                    return;
                }
                lable = 1;
                isshootliaoba = false;
                mainpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.green_3CA860));
                chatpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_a));
                friendpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_a));
                    enquirypagetext.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.gray_a));
                    settingpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_a));
                changeFragment(fragmentIndex, fragmentXunpan, fragmentChatBox, fragmentVoip, fragmentSetting);
                    mainpageimage.setImageDrawable(uihomegreen);
                    chatpageimage.setImageDrawable(lbuiwhile);
                    friendpageimage.setImageDrawable(uihywhile);
                    enquirypageimage.setImageDrawable(lduiwhile);
                    settingpageimage.setImageDrawable(uiszwhile);
                break;
            case R.id.chatpage:
                // The chat tab shows fragmentXunpan; the tab ids and the fragments they show do
                // not share names, so follow the first argument of changeFragment in each case.
                if (Util.isLoinged()) {
                    if (lable == 2) {
                        return;
                    }
                    lable = 2;
this.isshootliaoba=true;
                    mainpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_a));
                    chatpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.green_3CA860));
                    friendpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_a));
                    enquirypagetext.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.gray_a));
                    settingpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_a));
                    //选中状态的图片数据加载
                    changeFragment(fragmentXunpan, fragmentIndex, fragmentChatBox, fragmentVoip, fragmentSetting);
                    mainpageimage.setImageDrawable(uihomewhite);
                    chatpageimage.setImageDrawable(lbuigreen);
                    friendpageimage.setImageDrawable(uihywhile);
                    enquirypageimage.setImageDrawable(lduiwhile);
                    settingpageimage.setImageDrawable(uiszwhile);
                } else {
                    //            拉起登录界面
                    startActivityForResult(new Intent(this, ActivityLogin.class), 11);
                }
                break;
            // The enquiry tab shows fragmentVoip and, unlike the chat and friend tabs, does not
            // change isshootliaoba.
            case R.id.enquirypage: {
                if (Util.isLoinged()) {
                    if (lable == 4) {
                        return;
                    }
                    lable = 4;
                    mainpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_a));
                    chatpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_a));
                    friendpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_a));
                    enquirypagetext.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.green_3CA860));
                    settingpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_a));
                    //选中状态的图片数据加载
                    changeFragment(fragmentVoip, fragmentXunpan, fragmentIndex, fragmentChatBox, fragmentSetting);
                    mainpageimage.setImageDrawable(uihomewhite);
                    chatpageimage.setImageDrawable(lbuiwhile);
                    friendpageimage.setImageDrawable(uihywhile);
                    enquirypageimage.setImageDrawable(lduigreen);
                    settingpageimage.setImageDrawable(uiszwhile);
                } else {
                    //            拉起登录界面
                    startActivityForResult(new Intent(this, ActivityLogin.class), 11);
                }
                break;
            }
            // The friend tab shows fragmentChatBox and records lable 3.
            case R.id.friendpage:
                if (Util.isLoinged()) {
                    if (lable == 3) {
                        return;
                    }
                    lable = 3;
                    isshootliaoba = false;
                    mainpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_a));
                    chatpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_a));
                    friendpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.green_3CA860));
                    enquirypagetext.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.gray_a));
                    settingpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_a));
                    //选中状态的图片数据加载
                    changeFragment(fragmentChatBox, fragmentXunpan, fragmentIndex, fragmentVoip, fragmentSetting);
                    mainpageimage.setImageDrawable(uihomewhite);
                    chatpageimage.setImageDrawable(lbuiwhile);
                    friendpageimage.setImageDrawable(uihygreen);
                    enquirypageimage.setImageDrawable(lduiwhile);
                    settingpageimage.setImageDrawable(uiszwhile);
                } else {
                    //            拉起登录界面
                    startActivityForResult(new Intent(this, ActivityLogin.class), 11);
                }
                break;
            // The setting tab shows fragmentSetting; onActivityResult hands picture results on to
            // this same fragment.
            case R.id.settingpage:
                if (Util.isLoinged()) {
                    if (lable==5){
                        return;
                    }
                    lable=5;
                mainpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_a));
                chatpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_a));
                friendpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_a));
                    enquirypagetext.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.gray_a));
                settingpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.green_3CA860));
                //选中状态的图片数据加载
                changeFragment(fragmentSetting, fragmentXunpan, fragmentIndex, fragmentChatBox, fragmentVoip);
                mainpageimage.setImageDrawable(uihomewhite);
                chatpageimage.setImageDrawable(lbuiwhile);
                friendpageimage.setImageDrawable(uihywhile);
                enquirypageimage.setImageDrawable(lduiwhile);
                settingpageimage.setImageDrawable(uiszgreen);
                } else {
                    //            拉起登录界面
                    startActivityForResult(new Intent(this, ActivityLogin.class), 11);

                }

                break;

            // Starts the package download into the external cache directory as "yxw.apk", swapping
            // the update button for the progress bar and hiding the close row so the dialog cannot
            // be dismissed mid-download.
            case R.id.new_version_btn:
                this.updating = true;
                final String downloadUrl = this.versionUrl;
                updateBt.setVisibility(View.INVISIBLE);
                versionProgressRoot.setVisibility(View.VISIBLE);
                versionProgress.setProgress(0);
                versionLayout.findViewById(R.id.linearLayout).setVisibility(View.INVISIBLE);
                final Call call = StringUtil.downloadFile(downloadUrl, context.getExternalCacheDir().getAbsolutePath(),
                        "yxw.apk", new StringUtil.DownloadCallback() {
                            @Override
                            public void onProgress(int progress) {
                                // Posting through the progress bar runs the UI update on the main
                                // thread, whichever thread the download callback uses.
                                versionProgress.post(() -> {
                                    // A negative progress value switches the bar to indeterminate
                                    // mode; zero or more shows a determinate bar.
                                    versionProgress.setIndeterminate(progress < 0);
                                    versionProgress.setProgress(progress);
                                });
                            }

                            @Override
                            public void onCompleted(boolean success, File file) {
                                versionProgress.post(() -> {
                                    updating = false;
                                    if (success) {
                                        // The file is only installed when its package name matches
                                        // this app's; after the installer starts, the activity
                                        // finishes. Any other outcome shows the install-failed
                                        // toast.
                                        if (isPackageOfThisApp(file) && StringUtil.installApp(context, file)) {
                                            finish();
                                        } else {
                                            Toast.makeText(context, "安装失败，请稍后再试", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        // A failed download puts the update button back so the
                                        // user can retry; updating is already false, so back works
                                        // again.
                                        Toast.makeText(context, "下载失败，请稍后再试", Toast.LENGTH_SHORT).show();
                                        versionProgressRoot.setVisibility(View.GONE);
                                        updateBt.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        });
                // Cancelling stops the HTTP call and hides the dialog; a forced update then exits
                // the app, and an optional one only clears the new-version tip.
                versionLayout.findViewById(R.id.cancel_download).setOnClickListener(view -> {
                    if (call != null)
                        call.cancel();
                    versionLayout.setVisibility(View.GONE);
                    if (1 == mustUpdate) {
                        exitApp();
                    } else {
                        onVersionViewChange(false);
                    }
                });
                Toast.makeText(this, "新版本开始下载", Toast.LENGTH_SHORT).show();
                break;
            // Closing the dialog also tells Promotion to drop its new-version tip.
            case R.id.new_version_close_btn:
                versionLayout.setVisibility(View.GONE);
                onVersionViewChange(false);
                break;
            default:
                break;
        }
    }

    /**
     * 检查应用新版本
     */
    private void checkVersion() {

        // Sends the installed version name to the version endpoint; if the package lookup throws,
        // it sends 2.0 instead.
        String url = "";
        PackageManager manager = this.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            String appversion = info.versionName; // 版本名
            url = "http://api.bbs.example/index.php?r=user/ChecklatestVersion&check_version=" + appversion;
        } catch (Exception e) {
            e.printStackTrace();
            url = "http://api.bbs.example/index.php?r=user/ChecklatestVersion&check_version=" + 2.0;
        }


        MyJsonObjectRequest jsObjRequest = new MyJsonObjectRequest(url, null, response -> {
            try {
                Log.e("~~~~~~", response.toString());
                // Only result 1 is handled; getString throws when latest_version, download_url,
                // update_content or is_latest_version is missing, and the outer catch then logs it
                // and leaves the dialog hidden.
                if (1 == response.getInt("result")) {
                    JSONObject jsonObject = response.getJSONObject("data");
                    if (jsonObject == null) {
                        return;
                    }
                    versionName = jsonObject.getString("latest_version");
                    versionUrl = jsonObject.getString("download_url");
                    // mustupdate is optional; when absent, mustUpdate keeps its current value, 0
                    // on first start.
                    if (jsonObject.has("mustupdate")) {
                        mustUpdate = jsonObject.getInt("mustupdate");
                    }
                    versionContent = jsonObject.getString("update_content").trim();
                    // The regex matches a literal backslash followed by t, not a tab character, so
                    // the text a\tb written with those two characters becomes ab.
                    versionContent = versionContent.replaceAll("\\\\t", ""); //去\t
                    if (mustUpdate == 1) {
                        versionLayout.findViewById(R.id.linearLayout).setVisibility(View.INVISIBLE);
                    }
                    is_latest_version = jsonObject.getString("is_latest_version");
                    // The dialog only appears when the server says "no" and gives a version name;
                    // the content is rendered as HTML, the name is shown as "v" plus the name, and
                    // the main fragment is told a new version exists.
                    if (!TextUtils.isEmpty(is_latest_version) && "no".equals(is_latest_version)) {
                        if (!TextUtils.isEmpty(versionName)) {
                            versionText.setText(Html.fromHtml(versionContent));
                            newVersonTv.setText("v" + versionName);
                            versionLayout.setVisibility(View.VISIBLE);
                            onVersionViewChange(true);
                            if (fragmentIndex != null) {
                                fragmentIndex.setHadNewVersion(true);
                            }
                        }
                    }
                } else
                    Log.e("~~~~", response.get("msg").toString());
            } catch (Exception e) {
                Log.e("Exception", e.getMessage());
            }
        }, error -> {

        });

        jsObjRequest.setTag("Enquirydown");
        HelperVolley.getInstance().getRequestQueue().add(jsObjRequest);
    }

    private void onVersionViewChange(boolean show) {
        // Shown or hidden together with the version dialog, so Promotion can reflect whether a new
        // version is pending.
        Promotion.getInstance().setTipNewVersionState(this, show);
    }

    /**
     * Returns false for null or non-file input and for archives the package manager cannot parse;
     * otherwise it compares the archive's package name with this app's. An archive built for
     * another package therefore leads to the install-failed toast.
     */
    private boolean isPackageOfThisApp(File file) {
        if (file == null || !file.isFile()) {
            return false;
        }
        PackageInfo archiveInfo = getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
        return archiveInfo != null && getPackageName().equals(archiveInfo.packageName);
    }

    private ImageView closeIm;

    /**
     * 消除所有的fragment
     */
    public void removeallfrag() {
        FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
        if (fragmentXunpan.isAdded()) {
            fragmentTransaction.remove(fragmentXunpan);
        }
        if (fragmentChatBox.isAdded()) {
            fragmentTransaction.remove(fragmentChatBox);
        }
        if (fragmentSetting.isAdded()) {
            fragmentTransaction.remove(fragmentSetting);
        }
        if (fragmentVoip.isAdded()) {
            fragmentTransaction.remove(fragmentVoip);
        }
        mainpage.performClick();
        fragmentTransaction.commit();
    }

    /**
     * 隐藏所有的fragment
     *
     * @param fm
     */
    private void hideAllFragment(FragmentManager fm) {
        // Hides every fragment not already hidden in a single transaction; commitAllowingStateLoss
        // means it does not throw after the state has been saved.
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        if (!fragmentIndex.isHidden()) {
            fragmentTransaction.hide(fragmentIndex);
        }
        if (!fragmentXunpan.isHidden()) {
            fragmentTransaction.hide(fragmentXunpan);
        }
        if (!fragmentChatBox.isHidden()) {
            fragmentTransaction.hide(fragmentChatBox);
        }
        if (!fragmentVoip.isHidden()) {
            fragmentTransaction.hide(fragmentVoip);
        }
        if (!fragmentSetting.isHidden()) {
            fragmentTransaction.hide(fragmentSetting);
        }
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * 向fragmentmanager中添加fragment
     *
     * @param fm
     * @param addfrag
     * @param tag
     */
    private void addFragment(FragmentManager fm, Fragment addfrag, String tag) {
        // Adds the fragment under the tag only when the instance is not attached and no fragment
        // is registered under that tag; pending transactions are flushed before the add is queued.
        if (!addfrag.isAdded()) {
            if (fm.findFragmentByTag(tag) == null) {
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fm.executePendingTransactions();//立即提交事务
                fragmentTransaction.add(R.id.fragmentlinearlayout, addfrag, tag);
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
    }

    /**
     * 显示fragmnet
     *
     * @param fm
     * @param fragment
     */
    private void showFragment(FragmentManager fm, Fragment fragment) {
        // Shows the fragment in its own transaction, allowing state loss like the other helpers.
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.show(fragment);
        fragmentTransaction.commitAllowingStateLoss();
    }


    /**
     * 改变Fragment，将指定的fragment显示，其他fragment隐藏。
     */
    private void changeFragment(Fragment shown,
                                Fragment hidden1, Fragment hidden2, Fragment hidden3, Fragment hidden4) {
        // The first argument is shown and the other four are hidden. Its arguments are replaced
        // with an empty Bundle on every switch. A fragment that is not yet added is added to the
        // container, and hidden ones are only hidden when they are attached.
        FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
        shown.setArguments(new Bundle());
        if (!shown.isAdded()) {
            fragmentTransaction.add(R.id.fragmentlinearlayout, shown);
        } else {
            fragmentTransaction.show(shown);
        }
        if (hidden1.isAdded()) {
            fragmentTransaction.hide(hidden1);
        }
        if (hidden2.isAdded()) {
            fragmentTransaction.hide(hidden2);
        }
        if (hidden3.isAdded()) {
            fragmentTransaction.hide(hidden3);
        }
        if (hidden4.isAdded()) {
            fragmentTransaction.hide(hidden4);
        }
        // This uses plain commit, so it throws if it runs after the activity state is saved,
        // unlike the helpers above that allow state loss.
        fragmentTransaction.commit();
        // Promotion content is visible only with the main fragment; the flag is remembered so
        // onResume knows whether to resume Promotion.
        if (shown instanceof FragmentIndex) {

            isFragmentIndexShow = true;
            Promotion.getInstance().show(this);

        } else {
            isFragmentIndexShow = false;
            Promotion.getInstance().hide(this);
        }
    }

    private boolean isFragmentIndexShow = true;

    @Override
    protected void onResume() {
        // Registers the connectivity receiver on the first resume only, resumes the analytics and
        // push SDKs, and resumes Promotion only while the main tab is shown.
        super.onResume();

        Log.i("main", "onresume");
        if (myReceiver == null)
            registerReceiver();
        MobclickAgent.onResume(this);
        JPushInterface.onResume(this);

        if (isFragmentIndexShow) {
            Promotion.getInstance().onActivityResume(this);
        }
    }

    @Override
    protected void onPause() {
        // Pauses the analytics and push SDKs to balance the calls in onResume.
        super.onPause();
        MobclickAgent.onPause(this);
        JPushInterface.onPause(this);

    }

    /**
     * EventBus delivers Evebusmsg posts here on the main thread because of the onEventMainThread
     * method name.
     */
    public void onEventMainThread(Evebusmsg msg) {
        msg.getMsg();
    }

//====================================================================


    @Override
    protected void onDestroy() {
        // Promotion
        Promotion.getInstance().onActivityDestroy(this);
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        unregisterReceiver();
        imServiceConnector.disconnect(this);
        HelperVolley.getInstance().getRequestQueue().cancelAll("qunzuContactList");
        HelperVolley.getInstance().getRequestQueue().cancelAll("main");
        HelperVolley.getInstance().getRequestQueue().cancelAll("Enquirydown");
    }

    /**
     * 注册网络广播
     */
    private void registerReceiver() {
        // noConnection records the loss; when the connection returns, a logged-in user gets a
        // fresh sig, and the IM login is rerun only if a loss was recorded first. isconect starts
        // true, so a connection callback without an earlier loss only refreshes the sig.
        final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        myReceiver = new ConnectionChangeReceiver() {

            @Override
            public void noConnection() {
                super.noConnection();
                isconect = false;
            }

            @Override
            public void isConnection() {
                super.isConnection();
                if (Util.isLoinged()) {
                    initSignStringRequest();
                    if (!isconect) {
                        initTypeData();
                    }
                }
                isconect = true;
            }
        };

        registerReceiver(myReceiver, filter);
    }

    private boolean isconect = true;

    /**
     * 注销网络广播和home键广播
     */
    private void unregisterReceiver() {
        // myReceiver is null when onResume never ran, so the check avoids unregistering a receiver
        // that was never registered.
        if (myReceiver != null)
            unregisterReceiver(myReceiver);
        if (receiver != null)
            unregisterReceiver(receiver);

    }

    /**
     * Requests the user sig with the URL-encoded username plus the cached auth token and uid. A
     * body containing "result" is treated as a JSON error and its msg shown as a toast; any other
     * body is kept whole as userSig.
     */
    private void initSignStringRequest() {
        String ec_username = ((User) LocalApplication.cache.getAsObject("USER")).getEc_username();

        String url = "http://api.bbs.example/index.php?r=userInfo/GetUserSig&username=" + Uri.encode(ec_username) + "&ec_auth3=" +
                LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        StringRequest stringRequest = new MyStringObjectRequest(url, response -> {
            Log.e("MainActivity", "UserSig response received");
            if (response.contains("result")) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("result")) {
                        responseMeg.setResult(jsonObject.getString("result"));
                        if (jsonObject.has("msg")) {
                            responseMeg.setMsg(jsonObject.getString("msg"));
                        }
                        // When the error object has no msg, the toast shows whatever msg
                        // responseMeg held before, which is null on the first error.
                        managerToast.getCustomToast(responseMeg.getMsg()).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                userSig = response;
            }
        }, error -> {

        });
        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * Parses the cached "maoytBase" JSON. Result 1 stores the token, service times and optional
     * level, picks the enquiry title and then loads the home data; -1 drops the stored token; -2
     * only resets the title. A missing or malformed cached string is caught and logged.
     */
    private void initMaoyitong() {
        if (LocalApplication.cache.getAsObject("USER") == null) {
            return;
        }
        String result = LocalApplication.cache.getAsString("maoytBase");
        try {
            JSONObject jsonObject = new JSONObject(result);
            int resultCode = jsonObject.getInt("result");
            if (resultCode == 1) {
                JSONObject obj = jsonObject.getJSONObject("data");
                //用户存储整套数据结构的值
                LocalApplication.cache.put(ParentActivity.USERTOKEN, obj.getString("token"));
                LocalApplication.cache.put("serverStartTime", obj.getString("service_start_time"));
                LocalApplication.cache.put("serverEndTime", obj.getString("service_end_time"));
                // level is read from the top-level object, beside result, not from data; level 1
                // selects "宜选通" and any other level "旺站". Only setDingdanTab writes the title to
                // the tab label.
                if (jsonObject.has("level")) {
                    int level = jsonObject.getInt("level");
                    LocalApplication.cache.put("userType", level);
                    if (level == 1) {
                        enquerTitle = "宜选通";
                    } else {
                        enquerTitle = "旺站";
                    }
                } else {
                    enquerTitle = "旺站";
                }

                getMaoytData();
            } else if (resultCode == -1) {
                LocalApplication.cache.remove(ParentActivity.USERTOKEN);
                enquerTitle = "旺站";
            } else if (resultCode == -2) {
                enquerTitle = "旺站";
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Switches the title from "旺站" to "宜选通" and writes it to the enquiry tab label; when the title
     * is already "宜选通" nothing changes.
     */
    public void setDingdanTab() {
        if (enquerTitle.equals("旺站")) {
            enquerTitle = "宜选通";
            enquirypagetext.setText("宜选通");
        }

    }


    /**
     * 首页数据
     */
    private void getMaoytData() {
        // Loads home data with the stored token and caches the whole response first. Only result 0
        // with data is parsed: user info, its webim value, the unread enquiry total in the
        // settings preferences and company details with optional domain, logo and mobile URLs.
        String url = StringUtil.INDEXURL + "&token=" + LocalApplication.cache.getAsString(ParentActivity.USERTOKEN);
        MyJsonObjectRequest jsObjRequest = new MyJsonObjectRequest(url, null, response -> {
            LocalApplication.cache.put("MAINPAGEOBJECT", response);
            try {
                JSONObject object = response;
                // This endpoint signals success with 0, while the version, sig and login-data
                // responses in this class use 1.
                if (0 == object.getInt("result") && object.has("data")) {
                    JSONObject jsonObject = object.getJSONObject("data");
                    if (jsonObject.has("user")) {
                        JSONObject user = new JSONObject(jsonObject.get("user").toString());
                        LocalApplication.cache.put("USERINFO", user);
                        LocalApplication.cache.put("WEBIM", user.get("webim").toString());
                    }

                    if (jsonObject.has("inquiry_purchase_unread_total")) {
                        int totalUnRead = jsonObject.getInt("inquiry_purchase_unread_total");
                        SharedPreferences setting = ManagerSharedpreferences.getInstance().getPreferencesSetting(this);
                        SharedPreferences.Editor edit = setting.edit();
                        edit.putInt("inquiry_purchase_unread_total", totalUnRead);
                        edit.apply();
                    }

                    if (jsonObject.has("company")) {
                        JSONObject company = new JSONObject(jsonObject.get("company").toString());
                        LocalApplication.cache.put("COMPANYINFO", company);
                        if (company.has("domain"))
                            LocalApplication.cache.put("COMPANYDOMAIN", company.getString("domain"));
                        if (company.has("logo_url")) {
                            LocalApplication.cache.put("LOGOURL", company.get("logo_url").toString());
                        }
                        if (company.has("mobile_url")) {
                            LocalApplication.cache.put("MOBILEURL", company.get("mobile_url").toString());
                        }
                    }
                }
            } catch (Exception e) {

            }


        }, error -> {

        });
        jsObjRequest.setTag("main");
        HelperVolley.getInstance().getRequestQueue().add(jsObjRequest);
    }


    /**
     * 重写返回键退出应用
     *
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While downloading, back is consumed. An optional update dialog is closed by back; a
        // forced one falls through to the exit check. Presses at 10000 and 11500 ms are 1500 ms
        // apart, within 2000, so the app exits; presses at 10000 and 12500 ms are 2500 ms apart,
        // so the hint shows again and 12500 becomes firstTime.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (updating) {
                return true;
            }

            if (versionLayout.getVisibility() == View.VISIBLE) {
                if (mustUpdate != 1) {
                    versionLayout.setVisibility(View.GONE);
                    onVersionViewChange(false);
                    return true;
                }
            }
            long secondTime = System.currentTimeMillis();
            if (secondTime - firstTime > CLICKTIME) {                                    //如果两次按键时间间隔大于2000毫秒，则不退出
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                firstTime = secondTime;//更新firstTime
                return true;
            } else {                                                    //两次按键小于2000毫秒，退出应用
                // exitApp is passed as a callback to BadgeUtils.showBadge; the key event then
                // falls through to the default handling.
                BadgeUtils.showBadge(this::exitApp);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stops the application subscription, kills running processes whose name contains XIAOMITAG
     * and is longer than 20 characters, then finishes the activity and kills its own process.
     */
    private void exitApp() {
        LocalApplication.stopSubscribe();
        //获取ActivityManager
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> mList = mActivityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : mList) {
            LogUtil.i("MainActivity", runningAppProcessInfo.processName);
            if (!TextUtils.isEmpty(runningAppProcessInfo.processName) && runningAppProcessInfo.processName.contains(XIAOMITAG) && runningAppProcessInfo.processName.length() > 20) {
                android.os.Process.killProcess(runningAppProcessInfo.pid);
            }
        }
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 0 is a picture result: the returned Uri is used, or UtilPicture.imageUri when no
        // data comes back, and it goes to the setting fragment. Request 11 is the login screen:
        // after a successful login, account data, sig, the "isfresh" flag and Promotion are
        // refreshed, but no tab is selected.
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("main", requestCode + "..");
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    Uri imageUri;
                    if (data != null) {
                        imageUri = data.getData();
                    } else {
                        imageUri = UtilPicture.imageUri;
                    }
                    fragmentSetting.doFragmentSettingHeadImage(imageUri);
                }
                break;
            case 11:
                if (Util.isLoinged()) {

                    initMaoyitong();
                    initSignStringRequest();
                    SharePreferencesUtil.getInstance().savaKeyValue("isfresh", true);
                    Promotion.getInstance().updatePromotionState();
                    Promotion.getInstance().preLoadBbsLoginToken(this);
                }
                break;

            case REQUEST_FA_TIE:
                if (123 == resultCode) {
                    String gcid = data.getStringExtra("gcid");
                    if (TextUtils.isEmpty(gcid))
                        break;
                }
                break;
        }
    }

    //加入群组
    private void joinGroup(final String gcid) {
        // Shows a loading dialog while the activity is alive and asks the server to add the user
        // to the group. On result 1 the returned group is stored as joined and its chat opens;
        // other results show the server's msg. The error callback only dismisses the dialog.
        dialog2 = Util.creatloaddialog(this, "");
        //            加载动画进
        if (!this.isFinishing()) {
            dialog2.show();
        }
        String url = UtilString.JOIN_QUNZU + "&ec_auth3="
                + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid="
                + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid()
                + "&gcids=" + gcid;

        StringRequest stringRequest = new MyStringObjectRequest(url, response -> {
            //            加载动画销毁
            if (!MainActivity.this.isFinishing()) {
                dialog2.dismiss();
            }

            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("result")) {
                    if (1 == jsonObject.getInt("result")) {
                        Toast.makeText(this, "加入成功", Toast.LENGTH_SHORT).show();
                        if (jsonObject.has("data")) {
                            GroupChat chat = new GroupChat();
                            JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                            if (jsonObject1.has("gcid")) {
                                chat.setGcid(String.valueOf(jsonObject1.get("gcid")));
                            }
                            if (jsonObject1.has("name")) {
                                chat.setName(String.valueOf(jsonObject1.get("name")));
                            }
                            if (jsonObject1.has("icon")) {
                                chat.setIcon(String.valueOf(jsonObject1.get("icon")));
                            }
                            chat.setIngroup("1");
                            // Unlike getTongxunlu, this put overwrites any existing entry, so the
                            // map records the group as joined.
                            LocalApplication.groupMap.put(chat.getGcid(), chat);
                        }
                        Intent tempIntent = new Intent(this, EChatActivity.class);
                        // Group sessions use the key "2_" + gcid + "_10000", the same pattern the
                        // PriorityEvent handler uses to look up a group session.
                        tempIntent.putExtra("chat_session_key", "2" + "_" + gcid + "_" + 10000);
                        tempIntent.putExtra("PeerId", String.valueOf(gcid));
                        tempIntent.putExtra("flag", 10000);
                        startActivity(tempIntent);

                    } else {
                        Toast.makeText(this, jsonObject.get("msg").toString(), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                e.getMessage();
            }


        }, error -> {
            //            加载动画销毁
            if (!MainActivity.this.isFinishing()) {
                dialog2.dismiss();
            }
        });
        stringRequest.setTag("joinGroup");
        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
    }


    /*IM*/
    private IMService imService;

    /**
     * 获取未读消息数并显示
     */
    private void showUnreadMessageCount() {
        // Reads the total unread count from the IM service, shows it on the chat badge and saves
        // it as "imUnreadNum"; without a connected service it only logs.
        if (imService != null) {
            final int totalmun = imService.getUnReadMsgManager().getTotalUnreadCount();
            setnumforchat(totalmun);
            SharePreferencesUtil.getInstance()
                    .savaKeyValue("imUnreadNum", totalmun);
        } else {
            logger.e("totalnumlong=null");
        }

    }


    /**
     * 未读消息提示
     */
    public void setnumforchat(long num) {
        // 0 hides the badge; 5 shows "5" and 150 shows "99+". Any other non-zero value, negatives
        // included, is shown as its number.
        if (num != 0) {
            messageUnreadLayout.setVisibility(View.VISIBLE);
            if (num > 99) {
                messageUnreadTv.setText("99+");
            } else {
                messageUnreadTv.setText(String.valueOf(num));
            }
        } else {
            messageUnreadLayout.setVisibility(View.GONE);
        }

    }

    private Logger logger = Logger.getLogger(MainActivity.class);

    /**
     * When the service binds, its reference is stored and initTypeData starts the user lookup that
     * ends in the IM login; an exception while building or queuing that request, such as one from
     * a missing cached user, is logged and ignored.
     */
    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onServiceDisconnected() {
            logger.e("login#onServiceDisconnected");
        }

        @Override
        public void onIMServiceConnected() {
            logger.e("MainActivity-login#onIMServiceConnected");
            imService = imServiceConnector.getIMService();
            try {
                if (imService != null) {
                    initTypeData();
                }
            } catch (Exception e) {
                logger.w("loadIdentity failed");
            }
        }
    };

    public void onEventMainThread(ToflushMainactivitydata toflushMainactivitydata) {
    }

    /**
     * Waits 100 ms, then opens the setting tab after a first registration, going through the same
     * login check as a user tap.
     */
    private class onRegisterSuccess extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            settingpage.performClick();
        }
    }


    /**
     * Waits 100 ms, then opens MaoytActivity with index 2 on top of this activity.
     */
    private class onMarkingNotification extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Intent intent = new Intent(MainActivity.this, MaoytActivity.class);
            intent.putExtra("index", 2);
            startActivity(intent);
        }

    }

    /**
     * Waits 100 ms, then selects the chat tab, which shows fragmentXunpan.
     */
    private class onTIMNotification extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            chatpage.performClick();
        }
    }

    /**
     * Waits 100 ms, then selects the enquiry tab, which is the tab that shows fragmentVoip.
     */
    private class Voip extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            enquirypage.performClick();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // For a reused activity, the flag is dispatched as in onCreate, but the local flag
        // variable leaves the field untouched. The call extras are not reread here, and jump()
        // runs at once instead of waiting for an IM login.
        super.onNewIntent(intent);
        String flag = intent.getStringExtra("flag");
        if ("NOTIFICATION".equals(flag)) {
            new onTIMNotification().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if ("onlineMarking".equals(flag)) {
            new onMarkingNotification().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if ("REGISTER".equals(flag)) {
            new onRegisterSuccess().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);//首次注册成功
        } else if ("voip".equals(flag)) {
            new Voip().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Unlike onCreate, index is always overwritten, so an intent without the extra resets it
        // to 0 and schedules no tab click.
        index = intent.getIntExtra("index", 0);
        if (0 != index) {
            new FinishRefresh().execute();
        }
        if (intent.hasExtra("notifyType")) {
            notifyType = intent.getStringExtra("notifyType");
            if (intent.hasExtra("fid")) {
                notifyId = intent.getStringExtra("fid");
            }
            if (intent.hasExtra("notifySubId")) {
                notifySubId = intent.getStringExtra("notifySubId");
            }
            if (intent.hasExtra("id")) {
                new_inquiry_id = intent.getStringExtra("id");
            }
        }
        if (intent.hasExtra("TID")) {
            tid = intent.getStringExtra("TID");

        }
        if (intent.hasExtra("page")) {
            page = intent.getStringExtra("page");
        }
        if (intent.hasExtra("pid")) {
            pid = intent.getStringExtra("pid");
        }
        if (intent.hasExtra("IID")) {
            iid = intent.getStringExtra("IID");
        }
        if (intent.hasExtra("lable")) {
            labletype = intent.getIntExtra("lable", 1);
        }
        jump();

    }

    /**
     * Checks routes in priority order: notifyType, then tid, then iid. Each branch clears its
     * trigger field before starting the screen so a later call does not reopen it. An unmatched
     * notifyType starts nothing, stays set, and blocks the tid and iid routes.
     */
    private void jump() {
        if (!TextUtils.isEmpty(notifyType)) {

            if ("1".equals(notifyType)) {
                Intent detailIntent = new Intent(MainActivity.this, MainNextActivity.class);
                detailIntent.putExtra("fid", notifyId);
                // notifySubId must be numeric, because Integer.valueOf throws on other text; the
                // default "0" gives index 0.
                detailIntent.putExtra("index", Integer.valueOf(notifySubId));
                notifyType = "";
                // The fid value "1124" alone adds the isForum_V2 extra; other fids open the same
                // screen without it.
                if ("1124".equals(notifyId)) {
                    detailIntent.putExtra("isForum_V2", true);
                }
                startActivity(detailIntent);
            } else if ("2".equals(notifyType)) {
                notifyType = "";
                Intent noteIntent = new Intent(MainActivity.this, NewFsActivity.class);
                startActivity(noteIntent);
            } else if ("3".equals(notifyType)) {
                notifyType = "";
                Intent detailIntent = new Intent(MainActivity.this, MemberDescActivity.class);
                detailIntent.putExtra("uid", notifyId);
                detailIntent.putExtra("flag", "FRIEND");
                startActivity(detailIntent);
            } else if ("5".equals(notifyType)) {
                notifyType = "";
                Intent processIntent = new Intent(this, UserdataActivity.class);
                startActivity(processIntent);
            } else if ("7".equals(notifyType)) {
                notifyType = "";
                Intent intent = new Intent(MainActivity.this, MaoytEnquiryActivity.class);
                intent.putExtra("index", 2);
                startActivity(intent);
            } else if ("100".equals(notifyType)) {
                notifyType = "";
                Intent intent = new Intent(MainActivity.this, HitCardActivity.class);
                startActivity(intent);
            } else if ("101".equals(notifyType)) {
                notifyType = "";
                Intent intent = new Intent(MainActivity.this, XunpanDetailsActivity.class);
                // new_inquiry_id must also be numeric; its default "0" passes id 0.
                intent.putExtra("id", Integer.valueOf(new_inquiry_id));
                startActivity(intent);
            }
        } else if (!TextUtils.isEmpty(tid)) {
            // page and pid are passed along but only tid is cleared, so they keep their values
            // until another intent replaces them.
            Intent noteDescActivity = new Intent(this, NoteDescActivity.class);
            noteDescActivity.putExtra("page", page);
            noteDescActivity.putExtra("TID", tid);
            noteDescActivity.putExtra("pid", pid);
            tid = "";
            startActivity(noteDescActivity);
        } else if (!TextUtils.isEmpty(iid)) {
            //询盘详情
            Intent enquiryIntent = new Intent(this,
                    EnquiryDetailActivity.class);
            enquiryIntent.putExtra("IID", iid);
            enquiryIntent.putExtra("lable", labletype);
            enquiryIntent.putExtra("isPush", "1");
            iid = "";
            startActivity(enquiryIntent);

        }


    }


    /**
     * 音视频通话请求
     *
     * @param messageEvent
     */
    public void onEventMainThread(MessageEvent messageEvent) {
        // Only a successful video notice with REQUEST status opens the call screen. A VIDEO stream
        // enables video, and a single session gives call type 1 while any other session type gives
        // 2; the caller's name is passed empty.
        MessageEvent.Event event = messageEvent.getEvent();
        switch (event) {
            case VIDEO_NOTICE_SUCESS:
                IMMessage.IMAudioVideoCall audioVideoCallMessage = (IMMessage.IMAudioVideoCall) messageEvent.object;
                IMBaseDefine.AVCallStatus avCallStatus = audioVideoCallMessage.getStatus();
                IMBaseDefine.StreamType streamType = audioVideoCallMessage.getStreamType();
                switch (avCallStatus) {
                    case REQUEST:
                        boolean enableVideo = (streamType == IMBaseDefine.StreamType.VIDEO);
                        int callType = (audioVideoCallMessage.getSessionType() == IMBaseDefine.SessionType.SESSION_TYPE_SINGLE) ? 1 : 2;
                        callSingle(this,
                                Utils.wssUrl,
                                String.valueOf(audioVideoCallMessage.getRoomId()),
                                enableVideo,
                                audioVideoCallMessage.getEventId(),
                                callType,
                                audioVideoCallMessage.getFromUserId(),
                                "",
                                messageEvent.getFlag()
                        );
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

    }

    /**
     * The room id comes in as text and is parsed back to an int; the event's flag is passed in the
     * position where pushJumpEchat passes appid, and sdpUrl is not forwarded.
     */
    private void callSingle(Activity ctx, final String sdpUrl, String roomId, boolean videoEnable, int eventId, int sessionType, int toId, String name, int flag) {
        if (TextUtils.isEmpty(sdpUrl)) {
            String wssUrl = Utils.wssUrl;
        }
        ChatSingleActivity.openActivity(ctx, videoEnable,flag, eventId, Integer.parseInt(roomId),sessionType,toId,false, name);
    }

    /**
     * Needs a connected service, because imService is dereferenced without a null check.
     */
    private void loginFbMessenger() {
        imService.getLoginManager().loginFbServer();
    }

    /**
     * A login success registers the push token, routes any pending push through pushJumpEchat and
     * then clears typevodice so a later login event does not reopen that chat; it also marks the
     * IM connection as not broken. Failures are only logged, and the two push-notify events store
     * SETTINGNOTIFY.
     */
    public void onEventMainThread(LoginEvent event) {

        logger.e("LoginEvent " + event);
        switch (event) {
            case LOGIN_OK:
            case LOCAL_LOGIN_SUCCESS:
                // Login-state events come from the bound service, so imService is already set when
                // uploadDevice dereferences it.
                uploadDevice(10004);
//                消息的跳转
                pushJumpEchat();
                typevodice = "";
                LocalApplication.ecerimisbreak = false;
                break;
            case LOGINING:
                uploadDevice(10004);
                break;
            case LOGIN_AUTH_FAILED:
            case LOGIN_INNER_FAILED:
                onLoginFailure(event);
                break;
            case GET_PUSH_NOTIFY_SUCCESS_0:
            case GET_PUSH_NOTIFY_SUCCESS_1:
                SharedPreferences setting = ManagerSharedpreferences.getInstance().getPreferencesSetting(this);
                SharedPreferences.Editor edit = setting.edit();
                if (event == LoginEvent.GET_PUSH_NOTIFY_SUCCESS_0) {
                    edit.putBoolean("SETTINGNOTIFY", true);
                } else {
                    edit.putBoolean("SETTINGNOTIFY", false);
                }
                edit.apply();
                break;
        }
    }

    /**
     * 将终端信息注册到服务器上，用于推送
     *
     * @param type
     */
    private void uploadDevice(final int type) {
        // The first channel constant maps to push flag 1, the second to 2, and any other channel
        // to 4, which is then rewritten to 3, so only 1, 2 or 3 are sent. An empty device token is
        // replaced with "android:" plus the IM login id, so id 42 gives "android:42".
        int pushType;
        if (StringUtil.PUSH_CHANNEL_HUAWEI == StringUtil.getPushChannel()) {
            pushType = 1;
        } else if (StringUtil.PUSH_CHANNEL_XIAOMI == StringUtil.getPushChannel()) {
            pushType = 2;
        } else {
            pushType = 4;
        }
        String deviceToken = StringUtil.getDeviceToken();
        if (4 == pushType) {
            pushType = 3;
        }
        if (TextUtils.isEmpty(deviceToken)) {
            deviceToken = "android:" + imService.getLoginManager().getLoginId();
            logger.e("jiguang", "" + imService.getLoginManager().getLoginId());
        }
        imService.getLoginManager()
                .reqDeviceToken(
                        deviceToken,
                        IMBaseDefine.PushFlag.valueOf(pushType),
                        type);
    }

    /**
     * 登录失败
     *
     * @param event
     */
    private void onLoginFailure(LoginEvent event) {
        // Only logs the event name; the user sees no message for these failures.
        LogUtil.e("login#onLoginError -> errorCode:%s", event.name());
    }


    /**
     * Shield, sound and vibrate each map 0 to true and 1 to false, and any other value keeps the
     * stored preference. Shield 1, sound 0 and vibrate 2 turn notifications off, turn sound on and
     * leave vibration unchanged.
     */
    public void onEventMainThread(PushEvent event) {
        logger.e("PushEvent " + event.getEvent());
        switch (event.getEvent()) {
            case GET_PUSH_NOTIFY_SUCCESS:
                SharedPreferences setting = ManagerSharedpreferences.getInstance().getPreferencesSetting(this);
                SharedPreferences.Editor edit = setting.edit();
                if (event.getShield() == 0) {
                    edit.putBoolean("SETTINGNOTIFY", true);
                } else if (event.getShield() == 1) {
                    edit.putBoolean("SETTINGNOTIFY", false);
                }
                logger.e("getShield= " + event.getShield());
                if (event.getSound() == 0) {
                    edit.putBoolean("SETTINGSOUND", true);
                } else if (event.getSound() == 1) {
                    edit.putBoolean("SETTINGSOUND", false);
                }
                logger.e("getSound= " + event.getSound());
                if (event.getVibrate() == 0) {
                    edit.putBoolean("SETTINGVIBRATION", true);
                } else if (event.getVibrate() == 1) {
                    edit.putBoolean("SETTINGVIBRATION", false);
                }
                logger.e("getVibrate= " + event.getVibrate());
                edit.apply();
                break;
        }
    }

    /**
     * Four unread events refresh the chat badge from the service's total; other events are only
     * logged.
     */
    public void onEventMainThread(UnreadEvent event) {
        logger.e("UnreadEvent " + event.event);
        switch (event.event) {
            case UNREAD_MSG_LIST_OK:
            case UNREAD_MSG_RECEIVED:
            case SESSION_READED_UNREAD_MSG:
            case SESSION_READED_UNREAD_FB_MSG:
                showUnreadMessageCount();
                break;
        }
    }

    /**
     * Keeps LocalApplication.ecerimisbreak in step with the message-server connection: true after
     * a failure or disconnect, false after a connect.
     */
    public void onEventMainThread(SocketEvent event) {
        logger.e("SocketEvent " + event);
        switch (event) {
            case CONNECT_MSG_SERVER_FAILED:
                LocalApplication.ecerimisbreak = true;
                break;
            case CONNECT_MSG_SERVER_SUCCESS:
                LocalApplication.ecerimisbreak = false;
                break;
            case MSG_SERVER_DISCONNECTED:
                LocalApplication.ecerimisbreak = true;
                break;
            // A kickout drops the service reference, resets the kickout flag, clears the friend
            // map and logs out with a message; LOGIN_OTHER without a kickout flag does nothing.
            case LOGIN_OTHER:
                if (imService != null && imService.getLoginManager().isKickout()) {
                    imService = null;
                    IMLoginManager.instance().setKickout(false);
                    LocalApplication.friendMap.clear();
                    LocalApplication.Logout("亲，您的账号已在异地强制登陆！", true);
                }
                break;
        }
    }

    public void onEventMainThread(PriorityEvent event) {
        logger.e("PriorityEvent " + event.event);
        switch (event.event) {
            case MSG_RECEIVED_MESSAGE:

                // Notifications are on by default when SETTINGNOTIFY was never stored. Single
                // sessions, type 1, always notify. A group notifies only when its session
                // "2_<toId>_10000" exists and its push shield status is null or not 1, and with no
                // bound service it notifies without that check.
                MessageEntity object = (MessageEntity) event.object;
//                检查自己的通知是否打开
                boolean notifyOn = ManagerSharedpreferences.getInstance().getPreferencesSetting(this)
                        .getBoolean("SETTINGNOTIFY", true);
                if (notifyOn) {

                    if (object.getSessionType() == 1) {
                        UtilEcerIMPush.PushNotify(object, this);
                    } else {
                        if (imService != null) {
                            try {
                                SessionEntity session = imService.getSessionManager().getSession("2_" + object.getToId() + "_10000");
                                if (session != null) {
                                    //群会话未屏蔽推送时才通知
                                    if (session.getPushshieldstatus() == null || 1 != session.getPushshieldstatus().intValue()) {
                                        UtilEcerIMPush.PushNotify(object, this);

                                    }
                                }

                            } catch (NullPointerException e) {
                                // A NullPointerException from the session lookup is swallowed, and
                                // no notification is shown for that message.
                                e.getMessage();
                            }

                        } else {
                            UtilEcerIMPush.PushNotify(object, this);
                        }
                    }

                }
                break;
        }
    }

    /**
     * Only a failed reconnect produces feedback, a short toast; other reconnect events are only
     * logged.
     */
    public void onEventMainThread(ReconnectEvent event) {
        logger.e("ReconnectEvent " + event);
        switch (event) {
            case CONNECT_SERVER_FAIL:
                Toast.makeText(this, "登录失败，请稍后再试!", Toast.LENGTH_SHORT).show();
                break;

        }
    }


    /**
     * Logs into IM with the cached username, a password built from a fixed prefix plus that
     * username, and the cached uid; Integer.valueOf throws if the uid is not numeric.
     */
    private void loginEcerIm(IMService imService1) {
        if (Util.isLoinged()) {
            String username = ((User) LocalApplication.cache.getAsObject("USER")).getEc_username();
            String ec_uid = ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
            imService1.getLoginManager().login(username, "IM_PASSWORD_PREFIX_PLACEHOLDER" + username, Integer.valueOf(ec_uid));
        }
    }


    /**
     * Same login, but with a username supplied by the caller; initTypeData passes the fresh one
     * from the server.
     */
    private void loginEcerIm(IMService imService1, String username) {
        if (Util.isLoinged()) {
            String ec_uid = ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
            imService1.getLoginManager().login(username, "IM_PASSWORD_PREFIX_PLACEHOLDER" + username, Integer.valueOf(ec_uid));

        }
    }


    /**
     * Asks the user service for the current username. Code 0 with data.username updates the cached
     * User and logs in with it. Code 0 without that field, or a body without code, logs in with
     * nothing. Any other code, a parse failure or a network error falls back to the cached
     * username.
     */
    private void initTypeData() {
        String url = UtilString.GET_USER_INFO_UC + "?uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        StringRequest stringRequest = new MyStringObjectRequest(url, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("code")) {
                    if (jsonObject.optInt("code") == 0) {
                        if (jsonObject.has("data")) {
                            JSONObject jsonObject1 = jsonObject.optJSONObject("data");
                            if (jsonObject1.has("username")) {
                                String username = jsonObject1.optString("username");
                                User user = (User) LocalApplication.cache.getAsObject("USER");
                                user.setEc_username(username);
                                LocalApplication.cache.put("USER", user);
                                loginEcerIm(imService, username);
                            }

                        }
                    } else {
                        loginEcerIm(imService);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                loginEcerIm(imService);
            }
        }, error -> {
            loginEcerIm(imService);
        });
        // Response caching is turned off so every connect or reconnect asks the server again
        // instead of reusing an earlier username.
        stringRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(stringRequest);

    }

    /**
     * Returns the number last delivered by a TEL_PHONE_NUMBER StringEvent, or "" when none has
     * arrived.
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Only TEL_PHONE_NUMBER is handled: its string replaces phoneNumber. Other StringEvent types
     * are only logged.
     */
    public void onEventMainThread(StringEvent event) {
        Log.e("wwwww1", "   " + event.getEvent() + "   " + event.getString());
        switch (event.getEvent()) {
            case TEL_PHONE_NUMBER:
                phoneNumber = event.getString();
                break;
        }
    }
}
