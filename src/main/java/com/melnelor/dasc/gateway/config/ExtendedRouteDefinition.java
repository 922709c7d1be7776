/*
 * Spring Cloud Gateway route definition extended with a list of backend URIs and an application
 * path prefix, bound like the base class's properties through the getters and setters.
 */
package com.melnelor.dasc.gateway.config;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.springframework.cloud.gateway.route.RouteDefinition;

/**
 * 带多网络转发地址与路径前缀的路由定义.
 */
public class ExtendedRouteDefinition extends RouteDefinition {

    /** 各网络的后端地址，与 dasc.app.urls 一一对应 */
    private List<URI> uris = new ArrayList<>();

    /** 应用的路径前缀，当前操作的uri不含此前缀 */
    private String pathPrefix;

    public List<URI> getUris() {
        return uris;
    }

    /**
     * Stores the given list as is, so passing null replaces the empty default list.
     */
    public void setUris(List<URI> uris) {
        this.uris = uris;
    }

    public String getPathPrefix() {
        return pathPrefix;
    }

    public void setPathPrefix(String pathPrefix) {
        this.pathPrefix = pathPrefix;
    }
}
