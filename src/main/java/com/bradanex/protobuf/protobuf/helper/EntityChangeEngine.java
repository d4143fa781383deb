package com.bradanex.protobuf.protobuf.helper;

import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.imservice.entity.AudioMessage;
import com.bradanex.protobuf.imservice.entity.ImageMessage;
import com.bradanex.protobuf.imservice.entity.MixMessage;
import com.bradanex.protobuf.imservice.entity.RichTextMessage;
import com.bradanex.protobuf.imservice.entity.SystemMessage;
import com.bradanex.protobuf.imservice.entity.TextMessage;
import com.bradanex.protobuf.imservice.entity.VideoMessage;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.google.protobuf.ByteString;
import com.mogujie.tt.Security;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Conversions between protocol data and entities: session keys, message text coding (flag 10000:
 * Security.EncryptMsg, else UTF-8), users and received messages.
 */
public class EntityChangeEngine {
    public static String getSessionKey(int sessionType, int peerId, int flag) {
        return sessionType + "_" + peerId + "_" + flag;
    }

    /** "1_12_10000" → {"1", "12", "10000"}: session type, peer id, flag. */
    public static String[] spiltSessionKey(String sessionKey) {
        return sessionKey.split("_");
    }

    public static byte[] encode(String text, int flag) {
        String s = text == null ? "" : text;
        return flag == 10000 ? Security.getInstance().EncryptMsg(s) : s.getBytes(StandardCharsets.UTF_8);
    }

    public static String decode(ByteString data, int flag) {
        String s = data.toStringUtf8();
        if (flag == 10000) {
            try {
                return new String(Security.getInstance().DecryptMsg(s), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return s;
            }
        }
        return s;
    }

    /** The text a session list shows for a latest message. */
    public static String getSessionContent(int msgType, ByteString data, int flag) {
        int type = msgType > 16 ? msgType - 16 : msgType;
        if (type == 2) {
            return "[语音]";
        }
        return getSessionText(decode(data, flag));
    }

    /** text with each picture shown as [图片]. */
    public static String getSessionText(String text) {
        return text == null ? "" : text.replaceAll(Pattern.quote(ImageMessage.START) + ".*?"
                + Pattern.quote(ImageMessage.END), "[图片]");
    }

    /** A user from the server; flag 10006 for users of the Fb source, else by user_domain. */
    public static UserEntity getUserEntity(IMBaseDefine.UserInfo info, int flag) {
        UserEntity user = new UserEntity();
        user.setPeerId(info.getUserId());
        user.setMainName(info.getUserNickName());
        user.setRealName(info.getUserRealName());
        user.setAvatar(info.getAvatarUrl());
        user.setEmail(info.getEmail());
        user.setPhone(info.getUserTel());
        user.setGender(info.getUserGender());
        user.setBirthday(info.getBirthday());
        user.setUserAddress(info.getUserAddress());
        user.setOnlineStatus(info.getStatus());
        user.setFlag(flag == 10006 ? 10006 : "website".equals(info.getUserDomain()) ? 10004 : 10000);
        return user;
    }

    /**
     * A message from the server as the entity its type shows: text (or picture / text with pictures),
     * voice (file kept in dir), red packet, system, rich text or video.
     */
    public static MessageEntity getMessageEntity(int msgId, int fromId, int toId, int created, int msgType,
                                                 ByteString data, int eventId, int flag, int loginId, File dir) {
        MessageEntity msg = new MessageEntity();
        msg.setMsgId(msgId);
        msg.setFromId(fromId);
        msg.setToId(toId);
        msg.setCreated(created);
        msg.setUpdated(created);
        msg.setMsgType(msgType);
        msg.setEventid(eventId);
        msg.setFlag(flag);
        msg.setStatus(3);
        msg.buildSessionKey(fromId == loginId);
        int type = msgType > 16 ? msgType - 16 : msgType;
        if (type == 2) {
            return AudioMessage.parseFromNet(msg, data.toByteArray(), dir);
        }
        msg.setContent(decode(data, flag));
        switch (type) {
            case 3:
                TextMessage red = TextMessage.parseFromNet(msg);
                red.setDisplayType(6);
                return red;
            case 4:
                return SystemMessage.parseFromNet(msg);
            case 5:
                return RichTextMessage.parseFromNet(msg);
            case 6:
                return VideoMessage.parseFromNet(msg);
            default:
                return parseText(msg);
        }
    }

    private static MessageEntity parseText(MessageEntity msg) {
        String text = msg.getContent();
        List<MessageEntity> parts = new ArrayList<>();
        int i = 0;
        for (int s = text.indexOf(ImageMessage.START); s >= 0; s = text.indexOf(ImageMessage.START, i)) {
            int e = text.indexOf(ImageMessage.END, s);
            if (e < 0) {
                break;
            }
            if (s > i) {
                parts.add(textPart(msg, text.substring(i, s)));
            }
            parts.add(ImageMessage.parseFromNet(msg, text.substring(s + ImageMessage.START.length(), e)));
            i = e + ImageMessage.END.length();
        }
        if (parts.isEmpty()) {
            return TextMessage.parseFromNet(msg);
        }
        if (i < text.length()) {
            parts.add(textPart(msg, text.substring(i)));
        }
        msg.setContent(text);
        return parts.size() == 1 ? parts.get(0) : new MixMessage(msg, parts);
    }

    private static MessageEntity textPart(MessageEntity msg, String part) {
        msg.setContent(part);
        return TextMessage.parseFromNet(msg);
    }
}
