/*
 * Shows a settings screen for one member of a group chat and sends each change to the server. The
 * caller passes uid, gcid, level and userLevel as intent extras: userLevel sets the starting state
 * of the two toggles, and level decides which rows are shown. A toggle click or a confirmed
 * removal builds a GET URL from the cached EC_AUTH3 token and cached User and sends it on the
 * shared Volley queue. When the reply's result is 1, it posts EventPush.SET_GROUP_MANAGER on the
 * default EventBus. A toggle is disabled while its request is pending and is put back to its
 * previous state if the request fails.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ecerim.event.EventPush;
import com.obtania.forummaoyt.ecerim.ui.dialog.CustomDialog;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.UtilString;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupSetActivity extends ParentActivity {
    private RequestQueue requestQueue;
    /**
     * Empty defaults keep the equals checks in initViews from failing when an extra is absent; a
     * missing level or userLevel simply matches none of the branches.
     */
    private String gcid = "", uid = "", level = "", userLevel = "";
    /**
     * Kept as a field so onDestroy can dismiss a confirm dialog that is still open.
     */
    private CustomDialog customDialog;

    private LinearLayout backLayout, groupLayout;
    private TextView titleTv;
    private RelativeLayout guanliyuanLayout, setBlackLayout;
    private ToggleButton setGuanliyuanToggle, setBlackToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_set);

        // Order matters: the extras and view references must be in place before initViews branches
        // on them and attaches listeners.
        getIntents();
        findViews();
        initViews();
    }

    private void getIntents() {
        Intent intent = getIntent();
        // Each extra is copied only when present, so a missing one leaves its field at the empty
        // default.
        if (intent.hasExtra("uid"))
            uid = intent.getStringExtra("uid");
        if (intent.hasExtra("gcid"))
            gcid = intent.getStringExtra("gcid");
        if (intent.hasExtra("level"))
            level = intent.getStringExtra("level");
        if (intent.hasExtra("userLevel"))
            userLevel = intent.getStringExtra("userLevel");
    }

    private void findViews() {
        backLayout = findViewById(R.id.back_layout);
        titleTv = findViewById(R.id.title);
        guanliyuanLayout = findViewById(R.id.guanliyuan_layout);
        setGuanliyuanToggle = findViewById(R.id.set_guanliyuan_toggle);
        groupLayout = findViewById(R.id.group_layout);
        setBlackLayout = findViewById(R.id.set_black_layout);
        setBlackToggle = findViewById(R.id.set_black_toggle);
    }

    private void initViews() {
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        backLayout.setOnClickListener(view -> finish());
        titleTv.setText("设置");

        // userLevel 2 starts with the admin toggle on and hides the black row entirely; 9 starts
        // with the black toggle on; any other value, including the empty default, starts both off.
        if (userLevel.equals("2")) {
            setGuanliyuanToggle.setChecked(true);
            setBlackLayout.setVisibility(View.GONE);
        } else if (userLevel.equals("9")) {
            setBlackToggle.setChecked(true);
        } else {
            setGuanliyuanToggle.setChecked(false);
            setBlackToggle.setChecked(false);
        }

        // level 1 shows both the admin row and the removal row, level 2 shows only the removal
        // row, and other values leave both rows as the layout sets them.
        if (level.equals("1")) {
            guanliyuanLayout.setVisibility(View.VISIBLE);
            groupLayout.setVisibility(View.VISIBLE);
        } else if (level.equals("2")) {
            groupLayout.setVisibility(View.VISIBLE);
        }

        // The toggle has already flipped when the click arrives, so isChecked is the new state:
        // turning it on sends type 1, turning it off sends type 2.
        setGuanliyuanToggle.setOnClickListener(view -> {
            if (setGuanliyuanToggle.isChecked())
                setGroupManager(uid, gcid, "1");
            else
                setGroupManager(uid, gcid, "2");
        });

        // The mapping is inverted compared with the admin toggle: checking sends flag 0 and
        // unchecking sends flag 1.
        setBlackToggle.setOnClickListener(view -> {
            if (setBlackToggle.isChecked())
                setGroupBlack("0");
            else
                setGroupBlack("1");
        });

        groupLayout.setOnClickListener(view -> {
            // A new dialog is built on each tap and replaces the field, so onDestroy only sees the
            // latest one.
            customDialog = new CustomDialog(GroupSetActivity.this, R.style.DialogTheme, "确定移出群聊?", "取消", "确定");
            customDialog.setNoOnclickListener(() -> customDialog.dismiss());
            // The request is only queued here; its outcome arrives later through removeGroupUser's
            // callbacks.
            customDialog.setYesOnclickListener(() -> {
                removeGroupUser(uid, gcid);
                customDialog.dismiss();
            });
            customDialog.show();
        });
    }

    private void setGroupBlack(String flag) {
        // Disabled until the response or error arrives, so a second click cannot start a competing
        // request.
        setBlackToggle.setEnabled(false);
        // Query values are appended as they are; the cast requires a User to be cached under USER.
        String url = UtilString.SET_GROUP_CLACK + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") +
                "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() +
                "&uid=" + uid + "&gcid=" + gcid + "&flag=" + flag;
        StringRequest request = new MyStringObjectRequest(url, response -> {
            setBlackToggle.setEnabled(true);
            try {
                JSONObject jsonObject = new JSONObject(response);
                // A reply without a result key changes nothing: the toggle keeps its clicked state
                // and no toast is shown.
                if (jsonObject.has("result")) {
                    if (1 == jsonObject.getInt("result")) {
                        EventBus.getDefault().post(EventPush.SET_GROUP_MANAGER);
                        Toast.makeText(this, "设置成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, jsonObject.get("msg").toString(), Toast.LENGTH_SHORT).show();
                        // Restores the state from before the click: flag 1 came from unchecking,
                        // so the toggle is checked again, and flag 0 unchecks it.
                        setBlackToggle.setChecked("1".equals(flag));
                    }
                }
            } catch (JSONException e) {
                e.getMessage();
                // A reply that is not valid JSON counts as a failure and reverts the toggle the
                // same way.
                setBlackToggle.setChecked("1".equals(flag));
                Toast.makeText(this, "设置失败", Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            setBlackToggle.setEnabled(true);
            setBlackToggle.setChecked("1".equals(flag));
        });
        // This shares the setGroupManager tag, so the single cancelAll for that tag in onDestroy
        // drops pending requests from both toggles.
        request.setTag("setGroupManager");
        requestQueue.add(request);
    }

    private void setGroupManager(String uid, String gcid, String type) {
        setGuanliyuanToggle.setEnabled(false);
        String url = UtilString.SET_GROUP_ADMIN + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") +
                "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() +
                "&uid=" + uid + "&gcid=" + gcid + "&type=" + type;
        StringRequest request = new MyStringObjectRequest(url, response -> {
            setGuanliyuanToggle.setEnabled(true);
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("result")) {
                    if (1 == jsonObject.getInt("result")) {
                        EventBus.getDefault().post(EventPush.SET_GROUP_MANAGER);
                        Toast.makeText(this, "设置成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, jsonObject.get("msg").toString(), Toast.LENGTH_SHORT).show();
                        // Reverts to the state before the click: type 2 came from unchecking, so
                        // the toggle is checked again; type 1 unchecks it.
                        setGuanliyuanToggle.setChecked("2".equals(type));
                    }
                }
            } catch (JSONException e) {
                e.getMessage();
                setGuanliyuanToggle.setChecked("2".equals(type));
                Toast.makeText(this, "设置失败", Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            setGuanliyuanToggle.setEnabled(true);
            setGuanliyuanToggle.setChecked("2".equals(type));
        });
        request.setTag("setGroupManager");
        requestQueue.add(request);
    }

    private void removeGroupUser(String uid, String gcid) {
        String url = UtilString.DELTEL_GROUP_USER + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") +
                "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() +
                "&uid=" + uid + "&gcid=" + gcid;
        StringRequest request = new MyStringObjectRequest(url, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("result")) {
                    if (1 == jsonObject.getInt("result")) {
                        EventBus.getDefault().post(EventPush.SET_GROUP_MANAGER);
                        Toast.makeText(this, "移出成功", Toast.LENGTH_SHORT).show();
                        // The screen closes only on success; after a refusal or error the user
                        // stays here and can try again.
                        finish();
                    } else {
                        Toast.makeText(this, jsonObject.get("msg").toString(), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                e.getMessage();
                Toast.makeText(this, "移出失败", Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            Toast.makeText(this, "移出失败", Toast.LENGTH_SHORT).show();
        });
        request.setTag("removeGroupUser");
        requestQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling by tag stops responses to requests still in flight from being delivered to
        // this destroyed activity.
        requestQueue.cancelAll("setGroupManager");
        requestQueue.cancelAll("removeGroupUser");
        // A dialog that is still visible is dismissed so its window is not left attached after the
        // activity is gone.
        if (customDialog != null && customDialog.isShowing()) {
            customDialog.dismiss();
            customDialog = null;
        }
    }
}
