/*
 * Carries the outcome of a message operation to subscribers. Which of entity, list, flag and
 * object a receiver should read depends on the event kind.
 */
package com.bradanex.protobuf.imservice.event;

import com.bradanex.protobuf.DB.entity.MessageEntity;

import java.util.List;

/**
 * Result of a send (entity), of a message-list request (list, with the flag asked for) or an incoming
 * call (object: the IMAudioVideoCall).
 */
public class MessageEvent {
    public enum Event {
        ACK_SEND_MESSAGE_OK,
        ACK_SEND_MESSAGE_FAILURE,
        ACK_SEND_MESSAGE_TIME_OUT,
        HANDLER_IMAGE_UPLOAD_SUCCESS,
        HANDLER_IMAGE_UPLOAD_FAILD,
        GET_NEW_MSG_OBTAIN,
        GET_NEW_MSG_OBTAIN_SECEND,
        HISTORY_MSG_OBTAIN,
        VIDEO_NOTICE_SUCESS
    }

    private final Event event;
    private final MessageEntity entity;
    private final List<MessageEntity> list;
    private final int flag;
    /**
     * Public and not final, so it is set after construction; it stays null unless assigned.
     */
    public Object object;

    public MessageEvent(Event event, MessageEntity entity, List<MessageEntity> list, int flag) {
        this.event = event;
        this.entity = entity;
        this.list = list;
        this.flag = flag;
    }

    public Event getEvent() {
        return event;
    }

    public MessageEntity getMessageEntity() {
        return entity;
    }

    /**
     * Returns the list given to the constructor, not a copy.
     */
    public List<MessageEntity> getMsgListEventid() {
        return list;
    }

    public int getFlag() {
        return flag;
    }
}
