/*
 * Builds and restores chat message entities of display type 6 that carry an extra msgData string.
 * Outgoing messages get a fresh local msgId from the no-argument constructor and are then filled
 * by one of two buildForSend overloads. Received or stored entities are wrapped by parseFromNet or
 * parseFromDB through a private copy constructor. parseFromDB accepts only display type 6, the
 * value parseFromNet and both builders assign, so entities from either path pass its check.
 * getSendContent turns content into UTF-8 bytes for sending, passing it through
 * Security.EncryptMsg first only when flag is 10000.
 */
package com.bradanex.protobuf.imservice.entity;

import android.text.TextUtils;

import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.DB.entity.PeerEntity;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.imservice.support.SequenceNumberMaker;
import com.mogujie.tt.Security;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class RedpackageMessage extends MessageEntity implements Serializable {
    /**
     * Only the buildForSend overloads set this; the copy constructor does not carry it, so parsed
     * messages keep the empty default.
     */
    public  String msgData="";
    /**
     * Unlike the copy constructor, which keeps the source's msgId, this asks SequenceNumberMaker
     * for a new one.
     */
    public RedpackageMessage() {
        super();
        msgId = SequenceNumberMaker.getInstance().makelocalUniqueMsgId();
    }

    /**
     * Copies msg's fields one by one, keeping its id and msgId. extraInfo is taken only when
     * TextUtils.isEmpty finds it neither null nor empty, so a blank value leaves this object's
     * default in place.
     */
    private RedpackageMessage(MessageEntity msg) {
        super();
        this.id = msg.getId();
        this.msgId = msg.getMsgId();
        this.fromId = msg.getFromId();
        this.toId = msg.getToId();
        this.content = msg.getContent();
        this.msgType = msg.getMsgType();
        this.sessionKey = msg.getSessionKey();
        this.displayType = msg.getDisplayType();
        this.status = msg.getStatus();
        this.created = msg.getCreated();
        this.updated = msg.getUpdated();
        this.fromusername = msg.getFromusername();
        this.eventid = msg.getEventid();
        this.flag = msg.getFlag();

        if (!TextUtils.isEmpty(msg.getExtraInfo())){
            this.extraInfo = msg.getExtraInfo();
        }
    }

    /**
     * Whatever msg carried, the result gets status 3 and display type 6.
     */
    public static RedpackageMessage parseFromNet(MessageEntity msg) {
        RedpackageMessage textMessage = new RedpackageMessage(msg);
        textMessage.setStatus(3);
        textMessage.setDisplayType(6);
        return textMessage;
    }

    /**
     * Keeps msg's status as stored, unlike parseFromNet.
     */
    public static RedpackageMessage parseFromDB(MessageEntity msg) {
        if (msg.getDisplayType() != 6) {
            throw new RuntimeException("#RedpackageMessage# parseFromDB,not SHOW_ORIGIN_TEXT_TYPE");
        }

        return new RedpackageMessage(msg);
    }


    /**
     * Status starts at 1, and created and updated share one count of whole seconds: 5,500 ms
     * becomes 5. A peer of type 2 gives msgType 19 and any other type gives 3.
     * buildSessionKey(true) runs last, after the ids and msgType are set.
     */
    public static RedpackageMessage buildForSend(String content, UserEntity fromUser, PeerEntity chatEntity,String msgData,int flag) {
        RedpackageMessage textMessage = new RedpackageMessage();
        int msgType;
        int curTime = (int) (System.currentTimeMillis() / 1000);
        textMessage.setFromId(fromUser.getPeerId());
        textMessage.setToId(chatEntity.getPeerId());
        textMessage.setUpdated(curTime);
        textMessage.setCreated(curTime);
        textMessage.setDisplayType(6);
        // session type 2 is a group session
        if (chatEntity.getType() == 2) {
            msgType = 19;
        } else {
            msgType = 3;
        }
        textMessage.setMsgType(msgType);
        textMessage.setStatus(1);
        textMessage.setContent(content);
        textMessage.setMsgData(msgData);
        textMessage.setFlag(flag);
        textMessage.buildSessionKey(true);
        return textMessage;
    }

    /**
     * Same steps as the overload above, plus eventid, which is stored before the session key is
     * built.
     */
    public static RedpackageMessage buildForSend(String content, UserEntity fromUser, PeerEntity chatEntity,String msgData,int eventid,int flag) {
        RedpackageMessage textMessage = new RedpackageMessage();
        int msgType;
        int curTime = (int) (System.currentTimeMillis() / 1000);
        textMessage.setFromId(fromUser.getPeerId());
        textMessage.setToId(chatEntity.getPeerId());
        textMessage.setUpdated(curTime);
        textMessage.setCreated(curTime);
        textMessage.setDisplayType(6);
        if (chatEntity.getType() == 2) {
            msgType = 19;
        } else {
            msgType = 3;
        }
        textMessage.setMsgType(msgType);
        textMessage.setStatus(1);
        textMessage.setContent(content);
        textMessage.setMsgData(msgData);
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
        // Any flag other than exactly 10000, including 0, sends content unchanged. Null comes back
        // only if getBytes throws UnsupportedEncodingException for "utf-8", a charset every Java
        // platform supports.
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

    public String getMsgData() {
        return msgData;
    }

    public void setMsgData(String msgData) {
        this.msgData = msgData;
    }
}
