/*
 * Turns a received voice payload into a message backed by a file, and rebuilds the same payload
 * from that file when sending. parseFromNet splits the payload and writes the recording, and
 * getSendContent reverses it, so both depend on audioPath naming a readable file.
 */
package com.bradanex.protobuf.imservice.entity;

import com.bradanex.protobuf.DB.entity.MessageEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Voice message: display type 3. Its msg_data is the length in seconds (4 bytes, big-endian) followed by
 * the recording, which is kept in a file (audioPath). readStatus 1 unheard, 2 heard.
 */
public class AudioMessage extends MessageEntity {
    private String audioPath = "";
    private int audiolength;
    private int readStatus = 1;

    public static AudioMessage parseFromNet(MessageEntity msg, byte[] data, File dir) {
        AudioMessage audio = new AudioMessage();
        audio.copy(msg);
        audio.setDisplayType(3);
        audio.setContent("[语音]");
        // A payload shorter than the 4-byte length leaves the length 0 and writes no file.
        // Example: bytes 00 00 00 05 followed by 1000 bytes give audiolength 5 and a 1000-byte
        // file.
        if (data.length >= 4) {
            audio.audiolength = ByteBuffer.wrap(data).getInt();
            // Named after the session key and msgId, so the same message received again overwrites
            // its own file.
            File file = new File(dir, "audio_" + msg.getSessionKey() + "_" + msg.getMsgId());
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(data, 4, data.length - 4);
                audio.audioPath = file.getPath();
            } catch (IOException e) {
                // A failed write leaves no path, which later makes getSendContent return an empty
                // body.
                audio.audioPath = "";
            }
        }
        return audio;
    }

    @Override
    public byte[] getSendContent() {
        try (InputStream in = new FileInputStream(audioPath)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // ByteBuffer is big-endian by default, matching the read in parseFromNet.
            buf.write(ByteBuffer.allocate(4).putInt(audiolength).array());
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
            return buf.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }

    public String getAudioPath() {
        return audioPath;
    }

    public int getAudiolength() {
        return audiolength;
    }

    public int getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }
}
