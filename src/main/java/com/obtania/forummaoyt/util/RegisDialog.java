package com.obtania.forummaoyt.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

/**
 * The confirm dialog of the registration steps: an icon, a message and two buttons (go on /
 * cancel by default). Build it with createDialog, then show getDialog().
 */
public class RegisDialog {

    private Dialog dialog;
    private Button okButton;
    private Button cancelButton;

    public void createDialog(String msg, int iconRes, Context context) {
        dialog = new Dialog(context, R.style.CustomDialog);
        View view = View.inflate(context, R.layout.util_regis_dialog, null);
        ((ImageView) view.findViewById(R.id.util_regis_icon)).setImageResource(iconRes);
        ((TextView) view.findViewById(R.id.util_regis_msg)).setText(msg);
        okButton = (Button) view.findViewById(R.id.util_regis_ok);
        cancelButton = (Button) view.findViewById(R.id.util_regis_cancel);
        dialog.setContentView(view);
    }

    /** The texts of the first (go on) and second (cancel) button. */
    public void setButton(String ok, String cancel) {
        okButton.setText(ok);
        cancelButton.setText(cancel);
    }

    /** What the first and the second button do. */
    public void setListener(View.OnClickListener ok, View.OnClickListener cancel) {
        okButton.setOnClickListener(ok);
        cancelButton.setOnClickListener(cancel);
    }

    public Dialog getDialog() {
        return dialog;
    }
}
