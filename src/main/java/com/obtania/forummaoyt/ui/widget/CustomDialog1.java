/*
 * A two-button confirmation with an optional HTML title and HTML content, shown from its
 * constructor through an inner AlertDialog. An empty title or content hides that view; for
 * example, a null title leaves only the content and the buttons. Subclasses decide what submit and
 * cancel do.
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

public abstract class CustomDialog1 extends AlertDialog {
    private AlertDialog ad;

    public CustomDialog1(Context context, String title, String str, String submit, String cancel) {
        super(context);
        ad = new Builder(context).create();
        ad.setCanceledOnTouchOutside(false);
        // Showing first lets the layout set next replace the content the alert installs on show.
        ad.show();
        RelativeLayout inflate = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialog_custom1, null);
        ad.getWindow().setContentView(inflate);

        TextView tvContent = inflate.findViewById(R.id.dialogcontent);
        Button submitButton = inflate.findViewById(R.id.dialogsubmit);
        Button cancelButton = inflate.findViewById(R.id.dialogcancel);
        TextView tvTitle = inflate.findViewById(R.id.dialogtitle);

        // Html.fromHtml lets callers style parts of the text with markup tags.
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

        // The dialog is dismissed before the submit callback but after the cancel callback.
        submitButton.setOnClickListener(v -> {
            ad.dismiss();
            dialogsubmitclick();
        });
        cancelButton.setOnClickListener(v -> {
            dialogcancelclick();
            ad.dismiss();
        });
    }

    public abstract void dialogsubmitclick();

    public abstract void dialogcancelclick();
}
