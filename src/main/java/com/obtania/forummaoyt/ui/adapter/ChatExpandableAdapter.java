/*
 * Feeds an ExpandableListView from two index-aligned lists: groupList holds one title per group,
 * and childList holds that group's GroupsAndFriends entries at the same index. Group rows show the
 * title and an arrow that reflects the expanded state. Child rows show the name, HTML signature
 * and avatar, and an online or offline dot for every group except group 0. The last child of group
 * 0 is restyled as a centred orange bar. Both view methods inflate a fresh row on every call, so
 * the style changes on one row never carry over to a recycled view.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupsAndFriends;
import com.obtania.forummaoyt.util.UtilDensity;

import java.util.ArrayList;

public class ChatExpandableAdapter extends BaseExpandableListAdapter {
    private ArrayList<String> groupList = new ArrayList<>();
    /**
     * Must have one inner list per entry in groupList; getChildrenCount and getChildView index it
     * by group position without a range check.
     */
    private ArrayList<ArrayList<GroupsAndFriends>> childList;
    private Context context;


    public ChatExpandableAdapter(Context context, ArrayList<String> groupList, ArrayList<ArrayList<GroupsAndFriends>> childList) {
        this.context = context;
        this.groupList = groupList;
        this.childList = childList;

    }

    /**
     * Replaces the reference without notifying observers; the caller has to refresh the list.
     */
    public void setChildList(ArrayList<ArrayList<GroupsAndFriends>> childList) {
        this.childList = childList;
    }

    public void setGroupList(ArrayList<String> groupList) {
        this.groupList = groupList;
    }

    @Override
    public int getGroupCount() {
        return groupList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childList.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns Integer 0 instead of a GroupsAndFriends when childList is empty, so callers
        // casting the result must handle that case.
        return childList.size()==0?0:childList.get(groupPosition).get(childPosition);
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
        // Stable ids are claimed even though ids are positions, so a reorder without a full
        // refresh can leave the list's expansion state on the wrong group.
        return true;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpand, View convertView, ViewGroup parent) {
        convertView = LayoutInflater.from(context).inflate(R.layout.item_expandable_group, parent, false);
        final GroupHolder groupHolder = new GroupHolder();
        groupHolder.textView = (TextView) convertView.findViewById(R.id.groupname);
        // The title is set only when there are at least two groups; with zero or one group the
        // TextView keeps its layout default.
        if (groupList != null && groupList.size() != 0 && groupList.size() != 1) {
            groupHolder.textView.setText(groupList.get(groupPosition));
        }
        groupHolder.num = (TextView) convertView.findViewById(R.id.num);
        groupHolder.groupimage = (ImageView)convertView.findViewById(R.id.groupimage);
        // isExpand picks the down arrow for an open group and the other arrow for a collapsed one.
        if(isExpand){
            groupHolder.groupimage.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.arrowdddown));
        }else{
            groupHolder.groupimage.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.arrowdd));
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        convertView = LayoutInflater.from(context).inflate(R.layout.item_group_layout,parent,false);
        ChildHolder childHolder = new ChildHolder();
        childHolder.groupname = (TextView) convertView.findViewById(R.id.groupname);
        childHolder.group_image = (SimpleDraweeView) convertView.findViewById(R.id.group_image);
        childHolder.onoffline = (ImageView)convertView.findViewById(R.id.onoffline);
        childHolder.html = (TextView) convertView.findViewById(R.id.html);
        childHolder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLayout);

        // Reads the child directly, so a position outside childList throws instead of returning
        // the placeholder that getChild returns.
        GroupsAndFriends groupsAndFriends = childList.get(groupPosition).get(childPosition);

        if(groupsAndFriends.getName()!=null){
            childHolder.groupname.setText(groupsAndFriends.getName());
        }else{
            childHolder.groupname.setText("");

        }

        if(groupsAndFriends.getSightml()!=null ){
            // The signature is stored as HTML and rendered as styled text.
            childHolder.html.setText(Html.fromHtml(groupsAndFriends.getSightml()));
        }else{
            childHolder.html.setText("");
        }
        // Group 0 never shows the presence dot; in other groups, present "1" shows the online icon
        // and any other value, including null, shows the offline icon.
        if(groupPosition!=0){

            childHolder.onoffline.setVisibility(View.VISIBLE);
            if("1".equals(groupsAndFriends.getPresent())){
                Drawable drawable = ContextCompat.getDrawable(context,R.drawable.onlineicon);
                childHolder.onoffline.setImageDrawable(drawable);


            }else{
                Drawable drawable = ContextCompat.getDrawable(context,R.drawable.offlineicon);
                childHolder.onoffline.setImageDrawable(drawable);


            }

        }else{
            childHolder.onoffline.setVisibility(View.GONE);

        }
        // With no icon URL, the avatar keeps its layout default instead of the placeholder.
        if(groupsAndFriends.getIcon()!=null) {
            Glide
                    .with(context)
                    .load(groupsAndFriends.getIcon())
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(R.drawable.imageloadicon)
                    .into(childHolder.group_image);
        }
        // Selects the last child of group 0, which becomes a 50 dp full-width bar with only the
        // name showing. The name gets 10 dp side and 5 dp vertical margins, centred white text on
        // orange. This branch runs after the fields are filled, so the hidden views here override
        // the visibility set above.
        if(groupPosition == 0&&childPosition == childList.get(0).size()-1){
            childHolder.group_image.setVisibility(View.GONE);
            childHolder.onoffline.setVisibility(View.GONE);
            childHolder.html.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,UtilDensity.dip2px(context,50) );
            childHolder.relativeLayout.setLayoutParams(layoutParams);
            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams1.setMargins(UtilDensity.dip2px(context,10),UtilDensity.dip2px(context,5),UtilDensity.dip2px(context,10),UtilDensity.dip2px(context,5));
            childHolder.groupname.setLayoutParams(layoutParams1);
            childHolder.groupname.setGravity(Gravity.CENTER);
            childHolder.groupname.setBackgroundColor(ContextCompat.getColor(context,R.color.orange));

            childHolder.groupname.setTextColor(ContextCompat.getColor(context,R.color.white));


        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Reporting false lets the list ask isEnabled per item instead of treating every row as
        // enabled.
        return false;
    }

    @Override
    public boolean isEmpty() {
        // Reports non-empty even when groupList has no entries, so an empty view attached to the
        // list is not shown.
        return false;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {

    }

    @Override
    public void onGroupCollapsed(int groupPosition) {

    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        return super.getCombinedChildId(groupId, childId);
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        return super.getCombinedGroupId(groupId);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }


    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
    }

    class GroupHolder {
        private TextView textView;
        private TextView num;
        private ImageView groupimage;
    }

    class ChildHolder {
        private TextView groupname;
        private TextView member;
        private SimpleDraweeView group_image;
        private TextView membernum;
        private TextView html;
        private ImageView onoffline;
        private RelativeLayout relativeLayout;
    }

}
