/*
 * Provides one Apache HttpClient with default settings, shared across the JVM, and reads response
 * bodies as text.
 */
package com.melnelor.dasc.helper.authentication.cas.httpcomponent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HttpClientUtil {

    private static final CloseableHttpClient CLIENT = HttpClients.createDefault();

    /**
     * 共享的客户端；读完响应体即释放连接.
     */
    public static CloseableHttpClient getClient(HttpRequestBase request) {
        return CLIENT;
    }

    public static String getResult(HttpResponse response) throws IOException {
        // A missing entity yields an empty string; UTF-8 applies only when the response declares
        // no charset, and reading the entity to its end lets the connection go back to the pool.
        return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
    }
}
