/*
 * Reads and switches the device audio mode through the system AudioManager, using one shared
 * instance. Setting a mode also turns the speakerphone on or off to match it.
 */
package com.bradanex.protobuf.ui.helper;

import android.content.Context;
import android.media.AudioManager;

/**
 * Where voice messages play: AudioManager.MODE_NORMAL (loudspeaker) or MODE_IN_CALL (earpiece).
 */
public class AudioPlayerHandler {
    private static final AudioPlayerHandler INSTANCE = new AudioPlayerHandler();

    public static AudioPlayerHandler getInstance() {
        return INSTANCE;
    }

    public int getAudioMode(Context ctx) {
        return ((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).getMode();
    }

    public void setAudioMode(int mode, Context ctx) {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        am.setMode(mode);
        // Only MODE_NORMAL turns the speakerphone on; MODE_IN_CALL or any other mode turns it off.
        am.setSpeakerphoneOn(mode == AudioManager.MODE_NORMAL);
    }
}
