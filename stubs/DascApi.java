/*
 * Stand-in for the DASC open API server (the maker's, not to be had here).
 * Serves the paths of the gateway's Feign clients (com.melnelor.dasc.api.open) from a data file,
 * and prints each audit record it receives.
 * Run: java stubs/DascApi.java 8091 stubs/dasc-api.properties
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class DascApi {

    private static final Properties data = new Properties();

    public static void main(String[] args) throws IOException {
        try (Reader reader = Files.newBufferedReader(Path.of(args[1]), StandardCharsets.UTF_8)) {
            data.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/open/", DascApi::handle);
        server.start();
        System.out.println("DASC API stand-in on port " + args[0]);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String body;
        switch (exchange.getRequestURI().getPath()) {
            case "/open/authentication/service-base":
                String guid = data.getProperty("service." + query.get("serviceName"));
                body = guid == null ? "" : "{\"guid\":" + json(guid) + "}";
                break;
            case "/open/authentication/managed-resources":
                List<String> resources = new ArrayList<>();
                String prefix = "resource." + query.get("appIdentity") + ".";
                for (String key : data.stringPropertyNames()) {
                    if (key.startsWith(prefix)) {
                        String[] f = data.getProperty(key).split("\\|");
                        resources.add("{\"url\":" + json(f[0].trim()) + ",\"name\":" + json(f[1].trim())
                                + ",\"identity\":" + json(f[2].trim()) + ",\"needLog\":" + Boolean.parseBoolean(f[3].trim()) + "}");
                    }
                }
                body = "[" + String.join(",", resources) + "]";
                break;
            case "/open/authentication/permissions":
                List<String> permissions = new ArrayList<>();
                for (String identity : data.getProperty("permission." + query.get("loginName"), "").split(",")) {
                    if (!identity.isBlank()) {
                        permissions.add("{\"resourceIdentity\":" + json(identity.trim()) + "}");
                    }
                }
                body = "[" + String.join(",", permissions) + "]";
                break;
            case "/open/account/simple-user":
                String state = data.getProperty("user." + query.get("loginName"));
                body = state == null ? "" : "{\"state\":" + Integer.parseInt(state.trim()) + "}";
                break;
            case "/open/audit/record":
                System.out.println("audit: " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                body = "";
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    static String json(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
