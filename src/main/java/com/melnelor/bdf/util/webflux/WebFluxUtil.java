/*
 * Reads a token, the client address and the host from a reactive request, and writes a status, a
 * UTF-8 content type and a one-buffer body to a reactive response. The three public writers differ
 * only in media type and in how the body becomes text: an error Result as JSON, plain text as
 * given, or HTML with non-string bodies as JSON. Status and headers are set as soon as a writer is
 * called. The body itself goes out only when the returned Mono is subscribed.
 */
package com.melnelor.bdf.util.webflux;

import com.alibaba.fastjson2.JSON;
import com.melnelor.bdf.base.common.result.Result;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpCookie;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * WebFlux 请求与响应工具.
 */
public class WebFluxUtil {

    /**
     * 从同名cookie中取令牌，没有时取同名请求头.
     */
    public static String getTokenString(ServerHttpRequest request, String name) {
        // A cookie with a blank value falls through to the header of the same name; the result is
        // null when neither is present.
        HttpCookie cookie = request.getCookies().getFirst(name);
        if (cookie != null && StringUtils.isNotBlank(cookie.getValue())) {
            return cookie.getValue();
        }
        return request.getHeaders().getFirst(name);
    }

    public static boolean isAjax(ServerHttpRequest request) {
        // The header value is compared ignoring case, and a missing header gives false.
        return "XMLHttpRequest".equalsIgnoreCase(request.getHeaders().getFirst("X-Requested-With"));
    }

    /**
     * 取客户端真实IP：优先代理转发头，否则取连接地址.
     */
    public static String getRealRemoteIp(ServerHttpRequest request) {
        // X-Forwarded-For is tried before X-Real-IP, and a value of "unknown" is skipped; from a
        // list such as "c, p1, p2" only the first entry "c" is returned, trimmed.
        for (String header : new String[]{"X-Forwarded-For", "X-Real-IP"}) {
            String ip = request.getHeaders().getFirst(header);
            if (StringUtils.isNotBlank(ip) && !"unknown".equalsIgnoreCase(ip)) {
                return ip.split(",")[0].trim();
            }
        }
        InetSocketAddress address = request.getRemoteAddress();
        // With no usable forwarding header the socket peer is used instead; a null remote address
        // gives null.
        return address == null ? null : address.getAddress().getHostAddress();
    }

    public static String getServerName(ServerHttpRequest request) {
        // URI.getHost can be null, for example when the request URI carries no host part.
        return request.getURI().getHost();
    }

    public static Mono<Void> writeErrorToResponse(ServerHttpResponse response, HttpStatus status, String message) {
        return write(response, status, MediaType.APPLICATION_JSON, JSON.toJSONString(new Result("error", null, message)));
    }

    public static Mono<Void> writePlainToResponse(ServerHttpResponse response, HttpStatus status, String text) {
        return write(response, status, MediaType.TEXT_PLAIN, text);
    }

    /**
     * 写出HTML内容，非字符串内容按JSON写出.
     */
    public static Mono<Void> writeHtmlToResponse(ServerHttpResponse response, HttpStatus status, Object body) {
        // A String body is written unchanged; any other object is serialized by fastjson, while
        // the content type still declares HTML.
        return write(response, status, MediaType.TEXT_HTML, body instanceof String ? (String) body : JSON.toJSONString(body));
    }

    /**
     * 以Flux写出：单个Mono会被当作完整响应立即结束连接上的处理，取消其后的过滤器（如审计日志）.
     */
    private static Mono<Void> write(ServerHttpResponse response, HttpStatus status, MediaType type, String body) {
        // A null body throws NullPointerException when getBytes is called on it.
        response.setStatusCode(status);
        response.getHeaders().setContentType(new MediaType(type, StandardCharsets.UTF_8));
        // The body is encoded into its buffer right away when write is called, not at
        // subscription.
        return response.writeWith(Flux.just(response.bufferFactory().wrap(body.getBytes(StandardCharsets.UTF_8))));
    }
}
