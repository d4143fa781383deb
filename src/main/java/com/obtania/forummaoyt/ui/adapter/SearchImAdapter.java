/*
 * Shows IM user search results as rows with an avatar, a display name and an e-mail address, one
 * row per UserInfo. The name drives both the text and the avatar's text. The caller's list is kept
 * by reference and must not be null.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bumptech.glide.Glide;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ecerim.ui.CharAvatarView;

import java.util.List;

/**
 * IM users found by name (AddByNameActivity): avatar, nick name (or real name) and e-mail.
 */
public class SearchImAdapter extends BaseAdapter {
    private final Context context;
    private final List<IMBaseDefine.UserInfo> list;

    public SearchImAdapter(Context context, List<IMBaseDefine.UserInfo> list) {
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
            view = LayoutInflater.from(context).inflate(R.layout.search_chat, parent, false);
        }
        IMBaseDefine.UserInfo info = list.get(position);
        // The nick name is preferred, and the real name is used when the nick name is empty.
        String name = TextUtils.isEmpty(info.getUserNickName()) ? info.getUserRealName() : info.getUserNickName();
        ((TextView) view.findViewById(R.id.name_tv)).setText(name.replace("#buyer", ""));
        ((TextView) view.findViewById(R.id.email_tv)).setText(info.getEmail());
        CharAvatarView avatar = view.findViewById(R.id.headpic);
        // With no avatar URL, only the name is set on the avatar view. With a URL, Glide loads the
        // image into it, with a placeholder shown first.
        if (TextUtils.isEmpty(info.getAvatarUrl())) {
            avatar.setText(name);
        } else {
            Glide.with(context).load(info.getAvatarUrl()).placeholder(R.drawable.imageloadicon).into(avatar);
        }
        return view;
    }
}
