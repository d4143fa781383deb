/*
 * Builds a non-cancelable ad dialog: an HTML title in a TextView and an HTML body in a WebView.
 * Closing it saves a per-user day stamp in preferences and then dismisses it. On dismiss, the host
 * activity's window alpha is reset to fully opaque.
 */
package com.obtania.forummaoyt.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ui.widget.CoinsDialog;
import com.obtania.forummaoyt.util.SharePreferencesUtil;

import java.util.Calendar;

public class GuangGaoDialog {
    private Context context;
    private String contenttext;
    private String titletext;
    private Dialog dialog;
    private CoinsDialog.Myclick myclick;
    private Activity activity;

    public GuangGaoDialog(Activity activity, Context context, String titletext, String contenttext, CoinsDialog.Myclick myclick) {
        this.activity = activity;
        this.myclick = myclick;
        this.context = context;
        this.titletext = titletext;
        this.contenttext = contenttext;
        dialog = new Dialog(context, R.style.dialog);
        // The back key cannot close it; only the close icon or a call to dismiss can.
        dialog.setCancelable(false);
        // This runs on every dismiss and resets the activity window alpha to 1 while adding
        // FLAG_DIM_BEHIND.
        dialog.setOnDismissListener(dialog -> {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.alpha = 1f;
            activity.getWindow().setAttributes(lp);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        });
        View view = View.inflate(context, R.layout.guangao_layout, null);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(Html.fromHtml(titletext));
        WebView content = (WebView) view.findViewById(R.id.contenttext);
        // The body is loaded as HTML text with an empty base URL and UTF-8 encoding.
        content.loadDataWithBaseURL("", contenttext, "text/html", "UTF-8", null);
        final Button button = (Button) view.findViewById(R.id.button);
        // The button starts hidden, so myclick fires only after something makes the button
        // visible.
        button.setVisibility(View.GONE);
        button.setOnClickListener(v -> myclick.onclick());
        ImageView close = (ImageView) view.findViewById(R.id.close);
        close.setOnClickListener(v -> {
            Calendar c = Calendar.getInstance();
            // Calendar.MONTH is zero-based, and the three parts are joined with no separators.
            String date = c.get(Calendar.YEAR) + "" + c.get(Calendar.MONTH) + "" + c.get(Calendar.DAY_OF_MONTH);
            // The preference key carries the ec_uid of the cached "USER" object, so each user
            // keeps a separate stamp.
            SharePreferencesUtil.getInstance().savaKeyValue("closetime3&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid(), date);
            dismiss();
        });
        dialog.getWindow().setContentView(view);
    }

    public void showCinsdialog() {
        // show and dismiss are skipped while the activity is finishing.
        if (dialog != null && !activity.isFinishing()) {

            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null && !activity.isFinishing()) {
            dialog.dismiss();
        }
    }

    public interface Myclick {
        void onclick();
    }

}
