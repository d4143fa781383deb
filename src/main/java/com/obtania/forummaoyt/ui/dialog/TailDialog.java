/*
 * Shows a dialog with an optional title, message and text input, plus cancel and confirm buttons.
 * The constructor only stores the strings; onCreate inflates the layout and hides each optional
 * view whose string is empty. Confirm passes the input text to OnclickListener, and cancel calls
 * onNoClick.
 */
package com.obtania.forummaoyt.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

public class TailDialog extends Dialog {

    private String contentEvHint;
    private String content;
    private String canncle;
    private String confirm;
    private EditText contentEv;

    private TextView cancleTv;
    private String title;
    private TextView confirmTv;
    private TextView titleTv;
    private TextView contentTv;

    /**
     * null and empty strings are treated alike, since TextUtils.isEmpty checks both.
     */
    public TailDialog(Context context, String title, String contentEvHint, String content, String canncle, String confirm) {
        super(context, R.style.DialogTheme);
        this.title = title;
        this.contentEvHint = contentEvHint;
        this.content = content;
        this.canncle = canncle;
        this.confirm = confirm;
    }

    private OnclickListener onClickListener;

    public void setOnClickListener(OnclickListener listener) {
        this.onClickListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_jubao);
        // Outside taps do not close it, and neither button dismisses it; the listener must call
        // dismiss.
        setCanceledOnTouchOutside(false);
        findView();
        initView();
        initEvent();
    }

    private void findView() {
        contentEv = (EditText) this.findViewById(R.id.content_ev);
        cancleTv = (TextView) this.findViewById(R.id.cancel);
        confirmTv = (TextView) this.findViewById(R.id.confirm);
        titleTv = (TextView) this.findViewById(R.id.title);
        contentTv = (TextView) this.findViewById(R.id.content_tv);
    }

    private void initView() {
        if (!TextUtils.isEmpty(title)) {
            titleTv.setText(title);
        } else {
            titleTv.setVisibility(View.GONE);
        }

        // An empty hint hides the input field entirely.
        if (!TextUtils.isEmpty(contentEvHint)) {
            contentEv.setHint(contentEvHint);
        } else {
            contentEv.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(content)) {
            contentTv.setText(content);
        } else {
            contentTv.setVisibility(View.GONE);
        }


        // Empty cancel or confirm labels keep the layout's text, and the button stays visible.
        if (!TextUtils.isEmpty(canncle)) {
            cancleTv.setText(canncle);
        }

        if (!TextUtils.isEmpty(confirm)) {
            confirmTv.setText(confirm);
        }

    }

    private void initEvent() {
        confirmTv.setOnClickListener(v -> {
            // The text is read even when the input is hidden, so confirm then delivers whatever
            // the field holds, usually an empty string.
            String content = contentEv.getText().toString();
            if (onClickListener != null) {
                onClickListener.onYesOnclick(content);
            }
        });

        cancleTv.setOnClickListener(v -> {
            if (onClickListener != null) {
                onClickListener.onNoClick();
            }
        });

    }

    public interface OnclickListener {
        void onYesOnclick(String content);

        void onNoClick();
    }

}
