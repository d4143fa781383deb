/*
 * Builds and restores plain chat text message entities of display type 1. Outgoing messages come
 * from two buildForSend overloads, with and without eventid, which also turn on setGIfEmo.
 * Received and stored entities are wrapped by parseFromNet and parseFromDB through a private copy
 * constructor that also carries the translated-content fields. getSendContent yields UTF-8 bytes,
 * encrypted through Security only when flag is 10000.
 */
package com.bradanex.protobuf.imservice.entity;

import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.DB.entity.PeerEntity;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.imservice.support.SequenceNumberMaker;
import com.mogujie.tt.Security;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class TextMessage extends MessageEntity implements Serializable {

    /**
     * Copies msg's fields, including traContent and isMsgDataTranslated, and keeps its id and
     * msgId. extraInfo is not among the copied fields.
     */
    private TextMessage(MessageEntity msg) {
        super();
        this.id = msg.getId();
        this.msgId = msg.getMsgId();
        this.fromId = msg.getFromId();
        this.toId = msg.getToId();
        this.sessionKey = msg.getSessionKey();
        this.content = msg.getContent();
        this.traContent = msg.getTraContent();
        this.isMsgDataTranslated = msg.getIsMsgDataTranslated();
        this.msgType = msg.getMsgType();
        this.displayType = msg.getDisplayType();
        this.status = msg.getStatus();
        this.created = msg.getCreated();
        this.updated = msg.getUpdated();
        this.fromusername = msg.getFromusername();
        this.eventid = msg.getEventid();
        this.flag = msg.getFlag();
    }

    public TextMessage() {
        super();
        msgId = SequenceNumberMaker.getInstance().makelocalUniqueMsgId();
    }

    /**
     * This flag belongs to this object alone and is separate from isMsgDataTranslated, which comes
     * from the source entity. It starts false and the copy constructor does not carry it.
     */
    public boolean isTranslated = false;

    public boolean isTranslated() {
        return isTranslated;
    }

    public void setTranslated(boolean translated) {
        isTranslated = translated;
    }

    /**
     * Keeps the status msg already has, unlike the other message types here, which force status 3.
     * The display type becomes 1.
     */
    public static TextMessage parseFromNet(MessageEntity msg) {
        TextMessage textMessage = new TextMessage(msg);
        textMessage.setStatus(msg.getStatus());
        textMessage.setDisplayType(1);
        return textMessage;
    }

    /**
     * Only display type 1 is accepted; any other value throws RuntimeException.
     */
    public static TextMessage parseFromDB(MessageEntity msg) {
        if (msg.getDisplayType() != 1) {
            throw new RuntimeException("#TextMessage# parseFromDB,not SHOW_ORIGIN_TEXT_TYPE");
        }

        return new TextMessage(msg);
    }

    /**
     * A type-2 peer gives msgType 17 and any other type gives 1. created and updated hold the
     * current time in whole seconds: 5,500 ms becomes 5. Status starts at 1, and the session key
     * is built after the ids and msgType are set.
     */
    public static TextMessage buildForSend(String content, UserEntity fromUser, PeerEntity chatEntity,int flag) {
        TextMessage textMessage = new TextMessage();
        int msgType;
        int curTime = (int) (System.currentTimeMillis() / 1000);
        textMessage.setFromId(fromUser.getPeerId());
        textMessage.setToId(chatEntity.getPeerId());
        textMessage.setUpdated(curTime);
        textMessage.setCreated(curTime);
        textMessage.setDisplayType(1);
        textMessage.setGIfEmo(true); // 普通文本需要解析表情
        // session type 2 is a group session
        if (chatEntity.getType() == 2) {
            msgType = 17;
        } else {
            msgType = 1;
        }
        textMessage.setMsgType(msgType);
        textMessage.setStatus(1);
        textMessage.setContent(content);
        textMessage.setFlag(flag);
        textMessage.buildSessionKey(true);
        return textMessage;
    }

    /**
     * Same as the overload above, with eventid stored before the session key is built.
     */
    public static TextMessage buildForSend(String content, UserEntity fromUser, PeerEntity chatEntity,int eventid,int flag) {
        TextMessage textMessage = new TextMessage();
        int msgType;
        int curTime = (int) (System.currentTimeMillis() / 1000);
        textMessage.setFromId(fromUser.getPeerId());
        textMessage.setToId(chatEntity.getPeerId());
        textMessage.setUpdated(curTime);
        textMessage.setCreated(curTime);
        textMessage.setDisplayType(1);
        textMessage.setGIfEmo(true); // 普通文本需要解析表情
        if (chatEntity.getType() == 2) {
            msgType = 17;
        } else {
            msgType = 1;
        }
        textMessage.setMsgType(msgType);
        textMessage.setStatus(1);
        textMessage.setContent(content);
        textMessage.setEventid(eventid);
        textMessage.setFlag(flag);
        textMessage.buildSessionKey(true);
        return textMessage;
    }

    @Override
    public String getContent() {
        return  content;
    }

    /**
     * 综合处理之后的TEXT，包括加密，发送
     * 加密
     */
    @Override
    public byte[] getSendContent() {
        // Content is encrypted only when flag is exactly 10000, then encoded as UTF-8. Null is
        // returned only if that encoding throws.
        String temp;
        try {
            if(10000!=flag ){

                temp=content;
            }
            else{

        	    temp = new String(Security.getInstance().EncryptMsg(content));
            }

            return temp.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        }
        return null;
    }
}
