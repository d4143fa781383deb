/*
 * Shows recommended or searched members as rows with an avatar and user name, one row per list
 * element. A null list counts as zero rows.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.TuiHaoyouModel;

import java.util.List;

/**
 * Recommended or searched members (HaoYouAddactivity, FragmentChat): avatar and user name.
 */
public class HaoyoujianAdpter extends BaseAdapter {
    private final Context context;
    private final List<TuiHaoyouModel.DataBean.ListBean> list;

    public HaoyoujianAdpter(Context context, List<TuiHaoyouModel.DataBean.ListBean> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // With null the count is 0, so the ListView never asks for items or views.
        return list == null ? 0 : list.size();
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
            view = LayoutInflater.from(context).inflate(R.layout.itemlisview_tuijian_layout, parent, false);
            // The member-count view is hidden only once, when the row is inflated. Rows this
            // adapter recycles were all inflated here, so they keep it hidden.
            view.findViewById(R.id.membernum).setVisibility(View.GONE);
        }
        TuiHaoyouModel.DataBean.ListBean bean = list.get(position);
        ((TextView) view.findViewById(R.id.groupname)).setText(bean.getUsername());
        // The placeholder shows until Glide finishes loading the member icon.
        Glide.with(context).load(bean.getMember_icon()).placeholder(R.drawable.imageloadicon)
                .into((ImageView) view.findViewById(R.id.group_image));
        return view;
    }
}
