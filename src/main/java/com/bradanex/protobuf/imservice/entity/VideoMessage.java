package com.bradanex.protobuf.imservice.entity;

import com.bradanex.protobuf.DB.entity.MessageEntity;

/**
 * Video message (type 6/22): display type 9; its text is as sent.
 */
public class VideoMessage extends MessageEntity {
    public static VideoMessage parseFromNet(MessageEntity msg) {
        VideoMessage video = new VideoMessage();
        video.copy(msg);
        video.setDisplayType(9);
        return video;
    }
}
