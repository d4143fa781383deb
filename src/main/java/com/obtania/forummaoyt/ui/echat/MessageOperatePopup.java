/*
 * Builds a small action popup for a long-pressed chat row and forwards the chosen action to one
 * OnItemClickListener. A single static instance is kept per context and parent view. instance()
 * reuses it while both match and makes a new one otherwise, and the parent's detach from its
 * window clears it. show() rebuilds the menu on every call from the message type and the resend
 * flag, and shows nothing when no item applies.
 */
package com.obtania.forummaoyt.ui.echat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * The long-press menu of a chat row, shown above it: 复制 for texts (type 1), 切换听筒/扬声器 for
 * voice (type 3), 重发 when resending is offered. One menu per chat list.
 */
public class MessageOperatePopup {
    /**
     * Cleared only when the parent detaches while this popup is still the current instance.
     */
    private static MessageOperatePopup instance;
    private final Context context;
    private final ViewGroup parent;
    private final PopupWindow popup;
    private OnItemClickListener listener;

    private MessageOperatePopup(Context context, ViewGroup parent) {
        this.context = context;
        this.parent = parent;
        popup = new PopupWindow(context);
        popup.setBackgroundDrawable(new ColorDrawable(0xEE333333));
        popup.setOutsideTouchable(true);
        // Focusable together with outside touchable and a background lets a touch outside, or
        // back, dismiss the popup.
        popup.setFocusable(true);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        if (parent != null) {
            parent.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    if (instance == MessageOperatePopup.this) {
                        instance = null;
                    }
                }
            });
        }
    }

    public static MessageOperatePopup instance(Context ctx, View parent) {
        // Context and parent are compared by reference. A mismatch creates a new instance whose
        // listener is null until setOnItemClickListener is called again.
        if (instance == null || instance.context != ctx || instance.parent != parent) {
            // parent is cast to ViewGroup, so passing any other view throws ClassCastException.
            instance = new MessageOperatePopup(ctx, (ViewGroup) parent);
        }
        return instance;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void show(View anchor, int type, boolean showResend, boolean isMine) {
        LinearLayout menu = new LinearLayout(context);
        // The checks are independent. A text with resend shows two items, and voice without resend
        // shows one.
        if (type == 1) {
            item(menu, "复制", () -> listener.onCopyClick());
        }
        if (type == 3) {
            item(menu, "切换听筒/扬声器", () -> listener.onSpeakerClick());
        }
        if (showResend) {
            item(menu, "重发", () -> listener.onResendClick());
        }
        // With no items nothing is shown, and the popup keeps its previous content.
        if (menu.getChildCount() == 0) {
            return;
        }
        popup.setContentView(menu);
        // The y offset of minus twice the anchor height lifts the menu above the row, and others'
        // rows shift right by a quarter width. Example: a 400×100 px anchor not mine gives x 100
        // and y -200.
        popup.showAsDropDown(anchor, isMine ? 0 : anchor.getWidth() / 4, -anchor.getHeight() * 2);
    }

    private void item(LinearLayout menu, String label, Runnable action) {
        TextView tv = new TextView(context);
        tv.setText(label);
        tv.setTextColor(Color.WHITE);
        // The padding values are pixels, not dp.
        tv.setPadding(24, 16, 24, 16);
        tv.setOnClickListener(v -> {
            // The popup closes before the action runs. The action only runs if a listener is set
            // at click time.
            hidePopup();
            if (listener != null) {
                action.run();
            }
        });
        menu.addView(tv);
    }

    public void hidePopup() {
        if (popup.isShowing()) {
            popup.dismiss();
        }
    }

    public interface OnItemClickListener {
        void onCopyClick();

        void onResendClick();

        void onSpeakerClick();
    }
}
