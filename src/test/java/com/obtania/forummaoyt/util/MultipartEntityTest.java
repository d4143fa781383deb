package com.obtania.forummaoyt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MultipartEntityTest {

    @Test
    public void bodyHoldsFieldsAndFileBetweenBoundaries() {
        MultipartEntity entity = new MultipartEntity();
        entity.addStringPart("fid", "12");
        entity.addBinaryPart("file", "image/png", new byte[]{1, 2, 3}, "imagename.png");
        String type = entity.getContentType();
        assertTrue(type.startsWith("multipart/form-data; boundary="));
        String boundary = type.substring(type.indexOf('=') + 1);

        String body = new String(entity.toByteArray(), StandardCharsets.ISO_8859_1);
        String expected = "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"fid\"\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n\r\n"
                + "12\r\n"
                + "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"imagename.png\"\r\n"
                + "Content-Type: image/png\r\n"
                + "Content-Transfer-Encoding: binary\r\n\r\n"
                + "\u0001\u0002\u0003\r\n"
                + "--" + boundary + "--\r\n";
        assertEquals(expected, body);
    }
}
