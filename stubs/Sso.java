/*
 * Stand-in for the OIDC/CAS sign-on server (a sign-in service: not rebuilt, only what the gateway uses).
 * GET  {oidcPath}/authorize  a one-field login-name form (no password) that posts back and
 *                            redirects to redirect_uri with a one-time code
 * POST {oidcPath}/token      client id and secret checked, code in the form body: {"id_token": ...},
 *                            an HS256 JWT signed with the first key of the authn key store
 * GET  /logout?service=...   redirects to the service
 * Run: java stubs/Sso.java stubs/sso.properties
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Sso {

    private static final Properties settings = new Properties();
    private static final Map<String, String> codes = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        try (Reader reader = Files.newBufferedReader(Path.of(args[0]), StandardCharsets.UTF_8)) {
            settings.load(reader);
        }
        String oidcPath = settings.getProperty("oidcPath");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(settings.getProperty("port"))), 0);
        server.createContext(oidcPath + "/authorize", Sso::authorize);
        server.createContext(oidcPath + "/token", Sso::token);
        server.createContext("/logout", exchange -> redirect(exchange, 302, params(exchange.getRequestURI().getRawQuery()).get("service")));
        server.start();
        System.out.println("sign-on stand-in on port " + settings.getProperty("port"));
    }

    /**
     * Asks for no password and ignores client_id, response_type and state; an OpenID Connect
     * server checks the client and redirect URI and returns state unchanged beside the code.
     */
    private static void authorize(HttpExchange exchange) throws IOException {
        String redirectUri = params(exchange.getRequestURI().getRawQuery()).get("redirect_uri");
        if ("POST".equals(exchange.getRequestMethod())) {
            String loginName = params(body(exchange)).get("loginName");
            String code = UUID.randomUUID().toString();
            codes.put(code, loginName);
            redirect(exchange, 303, redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code);
        } else {
            send(exchange, 200, "text/html", "<!doctype html><html><body><form method=\"post\">"
                    + "<label>登录名 <input name=\"loginName\" autofocus></label> <button>登录</button></form></body></html>");
        }
    }

    /**
     * grant_type and redirect_uri are ignored, and codes stay valid until used, while OAuth 2.0
     * requires the grant type and a matching redirect URI and expects codes to expire shortly.
     */
    private static void token(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        params.putAll(params(body(exchange)));
        if (!settings.getProperty("clientId").equals(params.get("client_id"))
                || !settings.getProperty("clientSecret").equals(params.get("client_secret"))) {
            send(exchange, 401, "application/json", "{\"error\":\"invalid_client\"}");
            return;
        }
        String loginName = params.get("code") == null ? null : codes.remove(params.get("code"));
        if (loginName == null) {
            send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        String tgtId = "TGT-" + UUID.randomUUID();
        System.out.println("signed in " + loginName + ", session " + tgtId);
        // No nonce claim is added, while OpenID Connect puts the nonce from the authorization
        // request into the ID token.
        String claims = "{\"iss\":\"" + settings.getProperty("issuer") + "\",\"aud\":\"" + settings.getProperty("audience")
                + "\",\"sub\":\"" + loginName.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"jti\":\"" + tgtId
                + "\",\"iat\":" + now + ",\"exp\":" + (now + Long.parseLong(settings.getProperty("expirationSeconds"))) + "}";
        send(exchange, 200, "application/json", "{\"id_token\":\"" + sign(claims) + "\"}");
    }

    /** HS256 JWS with the first key of the Base64 JSON Web Key Set. */
    private static String sign(String claims) {
        String keySet = new String(Base64.getDecoder().decode(settings.getProperty("base64KeyStore").trim()), StandardCharsets.UTF_8);
        Matcher k = Pattern.compile("\"k\"\\s*:\\s*\"([^\"]+)\"").matcher(keySet);
        Matcher kid = Pattern.compile("\"kid\"\\s*:\\s*\"([^\"]+)\"").matcher(keySet);
        if (!k.find() || !kid.find()) {
            throw new IllegalStateException("no key in base64KeyStore");
        }
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String signingInput = encoder.encodeToString(("{\"alg\":\"HS256\",\"kid\":\"" + kid.group(1) + "\",\"typ\":\"JWT\"}").getBytes(StandardCharsets.UTF_8))
                + "." + encoder.encodeToString(claims.getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(Base64.getUrlDecoder().decode(k.group(1)), "HmacSHA256"));
            return signingInput + "." + encoder.encodeToString(mac.doFinal(signingInput.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void redirect(HttpExchange exchange, int status, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
