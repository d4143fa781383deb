/*
 * Runs the first step of password recovery: it gets a ueid from the server, shows the captcha
 * image tied to that ueid, and on Next sends the typed phone number, captcha text and ueid in a
 * lookup request. getNetImage runs once from onCreate and again on each tap of the image. Each
 * call replaces ueid with a newly issued one, so the captcha on screen and the ueid sent with it
 * stay paired. Both requests go on the shared Volley queue under one tag, which onDestroy uses to
 * cancel them.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.model.CustomRequest;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.Util;

/**
 * 寻找密码第一步
 *
 */

public class ActivityFindword1 extends ParentActivity {
    ImageView back;
    EditText phnum;
    EditText checkword;
    ImageView imageword;
    Button next;
    MyStringObjectRequest strgetuserdata;
    static final String STRGETDATATAG = "strgetuserdata";
    /**
     * Null until the first GetUeId response arrives, and while it is null the Next button does
     * nothing.
     */
    String ueid=null;
    String code;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phfindpassword_layout);
        initView();
        getNetImage();
    }

    private void initView() {
        back = (ImageView) findViewById(R.id.back);
        phnum = (EditText) findViewById(R.id.phnum);
        checkword = (EditText) findViewById(R.id.checkword);
        imageword = (ImageView) findViewById(R.id.imageword);
        next = (Button) findViewById(R.id.next);
        back.setOnClickListener(onClickListener);
        imageword.setOnClickListener(onClickListener);
        next.setOnClickListener(onClickListener);
    }
    private View.OnClickListener onClickListener = view -> {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.imageword:
                getNetImage();
                break;
            case R.id.next:
                String checkword1 = checkword.getText().toString();
                String num = phnum.getText().toString();
                // This return leaves only the listener, so taps on Next are silently ignored until
                // a ueid has been received. If the first fetch fails, it stays null until the
                // image is tapped and a retry succeeds.
                if (ueid==null){
                    return;
                }
                // The captcha is checked before the phone number, so with both fields empty the
                // user sees only the captcha message.
                if (checkword1 == null || checkword1.isEmpty()) {
                    Toast.makeText(ActivityFindword1.this, "请填写验证码", Toast.LENGTH_SHORT).show();
                } else {
                    if (num != null && !num.isEmpty()) {
                        final Dialog dialog = Util.creatloaddialog(ActivityFindword1.this,"获取账户信息...");
                        dialog.show();
                        strgetuserdata = CustomRequest.getdataByphnum(num,ActivityFindword1.this,dialog,checkword1,ueid);
                        strgetuserdata.setTag(STRGETDATATAG);
                        HelperVolley.getInstance().getRequestQueue().add(strgetuserdata);
                    } else {
                            Toast.makeText(ActivityFindword1.this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
                        }
                    }
                break;
        }
    };


    private void getNetImage() {
        // Fetch a ueid first, then load the captcha image bound to it
        MyStringObjectRequest myStringObjectRequest = new MyStringObjectRequest("https://api.forum.example/index.php?r=user/GetUeId", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The raw response body is stored as the ueid without any check, and it is
                // URL-encoded before it is put into the image address.
                ueid=response;
                Glide.with(ActivityFindword1.this)
                        .load(Uri.parse("https://api.forum.example/index.php?r=user/GetValidCode&ueid="+Uri.encode(response)))
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(imageword);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure ueid keeps its previous value and the old image stays, and tapping
                // the image calls getNetImage again.
                Toast.makeText(ActivityFindword1.this, "获取验证码失败，请点击图片重试", Toast.LENGTH_SHORT).show();
            }
        });
        myStringObjectRequest.setTag(STRGETDATATAG);
        HelperVolley.getInstance().getRequestQueue().add(myStringObjectRequest);
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The lookup request and the GetUeId request share this tag, so both are cancelled here.
        HelperVolley.getInstance().getRequestQueue().cancelAll(STRGETDATATAG);
    }
}
