/*
 * Runs every PostLoginProcessable bean in the application context against each exchange, then
 * continues the gateway chain. Spring calls setApplicationContext before afterPropertiesSet, which
 * collects the processors and sorts them once. filter then walks that fixed list. A processor that
 * throws is logged and skipped, so later processors and the chain still run.
 */
package com.melnelor.dasc.gateway.filter;

import static com.melnelor.dasc.gateway.constant.GatewayFilterOrder.POST_LOGIN_FILTER_ORDER;

import com.melnelor.bdf.util.base.ExceptionUtil;
import com.melnelor.dasc.gateway.webflux.api.PostLoginProcessable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.OrderComparator;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@Component
public class PostLoginFilter implements GlobalFilter, Ordered, InitializingBean, ApplicationContextAware {
	private static final Logger logger = LoggerFactory.getLogger(PostLoginFilter.class);
	
	private ApplicationContext applicationContext;
	/**
	 * Stays null until afterPropertiesSet fills it; filter depends on that initialization having
	 * happened.
	 */
	private List<PostLoginProcessable> processors = null;

	@Override
	public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
		// Processors run one after another on the calling thread, in sorted order; the i + 1 in
		// the logs is the 1-based position.
		for (int i = 0; i < processors.size(); i++) {
			PostLoginProcessable processor = processors.get(i);
			try {
				logger.debug("PostLoginProcessor no {} [{}:{}] process start ", i + 1, processor.getOrder(), processor.getClass().getName());
				processor.process(exchange);
				logger.debug("PostLoginProcessor no {} [{}:{}] process finished ", i + 1, processor.getOrder(), processor.getClass().getName());
			}
			catch(Exception e) {
				logger.error("PostLoginProcessor no {} [{}:{}] process failed : [{}]", i + 1, processor.getOrder(), processor.getClass().getName(), ExceptionUtil.getStackTrace(e));
			}
		}
		return chain.filter(exchange);
	}
	
	@Override
	public int getOrder() {
		return POST_LOGIN_FILTER_ORDER;
	}

	@Override
	public void afterPropertiesSet() {
		processors = new ArrayList<PostLoginProcessable>(applicationContext.getBeansOfType(PostLoginProcessable.class).values());
		// OrderComparator puts lower getOrder values first, so a processor with order 1 runs
		// before one with order 10.
		Collections.sort(processors, new OrderComparator());
		for (int i = 0; i < processors.size(); i++) {
			PostLoginProcessable processor = processors.get(i);
			logger.info("found PostLoginProcessor {} [{}:{}]", i + 1, processor.getOrder(), processor.getClass().getName());
		}
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}
}
