package com.bradanex.protobuf.DB.entity;

/**
 * A group chat as a peer (session type 2); status 1 = its messages are shielded.
 */
public class GroupEntity extends PeerEntity {
    private int status;

    @Override
    public int getType() {
        return 2;
    }

    public String getSessionKey() {
        return "2_" + peerId + "_10000";
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
