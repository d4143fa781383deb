/*
 * Shows forum sections in a RecyclerView, one row per ForumConfig, with the section name and a
 * bundled picture. The picture is chosen by matching the row's name against a fixed set of known
 * section names. onCreateViewHolder inflates each row, and onBindViewHolder sets the picture
 * through dopicture, sets the title, and wires an optional click listener. mDatas is shared by
 * binding and getItemCount. Replacing it through setmDatas triggers no notify call, so the
 * RecyclerView only sees a new list after the caller notifies it.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ForumConfig;

import java.util.ArrayList;

/**
 * 内容:论坛版块横向列表适配器
 */

public class HorizontalAdapter extends RecyclerView.Adapter<HorizontalAdapter.HorizontalViewHolder> {

    /**
     * Used both to inflate rows and to read resources and drawables for the image hierarchy in
     * dopicture.
     */
    private Context        context;
    /**
     * Indexed directly by adapter position in binding and in dopicture, so it must not be null
     * when the RecyclerView asks for the item count.
     */
    private ArrayList<ForumConfig> mDatas;

    /**
     * Swaps the reference only; the caller must call a notify method for visible rows to change.
     */
    public void setmDatas(ArrayList<ForumConfig> mDatas) {
        this.mDatas = mDatas;
    }

    /**
     * Stays null until setOnItemClickLitener is called; rows bound while it is null get no click
     * or long-click handlers.
     */
    private OnItemClickLitener mOnItemClickLitener;

    /**
     * Caches the row views once per inflated row so binding avoids repeated findViewById lookups.
     */
    class HorizontalViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView simpleDraweeView;
        private TextView         h_r_title;
        private LinearLayout     item_h;

        public HorizontalViewHolder(View root) {
            super(root);
            simpleDraweeView = (SimpleDraweeView) root
                    .findViewById(R.id.forum_h_image);
            h_r_title = (TextView) root.findViewById(R.id.h_r_title);
            item_h = (LinearLayout) root.findViewById(R.id.item_h);
        }
    }

    /**
     * Binding reads this field at bind time, so only rows bound after this call get the listeners.
     */
    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    /**
     * Stores the given list reference as is, so later changes to that list show up after a notify
     * call.
     */
    public HorizontalAdapter(Context context, ArrayList<ForumConfig> mDatas) {
        this.context = context;
        this.mDatas = mDatas;
    }

    @Override
    public HorizontalViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; the parent is
        // passed only so the layout's params resolve.
        return new HorizontalViewHolder(
                LayoutInflater.from(context).inflate(R.layout.item_h_recyclerview,
                        parent, false));
    }

    @Override
    public void onBindViewHolder(final HorizontalViewHolder holder,
                                 final int position) {
        // Marks the holder as not recyclable, so each bound view is not handed back for reuse at
        // another position.
        holder.setIsRecyclable(false);
        // Each call compares its name with this row's name, and the names are all different, so at
        // most one call sets an image; if none matches, the drawee keeps what its layout gives it.
        dopicture(holder.simpleDraweeView, "SOHO之路", R.drawable.picture01, position);
        dopicture(holder.simpleDraweeView, "报关报检", R.drawable.picture02, position);
        dopicture(holder.simpleDraweeView, "出口交流", R.drawable.picture03, position);
        dopicture(holder.simpleDraweeView, "电子商务", R.drawable.picture04, position);
        dopicture(holder.simpleDraweeView, "法律咨询", R.drawable.picture05, position);
        dopicture(holder.simpleDraweeView, "分类广告", R.drawable.picture06, position);
        dopicture(holder.simpleDraweeView, "公告建议", R.drawable.picture07, position);
        dopicture(holder.simpleDraweeView, "行业交流", R.drawable.picture08, position);
        dopicture(holder.simpleDraweeView, "会员帮助区", R.drawable.picture09, position);
        dopicture(holder.simpleDraweeView, "检验认证", R.drawable.picture10, position);
        dopicture(holder.simpleDraweeView, "紧急求助区", R.drawable.picture11, position);
        dopicture(holder.simpleDraweeView, "进口交流", R.drawable.picture12, position);
        dopicture(holder.simpleDraweeView, "离岸公司", R.drawable.picture13, position);
        dopicture(holder.simpleDraweeView, "绿茶SOHO生涯", R.drawable.picture14, position);
        dopicture(holder.simpleDraweeView, "外贸新闻", R.drawable.picture15, position);
        dopicture(holder.simpleDraweeView, "跳蚤市场", R.drawable.picture16, position);
        dopicture(holder.simpleDraweeView, "外贸Legend", R.drawable.picture17, position);
        dopicture(holder.simpleDraweeView, "外贸单证", R.drawable.picture18, position);
        dopicture(holder.simpleDraweeView, "外贸经理人", R.drawable.picture19, position);
        dopicture(holder.simpleDraweeView, "外贸老A专栏", R.drawable.picture20, position);
        dopicture(holder.simpleDraweeView, "外贸心情", R.drawable.picture21, position);
        dopicture(holder.simpleDraweeView, "外贸阴阳鱼", R.drawable.picture22, position);
        dopicture(holder.simpleDraweeView, "外贸中转站", R.drawable.picture23, position);
        dopicture(holder.simpleDraweeView, "外语交流", R.drawable.picture24, position);
        dopicture(holder.simpleDraweeView, "外贸新人", R.drawable.picture25, position);
        dopicture(holder.simpleDraweeView, "免费询盘", R.drawable.picture26, position);
        dopicture(holder.simpleDraweeView, "缘来有你", R.drawable.picture27, position);
        dopicture(holder.simpleDraweeView, "展会大舞台", R.drawable.picture28, position);
        dopicture(holder.simpleDraweeView, "招聘与求职", R.drawable.picture29, position);
        dopicture(holder.simpleDraweeView, "外贸旺站", R.drawable.picture30, position);
        dopicture(holder.simpleDraweeView, "宜选科技黑板报", R.drawable.picture31, position);
        dopicture(holder.simpleDraweeView, "培训学院", R.drawable.picture32, position);

        // Throws if position is outside mDatas.
        holder.h_r_title.setText(mDatas.get(position).getName());

        // The listener and position are captured at bind time, so the callbacks report the
        // position the row had when it was bound.
        if (mOnItemClickLitener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnItemClickLitener.onItemClick(holder.itemView, position);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    mOnItemClickLitener.onItemLongClick(holder.itemView, position);
                    // Returning false leaves the long press unconsumed, so on release Android can
                    // also deliver onItemClick after onItemLongClick.
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Item count follows the current list size; a null list throws here.
        return mDatas.size();
    }

    private void dopicture(SimpleDraweeView simpleDraweeView, String pictureName, int resource, int position) {
        if (pictureName.equals(mDatas.get(position).getName())) {
            Uri uri = Uri.parse("res://" + "com.obtania.forummaoyt"
                    + "/" + resource);
            // setImageURI already installs a controller; the controller built below replaces it
            // with one that turns progressive rendering off.
            simpleDraweeView.setImageURI(uri);
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(uri).setProgressiveRenderingEnabled(false)
                    .build();
            // Passing the view's current controller as the old controller lets Fresco reuse it
            // rather than build a new one from nothing.
            PipelineDraweeController ctrl = (PipelineDraweeController) ((PipelineDraweeControllerBuilder) Fresco.newDraweeControllerBuilder()
                    .setOldController(simpleDraweeView.getController())).setImageRequest(imageRequest).build();
            // A new hierarchy is built for each match: a 350 ms fade-in, FIT_CENTER scaling, and a
            // placeholder shown until the image loads.
            GenericDraweeHierarchy hierarchy = (new GenericDraweeHierarchyBuilder(this.context.getResources())).setFadeDuration(350).setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER).setPlaceholderImage(ContextCompat.getDrawable(this.context, R.drawable.imageloadicon)).build();
            simpleDraweeView.setController(ctrl);
            simpleDraweeView.setHierarchy(hierarchy);
        }
    }

    /**
     * RecyclerView的Item单击
     */
    public interface OnItemClickLitener {
        /**
         * Called on a tap with the row view and its bind-time position.
         */
        void onItemClick(View view, int position);

        /**
         * Called on a long press; because the handler returns false, a tap callback can follow.
         */
        void onItemLongClick(View view, int position);
    }
}
