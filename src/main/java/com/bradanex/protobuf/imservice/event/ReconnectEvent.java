package com.bradanex.protobuf.imservice.event;

/** A reconnect (IMSocketManager.reconnectMsg) could not reach the message server. */
public enum ReconnectEvent {
    CONNECT_SERVER_FAIL
}
