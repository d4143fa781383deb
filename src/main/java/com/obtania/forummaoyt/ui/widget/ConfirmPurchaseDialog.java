/*
 * A purchase confirmation built on an inner AlertDialog that the constructor creates, shows and
 * fills, so constructing a subclass instance is enough to display it. The title and content are
 * rendered as HTML and hidden when empty, and the caller supplies both button labels. Subclasses
 * decide what submitClick and cancelClick do.
 */
package com.obtania.forummaoyt.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

public abstract class ConfirmPurchaseDialog extends AlertDialog {
    private final AlertDialog ad;

    public ConfirmPurchaseDialog(Context context, String title, String str, String submit, String cancel) {
        super(context);
        ad = new Builder(context).create();
        ad.setCanceledOnTouchOutside(false);
        // The layout is set after show so that it replaces the content the alert installs when it
        // is first shown.
        ad.show();
        RelativeLayout inflate = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialog_confirm_purchase, null);
        ad.getWindow().setContentView(inflate);

        TextView tvContent = inflate.findViewById(R.id.dialogcontent);
        Button submitButton = inflate.findViewById(R.id.dialogsubmit);
        Button cancelButton = inflate.findViewById(R.id.dialogcancel);
        TextView tvTitle = inflate.findViewById(R.id.dialogtitle);

        if (!TextUtils.isEmpty(title))
            tvTitle.setText(Html.fromHtml(title));
        else
            tvTitle.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(str))
            tvContent.setText(Html.fromHtml(str));
        else
            tvContent.setVisibility(View.GONE);
        submitButton.setText(submit);
        cancelButton.setText(cancel);

        // Submit dismisses before calling back, while cancel calls back before dismissing, so a
        // submit handler runs after the dialog has already closed.
        submitButton.setOnClickListener(v -> {
            ad.dismiss();
            submitClick();
        });
        cancelButton.setOnClickListener(v -> {
            cancelClick();
            ad.dismiss();
        });
    }

    public abstract void submitClick();
    public abstract void cancelClick();
}
