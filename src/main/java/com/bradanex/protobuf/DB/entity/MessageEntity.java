/*
 * Carries one chat message between the protocol layer, the local store and the chat screen. The
 * message kinds in imservice.entity extend it, fill themselves from a parsed message through copy,
 * and override getSendContent with their own wire format. The session key is derived from msgType,
 * the ids and flag by buildSessionKey, which must run after those are set because later setters do
 * not refresh it.
 */
package com.bradanex.protobuf.DB.entity;

import com.bradanex.protobuf.protobuf.helper.EntityChangeEngine;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * One IM message. msgType is the protocol type (single 1..6, group = single + 16); displayType picks the
 * chat row (1 text, 2 image, 3 audio, 4 mixed, 6 red packet, 7 system, 8 rich text, 9 video); status 1
 * sending, 2 failed, 3 sent/received. id is the local store's row id (0 until stored).
 */
public class MessageEntity implements Serializable {
    /**
     * Assigned by DBInterface.insertOrUpdateMessage while it is 0.
     */
    protected long id;
    /**
     * Protocol message id; together with sessionKey it identifies the message in the store's
     * index.
     */
    protected int msgId;
    protected int fromId;
    protected int toId;
    protected String sessionKey;
    protected String content;
    protected String traContent;
    protected boolean isMsgDataTranslated;
    protected int msgType;
    protected int displayType;
    protected int status;
    /**
     * Creation time in epoch seconds, as ImageMessage.buildForSend sets it; DBInterface orders
     * history by it.
     */
    protected int created;
    protected int updated;
    protected String fromusername;
    protected int eventid;
    /**
     * Third part of the session key.
     */
    protected int flag;
    /**
     * Starts as the empty string rather than null.
     */
    protected String extraInfo = "";
    protected boolean gifEmo;

    /** Copies every field of msg (used by the message kinds that wrap a parsed message). */
    protected void copy(MessageEntity msg) {
        // Shallow copy: the string fields are shared, which is harmless because strings are
        // immutable. A field added to this class must be added here too, or every wrapped message
        // kind loses it.
        id = msg.id;
        msgId = msg.msgId;
        fromId = msg.fromId;
        toId = msg.toId;
        sessionKey = msg.sessionKey;
        content = msg.content;
        traContent = msg.traContent;
        isMsgDataTranslated = msg.isMsgDataTranslated;
        msgType = msg.msgType;
        displayType = msg.displayType;
        status = msg.status;
        created = msg.created;
        updated = msg.updated;
        fromusername = msg.fromusername;
        eventid = msg.eventid;
        flag = msg.flag;
        extraInfo = msg.extraInfo;
        gifEmo = msg.gifEmo;
    }

    /** Group types are the single ones + 16. */
    public int getSessionType() {
        // Example: 1 and 16 give 1 (single), while 17 gives 2 (group).
        return msgType > 16 ? 2 : 1;
    }

    /** Key "<sessionType>_<peer>_<flag>"; the peer is toId for a group or a sent message, else fromId. */
    public void buildSessionKey(boolean isSend) {
        // Example: with fromId 5 and toId 9, a received single message (msgType 1) keys on 5. The
        // same message when sent, or any group message (msgType 17), keys on 9. Either way the key
        // names the counterpart's or the group's session.
        int peer = isSend || getSessionType() == 2 ? toId : fromId;
        sessionKey = EntityChangeEngine.getSessionKey(getSessionType(), peer, flag);
    }

    /** The bytes sent as msg_data. */
    public byte[] getSendContent() {
        // Null content sends an empty body; the audio and picture messages override this.
        return content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public int getFromId() {
        return fromId;
    }

    public void setFromId(int fromId) {
        this.fromId = fromId;
    }

    public int getToId() {
        return toId;
    }

    public void setToId(int toId) {
        this.toId = toId;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTraContent() {
        return traContent;
    }

    public void setTraContent(String traContent) {
        this.traContent = traContent;
    }

    public boolean getIsMsgDataTranslated() {
        return isMsgDataTranslated;
    }

    public void setIsMsgDataTranslated(boolean msgDataTranslated) {
        isMsgDataTranslated = msgDataTranslated;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public int getDisplayType() {
        return displayType;
    }

    public void setDisplayType(int displayType) {
        this.displayType = displayType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getCreated() {
        return created;
    }

    public void setCreated(int created) {
        this.created = created;
    }

    public int getUpdated() {
        return updated;
    }

    public void setUpdated(int updated) {
        this.updated = updated;
    }

    public String getFromusername() {
        return fromusername;
    }

    public void setFromusername(String fromusername) {
        this.fromusername = fromusername;
    }

    public int getEventid() {
        return eventid;
    }

    public void setEventid(int eventid) {
        this.eventid = eventid;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public boolean isGIfEmo() {
        return gifEmo;
    }

    public void setGIfEmo(boolean gifEmo) {
        this.gifEmo = gifEmo;
    }
}
