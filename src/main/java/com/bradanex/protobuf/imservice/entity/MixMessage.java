package com.bradanex.protobuf.imservice.entity;

import com.bradanex.protobuf.DB.entity.MessageEntity;

import java.util.List;

/**
 * A received text holding pictures and text: display type 4, shown as its parts (text and picture messages).
 */
public class MixMessage extends MessageEntity {
    private final List<MessageEntity> msgList;

    public MixMessage(MessageEntity msg, List<MessageEntity> parts) {
        copy(msg);
        displayType = 4;
        msgList = parts;
    }

    public List<MessageEntity> getMsgList() {
        return msgList;
    }
}
