/*
 * Shows a three-entry popup menu (my posts, my replies, new post). Each entry calls the matching
 * OnClickBack method when one is set, then closes the popup.
 */
package com.obtania.forummaoyt.ui.dialog;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.obtania.forummaoyt.R;

public class IndexPopWindow extends PopupWindow {
	private Context context;
	private View view;

	private OnClickBack onClickBack;

	public interface OnClickBack {

		void send();

		void reply();

		void newtiezi();
	}

	public void setOnClickBack(OnClickBack onClickBack) {
		this.onClickBack = onClickBack;
	}

	public IndexPopWindow(Context context) {
		this(context, LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Builds the popup from the given size, then inflates and wires the menu; the one-argument
	 * form wraps content both ways.
	 */
	public IndexPopWindow(Context context, int width, int height) {
		this.context = context;
		this.setWidth(width);
		this.setHeight(height);
		this.setFocusable(true);
		this.setTouchable(true);
		this.setOutsideTouchable(true);
		// Outside touches close the popup only when a background drawable is set.
		this.setBackgroundDrawable(new BitmapDrawable());
		view = LayoutInflater.from(context).inflate(
				R.layout.index_pop_window, null);
		this.setContentView(view);
		this.setAnimationStyle(R.style.pop_animation);
		initData();
	}

	private void initData() {
		RelativeLayout sendLayout = view
				.findViewById(R.id.my_send_layout);
		RelativeLayout replyLayout = view
				.findViewById(R.id.my_reply_layout);
		RelativeLayout newLayout = view
				.findViewById(R.id.new_tiezi_layout);
		// Each entry closes the popup even when no callback is registered.
		sendLayout.setOnClickListener(v -> {
			if (onClickBack != null) {
				onClickBack.send();
			}
			dismiss();
		});
		replyLayout.setOnClickListener(v -> {
			if (onClickBack != null) {
				onClickBack.reply();
			}
			dismiss();
		});
		newLayout.setOnClickListener(v -> {
			if (onClickBack != null) {
				onClickBack.newtiezi();
			}
			dismiss();
		});
	}
}
