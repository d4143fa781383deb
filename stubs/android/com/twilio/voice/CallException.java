// Stand-in for Twilio Voice 2.x (not served by any registry): why a call failed, with Twilio's error code.
package com.twilio.voice;

public class CallException extends Exception {

    private final int mErrorCode;

    public CallException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
