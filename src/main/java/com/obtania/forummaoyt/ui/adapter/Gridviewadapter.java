/*
 * Backs BalanceActivity's grid of recharge levels, each cell formatted through Util.FormatNumber.
 * A cell names the points bought and adds the gift points when they are non-zero. The cell at
 * position presspoint gets white text on the yellow-border background. Every other cell gets the
 * grey border, with grey text when its enable is "0" and black text otherwise. setPresspoint does
 * not refresh the grid, so the caller notifies the adapter afterwards.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.model.ForpayLevel;
import com.obtania.forummaoyt.util.Util;

import java.util.List;

/**
 * Recharge levels of BalanceActivity's grid: points bought (and given), the pressed level
 * highlighted, levels that can't be chosen greyed.
 */
public class Gridviewadapter extends BaseAdapter {
    private final Context context;
    private final List<ForpayLevel.Point> list;
    /**
     * -1 matches no position, so no cell is highlighted until setPresspoint is called.
     */
    private int presspoint = -1;

    public Gridviewadapter(Context context, List<ForpayLevel.Point> list) {
        this.context = context;
        this.list = list;
    }

    public List<ForpayLevel.Point> getList() {
        return list;
    }

    public void setPresspoint(int presspoint) {
        this.presspoint = presspoint;
    }

    @Override
    public int getCount() {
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
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_gridview_level, parent, false);
        }
        TextView textView = convertView.findViewById(R.id.level_tv);
        ForpayLevel.Point point = list.get(position);
        String text = "充值" + Util.FormatNumber(point.getPoint());
        // With a gift of 0 only the bought amount and 积分 show; otherwise the gift amount follows
        // in parentheses.
        textView.setText(point.getGiftpoint() != 0 ? text + "送(" + Util.FormatNumber(point.getGiftpoint()) + ")积分" : text + "积分");
        // Both branches set the text colour and the background, so a recycled cell never keeps
        // another cell's highlight.
        if (position == presspoint) {
            textView.setTextColor(context.getResources().getColor(R.color.white));
            textView.setBackgroundResource(R.drawable.buttomyellowborder);
        } else {
            // The pressed check comes first, so a level whose enable is "0" still shows
            // highlighted when its position equals presspoint.
            textView.setTextColor(context.getResources().getColor("0".equals(point.getEnable()) ? R.color.textgray : R.color.dialgtextblack));
            textView.setBackgroundResource(R.drawable.buttongrayboard);
        }
        return convertView;
    }
}
