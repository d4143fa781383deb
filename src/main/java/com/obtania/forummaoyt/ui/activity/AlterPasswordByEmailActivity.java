/*
 * Starts a password reset by email. The email, phone, mobileEnable and emailEnable extras come
 * from the caller, and a given email is shown read-only. Confirm validates the address before
 * sendMail posts it. sendMail disables the confirm button and shows the loading dialog until
 * either callback runs; on code 0 it opens the result screen with the address and closes. The
 * phone link returns to the caller when the phone is verified, and otherwise offers to open the
 * phone binding screen.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ecerim.ui.dialog.CustomDialog;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;
import com.obtania.forummaoyt.util.Util;

import org.json.JSONException;

/**
 * 发送邮件重置密码
 *
 */
public class AlterPasswordByEmailActivity extends ParentActivity {

    //标题栏
    private LinearLayout backLayout;
    //邮箱输入框
    private EditText emailEt;
    //确定按钮
    private Button confirmBt;
    //清除内容
    private ImageView clearIv;
    //短信重置密码
    private TextView telTv;

    //邮箱号码传入
    private String email = "";
    /**
     * Phone number handed to the binding screen when the phone is not yet verified.
     */
    private String phone = "";


    /**
     * Compared with "1" by the phone link to decide whether the phone is verified.
     */
    private String mobileEnable = "";
    private String emailEnable = "";

    // Loading
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alter_password_email);
        //传入界面，邮箱号码
        Intent intent = getIntent();
        email = intent.getStringExtra("email");
        phone = intent.getStringExtra("phone");
        mobileEnable = intent.getStringExtra("mobileEnable");
        emailEnable = intent.getStringExtra("emailEnable");
        findViews();
        initViews();
    }

    //加载控件
    private void findViews(){
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        emailEt = (EditText) findViewById(R.id.email_et);
        confirmBt = (Button) findViewById(R.id.confirm_bt);
        clearIv = (ImageView) findViewById(R.id.clear);
        telTv = (TextView) findViewById(R.id.tel_alter_password);
    }

    //初始化控件
    private void initViews(){
        //标题栏返回
        backLayout.setOnClickListener(v -> finish());
        //邮箱号码传入
        if(!TextUtils.isEmpty(email)){
            // A passed-in email is locked: with no key listener and no focus, the user cannot type
            // into the field.
            emailEt.setText(email);
            emailEt.setFocusableInTouchMode(false);
            emailEt.setKeyListener(null);
            emailEt.setClickable(false);
            emailEt.setFocusable(false);
        }
    //输入监听，控制输入框内容清空按钮是否显示，null或者空时，不显示
    emailEt.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (emailEt.getText() == null || "".equals(emailEt.getText().toString())) {
                clearIv.setVisibility(View.GONE);
            } else {
                clearIv.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    });

        //确定按钮
        confirmBt.setOnClickListener(v -> {
            // This trimmed local copy shadows the email field and is the value that gets validated
            // and sent.
            String email = emailEt.getText().toString().trim();
            //内容为空
            if(TextUtils.isEmpty(email)){
                Toast.makeText(AlterPasswordByEmailActivity.this, "请输入邮箱", Toast.LENGTH_SHORT).show();
            } else {
                // StringUtil.isEmail decides the format; a rejected address only shows a toast.
                if(StringUtil.isEmail(email)){
                    //发送邮件
                    sendMail(email);
                }else{
                    Toast.makeText(AlterPasswordByEmailActivity.this, "请输入正确邮箱", Toast.LENGTH_SHORT).show();
                }
            }
        });
        //清空按钮
        clearIv.setOnClickListener(v -> {
            emailEt.setText("");
        });
        // 手机验证重置密码
        telTv.setOnClickListener(v -> {
            // "1" means the phone is verified, so this screen just closes and returns to the
            // previous one.
            if (mobileEnable.equals("1")) {
                finish();
            }else{
                // This local dialog shadows the loading-dialog field, so the dismiss calls in
                // these listeners affect only this prompt.
                final CustomDialog dialog = new CustomDialog(this, R.style.DialogTheme,"该手机号未验证，请验证手机","取消","确定");
                dialog.setNoOnclickListener(() -> {
                    dialog.dismiss();
                });
                dialog.setYesOnclickListener(() -> {
                    dialog.dismiss();
                    // Confirming opens BindingMobileActivity3 with the phone as mobile, leaving
                    // this screen on the back stack.
                    Intent intent = new Intent(AlterPasswordByEmailActivity.this, BindingMobileActivity3.class);
                    intent.putExtra("mobile",phone);
                    startActivity(intent);
                });
                dialog.show();
            }
        });
        // Created last in initViews; sendMail relies on it and runs only from the confirm click,
        // which cannot happen before onCreate finishes.
        dialog = Util.creatloaddialog(this, "");
    }

    //发送邮件
    private void sendMail(String email){
        dialog.show();
        // Disabling confirm blocks a second request while one is pending; both callbacks enable it
        // again.
        confirmBt.setEnabled(false);
        // Only the URI-encoded address is added to StringUtil.ALTER_PASSWORD_MAIL; the cached
        // UC_COOKIE is attached below as the request cookie.
        String url = StringUtil.ALTER_PASSWORD_MAIL  + "&email=" + Uri.encode(email);
        MyJsonObjectRequest request = new MyJsonObjectRequest(url,
                jsonObject -> {
                    confirmBt.setEnabled(true);
                    dialog.dismiss();
                    try {
                        if(jsonObject.has("code")){
                            // Code 0 is success: it moves to AlterPasswordByEmailResultActivity
                            // with the address and closes this screen. Any other code shows the
                            // server's message, and a reply without code only ends the loading
                            // state.
                            if(jsonObject.getInt("code") == 0){
                                Intent intent = new Intent(this, AlterPasswordByEmailResultActivity.class);
                                intent.putExtra("email", email);
                                startActivity(intent);
                                finish();
                            }else {
                                Toast.makeText(AlterPasswordByEmailActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException e) {
                        // A missing message or a non-integer code lands here and is reported as a
                        // network error.
                        Toast.makeText(AlterPasswordByEmailActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                    }
                }, volleyError -> {
            dialog.dismiss();
            confirmBt.setEnabled(true);
            Toast.makeText(AlterPasswordByEmailActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
        }
        );
        request.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
        request.setTag("getCode");
        HelperVolley.getInstance().getRequestQueue().add(request);
    }
}
