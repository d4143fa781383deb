/*
 * Created once from the first caller's context and kept for the process. The pool holds a single
 * stream and one sample, loaded in the background, so playDisconnect does nothing until loading
 * reports success.
 */
package com.obtania.forummaoyt.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.obtania.forummaoyt.R;

/**
 * The short tones of a VoIP call; the hang-up tone is loaded once and played on disconnect.
 */
public class SoundPoolManager {

    private static SoundPoolManager instance;

    private final SoundPool soundPool;
    private final int disconnectSoundId;
    private boolean loaded;

    private SoundPoolManager(Context context) {
        soundPool = new SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        // Loading runs asynchronously, and loaded turns true only when status is 0, so a failed
        // load leaves the tone silent.
        soundPool.setOnLoadCompleteListener((pool, sampleId, status) -> loaded = status == 0);
        disconnectSoundId = soundPool.load(context.getApplicationContext(), R.raw.util_disconnect, 1);
    }

    public static synchronized SoundPoolManager getInstance(Context context) {
        if (instance == null) {
            instance = new SoundPoolManager(context);
        }
        return instance;
    }

    public void playDisconnect() {
        if (loaded) {
            // Plays at full volume on both channels, with priority 1, no loop and normal rate.
            soundPool.play(disconnectSoundId, 1f, 1f, 1, 0, 1f);
        }
    }
}
