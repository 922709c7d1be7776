/*
 * Checked exception that createJwt throws, carrying the jose4j cause, when compact serialization
 * fails.
 */
package com.melnelor.dasc.helper.jwt;

/**
 * JWT 签名并序列化失败.
 */
public class CompactJwtException extends Exception {

    public CompactJwtException(String message, Throwable cause) {
        super(message, cause);
    }
}
