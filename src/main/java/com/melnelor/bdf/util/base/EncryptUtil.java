/*
 * Hashes text, encoded as UTF-8, with SHA-256 and returns the digest as 64 lowercase hex
 * characters.
 */
package com.melnelor.bdf.util.base;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class EncryptUtil {

    /**
     * SHA-256 摘要，返回十六进制字符串.
     */
    public static String sha(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // Null text throws NullPointerException; the declared checked exceptions cannot occur in
        // practice, because every Java platform must support SHA-256 and UTF-8.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8")));
    }
}
