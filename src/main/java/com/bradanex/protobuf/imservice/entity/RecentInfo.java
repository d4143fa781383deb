/*
 * Flattens a SessionEntity, its UnreadEntity and the peer's UserEntity into the values a
 * recent-session row shows, so the list does not need the three objects. The full constructor
 * fills everything at once and turns missing parts into defaults. The no-argument constructor
 * leaves the fields at their defaults, for building a row by setters.
 */
package com.bradanex.protobuf.imservice.entity;

import com.bradanex.protobuf.DB.entity.SessionEntity;
import com.bradanex.protobuf.DB.entity.UserEntity;

/**
 * One row of the recent-session list: the session, its unread count and the peer's name.
 */
public class RecentInfo {
    private String sessionKey;
    private int peerId;
    private int sessionType;
    private int latestMsgType;
    private int latestMsgId;
    private String latestMsgData;
    private int updateTime;
    private int unReadCnt;
    private int eventid;
    private int flag;
    /**
     * Stays empty when no user is given.
     */
    private String nickname = "";
    private boolean isTop;
    private boolean isForbidden;
    private int shieldstatus;
    private int pushshieldstatus;

    public RecentInfo() {
    }

    public RecentInfo(SessionEntity session, UnreadEntity unread, UserEntity user) {
        sessionKey = session.getSessionKey();
        peerId = session.getPeerId();
        sessionType = session.getType();
        latestMsgType = session.getLatestMsgType();
        latestMsgId = session.getLatestMsgId();
        latestMsgData = session.getLatestMsgData();
        updateTime = session.getUpdated();
        eventid = session.getEventid();
        flag = session.getFlag();
        // Any topping time above 0 means on top; 0 or null does not.
        isTop = session.getToppingtime() != null && session.getToppingtime() > 0;
        // Null settings count as 0.
        shieldstatus = session.getShieldstatus() == null ? 0 : session.getShieldstatus();
        pushshieldstatus = session.getPushshieldstatus() == null ? 0 : session.getPushshieldstatus();
        // Example: push shield 1 makes the row forbidden, while 0 or null does not; the plain
        // shield status has no effect here.
        isForbidden = pushshieldstatus == 1;
        // No unread record means 0 unread.
        unReadCnt = unread == null ? 0 : unread.getUnReadCnt();
        if (user != null) {
            // Prefers the main name; an empty or null one falls back to the real name, which may
            // itself be null.
            nickname = user.getMainName() != null && !user.getMainName().isEmpty() ? user.getMainName() : user.getRealName();
        }
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public int getPeerId() {
        return peerId;
    }

    public void setPeerId(int peerId) {
        this.peerId = peerId;
    }

    public int getSessionType() {
        return sessionType;
    }

    public void setSessionType(int sessionType) {
        this.sessionType = sessionType;
    }

    public int getLatestMsgType() {
        return latestMsgType;
    }

    public int getLatestMsgId() {
        return latestMsgId;
    }

    public String getLatestMsgData() {
        return latestMsgData;
    }

    public int getUpdateTime() {
        return updateTime;
    }

    public int getUnReadCnt() {
        return unReadCnt;
    }

    public int getEventid() {
        return eventid;
    }

    public int getFlag() {
        return flag;
    }

    public String getNickname() {
        return nickname;
    }

    public boolean isTop() {
        return isTop;
    }

    /**
     * Changes only this row, not the SessionEntity it was built from; the same holds for
     * setForbidden.
     */
    public void setTop(boolean top) {
        isTop = top;
    }

    public boolean isForbidden() {
        return isForbidden;
    }

    public void setForbidden(boolean forbidden) {
        isForbidden = forbidden;
    }

    public int getShieldstatus() {
        return shieldstatus;
    }

    public int getPushshieldstatus() {
        return pushshieldstatus;
    }
}
