/*
 * Confirms that a password-reset link has been sent by email and lets the user open a mail app.
 * onCreate reads the "email" extra first, then findViews binds the widgets, then initViews uses
 * both. The address is shown in bold in the message and becomes the recipient of a mailto intent,
 * with a toast shown if no mail app is installed.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtania.forummaoyt.R;

//修改密码通过邮箱
public class AlterPasswordByEmailResultActivity extends ParentActivity {
    private LinearLayout backlayout;
    private TextView taliTv;
    private Button confirmBt;
    //传递过来的邮箱
    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //初始化布局文件
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alter_password_result);
        Intent intent = getIntent();
        // Read before initViews runs, because both the message text and the mailto URI are built
        // from this field.
        email = intent.getStringExtra("email");
        findViews();
        initViews();
    }

    private void findViews() {
        //初始化控件
        backlayout = (LinearLayout) findViewById(R.id.back_layout);
        taliTv = (TextView) findViewById(R.id.tail_tv);
        confirmBt = (Button) findViewById(R.id.confirm_bt);
    }

    private void initViews() {
        //返回键
        backlayout.setOnClickListener(v -> {
             finish();
        });
        //显示服务邮箱
        taliTv.setText(Html.fromHtml("新的密码重置链接已通过 service@support.example发到您的邮箱："+"<b>"+email+"</b>"));
        //打开邮件应用
        confirmBt.setOnClickListener(v -> {
            // ACTION_SENDTO with a mailto: URI limits the chooser to apps that handle email rather
            // than any share target.
            Intent myIntent = new Intent(Intent.ACTION_SENDTO);
            //收件人Uri(mailto)、主题(subject)、正文(body)
            myIntent.setData(Uri.parse("mailto:" + email));
            myIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.EMAILTITLE));
            myIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.EMAILCONTENT));
            // resolveActivity returns null when no installed activity can take the intent; calling
            // startActivity then would throw ActivityNotFoundException, so a warning toast is
            // shown instead.
            if (myIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(myIntent);
            }else {
                Toast.makeText(AlterPasswordByEmailResultActivity.this, getResources().getString(R.string.EMAILAPPWARN), Toast.LENGTH_SHORT).show();
            }
        });

    }


}
