/*
 * Shows a chat message whose content may be JSON describing a product card or a file, and
 * otherwise shows its raw text. renderContent parses the content, makes exactly one of the three
 * parts visible by subType, and fills all three from the same content object. The getters give
 * callers the file action label and the two layouts so they can attach their own clicks.
 */
package com.obtania.forummaoyt.ui.echat;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradanex.protobuf.DB.entity.MessageEntity;

import org.json.JSONObject;

/**
 * A rich row: content {"subType":2,"content":{name,url}} is a product card, subType 4
 * {name,size,url} a file with its Download/Open action; anything else is shown as text.
 */
public class RichTextMsgView extends BaseMsgRenderView {
    private final LinearLayout productLayout;
    private final TextView productName;
    private final LinearLayout fileLayout;
    private final TextView fileName;
    private final TextView filedownload;
    private final TextView plain;

    private RichTextMsgView(Context ctx, boolean isMine) {
        super(ctx, isMine);
        productLayout = new LinearLayout(ctx);
        productName = text(15);
        productLayout.addView(productName);
        fileLayout = new LinearLayout(ctx);
        fileLayout.setOrientation(LinearLayout.VERTICAL);
        fileName = text(15);
        filedownload = text(13);
        fileLayout.addView(fileName);
        fileLayout.addView(filedownload);
        plain = text(15);
        messageLayout.addView(productLayout);
        messageLayout.addView(fileLayout);
        messageLayout.addView(plain);
    }

    public static RichTextMsgView inflater(Context ctx, ViewGroup parent, boolean isMine) {
        return new RichTextMsgView(ctx, isMine);
    }

    @Override
    protected void renderContent(MessageEntity msg) {
        JSONObject json = null;
        // Any parse failure, null content included, leaves json null and subType 0, which selects
        // the plain text.
        try {
            json = new JSONObject(msg.getContent());
        } catch (Exception e) {
            // not rich content: shown as text
        }
        int subType = json == null ? 0 : json.optInt("subType");
        // A missing or non-object "content" becomes an empty object, so the later opt calls return
        // their defaults.
        JSONObject content = json == null ? new JSONObject() : json.optJSONObject("content");
        content = content == null ? new JSONObject() : content;
        productLayout.setVisibility(subType == 2 ? VISIBLE : GONE);
        fileLayout.setVisibility(subType == 4 ? VISIBLE : GONE);
        plain.setVisibility(subType == 2 || subType == 4 ? GONE : VISIBLE);
        // The name falls back to the url, and to "" when both are missing.
        productName.setText(content.optString("name", content.optString("url")));
        long size = content.optLong("size");
        // The size is rounded up to whole KB: 1500 gives (1500+1023)/1024 = 2 → "2KB", and 1024
        // gives 1. A size of 0, or no size, shows the name alone.
        fileName.setText(content.optString("name") + (size > 0 ? "  " + (size + 1023) / 1024 + "KB" : ""));
        // The raw content is set even when the plain text is hidden.
        plain.setText(msg.getContent());
    }

    public TextView getFiledownload() {
        return filedownload;
    }

    public LinearLayout getProductLayout() {
        return productLayout;
    }

    public LinearLayout getFileLayout() {
        return fileLayout;
    }
}
