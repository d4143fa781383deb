package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.model.CustomRequest;
import com.obtania.forummaoyt.util.Util;

/**
 * SMS step of the old registration and find-password flows (extras "num", "code" and "ueid": the
 * mobile number and the picture code with its id; "from" is "find2" when finding a password).
 * Sends the SMS code on start and on "重新发送"; "下一步" checks the typed code, then goes on to
 * ActivityFindword3 (find2) or ActivityRegis3.
 */
public class ActivityrRegis2 extends ParentActivity {
    private String num, code, ueid, from;
    private EditText codeEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regis2);
        num = getIntent().getStringExtra("num");
        code = getIntent().getStringExtra("code");
        ueid = getIntent().getStringExtra("ueid");
        from = getIntent().getStringExtra("from");
        ((TextView) findViewById(R.id.titletext)).setText("find2".equals(from) ? "找回密码" : "注册");
        ((TextView) findViewById(R.id.tel_tv)).setText("验证码已发送至：" + num);
        codeEt = findViewById(R.id.code_et);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.resend_bt).setOnClickListener(v -> sendCode());
        findViewById(R.id.next_bt).setOnClickListener(v -> {
            String mobileCode = codeEt.getText().toString().trim();
            if (TextUtils.isEmpty(mobileCode)) {
                Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
                return;
            }
            Dialog dialog = Util.creatloaddialog(this, "验证中...");
            dialog.show();
            HelperVolley.getInstance().getRequestQueue()
                    .add(CustomRequest.checkshortMsg(from, mobileCode, num, this, dialog));
        });
        sendCode();
    }

    private void sendCode() {
        HelperVolley.getInstance().getRequestQueue().add(CustomRequest.sendshortMsg(num, this, code, ueid));
    }
}
