/*
 * Backs a ListView of favourite threads, with one item_collects row per entry showing its subject.
 * setList swaps the backing list without notifying the view, so the caller refreshes the list
 * after a swap.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.model.FavoratesModle;

import java.util.List;

/**
 * Rows of the favourites list: the subject of each favourite thread.
 */
public class ColloctsAdpters extends BaseAdapter {
    private final Context context;
    private List<FavoratesModle.DataBean.ListBean> list;

    public ColloctsAdpters(Context context, List<FavoratesModle.DataBean.ListBean> list) {
        this.context = context;
        this.list = list;
    }

    public List<FavoratesModle.DataBean.ListBean> getList() {
        return list;
    }

    public void setList(List<FavoratesModle.DataBean.ListBean> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the view asks for no rows before data arrives.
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
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, and only its subject text is set again.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_collects, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.collect_subject_tv)).setText(list.get(position).getSubject());
        return convertView;
    }
}
