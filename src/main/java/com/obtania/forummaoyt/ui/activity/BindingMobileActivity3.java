/*
 * Input step of the phone-binding flow where the user types a new number. The number is first
 * checked with the server, and only an accepted number leads to an SMS code request and a
 * countdown. Submitting the number and the code binds them; on success BindingMobileActivity4 is
 * opened for a result, and this screen finishes with RESULT_OK when that screen returns RESULT_OK.
 * The countdown works as in the previous step: a thread posts a message each second, and the
 * handler counts to 120 on the main thread, sharing count and flag with the click listeners.
 * DialogCustom is an inline confirmation dialog; each of its three buttons dismisses it and calls
 * an abstract hook.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class BindingMobileActivity3 extends ParentActivity {

    private ImageView backIv;
    private EditText certificationCodeEt;
    private EditText moblieEt;
    private Button codeBt;
    private Button submitBt;
    /**
     * Overwritten from the text field on every button tap, so the value read from the intent is
     * not used for any request.
     */
    private String mobile = "";
    private int count = 0;
    private Thread timer;
    private boolean flag = true;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding_mobile3);
        findViews();
        initViews();
        initGetIntent();
    }

    private void findViews() {
        backIv = (ImageView) findViewById(R.id.back);
        moblieEt = (EditText) findViewById(R.id.mobile_et);
        certificationCodeEt = (EditText) findViewById(R.id.verification_code_et);
        submitBt = (Button) findViewById(R.id.submit_bt);
        codeBt = (Button) findViewById(R.id.get_code_bt);
    }

    private void initViews() {
        backIv.setOnClickListener((View v) -> finish());
        submitBt.setOnClickListener((View v) -> {
            String mCode = certificationCodeEt.getText().toString().trim();
            // Read again on each tap, so the number currently in the field is what gets bound,
            // even if it was edited after the code was requested.
            mobile = moblieEt.getText().toString().trim();
            // The number is checked first, so when both fields are empty only the number prompt
            // appears.
            if (!TextUtils.isEmpty(mobile)) {
                if (!TextUtils.isEmpty(mCode)) {
                    bindingMobile(mobile, mCode);
                } else {
                    Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();

            }
        });

        codeBt.setOnClickListener((View v) -> {
            mobile = moblieEt.getText().toString().trim();
            if (!TextUtils.isEmpty(mobile)) {
                // Unlike the previous step, the countdown does not start here. It starts only
                // after verifyMobile gets an accepted answer, so a rejected number leaves count at
                // 0 and the button usable.
                if (count == 0) {
                    verifyMobile(mobile);
                } else {
                    Toast.makeText(this, "验证码已发送", Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
            }

        });

    }

    private void initGetIntent() {
        mobile = getIntent().getStringExtra("mobile");
        // Sets only the hint; the field's text stays empty.
        moblieEt.setHint("请输入手机号码");
    }

    /**
     * 获取验证码
     */
    private void getCertificationCode(String phone) {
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
                            Intent intent = new Intent(this, BindingMobileActivity4.class);
                            // Passes the number that was just bound; the final screen displays it.
                            intent.putExtra("mobile", mobile);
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


    /**
     * 验证手机
     */
    private void verifyMobile(String mobile) {
        // This check sends only the number, without the user id and auth values that the code and
        // bind requests carry.
        String url = "http://api.bbs.example/index.php?r=user/checkMobile&mobile=" + mobile;
        MyStringObjectRequest stringRequest = new MyStringObjectRequest(
                url,
                (String s) -> {
                    try {
                        JSONObject object = new JSONObject(s);
                        //验证手机成功
                        if (1 == object.getInt("result")) {
                            startTime();
                            getCertificationCode(mobile);
                            //需确认后再发送验证码
                        } else if (2 == object.getInt("result")) {
                            // Constructing the dialog shows it immediately, so no show call
                            // follows. Only the quit button leads to a code request; the other two
                            // buttons just close the dialog.
                            DialogCustom dialogCustom = new DialogCustom(BindingMobileActivity3.this) {
                                @Override
                                public void quitClick() {
                                    startTime();
                                    getCertificationCode(mobile);
                                }

                                @Override
                                public void alterClick() {


                                }

                                @Override
                                public void cancelClick() {

                                }

                            };
                            //格式错误
                        } else if (object.getInt("result") == 0) {
                            Toast.makeText(this, "格式错误", Toast.LENGTH_SHORT).show();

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
     * Each call creates and starts a new thread and stores it in timer, which onDestroy
     * interrupts; flag is set to true first so the new loop runs.
     */
    public void startTime() {
        flag = true;
        timer = new Thread(() -> {
            while (flag) {
                handler.sendEmptyMessage(1);
                try {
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
                // Example: after 45 ticks the button reads 75 seconds. At tick 120 the text
                // changes to resend, the thread's loop ends, and count returns to 0, so the code
                // button calls verifyMobile again.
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
        // Stops the loop, wakes a sleeping thread, and removes queued ticks so no message reaches
        // the handler after destruction.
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
        // Request code 1 comes from bindingMobile, so success reported by the final screen closes
        // this screen and is passed back to the one before it.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Extends AlertDialog but displays a separate AlertDialog built in its constructor; the outer
     * instance itself is never shown. Each subclass supplies the three click hooks.
     */
    private abstract class DialogCustom extends AlertDialog {
        private AlertDialog ad;

        private DialogCustom(Context context) {
            super(context);
            ad = new AlertDialog.Builder(context).create();
            ad.setCanceledOnTouchOutside(false);//点击外面不能取消dialog
            // The inner dialog is shown before its window content is replaced with the inflated
            // layout, so the custom buttons are what appears on screen.
            ad.show();
            LayoutInflater inflater = LayoutInflater.from(context);
            LinearLayout pmainlayout = (LinearLayout) inflater.inflate(R.layout.dialog_custom2, null);
            Window window = ad.getWindow();
            // 在这里设置视图的样式，注意：要进行下面这两步，才能让自定义对话框里面的控件监听事件生效
            window.setContentView(pmainlayout);

            Button quitBt = (Button) pmainlayout.findViewById(R.id.quit_bt);
            Button alterBt = (Button) pmainlayout.findViewById(R.id.alter_bt);
            Button cancleBt = (Button) pmainlayout.findViewById(R.id.cancle_bt);


            // Each button dismisses the dialog before calling its hook, so the dialog is already
            // closing when the hook starts a countdown or a request.
            quitBt.setOnClickListener((v) -> {
                ad.dismiss();
                quitClick();
            });
            alterBt.setOnClickListener((v) -> {
                ad.dismiss();
                alterClick();
            });


            cancleBt.setOnClickListener((v) -> {
                ad.dismiss();
                cancelClick();
            });

        }


        public abstract void quitClick();

        public abstract void alterClick();

        public abstract void cancelClick();


    }

}
