/*
 * Draws a text message with a translation area below it. renderContent uses isMine, isGroup and
 * the display type to decide whether the area shows at all. The translated flag then picks between
 * the icon and the translation block, and traContent picks between the result and the retry line.
 * The progress bar is always hidden on render; the getters let EchatAdapter show it and handle
 * clicks. setIsGroup must be called before render for the group rule to apply.
 */
package com.obtania.forummaoyt.ui.echat;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.imservice.entity.TextMessage;
import com.obtania.forummaoyt.R;

/**
 * A text (or red packet) row. Others' texts in a single chat offer translation: the icon starts
 * it (EchatAdapter sends the request), the row then shows the translation, or a retry line when
 * the translation came back empty.
 */
public class TextRenderView extends BaseMsgRenderView {
    private final TextView messageContent;
    private final LinearLayout translateSupport_ll;
    private final ImageView toTranslateIcon;
    private final LinearLayout translate_ll;
    private final ProgressBar translateProgressBar;
    private final TextView translate_status_tv;
    private final TextView translatedResult;
    /**
     * Defaults to false, so a row that never gets setIsGroup counts as a single chat.
     */
    private boolean isGroup;

    private TextRenderView(Context ctx, boolean isMine) {
        super(ctx, isMine);
        messageContent = text(15);
        messageLayout.addView(messageContent);
        translateSupport_ll = new LinearLayout(ctx);
        toTranslateIcon = new ImageView(ctx);
        toTranslateIcon.setImageResource(R.drawable.arrowdd);
        translateSupport_ll.addView(toTranslateIcon, dp(20), dp(20));
        translate_ll = new LinearLayout(ctx);
        translate_ll.setOrientation(LinearLayout.VERTICAL);
        translateProgressBar = new ProgressBar(ctx);
        translate_status_tv = text(12);
        translatedResult = text(14);
        translate_ll.addView(translateProgressBar, dp(16), dp(16));
        translate_ll.addView(translate_status_tv);
        translate_ll.addView(translatedResult);
        translateSupport_ll.addView(translate_ll);
        messageLayout.addView(translateSupport_ll);
    }

    public static TextRenderView inflater(Context ctx, ViewGroup parent, boolean isMine) {
        return new TextRenderView(ctx, isMine);
    }

    @Override
    protected void renderContent(MessageEntity msg) {
        messageContent.setText(msg.getContent());
        // Example: another user's message in a single chat with display type 1 shows the area. My
        // messages, group chats or other display types hide it.
        boolean translatable = !isMine && !isGroup && msg.getDisplayType() == 1;
        // Only TextMessage instances can count as translated; any other entity keeps the icon
        // visible.
        boolean translated = msg instanceof TextMessage && ((TextMessage) msg).isTranslated();
        translateSupport_ll.setVisibility(translatable ? VISIBLE : GONE);
        toTranslateIcon.setVisibility(translated ? GONE : VISIBLE);
        translate_ll.setVisibility(translated ? VISIBLE : GONE);
        translateProgressBar.setVisibility(GONE);
        // An empty or null traContent counts as failed. This is also true before any translation
        // was asked, but translate_ll is hidden then.
        boolean failed = TextUtils.isEmpty(msg.getTraContent());
        translatedResult.setVisibility(failed ? GONE : VISIBLE);
        translatedResult.setText(msg.getTraContent());
        translate_status_tv.setVisibility(failed ? VISIBLE : GONE);
        // The retry line is enabled, and so reacts to clicks, only while the translation is
        // failed.
        translate_status_tv.setEnabled(failed);
        translate_status_tv.setText("翻译失败，点击重试");
    }

    public void setIsGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }

    public TextView getMessageContent() {
        return messageContent;
    }

    public ImageView getToTranslateIcon() {
        return toTranslateIcon;
    }

    public ProgressBar getTranslateProgressBar() {
        return translateProgressBar;
    }

    public TextView getTranslatedResult() {
        return translatedResult;
    }

    public LinearLayout getTranslate_ll() {
        return translate_ll;
    }

    public LinearLayout getTranslateSupport_ll() {
        return translateSupport_ll;
    }

    public TextView getTranslate_status_tv() {
        return translate_status_tv;
    }
}
