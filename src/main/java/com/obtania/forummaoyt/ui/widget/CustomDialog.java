/*
 * A generic prompt with content text and three buttons (ignore, submit and cancel), and the caller
 * chooses whether each one is visible. The constructor builds and shows an inner AlertDialog at
 * once. Each tap goes to an abstract callback and dismisses the dialog around it.
 */
package com.obtania.forummaoyt.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obtania.forummaoyt.R;

public abstract class CustomDialog extends AlertDialog {
    private AlertDialog ad;

    /**
     * ignoreClose, bottomVisible and cancelVisible go straight to setVisibility, so each must be
     * View.VISIBLE, View.INVISIBLE or View.GONE; for example, passing GONE as cancelVisible leaves
     * only the ignore and submit buttons.
     */
    public CustomDialog(Context context, String str, String submit, String cancel, int ignoreClose, int bottomVisible, int cancelVisible) {
        super(context);
        ad = new Builder(context).create();
        ad.setCanceledOnTouchOutside(false);
        ad.show();
        RelativeLayout inflate = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialog_custom, null);
        ad.getWindow().setContentView(inflate);

        TextView tvContent = inflate.findViewById(R.id.dialogcontent);
        Button ignoreButton = inflate.findViewById(R.id.dialogignore);
        Button submitButton = inflate.findViewById(R.id.dialogsubmit);
        Button cancelButton = inflate.findViewById(R.id.dialogcancel);
        tvContent.setText(str);
        submitButton.setText(submit);
        cancelButton.setText(cancel);
        ignoreButton.setVisibility(ignoreClose);
        submitButton.setVisibility(bottomVisible);
        cancelButton.setVisibility(cancelVisible);
        // When the submit label equals this fixed text, the button switches to the gray border
        // drawable; any other label keeps the layout's background.
        if ("删除".equals(submit)) {
            submitButton.setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.buttonbordergray));
        }

        ignoreButton.setOnClickListener(v -> {
            dialogignoreclick();
            ad.dismiss();
        });
        submitButton.setOnClickListener(v -> {
            ad.dismiss();
            dialogsubmitclick();
        });
        cancelButton.setOnClickListener(v -> {
            dialogcancelclick();
            ad.dismiss();
        });
    }

    public abstract void dialogcloseimageclick();

    public abstract void dialogignoreclick();

    public abstract void dialogsubmitclick();

    public abstract void dialogcancelclick();
}
