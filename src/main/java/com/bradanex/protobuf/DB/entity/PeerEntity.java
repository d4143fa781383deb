package com.bradanex.protobuf.DB.entity;

import java.io.Serializable;

/**
 * Whom a chat is with: a peer id and its session type (1 single, 2 group).
 */
public abstract class PeerEntity implements Serializable {
    protected int peerId;

    public int getPeerId() {
        return peerId;
    }

    public void setPeerId(int peerId) {
        this.peerId = peerId;
    }

    public abstract int getType();
}
