/*
 * Exercises JoseJwtHelper, which is built from an issuer, an audience, a lifetime in seconds and a
 * key store given as Base64 of a JWK set's JSON. Tokens round-trip when every part agrees. They
 * are rejected when expired or when the issuer, audience or key differs.
 */
package com.melnelor.dasc.helper.jwt;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.OctJwkGenerator;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.junit.jupiter.api.Test;

class JoseJwtHelperTest {

    /**
     * Generates a new random 256-bit symmetric key on each call, so two calls give unrelated key
     * stores.
     */
    static String keyStore() throws Exception {
        String json = new JsonWebKeySet(OctJwkGenerator.generateJwk(256)).toJson();
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void verifiesSignatureIssuerAudienceAndExpiry() throws Exception {
        String keys = keyStore();
        JoseJwtHelper helper = new JoseJwtHelper("sso", "gateway", 60, keys);
        JwtClaims claims = helper.tokenToClaims(helper.createJwt("alice"));
        assertThat(claims.getSubject()).isEqualTo("alice");
        assertThat(claims.getJwtId()).isNotBlank();
        // The lifetime of 60 seconds shows up as exp minus iat.
        assertThat(claims.getExpirationTime().getValue() - claims.getIssuedAt().getValue()).isEqualTo(60);

        JwtClaims expired = helper.createClaims("alice");
        // Moving exp 60 seconds into the past makes verification fail with jose4j's expiry
        // message.
        expired.setExpirationTime(NumericDate.fromSeconds(NumericDate.now().getValue() - 60));
        String expiredToken = helper.createJwt(expired);
        assertThatThrownBy(() -> helper.tokenToClaims(expiredToken))
                .isInstanceOf(InvalidJwtException.class).hasMessageContaining("The JWT is no longer valid");

        // These keep the same keys and change only one setting each: the issuer, then the
        // audience. A fresh key store fails as well.
        String otherIssuer = new JoseJwtHelper("other", "gateway", 60, keys).createJwt("alice");
        assertThatThrownBy(() -> helper.tokenToClaims(otherIssuer)).isInstanceOf(InvalidJwtException.class);
        String otherAudience = new JoseJwtHelper("sso", "other", 60, keys).createJwt("alice");
        assertThatThrownBy(() -> helper.tokenToClaims(otherAudience)).isInstanceOf(InvalidJwtException.class);
        String otherKey = new JoseJwtHelper("sso", "gateway", 60, keyStore()).createJwt("alice");
        assertThatThrownBy(() -> helper.tokenToClaims(otherKey)).isInstanceOf(InvalidJwtException.class);
    }

    @Test
    void tokenWithoutExpirationWhenSecondsAreZeroAndNoKeyIsReported() throws Exception {
        // A lifetime of 0 leaves the exp claim out, and the audience here is empty.
        JoseJwtHelper helper = new JoseJwtHelper("gateway", "", 0, keyStore());
        assertThat(helper.tokenToClaims(helper.createJwt("anonymous")).getExpirationTime()).isNull();
        String empty = Base64.getEncoder().encodeToString("{\"keys\":[]}".getBytes(StandardCharsets.UTF_8));
        // A key set with an empty keys list leads to SecretKeyNotFoundException while the helper
        // is built or the token created.
        assertThatThrownBy(() -> new JoseJwtHelper("gateway", "", 0, empty).createJwt("alice"))
                .isInstanceOf(SecretKeyNotFoundException.class);
    }
}
