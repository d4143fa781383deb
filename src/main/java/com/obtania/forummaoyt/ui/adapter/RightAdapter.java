/*
 * Lists the boards of one board group, one row per Forum, with an icon, a name and thread and post
 * counts. lable decides on each bind whether the count block is visible. A null list counts as
 * zero rows.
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
import com.obtania.forummaoyt.bean.Forum;

import java.util.List;

/**
 * Right column of the board pickers: the boards of the chosen group. lable 0 (all boards) shows
 * each board's thread and post counts, lable 1 (the composer's picker) only icon and name.
 */
public class RightAdapter extends BaseAdapter {
    private final Context context;
    private final List<Forum> forums;
    /**
     * Only the value 1 hides the count block; any other value shows it.
     */
    private final int lable;

    public RightAdapter(Context context, List<Forum> forums, int lable) {
        this.context = context;
        this.forums = forums;
        this.lable = lable;
    }

    @Override
    public int getCount() {
        return forums == null ? 0 : forums.size();
    }

    @Override
    public Object getItem(int i) {
        return forums.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_right_lv, viewGroup, false);
        }
        Forum forum = forums.get(i);
        Glide.with(context).load(forum.getIcon()).placeholder(R.drawable.imageloadicon)
                .into((SimpleDraweeView) view.findViewById(R.id.forum_h_image));
        ((TextView) view.findViewById(R.id.forms_name)).setText(forum.getName());
        ((TextView) view.findViewById(R.id.theme_tv)).setText("主题：" + forum.getThreads());
        ((TextView) view.findViewById(R.id.replies_tv)).setText("回帖：" + forum.getPosts());
        // Visibility is set both ways on every bind, so a recycled row always matches lable.
        view.findViewById(R.id.forum_count_layout).setVisibility(lable == 1 ? View.GONE : View.VISIBLE);
        return view;
    }
}
