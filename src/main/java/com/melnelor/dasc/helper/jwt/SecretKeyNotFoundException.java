/*
 * Checked exception thrown by JoseJwtHelper when its decoded key set contains no keys.
 */
package com.melnelor.dasc.helper.jwt;

/**
 * 密钥库中找不到签名密钥.
 */
public class SecretKeyNotFoundException extends Exception {

    public SecretKeyNotFoundException(String message) {
        super(message);
    }
}
