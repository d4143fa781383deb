/*
 * Resets the account password using an SMS code sent to a phone number, or hands off to
 * email-based recovery. onCreate copies the email, phone and two binding flags from the intent,
 * then findViews and initViews run in that order. "Get code" starts a 60-second countdown and
 * calls getCode. "Confirm" checks the form and calls alterPassword. Each network call shows the
 * shared loading dialog, disables getCodeBt, and undoes both in either callback. Requests carry
 * the cached "UC_COOKIE" and a tag, so onDestroy can cancel any still pending.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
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

//通过电话修改密码
public class AlterPasswordByTelActivity extends ParentActivity {
    private LinearLayout backLayout;

    private EditText phoneEt;
    private EditText codeEt;
    private Button getCodeBt;
    private EditText passwordEt;
    private EditText confirmPasswordEt;
    private Button confirmBt;

    /**
     * Created once in initViews and shared by every request method; each one shows it, and both of
     * its callbacks dismiss it.
     */
    private Dialog dialog;

    private String email = "";
    private String phone = "";
    /**
     * Kept as the raw string extra and forwarded unchanged to the email recovery screen.
     */
    private String mobileEnable = "";
    /**
     * Compared with "1" when the email link is tapped, to decide between binding the email first
     * and recovering by email.
     */
    private String emailEnable = "";

    private TextView emailTv;//注册时预留的邮箱

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alter_password_bytel);
        Intent intent = getIntent();
        email = intent.getStringExtra("email");
        phone = intent.getStringExtra("phone");
        // 获取手机号是否已绑定
        mobileEnable = intent.getStringExtra("mobileEnable");
        //获取是否邮箱已经绑定
        emailEnable = intent.getStringExtra("emailEnable");
        findViews();
        initViews();
    }


    private void findViews() {
        //初始化控件
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        phoneEt = (EditText) findViewById(R.id.phone_et);
        codeEt = (EditText) findViewById(R.id.code_et);
        getCodeBt = (Button) findViewById(R.id.get_code_bt);
        passwordEt = (EditText) findViewById(R.id.password_et);
        confirmPasswordEt = (EditText) findViewById(R.id.confirm_password_et);
        confirmBt = (Button) findViewById(R.id.confirm_bt);
        emailTv = (TextView) findViewById(R.id.email_tv);
    }

    private void initViews() {
        confirmPasswordEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //确认密码
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!("".equals(confirmPasswordEt.getText().toString()))) {
                    confirmBt.setEnabled(true);
                } else {
                    confirmBt.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Starts disabled because the watcher only fires on a text change, and the box begins
        // empty.
        confirmBt.setEnabled(false);
        dialog = Util.creatloaddialog(this, "");
        //返回按钮
        backLayout.setOnClickListener(v -> finish());
        // When a bound phone number was passed in, it is filled in and every editing path is shut
        // off, so the code can only be requested for that number.
        if (!TextUtils.isEmpty(phone)) {
            phoneEt.setText(phone);
            phoneEt.setFocusableInTouchMode(false);
            phoneEt.setKeyListener(null);
            phoneEt.setClickable(false);
            phoneEt.setFocusable(false);
        }
        //获取验证码
        getCodeBt.setOnClickListener(v -> {
            String tel = phoneEt.getText().toString();
            if (TextUtils.isEmpty(tel)) {
                Toast.makeText(AlterPasswordByTelActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
                return;
            }
            //计时器
            MyCountDownTimer timer = new MyCountDownTimer(60000, 1000);
            timer.start();
            getCode(tel);
        });
        //确认修改按钮
        confirmBt.setOnClickListener(v -> {
            // Shadows the phone field so the submitted number is whatever the box holds now,
            // trimmed.
            String phone = phoneEt.getText().toString().trim();
            if (TextUtils.isEmpty(phone)) {
                Toast.makeText(AlterPasswordByTelActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
                return;
            }
            String code = codeEt.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                Toast.makeText(AlterPasswordByTelActivity.this, "请输入手机验证码", Toast.LENGTH_SHORT).show();
                return;
            }
            String password = passwordEt.getText().toString().trim();
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(AlterPasswordByTelActivity.this, "请输入新密码", Toast.LENGTH_SHORT).show();
                return;
            }
            String confirmPassword = confirmPasswordEt.getText().toString().trim();
            if (TextUtils.isEmpty(confirmPassword)) {
                Toast.makeText(AlterPasswordByTelActivity.this, "请输入确认密码", Toast.LENGTH_SHORT).show();
                return;
            }
            //两次密码
            if (!(password.equals(confirmPassword))) {
                Toast.makeText(AlterPasswordByTelActivity.this, "密码设置不一致", Toast.LENGTH_SHORT).show();
                return;
            }
            alterPassword(phone, code, password);
        });
        /**
         * 是否进行邮箱找回
         */
        //是否进邮箱绑定
        emailTv.setOnClickListener(v -> {
            // Not "1" means the email is unverified: a dialog offers a jump to BindEmailActivity,
            // which is started without extras.
            if (!emailEnable.equals("1")) {
                CustomDialog customDialog = new CustomDialog(this, R.style.DialogTheme, "该邮箱未验证，请验证邮箱", "取消", "确定");
                customDialog.setNoOnclickListener(() -> {
                    customDialog.dismiss();
                });
                customDialog.setYesOnclickListener(() -> {
                    customDialog.dismiss();
                    Intent toEmail = new Intent(this, BindEmailActivity.class);
                    startActivity(toEmail);
                });
                customDialog.show();
            } else {
                // 跳转到邮箱找回界面
                Intent intent = new Intent(this, AlterPasswordByEmailActivity.class);
                intent.putExtra("email", email);
                intent.putExtra("emailEnable", emailEnable);
                //mobileEnable是否绑定mobel
                intent.putExtra("mobileEnable", String.valueOf(mobileEnable));
                startActivity(intent);
            }
        });

    }

    private void alterPassword(String phone, String code, String password) {
        // Every parameter starts with "&", so StringUtil.ALTER_PASSWORD must already end in a
        // query string. Only the password is passed through Uri.encode.
        String url = StringUtil.ALTER_PASSWORD + "&mobile=" + phone;
        url += "&mobilecode=" + code;
        url += "&password=" + Uri.encode(password);
        dialog.show();
        getCodeBt.setEnabled(false);
        MyJsonObjectRequest rq = new MyJsonObjectRequest(url, response -> {
            dialog.dismiss();
            getCodeBt.setEnabled(true);
            try {
                // A response with no "code" key only dismisses the dialog. Any JSONException is
                // caught, and the user sees nothing.
                if (response.has("code")) {
                    if ((response.getInt("code")) == 0) {
                        Toast.makeText(AlterPasswordByTelActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                        // After a successful change, LocalApplication.Logout is called so the user
                        // signs in again with the new password.
                        LocalApplication.Logout("", false);
                    } else {//修改失败
                        Toast.makeText(AlterPasswordByTelActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                e.getMessage();
            }
        }, error -> {
            dialog.dismiss();
            getCodeBt.setEnabled(true);
            Toast.makeText(AlterPasswordByTelActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
        });
        rq.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
        rq.setTag("alterPassword");
        HelperVolley.getInstance().getRequestQueue().add(rq);
    }

    private void getCode(String phoneNumber) {
        String url = StringUtil.GET_CODE_1 + "&mobile=" + phoneNumber;
        // The area code is fixed at 86 whatever number was entered.
        url += "&area_code=" + "86";
        dialog.show();
        getCodeBt.setEnabled(false);
        MyJsonObjectRequest rq = new MyJsonObjectRequest(url, response -> {
            dialog.dismiss();
            getCodeBt.setEnabled(true);
            try {
                if (response.has("code")) {
                    if ((response.getInt("code")) == 0) {
                        Toast.makeText(AlterPasswordByTelActivity.this, "验证码发送成功", Toast.LENGTH_SHORT).show();
                    } else if (1002 == response.getInt("code")) {
                        CustomDialog customDialog = new CustomDialog(this, R.style.DialogTheme, "发送已超过当天最大限制3次", "", "确定");
                        customDialog.setNoOnclickListener(() -> {
                            customDialog.dismiss();
                        });
                        customDialog.setYesOnclickListener(() -> {
                            customDialog.dismiss();
                        });
                        customDialog.show();
                    } else {
                        Toast.makeText(AlterPasswordByTelActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                e.getMessage();
            }
        }, error -> {
            dialog.dismiss();
            getCodeBt.setEnabled(true);
            Toast.makeText(AlterPasswordByTelActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
        });
        rq.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
        rq.setTag("getCode");
        // Turns off Volley's response cache, so every tap sends a fresh request and does not reuse
        // an earlier answer.
        rq.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(rq);
    }

    /**
     * Calls StringUtil.GET_PIC_CODE. A code of 0 triggers no action, and any other code shows the
     * server's message. Unlike the other requests, this one does not show the dialog first.
     */
    private void getPicCode() {
        String url = StringUtil.GET_PIC_CODE;
        MyJsonObjectRequest rq = new MyJsonObjectRequest(url, response -> {
            dialog.dismiss();
            getCodeBt.setEnabled(true);
            try {
                if (response.has("code")) {
                    if ((response.getInt("code")) == 0) {
                        //成功
                    } else {//获取验证码失败
                        Toast.makeText(AlterPasswordByTelActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                e.getMessage();
            }
        }, error -> {
            dialog.dismiss();
            getCodeBt.setEnabled(true);
            Toast.makeText(AlterPasswordByTelActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
        });
        rq.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
        rq.setTag("getPicCode");
        HelperVolley.getInstance().getRequestQueue().add(rq);
    }

    /**
     * Uses setClickable rather than setEnabled. That keeps it separate from the request callbacks,
     * which turn the enabled flag back on while the button stays unclickable until onFinish.
     */
    private class MyCountDownTimer extends CountDownTimer {
        @Override
        public void onFinish() {
            getCodeBt.setText("获取验证码");
            getCodeBt.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            getCodeBt.setClickable(false);
            // Integer division floors the seconds: for example, 45500 ms remaining shows "(45s)".
            getCodeBt.setText("(" + millisUntilFinished / 1000 + "s)");
        }

        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //取消未完成的请求
        HelperVolley.getInstance().getRequestQueue().cancelAll("getPicCode");
        HelperVolley.getInstance().getRequestQueue().cancelAll("getCode");
        HelperVolley.getInstance().getRequestQueue().cancelAll("alterPassword");
    }
}
