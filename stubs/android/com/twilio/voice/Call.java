// Stand-in for Twilio Voice 2.x (not served by any registry): a call that goes through its states with no voice network and no sound: connecting, connected, disconnected on hang-up.
package com.twilio.voice;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class Call {

    public interface Listener {

        void onConnectFailure(Call call, CallException callException);

        void onConnected(Call call);

        void onDisconnected(Call call, CallException callException);
    }

    private final String mSid = "CA" + UUID.randomUUID().toString().replace("-", "");
    private final Listener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private CallState mState = CallState.CONNECTING;
    private boolean mMuted;

    Call(Listener listener) {
        mListener = listener;
        mHandler.post(() -> {
            if (mState == CallState.CONNECTING) {
                mState = CallState.CONNECTED;
                mListener.onConnected(this);
            }
        });
    }

    public String getSid() {
        return mSid;
    }

    public CallState getState() {
        return mState;
    }

    public boolean isMuted() {
        return mMuted;
    }

    public void mute(boolean mute) {
        mMuted = mute;
    }

    /** Hangs up; the listener hears onDisconnected without an error, once. */
    public void disconnect() {
        if (mState != CallState.DISCONNECTED) {
            mState = CallState.DISCONNECTED;
            mHandler.post(() -> mListener.onDisconnected(this, null));
        }
    }
}
