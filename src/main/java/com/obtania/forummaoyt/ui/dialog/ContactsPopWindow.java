/*
 * Shows a small popup menu with three choices: add contact, create group and join group. Each
 * choice calls the matching OnClickBack method and then closes the popup. Create group passes the
 * stored createChat string to back.
 */
package com.obtania.forummaoyt.ui.dialog;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.obtania.forummaoyt.R;

public class ContactsPopWindow extends PopupWindow {
	private View view;
	private Context context;
	private ListView listView;

	private OnClickBack onClickBack;
	/**
	 * Passed unchanged to back when create group is tapped; it stays "0" unless setCreateChat is
	 * called first.
	 */
	private String createChat = "0";

	public void setOnClickBack(OnClickBack onClickBack) {
		this.onClickBack = onClickBack;
	}

	public interface OnClickBack {
		void back(String creatChat);

		void joinFriend();

		void joinGroup();
	}

	public ContactsPopWindow(Context context) {
		this(context, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public ContactsPopWindow(Context context, int width, int height) {
		this.context = context;
		this.setWidth(width);
		this.setHeight(height);
		this.setFocusable(true);// 设置弹出窗体可点击
		this.setTouchable(true);
		this.setOutsideTouchable(true);
		// A background drawable is needed for outside touches to close the popup.
		this.setBackgroundDrawable(new BitmapDrawable());
		view = LayoutInflater.from(context).inflate(R.layout.popwin_menu, null);
		this.setContentView(view);// 设置弹出窗体显示的视图
		this.setAnimationStyle(R.style.pop_animation);
		initData();
	}

	/**
	 * 初始化视图
	 */
	private void initData() {
		RelativeLayout addContactLayout = view.findViewById(R.id.add_contact_layout);
		RelativeLayout createGroupLayout = view.findViewById(R.id.create_group_layout);
		RelativeLayout addGroupLayout = view.findViewById(R.id.add_group_layout);

		// Every option closes the popup whether or not a callback is set.
		addContactLayout.setOnClickListener(v -> {
			if (onClickBack != null) {
				onClickBack.joinFriend();
			}
			dismiss();
		});
		createGroupLayout.setOnClickListener(v -> {
			if (onClickBack != null) {
				onClickBack.back(createChat);
			}
			dismiss();
		});
		addGroupLayout.setOnClickListener(v -> {
			if (onClickBack != null) {
				onClickBack.joinGroup();
			}
			dismiss();
		});
	}

	public void setCreateChat(String createChat) {
		this.createChat = createChat;
	}

}
