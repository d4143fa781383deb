/*
 * Lets the user change the note shown for a friend: the current name, uid and fid come in as
 * extras, the field is prefilled, and Finish sends the text with fid to the server. A TextWatcher
 * keeps the clear button visible only while the field has text. Each Finish tap builds a fresh
 * loading dialog from the ManagerLodingDialog singleton, which both callbacks dismiss; a result of
 * 1 returns RESULT_OK and closes the screen.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerLodingDialog;
import com.obtania.forummaoyt.util.MyStringObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改好友昵称
 *
 */
public class AlterNicknameActivity extends ParentActivity {

    //标题栏
    private ImageView backIv;
    private TextView finishTv;

    //好友uid、fid，通过fid修改昵称
    private String uid, fid;
    //昵称输入框
    private EditText nicknameEt;
    //清除按钮
    private LinearLayout clearLaout;

    //loading
    private Dialog dialog;
    private ManagerLodingDialog managerLodingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alter_nickname);

        findViews();
        initViews();
    }

    //控件加载
    private void findViews(){
        backIv = (ImageView) findViewById(R.id.back);
        finishTv = (TextView) findViewById(R.id.finish);
        nicknameEt = (EditText) findViewById(R.id.nick_et);
        clearLaout = (LinearLayout) findViewById(R.id.del_layout);
    }

    //初始化控件
    private void initViews(){
        //loading
        managerLodingDialog = ManagerLodingDialog.getInstance();

        //传值，取uid和fid
        Intent intent = getIntent();
        String nickname = intent.getStringExtra("username");
        uid = intent.getStringExtra("uid");
        fid = intent.getStringExtra("fid");
        if(!TextUtils.isEmpty(nickname)){
            nicknameEt.setText(nickname);
            // Puts the cursor after the prefilled name. The text is set before the watcher is
            // added below, so the clear button's first visibility comes from the layout rather
            // than from this text.
            nicknameEt.setSelection(nickname.length());
        }else{
            nicknameEt.setHint("请输入昵称");
        }
        //返回按钮
        backIv.setOnClickListener(v -> finish());
        //清除文本（输入框内容不为空时，清空按钮显示；否则隐藏）
        nicknameEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change, typed or set by code: empty text hides the clear button,
                // anything else shows it.
                if(nicknameEt.getText().toString() == null || "".equals(nicknameEt.getText().toString())){
                    clearLaout.setVisibility(View.GONE);
                }else{
                    clearLaout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        clearLaout.setOnClickListener(v -> {
            nicknameEt.setText("");
            clearLaout.setVisibility(View.GONE);
        });
        //完成按钮
        finishTv.setOnClickListener(v -> {
            String newName = nicknameEt.getText().toString();
            // Only an empty string is rejected; the text is not trimmed, so a name of spaces is
            // sent as typed.
            if(!TextUtils.isEmpty(newName)){
                dialog = managerLodingDialog.createLoadingDialog(AlterNicknameActivity.this);
                // Touching outside closes the dialog, but the request keeps running and its
                // callbacks still fire.
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                // The query carries the cached user's ec_uid and EC_AUTH3, plus the URI-encoded
                // fid and the new name as note.
                String url = "http://api.forum.example/index.php?r=userInfo/SetUserGroupNote" + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&fid=" + Uri.encode(fid) + "&note=" + Uri.encode(newName);
                MyStringObjectRequest request = new MyStringObjectRequest(url,
                        string -> {
                            try {
                                // Dismissed before parsing, so the dialog closes even when the
                                // reply is malformed.
                                dialog.dismiss();
                                JSONObject jsonObject = new JSONObject(string);
                                //返回结果
                                int result = jsonObject.getInt("result");
                                // Result 1 is success; any other value shows the server's msg. A
                                // missing result or msg throws JSONException and ends in the
                                // "修改失败" toast.
                                if (1 == result) {
                                    //修改成功，finish
                                    Toast.makeText(AlterNicknameActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                                    setResult(RESULT_OK);
                                    finish();
                                } else {
                                    Toast.makeText(AlterNicknameActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(AlterNicknameActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
                            }
                        }, volleyError -> {
                    // A network failure closes the dialog and shows a toast; the screen stays open
                    // for a retry.
                    dialog.dismiss();
                    Toast.makeText(AlterNicknameActivity.this, "网络出错", Toast.LENGTH_SHORT).show();
                });
                HelperVolley.getInstance().getRequestQueue().add(request);
            }else {
                Toast.makeText(AlterNicknameActivity.this, "请输入昵称", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
