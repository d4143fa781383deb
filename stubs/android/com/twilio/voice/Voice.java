// Stand-in for Twilio Voice 2.x (not served by any registry): places calls that reach no voice network.
package com.twilio.voice;

import android.content.Context;

import java.util.Map;

public class Voice {

    private static LogLevel sLogLevel = LogLevel.ERROR;

    public static void setLogLevel(LogLevel level) {
        sLogLevel = level;
    }

    /** Starts an outgoing call; the listener hears on the main thread that it connected. */
    public static Call call(Context context, String accessToken, Map<String, String> params, Call.Listener listener) {
        return new Call(listener);
    }
}
