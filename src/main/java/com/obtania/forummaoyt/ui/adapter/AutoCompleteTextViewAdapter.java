/*
 * Feeds an AutoCompleteTextView from a list of past search words. The filter scans history from
 * its end and keeps up to maxCount distinct words that contain the typed text, ignoring case. It
 * then appends the CLEAR row if any word matched. publishResults swaps in the shown list that
 * getCount, getItem and getView read. Choosing the CLEAR row puts empty text into the box instead
 * of its label.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop-down of past query words: the newest words (at most maxCount) containing the typed text,
 * followed by a "清空搜索记录" row whenever any word is shown.
 */
public class AutoCompleteTextViewAdapter extends BaseAdapter implements Filterable {
    public static final String CLEAR = "清空搜索记录";
    private final Context context;
    private final ArrayList<String> history;
    private final int maxCount;
    /**
     * publishResults replaces this list rather than changing it, so the views always reflect the
     * last filter result. It is empty until the first filtering.
     */
    private List<String> shown = new ArrayList<>();

    public AutoCompleteTextViewAdapter(Context context, ArrayList<String> history, int maxCount) {
        this.context = context;
        this.history = history;
        this.maxCount = maxCount;
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public Object getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_dropdown_item_1line, parent, false));
        view.setText(shown.get(position));
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null constraint becomes the empty string, which every word contains, so all
                // words qualify.
                String typed = constraint == null ? "" : constraint.toString().toLowerCase();
                List<String> found = new ArrayList<>();
                // The scan starts at the last entry, so later-added words come first. For example,
                // history [a, ab, abc] with typed "ab" and maxCount 2 gives [abc, ab], then CLEAR.
                for (int i = history.size() - 1; i >= 0 && found.size() < maxCount; i--) {
                    String word = history.get(i);
                    // found.contains keeps each word only once even when history repeats it. That
                    // check is case-sensitive, so words differing only in case give two rows.
                    if (word.toLowerCase().contains(typed) && !found.contains(word)) {
                        found.add(word);
                    }
                }
                if (!found.isEmpty()) {
                    found.add(CLEAR);
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                shown = (List<String>) results.values;
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // The CLEAR row converts to empty text, so selecting it leaves the box blank.
                return CLEAR.equals(resultValue) ? "" : (String) resultValue;
            }
        };
    }
}
