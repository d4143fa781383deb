package com.obtania.forummaoyt.webrtc.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bradanex.protobuf.imservice.event.MessageEvent;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.imservice.support.IMServiceConnector;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMMessage;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ui.activity.ParentActivity;

import de.greenrobot.event.EventBus;

/**
 * The one-to-one audio/video call screen: shows the peer and the state of the call, and signals
 * accept, refuse and hang-up to the peer through the IM server (IMAudioVideoCall). The media itself
 * (camera, microphone, WebRTC) is a device this app runs without: nothing is recorded or played.
 */
public class ChatSingleActivity extends ParentActivity {
    /** Request code of openForResultActivity; the chat screen reloads its messages on it. */
    public static final int REQUEST_CALL = 10000;

    private boolean videoEnable;
    private int flag;
    private int eventId;
    private int sessionType;
    private int toId;
    private boolean isCaller;
    private boolean connected;
    private TextView stateTv;
    private Button acceptBt;
    private IMService imService;

    private final IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {
            imService = getIMService();
        }

        @Override
        public void onServiceDisconnected() {
            imService = null;
        }
    };

    /** Opens the call screen; isCaller is true on the side that placed the call. */
    public static void openActivity(Activity activity, boolean videoEnable, int flag, int eventId, int roomId,
                                    int sessionType, int toId, boolean isCaller, String name) {
        activity.startActivity(intent(activity, videoEnable, flag, eventId, roomId, sessionType, toId, isCaller, name));
    }

    /** As openActivity; the caller hears back under REQUEST_CALL when the call screen closes. */
    public static void openForResultActivity(Activity activity, boolean videoEnable, int flag, int eventId, int roomId,
                                             int sessionType, int toId, boolean isCaller, String name) {
        activity.startActivityForResult(intent(activity, videoEnable, flag, eventId, roomId, sessionType, toId, isCaller, name),
                REQUEST_CALL);
    }

    private static Intent intent(Activity activity, boolean videoEnable, int flag, int eventId, int roomId,
                                 int sessionType, int toId, boolean isCaller, String name) {
        return new Intent(activity, ChatSingleActivity.class)
                .putExtra("videoEnable", videoEnable)
                .putExtra("flag", flag)
                .putExtra("eventId", eventId)
                .putExtra("roomId", roomId)
                .putExtra("sessionType", sessionType)
                .putExtra("toId", toId)
                .putExtra("isCaller", isCaller)
                .putExtra("name", name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_single);
        Intent intent = getIntent();
        videoEnable = intent.getBooleanExtra("videoEnable", false);
        flag = intent.getIntExtra("flag", 0);
        eventId = intent.getIntExtra("eventId", 0);
        sessionType = intent.getIntExtra("sessionType", 1);
        toId = intent.getIntExtra("toId", 0);
        isCaller = intent.getBooleanExtra("isCaller", false);
        String name = intent.getStringExtra("name");
        ((TextView) findViewById(R.id.chat_single_name)).setText(
                name == null || name.isEmpty() ? String.valueOf(toId) : name);
        stateTv = (TextView) findViewById(R.id.chat_single_state);
        acceptBt = (Button) findViewById(R.id.chat_single_accept);
        String kind = videoEnable ? "视频通话" : "语音通话";
        if (isCaller) {
            stateTv.setText("正在等待对方接受" + kind + "邀请…");
        } else {
            stateTv.setText("邀请你进行" + kind);
            acceptBt.setVisibility(View.VISIBLE);
        }
        acceptBt.setOnClickListener(v -> {
            if (signal(IMBaseDefine.AVCallStatus.ACCEPT)) {
                onConnected();
            }
        });
        findViewById(R.id.chat_single_hangup).setOnClickListener(v -> {
            // The callee turns down a call it has not taken; every other end is a hang-up.
            signal(isCaller || connected ? IMBaseDefine.AVCallStatus.HANGUP : IMBaseDefine.AVCallStatus.REFUSE);
            finish();
        });
        EventBus.getDefault().register(this);
        imServiceConnector.connect(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        imServiceConnector.disconnect(this);
        super.onDestroy();
    }

    /** The peer's answer to this call. */
    public void onEventMainThread(MessageEvent event) {
        if (event.getEvent() != MessageEvent.Event.VIDEO_NOTICE_SUCESS
                || !(event.object instanceof IMMessage.IMAudioVideoCall)) {
            return;
        }
        IMMessage.IMAudioVideoCall call = (IMMessage.IMAudioVideoCall) event.object;
        if (call.getFromUserId() != toId && call.getToSessionId() != toId) {
            return;
        }
        switch (call.getStatus()) {
            case ACCEPT:
                onConnected();
                break;
            case REFUSE:
                Toast.makeText(this, "对方已拒绝", Toast.LENGTH_SHORT).show();
                finish();
                break;
            case HANGUP:
                Toast.makeText(this, "通话已结束", Toast.LENGTH_SHORT).show();
                finish();
                break;
            default:
                break;
        }
    }

    private void onConnected() {
        connected = true;
        acceptBt.setVisibility(View.GONE);
        stateTv.setText("通话中");
        setResult(RESULT_OK);
    }

    /** Sends the call state to the peer; false (and a message) when the IM service is not there. */
    private boolean signal(IMBaseDefine.AVCallStatus status) {
        if (imService == null) {
            Toast.makeText(this, "Audio and video connection failed", Toast.LENGTH_SHORT).show();
            return false;
        }
        imService.getMessageManager().sendVideoCall(imService.getLoginManager().getLoginId(), eventId,
                IMBaseDefine.SessionType.valueOf(sessionType), toId, flag, status,
                videoEnable ? IMBaseDefine.StreamType.VIDEO : IMBaseDefine.StreamType.AUDIO);
        return true;
    }
}
