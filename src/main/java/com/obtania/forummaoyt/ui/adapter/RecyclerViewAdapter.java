package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ForumConfig;

import java.util.ArrayList;

/**
 * Horizontal list of ForumConfig items. The last item's icon is loaded through SimpleDraweeView's
 * own setImageURI, and every other icon through Glide.
 */
public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.HorizontalViewHolder> {

    private Context context;
    private ArrayList<ForumConfig> mDatas;
    private OnItemClickLitener mOnItemClickLitener;

    /**
     * Sets m datas.
     *
     * @param mDatas the m datas
     */
    public void setmDatas(ArrayList<ForumConfig> mDatas) {
        // Replaces the backing list without notifying, so the caller must call a notify method for
        // the change to show.
        this.mDatas = mDatas;
    }

    /**
     * Sets on item click litener.
     *
     * @param mOnItemClickLitener the m on item click litener
     */
    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    /**
     * Instantiates a new Recycler view adapter.
     *
     * @param context the context
     * @param mDatas  the m datas
     */
    public RecyclerViewAdapter(Context context, ArrayList<ForumConfig> mDatas) {
        this.context = context;
        this.mDatas = mDatas;
    }

    @Override
    public HorizontalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new HorizontalViewHolder(LayoutInflater.from(context).inflate(R.layout.item_h_recyclerview,
                parent, false));
    }

    @Override
    public void onBindViewHolder(final HorizontalViewHolder holder, final int position) {
        // The holder is kept out of the recycle pool while it is bound, so its view and image load
        // are not handed to another position.
        holder.setIsRecyclable(false);
        final ForumConfig forumDisplay = mDatas.get(position);
        holder.h_r_title.setText(forumDisplay.getName());

        // Only the last position takes the setImageURI path, and there the icon must be non-null
        // because Uri.parse rejects null.
        if (position != mDatas.size() - 1) {
            Glide.with(context).load(forumDisplay.getIcon())
                    .into(holder.simpleDraweeView);//实现普通网络图片的加载展示功能
        } else {
            Uri uri = Uri.parse(forumDisplay.getIcon());
            holder.simpleDraweeView.setImageURI(uri);//实现普通网络图片的加载展示功能
        }

        // 如果设置了回调，则设置点击事件
        if (mOnItemClickLitener != null) {
            holder.itemView.setOnClickListener(v -> {
                // Reports the position captured at bind time, not the holder's current adapter
                // position.
                mOnItemClickLitener.onItemClick(holder.itemView, position);
            });
            holder.itemView.setOnLongClickListener(v -> {
                mOnItemClickLitener.onItemLongClick(holder.itemView, position);
                // Returning false leaves the long press unconsumed, so the click can also fire
                // when the finger lifts.
                return false;
            });
        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    class HorizontalViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView simpleDraweeView;
        private TextView h_r_title;

        private HorizontalViewHolder(View itemView) {
            super(itemView);
            simpleDraweeView = (SimpleDraweeView) itemView.findViewById(R.id.forum_h_image);
            h_r_title = (TextView) itemView.findViewById(R.id.h_r_title);
        }
    }

    /**
     * The interface On item click litener.
     */
    public interface OnItemClickLitener {

        /**
         * On item click.
         *
         * @param view     the view
         * @param position the position
         */
        void onItemClick(View view, int position);

        /**
         * On item long click.
         *
         * @param view     the view
         * @param position the position
         */
        void onItemLongClick(View view, int position);

    }
}
