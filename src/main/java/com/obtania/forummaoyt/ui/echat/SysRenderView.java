package com.obtania.forummaoyt.ui.echat;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

/**
 * A centred system line of the chat (system messages, and rows that could not be drawn).
 */
public class SysRenderView extends TextView {

    protected SysRenderView(Context ctx) {
        super(ctx);
        setGravity(Gravity.CENTER);
        setPadding(0, 12, 0, 12);
        setTextSize(12);
        setTextColor(getResources().getColor(R.color.gray_7));
    }

    public static SysRenderView inflater(Context ctx, ViewGroup parent) {
        return new SysRenderView(ctx);
    }

    public void setContent(String content) {
        setText(content);
    }
}
