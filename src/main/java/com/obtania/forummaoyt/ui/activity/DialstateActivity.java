/*
 * Runs the screen for an outgoing voice call. On creation it reads the dialled number, an optional
 * code and a name from the launching intent, then fetches a call token from the server. Once the
 * token arrives and a saved user profile exists, it places the call with the Voice SDK. The call
 * listener then drives the screen: on connect it uploads a history record, takes audio focus,
 * shows the mute and speaker controls and starts a one-second timer thread that posts ticks to the
 * handler; on failure or disconnect it restores the audio mode and closes. Closing stops the timer
 * loop, hangs up any active call and unregisters the headset receiver.
 */
package com.obtania.forummaoyt.ui.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.LogUtil;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.SoundPoolManager;
import com.obtania.forummaoyt.util.StringUtil;
import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.twilio.voice.CallState;
import com.twilio.voice.LogLevel;
import com.twilio.voice.Voice;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DialstateActivity extends ParentActivity {
    private static final String TWILIO_ACCESS_TOKEN_SERVER_URL = "TWILIO_ACCESS_TOKEN_SERVER_URL";
    private static String identity = "alice";
    AudioManager audioManager;
    TextView number;
    ImageView jingyin;
    LinearLayout jingyinlin;
    ImageView guaduan;
    LinearLayout guaduanlin;
    TextView guaduantext;
    ImageView speakeehight;
    LinearLayout speakeehightlin;
    LinearLayout state;
    TextView time;
    RelativeLayout activitydialstate;
    TextView Tips;
    Thread timer;
    TextView name;
    private String phoneNumber;
    private String code;
    private String accessToken;
    private Call activeCall;
    /**
     * Audio mode in effect before the call took focus, restored on failure or disconnect; it stays
     * MODE_INVALID until setAudioFocus(true) runs.
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;
    HashMap<String, String> twiMLParams = new HashMap<>();
    SoundPoolManager soundpoolmanager;
    /**
     * Built once when the activity instance is constructed, so every call placed from this screen
     * reports to the same listener.
     */
    Call.Listener callListener = callListener();
    /**
     * Loop flag for the timer thread, cleared in onDestroy so the loop ends after its current
     * sleep.
     */
    Boolean tagthred = true;
    /**
     * Elapsed call seconds, changed only by the handler on the main thread.
     */
    int m = 0;
    // what 0: advance the call timer by one second; what 2: hide the tips text
    Handler handle = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                m++;
                int min = m / 60;
                int second = m % 60;
                // Pads single-digit seconds: m = 65 gives min 1 and second 5, shown as 1:05, while
                // m = 75 shows 1:15. Minutes are neither padded nor wrapped, so one hour reads
                // 60:00.
                if (second < 10) {
                    time.setText(min + ":0" + second);
                } else {
                    time.setText(min + ":" + second);
                }
            } else if (msg.what == 2) {
                Tips.setVisibility(View.GONE);
            }
            super.handleMessage(msg);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialstate);
        Voice.setLogLevel(LogLevel.ALL);
        // Views must be bound before initdata, which writes the number and name into them.
        initView();
        initdata();
        initListener();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        // Registered here and unregistered in onDestroy; the filter lists only the wired headset
        // action.
        registerReceiver(headsetPlugReceiver, intentFilter);
        MobclickAgent.onEvent(this, "conversation_start", LocalApplication.cache.getAsString(StringUtil.CACHEINPUTUSERNAME));
    }

    private void initListener() {
        // Hang-up only closes the screen; onDestroy then disconnects the call.
        guaduan.setOnClickListener(v -> finish());
        jingyin.setOnClickListener(v -> {
            if (activeCall != null) {
                // The icon follows the new state: a call that was not muted becomes muted and gets
                // jingyin_on. Before a call exists the tap does nothing.
                boolean mute = activeCall.isMuted();
                activeCall.mute(!mute);
                if (!mute) {
                    jingyin.setImageResource(R.drawable.jingyin_on);
                } else {
                    jingyin.setImageResource(R.drawable.jingyin);
                }
            }
        });
        speakeehight.setOnClickListener(v -> {
            // Reads the system speakerphone state instead of tracking its own flag, so it stays in
            // step with initdata and the headset receiver, which also change it.
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(false);
                speakeehight.setImageResource(R.drawable.speaker_high);
            } else {
                audioManager.setSpeakerphoneOn(true);
                speakeehight.setImageResource(R.drawable.speaker_high_on);
            }
        });
    }

    private void initdata() {
        phoneNumber = getIntent().getStringExtra("num");
        // Without a number the screen stays open, but no token is fetched and no call is placed.
        // The audio setup below is skipped too, so audioManager stays null and setAudioFocus does
        // nothing.
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        code = getIntent().getStringExtra("code");
        if (!TextUtils.isEmpty(code)) {
            // With code "86" and number "123", the label reads （86）123, using full-width
            // parentheses.
            number.setText("（" + code + "）" + phoneNumber);
        } else {
            number.setText(phoneNumber);
        }
        if (getIntent().getStringExtra("name") != null) {
            name.setText(getIntent().getStringExtra("name"));
        } else {
            name.setText("");
        }
        // Lets the call screen appear over the lock screen, turn the display on and keep it on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The speakerphone starts on; the speaker button or a plugged headset can turn it off.
        audioManager.setSpeakerphoneOn(true);
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        // Kept so onDestroy can play the disconnect sound.
        soundpoolmanager = SoundPoolManager.getInstance(this);
        // Runs last because the response handler reads phoneNumber and code, which are set above.
        retrieveAccessToken();
    }

    private void initView() {
        name = findViewById(R.id.name);
        number = findViewById(R.id.number);
        jingyin = findViewById(R.id.jingyin);
        jingyinlin = findViewById(R.id.jingyin_lin);
        guaduan = findViewById(R.id.guaduan);
        guaduanlin = findViewById(R.id.guaduan_lin);
        speakeehight = findViewById(R.id.speakeehight);
        speakeehightlin = findViewById(R.id.speakeehight_lin);
        state = findViewById(R.id.state);
        time = findViewById(R.id.time);
        activitydialstate = findViewById(R.id.activity_dialstate);
        guaduantext = findViewById(R.id.guaduantext);
        Tips = findViewById(R.id.tipsText);
        Animation loadAnimation = AnimationUtils.loadAnimation(this, R.anim.textloop);
        loadAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Once the tips animation ends, message 2 hides the tips one second later.
                handle.sendEmptyMessageDelayed(2, 1000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        Tips.setAnimation(loadAnimation);

    }

    /**
     * Result 0 means success. Any other result shows the server message, and a JSON parse failure
     * is only printed. In both cases no call is placed. Network errors are only logged. A reply
     * that comes after the screen was closed or rebuilt places no call.
     */
    private void retrieveAccessToken() {
        MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest(StringUtil.capabilityToken
                + "&token=" + LocalApplication.cache.getAsString(USERTOKEN), response -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            try {
                if (response.getInt("result") == 0) {
                    accessToken = response.getJSONObject("data").getString("capabilitytoken");
                    // Strips '-', '+' and '*': "138-0000" becomes "1380000", and with code "+86"
                    // the prefix "86" is added, giving "861380000".
                    String Num = phoneNumber.replaceAll("-", "").replace("+", "").replace("*", "").replace("*", "");
                    if (!TextUtils.isEmpty(code)) {
                        Num = code.replace("+", "") + Num;
                    }
                    LogUtil.d("abc",Num);
                    // "to" and "from" are the parameters handed to Voice.call.
                    twiMLParams.put("to", Num);
                    // Without cached user info the token is stored but no call is placed and no
                    // message is shown.
                    if (LocalApplication.cache.getAsString("USERINFO") != null) {
                        JSONObject jsonObject = new JSONObject(LocalApplication.cache.getAsString("USERINFO"));
                        Log.e("wwwwwwww", jsonObject.toString());
                        // A profile without "tel" throws JSONException, which is caught below, so
                        // no call is placed.
                        String from = jsonObject.getString("tel");
                        twiMLParams.put("from", from);
                        // The call object is available at once; onConnected later replaces it with
                        // the call the listener receives.
                        activeCall = Voice.call(DialstateActivity.this, accessToken, twiMLParams, callListener);
                        activeCall.mute(false);
                        // Only the waiting text is set here; the timer starts in onConnected.
                        setCallUI();
                    }
                } else {
                    Toast.makeText(DialstateActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> Log.e("DialstateActivity", String.valueOf(error.getMessage())));
        HelperVolley.getInstance().getRequestQueue().add(myJsonObjectRequest);
    }

    private void setCallUI() {
        // The waiting text sits in the time view, which timer ticks overwrite once the call
        // connects.
        time.setText("正在等待对方接听电话...");
        guaduantext.setText("挂断");
    }

    private Call.Listener callListener() {
        return new Call.Listener() {
            @Override
            public void onConnectFailure(Call call, CallException error) {
                LogUtil.d("callonConnectFailure",call.getSid());
                // Restores the saved audio mode and releases focus before the screen closes.
                setAudioFocus(false);
                if (error != null) {
                    String message = String.format("Call Error: %d, %s", error.getErrorCode(), error.getMessage());
                    Toast.makeText(DialstateActivity.this, message, Toast.LENGTH_SHORT).show();
                }
                // Every failure closes the screen, and onDestroy then runs its hang-up and
                // cleanup.
                finish();
            }

            @Override
            public void onConnected(Call call) {
                LogUtil.d("callonConnected",call.getSid());
                try {
                    // Logs the number as the user saw it, with code and number joined by a space,
                    // e.g. "86 138-0000". Any exception is only printed, so the call still
                    // proceeds.
                    uploadHistory(twiMLParams.get("from"), TextUtils.isEmpty(code) ? phoneNumber : code+" "+phoneNumber,call.getSid());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Audio focus and communication mode are taken only once the call connects.
                setAudioFocus(true);
                setOncallingui();
                activeCall = call;
                activeCall.mute(false);
            }

            @Override
            public void onDisconnected(Call call, CallException error) {
                LogUtil.d("callonDisconnected",call.getSid());
                setAudioFocus(false);
                if (error != null) {
                    // The toast appears only when the disconnect carries an error; a normal
                    // hang-up closes silently.
                    Toast.makeText(DialstateActivity.this, "通话中断", Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        };
    }

    private void setOncallingui() {
        jingyinlin.setVisibility(View.VISIBLE);
        speakeehightlin.setVisibility(View.VISIBLE);
        guaduantext.setText("挂断");
        // Each pass posts message 0 and then sleeps, so the first tick lands at once and the
        // display shows 0:01 on connect. Each onConnected starts another thread.
        timer = new Thread(new Runnable() {
            @Override
            public void run() {
                while (tagthred) {
                    handle.sendEmptyMessage(0);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        timer.start();
    }

    private void uploadHistory(String from, String number,String callSid) throws Exception {
        // Only the number is URL-encoded, since it may contain a space; from and callSid are
        // appended as they are. Replies and errors are ignored.
        MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(StringUtil.VOIP_UPLOAD
                + "&callsid=" + callSid + "&from=" + from + "&to=" + URLEncoder.encode(number, "utf-8")
                + "&token=" + LocalApplication.cache.getAsString(USERTOKEN), response -> {
        }, error -> {
        });
        HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the timer thread leave its loop.
        tagthred = false;
        if (soundpoolmanager != null) {
            // The disconnect sound plays whenever initdata got as far as the sound pool, even if
            // no call was placed.
            soundpoolmanager.playDisconnect();
        }
        if (activeCall != null) {
            // Nulling the field keeps the receiver and back handling from acting on a finished
            // call.
            activeCall.disconnect();
            activeCall = null;
        }
        // Matches the registration in onCreate.
        unregisterReceiver(headsetPlugReceiver);
        MobclickAgent.onEvent(this, "conversation_end", LocalApplication.cache.getAsString(StringUtil.CACHEINPUTUSERNAME));
    }

    private void setAudioFocus(boolean setFocus) {
        if (audioManager != null) {
            if (setFocus) {
                // The mode is saved right before switching, so the disconnect path can put it
                // back.
                savedAudioMode = audioManager.getMode();
                // Requested with a null listener, so no focus-change callbacks arrive; the gain is
                // transient.
                audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                audioManager.setMode(savedAudioMode);
                audioManager.abandonAudioFocus(null);
            }
        }
    }

    // Turns the speakerphone off when a headset gets connected during a call
    private BroadcastReceiver headsetPlugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // Without the Bluetooth connect permission the event is ignored and the speaker
                // stays as it is.
                if (ActivityCompat.checkSelfPermission(DialstateActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                int profileConnectionState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
                if (profileConnectionState != BluetoothProfile.STATE_DISCONNECTED && BluetoothProfile.STATE_CONNECTED == profileConnectionState) {
                    if (activeCall != null) {
                        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        if (audioManager.isSpeakerphoneOn()) {
                            audioManager.setSpeakerphoneOn(false);
                            speakeehight.setImageResource(R.drawable.speaker_high);
                        }
                    }
                }
            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                if (intent.hasExtra("state")) {
                    // State 1 means a wired headset was plugged in; unplugging leaves the
                    // speakerphone unchanged.
                    if (intent.getIntExtra("state", 0) == 1) {
                        if (activeCall != null) {
                            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            if (audioManager.isSpeakerphoneOn()) {
                                audioManager.setSpeakerphoneOn(false);
                                speakeehight.setImageResource(R.drawable.speaker_high);
                            }
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Asks for confirmation only while the call is connecting or connected; otherwise back
        // closes the screen normally.
        if (activeCall != null && (activeCall.getState() == CallState.CONNECTED || activeCall.getState() == CallState.CONNECTING)) {
            startActivityForResult(new Intent(DialstateActivity.this, CallingExitDialogActivity.class), 100);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 matches the one from onBackPressed. RESULT_OK closes the screen, and
        // onDestroy then hangs up; any other result keeps the call going.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            finish();
        }
    }
}
