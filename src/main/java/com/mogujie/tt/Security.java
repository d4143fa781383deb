package com.mogujie.tt;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// Message "encryption" is Base64 of the UTF-8 text (the IM server decodes the same way); EncryptPass is the MD5 hex digest.
public class Security {
    private static final Security INSTANCE = new Security();

    private Security() {
    }

    public static Security getInstance() {
        return INSTANCE;
    }

    /** The Base64 (no line breaks) of the UTF-8 bytes of msg, as ASCII bytes. */
    public byte[] EncryptMsg(String msg) {
        return Base64.encode(msg.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** The UTF-8 bytes of the text that EncryptMsg encoded into msg. */
    public byte[] DecryptMsg(String msg) {
        return Base64.decode(msg, Base64.NO_WRAP);
    }

    /** The lower-case hex MD5 digest of the UTF-8 bytes of pass, as ASCII bytes. */
    public byte[] EncryptPass(String pass) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(pass.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString().getBytes(StandardCharsets.US_ASCII);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
