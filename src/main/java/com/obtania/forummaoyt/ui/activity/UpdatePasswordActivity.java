/*
 * Changes the account password. The submit handler compares the new password with its confirmation
 * and, if they match, queues a tagged POST request built by getStringRequestForUpdatePassword.
 * That request sends both passwords through UtilRsa.encryptByPublic, together with the cached auth
 * token and user id, as form fields. Its callbacks close the loading dialog, then either show a
 * success toast and finish with RESULT_OK or show a failure toast. onPause cancels the tagged
 * request, and onResume finishes when Util.isLoinged() reports false.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerLodingDialog;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.ui.IViews;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilLog;
import com.obtania.forummaoyt.util.UtilRsa;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @说明 修改密码
 */
public class UpdatePasswordActivity extends ParentActivity implements IViews {
    private ImageView back;
    private EditText oldpassword;
    private EditText newpassword;
    private EditText confirmpassword;
    private Button submit;
    private ManagerToast managerToast;
    private ResponseMeg responseMeg;
    private MyStringObjectRequest stringRequest;
    //网络请求的标准弹出
    private ManagerLodingDialog managerLodingDialog;
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_password);
        initView();
        initDataObject();
        initData();
        back.setOnClickListener(v -> finish());
        submit.setOnClickListener(v -> {
            // The old password is not checked locally; only the server judges it.
            String oldPassword = oldpassword.getText().toString();
            String newPassword = newpassword.getText().toString();
            String confirmPassword = confirmpassword.getText().toString();

            // Only equality is checked, so two empty fields also pass; for example, new "abc1"
            // with confirmation "abc2" shows the mismatch toast and sends nothing.
            if (newPassword.equals(confirmPassword)) {
                // A new dialog is stored on each submit; the callbacks dismiss whichever dialog
                // the field holds when they run.
                dialog = managerLodingDialog.createLoadingDialog(UpdatePasswordActivity.this);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                stringRequest = getStringRequestForUpdatePassword(oldPassword, newPassword);
                stringRequest.setTag("UPDATEPASSWORDACTIVITYREQUEST");
                HelperVolley.getInstance().getRequestQueue().add(stringRequest);
            } else {
                managerToast.getCustomToast("两次密码输入不一致,请重新确认新密码！").show();
            }


        });
    }

    @Override
    public void initView() {
        back = (ImageView) findViewById(R.id.back);
        oldpassword = (EditText) findViewById(R.id.oldpassword);
        newpassword = (EditText) findViewById(R.id.newpassword);
        confirmpassword = (EditText) findViewById(R.id.confirmpassword);
        submit = (Button) findViewById(R.id.submit);
        managerToast = ManagerToast.getInstance();
        managerToast.initToastManager(UpdatePasswordActivity.this);
        managerLodingDialog = ManagerLodingDialog.getInstance();
    }

    @Override
    public void initData() {

    }

    @Override
    public void initDataObject() {
        responseMeg = new ResponseMeg();
    }

    /**
     * 获取修改密码
     */
    public MyStringObjectRequest getStringRequestForUpdatePassword(final String oldPassword, final String newPassword) {
        // As a POST request, the fields travel in the body built from getParams rather than in the
        // URL.
        return new MyStringObjectRequest(Request.Method.POST, "https://api.forum.example/index.php?r=userProfile/modpwd", s -> {
            // Dismissed before parsing so that every reply closes the dialog.
            dialog.dismiss();
            UtilLog.e(s);
            try {
                JSONObject jsonObject = new JSONObject(s);
                if (jsonObject.has("result")) {
                    responseMeg.setResult(jsonObject.getString("result"));
                    if (jsonObject.has("msg")) {
                        responseMeg.setMsg(jsonObject.getString("msg"));
                    }
                    // On result "1" the success toast is shown before finish, and the caller
                    // receives RESULT_OK.
                    if ("1".equals(responseMeg.getResult())) {
                        managerToast.getCustomToast("密码修改成功！").show();
                        setResult(Activity.RESULT_OK);
                        finish();
                    } else {
                        // responseMeg is reused across submits, so a reply without msg repeats an
                        // earlier message here.
                        managerToast.getCustomToast(responseMeg.getMsg()).show();
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                managerToast.getCustomToast("密码修改失败，请稍后重试！").show();
            }
        }, volleyError -> {
            dialog.dismiss();
            managerToast.getCustomToast("网络请求失败，请检查网络后重试！").show();
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The base result is discarded; only the map built below is sent.
                super.getParams();
                Map<String, String> params_map = new HashMap<>();
                // Both passwords are passed through UtilRsa.encryptByPublic, and only its output
                // goes into the form.
                params_map.put("oldpasswd", UtilRsa.encryptByPublic(oldPassword));
                params_map.put("newpasswd", UtilRsa.encryptByPublic(newPassword));
                params_map.put("ec_auth3", LocalApplication.cache.getAsString("EC_AUTH3"));
                // ec_uid comes from the USER cache entry, and ec_auth3 comes from the EC_AUTH3
                // string entry.
                params_map.put("ec_uid", ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid());
                params_map.put("version", "2.0");
                return params_map;
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        if (stringRequest != null) {
            // Cancelling by tag keeps a reply that arrives after pausing from reaching this
            // activity.
            HelperVolley.getInstance().getRequestQueue().cancelAll("UPDATEPASSWORDACTIVITYREQUEST");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        if (!Util.isLoinged()) {
            // Finishes on resume when Util.isLoinged() returns false.
            finish();
        }
    }
}
