/*
 * Issues and verifies HS256 JWTs for one issuer, an optional audience and a fixed lifetime. These
 * are set at construction, and the key set is decoded once there. createClaims fills the
 * registered claims, and createJwt signs them with the first key and stamps its key id.
 * tokenToClaims checks signature, issuer, audience and time claims with that same key. Signing and
 * checking both throw SecretKeyNotFoundException when the set holds no keys.
 */
package com.melnelor.dasc.helper.jwt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.lang.JoseException;

/**
 * 基于 jose4j 的 JWT 创建与校验.
 * 密钥库为 JSON Web Key Set 的 Base64 编码，取其中第一个密钥以 HS256 签名.
 */
public class JoseJwtHelper {

    private final String issuer;
    private final String audience;
    private final long expirationSeconds;
    private final List<JsonWebKey> keys;

    public JoseJwtHelper(String issuer, String audience, long expirationSeconds, String base64KeyStore) throws JoseException {
        this.issuer = issuer;
        this.audience = audience;
        this.expirationSeconds = expirationSeconds;
        // The text is trimmed before Base64 decoding, so a trailing newline is tolerated; invalid
        // Base64 throws IllegalArgumentException and invalid JSON a JoseException.
        this.keys = new JsonWebKeySet(new String(Base64.getDecoder().decode(base64KeyStore.trim()), StandardCharsets.UTF_8)).getJsonWebKeys();
    }

    public JwtClaims createClaims(String subject) {
        JwtClaims claims = new JwtClaims();
        claims.setIssuer(issuer);
        // A null or empty audience leaves aud out of the token.
        if (audience != null && !audience.isEmpty()) {
            claims.setAudience(audience);
        }
        claims.setSubject(subject);
        claims.setIssuedAtToNow();
        // jti is random, so two tokens for the same subject never share an id.
        claims.setGeneratedJwtId();
        // A lifetime of 0 or less sets no exp; 3600 puts exp one hour after iat.
        if (expirationSeconds > 0) {
            NumericDate exp = NumericDate.now();
            exp.addSeconds(expirationSeconds);
            claims.setExpirationTime(exp);
        }
        return claims;
    }

    public String createJwt(String subject) throws SecretKeyNotFoundException, CompactJwtException {
        return createJwt(createClaims(subject));
    }

    public String createJwt(JwtClaims claims) throws SecretKeyNotFoundException, CompactJwtException {
        JsonWebKey key = getKey();
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        // The key's secret bytes sign the token, and the kid header names which key in the set was
        // used.
        jws.setKey(key.getKey());
        jws.setKeyIdHeaderValue(key.getKeyId());
        // HS256 is fixed whatever the key type, so a non-HMAC first key fails at serialization and
        // surfaces as CompactJwtException.
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.HMAC_SHA256);
        try {
            return jws.getCompactSerialization();
        } catch (JoseException e) {
            throw new CompactJwtException("JWT签名失败", e);
        }
    }

    public JwtClaims tokenToClaims(String token) throws InvalidJwtException, SecretKeyNotFoundException {
        // The first key is used whatever kid the token names, and no claims are marked required,
        // so a token without exp or sub still passes; exp and nbf are checked only when present.
        JwtConsumerBuilder builder = new JwtConsumerBuilder()
                .setExpectedIssuer(issuer)
                .setVerificationKey(getKey().getKey());
        if (audience != null && !audience.isEmpty()) {
            builder.setExpectedAudience(audience);
        } else {
            // With no audience configured, default aud checking is switched off, so any aud or
            // none passes; with one set, a token lacking that audience fails.
            builder.setSkipDefaultAudienceValidation();
        }
        // Any failed check throws InvalidJwtException; otherwise the verified claims are returned.
        return builder.build().processToClaims(token);
    }

    private JsonWebKey getKey() throws SecretKeyNotFoundException {
        if (keys.isEmpty()) {
            throw new SecretKeyNotFoundException("密钥库中没有密钥");
        }
        return keys.get(0);
    }
}
