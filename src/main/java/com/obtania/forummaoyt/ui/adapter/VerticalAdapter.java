/*
 * Binds ForumDisplay posts to RecyclerView rows with subject, author, reply and view counts,
 * last-post time and a review-status strip. A label number fixed at construction picks the layout:
 * 1 hides the view count and shows a message body, and any other value shows the view count. A
 * numeric state string drives the review strip: 30 or empty hides it, 10 and 20 show an in-review
 * notice, and 40 and 50 show a failure notice with the remark. Click and long-click go to an
 * optional listener, which gets the row's position at tap time.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ForumDisplay;

import java.util.ArrayList;

public class VerticalAdapter extends RecyclerView.Adapter<VerticalAdapter.VerticalViewHolder> {

    private Context context;
    private ArrayList<ForumDisplay> mDatas;
    /**
     * Layout mode read on each bind. Only the value 1 is treated specially.
     */
    private int lable;
    private OnItemClickLitener mOnItemClickLitener;

    /**
     * Sets on item click litener.
     *
     * @param mOnItemClickLitener the m on item click litener
     */
    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    /**
     * Instantiates a new Vertical adapter.
     *
     * @param context the context
     * @param mDatas  the m datas
     * @param lable   the lable
     */
    public VerticalAdapter(Context context, ArrayList<ForumDisplay> mDatas, int lable) {
        this.context = context;
        this.mDatas = mDatas;
        this.lable = lable;
    }

    @Override
    public VerticalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VerticalViewHolder(LayoutInflater.from(context).inflate(R.layout.item_recyclerview,
                parent, false));
    }

    @Override
    public void onBindViewHolder(final VerticalViewHolder holder, int position) {
        // The holder is kept out of RecyclerView's recycled pool, so it is not reused for another
        // post. Views left untouched below, such as an empty message, therefore do not show
        // another post's text.
        holder.setIsRecyclable(false);
        ForumDisplay forumDisplay = mDatas.get(position);
        holder.subject.setText(forumDisplay.getSubject());
        holder.author.setText(forumDisplay.getAuthor());
        holder.replies.setText(forumDisplay.getReplies());
        if (lable == 1) {
            holder.views_ll.setVisibility(View.GONE);
        } else {
            holder.views_ll.setVisibility(View.VISIBLE);
        }
        holder.views.setText(forumDisplay.getViews());
        String lastpost = forumDisplay.getLastpost();
        // The last-post value is rendered as HTML. When it is null, the time text is left
        // unchanged.
        if (lastpost != null) {
            holder.time.setText(Html.fromHtml(lastpost));
        }
        // In mode 1 the message area is shown, but its text is set only when the message is
        // non-empty.
        if (lable == 1) {
            holder.content.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(forumDisplay.getMessage())) {
                holder.message.setText(forumDisplay.getMessage());
            }
        }
        String state = forumDisplay.getCheck_state();
        String check_failed_des = forumDisplay.getCheck_remark();
        // A null or empty remark falls back to a fixed notice, which only the failure branch
        // displays.
        if (TextUtils.isEmpty(check_failed_des)) {
            check_failed_des = "请联系管理员!";
        }
        // A null or empty state stays 0 and reaches the final branch, which hides the strip. A
        // non-numeric string makes Integer.valueOf throw NumberFormatException.
        int check_state = 0;
        if (!TextUtils.isEmpty(state)) {
            check_state = Integer.valueOf(state);
        }
        // Example: state "40" with remark "" shows the strip, the failure icon, red status text
        // and the fallback notice. State "20" shows the checking icon and gray text with the
        // description hidden. States "30" and "99" both hide the strip.
        if (check_state == 30) {
            //****-审核通过
            holder.check_rl.setVisibility(View.GONE);
        } else if (check_state == 10 || check_state == 20) {
            //****-待审核，审核中
            holder.check_rl.setVisibility(View.VISIBLE);
            holder.check_failed_des.setVisibility(View.GONE);
            holder.check_iv.setImageDrawable(context.getResources().getDrawable(R.mipmap.tiezi_checking));
            holder.check_state_des.setText(R.string.tiezi_checking);
            holder.check_state_des.setTextColor(context.getResources().getColor(R.color.gray_7));
        } else if (check_state == 40 || check_state == 50) {
            //****-未通过，整改
            holder.check_rl.setVisibility(View.VISIBLE);
            holder.check_failed_des.setVisibility(View.VISIBLE);
            holder.check_iv.setImageDrawable(context.getResources().getDrawable(R.mipmap.tiezi_check_failed));
            holder.check_state_des.setText(R.string.tiezi_check_failed);
            holder.check_state_des.setTextColor(context.getResources().getColor(R.color.red1));
            holder.check_failed_des.setText(check_failed_des);
        } else {
            //****-未审核
            holder.check_rl.setVisibility(View.GONE);
        }

        // 如果设置了回调，则设置点击事件
        if (mOnItemClickLitener != null) {
            // The position is read at tap time through getLayoutPosition rather than captured at
            // bind time. After inserts or removals, the listener still reports where the row now
            // sits.
            holder.itemView.setOnClickListener(v -> {
                int pos = holder.getLayoutPosition();
                mOnItemClickLitener.onItemClick(holder.itemView, pos);
            });
            // Returning false leaves the long press unconsumed.
            holder.itemView.setOnLongClickListener(v -> {
                int pos = holder.getLayoutPosition();
                mOnItemClickLitener.onItemLongClick(holder.itemView, pos);
                return false;
            });
        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    /**
     * The type Vertical view holder.
     */
    class VerticalViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout item_v;
        private TextView subject;
        private TextView author;
        private TextView time;
        private TextView replies;
        private LinearLayout views_ll;
        private TextView views;
        private TextView message;
        private LinearLayout content;
        private RelativeLayout check_rl;
        private ImageView check_iv;
        private TextView check_state_des;
        private TextView check_failed_des;

        private VerticalViewHolder(View itemView) {
            super(itemView);
            subject = (TextView) itemView.findViewById(R.id.v_r_text);
            author = (TextView) itemView.findViewById(R.id.author_tv);
            time = (TextView) itemView.findViewById(R.id.time_tv);
            views_ll = (LinearLayout) itemView.findViewById(R.id.views_ll);
            views = (TextView) itemView.findViewById(R.id.views_tv);
            replies = (TextView) itemView.findViewById(R.id.replies_tv);
            item_v = (LinearLayout) itemView.findViewById(R.id.item_v);
            message = (TextView) itemView.findViewById(R.id.message_tv);
            content = (LinearLayout) itemView.findViewById(R.id.content_layout);
            check_rl = (RelativeLayout) itemView.findViewById(R.id.tiezi_check_rl);
            check_iv = (ImageView) itemView.findViewById(R.id.tiezi_check_iv);
            check_state_des = (TextView) itemView.findViewById(R.id.tiezi_check_state_des);
            check_failed_des = (TextView) itemView.findViewById(R.id.tiezi_check_faild_des);
        }
    }

    /**
     * Sets m datas.
     *
     * @param mDatas the m datas
     */
    public void setmDatas(ArrayList<ForumDisplay> mDatas) {
        // Only the list reference is replaced and no notify call is made here. Rows change only
        // after the adapter is notified.
        this.mDatas = mDatas;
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
