/*
 * Adds a friend-picking mode to the friend-group expandable adapter. For any type other than 2,
 * group and child rows come from the parent unchanged. With type 2, group 0 becomes an empty view,
 * and each friend row gets a checkbox whose state is read from the caller's select list. A tap on
 * the row adds or removes that friend in the list, updates the box, and posts the list on the
 * default EventBus. Listeners therefore see the current selection after every toggle.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.FenzuBean;
import com.obtania.forummaoyt.bean.GroupsAndFriends;
import com.obtania.forummaoyt.ecerim.ui.CharAvatarView;
import com.obtania.forummaoyt.ui.event.BbsEvent;
import com.obtania.forummaoyt.ui.widget.CustomExpandableListView;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;

/**
 * Friends by friend group. Type 1 (ContactsActivity) is the plain list of
 * PinnedHeaderExpandableAdapter. Type 2 (CreateQunZuActivity) picks friends: group 0 is hidden,
 * a row toggles its friend in the caller's select list and posts the whole list as a
 * BbsEvent TYPE_SELECT, as UserAdapter does.
 */
public class HaoYouExpandableAdapter extends PinnedHeaderExpandableAdapter {
    private final int type;
    /**
     * Owned by the caller and changed here in place; each posted event carries this same list
     * object.
     */
    private final ArrayList<GroupsAndFriends> select;

    public HaoYouExpandableAdapter(ArrayList<ArrayList<GroupsAndFriends>> children, ArrayList<FenzuBean> groups,
                                   Context context, CustomExpandableListView listView, int type,
                                   ArrayList<GroupsAndFriends> select) {
        super(children, groups, context, listView);
        this.type = type;
        this.select = select;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        // In picking mode, group 0 is replaced by a bare View with no layout, so nothing of it is
        // drawn.
        if (type == 2 && groupPosition == 0) {
            return new View(context);
        }
        // A recycled view with no groupname child is the empty placeholder made above. Passing
        // null instead makes the parent inflate a real group row rather than bind into a blank
        // view.
        return super.getGroupView(groupPosition, isExpanded,
                view != null && view.findViewById(R.id.groupname) == null ? null : view, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        // Only type 2 gets the checkbox row; every other type uses the parent's friend row.
        if (type != 2) {
            return super.getChildView(groupPosition, childPosition, isLastChild, view, parent);
        }
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.friend_and_groupuser_lv, parent, false);
        }
        // The name is the note, or the name when the note is empty. An empty signature (null or
        // "") is passed through as is, and any other signature is parsed as HTML.
        GroupsAndFriends friend = children.get(groupPosition).get(childPosition);
        ((TextView) view.findViewById(R.id.name)).setText(TextUtils.isEmpty(friend.getNote()) ? friend.getName() : friend.getNote());
        ((TextView) view.findViewById(R.id.html)).setText(TextUtils.isEmpty(friend.getSightml())
                ? friend.getSightml() : Html.fromHtml(friend.getSightml()));
        CharAvatarView icon = view.findViewById(R.id.group_image);
        icon.setText(friend.getName());
        Glide.with(context).load(friend.getIcon()).into(icon);
        CheckBox checkBox = view.findViewById(R.id.checkbox);
        // The box is checked when find matches. A friend chosen on another screen (a different
        // object with the same fuid) therefore also shows as checked.
        checkBox.setChecked(find(friend) != null);
        // The listener is set again on each bind and captures this row's friend and checkbox, so a
        // recycled row always toggles its current friend.
        view.findViewById(R.id.relativeLayout).setOnClickListener(v -> {
            // Looking up with find instead of contains lets the stored entry be removed even when
            // it is a different object with the same fuid.
            GroupsAndFriends chosen = find(friend);
            if (chosen != null) {
                select.remove(chosen);
            } else {
                select.add(friend);
            }
            // chosen == null means the friend was just added, so the box turns on; otherwise it
            // turns off.
            checkBox.setChecked(chosen == null);
            BbsEvent event = new BbsEvent(BbsEvent.Event.TYPE_SELECT);
            event.setGroupsAndFriends(select);
            EventBus.getDefault().post(event);
        });
        return view;
    }

    /** The selected entry for the same user (a friend may be in the list from another screen). */
    private GroupsAndFriends find(GroupsAndFriends friend) {
        // Linear scan that matches the same object, or an entry whose non-null fuid equals the
        // friend's. Entries with a null fuid match only by identity.
        for (GroupsAndFriends g : select) {
            if (g == friend || g.getFuid() != null && g.getFuid().equals(friend.getFuid())) {
                return g;
            }
        }
        return null;
    }
}
