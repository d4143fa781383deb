/*
 * Lets the user enter a new email address for their account. The "email" extra prefills the field,
 * a clear icon shows whenever the field has text, and the confirm button trims the input and
 * checks it with StringUtil.isEmail before alterEmailAddress sends it to UPDATE_EMAIL with the
 * cached UC_COOKIE. When the server returns code 0, the screen opens BindEmailNextActivity with
 * the address and closes.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;

import org.json.JSONException;

/**
 * 绑定邮箱
 */
public class BindEmailActivity extends ParentActivity {

    private LinearLayout backLayout;
    private Button confirmBt;
    private EditText emailEt;
    /**
     * Read from the intent and used only to prefill the field. The submitted address is always
     * read again from the EditText.
     */
    private String email;
    private ImageView clearIv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_email);

        email = getIntent().getStringExtra("email");
        findViews();
        initViews();
    }

    /**
     * 控件绑定
     */
    private void findViews() {
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        emailEt = (EditText) findViewById(R.id.email_et);
        confirmBt = (Button) findViewById(R.id.confirm_bt);
        clearIv = (ImageView) findViewById(R.id.clear);
    }

    /**
     * 控件初始化
     */
    private void initViews() {
        // 返回上一页
        backLayout.setOnClickListener(v -> finish());

        emailEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Visibility is decided from the field's current text, so the icon hides exactly
                // when the field becomes empty.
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
        // This runs after the watcher is attached, so setText fires it and the clear icon already
        // shows for a prefilled address.
        if(!TextUtils.isEmpty(email)){
            emailEt.setText(email);
        }
        // 确认修改点击事件
        confirmBt.setOnClickListener(v -> {
            // This local email shadows the field, so later edits by the user are what get
            // validated and sent.
            String email = emailEt.getText().toString().trim();
            if(TextUtils.isEmpty(email)){
                Toast.makeText(BindEmailActivity.this,"请输入邮箱",Toast.LENGTH_SHORT).show();
            } else {
                if (StringUtil.isEmail(email)) {
                    alterEmailAddress(email);
                } else {
                    Toast.makeText(BindEmailActivity.this, "请输入正确邮箱", Toast.LENGTH_SHORT).show();
                }
            }
        });
        clearIv.setOnClickListener(v -> {
            emailEt.setText("");
        });
    }

    /**
     * 修改邮箱地址
     */
    private void alterEmailAddress(final String email) {
        // The button stays disabled while the request is in flight, so repeated taps cannot send
        // duplicates. Both the success and error callbacks turn it back on.
        confirmBt.setEnabled(false);
        String url = StringUtil.UPDATE_EMAIL + "&new_email=" + email;
        MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest(url, response -> {
            confirmBt.setEnabled(true);
            try {
                // A response without "code" only re-enables the button and gives no feedback.
                if (response.has("code")) {
                    int resultCode = response.getInt("code");
                    if (resultCode == 0) {
                        Intent i = new Intent(BindEmailActivity.this, BindEmailNextActivity.class);
                        i.putExtra("email", email);
                        startActivity(i);
                        finish();
                    } else {
                        Toast.makeText(BindEmailActivity.this, response.optString("message"), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                String err = e.getMessage();
            }

        }, error -> {
            confirmBt.setEnabled(true);
            Toast.makeText(BindEmailActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
        });
        // The cached UC_COOKIE is attached to the request. The tag lets the queue cancel the
        // request by the name "updateEmail".
        myJsonObjectRequest.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
        myJsonObjectRequest.setTag("updateEmail");
        HelperVolley.getInstance().getRequestQueue().add(myJsonObjectRequest);
    }
}
