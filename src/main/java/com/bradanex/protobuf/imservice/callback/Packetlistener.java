package com.bradanex.protobuf.imservice.callback;

/**
 * Answer to one IMSocketManager.sendRequest, called on a background thread: onSuccess gets the reply body
 * as a CodedInputStream, onFaild means no connection or the connection was lost, onTimeout no reply in time.
 */
public abstract class Packetlistener {
    public abstract void onSuccess(Object response);

    public abstract void onFaild();

    public abstract void onTimeout();
}
