package com.obtania.forummaoyt.bean;

/**
 * EventBus event: the friend or group list of the contacts screen must be reloaded.
 */
public enum UpdateSessionEvent {
    UPDATE_FRIEND_SESSION,
    UPDATE_GROUP_SESSION
}
