/*
 * A login consent dialog that shows an optional title and message and lets an agreement checkbox
 * control its login button. The constructor and the chained setters only store text. When the
 * dialog is first shown, onCreate inflates the layout, initView reads that text and wires the
 * checkbox, and initEvent attaches the button handler. Taps on the button go to the
 * OnClickBottomListener, because the dialog never dismisses itself.
 */
package com.obtania.forummaoyt.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obtania.forummaoyt.R;

public class AuthDialog extends Dialog {
	private String titleStr, msg;
	private TextView title, message;
	private Button login_com_btn;
	private Context context;
	public OnClickBottomListener onClickBottomListener;
	private CheckBox auth_agree_cb;

	public AuthDialog(@NonNull Context context, String titleStr, String msg) {
		super(context, R.style.CustomDialog); //添加风格
		this.context = context;
		this.titleStr = titleStr;
		this.msg = msg;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auth_dialog_layout);
		// Tapping outside does not close the dialog, so the user has to act on the checkbox and
		// the button.
		setCanceledOnTouchOutside(false);
		// initView must run before initEvent, because initEvent uses the button that initView
		// looks up.
		initView();
		initEvent();
	}

	private void initEvent() {
		login_com_btn.setOnClickListener(v -> {
			// The listener is read at click time, so it may be set before or after the dialog is
			// shown; without one the tap is ignored.
			if (onClickBottomListener != null) {
				onClickBottomListener.onPositiveClick();
			}

		});
	}

	@Override
	public void show() {
		super.show();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		login_com_btn = (Button) findViewById(R.id.login_com_btn);
		title = (TextView) findViewById(R.id.title);
		message = (TextView) findViewById(R.id.message);
		auth_agree_cb = (CheckBox) findViewById(R.id.auth_agree_cb);

		// 勾选同意后才可点击按钮
		auth_agree_cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
			// This runs only when the box changes, so until the first toggle the button's state
			// comes from the layout.
			if (isChecked) {
				login_com_btn.setEnabled(true);
				login_com_btn.setBackground(context.getResources().getDrawable(R.drawable.login_bt_background));
			} else {
				login_com_btn.setEnabled(false);
				login_com_btn.setBackground(context.getResources().getDrawable(R.drawable.enabled_gray));
			}
		});

		// An empty or null title hides its view instead of leaving a blank line, and the message
		// below follows the same rule.
		if (TextUtils.isEmpty(titleStr)) {
			title.setVisibility(View.GONE);
		} else {
			title.setVisibility(View.VISIBLE);
			title.setText(titleStr);
		}
		if (TextUtils.isEmpty(msg)) {
			message.setVisibility(View.GONE);
		} else {
			message.setVisibility(View.VISIBLE);
			message.setText(msg);
		}


	}

	public AuthDialog setOnClickBottomListener(OnClickBottomListener onClickBottomListener) {
		this.onClickBottomListener = onClickBottomListener;
		return this;
	}


	/**
	 * This has effect only if called before the dialog is first shown, because initView copies msg
	 * into the view once.
	 */
	public AuthDialog setMessage(String msg) {
		this.msg = msg;
		return this;
	}

	public AuthDialog setTitle(String title) {
		this.titleStr = title;
		return this;
	}

	/**
	 * Call this only after the dialog has been created; before onCreate the checkbox field is
	 * still null.
	 */
	public boolean isCheck() {
		if (auth_agree_cb.isChecked()) {
			return true;
		} else {
			return false;
		}
	}

	public interface OnClickBottomListener {
		/**
		 * 点击登录按钮事件
		 */
		public void onPositiveClick();
	}

}
