/*
 * Encrypts a string for the server with an embedded RSA public key. Each call decodes and parses
 * the Base64 key, encrypts the UTF-8 bytes as one block, and returns the result as single-line
 * Base64.
 */
package com.vallenix.android.common.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts with the server's RSA public key; the server holds the private half.
 */
public class RsaUtils {

    /**
     * Base64 of a DER SubjectPublicKeyInfo structure, the form X509EncodedKeySpec expects.
     */
    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCzb1u8FwK+8PLHwlCZE1ICOUHLHTlPk/"
            + "ElRIdXXPprvL8p48tmRzdX1GGq8jEyTLHR+IMXm+9D/bwPf+oC1oKPw7UXKcYSufHb8IEcWgtkzjAhYg1Q2QZ/"
            + "Hzf0ug4KrLEs4m0EJTnEToEIt11CJ93BuUtoVSy5pU5gjUPyYSAdUwIDAQAB";

    /**
     * @return the UTF-8 bytes of text, RSA/ECB/PKCS1Padding encrypted, Base64 without line breaks
     */
    public static String encrypt(String text) throws Exception {
        byte[] keyBytes = Base64.decode(PUBLIC_KEY, Base64.DEFAULT);
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS#1 padding takes 11 bytes, so the UTF-8 text must fit in the key's byte size minus
        // 11, or doFinal throws. The padding is random, so equal inputs give different outputs.
        byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }
}
