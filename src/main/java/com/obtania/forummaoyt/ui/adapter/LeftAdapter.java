/*
 * Feeds a ListView with one text row per board group, showing the group's name. Rows are reused
 * when recycled, and positions serve as ids.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.BlockGroup;

import java.util.List;

/**
 * Left column of the board pickers: one row per board group (forum/forumGroups).
 */
public class LeftAdapter extends BaseAdapter {
    /**
     * Kept by reference from the caller; it must not be null, because getCount calls size()
     * directly.
     */
    private final List<BlockGroup> blockGroups;
    private final Context context;

    public LeftAdapter(List<BlockGroup> blockGroups, Context context) {
        this.blockGroups = blockGroups;
        this.context = context;
    }

    @Override
    public int getCount() {
        return blockGroups.size();
    }

    @Override
    public Object getItem(int i) {
        return blockGroups.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_left_lv, viewGroup, false);
        }
        ((TextView) view.findViewById(R.id.group_name)).setText(blockGroups.get(i).getName());
        return view;
    }
}
