/*
 * A backend for the example route: echoes each request (method, path, headers) as plain text;
 * a path ending in /redirect answers 302 to the same path without it, as an absolute URL on its own address.
 * Run: java stubs/Backend.java 8000
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class Backend {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/redirect")) {
                exchange.getResponseHeaders().set("Location", "http://" + exchange.getRequestHeaders().getFirst("Host") + path.replace("/redirect", ""));
                exchange.sendResponseHeaders(302, -1);
            } else {
                StringBuilder sb = new StringBuilder(exchange.getRequestMethod()).append(' ').append(exchange.getRequestURI()).append('\n');
                exchange.getRequestHeaders().forEach((name, values) -> sb.append(name).append(": ").append(String.join(",", values)).append('\n'));
                byte[] bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
        server.start();
        System.out.println("backend on port " + args[0]);
    }
}
