/*
 * Boots the gateway on a random port and drives requests through WebTestClient. The DASC API,
 * sign-on and route URLs all point at one loopback HttpServer, started in the static initializer.
 * Its serve method answers by path: open-API lookups (service base, managed resources,
 * permissions, user state), audit records, the token endpoint, a redirect, and an echo of every
 * other request. Static fields carry state between that server's thread and the tests: queued
 * audit bodies, paths recorded by the post-login processor beans, the signers rebuilt before each
 * test, and the last issued token id. Each signIn goes through the token endpoint, so it needs
 * signers to have set authnSigner first.
 */
package com.melnelor.dasc;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnelor.dasc.gateway.config.GlobalConfig;
import com.melnelor.dasc.gateway.filter.AuthenticationFilter;
import com.melnelor.dasc.gateway.webflux.api.PostLoginProcessable;
import com.melnelor.dasc.helper.jwt.JoseJwtHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.OctJwkGenerator;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.BodyInserters;

/**
 * The gateway's jobs through the application context, against one in-test fake server that plays
 * the DASC open API, the sign-on server's token endpoint and the backend (which echoes the request).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class GatewayJobsTest {

    static final HttpServer fake;
    /**
     * Taken from a ServerSocket bound to port 0 and closed at once, leaving a port with no
     * listener for the down-app route and its connection error.
     */
    static final int closedPort;
    /**
     * Bodies posted to the audit path, in arrival order; a blocking queue lets
     * refusedActionIsAudited wait with a timeout while the server thread adds records.
     */
    static final BlockingQueue<String> audits = new LinkedBlockingQueue<>();
    /**
     * Request paths recorded by the order-2 post-login processor; it is written from gateway
     * threads and read by the test thread.
     */
    static final List<String> processed = new CopyOnWriteArrayList<>();
    /**
     * Signs the id tokens the token endpoint returns, using the gateway's configured authn issuer,
     * audience and key store; volatile because the test thread sets it and the server thread reads
     * it.
     */
    static volatile JoseJwtHelper authnSigner;
    /**
     * Same issuer and audience as authnSigner but a freshly generated key, used for codes starting
     * with "otherkey-" so that the gateway fails to verify them.
     */
    static volatile JoseJwtHelper otherKeySigner;
    /**
     * JWT id of the last id token issued; "again-" codes reuse it so that two sign-ins share one
     * session, and the back-channel logout test sends it.
     */
    static volatile String lastTgtId;

    static {
        try {
            // Port 0 lets the system pick a free loopback port; a backlog of 0 asks for the system
            // default.
            fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            fake.createContext("/", GatewayJobsTest::serve);
            fake.start();
            try (ServerSocket socket = new ServerSocket(0)) {
                closedPort = socket.getLocalPort();
            }
        } catch (IOException e) {
            // Wrapped because a static initializer cannot throw a checked IOException.
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        String fakeUrl = "http://127.0.0.1:" + fake.getAddress().getPort();
        registry.add("dasc.api.url", () -> fakeUrl);
        registry.add("dasc.sso.internalUrl", () -> fakeUrl);
        // demo-app and unknown-app both reach the in-test server, but serve answers unknown-app's
        // service-base lookup with an empty body; down-app points at the closed port.
        route(registry, 0, "demo-app", fake.getAddress().getPort(), "/demo");
        route(registry, 1, "unknown-app", fake.getAddress().getPort(), "/unknown");
        route(registry, 2, "down-app", closedPort, "/down");
    }

    static void route(DynamicPropertyRegistry registry, int index, String id, int port, String prefix) {
        String key = "spring.cloud.gateway.routes[" + index + "].";
        registry.add(key + "id", () -> id);
        registry.add(key + "uri", () -> "http://localhost:" + port);
        registry.add(key + "uris", () -> "http://localhost:" + port + ",http://127.0.0.1:" + port);
        registry.add(key + "pathPrefix", () -> prefix);
        registry.add(key + "predicates[0]", () -> "Path=" + prefix + "/**");
    }

    static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // String.valueOf turns a missing query into "null", so the contains checks below never
        // meet a null.
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer = "";
        int status = 200;
        if (path.equals("/open/authentication/service-base")) {
            // Any query naming "unknown" gets an empty answer, which the gateway reports as an
            // unrecognized service.
            answer = query.contains("unknown") ? "" : "{\"guid\":\"app-demo\"}";
        } else if (path.equals("/open/authentication/managed-resources")) {
            // Two managed resources, both logged: GET /hello as res-hello and POST /items/{id} as
            // res-item.
            answer = "[{\"url\":\"GET /hello\",\"name\":\"hello\",\"identity\":\"res-hello\",\"needLog\":true},"
                    + "{\"url\":\"POST /items/{id}\",\"name\":\"item\",\"identity\":\"res-item\",\"needLog\":true}]";
        } else if (path.equals("/open/authentication/permissions")) {
            // bob holds no permissions; every other user holds only res-hello.
            answer = query.contains("bob") ? "[]" : "[{\"resourceIdentity\":\"res-hello\"}]";
        } else if (path.equals("/open/account/simple-user")) {
            // State 6 for carol and 1 for everyone else; the tests expect carol to be refused.
            answer = "{\"state\":" + (query.contains("carol") ? 6 : 1) + "}";
        } else if (path.equals("/open/audit/record")) {
            audits.add(body);
        } else if (path.equals("/oidc/token")) {
            // Takes everything after the first "code=", so the code must be the last form field.
            // For example, a body ending in "code=again-alice" gives "again-alice".
            String code = body.substring(body.indexOf("code=") + 5);
            // Answers 400 unless the gateway sent the expected client secret in the query, and
            // also for the code "refused".
            if (!query.contains("client_secret=gateway-secret") || code.equals("refused")) {
                status = 400;
            } else {
                // The subject is the code with every "otherkey-" and "again-" removed, so
                // "again-alice" signs a token for "alice".
                JwtClaims claims = authnSigner.createClaims(code.replaceAll("otherkey-|again-", ""));
                if (code.startsWith("again-")) {
                    claims.setJwtId(lastTgtId);
                }
                try {
                    // Recorded before signing, so lastTgtId always matches the id token just
                    // answered.
                    lastTgtId = claims.getJwtId();
                    answer = "{\"id_token\":\"" + (code.startsWith("otherkey-") ? otherKeySigner : authnSigner).createJwt(claims) + "\"}";
                } catch (Exception e) {
                    // createJwt throws checked exceptions, and the handler may only throw
                    // IOException.
                    throw new IOException(e);
                }
            }
        } else if (path.endsWith("/redirect")) {
            // Redirects to /demo/moved on the Host this server received, so a test can check how
            // the gateway rewrites Location for the caller.
            exchange.getResponseHeaders().set("Location", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/demo/moved");
            status = 302;
        } else {
            // Echoes the method and path, then one "name: first value" line per header with the
            // name lowercased; tests search this text for "dasctk: " and "host: ".
            StringBuilder echo = new StringBuilder(exchange.getRequestMethod() + " " + path + "\n");
            exchange.getRequestHeaders().forEach((name, values) -> echo.append(name.toLowerCase()).append(": ").append(values.get(0)).append("\n"));
            answer = echo.toString();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", path.startsWith("/open/") || path.startsWith("/oidc/") ? "application/json" : "text/plain");
        // A length of -1 tells HttpServer that no body follows, which is used when the answer is
        // empty.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @AfterAll
    static void stopFake() {
        // Stops at once, without waiting for exchanges still in progress.
        fake.stop(0);
    }

    /**
     * Adds two post-login processors to the context: order 1 always throws and order 2 records the
     * request path, so a test can see whether later processors still run.
     */
    @TestConfiguration
    static class PostLoginProcessors {
        @Bean
        PostLoginProcessable failingProcessor() {
            return processor(1, exchange -> {
                throw new IllegalStateException("processor failed");
            });
        }

        @Bean
        PostLoginProcessable recordingProcessor() {
            return processor(2, exchange -> processed.add(exchange.getRequest().getPath().value()));
        }

        /**
         * Adapts an order number and an exchange action into a PostLoginProcessable.
         */
        static PostLoginProcessable processor(int order, java.util.function.Consumer<org.springframework.web.server.ServerWebExchange> action) {
            return new PostLoginProcessable() {
                public void process(org.springframework.web.server.ServerWebExchange exchange) {
                    action.accept(exchange);
                }

                public int getOrder() {
                    return order;
                }
            };
        }
    }

    @LocalServerPort
    int port;
    @Autowired
    WebTestClient client;
    @Autowired
    GlobalConfig globalConfig;
    @Autowired
    AuthenticationFilter authenticationFilter;

    /**
     * Checks DASCTK cookie tokens against the access-token issuer and key store, with no audience
     * and a lifetime of 0; it can also mint tokens with that same key.
     */
    JoseJwtHelper accessVerifier;

    /**
     * Runs before each test. The other key store is a fresh 256-bit symmetric JWK set,
     * Base64-encoded from its JSON, which is the key-store form JoseJwtHelper takes.
     */
    @BeforeEach
    void signers() throws Exception {
        authnSigner = new JoseJwtHelper(globalConfig.getAuthnTokenIssuer(), globalConfig.getAuthnTokenAudience(), 600, globalConfig.getAuthnTokenKeyStore());
        String otherKeys = new JsonWebKeySet(OctJwkGenerator.generateJwk(256)).toJson();
        otherKeySigner = new JoseJwtHelper(globalConfig.getAuthnTokenIssuer(), globalConfig.getAuthnTokenAudience(), 600,
                Base64.getEncoder().encodeToString(otherKeys.getBytes(StandardCharsets.UTF_8)));
        accessVerifier = new JoseJwtHelper(globalConfig.getAccessTokenIssuer(), null, 0, globalConfig.getAccessTokenKeyStore());
    }

    /** Signs in through the code exchange and answers the DASCTK cookie's token. */
    String signIn(String loginName) {
        // The code travels to the token endpoint. A successful exchange answers 303 and sets the
        // DASCTK cookie returned here.
        return client.get().uri("/demo/hello?code=" + loginName).exchange()
                .expectStatus().isSeeOther()
                .returnResult(Void.class).getResponseCookies().getFirst("DASCTK").getValue();
    }

    WebTestClient.ResponseSpec get(String uri, String token) {
        return client.get().uri(uri).cookie("DASCTK", token).exchange();
    }

    @Test
    void pageWithoutTokenIsSentToSignIn() {
        // The Location is built from the configured sign-on (port 8090) and app (port 8080) URLs,
        // not from the random test port, with the original URL encoded as redirect_uri.
        client.get().uri("/demo/hello").exchange().expectStatus().isSeeOther().expectHeader().valueEquals("Location",
                "http://localhost:8090/oidc/authorize?scope=openid&response_type=code&client_id=dasc-gateway"
                        + "&redirect_uri=http%3A%2F%2Flocalhost%3A8080%2Fdemo%2Fhello");
    }

    @Test
    void codeIsExchangedForAccessTokenCookie() throws Exception {
        // After the exchange, the caller is sent back to the same path with the code removed. The
        // cookie token's expiry must fall within 5 seconds below now plus 600, which is the id
        // token lifetime set in signers.
        client.get().uri("/demo/hello?code=alice").exchange().expectStatus().isSeeOther()
                .expectHeader().valueEquals("Location", "http://localhost:8080/demo/hello?")
                .expectCookie().value("DASCTK", token -> {
                    try {
                        JwtClaims claims = accessVerifier.tokenToClaims(token);
                        assertThat(claims.getSubject()).isEqualTo("alice");
                        NumericDate idTokenExp = NumericDate.now();
                        idTokenExp.addSeconds(600);
                        assertThat(claims.getExpirationTime().getValue()).isBetween(idTokenExp.getValue() - 5, idTokenExp.getValue());
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                });
        // The token endpoint answers 400 for "refused", and the gateway reports that it failed to
        // get an id_token.
        client.get().uri("/demo/hello?code=refused").exchange().expectBody().jsonPath("$.message").isEqualTo("认证失败：获取id_token出错");
        // This id token is signed with a key the gateway does not know, so parsing the token
        // fails.
        client.get().uri("/demo/hello?code=otherkey-alice").exchange().expectBody().jsonPath("$.message").isEqualTo("解析认证令牌失败");
    }

    @Test
    void routedRequestWithCookieReachesBackend() {
        get("/demo/hello", signIn("alice")).expectStatus().isOk().expectBody(String.class)
                .value(body -> assertThat(body).startsWith("GET /demo/hello\n"));
    }

    @Test
    void ajaxWithoutTokenAnswersToAuthAndToAuthPostsLoginToParent() {
        // A request marked X-Requested-With gets 401 with the to_auth path instead of a redirect.
        // That path, once signed in, returns a page carrying "DASC_CLOSE_IFRAME:" followed by the
        // login name.
        client.get().uri("/demo/hello").header("X-Requested-With", "XMLHttpRequest").exchange()
                .expectStatus().isUnauthorized().expectBody()
                .jsonPath("$.data").isEqualTo("/demo/hello/to_auth")
                .jsonPath("$.message").isEqualTo("请求未携带访问令牌");
        get("/demo/hello/to_auth", signIn("alice")).expectStatus().isOk().expectBody(String.class)
                .value(body -> assertThat(body).contains("DASC_CLOSE_IFRAME:alice"));
    }

    @Test
    void bypassGetsAnonymousTokenAndStaticSkipsAuthorization() throws Exception {
        // The public path passes without a cookie, but the gateway still forwards a dasctk header.
        // It is cut out of the echo between "dasctk: " (8 characters) and the next newline, and
        // its subject must be "anonymous".
        String echo = client.get().uri("/demo/public/info").exchange().expectStatus().isOk().expectBody(String.class).returnResult().getResponseBody();
        String anonymous = echo.substring(echo.indexOf("dasctk: ") + 8, echo.indexOf("\n", echo.indexOf("dasctk: ")));
        assertThat(accessVerifier.tokenToClaims(anonymous).getSubject()).isEqualTo("anonymous");
        get("/demo/app.js", signIn("bob")).expectStatus().isOk();
    }

    @Test
    void unknownTokenIsClearedAndSentToSignIn() throws Exception {
        // This token carries the right signature but was never issued through sign-in, so the
        // gateway expires the cookie (max-age 0) and answers 303, or 401 for Ajax.
        String forged = accessVerifier.createJwt("alice");
        get("/demo/hello", forged).expectStatus().isSeeOther()
                .expectCookie().maxAge("DASCTK", java.time.Duration.ZERO);
        client.get().uri("/demo/hello").cookie("DASCTK", forged).header("X-Requested-With", "XMLHttpRequest").exchange()
                .expectStatus().isUnauthorized().expectBody().jsonPath("$.data").isEqualTo("/demo/hello/to_auth");
    }

    @Test
    void logoutClearsCookieAndRedirectsToSsoLogout() {
        // Logout answers 308 to the sign-on logout, with the app URL plus "/demo" as service, and
        // expires the cookie; the same token is refused afterwards.
        String token = signIn("alice");
        get("/demo/logout", token).expectStatus().isPermanentRedirect()
                .expectHeader().valueEquals("Location", "http://localhost:8090/logout?service=http%3A%2F%2Flocalhost%3A8080%2Fdemo")
                .expectCookie().maxAge("DASCTK", java.time.Duration.ZERO);
        get("/demo/hello", token).expectStatus().isSeeOther();
    }

    @Test
    void backChannelLogoutEndsTheSession() {
        // The "again-" sign-in reuses the first token's id, so one back-channel LogoutRequest
        // naming lastTgtId ends both sessions.
        String earlier = signIn("alice");
        String token = signIn("again-alice");
        client.post().uri("/demo/logout").contentType(MediaType.APPLICATION_FORM_URLENCODED)
                .body(BodyInserters.fromFormData("logoutRequest",
                        "<samlp:LogoutRequest><samlp:SessionTGT>" + lastTgtId + "</samlp:SessionTGT></samlp:LogoutRequest>"))
                .exchange().expectStatus().isOk();
        get("/demo/hello", token).expectStatus().isSeeOther();
        get("/demo/hello", earlier).expectStatus().isSeeOther();
    }

    @Test
    void sessionCacheKeepsEntryForItsTimeToLiveAndEvictsThroughBaseName() throws Exception {
        // A call with a value and a lifetime in seconds stores an entry; a call with null and 0
        // reads it. sign-1 lives 1 second, so it is still there at once but gone after 1200 ms.
        authenticationFilter.getTgtId("sign-1", "TGT-1", 1L);
        authenticationFilter.getTgtId("sign-2", "TGT-2", 3600L);
        assertThat(authenticationFilter.getTgtId("sign-1", null, 0L)).isEqualTo("TGT-1");
        authenticationFilter.removeTgtId("sign-2");
        assertThat(authenticationFilter.getTgtId("sign-2", null, 0L)).isNull();
        Thread.sleep(1200);
        assertThat(authenticationFilter.getTgtId("sign-1", null, 0L)).isNull();
    }

    @Test
    void unknownServiceAnswersError() {
        // The empty service-base answer for unknown-app makes the gateway answer 500, naming the
        // route id.
        client.get().uri("/unknown/x").exchange().expectStatus().isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR)
                .expectBody().jsonPath("$.message").isEqualTo("无法识别的微服务名称[unknown-app]，请通知系统管理员");
    }

    @Test
    void authorizationFollowsPermissionsStateAndStrictness() {
        // alice holds res-hello, so /hello passes. /other matches no managed resource and passes
        // while access control is not strict. POST /items/7 matches res-item, which alice lacks,
        // so it is refused with a plain-text body.
        String alice = signIn("alice");
        get("/demo/hello", alice).expectStatus().isOk();
        get("/demo/other", alice).expectStatus().isOk();
        client.post().uri("/demo/items/7").cookie("DASCTK", alice).exchange().expectStatus().isForbidden()
                .expectBody(String.class).isEqualTo("未获得授权，无法执行此功能");
        get("/demo/hello", signIn("carol")).expectStatus().isForbidden();
        get("/demo/u/profile", signIn("bob")).expectStatus().isOk();
        // "demo7" fills {id} as well, so this request is also refused as res-item.
        client.post().uri("/demo/items/demo7").cookie("DASCTK", alice).exchange().expectStatus().isForbidden();
        // GlobalConfig is a shared bean, so strict mode is reset in finally to keep other tests
        // unaffected.
        globalConfig.setStrictAccessControl(true);
        try {
            get("/demo/other", alice).expectStatus().isForbidden();
        } finally {
            globalConfig.setStrictAccessControl(false);
        }
    }

    @Test
    void refusedActionIsAudited() throws Exception {
        client.post().uri("/demo/items/audited").cookie("DASCTK", signIn("alice")).exchange().expectStatus().isForbidden();
        String record;
        // Skips audit records left by other tests. poll returns null after 5 seconds, which ends
        // the loop and fails the assertion.
        do {
            record = audits.poll(5, TimeUnit.SECONDS);
        } while (record != null && !record.contains("/demo/items/audited"));
        assertThat(record).contains("\"currentUserLoginName\":\"alice\"", "\"appIdentity\":\"app-demo\"",
                "\"resourceIdentity\":\"res-item\"", "\"resourceName\":\"item\"", "\"success\":false",
                "当前登陆用户没有权限访问资源【POST /items/{id}】");
    }

    @Test
    void secondNetworkUsesSecondBackendSsoAndAppUrl() {
        WebTestClient second = client.mutate().baseUrl("http://127.0.0.1:" + port).build();
        second.get().uri("/demo/hello").exchange().expectStatus().isSeeOther().expectHeader()
                .value("Location", location -> assertThat(location).startsWith("http://127.0.0.1:8090/oidc/authorize?"));
        String token = signIn("alice");
        second.get().uri("/demo/hello").cookie("DASCTK", token).exchange().expectBody(String.class).value(body -> assertThat(body)
                .contains("dasc-multi-networks-url-index: 1", "host: 127.0.0.1:" + fake.getAddress().getPort()));
        second.get().uri("/demo/redirect").cookie("DASCTK", token).exchange().expectStatus().isFound()
                .expectHeader().valueEquals("Location", "http://127.0.0.1:8080/demo/moved");
    }

    @Test
    void securityHeadersMethodsAndReferers() {
        get("/demo/hello", signIn("alice")).expectHeader().valueEquals("Content-Security-Policy", "default-src 'self'; script-src 'self' 'unsafe-inline'")
                .expectHeader().valueEquals("X-Content-Type-Options", "nosniff")
                .expectHeader().valueEquals("X-Frame-Options", "sameorigin")
                .expectHeader().valueEquals("X-XSS-Protection", "1;mode=block;");
        // PATCH is rejected with 405 and a message naming the method.
        client.patch().uri("/demo/hello").exchange().expectStatus().isEqualTo(HttpStatus.METHOD_NOT_ALLOWED)
                .expectBody().jsonPath("$.message").isEqualTo("不允许的请求方法[PATCH]");
        // A Referer from an unlisted host is refused with an error status in the JSON.
        client.get().uri("/demo/hello").header("Referer", "http://elsewhere.example/").exchange().expectStatus().isForbidden()
                .expectBody().jsonPath("$.status").isEqualTo("error");
    }

    @Test
    void errorsAreRenderedAsResultJson() {
        get("/down/x", signIn("alice")).expectBody().jsonPath("$.message").isEqualTo("连接异常，请检查应用是否能够正常访问");
        // No route matches /misc, and the error is rendered as the generic gateway message.
        client.get().uri("/misc/token").exchange().expectBody().jsonPath("$.message").isEqualTo("网关异常");
    }

    @Test
    void postLoginProcessorsRunInOrderPastFailures() {
        // The list is static, so it is cleared before this test. The order-1 processor throws, yet
        // the order-2 processor must still record the path.
        processed.clear();
        get("/demo/hello", signIn("alice")).expectStatus().isOk();
        assertThat(processed).contains("/demo/hello");
    }
}
