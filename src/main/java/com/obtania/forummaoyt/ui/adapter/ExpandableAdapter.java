/*
 * Backs an expandable list of board groups. Each group row shows its name, how many boards it
 * holds and an arrow that flips when expanded. Each child row shows a board's name and today's
 * post count. Setters replace either list without notifying the view, and childList is indexed in
 * step with groupList.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ForumGroups;

import java.util.ArrayList;

/**
 * Board groups and their boards of the old forum home (FragmentMain): group names with the number
 * of boards, boards with today's post count. childList is indexed in step with groupList.
 */
public class ExpandableAdapter extends BaseExpandableListAdapter {
    private final Context context;
    /**
     * groupList alone sets the group count. childList may be shorter, and a group with no entry
     * there shows no children.
     */
    private ArrayList<String> groupList;
    private ArrayList<ArrayList<ForumGroups>> childList;

    public ExpandableAdapter(Context context, ArrayList<String> groupList, ArrayList<ArrayList<ForumGroups>> childList) {
        this.context = context;
        this.groupList = groupList;
        this.childList = childList;
    }

    public void setGroupList(ArrayList<String> groupList) {
        this.groupList = groupList;
    }

    public void setChildList(ArrayList<ArrayList<ForumGroups>> childList) {
        this.childList = childList;
    }

    @Override
    public int getGroupCount() {
        return groupList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // This guards against childList being shorter than groupList. For example, 3 groups and 2
        // child lists give group 2 a count of 0.
        return groupPosition < childList.size() ? childList.get(groupPosition).size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Unlike getChildrenCount this has no bounds check; the list asks only for positions below
        // that count.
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
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_expandable_group, parent, false);
        }
        ((TextView) view.findViewById(R.id.groupname)).setText(groupList.get(groupPosition));
        ((TextView) view.findViewById(R.id.num)).setText(String.valueOf(getChildrenCount(groupPosition)));
        ((ImageView) view.findViewById(R.id.groupimage)).setImageResource(isExpanded ? R.drawable.arrowdddown : R.drawable.arrowdd);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_expandable_child, parent, false);
        }
        ForumGroups forum = childList.get(groupPosition).get(childPosition);
        ((TextView) view.findViewById(R.id.child_name)).setText(forum.getName());
        ((TextView) view.findViewById(R.id.child_todayposts)).setText(forum.getTodayposts() == null ? "" : "今日 " + forum.getTodayposts());
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
