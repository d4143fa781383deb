/*
 * Second step of the phone-binding flow. It shows the number passed in as the "mobile" extra,
 * requests an SMS code for it as soon as the screen opens, and submits the typed code to bind that
 * number. A background thread posts one message per second to the handler, which counts to 120 and
 * drives the resend button's countdown. The button listener, the thread and the handler share the
 * count and flag fields. On a successful bind it opens BindingMobileActivity3 for a result, and it
 * finishes with RESULT_OK once that step reports RESULT_OK.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyStringObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity绑定手机
 */

public class BindingMobileActivity2 extends ParentActivity {

    private ImageView backIv;
    private EditText certificationCodeEt;
    private TextView mobileTv;
    private Button codeBt;
    private Button submitBt;
    /**
     * Set only from the intent and never edited on this screen, so every code request and the bind
     * use this value.
     */
    private String mobile = "";
    /**
     * Seconds elapsed in the current countdown; 0 means no countdown is running, and only then
     * does the code button send a new request.
     */
    private int count = 0;
    private Thread timer;
    /**
     * Loop condition for the timer thread; the handler clears it when the countdown ends, and
     * onDestroy clears it too.
     */
    private boolean flag = true;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding_mobile2);
        findViews();
        // Runs after findViews because it writes to mobileTv, and it starts the first countdown
        // and code request before any listener is attached.
        initGetIntent();
        initViews();
    }

    private void findViews() {
        backIv = (ImageView) findViewById(R.id.back);
        certificationCodeEt = (EditText) findViewById(R.id.verification_code_et);
        submitBt = (Button) findViewById(R.id.submit_bt);
        mobileTv = (TextView) findViewById(R.id.mobile_tv);
        codeBt = (Button) findViewById(R.id.get_code_bt);
    }

    private void initViews() {
        backIv.setOnClickListener((View v) -> finish());
        submitBt.setOnClickListener((View v) -> {
            String mCode = certificationCodeEt.getText().toString().trim();
            if (!TextUtils.isEmpty(mCode)) {
                bindingMobile(mobile, mCode);
            } else {
                Toast.makeText(this, "请填写短息验证码", Toast.LENGTH_SHORT).show();
            }
        });

        codeBt.setOnClickListener((View v) -> {
            if (!TextUtils.isEmpty(mobile)) {
                // Example: a tap 30 seconds after sending finds count at 30, so only the "already
                // sent" toast appears; once the handler resets count to 0, a new code can be
                // requested.
                if (count == 0) {
                    startTime();
                    getCertificationCode(mobile);
                } else {
                    Toast.makeText(this, "短息验证码已发送", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    private void initGetIntent() {
        // getStringExtra returns null when the extra is absent; TextUtils.isEmpty treats null as
        // empty, so no code is requested then, and null also stops the code button from doing
        // anything.
        mobile = getIntent().getStringExtra("mobile");
        String str = "<font color='#333333'>您已成功绑定   </font><font color='#0B8C05'>" + mobile + "</font>";
        mobileTv.setText(Html.fromHtml(str));
        if (!TextUtils.isEmpty(mobile)) {
            startTime();
            getCertificationCode(mobile);
        }
    }

    /**
     * 获取验证码
     */
    private void getCertificationCode(String phone) {
        // The user id comes from the cached User object and the auth value from the cache, so both
        // must be stored before this screen opens.
        String url = "https://api.bbs.example/index.php?r=userProfile/sendMobileCode&ec_uid="
                + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&ec_auth3=" +
                LocalApplication.cache.getAsString("EC_AUTH3") + "&mobile=" + phone;
        MyStringObjectRequest stringRequest = new MyStringObjectRequest(
                url,
                (String s) -> {
                    try {
                        JSONObject object = new JSONObject(s);
                        //获取验证码成功
                        if (1 == object.getInt("result")) {

                            Toast.makeText(this, "验证码发送成功", Toast.LENGTH_SHORT).show();
                            //获取验证码不成功
                        } else {
                            Toast.makeText(this, object.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                },
                error -> Toast.makeText(this, "网络错误", Toast.LENGTH_SHORT).show()
        );
        RequestQueue requestQueue = HelperVolley.getInstance().getRequestQueue();
        requestQueue.add(stringRequest);
    }

    /**
     * 绑定手机
     */
    private void bindingMobile(String mobile, String mCode) {
        String url = "https://api.bbs.example/index.php?r=userProfile/BindMobile&ec_uid="
                + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&ec_auth3=" +
                LocalApplication.cache.getAsString("EC_AUTH3") +
                "&mobile=" + mobile + "&code=" + mCode;
        MyStringObjectRequest stringRequest = new MyStringObjectRequest(
                url,
                (String s) -> {
                    try {
                        JSONObject object = new JSONObject(s);
                        //绑定手机成功
                        if (1 == object.getInt("result")) {
                            Intent intent = new Intent(this, BindingMobileActivity3.class);
                            // Sends an empty value, because the next screen reads the number from
                            // its own text field before every request.
                            intent.putExtra("mobile", "");
                            // Request code 1 is matched in onActivityResult, so a later success
                            // closes this screen too.
                            startActivityForResult(intent, 1);
                        } else {
                            Toast.makeText(this, object.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                },
                error -> Toast.makeText(this, "网络错误", Toast.LENGTH_SHORT).show()
        );
        RequestQueue requestQueue = HelperVolley.getInstance().getRequestQueue();
        requestQueue.add(stringRequest);
    }


    public void startTime() {
        flag = true;
        timer = new Thread(() -> {
            while (flag) {
                handler.sendEmptyMessage(1);
                try {
                    // This pauses the timer thread for one second; an interrupt from onDestroy
                    // ends the loop through the return below.
                    Thread.currentThread().sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        });
        timer.start();
    }


    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                count++;
                // Example: the first tick sets count to 1 and shows 119 seconds. The 120th tick
                // shows the resend text, clears flag so the thread stops looping, and resets count
                // to 0.
                if (count < 120) {
                    codeBt.setText(120 - count + "秒后重新发送");
                } else {

                    codeBt.setText("重新发送");
                    flag = false;
                    count = 0;
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Stops the loop, interrupts a sleeping thread, and drops queued tick messages so the
        // handler stops updating the button after the activity is gone.
        flag = false;
        if (timer != null) {
            timer.interrupt();
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the success back to the screen that started this one and closes it, so the chain
        // of binding screens unwinds together.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
