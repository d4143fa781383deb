/*
 * Binds GroupChat items to ListView rows with a circular icon and a name. The right side of each
 * row depends on a mode number fixed at construction: 2 shows an arrow, 1 shows a checkbox for
 * multi-select, and 3 hides the right area. In mode 1, tapping a row flips its checkbox, adds or
 * removes the item in the caller's selection list, and posts a BbsEvent of TYPE_SELECT_GROUP
 * carrying that list on the default EventBus. Replacing the selection list redraws every row.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupChat;
import com.obtania.forummaoyt.ui.event.BbsEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * The type Qun zu adapter.
 */
public class QunZuAdapter extends BaseAdapter {
    private ArrayList<GroupChat> list;
    private Context context;
    private int type;
    /**
     * Shared by reference with the caller, so taps change it in place and the posted event carries
     * this same instance. Membership uses ArrayList.contains, so it follows GroupChat.equals.
     */
    private ArrayList<GroupChat> selectList;

    /**
     * Instantiates a new Qun zu adapter.
     *
     * @param context the context
     * @param list    the list
     * @param select  the select
     * @param type    the type
     */
    public QunZuAdapter(Context context, ArrayList<GroupChat> list, ArrayList<GroupChat> select, int type) {
        this.context = context;
        this.list = list;
        this.selectList = select;
        this.type = type;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated and gets a holder once. A recycled row reuses the holder stored in
        // its tag instead of calling findViewById again.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.qunzu_item_lv, null);
            convertView.setTag(new ViewHolder(convertView));
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        final GroupChat groupChat = list.get(position);
        if (type == 2) {
            holder.rightlayout.setVisibility(View.VISIBLE);
            holder.rightimage.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.GONE);
        } else if (type == 1) {
            // selection mode: the whole row toggles the checkbox
            holder.rightlayout.setVisibility(View.VISIBLE);
            holder.rightimage.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.VISIBLE);
            // Set from the selection list on every bind, so a recycled row never keeps the
            // previous item's check.
            holder.checkBox.setChecked(selectList.contains(groupChat));
            // Set again on each bind so the listener captures this row's item and checkbox,
            // replacing the one left by the row's earlier item.
            click(holder.itemlayout, holder.checkBox, groupChat);
            // The divider is hidden on the last row only. With 5 items, position 4 gets INVISIBLE,
            // which keeps its space, and positions 0 to 3 get VISIBLE.
            if (position == list.size() - 1) {
                holder.line.setVisibility(View.INVISIBLE);
            } else {
                holder.line.setVisibility(View.VISIBLE);
            }
        } else if (type == 3) {
            holder.rightlayout.setVisibility(View.INVISIBLE);
        }
        setImage(context, groupChat.getIcon(), holder.image);
        holder.name.setText(groupChat.getName());
        return convertView;
    }

    private void click(RelativeLayout relativeLayout, final CheckBox checkBox, final GroupChat groupchat) {
        relativeLayout.setOnClickListener(v -> {
            // The checkbox state, not list membership, decides the direction. A checked box is
            // unchecked and its item removed. Otherwise the item is added only if absent, so
            // repeated taps never duplicate it.
            if (checkBox.isChecked()) {
                checkBox.setChecked(false);
                selectList.remove(groupchat);
            } else {
                if (!selectList.contains(groupchat)) {
                    selectList.add(groupchat);
                }
                checkBox.setChecked(true);
            }
            // Posted after every tap in either direction, with the whole selection rather than the
            // single change.
            BbsEvent event = new BbsEvent(BbsEvent.Event.TYPE_SELECT_GROUP);
            event.setGroupChats(selectList);
            EventBus.getDefault().post(event);
        });
    }

    private void setImage(Context context, String path, ImageView qunzuImage) {
        // Glide decodes the icon as a bitmap and center-crops it. Overriding setResource replaces
        // the default bitmap assignment, so the view shows a circular drawable instead.
        Glide.with(context).load(path).asBitmap().centerCrop().into(new BitmapImageViewTarget(qunzuImage) {
            @Override
            protected void setResource(Bitmap resource) {
                RoundedBitmapDrawable circularBitmapDrawable =
                        RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                circularBitmapDrawable.setCircular(true);
                qunzuImage.setImageDrawable(circularBitmapDrawable);
            }
        });
    }

    /**
     * The type View holder.
     */
    public class ViewHolder {
        /**
         * The Image.
         */
        public final ImageView image;
        /**
         * The Name.
         */
        public final TextView name;
        private final View line;
        /**
         * The Checkbox.
         */
        public final CheckBox checkBox;
        /**
         * The Rightlayout.
         */
        public final LinearLayout rightlayout;
        /**
         * The Root.
         */
        public final View root;
        /**
         * The Rightimage.
         */
        public final ImageView rightimage;
        /**
         * The Itemlayout.
         */
        public final RelativeLayout itemlayout;

        /**
         * Instantiates a new View holder.
         *
         * @param root the root
         */
        public ViewHolder(View root) {
            image = (ImageView) root.findViewById(R.id.image);
            name = (TextView) root.findViewById(R.id.name);
            rightlayout = (LinearLayout) root.findViewById(R.id.right_layout);
            rightimage=(ImageView)root.findViewById(R.id.arror_iv);
            checkBox = (CheckBox) root.findViewById(R.id.checkbox);
            itemlayout = (RelativeLayout) root.findViewById(R.id.item_layout);
            line=root.findViewById(R.id.line);
            this.root = root;
        }
    }

    /**
     * Gets select list.
     *
     * @return the select list
     */
    public List<GroupChat> getSelectList() {
        return selectList;
    }

    /**
     * Sets select list.
     *
     * @param selectList the select list
     */
    public void setSelectList(ArrayList<GroupChat> selectList) {
        // Rows are redrawn so their checkboxes match the new list, and later taps update this new
        // list.
        this.selectList = selectList;
        notifyDataSetChanged();
    }


}
