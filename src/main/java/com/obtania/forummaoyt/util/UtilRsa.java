package com.obtania.forummaoyt.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encryption of the passwords the app sends; only the server holds the private key.
 */
public class UtilRsa {
    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDblt6O4aNliVYaCXuRN3eKSDtpiJaMzBE/yo4x28685eDPNVsZVbWLJqFRlrD3wOJlPTTC59ILKTlAGs4+EmyIsNrevkhEQPPRX3dRYFRSZhP5GPndl0R8ibKhZgbB+zM43lmmtAKQ+pMPcq67qS3yjXZk5ILOlzBvuOhyL6gBXwIDAQAB";

    /** Encrypts with the public key (RSA/ECB/PKCS1Padding) and returns Base64, "" if that fails. */
    public static String encryptByPublic(String content) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.encodeToString(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }
}
