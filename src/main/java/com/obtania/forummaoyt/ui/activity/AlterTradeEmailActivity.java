/*
 * Edits the username of the account's trade mailbox, whose domain suffix is fixed. The current
 * address arrives as the "inquiryMail" extra. Its suffix is stripped for editing and shown instead
 * in a separate label. Confirming checks, in order, that the field is non-empty, that the
 * agreement box is ticked, and that the name has changed, then sends the new username with the
 * stored mailbox password. All feedback uses centred toasts.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;

import org.json.JSONException;

public class AlterTradeEmailActivity extends ParentActivity {
    private LinearLayout backLayout;
    private EditText editTextEmail;
    private Button configmBt;
    private  String oriEmail;
    /**
     * Taken from the "inquiryMailPassword" extra and sent unchanged with the new username.
     */
    private  String wmyPassword;
    private TextView wmyLastTv;//wmy后缀
    private CheckBox checkBox;
    private TextView xieyiTv;//用户协议

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alter_trade_email);
        Intent intent=getIntent();
        oriEmail=intent.getStringExtra("inquiryMail");
        wmyPassword=intent.getStringExtra("inquiryMailPassword");
        findViews();
        initViews();
    }


    private void findViews() {
        //初始化控件
        backLayout= (LinearLayout) findViewById(R.id.back_layout);
        editTextEmail= (EditText) findViewById(R.id.email_et);
        // oriEmail is already set by onCreate when this runs. Stripping the suffix leaves only the
        // editable part: a stored address with a local part of "sales" shows as "sales".
        if (oriEmail!=null){
            editTextEmail.setText(oriEmail.replace("@tradebox.example",""));
        }
        wmyLastTv= (TextView) findViewById(R.id.wmy_last);
        checkBox= (CheckBox) findViewById(R.id.checkbox);
        xieyiTv= (TextView) findViewById(R.id.xieyi_tv);
        configmBt= (Button) findViewById(R.id.confirm_bt);
    }

    private void initViews() {
        //默认勾选用户协议
        checkBox.setChecked(true);
        //返回按钮
        backLayout.setOnClickListener(v -> {
             finish();
        });
        //设置右侧wmy信息
        wmyLastTv.setText("@tradebox.example");
        //点击修改按钮
        configmBt.setOnClickListener(v -> {
            String newEmail=editTextEmail.getText().toString().trim();
            //判断是否填入邮箱
            if (TextUtils.isEmpty(newEmail)){
                Toast toast=Toast.makeText(this,"请填入外贸邮账号",Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER,0,0);
                toast.show();
                return;
            }
            //判断是否选中框中内容
            if (!checkBox.isChecked()){
                Toast toast=Toast.makeText(this,"请勾选用户协议",Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER,0,0);
                toast.show();
                return;
            }
            //判断修改内容是否与原来内容相同
            if (oriEmail!=null && newEmail.equals(oriEmail.replace("@tradebox.example",""))){
                finish();
                return;
            }
            alterWmyEmail(newEmail);
        });
        //用户协议
        xieyiTv.setOnClickListener(v -> {
            // Opens PrivateActivity, passing the label and page address as extras.
            Intent intent=new Intent(this,PrivateActivity.class);
            intent.putExtra("lable","用户使用协议");
            intent.putExtra("address","https://agreement.example/privacy/agreement_yxw.html");
            startActivity(intent);
        });
    }

    private void alterWmyEmail(String newEmail) {
        // Disabled during the request to block repeat submits; both callbacks turn it back on.
        configmBt.setEnabled(false);
        // Only the bare username is sent; the domain suffix is not appended.
        String url=StringUtil.UPDATE_WMY_EMAIL+"&wmy_username="+newEmail+"&wmy_password="+wmyPassword;
        MyJsonObjectRequest rq=new MyJsonObjectRequest(url, response -> {
            configmBt.setEnabled(true);
            try {
                if (response.has("code")){
                    if (response.getInt("code")==0){
                        Toast toast=Toast.makeText(this,"修改成功",Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER,0,0);
                        toast.show();
                        finish();
                    }else {
                        // This endpoint reports errors under "msg", not the "message" key the
                        // other screens read.
                        Toast toast=Toast.makeText(this,response.getString("msg"),Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER,0,0);
                        toast.show();
                    }
                }
            } catch (JSONException e) {
                e.getMessage();
            }
        }, error -> {
            configmBt.setEnabled(true);
            Toast toast=Toast.makeText(this,"网络错误",Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();
        });
        rq.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
        rq.setTag("updateWmyEmail");
        HelperVolley.getInstance().getRequestQueue().add(rq);
    }
}
