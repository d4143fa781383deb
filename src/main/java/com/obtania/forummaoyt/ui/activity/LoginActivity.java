/*
 * Shows the login screen, routes the user onward by the "flag" extra the caller passes, and closes
 * itself when asked to from elsewhere in the app. onCreate wires the views, attaches watchers that
 * toggle each field's clear icon, and refills the email from the application cache. A connectivity
 * receiver and an EventBus subscription are registered in onCreate and released in onDestroy, so
 * both last as long as the activity. The cancel button and the back key follow the same flag
 * rules, and onResume closes the screen whenever the stored QUIT preference is true.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerLodingDialog;
import com.obtania.forummaoyt.manager.ManagerSharedpreferences;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.model.Mesgtokill;
import com.obtania.forummaoyt.receiver.ConnectionChangeReceiver;
import com.obtania.forummaoyt.ui.IViews;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

public class LoginActivity extends ParentActivity implements IViews, View.OnClickListener {

    /**
     * Routing hint read once in onCreate. "main", "mainnext" and "out" get their own handling in
     * onClick and onKeyDown, while null or any other value falls through to the default cases.
     */
    String flag;

    /**
     * 声明用户类对象
     */
    private User user;
    /**
     * 声明返回类对象
     */
    private ResponseMeg responseMeg;
    /**
     * 声明 加载框对象
     */
    private ManagerLodingDialog managerLodingDialog;
    /**
     * 声明 提示框对象
     */
    private ManagerToast managerToast;
    TextView quxiao;

    //关闭
    private ImageView usernameclose,passwordclose;
    private EditText edittextemail;
    private EditText edittextpassword;
    //是否联网
    private TextView connect;
    //判断网络用的（广播对象）
    private ConnectionChangeReceiver myReceiver;
    /**
     * Only checked for null in onPause, before cancelling requests tagged LOGINREQUEST on the
     * shared Volley queue.
     */
    private StringRequest loginRequest;



    /**
     * EventBus subscriber method, delivered on the main thread. A posted Mesgtokill whose flag is
     * set closes this screen, but only between the register call in onCreate and the unregister in
     * onDestroy.
     */
    public void onEventMainThread(Mesgtokill mesg){
        if(mesg.getiskillthis())
        {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Paired with the unregister in onDestroy. Without that call the bus would keep holding
        // this activity after it is destroyed.
        EventBus.getDefault().register(this);
        flag = this.getIntent().getStringExtra("flag");
        registerReceiver();
        // Must run before the watchers below, which use the field and clear-icon references it
        // assigns.
        initView();
        //登录相关
        initDataObject();
        initData();

        edittextemail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The clear icon shows only while the field has text. For example, typing one
                // character makes it visible, and deleting back to empty hides it again.
                if (edittextemail.getText() != null && !"".equals(edittextemail.getText().toString())) {
                    usernameclose.setVisibility(View.VISIBLE);
                } else {
                    usernameclose.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        edittextpassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (edittextpassword.getText() != null && !"".equals(edittextpassword.getText().toString())) {
                    passwordclose.setVisibility(View.VISIBLE);
                } else {
                    passwordclose.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Runs after the watchers are attached, so a remembered email also makes its clear icon
        // visible.
        if(LocalApplication.cache.getAsString("USEREMAIL")!=null)
        {
            edittextemail.setText(LocalApplication.cache.getAsString("USEREMAIL"));
        }

    }

    @Override
    public void initView() {
        TextView register = (TextView) findViewById(R.id.register);
        Button loginbutton = (Button) findViewById(R.id.loginbutton);
        usernameclose = (ImageView) findViewById(R.id.usernameclose);
        passwordclose = (ImageView) findViewById(R.id.passwordclose);
        edittextemail = (EditText) findViewById(R.id.email);
        quxiao = (TextView) findViewById(R.id.quxiao);
        edittextpassword = (EditText) findViewById(R.id.password);
        connect = (TextView) findViewById(R.id.connect);
        register.setOnClickListener(this);
        loginbutton.setOnClickListener(this);
        usernameclose.setOnClickListener(this);
        passwordclose.setOnClickListener(this);
        quxiao.setOnClickListener(this);
        // The toast manager comes from getInstance and is bound to this activity before any click
        // can use it.
        managerToast = ManagerToast.getInstance();
        managerToast.initToastManager(this);
        managerLodingDialog = ManagerLodingDialog.getInstance();

    }

    @Override
    public void initData() {

    }

    @Override
    public void initDataObject() {
        user = new User();
        responseMeg = new ResponseMeg();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            // Cancel: main and mainnext just finish, and out starts MainActivity before finishing.
            // Any other flag, including null, leaves the screen open.
            case R.id.quxiao:
                //判断哪个地方跳转过来
                if ("main".equals(flag)) {
                    finish();
                } else if ("mainnext".equals(flag)) {
                    finish();
                } else if ("out".equals(flag)) {
                    intent = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;
            case R.id.register:
                intent = new Intent(LoginActivity.this, RegisterActivity.class);
                // The flag is passed on to RegisterActivity. Only mainnext keeps this login screen
                // on the back stack; every other case, including a missing flag, finishes it after
                // starting registration.
                if ("mainnext".equals(flag)) {
                    intent.putExtra("flag", "mainnext");
                    startActivity(intent);
                } else if ("out".equals(flag)) {
                    intent.putExtra("flag", "out");
                    startActivity(intent);
                    finish();
                } else if ("main".equals(flag)) {
                    intent.putExtra("flag", "main");
                    startActivity(intent);
                    finish();
                } else {
                    startActivity(intent);
                    finish();
                }
                break;

            case R.id.loginbutton:
                // The loading dialog is shown before validation and can be dismissed by touching
                // outside it. When the email or the password is empty, it is dismissed and a toast
                // asks for the missing field.
                final Dialog dialog = managerLodingDialog.createLoadingDialog(this);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                // The email is checked first, so with both fields empty only the account prompt
                // appears.
                if (edittextemail.getText() != null) {
                    if (!"".equals(edittextemail.getText().toString())) {
                        if (edittextpassword.getText() != null) {
                            if (!"".equals(edittextpassword.getText().toString())) {
                            } else {
                                dialog.dismiss();
                                managerToast.getCustomToast("请输入密码后，再登录！").show();
                            }
                        }
                    } else {
                        dialog.dismiss();
                        managerToast.getCustomToast("请输入账号后，再登录！").show();
                    }
                }

                break;
            case R.id.usernameclose:
                edittextemail.setText("");
                break;
            case R.id.passwordclose:
                edittextpassword.setText("");
                break;
            default:
                break;
        }
    }

    /**
     * Listens for connectivity broadcasts. The offline label is shown while there is no connection
     * and hidden once one returns, and the super calls keep the base class handling.
     */
    private void registerReceiver() {
        IntentFilter mFilter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        myReceiver = new ConnectionChangeReceiver() {

            @Override
            public void noConnection() {
                super.noConnection();
                connect.setVisibility(View.VISIBLE);
            }

            @Override
            public void isConnection() {
                super.isConnection();
                connect.setVisibility(View.GONE);
            }
        };
        registerReceiver(myReceiver, mFilter);
    }

    /**
     * Unregistering a receiver that was never registered throws, so this depends on onCreate
     * having run registerReceiver.
     */
    private void unregisterReceiver() {
        unregisterReceiver(myReceiver);
    }


    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(LoginActivity.this);
        //判断是否退出当前activity
        boolean quit = ManagerSharedpreferences.getInstance().
                getPreferencesLogin(LoginActivity.this)
                .getBoolean("QUIT", false);
        // The QUIT flag in the login preferences lets another screen close this one the next time
        // it resumes. It defaults to false when unset.
        if (quit) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(LoginActivity.this);
        // Leaving the screen cancels every queued request tagged LOGINREQUEST. The null check
        // skips this when no login request is held.
        if (loginRequest != null) {
            HelperVolley.getInstance().getRequestQueue().cancelAll("LOGINREQUEST");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver();
        EventBus.getDefault().unregister(this);

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back follows the same rules as the cancel button: main and mainnext finish, out opens
        // MainActivity and then finishes, and other flags do nothing here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent;
            if ("main".equals(flag)) {
                finish();
            } else if ("mainnext".equals(flag)) {
                finish();
            } else if ("out".equals(flag)) {
                intent = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }
        // Returns false for every key, reporting the event as not consumed, and super.onKeyDown is
        // not called.
        return false;
    }
}
