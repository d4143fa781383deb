/*
 * Builds and restores chat message entities of display type 7 that carry an extra msgData string.
 * Outgoing messages come from the no-argument constructor, which assigns a fresh local msgId, and
 * the single buildForSend. Received or stored entities are wrapped by parseFromNet and
 * parseFromDB, which share a private copy constructor. getSendContent converts content to UTF-8
 * bytes and encrypts it through Security only when flag is 10000.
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

public class SystemMessage extends MessageEntity implements Serializable {
    /**
     * Only buildForSend sets this; parsed messages keep the empty default.
     */
    public  String msgData="";
    public SystemMessage() {
        super();
        msgId = SequenceNumberMaker.getInstance().makelocalUniqueMsgId();
    }

    /**
     * Keeps msg's id and msgId instead of making a new one. extraInfo is copied only when it is
     * not empty.
     */
    private SystemMessage(MessageEntity msg) {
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
     * Received messages get status 3 and display type 7 whatever they carried.
     */
    public static SystemMessage parseFromNet(MessageEntity msg) {
        SystemMessage textMessage = new SystemMessage(msg);
        textMessage.setStatus(3);
        textMessage.setDisplayType(7);
        return textMessage;
    }

    /**
     * Any display type other than 7 throws RuntimeException; the status stays as stored.
     */
    public static SystemMessage parseFromDB(MessageEntity msg) {
        if (msg.getDisplayType() != 7) {
            throw new RuntimeException("#RedpackageMessage# parseFromDB,not SHOW_ORIGIN_TEXT_TYPE");
        }

        return new SystemMessage(msg);
    }


    /**
     * A type-2 peer gives msgType 20 and any other type gives 4. Status starts at 1, and created
     * and updated share the current time in whole seconds.
     */
    public static SystemMessage buildForSend(String content, UserEntity fromUser, PeerEntity chatEntity,String msgData,int flag) {
        SystemMessage textMessage = new SystemMessage();
        int msgType;
        int curTime = (int) (System.currentTimeMillis() / 1000);
        textMessage.setFromId(fromUser.getPeerId());
        textMessage.setToId(chatEntity.getPeerId());
        textMessage.setUpdated(curTime);
        textMessage.setCreated(curTime);
        textMessage.setDisplayType(7);
        // session type 2 is a group session
        if (chatEntity.getType() == 2) {
            msgType = 20;
        } else {
            msgType = 4;
        }
        textMessage.setMsgType(msgType);
        textMessage.setStatus(1);
        textMessage.setContent(content);
        textMessage.setMsgData(msgData);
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
        // A flag of 10000 selects encryption; every other value sends content unchanged.
        String temp;
        try {
            if(10000!=flag){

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
