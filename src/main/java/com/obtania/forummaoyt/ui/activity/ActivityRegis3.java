/*
 * Runs the final registration step: it collects email, password, confirmation and nickname, checks
 * them one after another, and submits a Volley registration request that also carries the "num"
 * and "mobileCode" extras from the launching intent. The back arrow and the hardware back key both
 * open a confirmation dialog whose first action finishes the activity and whose second only closes
 * the dialog. Each field is written to LocalApplication.cache once it is non-empty, before its own
 * rule is checked.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperCheck;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.model.CustomRequest;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.RegisDialog;
import com.obtania.forummaoyt.util.Util;

public class ActivityRegis3 extends ParentActivity {

    /**
     * Tag set on the registration request in the shared Volley queue.
     */
    static final String STRREGISTAG = "strRegis";
    //标题栏
    ImageView back;
    RegisDialog regisDialog;
    //内容
    TextView connect;
    Button registerbutton;
    EditText email, cpassword, password, nickname;
    MyStringObjectRequest strRegis;
    //内容
    String num;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();
        num = getIntent().getStringExtra("num");
        intdiallog();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        back = (ImageView) findViewById(R.id.back);
        connect = (TextView) findViewById(R.id.connect);
        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        cpassword = (EditText) findViewById(R.id.cpassword);
        nickname = (EditText) findViewById(R.id.nickname);
        registerbutton = (Button) findViewById(R.id.registerbutton);
        back.setOnClickListener(onClickListener);
        registerbutton.setOnClickListener(onClickListener);
    }

    /**
     * 提示框
     */
    private void intdiallog() {
        // The dialog is built once in onCreate and reused by both back paths; the first listener
        // finishes the activity and discards the form, and the second only hides the dialog.
        regisDialog = new RegisDialog();
        regisDialog.createDialog("此操作将中断注册，是否放弃注册？", R.drawable.waring, this);
        regisDialog.setButton("放弃注册", "继续注册");
        regisDialog.setListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                regisDialog.getDialog().dismiss();

            }
        });
    }

    /**
     * 注册控件监听器
     */
    private View.OnClickListener onClickListener = view -> {
        switch (view.getId()) {
            case R.id.back:
                regisDialog.getDialog().show();
                break;
            case R.id.registerbutton:
                // With no "num" extra the tap is ignored and no message is shown.
                if (num != null) {
                    regis();
                }
                break;
            default:
                break;
        }
    };

    /**
     * 点击注册
     */
    private void regis() {
        // Checks run in a fixed order and the first failure shows one toast and stops: empty
        // email, email format, empty password, password rule, empty confirmation, mismatch, empty
        // nickname, then nickname rule. Example: a valid email with password "abc" shows only the
        // password-length toast, although the email and password are already cached.
        if (email.getText() != null) {
            if ("".equals(email.getText().toString())) {
                // An empty email uses a plain Toast, while every later message goes through
                // ManagerToast.
                Toast.makeText(ActivityRegis3.this, "请输入常用邮箱！", Toast.LENGTH_SHORT).show();
            } else {
                String email = this.email.getText().toString();
                LocalApplication.cache.put("REGISTEREMAIL", email);
                HelperCheck helperCheck = new HelperCheck();

                ManagerToast managerToast = ManagerToast.getInstance();
                // The ManagerToast singleton is set up with this activity before any custom toast
                // is created from it.
                managerToast.initToastManager(this);
                if (helperCheck.checkEmail(email)) {
                    if (password.getText() != null) {
                        if ("".equals(password.getText().toString())) {
                            managerToast.getCustomToast("请输入密码！").show();
                        } else {
                            String password = this.password.getText().toString();
                            LocalApplication.cache.put("REGISTERPASSWORD", password);
                            if (helperCheck.checkPassword(password)) {
                                if (cpassword.getText() != null) {
                                    if ("".equals(cpassword.getText().toString())) {
                                        managerToast.getCustomToast("请输入确认密码！").show();
                                    } else {
                                        String cpassword = this.cpassword.getText().toString();
                                        LocalApplication.cache.put("REGISTERCPASSWORD", cpassword);
                                        // The comparison is exact and case-sensitive, so "Abc123"
                                        // and "abc123" count as different.
                                        if (cpassword.equals(password)) {
                                            if (nickname.getText() != null) {
                                                if ("".equals(nickname.getText().toString())) {
                                                    managerToast.getCustomToast("请输入昵称！").show();
                                                } else {
                                                    String nicename = nickname.getText().toString();
                                                    LocalApplication.cache.put("REGISTERNICKNAME", nicename);
                                                    if (helperCheck.checkNickName(nicename)) {
                                                        User buser = new User();
                                                        Dialog dialog = Util.creatloaddialog(this, "提交注册信息...");
                                                        dialog.show();
                                                        // mobileCode is read at submit time and passed on as
                                                        // is, null when the extra is absent.
                                                        String mobilecode = getIntent().getStringExtra("mobileCode");
                                                        strRegis = CustomRequest
                                                                .initRegisterStringResquestPost(email, num,
                                                                        password, nicename, "2.0", buser,
                                                                        managerToast, this, dialog,mobilecode);
                                                        strRegis.setTag(STRREGISTAG);
                                                        // 50 second timeout with zero retries, so a slow
                                                        // server produces one attempt only.
                                                        strRegis.setRetryPolicy(new DefaultRetryPolicy(
                                                                50000,
                                                                0,
                                                                1.0F));
                                                        HelperVolley.getInstance().getRequestQueue()
                                                                .add(strRegis);
                                                    } else {
                                                        managerToast.getCustomToast("昵称须字母开头，由6~16个字母、数字、下划线组成").show();
                                                    }
                                                }
                                            }
                                        } else {
                                            managerToast.getCustomToast("两次密码不一致，请重新确认！").show();
                                        }
                                    }
                                }
                            } else {
                                managerToast.getCustomToast("密码长度应为6~16个字符，区分大小写").show();
                            }
                        }
                    }
                } else {
                    managerToast.getCustomToast("邮箱格式错误！格式为:XXX@XXX.XXX").show();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed by returning true, so the activity stays open until a dialog
        // button is chosen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            regisDialog.getDialog().show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
