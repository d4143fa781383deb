/*
 * Counts the unread messages of one session. The identifying fields are fixed by the constructor,
 * and only the count and the latest message id change afterwards. RecentInfo reads the count for
 * its row.
 */
package com.bradanex.protobuf.imservice.entity;

/**
 * The unread messages of one session: how many, and the id of the latest one known.
 */
public class UnreadEntity {
    private String sessionKey;
    private int peerId;
    private int sessionType;
    /**
     * Starts at 0, as does latestMsgId, until the setters are called.
     */
    private int unReadCnt;
    private int latestMsgId;
    private int eventid;
    private int flag;

    /**
     * sessionType follows the peer kinds' numbering, 1 for single and 2 for group.
     */
    public UnreadEntity(String sessionKey, int peerId, int sessionType, int eventid, int flag) {
        this.sessionKey = sessionKey;
        this.peerId = peerId;
        this.sessionType = sessionType;
        this.eventid = eventid;
        this.flag = flag;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public int getPeerId() {
        return peerId;
    }

    public int getSessionType() {
        return sessionType;
    }

    public int getUnReadCnt() {
        return unReadCnt;
    }

    public void setUnReadCnt(int unReadCnt) {
        this.unReadCnt = unReadCnt;
    }

    public int getLatestMsgId() {
        return latestMsgId;
    }

    public void setLatestMsgId(int latestMsgId) {
        this.latestMsgId = latestMsgId;
    }

    public int getEventid() {
        return eventid;
    }

    public int getFlag() {
        return flag;
    }
}
