/*
 * Sends each request to one of several backend URIs configured for its route, chosen by an index
 * that GlobalConfig derives from the request URI. The matched route attribute is replaced by a
 * copy that points at the chosen URI. The index also travels downstream in a request header. After
 * the rest of the chain completes, a Location response header that points at the chosen backend is
 * rewritten through GlobalConfig.getRealAppUrl, so redirects lead back to the network the client
 * used.
 */
package com.melnelor.dasc.gateway.filter;

import static com.melnelor.dasc.gateway.constant.GatewayFilterOrder.MULTI_NETWORKS_SUPPORT_FILTER_ORDER;

import com.melnelor.dasc.gateway.config.ExtendedRouteDefinition;
import com.melnelor.dasc.gateway.config.GlobalConfig;
import com.melnelor.dasc.gateway.constant.GatewayConstant;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@Component
public class MultiNetworksSupportFilter implements GlobalFilter, Ordered {
	private static final Logger logger = LoggerFactory.getLogger(MultiNetworksSupportFilter.class);
	
	@Autowired
	private GlobalConfig globalConfig;
	
	@Override
	public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
		URI requestUri = exchange.getRequest().getURI();
		int uriIndex = globalConfig.getRealUrlIndex(requestUri);
		
		Route route = exchange.getAttribute(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR);
		ExtendedRouteDefinition extraDefinition = globalConfig.getRoute(route.getId());
		// The index must be a valid position in the route's configured URI list, or the lookup
		// throws.
		URI realForwardUri = extraDefinition.getUris().get(uriIndex);
		String realForwardUrl = realForwardUri.toString();
		// Only the target URI changes; id, order, predicate, filters and metadata are copied so
		// the rest of the route behaves as before.
		Route newRoute = Route.async().uri(realForwardUri).id(route.getId())
				.order(route.getOrder()).asyncPredicate(route.getPredicate())
				.filters(route.getFilters()).metadata(route.getMetadata()).build();
		// Written into the original exchange's attribute map; the mutated exchange built next
		// delegates attributes to it, so downstream filters see the new route.
		exchange.getAttributes().put(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR, newRoute);
		// The chosen index goes out in the DASC_MULTI_NETWORKS_URL_INDEX header so the backend can
		// tell which network the request came through.
		ServerWebExchange networkExchange = exchange.mutate().request(exchange.getRequest().mutate().header(GatewayConstant.DASC_MULTI_NETWORKS_URL_INDEX, String.valueOf(uriIndex)).build()).build();
		logger.trace("route {} to {}", requestUri, realForwardUri);
		
        // The rewrite runs in then(), after the downstream chain has completed and the response
        // headers are filled.
        return chain.filter(networkExchange).then(Mono.fromRunnable(() -> {
            logger.trace("come back from url : {}", exchange.getAttribute(ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR).toString());
            String location = exchange.getResponse().getHeaders().getFirst("Location");
            // Only redirects that begin with the chosen backend URL are rewritten; Location values
            // pointing elsewhere are left as they are.
            if (location != null && location.startsWith(realForwardUrl)) {
            	String rewriteLocation = globalConfig.getRealAppUrl(uriIndex, location);
            	exchange.getResponse().getHeaders().set("Location", rewriteLocation);
            	logger.trace("location [{}] rewrite to [{}]", location, rewriteLocation);
            }
        }));
	}

	@Override
	public int getOrder() {
		return MULTI_NETWORKS_SUPPORT_FILTER_ORDER;
	}

}
