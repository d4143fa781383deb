/*
 * Shows the chat settings screen: the signed-in user's avatar, name and email, an auto-reply
 * switch kept in the "ECHAT-SET" preferences, and a friend-verification toggle synced with a web
 * API. onCreate wires the views, binds to IMService and fetches the verification status. Once the
 * service connects, the login id is read and the user record loaded from its database feeds
 * setUserInfo. Toggle clicks send the new status through setVerfyStatus, which restores the
 * previous state if the server refuses or the request fails. Returning from the profile screen
 * reloads the user record, and onDestroy unbinds and cancels both tagged requests.
 */
package com.obtania.forummaoyt.ecerim.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.imservice.support.IMServiceConnector;
import com.bradanex.protobuf.utils.Logger;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.activity.ParentActivity;
import com.obtania.forummaoyt.util.MyStringObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatSetActivity extends ParentActivity {
    private LinearLayout leftTitleLayout;
    private TextView titleTv;
    private ImageView backIv;
    private RelativeLayout messageToneLayout;   //消息和提示音布局
    private RelativeLayout terminologyLayout;//常用语布局
    private RelativeLayout autoReplyLayout;//自动回复布局
    private RelativeLayout personLayout;//个人信息布局
    private RelativeLayout logoutLayout;//退出当前账号布局
    private RelativeLayout profileLayout;//信息头像布局
    private Switch autoreplySwitch;//自动回复开关
    private ToggleButton toggleButton;//允许陌生人消息
    /**
     * Opened in initViews on the "ECHAT-SET" file, the same preferences file
     * CommonTerminologyActivity uses for its phrase list. Here only the "AutoReply" key is read
     * and written.
     */
    private SharedPreferences sp;
    /**
     * Shown instead of header2 when the user has no avatar URL. setUserInfo gives it the displayed
     * name as its text.
     */
    private CharAvatarView header1;//头像

    private ImageView header2;

    private TextView nameTv;//名字textview
    private TextView emailTv;
    /**
     * Stays 0 until the IM service connects, so a profile click before then passes uid 0 to
     * PersonInfoActivity.
     */
    private int loginId;

    private RequestQueue requestQueue;
    private UserEntity userEntity;
    private IMService imService;
    private Logger logger = Logger.getLogger(ChatSetActivity.class);

    /**
     * Connected in onCreate and disconnected in onDestroy. imService stays null until
     * onIMServiceConnected runs, and onActivityResult checks for that before using it.
     */
    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {
            logger.e("ChatSetActivity#recent#onIMServiceConnected");
            imService = imServiceConnector.getIMService();
            if (imService != null) {
                loginId = imService.getLoginManager().getLoginId();
                //通过sqlite数据库获取用户信息
                if (imService.getDbInterface().openHelper != null) {
                    userEntity = imService.getDbInterface().getByLoginId(loginId);
                    setUserInfo(userEntity);

                }

            }
        }

        @Override
        public void onServiceDisconnected() {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_set);
        // findViews must run first because initViews attaches listeners to the views it looks up.
        // getVerfyStatus comes after initViews because it needs the request queue created there.
        findViews();
        initViews();
        imServiceConnector.connect(this);
        // The reply can arrive after the user has already tapped the toggle. In that case it
        // overwrites the toggle with the value the server holds.
        getVerfyStatus();
    }

    /**
     * 初始化控件
     */
    private void findViews() {
        leftTitleLayout = (LinearLayout) findViewById(R.id.title_left_layout);
        titleTv = (TextView) findViewById(R.id.title_center_tv);
        backIv = (ImageView) findViewById(R.id.back_iv);
        messageToneLayout = (RelativeLayout) findViewById(R.id.message_tone_layout);
        terminologyLayout = (RelativeLayout) findViewById(R.id.terminology_layout);
        autoReplyLayout = (RelativeLayout) findViewById(R.id.auto_reply_layout);
        personLayout = (RelativeLayout) findViewById(R.id.person_layout);
        logoutLayout = (RelativeLayout) findViewById(R.id.logout_layout);
        profileLayout = (RelativeLayout) findViewById(R.id.profile_layout);
        header1 = (CharAvatarView) findViewById(R.id.header_pic);
        header2 = (ImageView) findViewById(R.id.header_pic2);
        nameTv = (TextView) findViewById(R.id.name_tv);
        emailTv = (TextView) findViewById(R.id.email_tv);
        autoreplySwitch = findViewById(R.id.autoreply_switch);
        toggleButton = (ToggleButton) findViewById(R.id.haoyou_verfy_toggle);
    }

    private void initViews() {
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        leftTitleLayout.setOnClickListener(view -> finish());
        titleTv.setText("设置");
        backIv.setBackgroundResource(R.mipmap.icon_back);
        terminologyLayout.setOnClickListener(view -> startActivity(new Intent(ChatSetActivity.this, CommonTerminologyActivity.class)));
        profileLayout.setOnClickListener(view -> {
            Intent intent =new Intent( ChatSetActivity.this,PersonInfoActivity.class);
            intent.putExtra("uid",loginId);
            startActivityForResult(intent,2000);
        });
        sp = getSharedPreferences("ECHAT-SET", MODE_PRIVATE);
        //默认false
        boolean autoReply = sp.getBoolean("AutoReply", false);
        // The saved value is applied before the listener is attached, so restoring it does not
        // write it back.
        autoreplySwitch.setChecked(autoReply);
        autoreplySwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("AutoReply", b);
            editor.apply();
        });
        // A click listener is used rather than a checked-change listener, so the setChecked calls
        // made from server responses never send another request. By the time it runs, the click
        // has already flipped the toggle: checked sends "1" and unchecked sends "0".
        toggleButton.setOnClickListener(v -> {
            if (toggleButton.isChecked()) {
                setVerfyStatus("1");
            } else {
                setVerfyStatus("0");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for any result code from the profile screen, because the record is re-read from the
        // local database rather than taken from the returned intent. Nothing happens if the
        // service has not connected yet.
        if (requestCode == 2000) {
            if (imService != null) {
                loginId = imService.getLoginManager().getLoginId();
                //通过sqlite数据库获取用户信息
                if (imService.getDbInterface().openHelper != null) {
                    userEntity = imService.getDbInterface().getByLoginId(loginId);
                    setUserInfo(userEntity);

                }
            }
        }
    }

    //获取验证状态
    private void getVerfyStatus() {
        String authStr = LocalApplication.cache.getAsString("EC_AUTH3");
        // The token and ec_uid are taken from the application cache, the uid from the cached User
        // object, and appended as query parameters.
        String url = "https://api.bbs.example/index.php?r=userProfile/GetFriendVerify&ec_auth3=" + authStr
                + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        StringRequest stringRequest = new MyStringObjectRequest(
                url,
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Only a reply with result 1 updates the toggle, and only when verify is
                        // "0" or "1". Reading it with get().toString() matches both the number 1
                        // and the string "1". Any other reply, or one that fails to parse, leaves
                        // the toggle as it was.
                        if (jsonObject.has("result") && 1 == jsonObject.getInt("result")) {
                            if (jsonObject.has("verify")) {
                                String verfy = jsonObject.get("verify").toString();
                                if (verfy.equals("0")) {
                                    toggleButton.setChecked(false);
                                } else if (verfy.equals("1")) {
                                    toggleButton.setChecked(true);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.getMessage();
                    }

                },
                error -> {
                    // A failed fetch only shows a notice; the toggle keeps whatever state it had.
                    Toast.makeText(ChatSetActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                }
        );
        // The tag lets onDestroy cancel this request so its listener does not run after the screen
        // is gone.
        stringRequest.setTag("GET_VERFY_STATUS");
        requestQueue.add(stringRequest);
    }

    //请求设置好友验证
    private void setVerfyStatus(String atatus) {
        // atatus is the state the user has just switched to. Each failure path below resets the
        // toggle to the other state; for example, an error after checking ("1") unchecks it again.
        String authStr = LocalApplication.cache.getAsString("EC_AUTH3");
        String url = "https://api.bbs.example/index.php?r=userProfile/SetFriendVerify&ec_auth3=" + authStr
                + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid()
                + "&verify=" + atatus;
        StringRequest stringRequest = new MyStringObjectRequest(
                url,
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Only an explicit result other than 1 counts as a refusal. A reply
                        // without "result" is taken as success. The click already flipped the
                        // toggle, so a refusal flips it back to the opposite of the requested
                        // status. If "msg" is missing, get() throws after the rollback and the
                        // catch shows the generic notice.
                        if (jsonObject.has("result") && 1 != jsonObject.getInt("result")) {
                            if (atatus.equals("1")) {
                                toggleButton.setChecked(false);
                            } else if (atatus.equals("0")) {
                                toggleButton.setChecked(true);
                            }
                            Toast.makeText(ChatSetActivity.this, jsonObject.get("msg").toString(), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.getMessage();
                        // A reply that is not valid JSON counts as a failure and is rolled back
                        // like a network error.
                        if (atatus.equals("1")) {
                            toggleButton.setChecked(false);
                        } else if (atatus.equals("0")) {
                            toggleButton.setChecked(true);
                        }
                        Toast.makeText(ChatSetActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // A Volley error undoes the toggle change in the same way.
                    if (atatus.equals("1")) {
                        toggleButton.setChecked(false);
                    } else if (atatus.equals("0")) {
                        toggleButton.setChecked(true);
                    }
                    Toast.makeText(ChatSetActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                }
        );
        stringRequest.setTag("SET_VERFY_STATUS");
        requestQueue.add(stringRequest);
    }

    //设置用户信息
    private void setUserInfo(UserEntity userEntity) {
        //设置头像
        if (!TextUtils.isEmpty(userEntity.getAvatar())) {
            // With an avatar URL the image view is shown and the letter avatar hidden. Both
            // branches set both views, so exactly one of them is visible.
            header2.setVisibility(View.VISIBLE);
            header1.setVisibility(View.GONE);
            // Memory and disk caching are both turned off, so each call downloads the image again
            // rather than reusing a cached copy.
            Glide.with(this)
                    .load(userEntity.getAvatar())
                    .asBitmap()
                    .centerCrop()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(new BitmapImageViewTarget(header2) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            // The decoded bitmap is wrapped in a circular drawable instead of
                            // being set directly, which gives a round avatar.
                            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                            roundedBitmapDrawable.setCircular(true);
                            header2.setImageDrawable(roundedBitmapDrawable);
                        }
                    });
            // Name priority is the main name, then the real name with every "#buyer" removed (for
            // example "abc#buyer" shows "abc"), then the literal "unknown". The no-avatar branch
            // repeats the same chain.
            if (!TextUtils.isEmpty(userEntity.getMainName())) {
                nameTv.setText(userEntity.getMainName());
            } else if (!TextUtils.isEmpty(userEntity.getRealName())) {
                if (userEntity.getRealName().contains("#buyer")) {
                    String realName = userEntity.getRealName().replace("#buyer", "");
                    nameTv.setText(realName);
                } else {
                    nameTv.setText(userEntity.getRealName());
                }
            } else {
                nameTv.setText("unknown");
            }
        } else {
            header1.setVisibility(View.VISIBLE);
            header2.setVisibility(View.GONE);
            //没有头像url
            if (!TextUtils.isEmpty(userEntity.getMainName())) {
                nameTv.setText(userEntity.getMainName());
            } else if (!TextUtils.isEmpty(userEntity.getRealName())) {
                if (userEntity.getRealName().contains("#buyer")) {
                    String realName = userEntity.getRealName().replace("#buyer", "");
                    nameTv.setText(realName);
                } else {
                    nameTv.setText(userEntity.getRealName());
                }
            } else {
                nameTv.setText("unknown");
            }
            // Set after the name is chosen, so the letter avatar follows the displayed text,
            // including the "unknown" fallback.
            header1.setText(nameTv.getText().toString());
        }
        // Email falls back to the real name up to its first '#'. For example, "abc#buyer" splits
        // into ["abc", "buyer"] and shows "abc". A real name that starts with '#' gives an empty
        // first part, so the field shows nothing.
        if (!TextUtils.isEmpty(userEntity.getEmail())) {
            emailTv.setText(userEntity.getEmail());
        } else if (!TextUtils.isEmpty(userEntity.getRealName()) && userEntity.getRealName().contains("#")) {
            String[] split = userEntity.getRealName().split("#");
            emailTv.setText(split[0]);
        } else if (!TextUtils.isEmpty(userEntity.getRealName())) {
            emailTv.setText(userEntity.getRealName());
        } else {
            emailTv.setText("unknown");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding here pairs with connect in onCreate. Cancelling both tags stops pending
        // verification replies from updating the views of a destroyed activity.
        imServiceConnector.disconnect(this);
        requestQueue.cancelAll("GET_VERFY_STATUS");
        requestQueue.cancelAll("SET_VERFY_STATUS");
    }


}
