/*
 * Shows a contact's profile (avatar, name, email, phone, country), read from the IM service's
 * local database, and offers to open a chat or to start a video or voice call. onCreate connects
 * the IMServiceConnector; once it connects, the user row for uid is looked up and setUserInfo
 * fills the views, and onDestroy disconnects. Intent extras decide whether the chat and call rows
 * are hidden (lable 1) and what the chat row does (from), and they supply values forwarded to
 * EChatActivity. Calls go through a bottom dialog to callSingle, which sends a call request
 * through the message manager and opens ChatSingleActivity.
 */
package com.obtania.forummaoyt.ecerim.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.android.volley.RequestQueue;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.imservice.support.IMServiceConnector;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.utils.Logger;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ui.activity.ParentActivity;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.webrtc.ui.ChatSingleActivity;
import com.obtania.forummaoyt.webrtc.utils.Utils;

public class ChatPersonActivity extends ParentActivity {
    /**
     * Login id of the profile shown; it is used for the database lookup, the chat extras and the
     * call target. Defaults to 0.
     */
    private int uid;
    private LinearLayout backLayout;
    private TextView title;
    private TextView nameTv;
    private TextView emailTv;
    private TextView phoneTv;
    private TextView countryTv;
    private TextView ipTv;
    private CharAvatarView charAvatarView;
    private RelativeLayout chatLayout;
    private RelativeLayout videoLayout;
    private UserEntity userEntity;
    private RequestQueue requestQueue;
    private MyJsonObjectRequest myJsonObjectRequest;
    private ImageView backIv;
    private IMService imService;
    private Logger logger = Logger.getLogger(ChatPersonActivity.class);
    /**
     * The value 1 hides the chat row, the call row and their divider lines.
     */
    private int lable = 0;
    /**
     * Forwarded to EChatActivity as the "flag" extra; it stays 10004 unless the intent supplies
     * one.
     */
    private int flag = 10004;
    /**
     * The chat row opens EChatActivity only when this is "tongxunlu"; when it is empty the row
     * just finishes the screen.
     */
    private String from = "";
    /**
     * Forwarded to EChatActivity; defaults to "0".
     */
    private String Eventid = "0";
    private String sessionKey;
    /**
     * Runs once the IM service is bound. It returns without filling the views if the service or
     * its database helper is missing.
     */
    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {
            logger.e("ChatPersonActivity#recent#onIMServiceConnected");
            imService = imServiceConnector.getIMService();
            if (imService == null) {
                return;
            }
            if (imService.getDbInterface().openHelper == null) {
                return;
            }
            // setUserInfo returns early when no user row matches uid.
            userEntity = imService.getDbInterface().getByLoginId(uid);
            setUserInfo(userEntity);

        }

        @Override
        public void onServiceDisconnected() {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_persion);
        imServiceConnector.connect(ChatPersonActivity.this);
        getIntents();
        findViews();
        initViews();
    }

    private void getIntents() {
        Intent intent = getIntent();
        uid = intent.getIntExtra("uid", 0);
        if (intent.hasExtra("lable"))
            lable = intent.getIntExtra("lable", 0);

        if (intent.hasExtra("flag"))
            flag = intent.getIntExtra("flag", 10004);

        if (intent.hasExtra("from"))
            from = intent.getStringExtra("from");

        if (intent.hasExtra("Eventid"))
            Eventid = intent.getStringExtra("Eventid");

        if (intent.hasExtra("chat_session_key"))
            sessionKey = intent.getStringExtra("chat_session_key");
    }

    private void findViews() {
        charAvatarView = findViewById(R.id.header_pic);
        nameTv = findViewById(R.id.name_tv);
        emailTv = findViewById(R.id.email_tv);
        phoneTv = findViewById(R.id.phone_tv);
        countryTv = findViewById(R.id.country_tv);
        ipTv = findViewById(R.id.ip_tv);
        backLayout = findViewById(R.id.title_left_layout);
        title = findViewById(R.id.title_center_tv);
        chatLayout = findViewById(R.id.layout_chat);
        videoLayout = findViewById(R.id.voice_call_layout);
        backIv = findViewById(R.id.back_iv);
        // lable must already be read here, which is why getIntents runs before findViews in
        // onCreate.
        if (1 == lable) {
            chatLayout.setVisibility(View.INVISIBLE);
            videoLayout.setVisibility(View.INVISIBLE);
            findViewById(R.id.line).setVisibility(View.INVISIBLE);
            findViewById(R.id.line1).setVisibility(View.INVISIBLE);
            findViewById(R.id.line2).setVisibility(View.INVISIBLE);
        }
    }

    private void initViews() {
        backLayout.setOnClickListener(view -> finish());
        // Any non-empty from other than "tongxunlu" leaves the click with no effect.
        chatLayout.setOnClickListener(view -> {
            if (TextUtils.isEmpty(from)) {
                finish();
            } else if (from.equals("tongxunlu")) {
                Intent intent = new Intent(this, EChatActivity.class);
                intent.putExtra("chat_session_key", sessionKey);//联系人标记
                intent.putExtra("PeerId", String.valueOf(uid));
                intent.putExtra("flag", flag);
                intent.putExtra("Eventid", Eventid);
                startActivity(intent);
                finish();
            }
        });
        backIv.setBackgroundResource(R.mipmap.icon_back);
        // The call row opens the bottom dialog, where the user picks video or voice.
        videoLayout.setOnClickListener(view -> {
            showBottomDialog(ChatPersonActivity.this);
        });
    }

    /**
     * 用户信息初始化
     */
    private void setUserInfo(UserEntity user) {
        // The name shown is MainName if present, otherwise RealName with "#buyer" removed; e.g. an
        // empty MainName and RealName "Lee#buyer" give "Lee". With an avatar URL, Glide loads a
        // centre-cropped image drawn as a circle. Without one, the name is passed to
        // charAvatarView.setText instead.
        if (user == null)
            return;
        if (!TextUtils.isEmpty(user.getAvatar())) {
            logger.e(user.getAvatar());
            Glide.with(this)
                    .load(user.getAvatar())
                    .asBitmap()
                    .centerCrop()
                    .into(new BitmapImageViewTarget(charAvatarView) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            // The loaded bitmap is wrapped in a circular drawable before it is set
                            // on the view.
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(ChatPersonActivity.this.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            charAvatarView.setImageDrawable(circularBitmapDrawable);
                        }
                    });
            if (!TextUtils.isEmpty(user.getMainName())) {
                nameTv.setText(user.getMainName());
                title.setText(user.getMainName());
            } else if (!TextUtils.isEmpty(user.getRealName())) {
                if (user.getRealName().contains("#buyer")) {
                    String userName = user.getRealName().replace("#buyer", "");
                    nameTv.setText(userName);
                    title.setText(userName);
                } else {
                    nameTv.setText(user.getRealName());
                    title.setText(user.getRealName());
                }
            }
        } else {
            if (!TextUtils.isEmpty(user.getMainName())) {
                charAvatarView.setText(user.getMainName());
                nameTv.setText(user.getMainName());
                title.setText(user.getMainName());
            } else if (!TextUtils.isEmpty(user.getRealName())) {
                if (user.getRealName().contains("#buyer")) {
                    String userName = user.getRealName().replace("#buyer", "");
                    charAvatarView.setText(userName);
                    nameTv.setText(userName);
                    title.setText(userName);
                } else {
                    charAvatarView.setText(user.getRealName());
                    nameTv.setText(user.getRealName());
                    title.setText(user.getRealName());
                }
            }
        }
        // A final pass strips "#buyer" from nameTv only; the title keeps whatever was set above.
        if (nameTv.getText().toString().contains("#buyer")) {
            String userName = nameTv.getText().toString().replace("#buyer", "");
            nameTv.setText(userName);
        }
        // The literal string "NULL" is treated like an empty value, and the label is still shown
        // with nothing after it.
        if (!TextUtils.isEmpty(user.getEmail()) && !user.getEmail().equals("NULL")) {
            emailTv.setText("邮箱: " + user.getEmail());
        } else {
            emailTv.setText("邮箱: ");
        }
        if (!TextUtils.isEmpty(user.getPhone()) && !user.getPhone().equals("NULL")) {
            phoneTv.setText("手机: " + user.getPhone().toString());
        } else {
            phoneTv.setText("手机: ");
        }
        if (!TextUtils.isEmpty(user.getUserAddress()) && !user.getUserAddress().equals("NULL")) {
            countryTv.setText("国家: " + user.getUserAddress());
        } else {
            countryTv.setText("国家: ");
        }
    }

    /**
     * 展示底部弹窗
     */
    private void showBottomDialog(Context context) {
        // The dialog is pinned to the bottom at full width. Its video and voice rows differ only
        // in the video flag passed to callSingle. When the service is not bound, the login id is
        // passed as an empty string.
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        //填充对话框的布局
        View inflate = View.inflate(this, R.layout.dialog_bottom_layout, null);
        dialog.setContentView(inflate);//将布局设置给Dialog
        Window dialogWindow = dialog.getWindow();//获取当前Activity所在的窗体
        dialogWindow.setGravity(Gravity.BOTTOM);//设置Dialog从窗体底部弹出
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();//显示对话框
        dialog.findViewById(R.id.video_call_layout).setOnClickListener(view -> {
            dialog.dismiss();
            callSingle(ChatPersonActivity.this,
                    Utils.wssUrl, imService == null ? "" : String.valueOf(imService.getLoginManager().getLoginId()),true,nameTv.getText().toString());
        });
        dialog.findViewById(R.id.voice_call_layout).setOnClickListener(view -> {
            dialog.dismiss();
            callSingle(ChatPersonActivity.this,
                    Utils.wssUrl, imService == null ? "" : String.valueOf(imService.getLoginManager().getLoginId()),false,nameTv.getText().toString());
        });
        dialog.findViewById(R.id.cancle_layout).setOnClickListener(view -> {
            dialog.dismiss();
        });
    }

    /**
     * The empty login id comes only from an unbound service, and that case goes to the toast
     * branch, so the parsing calls receive the service's login id. On the call path it sends a
     * REQUEST call through the message manager, with session type 1, peer uid and app id 10004,
     * and then opens ChatSingleActivity with the same peer and stream choice.
     */
    private void callSingle(Activity activity, String url, final String loginId,final boolean video,String mainName) {
        url = TextUtils.isEmpty(url) ? Utils.wssUrl : url;
        if (imService != null) {
            // Starts as VIDEO and switches to AUDIO for a voice call.
            IMBaseDefine.StreamType streamType = IMBaseDefine.StreamType.VIDEO;
            if (!video) {
                streamType = IMBaseDefine.StreamType.AUDIO;
            }
            imService.getMessageManager().sendVideoCall(Integer.valueOf(loginId), 0, IMBaseDefine.SessionType.valueOf(1), uid, 10004, IMBaseDefine.AVCallStatus.REQUEST, streamType);
                    ChatSingleActivity.openActivity(activity, video,10004,0,Integer.parseInt(loginId) ,1,uid, true, mainName);
        } else {
            Toast toast = Toast.makeText(activity, "Audio and video connection failed", Toast.LENGTH_SHORT);
            toast.setText("Audio and video connection failed");
            toast.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        imServiceConnector.disconnect(ChatPersonActivity.this);
    }
}
