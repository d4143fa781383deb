package com.obtania.forummaoyt.webrtc.utils;

/**
 * Settings of the one-to-one audio/video call.
 */
public class Utils {
    /**
     * Signalling address of the WebRTC media server. The call screen (ChatSingleActivity) is a stand-in
     * without media: it signals the call through the IM server only and never opens this address.
     */
    public static String wssUrl = "wss://rtc.forum.example/wss";
}
