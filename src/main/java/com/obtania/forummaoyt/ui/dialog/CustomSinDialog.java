/*
 * Shows a single-button dialog with message text and a confirm label, both given at construction.
 * onCreate inflates the layout, fills the views and wires the confirm tap to the listener.
 */
package com.obtania.forummaoyt.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ecerim.ui.dialog.CustomDialog;

public class CustomSinDialog extends Dialog {

	private TextView contentTv;

	private TextView confirmTv;
	private String content;
	private String confirm;

	public CustomSinDialog(Context context, int theme) {
		super(context, theme);
	}

	public CustomSinDialog(Context context, int theme, String content, String confirm) {
		super(context, theme);
		this.content = content;
		this.confirm = confirm;
	}

	/**
	 * The listener type comes from CustomDialog, so the same listener instances can be used with
	 * both dialogs.
	 */
	private CustomDialog.onYesOnclickListener yesOnclickListener;

	public void setYesOnclickListener(CustomDialog.onYesOnclickListener listener) {
		this.yesOnclickListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.custom_sin_dialog);
		// Outside taps do not close the dialog, and confirm does not dismiss it either; the
		// listener must call dismiss.
		setCanceledOnTouchOutside(false);
		findView();
		initView();
		initEvent();
		
	}

	private void findView() {
		contentTv = (TextView) this.findViewById(R.id.content_tv);

		confirmTv = (TextView) this.findViewById(R.id.confirm);
	}

	private void initView() {
		// An empty message keeps the layout's default text.
		if (!TextUtils.isEmpty(content)) {
			contentTv.setText(content);
		}

		// With an empty confirm label the only button is hidden, so no tap reaches the listener.
		if (!TextUtils.isEmpty(confirm)) {
			confirmTv.setText(confirm);
		} else {
			confirmTv.setVisibility(View.GONE);
		}
	}

	private void initEvent() {
		confirmTv.setOnClickListener(v -> {
			if (yesOnclickListener != null) {
				yesOnclickListener.onYesOnclick();
			}
		});

	}

	public interface onYesOnclickListener {
		public void onYesOnclick();
	}

}
