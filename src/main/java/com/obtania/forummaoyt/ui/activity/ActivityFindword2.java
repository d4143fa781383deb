/*
 * Shows the second recovery step: it reads the account name, email and mobile number passed in the
 * launching Intent and displays them. On the send button it forwards the mobile number, code and
 * ueid to ActivityrRegis2, with the from extra set to find2. Nothing is fetched here, and code and
 * ueid are only carried through unchanged.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.util.MyStringObjectRequest;

/**
 * 寻找密码第2步
 *
 */

public class ActivityFindword2 extends ParentActivity {
    ImageView back;
    TextView name;
    TextView email;
    TextView phnum;
    Button sendshortmessage;
    String strphnum;
    String stremail;
    String strname;
    MyStringObjectRequest strsendshortmsg;
    static final String STRSENDTAG = "strsendshortmsg";
    String code;
    String ueid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phfindworduserdata_layout);
        initView();
        // Any extra missing from the Intent comes back as null, and for the three displayed fields
        // that null is concatenated into the label as the text null.
        code = getIntent().getStringExtra("code");
        ueid = getIntent().getStringExtra("ueid");
        strname = getIntent().getStringExtra("username");
        stremail = getIntent().getStringExtra("email");
        strphnum = getIntent().getStringExtra("mobile");

        name.setText("论坛昵称  " + strname);
        email.setText("用户邮箱  " + stremail);
        phnum.setText("手  机  号  " + strphnum);
    }

    private void initView() {
        back = (ImageView) findViewById(R.id.back);
        name = (TextView) findViewById(R.id.name);
        email = (TextView) findViewById(R.id.email);
        phnum = (TextView) findViewById(R.id.phnum);
        sendshortmessage = (Button) findViewById(R.id.sendshortmessage);
        back.setOnClickListener(onClickListener);
        sendshortmessage.setOnClickListener(onClickListener);
    }

    private View.OnClickListener onClickListener = view -> {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.sendshortmessage:
                Intent intent = new Intent(ActivityFindword2.this, ActivityrRegis2.class);
                // The mobile number goes out under the key num, not mobile as it arrived.
                intent.putExtra("num", strphnum);
                intent.putExtra("code", code);
                intent.putExtra("ueid", ueid);
                intent.putExtra("from", "find2");
                startActivity(intent);
                // Finishing right after startActivity drops this screen from the back stack, so
                // Back on the next screen does not return here.
                ActivityFindword2.this.finish();
                break;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
