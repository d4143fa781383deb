/*
 * Moves messages between the local store, the session list and the socket. Each outgoing message
 * goes through send, which marks it in progress, stores it, refreshes its session and sends
 * IMMsgData. The acknowledgement, failure or timeout callback then stores the final status and
 * posts a MessageEvent. Pictures without a url are first uploaded on a thread of their own and
 * only sent once a url comes back. Incoming messages and message-list answers are converted by
 * EntityChangeEngine, stored and posted, and received messages from other users are also counted
 * unread.
 */
package com.bradanex.protobuf.imservice.manager;

import android.text.TextUtils;

import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.imservice.callback.Packetlistener;
import com.bradanex.protobuf.imservice.entity.ImageMessage;
import com.bradanex.protobuf.imservice.entity.RichTextMessage;
import com.bradanex.protobuf.imservice.entity.TextMessage;
import com.bradanex.protobuf.imservice.event.MessageEvent;
import com.bradanex.protobuf.imservice.event.PriorityEvent;
import com.bradanex.protobuf.imservice.event.UnreadEvent;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMMessage;
import com.bradanex.protobuf.protobuf.helper.EntityChangeEngine;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Sending (IMMsgData, 3/769, acknowledged with the server's message id), receiving, message lists
 * (IMGetMsgListReq, 3/777) and call signalling (IMAudioVideoCall, 3/800). Pictures need a file server to
 * upload to, which the msg_server answer does not name: a picture without a url fails its upload.
 */
public class IMMessageManager {
    private final IMService service;

    public IMMessageManager(IMService service) {
        this.service = service;
    }

    /**
     * Read on every use, so a message built before login carries 0 and one built after a new login
     * carries the new id.
     */
    private int loginId() {
        return service.getLoginManager().getLoginId();
    }

    public void sendText(TextMessage msg) {
        send(msg);
    }

    public void sendFile(List<RichTextMessage> list) {
        // Each message gets its own request and acknowledgement; one failure does not stop the
        // rest.
        for (RichTextMessage msg : list) {
            send(msg);
        }
    }

    public void sendImages(List<ImageMessage> list, boolean origin) {
        for (ImageMessage msg : list) {
            // A picture that already has a url goes straight to send, for instance a resend after
            // an upload that succeeded.
            if (!TextUtils.isEmpty(msg.getUrl())) {
                send(msg);
                continue;
            }
            // One thread per picture, so the uploads of a batch run in parallel and may finish in
            // any order.
            new Thread(() -> {
                // A picture with no local path is handled like a failed upload.
                String url = msg.getPath() == null ? null : service.getSocketMgr().upload(msg.getPath());
                if (url != null) {
                    msg.setUrl(url);
                    // loadStatus 3 here and 4 below are the two upload outcomes; send then sets
                    // the message status to 1.
                    msg.setLoadStatus(3);
                    EventBus.getDefault().post(new MessageEvent(MessageEvent.Event.HANDLER_IMAGE_UPLOAD_SUCCESS, msg, null, msg.getFlag()));
                    send(msg);
                    return;
                }
                // Status 2 is the same failed status that send uses, so a failed upload looks like
                // a failed send and can go through resendMessage.
                msg.setStatus(2);
                msg.setLoadStatus(4);
                service.getDbInterface().insertOrUpdateMessage(msg);
                EventBus.getDefault().post(new MessageEvent(MessageEvent.Event.HANDLER_IMAGE_UPLOAD_FAILD, msg, null, msg.getFlag()));
            }, "imupload").start();
        }
    }

    public void resendMessage(MessageEntity msg) {
        if (msg instanceof ImageMessage) {
            // Pictures go back through sendImages, so a picture whose upload never produced a url
            // is uploaded again.
            sendImages(Collections.singletonList((ImageMessage) msg), false);
        } else {
            send(msg);
        }
    }

    /** Sends msg (status 1); MessageEvent ACK_SEND_MESSAGE_OK (status 3) or _FAILURE / _TIME_OUT (status 2). */
    private void send(MessageEntity msg) {
        // The message is stored and shown in its session before the request, so it appears even if
        // no answer ever arrives.
        msg.setStatus(1);
        service.getDbInterface().insertOrUpdateMessage(msg);
        service.getSessionManager().updateSession(msg);
        IMMessage.IMMsgData data = IMMessage.IMMsgData.newBuilder().setFromUserId(loginId()).setToSessionId(msg.getToId())
                .setMsgId(msg.getMsgId()).setCreateTime(msg.getCreated())
                .setMsgType(IMBaseDefine.MsgType.forNumber(msg.getMsgType()))
                .setMsgData(ByteString.copyFrom(msg.getSendContent())).setEventId(msg.getEventid()).setFlag(msg.getFlag())
                .build();
        service.getSocketMgr().sendRequest(data, 3, 769, msg.getFlag(), new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    // The response is taken as a CodedInputStream. The server's msgId replaces the
                    // local one before status 3 is stored, and a parse error counts as a failed
                    // send.
                    msg.setMsgId(IMMessage.IMMsgDataAck.parseFrom((CodedInputStream) response).getMsgId());
                } catch (IOException e) {
                    onFaild();
                    return;
                }
                sent(msg, 3, MessageEvent.Event.ACK_SEND_MESSAGE_OK);
                // The session is updated a second time so that its latest message id is the
                // server's.
                service.getSessionManager().updateSession(msg);
            }

            @Override
            public void onFaild() {
                sent(msg, 2, MessageEvent.Event.ACK_SEND_MESSAGE_FAILURE);
            }

            @Override
            public void onTimeout() {
                sent(msg, 2, MessageEvent.Event.ACK_SEND_MESSAGE_TIME_OUT);
            }
        });
    }

    private void sent(MessageEntity msg, int status, MessageEvent.Event event) {
        msg.setStatus(status);
        service.getDbInterface().insertOrUpdateMessage(msg);
        EventBus.getDefault().post(new MessageEvent(event, msg, null, msg.getFlag()));
    }

    /** A message pushed by the server: stored, made its session's latest and counted unread. */
    void onRecvMessage(IMMessage.IMMsgData d) {
        // Converted with the current login id and the service's cache directory, then stored and
        // made its session's latest.
        MessageEntity msg = EntityChangeEngine.getMessageEntity(d.getMsgId(), d.getFromUserId(), d.getToSessionId(),
                d.getCreateTime(), d.getMsgType().getNumber(), d.getMsgData(), d.getEventId(), d.getFlag(), loginId(),
                service.getCacheDir());
        service.getDbInterface().insertOrUpdateMessage(msg);
        service.getSessionManager().updateSession(msg);
        // Messages sent by the login user are stored and shown but never counted unread.
        if (msg.getFromId() != loginId()) {
            service.getUnReadMsgManager().add(msg);
        }
        EventBus.getDefault().post(new PriorityEvent(PriorityEvent.Event.MSG_RECEIVED_MESSAGE, msg));
        // Carries the session's unread entry after the add. For an own message this is whatever
        // the session already held, which may be null.
        EventBus.getDefault().post(new UnreadEvent(UnreadEvent.Event.UNREAD_MSG_RECEIVED,
                service.getUnReadMsgManager().findUnread(msg.getSessionKey())));
    }

    /** A call request of a peer: MessageEvent VIDEO_NOTICE_SUCESS with the IMAudioVideoCall as object. */
    void onRecvCall(IMMessage.IMAudioVideoCall call) {
        MessageEvent event = new MessageEvent(MessageEvent.Event.VIDEO_NOTICE_SUCESS, null, null, call.getFlag());
        // The call travels in event.object because the MessageEvent constructor has no slot for
        // it.
        event.object = call;
        EventBus.getDefault().post(event);
    }

    /** Call signalling to toId; the room is the caller's id. */
    public void sendVideoCall(int fromId, int eventId, IMBaseDefine.SessionType sessionType, int toId, int flag,
                              IMBaseDefine.AVCallStatus status, IMBaseDefine.StreamType streamType) {
        // The room id is set to fromId; no answer is awaited.
        service.getSocketMgr().sendRequest(IMMessage.IMAudioVideoCall.newBuilder().setFromUserId(fromId)
                .setToSessionId(toId).setSessionType(sessionType).setStatus(status).setStreamType(streamType)
                .setRoomId(fromId).setEventId(eventId).setFlag(flag).build(), 3, 800, flag, null);
    }

    /** The newest cnt messages with peerId; MessageEvent GET_NEW_MSG_OBTAIN, or GET_NEW_MSG_OBTAIN_SECEND on failure. */
    public void getNewMsgByEventId(int peerId, int sessionType, int cnt, int eventId, int flag) {
        // msgIdBegin 0 asks for the newest messages.
        reqMsgList(peerId, sessionType, 0, cnt, eventId, flag, MessageEvent.Event.GET_NEW_MSG_OBTAIN);
    }

    /** cnt messages with ids up to msgIdBegin; MessageEvent HISTORY_MSG_OBTAIN (an empty list on failure). */
    public void reqHistoryMsgNet(int peerId, int sessionType, int msgIdBegin, int cnt, int eventId, int flag) {
        reqMsgList(peerId, sessionType, msgIdBegin, cnt, eventId, flag, MessageEvent.Event.HISTORY_MSG_OBTAIN);
    }

    private void reqMsgList(int peerId, int sessionType, int begin, int cnt, int eventId, int flag, MessageEvent.Event event) {
        int me = loginId();
        IMMessage.IMGetMsgListReq req = IMMessage.IMGetMsgListReq.newBuilder().setUserId(me)
                .setSessionType(IMBaseDefine.SessionType.forNumber(sessionType)).setSessionId(peerId)
                .setMsgIdBegin(begin).setMsgCnt(cnt).setEventId(eventId).setFlag(flag).build();
        service.getSocketMgr().request(req, 3, 777, flag, in -> {
            List<MessageEntity> list = new ArrayList<>();
            for (IMBaseDefine.MsgInfo i : IMMessage.IMGetMsgListRsp.parseFrom(in).getMsgListList()) {
                // The receiver is derived from the sender. With me 7 and peer 9 in a single chat,
                // a message from 9 gets toId 7 and one from 7 gets toId 9. In a group (sessionType
                // 2) toId is always the group id peerId.
                int from = i.getFromSessionId();
                MessageEntity msg = EntityChangeEngine.getMessageEntity(i.getMsgId(), from,
                        sessionType == 2 || from == me ? peerId : me, i.getCreateTime(), i.getMsgType().getNumber(),
                        i.getMsgData(), i.getEventId(), flag, me, service.getCacheDir());
                service.getDbInterface().insertOrUpdateMessage(msg);
                list.add(msg);
            }
            EventBus.getDefault().post(new MessageEvent(event, null, list, flag));
        }, () -> EventBus.getDefault().post(event == MessageEvent.Event.GET_NEW_MSG_OBTAIN
                ? new MessageEvent(MessageEvent.Event.GET_NEW_MSG_OBTAIN_SECEND, null, null, flag)
                : new MessageEvent(event, null, new ArrayList<>(), flag)));
    }
}
