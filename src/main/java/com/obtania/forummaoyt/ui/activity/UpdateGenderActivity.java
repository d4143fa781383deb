/*
 * Lets a signed-in user pick one of three gender options and submit the choice to the server's
 * profile-update endpoint. onCreate reads the cached SETINGUSER entry to preselect an option. The
 * three option buttons all write the shared field sex and reset the same marker images and
 * backgrounds, so one option looks selected at a time. Submitting shows a loading dialog and
 * queues a tagged Volley request built by getStringRequestForUpdateOther; its callbacks dismiss
 * that dialog and then either finish with RESULT_OK or show a toast. onPause cancels the tagged
 * request, and onResume closes the screen when Util.isLoinged() reports false.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @说明 设置性别
 */
public class UpdateGenderActivity extends ParentActivity implements IViews {
    private ImageView back;
    private ImageView maleselectimage;
    private ImageView femaleselectimage;
    private ImageView secretselectimage;
    private Button male;
    private Button female;
    private Button secret;
    private Button submit;
    private ManagerToast managerToast;
    private ResponseMeg responseMeg;
    private MyStringObjectRequest stringRequest;
    private ManagerLodingDialog managerLodingDialog;
    private Dialog dialog;
    /**
     * Value sent as the v parameter: "1" for male, "2" for female and "0" for secret; every
     * assignment in this class is one of these three.
     */
    private String sex = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_gender);
        initView();
        initDataObject();
        // initView must run before the preselection below, which touches the views it assigns;
        // initDataObject creates responseMeg, which the response callback writes into.
        initData();

        User user = (User) LocalApplication.cache.getAsObject("SETINGUSER");
        // Any gender other than "1" or "2", including null, falls to the else branch and
        // preselects secret with sex "0"; for example, a cached "2" shows only the female marker
        // and sends "2" if submitted unchanged.
        String gender = user.getGender();
        if ("1".equals(gender)) {
            maleselectimage.setVisibility(View.VISIBLE);
            femaleselectimage.setVisibility(View.GONE);
            secretselectimage.setVisibility(View.GONE);
            // layoutborder marks the chosen button and edittextborder the other two; each branch
            // and click handler sets all three, so no earlier highlight survives.
            male.setBackgroundResource(R.drawable.layoutborder);
            female.setBackgroundResource(R.drawable.edittextborder);
            secret.setBackgroundResource(R.drawable.edittextborder);
            sex = "1";
        } else if ("2".equals(gender)) {
            maleselectimage.setVisibility(View.GONE);
            femaleselectimage.setVisibility(View.VISIBLE);
            secretselectimage.setVisibility(View.GONE);
            male.setBackgroundResource(R.drawable.edittextborder);
            female.setBackgroundResource(R.drawable.layoutborder);
            secret.setBackgroundResource(R.drawable.edittextborder);
            sex = "2";
        } else {
            maleselectimage.setVisibility(View.GONE);
            femaleselectimage.setVisibility(View.GONE);
            secretselectimage.setVisibility(View.VISIBLE);
            male.setBackgroundResource(R.drawable.edittextborder);
            female.setBackgroundResource(R.drawable.edittextborder);
            secret.setBackgroundResource(R.drawable.layoutborder);
            sex = "0";
        }

        back.setOnClickListener(v -> finish());
        // Each option handler repeats the visibility and background pattern of the matching
        // onCreate branch, so a change to one look has to be made in both places.
        male.setOnClickListener(v -> {
            maleselectimage.setVisibility(View.VISIBLE);
            femaleselectimage.setVisibility(View.GONE);
            secretselectimage.setVisibility(View.GONE);
            male.setBackgroundResource(R.drawable.layoutborder);
            female.setBackgroundResource(R.drawable.edittextborder);
            secret.setBackgroundResource(R.drawable.edittextborder);
            sex = "1";
        });
        female.setOnClickListener(v -> {
            maleselectimage.setVisibility(View.GONE);
            femaleselectimage.setVisibility(View.VISIBLE);
            secretselectimage.setVisibility(View.GONE);
            male.setBackgroundResource(R.drawable.edittextborder);
            female.setBackgroundResource(R.drawable.layoutborder);
            secret.setBackgroundResource(R.drawable.edittextborder);
            sex = "2";
        });
        secret.setOnClickListener(v -> {
            maleselectimage.setVisibility(View.GONE);
            femaleselectimage.setVisibility(View.GONE);
            secretselectimage.setVisibility(View.VISIBLE);
            male.setBackgroundResource(R.drawable.edittextborder);
            female.setBackgroundResource(R.drawable.edittextborder);
            secret.setBackgroundResource(R.drawable.layoutborder);
            sex = "0";
        });
        submit.setOnClickListener(v -> {
            // A new loading dialog is created on every tap and stored in dialog, which the
            // callbacks read when they run; tapping outside the dialog closes it but does not
            // cancel the request.
            dialog = managerLodingDialog.createLoadingDialog(UpdateGenderActivity.this);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            // The request captures sex at tap time, so changing the option afterwards does not
            // alter a request that is already queued.
            stringRequest = getStringRequestForUpdateOther(sex);
            // The tag is what lets onPause remove this request with cancelAll.
            stringRequest.setTag("UPDATEGENDERACTIVITYREQUEST");
            HelperVolley.getInstance().getRequestQueue().add(stringRequest);
        });
    }

    @Override
    public void initView() {
        back = (ImageView) findViewById(R.id.back);
        male = (Button) findViewById(R.id.male);
        female = (Button) findViewById(R.id.female);
        secret = (Button) findViewById(R.id.secret);
        maleselectimage = (ImageView) findViewById(R.id.maleselectimage);
        femaleselectimage = (ImageView) findViewById(R.id.femaleselectimage);
        secretselectimage = (ImageView) findViewById(R.id.secretselectimage);

        submit = (Button) findViewById(R.id.submit);
        managerToast = ManagerToast.getInstance();
        // The shared toast manager is bound to this activity before any toast from this screen is
        // shown.
        managerToast.initToastManager(UpdateGenderActivity.this);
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
     * 获取更新性别的StringRequest
     */
    public MyStringObjectRequest getStringRequestForUpdateOther(final String value) {
        UtilLog.e("~~~~~~~~~~~~~~~~~~~~~~~~~性别：" + value);
        // The query carries the key sex, the chosen value, the auth token from the EC_AUTH3 cache
        // entry, and the uid from the USER cache entry (not SETINGUSER); the value is appended
        // unencoded and is only ever "0", "1" or "2".
        return new MyStringObjectRequest("http://api.forum.example/index.php?r=userProfile/modpro&k=sex&v=" + value + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid(), s -> {
            UtilLog.e(s);
            // The dialog is dismissed before parsing so that it closes on every reply, including
            // unparseable ones.
            dialog.dismiss();
            try {
                JSONObject jsonObject = new JSONObject(s);
                // A reply without result only closes the dialog; no toast is shown and the screen
                // stays open.
                if (jsonObject.has("result")) {
                    responseMeg.setResult(jsonObject.getString("result"));
                    // responseMeg is created once per activity and reused, so a reply lacking msg
                    // leaves whatever message an earlier reply stored.
                    if (jsonObject.has("msg")) {
                        responseMeg.setMsg(jsonObject.getString("msg"));
                    }
                    // Only the string "1" counts as success: the caller receives RESULT_OK and the
                    // screen closes; any other result shows the stored msg in a toast.
                    if ("1".equals(responseMeg.getResult())) {
                        setResult(Activity.RESULT_OK);
                        finish();
                    } else {
                        managerToast.getCustomToast(responseMeg.getMsg()).show();
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // Reached when the body is not valid JSON or result/msg cannot be read as strings.
                managerToast.getCustomToast("修改失败").show();
            }
        }, volleyError -> {
            // Volley network or HTTP errors also close the dialog before the toast.
            dialog.dismiss();
            managerToast.getCustomToast("网络错误，修改失败").show();
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports the page pause to the Umeng analytics agent.
        MobclickAgent.onPause(this);
        // The null check skips cancelling until a request has been built once; cancelAll then
        // drops any pending request with this tag, so Volley does not deliver its reply after
        // pausing.
        if (stringRequest != null) {
            HelperVolley.getInstance().getRequestQueue().cancelAll("UPDATEGENDERACTIVITYREQUEST");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Checked on every resume, so returning to this screen after being signed out closes it.
        if (!Util.isLoinged()) {
            finish();
        }
    }

}
