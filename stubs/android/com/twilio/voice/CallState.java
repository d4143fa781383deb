// Stand-in for Twilio Voice 2.x (not served by any registry): the states of a call.
package com.twilio.voice;

public enum CallState {
    CONNECTING, CONNECTED, DISCONNECTED
}
