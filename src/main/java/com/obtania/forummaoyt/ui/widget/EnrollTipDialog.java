package com.obtania.forummaoyt.ui.widget;

import android.app.Dialog;
import android.content.Context;

import com.obtania.forummaoyt.R;

/**
 * Reminder shown, as soon as it is constructed, before the first enrolment: cancel or continue,
 * each reported after the dialog closes. cancel says whether a touch outside closes it (that
 * reports nothing).
 */
public abstract class EnrollTipDialog extends Dialog {

    public EnrollTipDialog(Context context, boolean cancel) {
        super(context, R.style.DialogTheme);
        setContentView(R.layout.dialog_enroll_tip);
        setCanceledOnTouchOutside(cancel);
        findViewById(R.id.enroll_tip_cancel_btn).setOnClickListener(v -> {
            dismiss();
            dialogcancelclick();
        });
        findViewById(R.id.enroll_tip_continue_btn).setOnClickListener(v -> {
            dismiss();
            dialogcontinueclick();
        });
        show();
    }

    public abstract void dialogcancelclick();

    public abstract void dialogcontinueclick();
}
