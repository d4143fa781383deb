/*
 * Sets the new password, the step that completes recovery: the user types it twice, and once the
 * inputs pass local checks a reset request is queued. The request carries the phone number from
 * the num extra, the new password and the mobileCode extra. A loading dialog is shown first and
 * handed to the request builder. onDestroy cancels the request by tag if one was made.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperCheck;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.model.CustomRequest;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.Util;

/**
 * 寻找密码第3步，设置新密码
 *
 */

public class ActivityFindword3 extends ParentActivity {
    ImageView back;
    EditText text1;
    EditText text2;
    Button sendshortmessage;
    MyStringObjectRequest strmodifypassword;
    static final String STARESTWORD = "strmodifypassword";
    String strnum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phfindword3_layout);
        initView();
        // Read once at creation; it is null if the launching Intent had no num, and is then passed
        // as null to the reset request.
        strnum = getIntent().getStringExtra("num");
    }

    private void initView() {
        back = (ImageView) findViewById(R.id.back);
        text1 = (EditText) findViewById(R.id.text1);
        text2 = (EditText) findViewById(R.id.text2);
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
                String password1 = text1.getText().toString();
                String password2 = text2.getText().toString();
                HelperCheck helperCheck = new HelperCheck();
                // Only the first field is tested for emptiness, so an empty second field with a
                // filled first one falls through to the mismatch message; for example, abc and an
                // empty field give the mismatch toast.
                if (password1 == null || password2 == null || password1.isEmpty()) {
                    Toast.makeText(ActivityFindword3.this, "密码不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    if (password1.equals(password2)) {
                        // The format rule lives in HelperCheck and runs only after both entries
                        // match, so a mismatched pair never reaches it.
                        boolean falgpass = helperCheck.checkPassword(password2);
                        if (falgpass) {
                            final Dialog dialog = Util.creatloaddialog(ActivityFindword3.this, "提交新密码...");
                            dialog.show();

                            // Unlike num, this extra is read from the Intent at click time instead
                            // of being kept in a field, and it is null if absent.
                            String tempcode = getIntent().getStringExtra("mobileCode");
                            strmodifypassword = CustomRequest.resetPasswotd(strnum, password2, ActivityFindword3.this, dialog,tempcode);
                            strmodifypassword.setTag(STARESTWORD);
                            HelperVolley.getInstance().getRequestQueue().add(strmodifypassword);
                        } else {
                            Toast.makeText(ActivityFindword3.this, "密码格式不对", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(ActivityFindword3.this, "两次输入密码不一致", Toast.LENGTH_SHORT).show();
                    }
                }

                break;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // strmodifypassword is set only when a request was queued, so this test skips cancelling
        // when the user never submitted.
        if (strmodifypassword != null)
            HelperVolley.getInstance().getRequestQueue().cancelAll(STARESTWORD);
    }
}
