/*
 * A dialog that shows the agreement layout and passes clicks on its four controls (two links,
 * accept and decline) to one listener. The buttons never close the dialog themselves; the listener
 * decides what to do, including dismissing it.
 */
package com.obtania.forummaoyt.ecerim.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.obtania.forummaoyt.R;

/**
 * The agreement dialog of the first start: two links (service agreement, privacy policy), accept
 * and decline, each reported to the listener.
 */
public class CommonDialog extends Dialog {

    /**
     * Read each time a control is clicked, so it can be set or replaced before or after the dialog
     * is shown.
     */
    private OnClickBottomListener onClickBottomListener;

    public CommonDialog(Context context) {
        super(context, R.style.CustomDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_common);
        // The click handlers are attached in onCreate, which runs on the first show; a click with
        // no listener set does nothing.
        findViewById(R.id.text1).setOnClickListener(v -> {
            if (onClickBottomListener != null) {
                onClickBottomListener.onClickText1();
            }
        });
        findViewById(R.id.text2).setOnClickListener(v -> {
            if (onClickBottomListener != null) {
                onClickBottomListener.onClickText2();
            }
        });
        findViewById(R.id.positive).setOnClickListener(v -> {
            if (onClickBottomListener != null) {
                onClickBottomListener.onPositiveClick();
            }
        });
        findViewById(R.id.negtive).setOnClickListener(v -> {
            if (onClickBottomListener != null) {
                onClickBottomListener.onNegtiveClick();
            }
        });
    }

    /**
     * Returns this, so a caller can chain it, for example new
     * CommonDialog(ctx).setOnClickBottomListener(l).show().
     */
    public CommonDialog setOnClickBottomListener(OnClickBottomListener onClickBottomListener) {
        this.onClickBottomListener = onClickBottomListener;
        return this;
    }

    public interface OnClickBottomListener {
        void onClickText1();

        void onClickText2();

        void onPositiveClick();

        void onNegtiveClick();
    }
}
