/*
 * Carries a group-member change to subscribers as an event plus its change type.
 */
package com.bradanex.protobuf.imservice.event;

/** Members of a group chat changed (changeType 1 added, 2 removed). */
public class GroupEvent {
    public enum Event {
        CHANGE_GROUP_MEMBER_SUCCESS
    }

    private final Event event;
    /**
     * 1 means added and 2 removed; other values pass through unchecked.
     */
    private final int changeType;

    public GroupEvent(Event event, int changeType) {
        this.event = event;
        this.changeType = changeType;
    }

    public Event getEvent() {
        return event;
    }

    public int getChangeType() {
        return changeType;
    }
}
