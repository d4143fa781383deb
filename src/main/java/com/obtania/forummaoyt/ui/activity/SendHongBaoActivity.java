/*
 * Asks the server how many envelopes the current user may send, lets the user choose a count and a
 * message, and posts the send request after a bottom confirmation dialog. onCreate reads the
 * isGroup and fid extras, binds the views and wires the listeners, then initData fetches the
 * allowance into num and memberCount and picks the layout. In group mode the count is typed and
 * checked by the text watcher; otherwise the count is fixed at 1. A confirmed send returns
 * RESULT_OK with the new id and the description; the cancel text and the back key return
 * RESULT_CANCELED.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.UtilString;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class SendHongBaoActivity extends ParentActivity {
    private TextView cancleTv;
    private EditText sendHongBaoEt;
    private TextView hongBaoSumTv;
    private TextView personSumTv;
    private TextView sengHongBaoTv;
    private EditText descriptionEt;

    private Button sendBt;

    private int userType;
    /**
     * Envelopes the server reports as available. It stays 0 until initData's response arrives, so
     * until then the text watcher rejects every typed count.
     */
    private int num;
    /**
     * Group size from the server, used only for the group-mode label.
     */
    private int memberCount;
    /**
     * Chooses group mode: an editable count, a gid on the fetch URL and type=1 on the send URL.
     */
    private boolean isGroup;
    /**
     * Sent as gid, and only in group mode.
     */
    private String fid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sendhongbao_activity);
        // Must run before initData, which reads isGroup to build its URL and choose the layout.
        getIntentData();
        findViews();
        initViews();
        initData();
    }

    private void getIntentData() {
        Intent intent = getIntent();
        isGroup = intent.getBooleanExtra("isGroup", false);
        fid = intent.getStringExtra("fid");
    }

    private void findViews() {
        cancleTv = (TextView) findViewById(R.id.cancle_tv);
        sendHongBaoEt = (EditText) findViewById(R.id.send_hongbao_et);
        sengHongBaoTv = (TextView) findViewById(R.id.send_hongbao_tv);
        personSumTv = (TextView) findViewById(R.id.person_tv);
        hongBaoSumTv = (TextView) findViewById(R.id.hongbao_sum_tv);
        descriptionEt = (EditText) findViewById(R.id.description_et);
        sendBt = (Button) findViewById(R.id.send_bt);
    }

    private void initViews() {
        cancleTv.setOnClickListener(view -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        sendHongBaoEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field disables the button and shows the available count in normal text.
                if (!TextUtils.isEmpty(s.toString())) {
                    int sum = Integer.valueOf(s.toString());
                    // sum < num + 1 means sum <= num. For example, with num = 5 the counts 1 to 5
                    // enable the button, while 0 or 6 disable it and show the count in red.
                    if (sum > 0 && sum < (num + 1)) {//能发红包
                        sendBt.setClickable(true);
                        sendBt.setBackgroundResource(R.drawable.click_button_corner);
                        hongBaoSumTv.setText("可用红包" + (num) + "个");
                    } else {
                        sendBt.setClickable(false);
                        sendBt.setBackgroundResource(R.drawable.unclick_button_corner);
                        // The same text as the valid case, wrapped in red font markup and rendered
                        // through Html.fromHtml.
                        String source = "<font color='#FE0100'>可用红包</font><font color='#FE0100'>" + (num) + "</font><font color='#FE0100'>个</font>";
                        hongBaoSumTv.setText(Html.fromHtml(source));
                    }
                } else {
                    sendBt.setClickable(false);
                    sendBt.setBackgroundResource(R.drawable.unclick_button_corner);
                    hongBaoSumTv.setText("可用红包" + num + "个");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        sendBt.setClickable(false);
        sendBt.setBackgroundResource(R.drawable.unclick_button_corner);
        sendBt.setOnClickListener(view -> {
            String description = descriptionEt.getText().toString().trim();
            // A blank or whitespace-only message is replaced by a fixed default text.
            if (0 == description.length()) {
                description = "先知三日，富贵十年";
            }
            if (isGroup) {
                // In group mode the typed count is sent. The button is clickable here only after
                // the watcher accepted the text as a number from 1 to num.
                int redEnvelopeSum = Integer.valueOf(sendHongBaoEt.getText().toString().trim());
                showDialog(redEnvelopeSum, description);
            } else if (num > 0) {
                showDialog(1, description);
            }
        });
        // setOnClickListener makes a view clickable again, so the disabled state must be set again
        // after the listener is attached.
        sendBt.setClickable(false);
    }

    private void initData() {
        // The cached USER object and the EC_AUTH3 string identify the caller. The send URL in
        // showDialog appends the same pair.
        String url = UtilString.GET_SENDREDENVELOP_EUSERIN + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3");
        if (isGroup) {
            url = url + "&gid=" + fid;
        }
        MyStringObjectRequest stringObjectRequest = new MyStringObjectRequest(url, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // A result of 1 means success. Any other value shows the server's msg text and
                // leaves the button disabled.
                if (1 == jsonObject.getInt("result")) {
                    // With no data object nothing updates, so num stays at its earlier value.
                    if (jsonObject.has("data")) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        // Each key is optional. A missing key keeps the field's earlier value,
                        // which is 0 on the first load.
                        if (data.has("userType")) {
                            userType = data.getInt("userType");
                        }
                        if (data.has("num")) {
                            num = data.getInt("num");
                        }
                        if (data.has("member_count")) {
                            memberCount = data.getInt("member_count");
                        }
                        // Group mode shows the member count and keeps the editable field. Single
                        // mode swaps the field for a fixed label.
                        if (isGroup) {
                            personSumTv.setVisibility(View.VISIBLE);
                            personSumTv.setText("本群共" + memberCount + "人");
                        } else {
                            personSumTv.setVisibility(View.GONE);
                            sendHongBaoEt.setVisibility(View.GONE);
                            sengHongBaoTv.setVisibility(View.VISIBLE);
                            // In single mode the button is enabled here and not by the watcher,
                            // because the edit field is hidden.
                            if (num > 0) {
                                sengHongBaoTv.setText("1");
                                sendBt.setClickable(true);
                                sendBt.setBackgroundResource(R.drawable.click_button_corner);
                            } else {
                                sengHongBaoTv.setText("");
                                Toast.makeText(SendHongBaoActivity.this, "没有可以发送的询盘红包", Toast.LENGTH_SHORT).show();
                                sendBt.setClickable(false);
                                sendBt.setBackgroundResource(R.drawable.unclick_button_corner);
                            }
                        }
                        // Refreshed in both modes, so the label matches the num the watcher will
                        // check against.
                        hongBaoSumTv.setText("可用红包" + (num) + "个");
                    }
                } else {
                    Toast.makeText(SendHongBaoActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // Malformed JSON is only logged, and the screen stays in its disabled state.
                e.printStackTrace();
            }
        }, error -> {
            Toast.makeText(SendHongBaoActivity.this, "网络不通", Toast.LENGTH_SHORT).show();
        });
        HelperVolley.getInstance().getRequestQueue().add(stringObjectRequest);
    }

    /**
     * Builds a bottom-anchored dialog. Its send view issues the send request for redEnvelopeSum
     * envelopes with the given description.
     */
    private void showDialog(int redEnvelopeSum, final String description) {
        final Dialog dialog = new Dialog(this, R.style.my_dialog);
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_hongbao, null);
        dialog.setContentView(linearLayout);
        linearLayout.findViewById(R.id.send).setOnClickListener(view -> {
            String url = "";
            try {
                // The description is URL-encoded as UTF-8. If encoding throws, the catch builds
                // the same URL with the raw text.
                url = UtilString.SEND_REDENVELOPE + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&num=" + redEnvelopeSum + "&content=" + URLEncoder.encode(description, "utf-8");
            } catch (Exception e) {
                url = UtilString.SEND_REDENVELOPE + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&num=" + redEnvelopeSum + "&content=" + description;
            }
            // type=1 marks a group send and type=2 a single send.
            if (isGroup) {
                url = url + "&type=1";
            } else {
                url = url + "&type=2";
            }
            MyStringObjectRequest request = new MyStringObjectRequest(url, response -> {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (1 == jsonObject.getInt("result")) {
                        // Success with data returns the new id (empty if absent) and the
                        // description to the caller, then closes the dialog and the activity.
                        // Success without data leaves the dialog open.
                        if (jsonObject.has("data")) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            String id = "";
                            if (data.has("id")) {
                                id = data.getString("id");
                            }
                            Intent intent = new Intent();
                            intent.putExtra("id", id);
                            intent.putExtra("description", description);
                            setResult(RESULT_OK, intent);
                            dialog.dismiss();
                            finish();
                        }
                    } else {
                        Toast.makeText(SendHongBaoActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }, error -> {
                Toast.makeText(SendHongBaoActivity.this, "网络不通", Toast.LENGTH_SHORT).show();
            });
            HelperVolley.getInstance().getRequestQueue().add(request);
        });
        linearLayout.findViewById(R.id.cancel).setOnClickListener(view -> dialog.cancel());
        // A cancel from the back key or an outside touch ends up in the same cancel call as the
        // cancel view.
        dialog.setOnCancelListener(dialogInterface -> dialog.cancel());
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        layoutParams.x = 0;
        // Integer division gives -20, so the dialog is moved 20 pixels from its bottom gravity
        // position.
        layoutParams.y = -40 / 2;
        // The dialog spans the full screen width in pixels.
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        // measure(0, 0) passes UNSPECIFIED specs of size 0, so the layout reports its natural
        // height, which becomes the window height.
        linearLayout.measure(0, 0);
        layoutParams.height = linearLayout.getMeasuredHeight();
        layoutParams.alpha = 9f;
        dialogWindow.setAttributes(layoutParams);
        dialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key reports a cancel to the caller before the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
