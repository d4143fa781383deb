/*
 * Runs the login screen: it reads a name and password, builds a Volley login request through
 * CustomRequest with the bound IMService, and offers a drop-down PopupWindow of saved accounts
 * loaded from SaveUserListUtil. The one userList instance backs both LoginUserAdapter and the
 * popup sizing, and every popup resize, show or dismiss goes through myHandler messages that carry
 * the list size. A global-layout listener on the decor view detects the soft keyboard and slides
 * the form up or back down. onCreate registers with EventBus and connects the IM service, and
 * onDestroy undoes both; a RESULT_OK from the registration or password-recovery screen closes this
 * one.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.bradanex.protobuf.DB.sp.SystemConfigSp;
import com.bradanex.protobuf.imservice.event.LoginEvent;
import com.bradanex.protobuf.imservice.event.SocketEvent;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.imservice.support.IMServiceConnector;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.LoginUser;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.model.CustomRequest;
import com.obtania.forummaoyt.ui.adapter.LoginUserAdapter;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.SaveUserListUtil;
import com.obtania.forummaoyt.util.Util;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class ActivityLogin extends ParentActivity {
    /**
     * GOLOGINFLAG tags the login request in the shared Volley queue.
     */
    String GOLOGINFLAG = "GOLOGINFLAG";
    String GOREGISTERFLAG = "GOREGISTERFLAG";
    String GOTOFINDPASSWORD = "GOTOFINDPASSWORD";
    private boolean flag = false;
    /**
     * Message codes for myHandler: DELETE re-shows the popup after an account is removed, SHOW
     * toggles it from the arrow area, and DISMISS restores the down-arrow icon.
     */
    private static final int UPDATE_POPUWINDOW_HEIGHT_DELETE = 1000;
    private static final int UPDATE_POPUWINDOW_HEIGHT_SHOW = 1001;
    private static final int UPDATE_POPUWINDOW_HEIGHT_DISMISS = 1002;
    private LoginUserAdapter userAdapter;
    private PopupWindow popupWindow;
    private ListView userlv;
    /**
     * The same list instance is handed to LoginUserAdapter, so removing an entry here and calling
     * notifyDataSetChanged updates the popup rows.
     */
    private ArrayList<LoginUser> userList;
    private SaveUserListUtil saveUserListUtil;
    // IMService
    private IMService imService;
    //布局控件
    EditText name, password;
    Button go, regis;
    TextView text;
    RelativeLayout forgotword;
    ImageView back, clearname, clearword, lgname;

    RelativeLayout parent;
    LinearLayout lin;
    ImageView logal, pulldown;
    //软键盘显示/隐藏的监听
    SoftListener listener;
    LinearLayout pulldownlayout;
    float y, z;

    /**
     * Stores the IMService once binding completes; login() passes imService to CustomRequest, so a
     * login before onIMServiceConnected passes the field's initial null.
     */
    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {
            logger.e("ActivityLogin-login#onIMServiceConnected");
            imService = imServiceConnector.getIMService();
            try {
                IMService service = imService;
            } catch (Exception e) {
                logger.w("loadIdentity failed");
            }
        }

        @Override
        public void onServiceDisconnected() {
            logger.e("login#onServiceDisconnected");
        }
    };
    /**
     * DELETE and SHOW size the popup the same way: width is the name field plus 10 px, and with
     * two or more saved accounts the height is capped at two field heights plus 20, otherwise it
     * wraps its content.
     */
    private Handler myHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case UPDATE_POPUWINDOW_HEIGHT_DELETE:
                    int w = findViewById(R.id.name).getWidth() + 10;
                    // Example: a name field 300 px wide and 40 px tall with 3 saved accounts gives
                    // a 310 x 100 popup; with 1 account it is 310 px wide and wraps to its single
                    // row.
                    int h = ((Integer) msg.obj >= 2) ? findViewById(R.id.name).getHeight() * 2 + 20 : LinearLayout.LayoutParams.WRAP_CONTENT;
                    popupWindow.setWidth(w);
                    popupWindow.setHeight(h);
                    // After a deletion the popup is dismissed if needed and always shown again, so
                    // the new height takes effect even when the list has just become empty.
                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                    // The -5 x offset centres the 10 px of extra width, so the popup overhangs the
                    // name field by 5 px on each side.
                    popupWindow.showAsDropDown(findViewById(R.id.name), -5, -1);
                    break;
                case UPDATE_POPUWINDOW_HEIGHT_SHOW: {
                    int wi = findViewById(R.id.name).getWidth() + 10;
                    int h1 = ((Integer) msg.obj >= 2) ? findViewById(R.id.name).getHeight() * 2 + 20 : LinearLayout.LayoutParams.WRAP_CONTENT;
                    popupWindow.setWidth(wi);
                    popupWindow.setHeight(h1);//宽 高
                    // A tap while the popup is open only closes it; its OnDismissListener then
                    // sends DISMISS to reset the arrow, so only the opening path sets the up
                    // arrow.
                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    } else {
                        pulldown.setImageResource(R.drawable.drop_up);
                        popupWindow.showAsDropDown(findViewById(R.id.name),-5,-1);
                    }
                    break;
                }
                // Sent by the popup's OnDismissListener on every close: an outside touch, an item
                // pick, a keyboard change or a second tap on the arrow.
                case UPDATE_POPUWINDOW_HEIGHT_DISMISS:
                    pulldown.setImageResource(R.drawable.drop_down);
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run first, because the listeners set below use name, password, go and the
        // other views it looks up.
        setContentView(R.layout.loginlayout);
        initView();

        EventBus.getDefault().register(this);
        // SystemConfigSp is initialised with the application context before the login-server
        // setting is written to it.
        SystemConfigSp.instance().init(getApplicationContext());
        SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER, "http://imlogin.example:8080/msg_server");

        imServiceConnector.connect(this);
        saveUserListUtil = SaveUserListUtil.getInstance();
        //监听软键盘完成按钮事件
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                go.performClick();
                return false;
            }
        });
        //判断clearword是否显示
        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The password clear icon shows only while the field has text: typing the first
                // character reveals it, and deleting the last one hides it.
                if (password.getText().toString() == null || "".equals(password.getText().toString())) {
                    clearword.setVisibility(View.GONE);
                } else {
                    clearword.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        listnersoftpan();
        // The layout is inflated with no parent and its root is cast straight to ListView, so
        // login_pop_view must have a ListView as its root.
        View popup = LayoutInflater.from(this).inflate(
                R.layout.login_pop_view, null);
        userlv = (ListView) popup;
        userlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Picking a saved account fills both fields, logs in at once with that account's
                // stored name and password, and then closes the popup.
                LoginUser loginUser = userList.get(position);
                password.setText("");
                name.setText("");
                name.setText(loginUser.getLoginname());
                password.setText(loginUser.getLoginpassword());
                login(loginUser.getLoginname(), loginUser.getLoginpassword());
                popupWindow.dismiss();
            }
        });
        // userList is assigned after the item listener is set, which works because the listeners
        // read the field only when the user taps, after onCreate has finished.
        userList = saveUserListUtil.getUserList(this);
        userAdapter = new LoginUserAdapter(this, userList);
        userlv.setAdapter(userAdapter);
        // Deleting an account removes it from storage and from the list, and clears the form if it
        // holds that account (compared with LoginUser.equals); it then re-sizes the popup for the
        // new count and hides the arrow once no accounts remain.
        userAdapter.setDeleteUser((v, position) -> {
            LoginUser loginUser = userList.get(position);
            saveUserListUtil.delLoginUser(loginUser, ActivityLogin.this);
            userList.remove(position);
            userAdapter.notifyDataSetChanged();
            if (!TextUtils.isEmpty(name.getText()) && !TextUtils.isEmpty(password.getText())) {
                LoginUser loginUser3 = new LoginUser();
                loginUser3.setLoginname(name.getText().toString());
                loginUser3.setLoginpassword(password.getText().toString());
                if (loginUser.equals(loginUser3)) {
                    name.setText("");
                    password.setText("");
                }
            }
            Message msg = new Message();
            msg.obj = userList.size();
            msg.what = UPDATE_POPUWINDOW_HEIGHT_DELETE;
            myHandler.sendMessage(msg);
            if (userList.size() == 0) {
                pulldown.setVisibility(View.GONE);
            }
        });

        //前台显示
        if (userList.size() != 0) {
            LoginUser loginUser = userList.get(0);
            name.setText(loginUser.getLoginname());
            password.setText(loginUser.getLoginpassword());
            pulldown.setVisibility(View.VISIBLE);
        }

        pulldownlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the arrow area does nothing when there are no saved accounts.
                if (userList != null && userList.size() > 0) {
                    Message msg = new Message();
                    msg.obj = userList.size();
                    msg.what = UPDATE_POPUWINDOW_HEIGHT_SHOW;
                    myHandler.sendMessage(msg);
                }
            }
        });
        // The popup is focusable and outside-touchable, so a tap outside closes it and fires the
        // dismiss listener below.
        popupWindow = new PopupWindow(userlv);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.color.white));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                myHandler.sendEmptyMessage(UPDATE_POPUWINDOW_HEIGHT_DISMISS);
            }
        });
    }

    /**
     * 初始化控件
     */
    private void initView() {
        name = (EditText) findViewById(R.id.name);
        lgname = (ImageView) findViewById(R.id.lgname);
        password = (EditText) findViewById(R.id.password);
        go = (Button) findViewById(R.id.go);
        regis = (Button) findViewById(R.id.regis);
        text = (TextView) findViewById(R.id.text);
        forgotword = (RelativeLayout) findViewById(R.id.forgotword);
        back = (ImageView) findViewById(R.id.back);
        clearname = (ImageView) findViewById(R.id.clearname);
        clearword = (ImageView) findViewById(R.id.clearword);
        parent = (RelativeLayout) findViewById(R.id.parent);
        lin = (LinearLayout) findViewById(R.id.lin);
        logal = (ImageView) findViewById(R.id.logal);
        pulldown = (ImageView) findViewById(R.id.pulldown);
        pulldownlayout = (LinearLayout) findViewById(R.id.pulldown_layout);

        clearname.setOnClickListener(onClickListener);
        clearword.setOnClickListener(onClickListener);
        name.setOnClickListener(onClickListener);
        password.setOnClickListener(onClickListener);
        go.setOnClickListener(onClickListener);
        regis.setOnClickListener(onClickListener);
        forgotword.setOnClickListener(onClickListener);
        back.setOnClickListener(onClickListener);
        parent.setOnClickListener(onClickListener);
    }

    /**
     * 监听键盘
     */
    private void listnersoftpan() {
        listener = new SoftListener() {
            @Override
            public void onKeyboardShown(int keyboardHeight) {
                // py is the gap from the bottom of the forgot-password row to the screen bottom,
                // and the form is raised by keyboardHeight - py + 63. Example: a 1920 px screen
                // with that row ending at 1500 gives py = 420, and an 800 px keyboard raises lin
                // by 443 px.
                Display display = getWindowManager().getDefaultDisplay();
                @SuppressWarnings("deprecation")
                int py = display.getHeight() - forgotword.getBottom();
                int p = keyboardHeight - py + 63;
                lin.setTranslationY(-p);
                logal.setVisibility(View.INVISIBLE);
                popupWindow.dismiss();
            }

            @Override
            public void onKeyboardHidden() {
                // Puts the form back at its place, shows the logo again and closes any open popup.
                lin.setTranslationY(0);
                logal.setVisibility(View.VISIBLE);
                popupWindow.dismiss();
            }

        };
        final View decorView = getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    // The Rect is reused on each layout pass, and lastVisibleDecorViewHeight keeps
                    // the previous visible height between passes.
                    private final Rect windowVisibleDisplayFrame = new Rect();
                    private int lastVisibleDecorViewHeight;

                    public void onGlobalLayout() {
                        decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
                        final int visibleDecorViewHeight = windowVisibleDisplayFrame.height();
                        // The first pass only records a baseline. After that, a shrink of more
                        // than 150 px counts as the keyboard opening and a growth of more than 150
                        // px as it closing; smaller changes are ignored. Example: 1800 to 1000 px
                        // is an 800 px shrink, so the keyboard is reported shown with height
                        // decorView height minus the visible frame's bottom.
                        if (lastVisibleDecorViewHeight != 0) {
                            if (lastVisibleDecorViewHeight > visibleDecorViewHeight + 150) {
                                final int currentKeyboardHeight = decorView.getHeight() - windowVisibleDisplayFrame.bottom;
                                listener.onKeyboardShown(currentKeyboardHeight);
                            } else if (lastVisibleDecorViewHeight + 150 < visibleDecorViewHeight) {
                                listener.onKeyboardHidden();
                            }
                        }
                        // Updated on every pass, so one keyboard change fires one callback instead
                        // of repeating on later layouts.
                        lastVisibleDecorViewHeight = visibleDecorViewHeight;
                    }
                });

    }

    /**
     * 注册控件监听器
     */
    private View.OnClickListener onClickListener = v -> {
        switch (v.getId()) {
            case R.id.go:
                String username = name.getText().toString();
                String password1 = password.getText().toString();
                login(username, password1);
                break;
            case R.id.regis:
                Intent intent1 = new Intent(ActivityLogin.this, RegistActivity.class);
                // Request codes 1000 and 2000 are not checked in onActivityResult; a RESULT_OK
                // from either screen finishes this activity.
                startActivityForResult(intent1, 1000);
                break;
            case R.id.clearname:
                name.getText().clear();
                break;
            case R.id.clearword:
                password.getText().clear();
                break;
            case R.id.back:
                finish();
                break;
            case R.id.forgotword:
                Intent intent = new Intent(ActivityLogin.this, FindPasswordActivity.class);
                startActivityForResult(intent, 2000);
                break;
            case R.id.parent:
                // A tap on the background hides the soft keyboard, which in turn lowers the form
                // through the keyboard listener.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                break;
            default:
                break;
        }
    };


    /**
     * 登陆
     */
    private void login(String username, String password1) {
        // 判断用户名和密码是否为空
        if ("".equals(username) || "".equals(password1) || username == null || password1 == null) {
            // If either field is empty, a toast is shown and no request is made.
            Toast.makeText(ActivityLogin.this, "邮箱或者密码不能为空", Toast.LENGTH_SHORT).show();
        } else {
            // The loading dialog is shown here and handed to the request builder along with fresh
            // User and ResponseMeg objects.
            Dialog dialog = Util.creatloaddialog(ActivityLogin.this, "登录中...");
            dialog.show();
            // Spaces are stripped only after the empty check, so a name made only of spaces passes
            // the check and is sent as an empty string.
            username = username.replace(" ", "");
            // The stripped username and the password are put in LocalApplication.cache under the
            // keys "yonghu" and "mima".
            LocalApplication.cache.put("yonghu", username);
            LocalApplication.cache.put("mima", password1);
            MyStringObjectRequest gologin = new CustomRequest(imService, this)
                    .initLoginStringResquestPost(username, password1,
                            "1.0", dialog, new User(), new ResponseMeg(),
                            null, this, null);
            gologin.setTag(GOLOGINFLAG);
            // 10 second timeout and zero retries, so the 1.0 backoff multiplier never applies.
            gologin.setRetryPolicy(new DefaultRetryPolicy(10000,
                    0,
                    1.0F));
            HelperVolley.getInstance().getRequestQueue()
                    .add(gologin);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register in onCreate, so this activity gets no events after it is destroyed.
        EventBus.getDefault().unregister(this);
        imServiceConnector.disconnect(this);
    }

    public void onEventMainThread(LoginEvent event) {
        switch (event) {
            case LOGIN_OK:
                break;
        }
    }

    /**
     * 注册ECER IM账号
     */
    private void registEcerIm(IMService imService) {
        // Runs only when Util reports a logged-in user. It reads the cached USER object and
        // registers with the IM login manager using its ec username, a password formed by putting
        // a constant prefix in front of that username, and ec_uid parsed as an integer, which
        // throws if ec_uid is not numeric.
        if (Util.isLoinged()) {
            String loginname = ((User) LocalApplication.cache.getAsObject("USER")).getEc_username();
            String ec_uid = ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
            imService.getLoginManager().regist(loginname, "YOUR_IM_PASSWORD_PREFIX" + (loginname), Integer.valueOf(ec_uid));
        }
    }

    public void onEventMainThread(SocketEvent socketEvent) {
        switch (socketEvent) {
            // 消息未连接
            case CONNECT_MSG_SERVER_FAILED:

                break;
            case REQ_MSG_SERVER_ADDRS_FAILED:

                break;

        }

    }

    /**
     * Fired by the global-layout listener in listnersoftpan when the visible window height changes
     * by more than 150 px.
     */
    interface SoftListener {
        void onKeyboardShown(int keyboardHeight);

        void onKeyboardHidden();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any successful result from a child screen closes the login screen as well.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }
}
