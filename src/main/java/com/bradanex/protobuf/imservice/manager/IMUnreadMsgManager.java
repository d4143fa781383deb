package com.bradanex.protobuf.imservice.manager;

import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.DB.entity.SessionEntity;
import com.bradanex.protobuf.imservice.entity.UnreadEntity;
import com.bradanex.protobuf.imservice.event.UnreadEvent;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMMessage;
import com.bradanex.protobuf.protobuf.helper.EntityChangeEngine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.greenrobot.event.EventBus;

/**
 * Unread messages per session: counted from the server after login and for each message received;
 * reading a session tells the server (IMMsgDataReadAck, 3/771) and clears it here.
 */
public class IMUnreadMsgManager {
    private final IMService service;
    private final Map<String, UnreadEntity> unreads = new ConcurrentHashMap<>();

    public IMUnreadMsgManager(IMService service) {
        this.service = service;
    }

    /** Loads the unread counts of source flag (0: of all sources, replacing the counts). */
    void reqUnreadMsgContactList(int flag) {
        IMMessage.IMUnreadMsgCntReq.Builder b = IMMessage.IMUnreadMsgCntReq.newBuilder()
                .setUserId(service.getLoginManager().getLoginId());
        if (flag != 0) {
            b.setFlag(flag);
        }
        service.getSocketMgr().request(b.build(), 3, 775, flag, in -> {
            IMMessage.IMUnreadMsgCntRsp rsp = IMMessage.IMUnreadMsgCntRsp.parseFrom(in);
            if (flag == 0) {
                unreads.clear();
            }
            for (IMBaseDefine.UnreadInfo i : rsp.getUnreadinfoListList()) {
                int type = i.getSessionType().getNumber();
                String key = EntityChangeEngine.getSessionKey(type, i.getSessionId(), i.getFlag());
                UnreadEntity u = new UnreadEntity(key, i.getSessionId(), type, i.getEventId(), i.getFlag());
                u.setUnReadCnt(i.getUnreadCnt());
                SessionEntity s = service.getSessionManager().findSession(key);
                u.setLatestMsgId(s == null ? 0 : s.getLatestMsgId());
                unreads.put(key, u);
            }
            EventBus.getDefault().post(new UnreadEvent(UnreadEvent.Event.UNREAD_MSG_LIST_OK, null));
        }, null);
    }

    /** A message from someone else arrived. */
    void add(MessageEntity msg) {
        String[] p = EntityChangeEngine.spiltSessionKey(msg.getSessionKey());
        UnreadEntity u = unreads.computeIfAbsent(msg.getSessionKey(), k -> new UnreadEntity(k,
                Integer.parseInt(p[1]), msg.getSessionType(), msg.getEventid(), msg.getFlag()));
        synchronized (u) {
            u.setUnReadCnt(u.getUnReadCnt() + 1);
            u.setLatestMsgId(Math.max(u.getLatestMsgId(), msg.getMsgId()));
        }
    }

    UnreadEntity remove(String sessionKey) {
        return unreads.remove(sessionKey);
    }

    void clear() {
        unreads.clear();
    }

    public UnreadEntity findUnread(String sessionKey) {
        return sessionKey == null ? null : unreads.get(sessionKey);
    }

    /** All unread messages, but those of groups whose push is shielded. */
    public int getTotalUnreadCount() {
        int total = 0;
        for (UnreadEntity u : unreads.values()) {
            SessionEntity s = service.getSessionManager().findSession(u.getSessionKey());
            if (u.getSessionType() != 2 || s == null || s.getPushshieldstatus() == null || s.getPushshieldstatus() != 1) {
                total += u.getUnReadCnt();
            }
        }
        return total;
    }

    /** msg was seen in its open chat. */
    public void ackReadMsg(MessageEntity msg) {
        String[] p = EntityChangeEngine.spiltSessionKey(msg.getSessionKey());
        sendReadAck(msg.getSessionType(), Integer.parseInt(p[1]), msg.getMsgId(), msg.getEventid(), msg.getFlag());
        EventBus.getDefault().post(new UnreadEvent(UnreadEvent.Event.SESSION_READED_UNREAD_MSG, remove(msg.getSessionKey())));
    }

    /** The chat of sessionKey was opened: its unread messages are read. */
    public void readUnreadSessionByEventId(String sessionKey, int eventId) {
        UnreadEntity u = remove(sessionKey);
        if (u == null) {
            return;
        }
        SessionEntity s = service.getSessionManager().findSession(sessionKey);
        sendReadAck(u.getSessionType(), u.getPeerId(), Math.max(u.getLatestMsgId(), s == null ? 0 : s.getLatestMsgId()),
                eventId, u.getFlag());
        EventBus.getDefault().post(new UnreadEvent(u.getFlag() == 10006 ? UnreadEvent.Event.SESSION_READED_UNREAD_FB_MSG
                : UnreadEvent.Event.SESSION_READED_UNREAD_MSG, u));
    }

    private void sendReadAck(int sessionType, int peerId, int msgId, int eventId, int flag) {
        service.getSocketMgr().sendRequest(IMMessage.IMMsgDataReadAck.newBuilder()
                .setUserId(service.getLoginManager().getLoginId()).setSessionId(peerId).setMsgId(msgId)
                .setSessionType(IMBaseDefine.SessionType.forNumber(sessionType)).setEventId(eventId).setFlag(flag)
                .build(), 3, 771, flag, null);
    }
}
