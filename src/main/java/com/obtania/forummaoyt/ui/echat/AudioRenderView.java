/*
 * Draws a voice message row on top of BaseMsgRenderView and plays the recording when the row is
 * tapped. renderContent shows the length and the unheard mark. It also wires a click that first
 * reports unheard or heard to the listener, then plays the file and drops the mark. Playback goes
 * through one static MediaPlayer shared by every row, so starting one recording releases whichever
 * recording was loaded before.
 */
package com.obtania.forummaoyt.ui.echat;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.imservice.entity.AudioMessage;

import java.io.IOException;

/**
 * A voice row: its length in seconds, a mark while others' voice is unheard (read status not 2).
 * A tap plays the recording and tells the listener whether it was still unheard.
 */
public class AudioRenderView extends BaseMsgRenderView {
    private final TextView length;
    private BtnImageListener btnImageListener;
    /**
     * Shared by all instances. It is replaced on each play and set to null when setting the
     * source, preparing or starting fails.
     */
    private static MediaPlayer player;

    private AudioRenderView(Context ctx, boolean isMine) {
        super(ctx, isMine);
        length = text(15);
        messageLayout.addView(length);
    }

    public static AudioRenderView inflater(Context ctx, ViewGroup parent, boolean isMine) {
        return new AudioRenderView(ctx, isMine);
    }

    @Override
    protected void renderContent(MessageEntity msg) {
        final AudioMessage audio = (AudioMessage) msg;
        // Only other people's messages can be unheard; my own never show the mark. Example:
        // another user's 5-second message with read status 0 shows "5″ ●".
        boolean unheard = !isMine && audio.getReadStatus() != 2;
        length.setText(audio.getAudiolength() + "″" + (unheard ? " ●" : ""));
        messageLayout.setOnClickListener(v -> {
            if (btnImageListener != null) {
                // unheard is captured when the row is rendered. A second tap before the next
                // render therefore still reports onClickUnread.
                if (unheard) {
                    btnImageListener.onClickUnread();
                } else {
                    btnImageListener.onClickReaded();
                }
            }
            play(audio.getAudioPath());
            // The mark is cleared on screen at once. The message's stored read status is not
            // changed here.
            length.setText(audio.getAudiolength() + "″");
        });
    }

    private static void play(String path) {
        if (player != null) {
            // Releasing the previous player stops any recording still sounding before the new one
            // starts.
            player.release();
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            // prepare() runs synchronously on the calling thread and must finish before start().
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            // On any failure the player is released and cleared, so the next play creates a fresh
            // one.
            player.release();
            player = null;
        }
    }

    public void setBtnImageListener(BtnImageListener btnImageListener) {
        this.btnImageListener = btnImageListener;
    }

    public interface BtnImageListener {
        void onClickUnread();

        void onClickReaded();
    }
}
