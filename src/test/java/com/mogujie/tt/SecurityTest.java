/*
 * Checks the Security singleton in two ways: a mixed Chinese, English and digit message
 * round-trips through EncryptMsg and DecryptMsg, and EncryptPass turns one input into the same 32
 * bytes on every call, unlike the plain text.
 */
package com.mogujie.tt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    @Test
    public void encryptMsgThenDecryptMsgGivesTheTextBack() {
        String text = "你好, hello 123";
        byte[] sent = Security.getInstance().EncryptMsg(text);
        assertNotEquals(text, new String(sent, StandardCharsets.UTF_8));
        // DecryptMsg takes a String, so the encrypted bytes are passed through a UTF-8 decode; the
        // round trip only works if that conversion keeps them intact.
        byte[] back = Security.getInstance().DecryptMsg(new String(sent, StandardCharsets.UTF_8));
        assertEquals(text, new String(back, StandardCharsets.UTF_8));
    }

    @Test
    public void encryptPassIsStableAndNotThePlainText() {
        String pass = "meid" + "1234" + "13800000000" + "SMS_SIGN_SECRET";
        byte[] first = Security.getInstance().EncryptPass(pass);
        // Two calls on the same input compare byte for byte, so the output must not vary between
        // calls.
        assertArrayEquals(first, Security.getInstance().EncryptPass(pass));
        assertNotEquals(pass, new String(first, StandardCharsets.US_ASCII));
        assertEquals(32, first.length);
    }
}
