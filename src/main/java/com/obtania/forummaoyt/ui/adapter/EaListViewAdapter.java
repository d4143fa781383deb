/*
 * Backs an ExpandableListView in which each group is a name from groupList. Its children are the
 * Block entries at the same index of childList, each child row showing its subject. Both lists are
 * held by reference, so changes made through them by the caller show up after the list is
 * notified. Ids are plain positions.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.Block;

import java.util.ArrayList;

/**
 * The forum home's blocks: each group is a block name, its children the threads of that block.
 */
public class EaListViewAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final ArrayList<String> groupList;
    private final ArrayList<ArrayList<Block>> childList;

    public EaListViewAdapter(Context context, ArrayList<String> groupList, ArrayList<ArrayList<Block>> childList) {
        this.context = context;
        this.groupList = groupList;
        this.childList = childList;
    }

    @Override
    public int getGroupCount() {
        // Taking the smaller size stops getChildrenCount from reading past childList when
        // groupList is longer. For example, 5 names and 4 child lists show 4 groups.
        return Math.min(groupList.size(), childList.size());
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group's children are read from the same index in childList as its name in groupList.
        return childList.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childList.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, and those shift when the lists change.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_index_block_group, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.block_name_tv)).setText(groupList.get(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_index_block_child, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.block_subject_tv)).setText(childList.get(groupPosition).get(childPosition).getSubject());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child is selectable, so the list can deliver child clicks.
        return true;
    }
}
