/*
 * First step of a password reset. The entered mobile number, with spaces removed, is checked with
 * the server, and only a registered number moves on to VerifyCodeActivity with flag "findpassword"
 * under request 1000. When a later step reports RESULT_OK, this screen passes RESULT_OK to its own
 * caller and closes, and the back button returns RESULT_CANCELED.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.Util;

import org.json.JSONObject;

/**
 * Find password, step 1: the mobile number of the account (it must be registered), then
 * VerifyCodeActivity (flag "findpassword") and NewPasswordActivity. RESULT_OK once the password
 * was reset.
 */
public class FindPasswordActivity extends ParentActivity {
    private EditText telEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_password);
        telEt = findViewById(R.id.tel_et);
        findViewById(R.id.back).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        findViewById(R.id.code_bt).setOnClickListener(v -> {
            // Spaces are removed, so "138 0000 0000" is sent as "13800000000". An empty number
            // never reaches the server.
            String telnumber = telEt.getText().toString().replace(" ", "");
            if (TextUtils.isEmpty(telnumber)) {
                Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
            } else {
                checkRegistered(telnumber);
            }
        });
    }

    /** r=user/checkMobile answers 2 for a number that has an account. */
    private void checkRegistered(final String telnumber) {
        // The loading dialog is dismissed in both the success and the error listener, so it does
        // not stay up after the request ends.
        Dialog dialog = Util.creatloaddialog(this, "验证手机号码...");
        dialog.show();
        String url = "http://api.forum.example/index.php?r=user/checkMobile&mobile=" + telnumber;
        MyStringObjectRequest request = new MyStringObjectRequest(url, response -> {
            dialog.dismiss();
            try {
                JSONObject jsonObject = new JSONObject(response);
                int result = jsonObject.getInt("result");
                // Result 2 means registered and 1 means not registered; any other value shows the
                // server's msg. A parse failure is only logged and shows no message.
                if (2 == result) {
                    Intent intent = new Intent(this, VerifyCodeActivity.class);
                    intent.putExtra("flag", "findpassword");
                    intent.putExtra("telnumber", telnumber);
                    startActivityForResult(intent, 1000);
                } else if (1 == result) {
                    Toast.makeText(this, "该手机号未注册", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, error -> {
            dialog.dismiss();
            Toast.makeText(this, "网络出错", Toast.LENGTH_SHORT).show();
        });
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK is forwarded whatever the requestCode, so the whole reset chain closes
        // back to the screen that opened this one.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
