// Stand-in for Twilio Voice 2.x (not served by any registry): a call that never connects; it reports a connect failure, or a disconnect if hung up first.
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

    /** Twilio's code for a call that could not reach its service. */
    static final int CONNECTION_ERROR = 31005;

    private final String mSid = "CA" + UUID.randomUUID().toString().replace("-", "");
    private final Listener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private CallState mState = CallState.CONNECTING;
    private boolean mMuted;

    Call(Listener listener) {
        mListener = listener;
        mHandler.post(() -> {
            if (mState == CallState.CONNECTING) {
                mState = CallState.DISCONNECTED;
                mListener.onConnectFailure(this, new CallException(CONNECTION_ERROR, "Connection error: no voice service available"));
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
