/*
 * RecyclerView adapter over red-envelope records. The Holder looks up the three text views once
 * per inflated row, and onBindViewHolder fills them from the item at that position. setmDatas
 * swaps the list without notifying, so the caller must follow it with notifyAdapter or another
 * notify call.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.HongBao;
import com.obtania.forummaoyt.helper.HelperDate;

import java.util.List;

/**
 * The user's inquiry red envelopes (HongBaoActivity): who it came from, when, and until when it
 * can be used.
 */
public class HongBaoAdapter extends RecyclerView.Adapter<HongBaoAdapter.Holder> {
    private final Context context;
    private List<HongBao> mDatas;

    public HongBaoAdapter(Context context, List<HongBao> mDatas) {
        this.context = context;
        this.mDatas = mDatas;
    }

    /** Replaces the list; the caller notifies. */
    public void setmDatas(List<HongBao> mDatas) {
        this.mDatas = mDatas;
    }

    /** Redraws every row after the shared list changed in place. */
    public void notifyAdapter() {
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_hongbao, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // mDatas must not be null here or in getItemCount, since both use it directly.
        HongBao hongBao = mDatas.get(position);
        holder.from.setText(hongBao.getSender_name());
        // The added time is formatted to the minute. The expiry is formatted to the day and has
        // "过期" appended, for example "2020-01-31过期" for an expiry on that day.
        holder.time.setText(HelperDate.timeStamp2Date(hongBao.getAddtime(), "yyyy-MM-dd HH:mm"));
        holder.expiry.setText(HelperDate.timeStamp2Date(hongBao.getExpiry(), "yyyy-MM-dd") + "过期");
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    /**
     * Caches the row's views at creation so binding needs no findViewById.
     */
    static class Holder extends RecyclerView.ViewHolder {
        private final TextView from;
        private final TextView time;
        private final TextView expiry;

        Holder(View itemView) {
            super(itemView);
            from = itemView.findViewById(R.id.hongbao_from_tv);
            time = itemView.findViewById(R.id.hongbao_time_tv);
            expiry = itemView.findViewById(R.id.hongbao_expiry_tv);
        }
    }
}
