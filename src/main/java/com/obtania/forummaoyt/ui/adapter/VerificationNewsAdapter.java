/*
 * Lists received friend requests, one row each, with the sender's avatar, user name, the request
 * note and a state label. The status string is mapped to an index into a fixed label array. The
 * caller's list is kept by reference and must not be null.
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
import com.obtania.forummaoyt.bean.VerificationNews;

import java.util.List;

/**
 * Friend requests received (NewFsActivity): who asked, the request text and its state
 * (status 0 waiting, 1 accepted, 2 refused, 3 expired).
 */
public class VerificationNewsAdapter extends BaseAdapter {
    /**
     * Indexed by status code, 0 to 3.
     */
    private static final String[] STATES = {"等待验证", "已添加", "已拒绝", "已过期"};
    private final Context context;
    private final List<VerificationNews> list;

    public VerificationNewsAdapter(Context context, List<VerificationNews> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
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
            view = LayoutInflater.from(context).inflate(R.layout.item_verification_news, parent, false);
        }
        VerificationNews news = list.get(position);
        Glide.with(context).load(news.getMember_icon()).placeholder(R.drawable.imageloadicon)
                .into((ImageView) view.findViewById(R.id.headpic));
        ((TextView) view.findViewById(R.id.name_tv)).setText(news.getUsername());
        ((TextView) view.findViewById(R.id.note_tv)).setText(news.getNote());
        // Any status other than "1", "2" or "3", null and "0" included, becomes 0, so the index
        // always stays inside STATES. For example, "2" gives STATES[2].
        int status = "1".equals(news.getStatus()) ? 1 : "2".equals(news.getStatus()) ? 2
                : "3".equals(news.getStatus()) ? 3 : 0;
        ((TextView) view.findViewById(R.id.status_tv)).setText(STATES[status]);
        return view;
    }
}
