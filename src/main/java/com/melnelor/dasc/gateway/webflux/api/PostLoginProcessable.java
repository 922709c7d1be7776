/*
 * Hook that receives the current exchange after login; its position among the hooks comes from
 * getOrder, inherited from Ordered.
 */
package com.melnelor.dasc.gateway.webflux.api;

import org.springframework.core.Ordered;
import org.springframework.web.server.ServerWebExchange;

/**
 * 登录后处理器：由部署网关者提供的bean，PostLoginFilter 按顺序逐个调用.
 */
public interface PostLoginProcessable extends Ordered {

    void process(ServerWebExchange exchange);
}
