/*
 * Holds one recent session of the login user; RecentInfo turns it, together with its unread count
 * and the peer's user, into a list row. Unlike the other peer kinds, its session type is whatever
 * setPeerType stored, so getType returns 0 until that is called.
 */
package com.bradanex.protobuf.DB.entity;

/**
 * A recent session of the login user: its latest message and its settings (topping time in epoch seconds,
 * 0 = not on top; shield and push shield 0/1).
 */
public class SessionEntity extends PeerEntity {
    private String sessionKey;
    private int peerType;
    private int latestMsgType;
    private int latestMsgId;
    /**
     * Starts as the empty string rather than null.
     */
    private String latestMsgData = "";
    private int talkId;
    /**
     * Time of the latest change; RecentInfo exposes it as updateTime.
     */
    private int updated;
    private int eventid;
    private int flag;
    /**
     * The three settings are boxed and start at 0; their setters accept null, which RecentInfo
     * treats as 0 (not on top, not shielded).
     */
    private Integer toppingtime = 0;
    private Integer shieldstatus = 0;
    private Integer pushshieldstatus = 0;

    @Override
    public int getType() {
        return peerType;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    /**
     * Not derived from peerId or peerType; the caller must set it to match them.
     */
    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setPeerType(int peerType) {
        this.peerType = peerType;
    }

    public int getLatestMsgType() {
        return latestMsgType;
    }

    public void setLatestMsgType(int latestMsgType) {
        this.latestMsgType = latestMsgType;
    }

    public int getLatestMsgId() {
        return latestMsgId;
    }

    public void setLatestMsgId(int latestMsgId) {
        this.latestMsgId = latestMsgId;
    }

    public String getLatestMsgData() {
        return latestMsgData;
    }

    public void setLatestMsgData(String latestMsgData) {
        this.latestMsgData = latestMsgData;
    }

    public int getTalkId() {
        return talkId;
    }

    public void setTalkId(int talkId) {
        this.talkId = talkId;
    }

    public int getUpdated() {
        return updated;
    }

    public void setUpdated(int updated) {
        this.updated = updated;
    }

    public int getEventid() {
        return eventid;
    }

    public void setEventid(int eventid) {
        this.eventid = eventid;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public Integer getToppingtime() {
        return toppingtime;
    }

    public void setToppingtime(Integer toppingtime) {
        this.toppingtime = toppingtime;
    }

    public Integer getShieldstatus() {
        return shieldstatus;
    }

    public void setShieldstatus(Integer shieldstatus) {
        this.shieldstatus = shieldstatus;
    }

    public Integer getPushshieldstatus() {
        return pushshieldstatus;
    }

    public void setPushshieldstatus(Integer pushshieldstatus) {
        this.pushshieldstatus = pushshieldstatus;
    }
}
