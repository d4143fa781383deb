package com.bradanex.protobuf.imservice.event;

import com.bradanex.protobuf.imservice.entity.UnreadEntity;

/** Unread counts changed; entity is the session's unread entry where one session is concerned. */
public class UnreadEvent {
    public enum Event {
        UNREAD_MSG_LIST_OK,
        UNREAD_MSG_RECEIVED,
        SESSION_READED_UNREAD_MSG,
        SESSION_READED_UNREAD_FB_MSG
    }

    public Event event;
    public UnreadEntity entity;

    public UnreadEvent(Event event, UnreadEntity entity) {
        this.event = event;
        this.entity = entity;
    }
}
