package com.bradanex.protobuf.imservice.event;

/** User details arrived (FB_USER_INFO_UPDATE: asked for the 10006 source). */
public class UserInfoEvent {
    public enum Event {
        USER_INFO_UPDATE,
        FB_USER_INFO_UPDATE
    }

    public Event event;

    public UserInfoEvent(Event event) {
        this.event = event;
    }
}
