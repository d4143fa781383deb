/*
 * Edits the user's signature text. onCreate fills the field from the intent extra named text, and
 * submit sends any non-empty text in a tagged Volley request. The request's callbacks close the
 * loading dialog and then either finish with RESULT_OK or show an error toast. onPause cancels the
 * pending request by tag, and onResume finishes when Util.isLoinged() reports false.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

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
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @说明  设置签名
 */
public class UpdateSignActivity extends ParentActivity implements IViews {
    private ImageView back;
    private Button submit;
    private EditText sign;
    private ManagerToast managerToast;
    private ResponseMeg responseMeg;
    private MyStringObjectRequest stringRequest;
    private Dialog dialog;
    private ManagerLodingDialog managerLodingDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_sign);
        initView();
        initDataObject();
        initData();
        // The starting text comes from the launching intent rather than the cache; it is
        // dereferenced for its length below, so the caller has to pass the extra.
        String text = getIntent().getStringExtra("text");

        sign.setText(text);
        // Places the cursor after the last character of the prefilled signature.
        sign.setSelection(text.length());

        back.setOnClickListener(v -> finish());
        submit.setOnClickListener(v -> {
            String signText = sign.getText().toString();
            // Only the empty string is rejected; whitespace-only text is still sent.
            if (!"".equals(signText)) {
                // A new dialog is stored on each submit, and the callbacks dismiss whichever
                // dialog the field holds when they run.
                dialog = managerLodingDialog.createLoadingDialog(UpdateSignActivity.this);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                stringRequest = getStringRequestForUpdateOther(signText);
                stringRequest.setTag("UPDATESIGNACTIVITYREQUEST");
                HelperVolley.getInstance().getRequestQueue().add(stringRequest);
            } else {
                managerToast.getCustomToast("请输入签名内容").show();
            }
        });
    }

    @Override
    public void initView() {
        back = (ImageView) findViewById(R.id.back);
        submit = (Button) findViewById(R.id.submit);
        sign = (EditText) findViewById(R.id.sign);
        managerToast = ManagerToast.getInstance();
        managerToast.initToastManager(UpdateSignActivity.this);
        managerLodingDialog=ManagerLodingDialog.getInstance();
    }

    @Override
    public void initData() {

    }

    @Override
    public void initDataObject() {
        responseMeg = new ResponseMeg();
    }
    /**
     * 获取更新签名的StringRequest
     */
    public MyStringObjectRequest getStringRequestForUpdateOther(String value) {
        // The one-argument URLEncoder.encode uses the platform default charset, so spaces and
        // non-ASCII text survive in the query; the key sign selects the profile field being
        // updated.
        return new MyStringObjectRequest("http://api.forum.example/index.php?r=userProfile/modpro&k=sign&v=" + URLEncoder.encode(value) + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid(), s -> {
            UtilLog.e(s);
            // Dismissed first so that every reply closes the dialog.
            dialog.dismiss();
            try {
                JSONObject jsonObject = new JSONObject(s);
                if (jsonObject.has("result")) {
                    responseMeg.setResult(jsonObject.getString("result"));
                    // responseMeg is reused, so a reply without msg leaves the message from an
                    // earlier reply.
                    if (jsonObject.has("msg")) {
                        responseMeg.setMsg(jsonObject.getString("msg"));
                    }
                    // Only result "1" returns RESULT_OK and closes the screen; a reply with no
                    // result key shows nothing.
                    if ("1".equals(responseMeg.getResult())) {
                        setResult(Activity.RESULT_OK);
                        finish();
                    } else {
                        managerToast.getCustomToast(responseMeg.getMsg()).show();
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // Shown when the reply body is not valid JSON.
                managerToast.getCustomToast("提交失败，请重试").show();
            }
        }, volleyError -> {
            dialog.dismiss();
            managerToast.getCustomToast("网络错误，请重试").show();
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Cancelling by tag prevents a late reply from being delivered after pausing.
        if (stringRequest != null) {
            HelperVolley.getInstance().getRequestQueue().cancelAll("UPDATESIGNACTIVITYREQUEST");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Finishes on resume when Util.isLoinged() returns false.
        if (!Util.isLoinged()) {
            finish();
        }
    }
}
