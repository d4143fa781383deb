package com.obtania.forummaoyt.ui.widget;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;

import com.obtania.forummaoyt.R;

/**
 * SimpleDialog for the filing (ICP record) information: the content is HTML in a scrolling area,
 * with working links.
 */
public abstract class FilingInfoDialog extends SimpleDialog {

    public FilingInfoDialog(Context context, String title, String content, String submit, String cancel,
                            int ignoreVisibility, int submitVisibility, int cancelVisibility,
                            boolean closeImage, boolean cancelable) {
        super(context, R.layout.dialog_filing_info, title, content, submit, cancel, ignoreVisibility,
                submitVisibility, cancelVisibility, closeImage, cancelable);
        contentTv.setText(content == null ? "" : Html.fromHtml(content));
        contentTv.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
