/*
 * An enrollment confirmation that shows a company, a participant and a phone number and reports
 * the user's choice through OnclickListener. The values are fixed at construction. When the dialog
 * is first shown, onCreate inflates the layout and applies the outside-touch flag. Then findView,
 * initData and initEvent run in that order, because the later steps use the views that findView
 * looks up. No handler dismisses the dialog, so closing it is up to the listener.
 */
package com.obtania.forummaoyt.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obtania.forummaoyt.R;

public class EnrollDialog extends Dialog {
	private Context context;
	private boolean cacncel;
	private String companyName, username, phoneNumber;
	private TextView company, participant, phone, enroll_tip_bottom;
	private Button dialogcontinue;
	private Button dialogcancel;
	private OnclickListener onClickListener;

	public EnrollDialog(@NonNull Context context, boolean cancel, String companyName, String username, String phoneNumber) {
		super(context, R.style.DialogTheme);
		this.context = context;
		this.cacncel = cancel;
		this.companyName = companyName;
		this.username = username;
		this.phoneNumber = phoneNumber;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_enroll_layout);
		// The cancel constructor argument only controls whether an outside touch closes the
		// dialog.
		setCanceledOnTouchOutside(cacncel);
		findView();
		initData();
		initEvent();
	}

	public void setOnClickListener(OnclickListener listener) {
		this.onClickListener = listener;
	}

	private void findView() {
		company = findViewById(R.id.enroll_company_tv);
		participant = findViewById(R.id.enroll_participant_tv);
		phone = findViewById(R.id.enroll_phone_tv);
		dialogcontinue = findViewById(R.id.enroll_continue_btn);
		dialogcancel = findViewById(R.id.enroll_cancel_btn);
		enroll_tip_bottom = findViewById(R.id.enroll_tip_bottom);
	}

	private void initData() {
		company.setText(companyName);
		participant.setText(username);
		phone.setText(phoneNumber);
		setTipBottome();
	}

	private void initEvent() {
		dialogcancel.setOnClickListener(v -> {
			// The listener is checked on each tap, so taps made before setOnClickListener is
			// called are ignored.
			if (null != this.onClickListener) {
				onClickListener.onCancelClick();
			}
		});

		dialogcontinue.setOnClickListener(v -> {
			if (null != this.onClickListener) {
				// This hands back the same values the dialog was built with, because nothing in
				// the dialog edits them.
				onClickListener.onEnrollClick(companyName, username, phoneNumber);
			}
		});
	}

	SpannableString accountCenter;

	/**
	 * Builds the bottom tip from three appended strings: plain text, a clickable link-styled
	 * middle part, then more plain text.
	 */
	private void setTipBottome() {
		enroll_tip_bottom.setText(context.getResources().getString(R.string.enroll_tip_bottom_one));

		accountCenter = new SpannableString(context.getResources().getString(R.string.enroll_tip_bottom_two));
		accountCenter.setSpan(new ClickableSpan() {
			@Override
			public void onClick(@NonNull View widget) {
				if (null != onClickListener) {
					onClickListener.onToAccountCenterClick();
				}
			}

			@Override
			public void updateDrawState(@NonNull TextPaint ds) {
				super.updateDrawState(ds);
				// Colors the link text and removes the underline that the base span draws.
				ds.setColor(context.getResources().getColor(R.color.title_bg));
				ds.setUnderlineText(false);  //不显示下划线
			}
		}, 0, accountCenter.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		enroll_tip_bottom.append(accountCenter);

		SpannableString tipThree = new SpannableString(context.getResources().getString(R.string.enroll_tip_bottom_three));
		enroll_tip_bottom.append(tipThree);

		// Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
		enroll_tip_bottom.setMovementMethod(LinkMovementMethod.getInstance());
	}

	public interface OnclickListener {

		void onCancelClick();

		void onEnrollClick(String companyName, String username, String phoneNumber);

		void onToAccountCenterClick();
	}

}
