/*
 * A single-button notice that shows a caller-supplied message in an inner AlertDialog as soon as
 * it is constructed, and the cancel flag decides whether an outside touch closes it. Pressing
 * continue dismisses the dialog first and then calls dialogcontinueclick.
 */
package com.obtania.forummaoyt.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

public abstract class EnrollOutDialog extends AlertDialog {
    private AlertDialog ad;

    public EnrollOutDialog(Context context, boolean cancel, String msg) {
        super(context);
        ad = new Builder(context).create();
        ad.setCanceledOnTouchOutside(cancel);
        ad.show();
        RelativeLayout inflate = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.common_enroll_out_layout, null);
        // This is set after show so that the layout replaces the alert's default content.
        ad.getWindow().setContentView(inflate);

        Button continueButton = inflate.findViewById(R.id.enroll_continue_btn);
        TextView msgTv = inflate.findViewById(R.id.enroll_tip_msg);

        msgTv.setText(msg);

        continueButton.setOnClickListener(v -> {
            ad.dismiss();
            dialogcontinueclick();
        });
    }

    public abstract void dialogcontinueclick();
}
