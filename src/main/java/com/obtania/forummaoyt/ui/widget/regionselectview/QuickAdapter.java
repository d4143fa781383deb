/*
 * Keeps its own item list and serves one row per item, either inflated from the layout or
 * recycled; getView sets the row helper's position and lets the subclass bind the item. clear and
 * replaceAll change the list and then notify, so the view rereads the count and the rows.
 */
package com.obtania.forummaoyt.ui.widget.regionselectview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over one row layout: subclasses fill a row in convert.
 */
public abstract class QuickAdapter<T> extends BaseAdapter {

    private final Context context;
    private final int layoutResId;
    /**
     * replaceAll copies the given elements in, so later changes to the caller's list do not reach
     * the adapter until it is called again.
     */
    private final List<T> data = new ArrayList<>();

    public QuickAdapter(Context context, int layoutResId) {
        this.context = context;
        this.layoutResId = layoutResId;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row's tag is cast back to its helper, so every row this adapter returns must
        // carry one.
        BaseAdapterHelper helper = convertView == null
                ? new BaseAdapterHelper(LayoutInflater.from(context).inflate(layoutResId, parent, false))
                : (BaseAdapterHelper) convertView.getTag();
        helper.position = position;
        convert(helper, getItem(position));
        return helper.convertView;
    }

    protected abstract void convert(BaseAdapterHelper helper, T item);

    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }

    public void replaceAll(List<T> items) {
        data.clear();
        data.addAll(items);
        notifyDataSetChanged();
    }
}
