/*
 * Shows a gif message in a fixed 120 dp square inside the bubble, loaded by Glide from the
 * message's url. renderContent casts to ImageMessage, so any other entity type throws
 * ClassCastException there.
 */
package com.obtania.forummaoyt.ui.echat;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.imservice.entity.ImageMessage;
import com.bumptech.glide.Glide;
import com.obtania.forummaoyt.R;

/**
 * A gif image row: the gif at the message's url, animated.
 */
public class GifImageRenderView extends BaseMsgRenderView {
    private final ImageView messageContent;

    private GifImageRenderView(Context ctx, boolean isMine) {
        super(ctx, isMine);
        messageContent = new ImageView(ctx);
        messageLayout.addView(messageContent, dp(120), dp(120));
    }

    public static GifImageRenderView inflater(Context ctx, ViewGroup parent, boolean isMine) {
        return new GifImageRenderView(ctx, isMine);
    }

    @Override
    protected void renderContent(MessageEntity msg) {
        // asGif makes Glide decode the data as an animated gif. imageloadicon stays shown until
        // the load finishes.
        Glide.with(getContext()).load(((ImageMessage) msg).getUrl()).asGif().placeholder(R.drawable.imageloadicon)
                .into(messageContent);
    }

    /**
     * Gives callers the image view so they can attach their own handlers.
     */
    public ImageView getMessageContent() {
        return messageContent;
    }
}
