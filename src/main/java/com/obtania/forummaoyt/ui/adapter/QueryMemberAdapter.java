/*
 * Binds mixed search results, one row each, with an avatar, a name and a signature. The flag of
 * each entry decides what is appended to the name. setArrayList swaps the list and redraws at
 * once. The caller's list is kept by reference and must not be null, because getCount calls size()
 * on it.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.FriendBean;

import java.util.ArrayList;

/**
 * Search results of QueryActivity: friends (remark group shown), members or forum groups
 * (description and member count).
 */
public class QueryMemberAdapter extends BaseAdapter {
    private final Context context;
    private ArrayList<FriendBean> list;

    public QueryMemberAdapter(Context context, ArrayList<FriendBean> list) {
        this.context = context;
        this.list = list;
    }

    public void setArrayList(ArrayList<FriendBean> list) {
        this.list = list;
        notifyDataSetChanged();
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
            view = LayoutInflater.from(context).inflate(R.layout.item_group_layout, parent, false);
            // The online icon of the shared layout is hidden once, when the row is inflated.
            view.findViewById(R.id.onoffline).setVisibility(View.GONE);
        }
        FriendBean bean = list.get(position);
        // The real name is preferred, and the user name is used when the real name is empty.
        String name = TextUtils.isEmpty(bean.getRealname()) ? bean.getUsername() : bean.getRealname();
        // FRIEND with a group name appends it in full-width parentheses, giving "li（Work）". QUNZU
        // with member count "12" gives "li（12人）". Any other flag, or an empty extra, leaves the
        // name bare.
        if ("FRIEND".equals(bean.getFlag()) && !TextUtils.isEmpty(bean.getGname())) {
            name += "（" + bean.getGname() + "）";
        } else if ("QUNZU".equals(bean.getFlag()) && !TextUtils.isEmpty(bean.getMembernum())) {
            name += "（" + bean.getMembernum() + "人）";
        }
        ((TextView) view.findViewById(R.id.groupname)).setText(name);
        ((TextView) view.findViewById(R.id.html)).setText(bean.getSignhtml() == null ? "" : Html.fromHtml(bean.getSignhtml()));
        Glide.with(context).load(bean.getMembericon()).placeholder(R.drawable.imageloadicon)
                .into((ImageView) view.findViewById(R.id.group_image));
        return view;
    }
}
