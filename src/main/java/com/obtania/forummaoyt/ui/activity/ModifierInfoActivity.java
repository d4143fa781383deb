/*
 * Lets the user edit one text field of their profile and send the new value to the server. The
 * launching intent supplies the current value and an integer flag. initGetIntent uses the flag to
 * set the title, hint, input type and prefilled text, and the submit listener uses the same flag
 * to choose the server key passed to getStringRequestForUpdateOther. The request is queued on the
 * shared Volley queue while a loading dialog is shown; its callbacks dismiss the dialog and, when
 * the server reports result "1", return RESULT_OK to the caller and close the screen.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerLodingDialog;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.UtilLog;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifierInfoActivity extends ParentActivity {

    private ImageView backIv;
    private Button submitBt;
    private TextView titleTv;
    private EditText contentEv;
    /**
     * The value passed in under "content", kept so submit can refuse an unchanged value. If the
     * extra is absent it is null, equals(null) is false, and any non-empty input then counts as a
     * change.
     */
    private String content;
    /**
     * Field selector read from the "flag" extra, 0 when absent. The values 1, 2 and 4 to 10 each
     * map to one server key in the submit switch and to one title in initGetIntent.
     */
    private int flag;
    private ManagerToast managerToast;
    /**
     * Holds the most recently built update request, tagged with a name for the field it changes.
     */
    private MyStringObjectRequest stringRequest;
    /**
     * Loading dialog shown while a request is in flight; the response, error and default paths
     * each dismiss it.
     */
    private Dialog dialog;
    private ManagerLodingDialog managerLodingDialog;
    /**
     * One ResponseMeg is reused for every response. msg is overwritten only when the response
     * carries "msg", so a failure without one toasts whatever msg was stored last.
     */
    private ResponseMeg responseMeg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modifier);
        // findViews must run first because initViews attaches listeners to those views.
        // initGetIntent runs after both because it writes the title and text into them.
        findViews();
        initViews();
        initGetIntent();
    }

    private void findViews() {
        backIv = (ImageView) findViewById(R.id.back);
        titleTv = (TextView) findViewById(R.id.titletext);
        contentEv = (EditText) findViewById(R.id.content_et);
        submitBt = (Button) findViewById(R.id.submit);
    }

    private void initViews() {

        backIv.setOnClickListener(v -> {
            finish();
        });
        // Validation happens before any dialog or request: empty input, or input identical to the
        // original value, only shows a toast and returns.
        submitBt.setOnClickListener(v -> {
            final String update = contentEv.getText().toString();
            if (TextUtils.isEmpty(update)) {
                managerToast.getCustomToast("请输入内容").show();
                return;
            } else if (update.equals(content)) {
                managerToast.getCustomToast("内容没有被修改").show();
                return;
            }
            // The dialog is created before the switch so that every branch, including default, has
            // one to dismiss.
            dialog = managerLodingDialog.createLoadingDialog(ModifierInfoActivity.this);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            // flag tells which profile field is being edited
            switch (flag) {
                // Each case differs only in the server key and the tag. For example, flag 5 sends
                // k=qq and tags the request UPDATEQQREQUEST, which lets Volley find or cancel it
                // by tag.
                case 1:
                    stringRequest = getStringRequestForUpdateOther("post", update);
                    stringRequest.setTag("UPDATEPOSTREQUEST");
                    HelperVolley.getInstance().getRequestQueue().add(stringRequest);

                    break;
                case 2:
                    stringRequest = getStringRequestForUpdateOther("street", update);
                    stringRequest.setTag("UPDATESTREETREQUEST");
                    HelperVolley.getInstance().getRequestQueue().add(stringRequest);
                    break;
                case 4:
                    stringRequest = getStringRequestForUpdateOther("department", update);
                    stringRequest.setTag("UPDATEDEPARTMENTREQUEST");
                    HelperVolley.getInstance().getRequestQueue().add(stringRequest);
                    break;
                case 5:
                    stringRequest = getStringRequestForUpdateOther("qq", update);
                    stringRequest.setTag("UPDATEQQREQUEST");
                    HelperVolley.getInstance().getRequestQueue().add(stringRequest);

                    break;
                case 6:
                    stringRequest = getStringRequestForUpdateOther("tel", update);
                    stringRequest.setTag("UPDATETELREQUEST");
                    HelperVolley.getInstance().getRequestQueue().add(stringRequest);

                    break;
                case 7:
                    stringRequest = getStringRequestForUpdateOther("en_name", update);
                    stringRequest.setTag("UPDATEENNAMEREQUEST");
                    HelperVolley.getInstance().getRequestQueue().add(stringRequest);

                    break;
                case 8:
                    stringRequest = getStringRequestForUpdateOther("name", update);
                    stringRequest.setTag("UPDATENAMEREQUEST");
                    HelperVolley.getInstance().getRequestQueue().add(stringRequest);

                    break;
                case 9:
                    stringRequest = getStringRequestForUpdateOther("cname", update);
                    stringRequest.setTag("UPDATECNAMEREQUEST");
                    HelperVolley.getInstance().getRequestQueue().add(stringRequest);

                    break;
                case 10:
                    stringRequest = getStringRequestForUpdateOther("role", update);
                    stringRequest.setTag("UPDATEROLEREQUEST");
                    HelperVolley.getInstance().getRequestQueue().add(stringRequest);

                    break;
                // No key matches this flag, so no request is sent and the dialog just shown is
                // closed at once.
                default:
                    dialog.dismiss();
                    break;
            }
        });
        // These are assigned after the listeners are registered but still inside onCreate, before
        // any click can fire, so the listeners see them set.
        managerToast = ManagerToast.getInstance();
        managerToast.initToastManager(this);
        managerLodingDialog = ManagerLodingDialog.getInstance();
        responseMeg = new ResponseMeg();
    }

    private void initGetIntent() {
        Intent intent = getIntent();
        content = intent.getStringExtra("content");

        // With the default 0, no case below matches: the title, hint and text are left as the
        // layout defines them.
        flag = intent.getIntExtra("flag", 0);

        switch (flag) {
            case 1:
                titleTv.setText("修改邮编");
                // Cases 1, 5 and 6 switch the field to a numeric keyboard. The other fields keep
                // the layout's input type.
                contentEv.setInputType(InputType.TYPE_CLASS_NUMBER);
                if (TextUtils.isEmpty(content)) {
                    contentEv.setHint("请输入邮编");
                } else {
                    contentEv.setText(content);
                    // Places the cursor after the prefilled text so typing continues at the end.
                    contentEv.setSelection(content.length());
                }
                break;
            case 2:
                titleTv.setText("修改地址");
                if (TextUtils.isEmpty(content)) {
                    contentEv.setHint("请输入地址");
                } else {
                    contentEv.setText(content);
                }
                break;
            case 4:
                titleTv.setText("修改部门");
                if (TextUtils.isEmpty(content)) {
                    contentEv.setHint("请输入部门");
                } else {
                    contentEv.setText(content);
                    contentEv.setSelection(content.length());
                }
                break;
            case 5:
                titleTv.setText("修改QQ");
                contentEv.setInputType(InputType.TYPE_CLASS_NUMBER);
                if (TextUtils.isEmpty(content)) {
                    contentEv.setHint("请输入QQ");
                } else {
                    contentEv.setText(content);
                    contentEv.setSelection(content.length());
                }
                break;
            case 6:
                titleTv.setText("修改电话");
                contentEv.setInputType(InputType.TYPE_CLASS_NUMBER);
                if (TextUtils.isEmpty(content)) {
                    contentEv.setHint("请输入电话");
                } else {
                    contentEv.setText(content);
                    contentEv.setSelection(content.length());
                }
                break;
            case 7:
                titleTv.setText("修改英文姓名");
                if (TextUtils.isEmpty(content)) {
                    contentEv.setHint("请输入英文姓名");
                } else {
                    contentEv.setText(content);
                    contentEv.setSelection(content.length());
                }
                break;
            case 8:
                titleTv.setText("修改中文姓名");
                if (TextUtils.isEmpty(content)) {
                    contentEv.setHint("请输入中文姓名");
                } else {
                    contentEv.setText(content);
                    contentEv.setSelection(content.length());
                }
                break;
            case 9:
                titleTv.setText("修改公司名称");
                if (TextUtils.isEmpty(content)) {
                    contentEv.setHint("请输入公司名称");
                } else {
                    contentEv.setText(content);
                    contentEv.setSelection(content.length());
                }
                break;
            case 10:
                titleTv.setText("修改职位");
                if (TextUtils.isEmpty(content)) {
                    contentEv.setHint("请输入职位");
                } else {
                    contentEv.setText(content);
                    contentEv.setSelection(content.length());
                }
                break;
            default:
                break;
        }

    }

    /**
     * Builds the update request for one profile key. The query carries the fixed key, the
     * URL-encoded new value, the cached auth token and the ec_uid of the cached User, so the cache
     * must hold a User under "USER" before this runs. The one-argument URLEncoder.encode uses the
     * platform default charset, so spaces and non-ASCII text reach the server encoded. The key is
     * inserted unencoded; every caller passes a plain literal.
     */
    private MyStringObjectRequest getStringRequestForUpdateOther(final String key,
            final String update) {
        return new MyStringObjectRequest(
                "https://api.forum.example/index.php?r=userProfile/modpro&k="
                        + key
                        + "&v="
                        + URLEncoder.encode(update)
                        + "&ec_auth3="
                        + LocalApplication.cache.getAsString("EC_AUTH3")
                        + "&ec_uid="
                        + ((User) LocalApplication.cache.getAsObject("USER"))
                                .getEc_uid(),
                response -> {
                    // Logs the raw server reply before parsing.
                    UtilLog.e(response);
                    // Dismissed before parsing so the dialog closes whether or not the reply is
                    // valid JSON.
                    dialog.dismiss();
                    JSONObject data;
                    try {
                        data = new JSONObject(response);
                        // A reply without "result" changes nothing further: no toast, and the
                        // screen stays open.
                        if (data.has("result")) {
                            responseMeg.setResult(data.getString("result"));
                            if (data.has("msg")) {
                                responseMeg.setMsg(data.getString("msg"));
                            }
                            // Success is the string "1". getString on a numeric 1 also yields "1",
                            // so either form counts as success.
                            if ("1".equals(responseMeg.getResult())) {
                                // setResult must come before finish so the caller receives
                                // RESULT_OK in onActivityResult.
                                setResult(RESULT_OK);
                                finish();
                                managerToast.getCustomToast("保存成功").show();
                            } else {
                                managerToast.getCustomToast(responseMeg.getMsg())
                                        .show();
                            }

                        }
                    } catch (JSONException e) {
                        // Malformed JSON only prints a stack trace; the dialog is already gone and
                        // no toast is shown.
                        e.printStackTrace();
                    }
                },
                error -> {
                    // Network or HTTP failure: close the dialog and leave the edited text in place
                    // so the user can retry.
                    dialog.dismiss();
                    managerToast.getCustomToast("网络不通").show();
                });

    }

}
