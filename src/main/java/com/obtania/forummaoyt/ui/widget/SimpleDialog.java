/*
 * Subclasses supply the four click hooks. The constructor builds the whole dialog, wires each
 * view's listener to its hook plus dismiss, and ends by calling show. The dialog is therefore
 * already on screen when a subclass constructor body runs. The protected constructor lets a
 * subclass use another layout, which must still contain all six ids looked up here. contentTv
 * stays reachable so subclasses can change the text later.
 */
package com.obtania.forummaoyt.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

/**
 * Titled message dialog shown as soon as it is constructed. The three ints go straight to
 * setVisibility of the ignore, submit and cancel buttons; closeImage shows the close icon in the
 * corner and cancelable lets a touch outside close it. Every button closes the dialog; submit
 * dismisses before calling back, the others call back first.
 */
public abstract class SimpleDialog extends Dialog {

    protected final TextView contentTv;

    public SimpleDialog(Context context, String title, String content, String submit, String cancel,
                        int ignoreVisibility, int submitVisibility, int cancelVisibility,
                        boolean closeImage, boolean cancelable) {
        this(context, R.layout.dialog_simple, title, content, submit, cancel, ignoreVisibility,
                submitVisibility, cancelVisibility, closeImage, cancelable);
    }

    protected SimpleDialog(Context context, int layout, String title, String content, String submit,
                           String cancel, int ignoreVisibility, int submitVisibility,
                           int cancelVisibility, boolean closeImage, boolean cancelable) {
        super(context, R.style.DialogTheme);
        setContentView(layout);
        // The back key always closes the dialog; the cancelable flag governs only touches outside
        // it.
        setCancelable(true);
        setCanceledOnTouchOutside(cancelable);
        TextView titleTv = findViewById(R.id.dialogtitle);
        contentTv = findViewById(R.id.dialogcontent);
        ImageView closeIv = findViewById(R.id.dialogcloseimage);
        Button ignoreBt = findViewById(R.id.dialogignore);
        Button submitBt = findViewById(R.id.dialogsubmit);
        Button cancelBt = findViewById(R.id.dialogcancel);
        // An empty or null title hides the title view instead of leaving a blank line.
        if (TextUtils.isEmpty(title)) {
            titleTv.setVisibility(View.GONE);
        } else {
            titleTv.setText(title);
        }
        // Button texts are set even on hidden buttons. A null submit or cancel string just leaves
        // that button blank.
        contentTv.setText(content);
        submitBt.setText(submit);
        cancelBt.setText(cancel);
        ignoreBt.setVisibility(ignoreVisibility);
        submitBt.setVisibility(submitVisibility);
        cancelBt.setVisibility(cancelVisibility);
        closeIv.setVisibility(closeImage ? View.VISIBLE : View.GONE);

        closeIv.setOnClickListener(v -> {
            dialogcloseimageclick();
            dismiss();
        });
        ignoreBt.setOnClickListener(v -> {
            dialogignoreclick();
            dismiss();
        });
        submitBt.setOnClickListener(v -> {
            dismiss();
            dialogsubmitclick();
        });
        cancelBt.setOnClickListener(v -> {
            dialogcancelclick();
            dismiss();
        });
        show();
    }

    /**
     * The hooks run on the main thread from click listeners. A close by the back key or by a touch
     * outside calls none of them.
     */
    public abstract void dialogcloseimageclick();

    public abstract void dialogignoreclick();

    public abstract void dialogsubmitclick();

    public abstract void dialogcancelclick();
}
