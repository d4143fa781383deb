/*
 * Shows a bottom-anchored dialog with five actions (alter, delete, comment, report, cancel) for
 * one thread. Callers set the ViewThread and position before any tap, and each action passes that
 * pair to the onYesOnclickListener. The label given to the constructor decides in onCreate whether
 * the alter and delete rows are shown.
 */
package com.obtania.forummaoyt.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ViewThread;

public class BottomDialog extends Dialog {
	private RelativeLayout alterLayout;
	private RelativeLayout delteLayout;
	private RelativeLayout pinglunLayout;
	private RelativeLayout jubaoLayout;
	private RelativeLayout cancleLayout;
	/**
	 * Set through setViewThread before a tap; the listener gets whatever is stored at click time,
	 * null if nothing was set.
	 */
	private ViewThread viewThread;
	private int postion;
	/**
	 * Read only in onCreate, so a later setLable does not change which rows are visible.
	 */
	private int lable;

	public BottomDialog(Context context, int themeResId, int lable) {
		super(context, themeResId);
		this.lable = lable;
	}

	private onYesOnclickListener yesOnclickListener;

	public void setYesOnclickListener(onYesOnclickListener listener) {
		this.yesOnclickListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bottom_pop_window);
		setCanceledOnTouchOutside(true);
		try {
			// getWindow can be null; the NullPointerException is caught, and the dialog then keeps
			// its default placement.
			Window win = this.getWindow();
			win.setGravity(Gravity.BOTTOM);
			WindowManager.LayoutParams swlp = win.getAttributes();
			// With bottom gravity, y moves the dialog 20 pixels up from the bottom edge.
			swlp.y = 20;
			win.setAttributes(swlp);
		} catch (NullPointerException e) {
			e.getMessage();
		}
		findView();
		initView();
		// This must come after findView, because it hides views that findView looks up.
		initIsVisiable(lable);
	}

	private void findView() {
		alterLayout = (RelativeLayout) this.findViewById(R.id.alter_layout);
		delteLayout = (RelativeLayout) this.findViewById(R.id.delete_layout);
		pinglunLayout = (RelativeLayout) this.findViewById(R.id.pinglun_layout);
		jubaoLayout = (RelativeLayout) this.findViewById(R.id.jubao_layout);
		cancleLayout = (RelativeLayout) this.findViewById(R.id.cancle_layout);
	}

	private void initView() {

		// No action dismisses the dialog itself; the listener has to call dismiss, including for
		// cancel.
		alterLayout.setOnClickListener(v -> {
			if (yesOnclickListener != null) {
				yesOnclickListener.alterOnclick(viewThread, postion);
			}
		});
		delteLayout.setOnClickListener(v -> {
			if (yesOnclickListener != null) {
				yesOnclickListener.deleteOnClick(viewThread, postion);
			}
		});
		pinglunLayout.setOnClickListener(v -> {
			if (yesOnclickListener != null) {
				yesOnclickListener.pinglubOnClick(viewThread, postion);
			}
		});
		jubaoLayout.setOnClickListener(v -> {
			if (yesOnclickListener != null) {
				yesOnclickListener.jubaoOnClick(viewThread, postion);
			}
		});
		cancleLayout.setOnClickListener(v -> {
			if (yesOnclickListener != null) {
				yesOnclickListener.cancleOnClick(viewThread, postion);
			}
		});
	}

	public interface onYesOnclickListener {
		public void alterOnclick(ViewThread viewThread, int postion);

		public void deleteOnClick(ViewThread viewThread, int postion);

		public void pinglubOnClick(ViewThread viewThread, int postion);

		public void jubaoOnClick(ViewThread viewThread, int postion);

		public void cancleOnClick(ViewThread viewThread, int postion);
	}

	private void initIsVisiable(int lable) {
		// Only a label of 1 hides alter and delete; any other value shows all five rows.
		if (1 == lable) {
			alterLayout.setVisibility(View.GONE);
			delteLayout.setVisibility(View.GONE);
		}
	}

	public int getLable() {
		return lable;
	}

	public void setLable(int lable) {
		this.lable = lable;
	}

	public int getPostion() {
		return postion;
	}

	public void setPostion(int postion) {
		this.postion = postion;
	}

	public ViewThread getViewThread() {
		return viewThread;
	}

	public void setViewThread(ViewThread viewThread) {
		this.viewThread = viewThread;
	}
}
