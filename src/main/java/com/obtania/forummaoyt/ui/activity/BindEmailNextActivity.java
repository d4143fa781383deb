/*
 * Shows the follow-up screen after an email change has been accepted. It displays the address from
 * the "email" extra under a fixed hint about checking the spam folder, and the back area closes
 * it.
 */
package com.obtania.forummaoyt.ui.activity;

import android.os.Bundle;
import android.text.Html;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

/**
 * 第二步绑定邮箱
 */
public class BindEmailNextActivity extends ParentActivity {

    private LinearLayout backLayout;
    private String email;
    private TextView tali1;
    private TextView emailTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_email_next);

        email = getIntent().getStringExtra("email");
        findViews();
        initViews();
    }
    /**
     * 控件绑定
     */
    private void findViews() {
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        emailTv = (TextView) findViewById(R.id.email_tv);
        tali1 = (TextView) findViewById(R.id.tail_1);
    }

    /**
     * 控件初始化
     */
    private void initViews() {
        // The hint goes through Html.fromHtml, so any markup added to this text would be rendered.
        tali1.setText(Html.fromHtml("1.检查一下垃圾邮件，添加service@mail.example到您的联系人。"));
        // 返回上一页
        backLayout.setOnClickListener(v -> finish());

        emailTv.setText(email);
    }
}
