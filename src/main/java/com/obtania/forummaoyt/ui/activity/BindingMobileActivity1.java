/*
 * Shows the mobile number already bound to the account, taken from the "mobile" extra and styled
 * grey and green with HTML. The submit button opens BindingMobileActivity3 for a result with
 * request code 1. When that screen returns RESULT_OK, this one passes RESULT_OK on to its own
 * caller and closes, so the screens close as a chain.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

/**
 * 绑定手机
 */

public class BindingMobileActivity1 extends ParentActivity {

    private ImageView backIv;//返回
    private Button submitBt;//绑定成功
    private String mobile;//手机号
    private TextView mobileTv;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding_mobile1);
        findViews();
        initViews();
        // This runs after findViews so mobileTv exists. It sets mobile before the user can tap the
        // button that forwards it.
        initGetIntent();
    }

    /**
     * 控件绑定
     */
    private void findViews() {
        backIv = (ImageView) findViewById(R.id.back);//返回按钮
        mobileTv = (TextView) findViewById(R.id.mobile_tv);//手机号
        submitBt = (Button) findViewById(R.id.submit_bt);//绑定成功
    }

    private void initViews(){
        backIv.setOnClickListener(v -> finish());
        submitBt.setOnClickListener(v -> {
            Intent intent = new Intent(BindingMobileActivity1.this, BindingMobileActivity3.class);
            intent.putExtra("mobile", mobile);
            startActivityForResult(intent,1);
        });
    }

    private void initGetIntent(){
        mobile = getIntent().getStringExtra("mobile");
        // The number is joined straight into the HTML, so a missing extra would show as the text
        // "null".
        String str = "<font color='#333333'>您已成功绑定   </font>" + "<font color='#0B8C05'>"+ mobile +"</font>";
        mobileTv.setText(Html.fromHtml(str));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //关闭当前界面
        if(requestCode == 1 && resultCode == RESULT_OK){
            setResult(RESULT_OK);
            finish();
        }
    }
}
