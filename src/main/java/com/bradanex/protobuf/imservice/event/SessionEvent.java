package com.bradanex.protobuf.imservice.event;

/** Changes of the recent-session list and of session settings. */
public enum SessionEvent {
    RECENT_SESSION_LIST_SUCCESS,
    RECENT_SESSION_LIST_UPDATE,
    RECENT_SESSION_LIST_UPDATE_BY_NEWFRIEND,
    SET_SESSION_TOP,
    SET_GROUP_PUSH_SUCESS,
    SET_GROUP_PUSH_FAILURE
}
