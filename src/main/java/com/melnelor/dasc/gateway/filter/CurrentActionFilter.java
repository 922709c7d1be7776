/*
 * Builds a CurrentAction record that describes each incoming gateway request and stores it as an
 * exchange attribute, where later filters and AuthorizationHelper read and update it. The matched
 * route's id is resolved to a microservice through DascServiceHelper. If the route or the service
 * is missing, the request ends with a 500 error response and the chain is not continued. Requests
 * for static URIs pass on without a record, but they still need a known route and service, because
 * those checks run first.
 */
package com.melnelor.dasc.gateway.filter;

import static com.melnelor.dasc.gateway.constant.GatewayFilterOrder.CURRENT_ACTION_FILTER_ORDER;

import com.melnelor.bdf.util.webflux.WebFluxUtil;
import com.melnelor.dasc.gateway.config.ExtendedRouteDefinition;
import com.melnelor.dasc.gateway.config.GlobalConfig;
import com.melnelor.dasc.gateway.constant.GatewayConstant;
import com.melnelor.dasc.gateway.helper.DascServiceHelper;
import com.melnelor.dcc.security.auth.api.CurrentAction;
import com.melnelor.dcc.security.auth.api.MicroServiceBase;

import java.net.InetSocketAddress;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.core.Ordered;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * create current action
 */
@Component
public class CurrentActionFilter implements GlobalFilter, Ordered {
	/**
	 * Trace-level output here logs each finished CurrentAction through its toString.
	 */
	private static final Logger logger = LoggerFactory.getLogger(CurrentActionFilter.class);
			
	@Autowired
	GlobalConfig globalConfig;
	@Autowired
	DascServiceHelper dascServiceHelper;

	@Override
	public int getOrder() {
		return CURRENT_ACTION_FILTER_ORDER;
	}

	@Override
	public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
		logger.trace("creating current action ...");
		ServerHttpRequest serverHttpRequest = exchange.getRequest();

		Route route = exchange.getAttribute(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR);
		if (route == null) {
			// With no matched route there is no route id to resolve, so the request stops here
			// with a 500 error instead of reaching the downstream service.
			return WebFluxUtil.writeErrorToResponse(exchange.getResponse(), HttpStatus.INTERNAL_SERVER_ERROR, "应用标识为空，请通知系统管理员");
		}
		String serviceName = route.getId();
		
		MicroServiceBase microService = dascServiceHelper.getMicroService(serviceName);
		if (microService == null) {
			return WebFluxUtil.writeErrorToResponse(exchange.getResponse(), HttpStatus.INTERNAL_SERVER_ERROR, "无法识别的微服务名称["+serviceName+"]，请通知系统管理员");
		}
		// The service GUID becomes the action's app identity, which AuthorizationHelper later uses
		// to load that app's managed resources.
		String appGuid = microService.getGuid();

		String urlPath = serverHttpRequest.getPath().toString();
		// Static URIs skip the record entirely, so later code reading the attribute must handle
		// its absence.
		if (globalConfig.isStaticUri(urlPath)) {
			return chain.filter(exchange);
		}

		CurrentAction currentAction = new CurrentAction();
		InetSocketAddress remoteAddress = serverHttpRequest.getRemoteAddress();
		// Remote IP and port are set only when the socket address is known; otherwise both stay at
		// the CurrentAction defaults.
		if (remoteAddress != null) {
			currentAction.setRemoteIp(WebFluxUtil.getRealRemoteIp(serverHttpRequest));
			currentAction.setRemotePort(remoteAddress.getPort());
		}
		currentAction.setServerName(WebFluxUtil.getServerName(serverHttpRequest));
		InetSocketAddress serverAddress = serverHttpRequest.getLocalAddress();
		if (serverAddress != null) {
			currentAction.setServerPort(serverAddress.getPort());
		}
		currentAction.setAppIdentity(appGuid);

		ExtendedRouteDefinition extraDefinition = globalConfig.getRoute(route.getId());
		String pathPrefix = extraDefinition.getPathPrefix();
		// The route's path prefix is stripped so the stored uri matches the service's own paths:
		// path "/app/user/list" with prefix "/app" gives "/user/list", and a path not starting
		// with the prefix is kept unchanged.
		currentAction.setUri(StringUtils.removeStart(urlPath, pathPrefix));

		currentAction.setUrl(serverHttpRequest.getURI().toString());
		currentAction.setParams(serverHttpRequest.getQueryParams().toString());
		currentAction.setMethod(serverHttpRequest.getMethodValue());
		// Success starts as true; AuthorizationHelper.isAuthorized flips it to false with a result
		// message when access is denied.
		currentAction.setSuccess(true);

		// This attribute is the hand-off point; later filters find the record under
		// ATTRIBUTE_NAME_CURRENT_ACTION.
		exchange.getAttributes().put(GatewayConstant.ATTRIBUTE_NAME_CURRENT_ACTION, currentAction);
		
		logger.trace("current action created : {}", currentAction);
		return chain.filter(exchange);
	}
}
