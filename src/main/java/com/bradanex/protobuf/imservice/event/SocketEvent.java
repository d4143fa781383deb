package com.bradanex.protobuf.imservice.event;

/** State of the link to the message server. LOGIN_OTHER: the same account logged in elsewhere (kicked out). */
public enum SocketEvent {
    REQ_MSG_SERVER_ADDRS_FAILED,
    CONNECT_MSG_SERVER_SUCCESS,
    CONNECT_MSG_SERVER_FAILED,
    MSG_SERVER_DISCONNECTED,
    LOGIN_OTHER
}
