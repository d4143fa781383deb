/*
 * Keeps the login user's recent sessions in a concurrent map keyed by session key, which socket
 * callbacks and UI readers use at the same time. reqRecentSessions fills the map after login, and
 * updateSession rewrites an entry for each message sent or received. getRecentListInfo joins the
 * entries with unread counts and stored users into a list sorted newest first. Top, shield and
 * push settings go through set and change local state only in its success callback; removal drops
 * the entry at once. As with the login manager, attach replaces the static instance per service,
 * and clear empties the map at logout.
 */
package com.bradanex.protobuf.imservice.manager;

import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.DB.entity.SessionEntity;
import com.bradanex.protobuf.imservice.entity.RecentInfo;
import com.bradanex.protobuf.imservice.event.SessionEvent;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMBuddy;
import com.bradanex.protobuf.protobuf.helper.EntityChangeEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.greenrobot.event.EventBus;

/**
 * The recent sessions of the login user, keyed "<type>_<peer>_<flag>": loaded from the server after login,
 * updated by every message sent or received, and their top / shield / push-shield settings and removal
 * (IMSessionSetReq, 2/536).
 */
public class IMSessionManager {
    /**
     * The current manager. attach replaces it whenever the one held already belongs to a service.
     */
    private static IMSessionManager inst;
    private IMService service;
    private final Map<String, SessionEntity> sessions = new ConcurrentHashMap<>();
    /**
     * Raised only by an all-sources load (flag 0) and lowered again by clear.
     */
    private volatile boolean sessionListReady;

    /** The manager of the newest IMService (a free one until a service exists). */
    public static synchronized IMSessionManager instance() {
        if (inst == null) {
            inst = new IMSessionManager();
        }
        return inst;
    }

    /** Gives service a manager of its own, which becomes instance(). */
    public static synchronized IMSessionManager attach(IMService service) {
        if (inst == null || inst.service != null) {
            inst = new IMSessionManager();
        }
        inst.service = service;
        return inst;
    }

    private int loginId() {
        return service.getLoginManager().getLoginId();
    }

    private SessionEntity session(String key) {
        // computeIfAbsent creates an entry for an unseen key in one step, filling type, peer and
        // flag from the key itself. A key that splits into 1, 42 and 10006 gives type 1, peer 42
        // and flag 10006. A two-part key gets flag 0, and a part that is not a number throws
        // NumberFormatException.
        return sessions.computeIfAbsent(key, k -> {
            String[] p = EntityChangeEngine.spiltSessionKey(k);
            SessionEntity s = new SessionEntity();
            s.setSessionKey(k);
            s.setPeerType(Integer.parseInt(p[0]));
            s.setPeerId(Integer.parseInt(p[1]));
            s.setFlag(p.length > 2 ? Integer.parseInt(p[2]) : 0);
            return s;
        });
    }

    /** Loads the recent sessions of source flag (0: of all sources, replacing the list). */
    void reqRecentSessions(int flag) {
        IMBuddy.IMRecentContactSessionReq.Builder b = IMBuddy.IMRecentContactSessionReq.newBuilder()
                .setUserId(loginId()).setLatestUpdateTime(0);
        if (flag != 0) {
            b.setFlag(flag);
        }
        service.getSocketMgr().request(b.build(), 2, 513, flag, in -> {
            IMBuddy.IMRecentContactSessionRsp rsp = IMBuddy.IMRecentContactSessionRsp.parseFrom(in);
            // Only an all-sources answer clears the map and marks the list ready; a flag-specific
            // answer such as 10006 merges into it. The clearing happens when the answer arrives,
            // so entries created between request and answer are lost.
            if (flag == 0) {
                sessions.clear();
                sessionListReady = true;
            }
            for (IMBaseDefine.ContactSessionInfo i : rsp.getContactSessionListList()) {
                // Existing entries are updated in place, which keeps fields this loop does not
                // set.
                SessionEntity s = session(EntityChangeEngine.getSessionKey(i.getSessionType().getNumber(),
                        i.getSessionId(), i.getFlag()));
                s.setLatestMsgType(i.getLatestMsgType().getNumber());
                s.setLatestMsgId(i.getLatestMsgId());
                s.setLatestMsgData(EntityChangeEngine.getSessionContent(s.getLatestMsgType(), i.getLatestMsgData(), i.getFlag()));
                s.setTalkId(i.getLatestMsgFromUserId());
                s.setUpdated(i.getUpdatedTime());
                s.setEventid(i.getEventId());
                s.setToppingtime(i.getToppingTime());
                s.setShieldstatus(i.getShieldStatus());
                s.setPushshieldstatus(i.getPushShieldStatus());
            }
            EventBus.getDefault().post(SessionEvent.RECENT_SESSION_LIST_SUCCESS);
        }, null);
    }

    /** A message was sent or received: it becomes its session's latest. */
    void updateSession(MessageEntity msg) {
        // Creates the session if it is unseen, so the first message with a new peer makes its
        // session appear. Top and shield settings are left as they were.
        SessionEntity s = session(msg.getSessionKey());
        s.setLatestMsgType(msg.getMsgType());
        s.setLatestMsgId(msg.getMsgId());
        s.setLatestMsgData(EntityChangeEngine.getSessionText(msg.getContent()));
        s.setTalkId(msg.getFromId());
        s.setUpdated(msg.getCreated());
        s.setEventid(msg.getEventid());
        EventBus.getDefault().post(SessionEvent.RECENT_SESSION_LIST_UPDATE);
    }

    void clear() {
        // Called from logOut so the next user does not see these sessions.
        sessions.clear();
        sessionListReady = false;
    }

    /** The recent sessions have come since login. */
    public boolean isSessionListReady() {
        return sessionListReady;
    }

    /** The recent sessions of source flag. */
    public List<RecentInfo> getRecentListInfo(int flag) {
        List<RecentInfo> list = getRecentListInfo();
        // Filters a fresh list, so the map itself is untouched.
        list.removeIf(r -> r.getFlag() != flag);
        return list;
    }

    /** The sessions with their unread counts and peer names, newest first. */
    public List<RecentInfo> getRecentListInfo() {
        List<RecentInfo> list = new ArrayList<>();
        for (SessionEntity s : sessions.values()) {
            // A stored user is looked up only for type 1 sessions; every other type gets null.
            list.add(new RecentInfo(s, service.getUnReadMsgManager().findUnread(s.getSessionKey()),
                    s.getType() == 1 ? service.getDbInterface().getByUserPeerid(s.getPeerId()) : null));
        }
        // Descending by update time: with a at 100 and b at 200 the result is positive, so b comes
        // first.
        list.sort((a, b) -> b.getUpdateTime() - a.getUpdateTime());
        return list;
    }

    public SessionEntity findSession(String sessionKey) {
        // Returns null for an unknown or null key and, unlike session(), never creates an entry.
        return sessionKey == null ? null : sessions.get(sessionKey);
    }

    public SessionEntity getSession(String sessionKey) {
        return findSession(sessionKey);
    }

    public void reqRemoveSession(RecentInfo recentInfo, int flag) {
        // The flag argument replaces any flag the recentInfo carries.
        reqRemoveSession(EntityChangeEngine.getSessionKey(recentInfo.getSessionType(), recentInfo.getPeerId(), flag));
    }

    /** Removes the session here and on the server, with its unread messages. */
    public void reqRemoveSession(String sessionKey) {
        // The local removal happens before the server answers, and set is given no callbacks, so a
        // refused removal is not undone here.
        sessions.remove(sessionKey);
        service.getUnReadMsgManager().remove(sessionKey);
        String[] p = EntityChangeEngine.spiltSessionKey(sessionKey);
        set(Integer.parseInt(p[0]), Integer.parseInt(p[1]), p.length > 2 ? Integer.parseInt(p[2]) : 0,
                IMBaseDefine.SessionSetType.SESSION_SET_REMOVE, 0, null, null);
        EventBus.getDefault().post(SessionEvent.RECENT_SESSION_LIST_UPDATE);
    }

    /** Drops every local session with the peer of recentInfo (any source), not telling the server. */
    public void removeLocalSession(RecentInfo recentInfo) {
        // Matches type and peer only, so entries of every source flag are dropped.
        sessions.values().removeIf(s -> s.getType() == recentInfo.getSessionType() && s.getPeerId() == recentInfo.getPeerId());
        EventBus.getDefault().post(SessionEvent.RECENT_SESSION_LIST_UPDATE);
    }

    public void setTopSession(RecentInfo recentInfo, int flag) {
        setTopSession(recentInfo.getSessionType(), recentInfo.getPeerId(), flag);
    }

    /** Puts the session on top, or takes it off if it is; SessionEvent SET_SESSION_TOP once done. */
    public void setTopSession(int sessionType, int peerId, int flag) {
        String key = EntityChangeEngine.getSessionKey(sessionType, peerId, flag);
        SessionEntity s = sessions.get(key);
        // A topping time above 0 means the session is on top, so 0 is sent to take it off; a
        // missing session or a null or 0 time sends 1.
        int value = s != null && s.getToppingtime() != null && s.getToppingtime() > 0 ? 0 : 1;
        set(sessionType, peerId, flag, IMBaseDefine.SessionSetType.SESSION_SET_TOP, value, () -> {
            // session(key) recreates the entry if it was removed meanwhile. The local topping time
            // is the device clock in seconds, not the server's.
            session(key).setToppingtime(value == 1 ? (int) (System.currentTimeMillis() / 1000) : 0);
            EventBus.getDefault().post(SessionEvent.SET_SESSION_TOP);
        }, null);
    }

    /** Shields the session (its messages stop coming), or lifts the shield. */
    public void setShieldSession(RecentInfo recentInfo, int flag) {
        String key = EntityChangeEngine.getSessionKey(recentInfo.getSessionType(), recentInfo.getPeerId(), flag);
        SessionEntity s = sessions.get(key);
        // Only shieldstatus 1 sends 0 to lift the shield; any other value, null included, sends 1.
        int value = s != null && s.getShieldstatus() != null && s.getShieldstatus() == 1 ? 0 : 1;
        set(recentInfo.getSessionType(), recentInfo.getPeerId(), flag, IMBaseDefine.SessionSetType.SESSION_SET_SHIELD,
                value, () -> {
                    session(key).setShieldstatus(value);
                    EventBus.getDefault().post(SessionEvent.RECENT_SESSION_LIST_UPDATE);
                }, null);
    }

    /** Group push notifications off (value 1) or on (0); SessionEvent SET_GROUP_PUSH_SUCESS or _FAILURE. */
    public void setGroupPush(int sessionType, int peerId, int flag, int value) {
        set(sessionType, peerId, flag, IMBaseDefine.SessionSetType.SESSION_SET_PUSH_SHIELD, value, () -> {
            // Local state changes only after the server accepts the setting.
            session(EntityChangeEngine.getSessionKey(sessionType, peerId, flag)).setPushshieldstatus(value);
            EventBus.getDefault().post(SessionEvent.SET_GROUP_PUSH_SUCESS);
        }, () -> EventBus.getDefault().post(SessionEvent.SET_GROUP_PUSH_FAILURE));
    }

    private void set(int sessionType, int peerId, int flag, IMBaseDefine.SessionSetType type, int value,
                     Runnable ok, Runnable fail) {
        IMBuddy.IMSessionSetReq req = IMBuddy.IMSessionSetReq.newBuilder().setUserId(loginId())
                .setSessionType(IMBaseDefine.SessionType.forNumber(sessionType)).setSessionId(peerId)
                .setSetType(type).setValue(value).setFlag(flag).build();
        // The request is routed with flag 0 whatever the session's source; the source itself
        // travels inside IMSessionSetReq.
        service.getSocketMgr().request(req, 2, 536, 0, in -> {
            // A refused answer and a failed request both run fail; a null callback is skipped, so
            // a call without callbacks reports nothing.
            if (IMBuddy.IMSessionSetRsp.parseFrom(in).getResultCode() == IMBaseDefine.ResultType.REFUSE_REASON_NONE) {
                if (ok != null) {
                    ok.run();
                }
            } else if (fail != null) {
                fail.run();
            }
        }, fail);
    }
}
