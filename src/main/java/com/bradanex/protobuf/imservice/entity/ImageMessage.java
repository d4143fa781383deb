/*
 * Models a picture message from both ends. buildForSend prepares an outgoing picture from a local
 * file, and its url is filled in once it is uploaded. parseFromNet wraps a received text in which
 * a url was found. Both travel as text bracketed by START and END. A static list, guarded by the
 * class lock, collects the pictures of the open chat so the preview can page through them.
 */
package com.bradanex.protobuf.imservice.entity;

import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.DB.entity.PeerEntity;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.imservice.support.SequenceNumberMaker;
import com.bradanex.protobuf.protobuf.helper.EntityChangeEngine;
import com.bradanex.protobuf.ui.adapter.album.ImageItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Picture message: display type 2, sent as a text message (type 1/17) whose text is the picture's url
 * between START and END. path is the local file of a picture being sent; loadStatus 1 loading,
 * 3 shown, 4 failed.
 */
public class ImageMessage extends MessageEntity implements Serializable {
    public static final String START = "&$#@~^@[{:";
    public static final String END = ":}]&$~@#@";
    /** The pictures of the open chat, for the preview screen. */
    private static final List<ImageMessage> imageMessageList = new ArrayList<>();

    private String path = "";
    private String url = "";
    private int loadStatus;

    public ImageMessage() {
        // Every instance starts with a locally unique msgId; parseFromNet overwrites it through
        // copy, so only locally built pictures keep it.
        msgId = SequenceNumberMaker.getInstance().makelocalUniqueMsgId();
    }

    public static ImageMessage buildForSend(ImageItem item, UserEntity fromUser, PeerEntity peer, int eventid, int flag) {
        return buildForSend(item.getImagePath(), fromUser, peer, eventid, flag);
    }

    public static ImageMessage buildForSend(String path, UserEntity fromUser, PeerEntity peer, int eventid, int flag) {
        ImageMessage msg = new ImageMessage();
        // Epoch seconds, the unit of created and updated.
        int now = (int) (System.currentTimeMillis() / 1000);
        msg.setFromId(fromUser.getPeerId());
        msg.setToId(peer.getPeerId());
        msg.setCreated(now);
        msg.setUpdated(now);
        msg.setDisplayType(2);
        // Pictures go out as text messages: 1 for a single peer, 17 (1 + 16) for a group.
        msg.setMsgType(peer.getType() == 2 ? 17 : 1);
        msg.setStatus(1);
        msg.setLoadStatus(1);
        msg.setPath(path);
        msg.setContent("[图片]");
        msg.setEventid(eventid);
        msg.setFlag(flag);
        // Comes last because the key reads the msgType, toId and flag set above; true keys the
        // session on the receiver.
        msg.buildSessionKey(true);
        return msg;
    }

    /** A received picture whose url was found in the text of msg. */
    public static ImageMessage parseFromNet(MessageEntity msg, String url) {
        ImageMessage image = new ImageMessage();
        image.copy(msg);
        image.setDisplayType(2);
        image.setUrl(url);
        image.setContent("[图片]");
        image.setLoadStatus(1);
        return image;
    }

    @Override
    public byte[] getSendContent() {
        // Reads url, not path, so until an upload sets url this sends the two markers with nothing
        // between them; the bracketed text and flag go to EntityChangeEngine.encode.
        return EntityChangeEngine.encode(START + url + END, flag);
    }

    public static synchronized void addToImageMessageList(ImageMessage msg) {
        // Linear scan that skips a picture already listed with the same row id and msgId, so
        // adding the same message again leaves one entry.
        for (ImageMessage m : imageMessageList) {
            if (m.getId() == msg.getId() && m.getMsgId() == msg.getMsgId()) {
                return;
            }
        }
        imageMessageList.add(msg);
    }

    public static synchronized void clearImageMessageList() {
        imageMessageList.clear();
    }

    public static synchronized List<ImageMessage> getImageMessageList() {
        // Returns a copy, so callers can iterate while other threads add to or clear the list.
        return new ArrayList<>(imageMessageList);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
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
}
