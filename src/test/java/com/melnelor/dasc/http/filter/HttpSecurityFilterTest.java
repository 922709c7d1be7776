/*
 * Unit-tests HttpSecurityFilter against mock exchanges: the Referer allow-list, the default and
 * HSTS response headers, and getUrlBeforeContextPath. Each run passes a chain lambda, which lets a
 * test tell whether the request got through or see which headers were set.
 */
package com.melnelor.dasc.http.filter;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;

class HttpSecurityFilterTest {

    @Test
    void refererMustStartWithAnAllowedUrlOrHost() {
        HttpSecurityFilter filter = new HttpSecurityFilter();
        filter.setContentSecurityPolicyHeaderValue("default-src 'self'");
        // Entries are split on whitespace, so the double space is accepted. They may be a URL
        // prefix with a path, a bare host:port, or a URL without a path.
        filter.setAllowedRefererHeaderValue("https://app.example/portal  sso.example:8443 http://gw.example");
        // A request with no Referer passes.
        assertThat(passes(filter, null)).isTrue();
        // The host compares case-insensitively, and the referer path extends the entry's "/portal"
        // prefix.
        assertThat(passes(filter, "https://APP.example/portal/page")).isTrue();
        // A scheme other than the entry's fails.
        assertThat(passes(filter, "http://app.example/portal")).isFalse();
        // A bare host:port entry passes a referer with that host and port.
        assertThat(passes(filter, "http://sso.example:8443/login")).isTrue();
        // The entry's text appearing later in the referer's path does not count.
        assertThat(passes(filter, "https://evil.example/sso.example:8443")).isFalse();
        // An entry URL without a port passes a referer on port 8080 of the same host.
        assertThat(passes(filter, "http://gw.example:8080/page")).isTrue();
        // A host that merely begins with the entry's host fails, as does a port that merely begins
        // with 8443.
        assertThat(passes(filter, "http://gw.example.evil.example/page")).isFalse();
        assertThat(passes(filter, "http://sso.example:84430/login")).isFalse();
    }

    /**
     * Builds GET /demo with an optional Referer. The flag is set only if the filter calls the
     * chain, and block() waits for the whole filter run.
     */
    static boolean passes(HttpSecurityFilter filter, String referer) {
        MockServerHttpRequest.BaseBuilder<?> request = MockServerHttpRequest.get("/demo");
        if (referer != null) {
            request.header("Referer", referer);
        }
        boolean[] passed = {false};
        filter.filter(MockServerWebExchange.from(request), exchange -> {
            passed[0] = true;
            return exchange.getResponse().setComplete();
        }).block();
        return passed[0];
    }

    @Test
    void defaultHeadersAreValidAndHstsGoesOverHttpsOnly() {
        HttpSecurityFilter filter = new HttpSecurityFilter();
        // One year of HSTS including subdomains, which the filter should add on https only.
        filter.setStrictTransportSecurityMaxAgeSeconds(31536000);
        filter.setStrictTransportSecurityIncludeSubDomains(true);
        HttpHeaders https = responseHeaders(filter, "https://app.example/demo");
        assertThat(https.getFirst("Strict-Transport-Security")).isEqualTo("max-age=31536000; includeSubDomains");
        // X-Frame-Options defaults to SAMEORIGIN, and no Content-Security-Policy is sent when none
        // was set.
        assertThat(https.getFirst("X-Frame-Options")).isEqualTo("SAMEORIGIN");
        assertThat(https.containsKey("Content-Security-Policy")).isFalse();
        assertThat(responseHeaders(filter, "http://app.example/demo").containsKey("Strict-Transport-Security")).isFalse();
    }

    static HttpHeaders responseHeaders(HttpSecurityFilter filter, String url) {
        MockServerWebExchange exchange = MockServerWebExchange.from(MockServerHttpRequest.get(url));
        filter.filter(exchange, passed -> passed.getResponse().setComplete()).block();
        return exchange.getResponse().getHeaders();
    }

    @Test
    void urlBeforeContextPathKeepsSchemeHostAndPort() {
        HttpSecurityFilter filter = new HttpSecurityFilter();
        // Keeps everything up to the first slash after the authority, with or without a scheme,
        // and returns null for null.
        assertThat(filter.getUrlBeforeContextPath("https://app.example:8443/ctx/page")).isEqualTo("https://app.example:8443");
        assertThat(filter.getUrlBeforeContextPath("http://app.example/ctx")).isEqualTo("http://app.example");
        assertThat(filter.getUrlBeforeContextPath("app.example:8080/ctx")).isEqualTo("app.example:8080");
        assertThat(filter.getUrlBeforeContextPath("app.example")).isEqualTo("app.example");
        assertThat(filter.getUrlBeforeContextPath(null)).isNull();
    }
}
