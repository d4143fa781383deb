/*
 * Final step of a password reset: takes the phone number and code passed in the intent extras
 * telnumber and mobileCode, and lets the user enter a new password. The save button stays disabled
 * while the field is empty. On tap, the password is checked with HelperCheck and, if it passes, is
 * sent by POST with the number and code, encrypted by UtilRsa's public-key method. On success, the
 * number is saved to the remembered-login list with an empty password, RESULT_OK is set, and the
 * login screen opens before this activity finishes. Leaving through the back icon or the hardware
 * back key sets RESULT_CANCELED.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.LoginUser;
import com.obtania.forummaoyt.helper.HelperCheck;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.SaveUserListUtil;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilRsa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 填写新密码
 */

public class NewPasswordActivity extends ParentActivity {

    private ImageView backIv;
    private EditText passwordEt;
    private TextView passwordTali;
    private LinearLayout visibleLayout;
    private Button saveBt;
    private ImageView visibleIv;
    /**
     * Both are null if the launching intent lacked the extras; they are read once in onCreate and
     * passed unchanged to resetPassword.
     */
    private String mobileCode;
    private String telnumber;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_password);
        initGetIntent();
        findViews();
        initViews();
    }

    private void initGetIntent() {
        Intent intent = getIntent();
        mobileCode = intent.getStringExtra("mobileCode");
        telnumber = intent.getStringExtra("telnumber");
    }

    private void findViews() {
        backIv = (ImageView) findViewById(R.id.back);
        passwordEt = (EditText) findViewById(R.id.tel_et);
        visibleLayout = (LinearLayout) findViewById(R.id.visibility_layout);
        saveBt = (Button) findViewById(R.id.save_password_bt);
        passwordTali = (TextView) findViewById(R.id.password_tail);
        visibleIv = (ImageView) findViewById(R.id.visibility_iv);
    }


    private void initViews() {
        backIv.setOnClickListener(view -> {
            setResult(Activity.RESULT_CANCELED);
            finish();
        });
        passwordEt.setFocusable(true);
        passwordEt.setFocusableInTouchMode(true);
        // Focus plus the always-visible soft-input mode opens the keyboard on this field as soon
        // as the screen appears.
        passwordEt.requestFocus();
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        passwordEt.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            // Enables the button on any non-empty text and disables it when the field is cleared,
            // so an empty field cannot be submitted by tap.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String password = passwordEt.getText().toString();
                if (!"".equals(password)) {
                    saveBt.setEnabled(true);
                } else {
                    saveBt.setEnabled(false);
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });
        visibleLayout.setOnClickListener(view -> {
            // visibleIv must already carry a tag before the first tap, because getTag() is
            // compared directly; each tap flips it between "show" and "unshow".
            if (visibleIv.getTag().equals("unshow")) {
                visibleIv.setTag("show");
                visibleIv.setImageResource(R.drawable.show);
                // Shows the characters in plain text; the else branch masks them again.
                passwordEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                visibleIv.setTag("unshow");
                visibleIv.setImageResource(R.drawable.unshow);
                passwordEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        // Starts disabled; the text watcher above enables it once text is entered.
        saveBt.setEnabled(false);
        saveBt.setOnClickListener((View view) -> {
            String password = passwordEt.getText().toString();
            HelperCheck checkInstance = HelperCheck.getInstance();
            // Checks run in order, empty text and then HelperCheck's rule, and only a password
            // passing both is submitted.
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
            } else if (!checkInstance.checkPassword(password)) {
                passwordTali.setVisibility(View.VISIBLE);
                passwordTali.setText("密码长度应为6~16个字符，区分大小写");
            } else {
                resetPassword(telnumber, mobileCode, password);

            }

        });
    }

    private void resetPassword(String tel, String code, String password) {
        // A local dialog, dismissed in both the success and error callbacks.
        Dialog dialog = Util.creatloaddialog(this, "提交新密码...");
        dialog.show();
        // POST body fields come from the getParams override below.
        MyStringObjectRequest myStringObjectRequest = new MyStringObjectRequest(Request.Method.POST, "http://api.bbs.bradanex.com/index.php?r=user/changePass", (String response) -> {
            dialog.dismiss();
            try {
                JSONObject jsonObject = new JSONObject(response);
                int result = jsonObject.getInt("result");
                if (1 == result) {
                    Toast.makeText(this, "修改密码成功", Toast.LENGTH_SHORT).show();
                    SaveUserListUtil instance = SaveUserListUtil.getInstance();
                    // Records the phone number as a login name with an empty password in the saved
                    // user list.
                    ArrayList<LoginUser> loginUsers = instance.getUserList(this);
                    LoginUser user = new LoginUser();
                    user.setLoginname(tel);
                    user.setLoginpassword("");
                    instance.saveUserList(this, loginUsers, user);
                    // The result is set before finish so the caller receives RESULT_OK; the login
                    // screen is started first so it replaces this one.
                    setResult(Activity.RESULT_OK);
                    Intent intent = new Intent(this, ActivityLogin.class);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, (VolleyError error) -> {
            dialog.dismiss();
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The superclass's map is discarded; only the three fields built here are sent.
                super.getParams();
                Map<String, String> map = new HashMap<>();
                map.put("mobile", tel);
                // Only the password is encrypted; mobile and mobileCode go as plain values.
                map.put("password", UtilRsa.encryptByPublic(password));
                map.put("mobileCode", code);
                return map;
            }
        };
        HelperVolley.getInstance().getRequestQueue().add(myStringObjectRequest);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key sets RESULT_CANCELED and finishes, and default key handling still runs
        // afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_CANCELED);
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
