/*
 * Backs an expandable friend list that also fills the list's pinned header. groups and children
 * are parallel lists indexed by group position, kept by reference from the caller. Group rows and
 * the header both go through fillGroup, so the header shows the same text as the group row it
 * stands for. Subclasses reuse children, groups and context directly and override single row
 * types.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.FenzuBean;
import com.obtania.forummaoyt.bean.GroupsAndFriends;
import com.obtania.forummaoyt.ui.activity.NewFsActivity;
import com.obtania.forummaoyt.ui.widget.PinnedHeaderExpandableListView;

import java.util.ArrayList;

/**
 * Friends by friend group (FragmentFriendCopy). Group 0 is the "新朋友" row: its count is the number
 * of friend requests waiting and a tap opens NewFsActivity. The other groups show "online/total";
 * a friend row shows avatar, remark (else user name), signature and online state. The pinned
 * header repeats the row of the group on top.
 */
public class PinnedHeaderExpandableAdapter extends BaseExpandableListAdapter
        implements PinnedHeaderExpandableListView.HeaderAdapter {
    /**
     * children.get(i) holds the friends of groups.get(i); this list may be shorter than groups.
     */
    protected final ArrayList<ArrayList<GroupsAndFriends>> children;
    protected final ArrayList<FenzuBean> groups;
    protected final Context context;

    public PinnedHeaderExpandableAdapter(ArrayList<ArrayList<GroupsAndFriends>> children, ArrayList<FenzuBean> groups,
                                         Context context, PinnedHeaderExpandableListView listView) {
        this.children = children;
        this.groups = groups;
        this.context = context;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group with no matching children entry reports zero children instead of throwing. For
        // example, 3 groups and 2 child lists give group 2 no rows.
        return groupPosition < children.size() ? children.get(groupPosition).size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups; hasStableIds returns false, so the list does not rely on
        // them being unique.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_expandable_group, parent, false);
        }
        fillGroup(view, groupPosition, isExpanded);
        if (groupPosition == 0) {
            // Group views are recycled, so the else branch must clear a listener left by an
            // earlier group 0 row.
            view.setOnClickListener(v -> context.startActivity(new Intent(context, NewFsActivity.class)));
        } else {
            view.setOnClickListener(null);
            // setOnClickListener makes a view clickable even when given null, so clickability is
            // switched off again afterwards.
            view.setClickable(false);
        }
        return view;
    }

    /**
     * Writes every field it touches in both branches. A recycled row or the header switching
     * between group 0 and another group therefore keeps no leftovers.
     */
    private void fillGroup(View view, int groupPosition, boolean isExpanded) {
        FenzuBean group = groups.get(groupPosition);
        TextView num = view.findViewById(R.id.num);
        ImageView arrow = view.findViewById(R.id.groupimage);
        if (groupPosition == 0) {
            ((TextView) view.findViewById(R.id.groupname)).setText("新朋友");
            // For group 0 the count is shown only when positive: count 3 shows "3", count 0 shows
            // an empty text.
            num.setText(group.getCount() > 0 ? String.valueOf(group.getCount()) : "");
            // Group 0 always shows the collapsed arrow, whatever isExpanded is.
            arrow.setImageResource(R.drawable.arrowdd);
        } else {
            ((TextView) view.findViewById(R.id.groupname)).setText(group.getName());
            // For example, 2 online out of 10 shows "2/10".
            num.setText(group.getOnlinecount() + "/" + group.getCount());
            arrow.setImageResource(isExpanded ? R.drawable.arrowdddown : R.drawable.arrowdd);
        }
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_group_layout, parent, false);
        }
        GroupsAndFriends friend = children.get(groupPosition).get(childPosition);
        ((TextView) view.findViewById(R.id.groupname)).setText(TextUtils.isEmpty(friend.getNote()) ? friend.getName() : friend.getNote());
        ((TextView) view.findViewById(R.id.html)).setText(friend.getSightml() == null ? "" : Html.fromHtml(friend.getSightml()));
        ((ImageView) view.findViewById(R.id.onoffline)).setImageResource("1".equals(friend.getPresent())
                ? R.drawable.onlineicon : R.drawable.offlineicon);
        Glide.with(context).load(friend.getIcon()).placeholder(R.drawable.imageloadicon)
                .into((ImageView) view.findViewById(R.id.group_image));
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every friend row is selectable, so the list delivers child clicks.
        return true;
    }

    @Override
    public void configureHeader(View header, int groupPosition) {
        // isExpanded is passed as true, so for groups other than 0 the header shows the down
        // arrow.
        fillGroup(header, groupPosition, true);
    }
}
