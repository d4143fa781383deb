/*
 * The constructor tags the row view with its helper, so the helper can be found again from a
 * recycled view. getView caches findViewById results per id in a SparseArray, and the chainable
 * setters work through that cache. position is package-private and is set outside this class;
 * getPosition reads it.
 */
package com.obtania.forummaoyt.ui.widget.regionselectview;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

/**
 * View holder of one QuickAdapter row: finds views by id once and knows the row's position.
 */
public class BaseAdapterHelper {

    final View convertView;
    private final SparseArray<View> views = new SparseArray<>();
    int position;

    BaseAdapterHelper(View convertView) {
        this.convertView = convertView;
        convertView.setTag(this);
    }

    public int getPosition() {
        return position;
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T getView(int viewId) {
        View view = views.get(viewId);
        // A view that findViewById did not find is stored as null, which reads as absent, so the
        // lookup runs again on every call.
        if (view == null) {
            view = convertView.findViewById(viewId);
            views.put(viewId, view);
        }
        return (T) view;
    }

    public BaseAdapterHelper setText(int viewId, String text) {
        // getView's result is cast to TextView on assignment, so viewId must name a TextView or
        // the assignment throws ClassCastException.
        TextView view = getView(viewId);
        view.setText(text);
        return this;
    }

    public BaseAdapterHelper setTextColorRes(int viewId, int colorRes) {
        TextView view = getView(viewId);
        view.setTextColor(view.getResources().getColor(colorRes));
        return this;
    }
}
