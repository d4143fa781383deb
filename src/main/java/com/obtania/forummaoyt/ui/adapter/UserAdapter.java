/*
 * Shows GroupsAndFriends entries as ListView rows with a name, a second text line, a circular
 * avatar and a checkbox, so several can be picked. Each bind sets the checkbox from the caller's
 * selection list. A tap on the row flips the checkbox, updates that list in place, and posts a
 * BbsEvent of TYPE_SELECT with the whole list on the default EventBus. getSelect returns the same
 * live list that the taps modify.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupsAndFriends;
import com.obtania.forummaoyt.ecerim.ui.CharAvatarView;
import com.obtania.forummaoyt.ui.event.BbsEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class UserAdapter extends BaseAdapter {
    private List<GroupsAndFriends> groupsAndFriends;
    private Context context;
    /**
     * Shared with the caller by reference. contains and remove go through GroupsAndFriends.equals.
     */
    private ArrayList<GroupsAndFriends> select;

    /**
     * Instantiates a new User adapter.
     *
     * @param context         the context
     * @param groupsAndFriends the groups and friends
     * @param select          the select
     */
    public UserAdapter(Context context, List<GroupsAndFriends> groupsAndFriends, ArrayList<GroupsAndFriends> select) {
        this.context = context;
        this.groupsAndFriends = groupsAndFriends;
        this.select = select;
    }

    @Override
    public int getCount() {
        return groupsAndFriends.size();
    }

    @Override
    public Object getItem(int position) {
        return groupsAndFriends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewholder = null;
        // A new row is inflated and its child views are looked up once, then the holder is stored
        // in the tag. Recycled rows fetch the holder back.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.friend_and_groupuser_lv, null);
            viewholder = new ViewHolder();
            viewholder.name = (TextView) convertView.findViewById(R.id.name);
            viewholder.html = (TextView) convertView.findViewById(R.id.html);
            viewholder.icon = (CharAvatarView) convertView.findViewById(R.id.group_image);
            viewholder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            viewholder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLayout);
            convertView.setTag(viewholder);
        } else {
            viewholder = (ViewHolder) convertView.getTag();
        }
        final GroupsAndFriends groupsAndFriend = groupsAndFriends.get(position);
        // Set both ways on every bind so a recycled row does not keep the previous item's check.
        if (select.contains(groupsAndFriend)) {
            viewholder.checkBox.setChecked(true);
        } else {
            viewholder.checkBox.setChecked(false);
        }
        // Null or empty text becomes an empty string, which also clears whatever a recycled row
        // showed before.
        if (!TextUtils.isEmpty(groupsAndFriend.getName())) {
            viewholder.name.setText(groupsAndFriend.getName());
        } else {
            viewholder.name.setText("");
        }
        if (!TextUtils.isEmpty(groupsAndFriend.getSightml())) {
            viewholder.html.setText(groupsAndFriend.getSightml());
        } else {
            viewholder.html.setText("");
        }

        setImage(context, groupsAndFriend.getIcon(), viewholder.icon);
        final ViewHolder finalViewholder = viewholder;
        // The listener is rebound on each bind so it is tied to this row's current item and
        // checkbox.
        click(finalViewholder.relativeLayout, viewholder.checkBox, groupsAndFriend);
        return convertView;
    }

    private void click(RelativeLayout relativeLayout, final CheckBox checkBox, final GroupsAndFriends groupsAndFriend) {
        relativeLayout.setOnClickListener(view -> {
            // The direction follows the checkbox, not the list. Checked means uncheck and remove.
            // Unchecked means add if absent, then check, so a tap never adds a duplicate.
            if (checkBox.isChecked()) {
                checkBox.setChecked(false);
                select.remove(groupsAndFriend);
            } else {
                if (!select.contains(groupsAndFriend))
                    select.add(groupsAndFriend);
                checkBox.setChecked(true);
            }
            // Sent after every tap. Listeners receive the full selection, not just the single
            // change.
            BbsEvent event = new BbsEvent(BbsEvent.Event.TYPE_SELECT);
            event.setGroupsAndFriends(select);
            EventBus.getDefault().post(event);
        });
    }

    private void setImage(final Context context, String path, ImageView qunzuImage) {
        // Glide center-crops the bitmap. setResource then wraps it in a circular
        // RoundedBitmapDrawable instead of setting it directly.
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
    class ViewHolder {
        /**
         * The Name.
         */
        TextView name;
        /**
         * The Html.
         */
        TextView html;
        /**
         * The Icon.
         */
        CharAvatarView icon;
        /**
         * The Check box.
         */
        CheckBox checkBox;

        /**
         * The Relative layout.
         */
        RelativeLayout relativeLayout;
    }


    /**
     * Gets select.
     *
     * @return the select
     */
    public ArrayList<GroupsAndFriends> getSelect() {
        // Returns the live list, not a copy, so it reflects taps made after the call.
        return select;
    }

    /**
     * Sets select.
     *
     * @param select the select
     */
    public void setSelect(ArrayList<GroupsAndFriends> select) {
        notifyDataSetChanged();
        this.select = select;
    }
}
