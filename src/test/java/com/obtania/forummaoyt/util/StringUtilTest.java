/*
 * Checks StringUtil. isEmail accepts a plus-tagged address and one wrapped in spaces, and rejects
 * a missing domain, a missing "@" and null. md5 must give the standard lowercase hex digests for
 * "abc" and for empty input; for the Chinese input only the 32-character length is checked.
 */
package com.obtania.forummaoyt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilTest {

    @Test
    public void isEmailAcceptsOnlyAddresses() {
        assertTrue(StringUtil.isEmail("buyer+1@shop.example.cn"));
        assertTrue(StringUtil.isEmail(" buyer@shop.example "));
        assertFalse(StringUtil.isEmail("buyer@"));
        assertFalse(StringUtil.isEmail("buyer.shop.example"));
        assertFalse(StringUtil.isEmail(null));
    }

    @Test
    public void md5IsLowerHexOfUtf8() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", StringUtil.md5("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", StringUtil.md5(""));
        assertEquals(32, StringUtil.md5("签名").length());
    }
}
