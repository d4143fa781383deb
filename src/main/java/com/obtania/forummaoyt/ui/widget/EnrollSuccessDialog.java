/*
 * A success notice shown straight from its constructor through an inner AlertDialog. Its single
 * continue button dismisses the notice and then calls dialogcontinueclick.
 */
package com.obtania.forummaoyt.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

public abstract class EnrollSuccessDialog extends AlertDialog {
    private AlertDialog ad;

    public EnrollSuccessDialog(Context context, boolean cancel, String msg, int outOfEnroll) {
        super(context);
        ad = new Builder(context).create();
        // The cancel flag decides whether an outside touch closes the notice.
        ad.setCanceledOnTouchOutside(cancel);
        ad.show();
        RelativeLayout inflate = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.common_enroll_success_layout, null);
        ad.getWindow().setContentView(inflate);

        Button continueButton = inflate.findViewById(R.id.enroll_continue_btn);
        TextView tip_one = inflate.findViewById(R.id.enroll_tip_one);
        TextView msgTv = inflate.findViewById(R.id.enroll_tip_msg);

        // Only an outOfEnroll of 1 shows msg below the first tip. Any other value, such as 0,
        // hides the message view and ignores msg, and the first tip is visible in both cases.
        if (outOfEnroll == 1) {
            tip_one.setVisibility(View.VISIBLE);
            msgTv.setVisibility(View.VISIBLE);
            msgTv.setText(msg);
        } else {
            tip_one.setVisibility(View.VISIBLE);
            msgTv.setVisibility(View.GONE);
        }

        continueButton.setOnClickListener(v -> {
            ad.dismiss();
            dialogcontinueclick();
        });
    }

    public abstract void dialogcontinueclick();
}
