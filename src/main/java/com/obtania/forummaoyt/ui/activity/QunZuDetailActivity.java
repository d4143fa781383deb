/*
 * Shows the detail and settings screen for one group chat, whose id arrives as the "GCID" intent
 * extra. On creation it binds the IM service, whose callback reads the local chat session to
 * preset the pin and mute toggles. It also fetches the group details over Volley. That response
 * fills the header, uses the top-level "current" object to decide whether the viewer is a member,
 * and builds a short horizontal member strip. The level string from the response picks the bottom
 * action (disband, quit or join), controls renaming, and is passed to the strip adapter and the
 * screens it opens; quit and disband remove the local session and return result 1001 to the
 * caller.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bradanex.protobuf.DB.entity.SessionEntity;
import com.bradanex.protobuf.imservice.event.SessionEvent;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.imservice.support.IMServiceConnector;
import com.bradanex.protobuf.utils.Logger;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupChat;
import com.obtania.forummaoyt.bean.GroupUser;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ecerim.ui.CharAvatarView;
import com.obtania.forummaoyt.ecerim.ui.EChatActivity;
import com.obtania.forummaoyt.ecerim.ui.dialog.CustomDialog;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilString;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request code 1000 is used for the invite screen and 2000 for the rename screen. Result 1001 from
 * the invite screen, or a successful quit or disband, finishes this screen with result 1001.
 */
public class QunZuDetailActivity extends ParentActivity {

    private TextView titleTv;
    private LinearLayout backLayout;
    /**
     * qunzuNameTv and qunzuNameTv2 both show the same group name from the response, qunzuCodeTv
     * shows the gcid echoed by the server, and groupTv is the label of the bottom action row.
     */
    private TextView qunzuNameTv, createTimeTv, qunzuUserTotal, qunzuNameTv2, qunzuCodeTv, groupTv;
    private CharAvatarView qunuPicCa;
    private RecyclerView recyclerView;
    private UserAdapter userAdapter;
    private RequestQueue requestQueue;
    private Dialog dialog;

    /**
     * groupLayout is the bottom action row, and each details response replaces its click listener.
     * alterNameLayout only gets a listener when the viewer's level is "1" or "2".
     */
    private LinearLayout groupLayout, moreUserLayout;
    private RelativeLayout alterNameLayout;
    /**
     * Both toggles start disabled and are enabled only when the details response contains a
     * "current" object.
     */
    private ToggleButton sheldToggle, topToggle;

    /**
     * Stays null until the connector callback runs, so each use checks for null first.
     */
    private IMService imService;
    /**
     * Created again on each tap of the action row; onDestroy dismisses it only if it is still
     * showing.
     */
    private CustomDialog customDialog;

    private RelativeLayout sheldToggleLayout, topToggleLayout;

    private Logger logger = Logger.getLogger(QunZuDetailActivity.class);

    /**
     * Replaced by a fresh list on each details load that carries "userlist"; the adapter holds
     * this same list reference.
     */
    private List<GroupUser> groupUserList = new ArrayList<>();

    /**
     * Stays "" until a details response supplies current.level, and an empty value is treated as
     * "not a member". For example, "1" offers disband plus rename, "2" offers quit plus rename,
     * and any other non-empty value offers quit only.
     */
    private String level = "";
    /**
     * The latest group name from the server, passed to the rename screen so it can prefill the
     * current name.
     */
    private String gname;
    /**
     * The raw group id from the intent. It is concatenated into request URLs and the session key,
     * and parsed with Integer.valueOf for IM calls, which throws NumberFormatException if it is
     * not numeric.
     */
    private String gcid;
    /**
     * Defaults to "" when the extra is absent; only the value "AddGroupActivity" changes the
     * title.
     */
    private String from = "";
    private ImageView nameArrowIv;

    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {
            logger.e("QunZuDetailActivity#recent#onIMServiceConnected");
            // Caches the bound service for the toggle handlers and for session removal after a
            // quit or disband.
            imService = imServiceConnector.getIMService();
            if (imService != null) {
                // Syncs the toggles with the locally stored session state, which is available
                // before the network details arrive.
                getGroup(imService);
            }
        }

        @Override
        public void onServiceDisconnected() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qunzu_detail);
        imServiceConnector.connect(this);
        // Priority 100 registration lets onEventMainThread receive the SessionEvent results of
        // mute requests; onDestroy unregisters it.
        EventBus.getDefault().register(this, 100);
        // getIntents must run before initViews and initData, because the title and the request
        // URLs read from and gcid.
        getIntents();
        findViews();
        // initViews creates the loading dialog and request queue that initData uses right after,
        // so this order must hold.
        initViews();
        initData();
    }


    /**
     * Looks up the session by a composed key. If no session exists, both toggles keep whatever
     * state they already have.
     */
    private void getGroup(IMService imService) {
        // For example, gcid "35" gives the key "2_35_10000"; joinGroup, quitGroup and disbandGroup
        // build the same key.
        SessionEntity sessionEntity = imService.getSessionManager().getSession("2_" + gcid + "_10000");
        if (sessionEntity != null) {
            // A null or 0 topping time means "not pinned"; any other value, such as 1700, turns
            // the pin toggle on.
            if (sessionEntity.getToppingtime() == null || sessionEntity.getToppingtime() == 0) {
                topToggle.setChecked(false);
            } else {
                topToggle.setChecked(true);
            }

            // Only a shield status of exactly 1 turns the mute toggle on; null, 0 or 2 leave it
            // off. This matches the 1/0 values the click handler sends.
            if (sessionEntity.getPushshieldstatus() == null || 1
                    != sessionEntity.getPushshieldstatus()) {
                sheldToggle.setChecked(false);
            } else {
                sheldToggle.setChecked(true);
            }

        }

    }

    private void getIntents() {
        Intent intent = getIntent();
        // May be null if the caller omitted "GCID"; nothing here checks for that.
        gcid = intent.getStringExtra("GCID");
        if (intent.hasExtra("from")) {
            from = intent.getStringExtra("from");
        }
    }

    private void findViews() {
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        titleTv = (TextView) findViewById(R.id.title);
        qunzuNameTv = (TextView) findViewById(R.id.group_name);
        createTimeTv = (TextView) findViewById(R.id.create_time);
        qunuPicCa = (CharAvatarView) findViewById(R.id.group_header);
        qunzuUserTotal = (TextView) findViewById(R.id.group_total_user_tv);
        qunzuNameTv2 = (TextView) findViewById(R.id.qunzu_name_tv);
        qunzuCodeTv = (TextView) findViewById(R.id.qunzu_code_tv);
        recyclerView = (RecyclerView) findViewById(R.id.horizontal_recyclerview);
        groupLayout = (LinearLayout) findViewById(R.id.group_layout);
        groupTv = (TextView) findViewById(R.id.group_tv);
        alterNameLayout = (RelativeLayout) findViewById(R.id.name_layout);
        sheldToggle = (ToggleButton) findViewById(R.id.sheld_toggle);
        topToggle = (ToggleButton) findViewById(R.id.top_toggle);
        moreUserLayout = (LinearLayout) findViewById(R.id.group_total_user_layout);
        nameArrowIv = (ImageView) findViewById(R.id.name_arrow_iv);
        sheldToggleLayout = (RelativeLayout) findViewById(R.id.sheld_toggle_layout);
        topToggleLayout = (RelativeLayout) findViewById(R.id.top_toggle_layout);

        // The feedback entry opens FeedbackActivity directly and does not depend on the group id.
        findViewById(R.id.feedback).setOnClickListener(v -> startActivity(new Intent(QunZuDetailActivity.this, FeedbackActivity.class)));
    }

    private void initViews() {
        dialog = Util.creatloaddialog(this, "");
        // The queue comes from a shared helper; onDestroy cancels this screen's requests by tag.
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        backLayout.setOnClickListener(v -> {
            finish();
        });
        // The title reads "join group chat" only when opened from AddGroupActivity; every other
        // caller gets the settings title.
        if (!TextUtils.isEmpty(from) && from.equals("AddGroupActivity")) {
            titleTv.setText("加入群聊");
        } else {
            titleTv.setText("群聊设置");
        }
        // A single-row horizontal staggered grid, so the strip scrolls sideways.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1,
                StaggeredGridLayoutManager.HORIZONTAL));

        moreUserLayout.setOnClickListener(v -> {
            Intent intent = new Intent(QunZuDetailActivity.this, MoreUserActivity.class);
            intent.putExtra("gcid", gcid);
            // Passes level as it is at tap time, which is still "" if the details have not loaded.
            intent.putExtra("level", level);
            startActivity(intent);
        });
        // The toggle stays disabled until the details response confirms membership, so a
        // non-member cannot change it.
        topToggle.setEnabled(false);
        // CompoundButton flips its checked state before the click listener runs, so isChecked here
        // is already the new state. If imService is null, the tap only changes the button.
        topToggle.setOnClickListener(v -> {
            if (imService != null) {
                if (topToggle.isChecked()) {
                    imService.getSessionManager().setTopSession(2, Integer.valueOf(gcid), 10000);
                } else {
                    imService.getSessionManager().setTopSession(2, Integer.valueOf(gcid), 10000);
                }
            }
        });

        sheldToggle.setEnabled(false);
        // The new checked state maps to push shield 1 (muted) or 0. The outcome arrives later as a
        // SessionEvent handled in onEventMainThread.
        sheldToggle.setOnClickListener(v -> {
            if (imService != null) {
                if (sheldToggle.isChecked()) {
                    imService.getSessionManager().setGroupPush(2,
                            Integer.valueOf(gcid), 10000, 1);
                } else {
                    imService.getSessionManager().setGroupPush(2,
                            Integer.valueOf(gcid), 10000, 0);
                }
            }
        });
    }

    /**
     * Loads the full group details and sets up every part of the screen that depends on the
     * viewer's membership and level.
     */
    private void initData() {
        // The show is skipped while finishing, so no dialog is attached to a closing window.
        if (!isFinishing()) {
            dialog.show();
        }


        // The URL is built from the cached auth token, the cached user's ec_uid and the gcid. Each
        // value is appended as it is, with no encoding.
        String url = UtilString.GET_QUNZU_DETAILS + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&gcid=" + gcid;
        StringRequest request = new MyStringObjectRequest(url,
                response -> {
                    // Dismissing first means the loader hides whatever happens during parsing
                    // below.
                    if (!isFinishing()) {
                        dialog.dismiss();
                    }
                    try {
                        JSONObject object = new JSONObject(response);
                        // A response without "result" is ignored entirely, with no toast and no
                        // view changes.
                        if (object.has("result")) {
                            int result = object.getInt("result");
                            if (1 == result) {
                                if (object.has("data")) {
                                    JSONObject data = object.getJSONObject("data");
                                    if (data.has("info")) {
                                        JSONObject info = data.getJSONObject("info");
                                        if (info.has("name")) {
                                            // String.valueOf also accepts non-string JSON values,
                                            // such as a numeric name.
                                            gname = String.valueOf(info.get("name"));
                                            qunzuNameTv.setText(gname);
                                            qunzuNameTv2.setText(gname);
                                        }
                                        if (info.has("createtime")) {
                                            createTimeTv.setText("创建时间:" + info.get("createtime"));
                                        }
                                        if (info.has("icon")) {
                                            // Glide decodes the icon as a bitmap, and setResource
                                            // wraps it in a circular RoundedBitmapDrawable before
                                            // it reaches the avatar view.
                                            Glide.with(QunZuDetailActivity.this).load(String.valueOf(info.get("icon"))).asBitmap().centerCrop().into(new BitmapImageViewTarget(qunuPicCa) {
                                                @Override
                                                protected void setResource(Bitmap resource) {
                                                    RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                                                    circularBitmapDrawable.setCircular(true);
                                                    qunuPicCa.setImageDrawable(circularBitmapDrawable);
                                                }
                                            });
                                        }
                                        if (info.has("membernum")) {
                                            // The member count comes from "membernum" and does not
                                            // depend on how many members the strip shows.
                                            qunzuUserTotal.setText("查看" + info.get("membernum") + "名群成员");
                                        }
                                        if (info.has("gcid")) {
                                            qunzuCodeTv.setText(String.valueOf(info.get("gcid")));
                                        }
                                    }
                                    // "current" is read from the top-level object, not from
                                    // "data", and its presence alone marks the viewer as a member.
                                    // It also unlocks the toggles and their rows.
                                    if (object.has("current")) {
                                        topToggle.setEnabled(true);
                                        sheldToggle.setEnabled(true);
                                        sheldToggleLayout.setVisibility(View.VISIBLE);
                                        topToggleLayout.setVisibility(View.VISIBLE);
                                        JSONObject current = object.getJSONObject("current");
                                        if (current.has("level")) {
                                            // toString keeps numeric and string levels comparable;
                                            // for example, a JSON 1 becomes "1".
                                            level = current.get("level").toString();
                                            // Level "1" is the only branch that offers disbanding.
                                            if (level.equals("1")) {
                                                nameArrowIv.setVisibility(View.VISIBLE);
                                                groupLayout.setVisibility(View.VISIBLE);
                                                groupTv.setText("解散群聊");
                                                // Each tap builds a new confirmation dialog, and
                                                // only the confirm button triggers the network call.
                                                groupLayout.setOnClickListener(v -> {
                                                    customDialog = new CustomDialog(QunZuDetailActivity.this, R.style.DialogTheme, "确定解散群聊?", "取消", "确定");
                                                    customDialog.setNoOnclickListener(() -> customDialog.dismiss());
                                                    customDialog.setYesOnclickListener(() -> {
                                                        disbandGroup();
                                                        customDialog.dismiss();
                                                    });
                                                    customDialog.show();
                                                });

                                                alterNameLayout.setOnClickListener(v -> {
                                                    Intent intent = new Intent(QunZuDetailActivity.this, AlterGroupNameActivity.class);
                                                    intent.putExtra("gcid", gcid);
                                                    intent.putExtra("gname", gname);
                                                    // Request code 2000 comes back to onActivityResult,
                                                    // where result 2001 refetches only the name.
                                                    startActivityForResult(intent, 2000);
                                                });
                                            } else if (level.equals("2")) {
                                                nameArrowIv.setVisibility(View.VISIBLE);
                                                groupLayout.setVisibility(View.VISIBLE);
                                                groupTv.setText("退出群聊");
                                                groupLayout.setOnClickListener(v -> {
                                                    customDialog = new CustomDialog(QunZuDetailActivity.this, R.style.DialogTheme, "确定退出群聊?", "取消", "确定");
                                                    customDialog.setNoOnclickListener(() -> customDialog.dismiss());
                                                    customDialog.setYesOnclickListener(() -> {
                                                        quitGroup();
                                                        customDialog.dismiss();
                                                    });
                                                    customDialog.show();
                                                });

                                                alterNameLayout.setOnClickListener(v -> {
                                                    Intent intent = new Intent(QunZuDetailActivity.this, AlterGroupNameActivity.class);
                                                    intent.putExtra("gcid", gcid);
                                                    intent.putExtra("gname", gname);
                                                    startActivityForResult(intent, 2000);
                                                });
                                            } else {
                                                // Any other level hides the rename arrow and
                                                // attaches no rename listener, although the viewer
                                                // can still quit.
                                                nameArrowIv.setVisibility(View.GONE);
                                                groupLayout.setVisibility(View.VISIBLE);
                                                groupTv.setText("退出群聊");
                                                groupLayout.setOnClickListener(v -> {
                                                    customDialog = new CustomDialog(QunZuDetailActivity.this, R.style.DialogTheme, "确定退出群聊?", "取消", "确定");
                                                    customDialog.setNoOnclickListener(() -> customDialog.dismiss());
                                                    customDialog.setYesOnclickListener(() -> {
                                                        quitGroup();
                                                        customDialog.dismiss();
                                                    });
                                                    customDialog.show();
                                                });

                                            }

                                        }
                                    } else {
                                        // With no "current" the viewer is not a member: the toggle
                                        // rows are hidden and the action row becomes a join
                                        // button.
                                        sheldToggleLayout.setVisibility(View.GONE);
                                        topToggleLayout.setVisibility(View.GONE);
                                        groupLayout.setVisibility(View.VISIBLE);
                                        groupTv.setText("加入群聊");
                                        groupTv.setTextColor(getResources().getColor(R.color.login_bt));
                                        groupLayout.setOnClickListener(v -> {
                                            joinGroup();
                                        });
                                    }
                                    // If "userlist" is absent, groupUserList keeps its previous
                                    // value, which is empty on the first load.
                                    if (data.has("userlist")) {
                                        JSONArray userlist = data.getJSONArray("userlist");
                                        groupUserList = new ArrayList<>();
                                        // Members see at most 4 users plus an invite placeholder.
                                        // For example, 7 users give 4 + 1 = 5 items and 2 users
                                        // give 3 items.
                                        if(!TextUtils.isEmpty(level)) {
                                            int length = userlist.length() <= 4 ? userlist.length() : 4;
                                            for (int i = 0; i < length; i++) {
                                                JSONObject jsonObject = userlist.getJSONObject(i);
                                                GroupUser groupUser = JsonUtil.convertJsonToObj(jsonObject, GroupUser.class);
                                                groupUserList.add(groupUser);
                                            }
                                            // The placeholder stores a mipmap resource id as its
                                            // icon string, and the adapter parses it back to an
                                            // int at the last position. uid "0" plus the invite
                                            // label marks it as the placeholder.
                                            GroupUser groupUser = new GroupUser();
                                            groupUser.setUsername("邀请");
                                            groupUser.setUid("0");
                                            groupUser.setIcon(String.valueOf(R.mipmap.yaoq));
                                            groupUserList.add(groupUser);
                                        }else{
                                            // Non-members see up to 5 real users and no
                                            // placeholder; for example, 7 users give 5 items.
                                            int length = userlist.length() <= 5 ? userlist.length() : 5;
                                            for (int i = 0; i < length; i++) {
                                                JSONObject jsonObject = userlist.getJSONObject(i);
                                                GroupUser groupUser = JsonUtil.convertJsonToObj(jsonObject, GroupUser.class);
                                                groupUserList.add(groupUser);
                                            }
                                        }
                                    }
                                    // A new adapter is created on each load. setLevel triggers
                                    // notifyDataSetChanged, and the adapter reads the level to
                                    // decide how the last item is drawn.
                                    userAdapter = new UserAdapter(this, groupUserList);
                                    userAdapter.setLevel(level);
                                    recyclerView.setAdapter(userAdapter);
                                }
                            } else {
                                // A result other than 1 shows the server's "msg". If "msg" is
                                // missing, get throws a JSONException that the catch below
                                // swallows.
                                Toast.makeText(QunZuDetailActivity.this, object.get("msg").toString(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException e) {

                        // Parse failures stop handling at the failing key. Views already updated
                        // keep their values, and nothing is shown to the user.
                        String message = e.getMessage();
                    }
                }, error -> {
            // A network error only hides the loader. The toggles stay disabled and the action row
            // stays as the layout defines it.
            if (!isFinishing()) {
                dialog.dismiss();
            }
        });
        // The tag lets onDestroy cancel this request so Volley does not deliver its response to a
        // destroyed activity.
        request.setTag("GroupDetails");
        requestQueue.add(request);
    }

    /**
     * Refetches the same details after a rename but only updates the two name views and gname;
     * membership, toggles and the strip stay as they are.
     */
    private void initFresh() {
        if (!isFinishing()) {
            dialog.show();
        }

        String url = UtilString.GET_QUNZU_DETAILS + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&gcid=" + gcid;
        StringRequest request = new MyStringObjectRequest(url,
                response -> {
                    if (!isFinishing()) {
                        dialog.dismiss();
                    }
                    try {
                        JSONObject object = new JSONObject(response);
                        if (object.has("result")) {
                            int result = object.getInt("result");
                            if (1 == result) {
                                if (object.has("data")) {
                                    JSONObject data = object.getJSONObject("data");
                                    if (data.has("info")) {
                                        JSONObject info = data.getJSONObject("info");
                                        if (info.has("name")) {
                                            gname = String.valueOf(info.get("name"));
                                            qunzuNameTv.setText(gname);
                                            qunzuNameTv2.setText(gname);
                                        }
                                    }
                                }
                            } else {
                                Toast.makeText(QunZuDetailActivity.this, object.get("msg").toString(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException e) {

                        String message = e.getMessage();
                    }
                }, error -> {
            if (!isFinishing()) {
                dialog.dismiss();
            }
        });
        // Uses the same tag as initData, so the same onDestroy cancellation covers it.
        request.setTag("GroupDetails");
        requestQueue.add(request);
    }

    /**
     * Joins the group, then replaces this screen with the group's chat screen.
     */
    private void joinGroup() {

        if (!isFinishing()) {
            dialog.show();
        }
        // This endpoint takes the id under "gcids" rather than "gcid".
        String url = UtilString.JOIN_QUNZU + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&gcids=" + gcid;
        StringRequest request = new MyStringObjectRequest(url,
                response -> {
                    if (!isFinishing()) {
                        dialog.dismiss();
                    }
                    try {
                        JSONObject object = new JSONObject(response);
                        if (object.has("result")) {
                            int result = object.getInt("result");
                            if (1 == result) {
                                // Inside the lambda, "this" is the activity, so it serves as the
                                // Context for the toast and intent.
                                Toast.makeText(this, "加入成功", Toast.LENGTH_SHORT).show();

                                // Opens the chat with the same "2_<gcid>_10000" session key that
                                // getGroup looks up.
                                Intent intent = new Intent(this, EChatActivity.class);
                                intent.putExtra("chat_session_key", "2_" + gcid + "_10000");
                                intent.putExtra("PeerId", String.valueOf(gcid));
                                intent.putExtra("flag", 10000);
                                startActivity(intent);
                                // Finishing here means Back from the chat does not return to the
                                // join screen.
                                finish();
                            } else {
                                Toast.makeText(this, object.get("msg").toString(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException e) {

                        String message = e.getMessage();
                    }
                }, error -> {
            if (!isFinishing()) {
                dialog.dismiss();
            }
        });
        request.setTag("joinGroup");
        requestQueue.add(request);
    }

    /**
     * Leaves the group on the server, then clears local traces before closing.
     */
    private void quitGroup() {
        if (!isFinishing()) {
            dialog.show();
        }
        String url = UtilString.QUIT_QUNZU + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&gcid=" + gcid;
        StringRequest request = new MyStringObjectRequest(url,
                response -> {
                    if (!isFinishing()) {
                        dialog.dismiss();
                    }
                    try {
                        JSONObject object = new JSONObject(response);
                        if (object.has("result")) {
                            int result = object.getInt("result");
                            if (1 == result) {
                                Toast.makeText(QunZuDetailActivity.this, "退出成功", Toast.LENGTH_SHORT).show();
                                // Marks the cached group as left by setting ingroup to "0". It is
                                // stored back under groupChat.getGcid(), which is the key the
                                // cache returns for this entry when both ids match.
                                GroupChat groupChat = LocalApplication.groupMap.get(gcid);
                                if (groupChat != null) {
                                    groupChat.setIngroup("0");
                                    LocalApplication.groupMap.put(groupChat.getGcid(), groupChat);
                                }
                                if (imService != null) {
                                    // Removes the local chat session so it no longer appears
                                    // locally once the viewer has left.
                                    imService.getSessionManager().reqRemoveSession("2_" + gcid + "_10000");

                                }
                                // Result 1001 tells the caller the group is gone for this user;
                                // the invite path in onActivityResult uses the same code.
                                setResult(1001);
                                finish();
                            } else {
                                Toast.makeText(QunZuDetailActivity.this, object.get("msg").toString(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException e) {

                        String message = e.getMessage();
                    }
                }, error -> {
            if (!isFinishing()) {
                dialog.dismiss();
            }
        });
        request.setTag("QuitGroup");
        requestQueue.add(request);
    }


    /**
     * Disbands the group, which the UI offers only to level "1". On success it removes the local
     * session and closes with result 1001, the same as quitGroup, but it leaves the groupMap cache
     * untouched.
     */
    private void disbandGroup() {
        if (!isFinishing()) {
            dialog.show();
        }
        String url = UtilString.DISBAND_QUNZU + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&gcid=" + gcid;
        StringRequest request = new MyStringObjectRequest(url,
                response -> {
                    if (!isFinishing()) {
                        dialog.dismiss();
                    }
                    try {
                        JSONObject object = new JSONObject(response);
                        if (object.has("result")) {
                            int result = object.getInt("result");
                            if (1 == result) {
                                Toast.makeText(QunZuDetailActivity.this, "解散成功", Toast.LENGTH_SHORT).show();
                                if (imService != null) {
                                    imService.getSessionManager().reqRemoveSession("2_" + gcid + "_10000");
                                }
                                setResult(1001);
                                finish();
                            } else {
                                Toast.makeText(QunZuDetailActivity.this, object.get("msg").toString(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException e) {

                        String message = e.getMessage();
                    }
                }, error -> {
            if (!isFinishing()) {
                dialog.dismiss();
            }
        });
        request.setTag("disbandGroup");
        requestQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Requests tagged "GroupDetails" (initData and initFresh) and "QuitGroup" are cancelled
        // here, so their listeners will not run on the destroyed activity.
        requestQueue.cancelAll("GroupDetails");
        requestQueue.cancelAll("QuitGroup");
        // The dialog is dismissed only when it is showing, which avoids leaking its window past
        // the activity.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        }
        // Unbinds the IM service bound in onCreate.
        imServiceConnector.disconnect(this);
        if (customDialog != null) {
            if (customDialog.isShowing()) {
                customDialog.dismiss();
                customDialog = null;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // 1000 comes from the invite placeholder. A 1001 result is passed on to this screen's
            // caller before finishing.
            case 1000:
                if (1001 == resultCode) {
                    setResult(1001);
                    finish();
                }
                break;
            // 2000 comes from the rename screen, and only result 2001 triggers the name refetch.
            case 2000:
                if (2001 == resultCode) {
                    initFresh();
                }
                break;
            default:
                break;
        }

    }

    /**
     * EventBus calls this on the main thread, so the toasts can be shown directly. Only the two
     * group-push results are handled, and every other SessionEvent is ignored.
     */
    public void onEventMainThread(SessionEvent event) {
        switch (event) {
            case SET_GROUP_PUSH_SUCESS:
                Toast.makeText(QunZuDetailActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
                break;
            case SET_GROUP_PUSH_FAILURE:
                Toast.makeText(QunZuDetailActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    /**
     * This is an inner class so that its click handlers can read the activity's gcid and call
     * startActivityForResult on it.
     */
    class UserAdapter extends RecyclerView.Adapter<UserAdapter.HorizontalViewHolder> {

        private Context context;
        private List<GroupUser> groupUserlist;
        /**
         * Shadows the activity's level; it only changes through setLevel.
         */
        private String level = "";

        /**
         * Refreshes every row, because the level changes both the last item's icon source and what
         * the invite tap does.
         */
        public void setLevel(String level) {
            this.level = level;
            notifyDataSetChanged();
        }

        /**
         * Keeps the caller's list reference, so later changes to that list show after a notify.
         */
        public UserAdapter(Context context, List<GroupUser> datas) {
            this.context = context;
            this.groupUserlist = datas;
        }

        /**
         * Swaps the list without notifying, so the caller must call a notify method afterwards.
         */
        public void setmDatas(ArrayList<GroupUser> datas) {
            this.groupUserlist = datas;
        }

        class HorizontalViewHolder extends RecyclerView.ViewHolder {


            private CharAvatarView simpleDraweeView;
            private TextView h_r_title;
            private LinearLayout item_h;

            private HorizontalViewHolder(View view) {
                super(view);
                simpleDraweeView = (CharAvatarView) view.findViewById(R.id.forum_h_image);
                h_r_title = (TextView) view.findViewById(R.id.h_r_title);
                item_h = (LinearLayout) view.findViewById(R.id.item_h);
            }
        }

        @Override
        public HorizontalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(context).inflate(R.layout.item_qunzu_user,
                    parent, false);
            return new HorizontalViewHolder(inflate);
        }

        @Override
        public void onBindViewHolder(HorizontalViewHolder holder, int position) {
            // Holders are kept out of the recycled pool, so a holder with a pending Glide load is
            // not reused for another position. With at most five items this costs little.
            holder.setIsRecyclable(false);
            GroupUser user = groupUserlist.get(position);
            holder.h_r_title.setText(user.getUsername());
            // An empty level means there is no placeholder, so every icon is loaded as a URL
            // string.
            if (TextUtils.isEmpty(level)) {
                Glide.with(context).load(user.getIcon()).asBitmap().centerCrop().into(new BitmapImageViewTarget(holder.simpleDraweeView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        holder.simpleDraweeView.setImageDrawable(circularBitmapDrawable);
                    }
                });
            } else {
                // When level is non-empty, initData always appends the placeholder last, so only
                // the final position holds a resource id.
                if (position != groupUserlist.size() - 1) {
                    Glide.with(context).load(user.getIcon()).asBitmap().centerCrop().into(new BitmapImageViewTarget(holder.simpleDraweeView) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            holder.simpleDraweeView.setImageDrawable(circularBitmapDrawable);
                        }
                    });
                } else {
                    // Parses the placeholder's icon string back into the drawable resource id that
                    // initData stored.
                    Glide.with(context).load(Integer.valueOf(user.getIcon())).asBitmap().centerCrop().into(new BitmapImageViewTarget(holder.simpleDraweeView) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            holder.simpleDraweeView.setImageDrawable(circularBitmapDrawable);
                        }
                    });
                }
            }
            holder.item_h.setOnClickListener(v -> {
                // The placeholder is recognised by uid "0" together with the invite label, so a
                // real user needs both to be mistaken for it.
                if (user.getUid().equals("0") && user.getUsername().equals("邀请")) {
                    // An empty level means the viewer is not a member, so the invite screen is not
                    // opened.
                    if (TextUtils.isEmpty(level)) {
                        Toast.makeText(context, "你还没有加入群聊", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent intent = new Intent(QunZuDetailActivity.this, CreateQunZuActivity.class);
                    intent.putExtra("from", "QunZuDetailActivity");
                    intent.putExtra("gcid", gcid);
                    // Opens the invite screen for request 1000, whose 1001 result closes this
                    // screen as well.
                    startActivityForResult(intent, 1000);
                } else {
                    // Passes both the viewer's level and the tapped member's level so the detail
                    // screen can compare them.
                    Intent intent = new Intent(context, MemberDescActivity.class);
                    intent.putExtra("uid", String.valueOf(user.getUid()));
                    intent.putExtra("level", level);
                    intent.putExtra("gcid", gcid);
                    intent.putExtra("userlevel", user.getLevel());
                    startActivity(intent);
                }

            });
        }

        @Override
        public int getItemCount() {
            // Equals the list built in initData: at most 5 items in either branch.
            return groupUserlist.size();
        }
    }
}
