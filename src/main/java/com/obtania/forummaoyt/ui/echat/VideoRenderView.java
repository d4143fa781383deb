/*
 * Shows a call record message as one line of text in the bubble. The text is the message content,
 * or "视频通话" when the content is null or empty.
 */
package com.obtania.forummaoyt.ui.echat;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradanex.protobuf.DB.entity.MessageEntity;

/**
 * A call record row (audio/video call message): its text, or "视频通话" when it has none.
 */
public class VideoRenderView extends BaseMsgRenderView {
    private final TextView content;

    private VideoRenderView(Context ctx, boolean isMine) {
        super(ctx, isMine);
        content = text(15);
        messageLayout.addView(content);
    }

    public static VideoRenderView inflater(Context ctx, ViewGroup parent, boolean isMine) {
        return new VideoRenderView(ctx, isMine);
    }

    @Override
    protected void renderContent(MessageEntity msg) {
        content.setText(TextUtils.isEmpty(msg.getContent()) ? "视频通话" : msg.getContent());
    }
}
