/*
 * Binds a list of forum group members to grid cells. Each call reuses the recycled cell if there
 * is one, or inflates the member layout, then writes the display name and loads the avatar.
 * Positions double as item ids.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupUser;
import com.obtania.forummaoyt.ecerim.ui.CharAvatarView;

import java.util.List;

/**
 * Member grid of a forum group (GroupDetailActivity): avatar and group nickname (else user name).
 */
public class GroudUserAdapter extends BaseAdapter {
    private final Context context;
    /**
     * The adapter keeps the caller's list as is and does not copy it, so edits to it appear once
     * the caller calls notifyDataSetChanged.
     */
    private final List<GroupUser> list;

    public GroudUserAdapter(Context context, List<GroupUser> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_qunzu_user, parent, false);
        }
        GroupUser user = list.get(position);
        // A null or empty note falls back to the user name; with note "" and username "li" the
        // cell shows "li".
        String name = TextUtils.isEmpty(user.getNote()) ? user.getUsername() : user.getNote();
        ((TextView) view.findViewById(R.id.h_r_title)).setText(name);
        CharAvatarView avatar = view.findViewById(R.id.forum_h_image);
        // The avatar view gets the same name as text, and Glide then loads the icon into that same
        // view.
        avatar.setText(name);
        Glide.with(context).load(user.getIcon()).into(avatar);
        return view;
    }
}
