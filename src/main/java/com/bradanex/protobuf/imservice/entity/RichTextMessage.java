/*
 * Builds and restores chat message entities of display type 8 that can carry a local file path, a
 * url, a load status and a msgData string besides the shared message fields. Received or stored
 * entities come in through parseFromNet and parseFromDB, which use a private copy constructor.
 * Outgoing ones come from four buildForSend overloads: two take a FileInfo and two take msgData,
 * each with and without eventid. All four choose msgType 21 for a peer of type 2 and 5 otherwise,
 * set status 1 and build the session key last. getSendContent prepares the content bytes and
 * encrypts them only when flag is 10000.
 */
package com.bradanex.protobuf.imservice.entity;

import android.text.TextUtils;

import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.DB.entity.PeerEntity;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.imservice.support.SequenceNumberMaker;
import com.bradanex.protobuf.ui.adapter.album.FileInfo;
import com.mogujie.tt.Security;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class RichTextMessage extends MessageEntity implements Serializable {
    /**
     * Only the msgData overloads of buildForSend fill this; file sends and parsed messages keep
     * the empty string.
     */
    public  String msgData="";

    /**
     * No builder or parser here sets this; it changes only through setUrl.
     */
    private String url="";
    /**
     * The file overloads store the FileInfo path when the file exists and null when it does not.
     * Every other way of creating the message leaves the empty default, so readers must handle
     * null, empty and real paths.
     */
    private String path="";
    /**
     * The file overloads set this to 1; every other way of creating the message leaves the int
     * default of 0.
     */
    private int loadStatus;

    /**
     * Gives each outgoing message a new local msgId, unlike the copy constructor, which keeps the
     * source's.
     */
    public RichTextMessage() {
        super();
        msgId = SequenceNumberMaker.getInstance().makelocalUniqueMsgId();
    }

    /**
     * Copies msg's fields, including id and msgId. msgData, url, path and loadStatus are not
     * copied and start at their defaults. extraInfo is taken only when it is neither null nor
     * empty.
     */
    private RichTextMessage(MessageEntity msg) {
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
     * Forces status 3 and display type 8 on the received entity.
     */
    public static RichTextMessage parseFromNet(MessageEntity msg) {
        RichTextMessage textMessage = new RichTextMessage(msg);
        textMessage.setStatus(3);
        textMessage.setDisplayType(8);
        return textMessage;
    }

    /**
     * Only display type 8 is accepted, the value parseFromNet and every builder set; any other
     * value throws RuntimeException.
     */
    public static RichTextMessage parseFromDB(MessageEntity msg) {
        if (msg.getDisplayType() != 8) {
            throw new RuntimeException("#RichTextMessage# parseFromDB,not SHOW_ORIGIN_TEXT_TYPE");
        }

        return new RichTextMessage(msg);
    }


    /**
     * The path is kept only if File.exists() finds the file at build time; a missing file gives a
     * null path while content is still set. A null file path makes new File throw
     * NullPointerException. created and updated share one count of whole seconds, and loadStatus
     * starts at 1.
     */
    public static RichTextMessage buildForSend(String content, FileInfo item, UserEntity fromUser, PeerEntity chatEntity,int flag) {
        RichTextMessage fileMessage = new RichTextMessage();

        File file = new File(item.getFilePath());
        if(file.exists()){
            fileMessage.setPath(item.getFilePath());
        }else{
            fileMessage.setPath(null);
        }

        int msgType;
        int curTime = (int) (System.currentTimeMillis() / 1000);
        fileMessage.setFromId(fromUser.getPeerId());
        fileMessage.setToId(chatEntity.getPeerId());
        fileMessage.setCreated(curTime);
        fileMessage.setUpdated(curTime);
        fileMessage.setDisplayType(8);
        fileMessage.setContent(content);
        // session type 2 is a group session
        if (chatEntity.getType() == 2) {
            // This file overload uses types 21/5, like the eventid file overload and both msgData
            // overloads.
            msgType = 21;
        } else {
            msgType = 5;
        }
        fileMessage.setMsgType(msgType);
        fileMessage.setStatus(1);
        fileMessage.setLoadStatus(1);
        fileMessage.setFlag(flag);
        fileMessage.buildSessionKey(true);
        return fileMessage;
    }


    /**
     * Same steps as the file overload above, plus eventid, which is stored before the session key
     * is built.
     */
    public static RichTextMessage buildForSend(String content, FileInfo item, UserEntity fromUser, PeerEntity chatEntity,int eventid,int flag) {
        RichTextMessage fileMessage = new RichTextMessage();

        File file = new File(item.getFilePath());
        if(file.exists()){
            fileMessage.setPath(item.getFilePath());
        }else{
            fileMessage.setPath(null);
        }

        int msgType;
        int curTime = (int) (System.currentTimeMillis() / 1000);
        fileMessage.setFromId(fromUser.getPeerId());
        fileMessage.setToId(chatEntity.getPeerId());
        fileMessage.setCreated(curTime);
        fileMessage.setUpdated(curTime);
        fileMessage.setDisplayType(8);
        fileMessage.setContent(content);
        if (chatEntity.getType() == 2) {
            msgType = 21;
        } else {
            msgType = 5;
        }
        fileMessage.setMsgType(msgType);
        fileMessage.setStatus(1);
        fileMessage.setLoadStatus(1);
        fileMessage.setEventid(eventid);
        fileMessage.setFlag(flag);
        fileMessage.buildSessionKey(true);
        return fileMessage;
    }


    /**
     * Variant without a file: path stays empty and loadStatus stays 0, while msgData and eventid
     * are stored. A type-2 peer gives msgType 21 and any other type gives 5.
     */
    public static RichTextMessage buildForSend(String content, UserEntity fromUser, PeerEntity chatEntity,String msgData,int eventid,int flag) {
        RichTextMessage textMessage = new RichTextMessage();
        int msgType;
        int curTime = (int) (System.currentTimeMillis() / 1000);
        textMessage.setFromId(fromUser.getPeerId());
        textMessage.setToId(chatEntity.getPeerId());
        textMessage.setUpdated(curTime);
        textMessage.setCreated(curTime);
        textMessage.setDisplayType(8);
        if (chatEntity.getType() == 2) {
            msgType = 21;
        } else {
            msgType = 5;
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



    /**
     * Like the overload above, but eventid is left untouched.
     */
    public static RichTextMessage buildForSend(String content, UserEntity fromUser, PeerEntity chatEntity,String msgData,int flag) {
        RichTextMessage textMessage = new RichTextMessage();
        int msgType;
        int curTime = (int) (System.currentTimeMillis() / 1000);
        textMessage.setFromId(fromUser.getPeerId());
        textMessage.setToId(chatEntity.getPeerId());
        textMessage.setUpdated(curTime);
        textMessage.setCreated(curTime);
        textMessage.setDisplayType(8);
        if (chatEntity.getType() == 2) {
            msgType = 21;
        } else {
            msgType = 5;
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
        // Only a flag equal to 10000 sends content through EncryptMsg; otherwise the plain text is
        // encoded. The result is UTF-8 bytes, or null if getBytes throws
        // UnsupportedEncodingException.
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getLoadStatus() {
        return loadStatus;
    }

    public void setLoadStatus(int loadStatus) {
        this.loadStatus = loadStatus;
    }
    public String getPath() {
        return path;
    }
    public void setPath(String path) {
        this.path = path;
    }
}
