/*
 * A confirm dialog with a message and two buttons. The text is fixed at construction and applied
 * in onCreate. A button with a listener only calls that listener, which must dismiss the dialog; a
 * button without one dismisses it. An empty no-text hides that button; an empty yes-text keeps the
 * layout's own text.
 */
package com.obtania.forummaoyt.ecerim.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

/**
 * Confirm dialog with a message and two buttons. The buttons only report to their listeners, which
 * dismiss the dialog themselves; an empty no-text hides that button.
 */
public class CustomDialog extends Dialog {

    private final String message;
    private final String noText;
    private final String yesText;
    private onNoOnclickListener noOnclickListener;
    private onYesOnclickListener yesOnclickListener;

    /**
     * theme is passed straight to Dialog; message and button texts are only used when onCreate
     * runs.
     */
    public CustomDialog(Context context, int theme, String message, String noText, String yesText) {
        super(context, theme);
        this.message = message;
        this.noText = noText;
        this.yesText = yesText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_custom_confirm);
        // A touch outside does not close the dialog; the back key still can, as the dialog stays
        // cancelable.
        setCanceledOnTouchOutside(false);
        TextView messageTv = findViewById(R.id.message);
        TextView noTv = findViewById(R.id.no);
        TextView yesTv = findViewById(R.id.yes);
        messageTv.setText(message);
        // An empty or null noText hides the no button entirely, leaving only the yes button.
        if (TextUtils.isEmpty(noText)) {
            noTv.setVisibility(View.GONE);
        } else {
            noTv.setText(noText);
        }
        // An empty yesText leaves the button with the text the layout gives it.
        if (!TextUtils.isEmpty(yesText)) {
            yesTv.setText(yesText);
        }
        // With no listener the button just dismisses; with one it only calls it, so the dialog
        // stays open unless the listener dismisses it.
        noTv.setOnClickListener(v -> {
            if (noOnclickListener != null) {
                noOnclickListener.onNoClick();
            } else {
                dismiss();
            }
        });
        yesTv.setOnClickListener(v -> {
            if (yesOnclickListener != null) {
                yesOnclickListener.onYesOnclick();
            } else {
                dismiss();
            }
        });
    }

    /**
     * Can be called before or after show, because the click handler reads the field only when it
     * is clicked.
     */
    public void setNoOnclickListener(onNoOnclickListener listener) {
        this.noOnclickListener = listener;
    }

    public void setYesOnclickListener(onYesOnclickListener listener) {
        this.yesOnclickListener = listener;
    }

    public interface onNoOnclickListener {
        void onNoClick();
    }

    public interface onYesOnclickListener {
        void onYesOnclick();
    }
}
