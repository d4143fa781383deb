/*
 * Carries a chooser's picked friends or groups to subscribers. The receiver reads event to tell
 * which kind of pick arrived. Both lists are null until their setter is called, and the class
 * itself does not tie an event type to the list that is filled.
 */
package com.obtania.forummaoyt.ui.event;

import com.obtania.forummaoyt.bean.GroupChat;
import com.obtania.forummaoyt.bean.GroupsAndFriends;

import java.util.ArrayList;

/**
 * EventBus event carrying the friends or groups selected in a chooser list.
 */
public class BbsEvent {
    public enum Event {
        TYPE_SELECT,
        TYPE_SELECT_GROUP
    }

    /**
     * Public and mutable, set at construction.
     */
    public Event event;
    private ArrayList<GroupsAndFriends> groupsAndFriends;
    private ArrayList<GroupChat> groupChats;

    public BbsEvent(Event event) {
        this.event = event;
    }

    public ArrayList<GroupsAndFriends> getGroupsAndFriends() {
        return groupsAndFriends;
    }

    public void setGroupsAndFriends(ArrayList<GroupsAndFriends> groupsAndFriends) {
        this.groupsAndFriends = groupsAndFriends;
    }

    public ArrayList<GroupChat> getGroupChats() {
        return groupChats;
    }

    public void setGroupChats(ArrayList<GroupChat> groupChats) {
        this.groupChats = groupChats;
    }
}
