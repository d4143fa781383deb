package com.obtania.forummaoyt.listener;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Scroll listener of the paged lists: onBottom runs when the list is scrolled down to its end,
 * where the next page gets loaded.
 */
public abstract class RycOnScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (dy > 0 && !recyclerView.canScrollVertically(1)) {
            onBottom();
        }
    }

    public void onBottom() {
    }
}
