/*
 * Shows the email address passed in the "email" extra and, on confirm, opens BindEmailActivity
 * with the same address. The back area just closes the screen.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

//申请绑定邮箱
public class ApplyBindEmailActivity extends ParentActivity {
    private LinearLayout backLayout;
    private TextView mailTv;
    private Button confirmBt;
    private String email="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_bind_mail);
        Intent intent=getIntent();
        // Replaces the empty-string default with whatever the extra holds, which is null if the
        // caller did not set one.
        email=intent.getStringExtra("email");
        findViews();
        initViews();
    }

    private void findViews() {
        backLayout= (LinearLayout) findViewById(R.id.back_layout);
        mailTv= (TextView) findViewById(R.id.email_tv);
        confirmBt= (Button) findViewById(R.id.confirm_bt);
    }

    private void initViews() {
        backLayout.setOnClickListener(v -> {
            finish();
        });
        mailTv.setText(email);
        confirmBt.setOnClickListener(v -> {
            Intent intent=new Intent(this,BindEmailActivity.class);
            intent.putExtra("email",email);
            startActivity(intent);
        });

    }
}
