/*
 * Lists recommended or searched forum groups, one row per element, with an icon, name, description
 * and member count. Every field is written on each bind, so recycled rows keep nothing from
 * earlier items. A null list counts as zero rows.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.QunzutuijianModle;

import java.util.List;

/**
 * Recommended or searched forum groups (QunzuSearchActivity): icon, name, description and member
 * count.
 */
public class QunzutuijianAdpter extends BaseAdapter {
    private final Context context;
    private final List<QunzutuijianModle.DataBean> list;

    public QunzutuijianAdpter(Context context, List<QunzutuijianModle.DataBean> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // With null the count is 0, so the list never asks for items or views.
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
            view = LayoutInflater.from(context).inflate(R.layout.item_qunzutuijian, parent, false);
        }
        QunzutuijianModle.DataBean bean = list.get(position);
        // The placeholder shows until Glide finishes loading the group icon.
        Glide.with(context).load(bean.getIcon()).placeholder(R.drawable.imageloadicon)
                .into((SimpleDraweeView) view.findViewById(R.id.qunzu_icon));
        ((TextView) view.findViewById(R.id.qunzu_name)).setText(bean.getName());
        ((TextView) view.findViewById(R.id.qunzu_desc)).setText(bean.getDescription());
        ((TextView) view.findViewById(R.id.qunzu_num)).setText(bean.getMembernum() + "人");
        return view;
    }
}
