package com.bradanex.protobuf.imservice.event;

/** IM login progress and the push setting read after login (GET_PUSH_NOTIFY_SUCCESS_0: notifications on). */
public enum LoginEvent {
    LOGINING,
    LOCAL_LOGIN_SUCCESS,
    LOCAL_LOGIN_MSG_SERVICE,
    LOGIN_OK,
    LOGIN_AUTH_FAILED,
    LOGIN_INNER_FAILED,
    GET_PUSH_NOTIFY_SUCCESS_0,
    GET_PUSH_NOTIFY_SUCCESS_1
}
