package com.obtania.forummaoyt.helper;

import android.content.Context;

import com.obtania.forummaoyt.R;

import java.util.HashMap;

/**
 * The chat's own ("maoyt") emoticons: their pictures, in panel order, and the bracketed phrase
 * each one is sent as. A message that is exactly one phrase is shown as the emoticon.
 */
public class Emoparser {

    private static Emoparser instance;

    private final int[] MAOYT_EMO_RES_IDS = {
            R.drawable.maoyt_emo_01, R.drawable.maoyt_emo_02, R.drawable.maoyt_emo_03, R.drawable.maoyt_emo_04,
            R.drawable.maoyt_emo_05, R.drawable.maoyt_emo_06, R.drawable.maoyt_emo_07, R.drawable.maoyt_emo_08};
    private final HashMap<Integer, String> maoytIdPhraseMap = new HashMap<>();

    private Emoparser(Context context) {
        String[] phrases = context.getResources().getStringArray(R.array.maoyt_emo_phrases);
        for (int i = 0; i < MAOYT_EMO_RES_IDS.length; i++) {
            maoytIdPhraseMap.put(MAOYT_EMO_RES_IDS[i], phrases[i]);
        }
    }

    public static synchronized Emoparser getInstance(Context context) {
        if (instance == null) {
            instance = new Emoparser(context.getApplicationContext());
        }
        return instance;
    }

    public int[] getMAOYT_EMO_RES_IDS() {
        return MAOYT_EMO_RES_IDS;
    }

    /** Picture resource id → phrase, e.g. "[微笑]". */
    public HashMap<Integer, String> getMaoytIdPhraseMap() {
        return maoytIdPhraseMap;
    }

    /** True when the message text is exactly one emoticon phrase. */
    public boolean isMessageGif(String content) {
        return content != null && maoytIdPhraseMap.containsValue(content);
    }
}
