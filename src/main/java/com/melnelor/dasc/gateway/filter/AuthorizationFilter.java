/*
 * Gateway-wide filter that decides whether an authenticated request may proceed, using the
 * CurrentAction exchange attribute in which the authentication filter records the login name.
 * Bypass paths, static paths and actions whose URI starts with /u/ pass straight through. Any
 * other request must be both unexpired and authorized by AuthorizationHelper for the REST resource
 * matching the request method, or it gets a 403 plain-text reply.
 */
package com.melnelor.dasc.gateway.filter;

import static com.melnelor.dasc.gateway.constant.GatewayFilterOrder.AUTHORIZATION_FILTER_ORDER;

import com.melnelor.bdf.util.webflux.WebFluxUtil;
import com.melnelor.dasc.gateway.config.GlobalConfig;
import com.melnelor.dasc.gateway.constant.GatewayConstant;
import com.melnelor.dasc.gateway.helper.AuthorizationHelper;
import com.melnelor.dcc.security.auth.api.CurrentAction;
import com.melnelor.dcc.security.auth.api.UrlResource;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@Component
public class AuthorizationFilter implements GlobalFilter, Ordered {
    private static final Logger logger = LoggerFactory.getLogger(AuthorizationFilter.class);

    /**
     * 用户个人功能URI前缀
     */
    public static final String USER_SELF_FUNCTION_URL_PREFIX = "/u/";

    /**
     * 全局配置类
     */
    @Resource
    GlobalConfig globalConfig;

    /**
     * 授权辅助类
     */
    @Autowired
    AuthorizationHelper authorizationHelper;

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        logger.trace("start authorizing ...");
        // The HTTP method name and the path (query excluded) are the inputs for the resource
        // lookup and for the bypass and static tests.
        String method = exchange.getRequest().getMethodValue();
        String uri = exchange.getRequest().getURI().getPath();
        CurrentAction currentAction = exchange.getAttribute(GatewayConstant.ATTRIBUTE_NAME_CURRENT_ACTION);
        // currentAction is null-checked only for the /u/ test, so bypass and static paths pass
        // even without that attribute.
        if (globalConfig.isBypassUri(uri) || globalConfig.isStaticUri(uri) || (currentAction != null && currentAction.getUri().startsWith(USER_SELF_FUNCTION_URL_PREFIX))) {
            logger.trace("request is bypass or static or from user self");
            return chain.filter(exchange);
        }
        /**
         * 判断是否已经过期并处理
         */
        boolean isExpired = authorizationHelper.isExpired(currentAction);
        /**
         * 获取当前访问中"REST"类的资源
         */
        UrlResource resource = authorizationHelper.getResourceInCurrentAction(method, currentAction, true);
        /**
         * 授权检查
         */
        boolean allowed = authorizationHelper.isAuthorized(currentAction, resource);

        // Both checks must hold: an authorized but expired action still gets 403.
        if (allowed && !isExpired) {
            logger.trace("request is authorized");
            return chain.filter(exchange);
        } else {
            return WebFluxUtil.writePlainToResponse(exchange.getResponse(), HttpStatus.FORBIDDEN, "未获得授权，无法执行此功能");
        }
    }

    @Override
    public int getOrder() {
        return AUTHORIZATION_FILTER_ORDER;
    }
}
