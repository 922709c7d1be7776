/*
 * Records an audit entry for each request after the rest of the filter chain has finished. When
 * the downstream chain completes, the deferred runnable reads the CurrentAction left in the
 * exchange attributes. If one is present, it hands the record call to the helper; requests without
 * one are skipped.
 */
package com.melnelor.dasc.gateway.filter;

import static com.melnelor.dasc.gateway.constant.GatewayFilterOrder.AUDIT_LOG_FILTER_ORDER;

import com.alibaba.fastjson2.JSON;
import com.melnelor.dasc.api.open.audit.AuditOpenApi;
import com.melnelor.dasc.gateway.constant.GatewayConstant;
import com.melnelor.dasc.openfeign.client.SyncToAsyncHelper;
import com.melnelor.dcc.security.auth.api.CurrentAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 审计日志当前操作
 */
@Component
public class AuditLogFilter implements GlobalFilter, Ordered {

    private static final Logger logger = LoggerFactory.getLogger(AuditLogFilter.class);

    @Autowired
    private AuditOpenApi auditOpenApi;

    @Autowired
    SyncToAsyncHelper helper;

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        // then() runs the runnable only after the chain completes normally; if the chain ends with
        // an error, no audit entry is written.
        return chain.filter(exchange).then(Mono.fromRunnable(() -> {
            CurrentAction currentAction = exchange.getAttribute(GatewayConstant.ATTRIBUTE_NAME_CURRENT_ACTION);
            if (currentAction != null) {
                try {
                    // The guard avoids serializing the action to JSON unless trace logging is
                    // enabled.
                    if (logger.isTraceEnabled()) {
                        logger.trace("record audit log {}", JSON.toJSONString(currentAction));
                    }
                    helper.execute(() -> {
                        auditOpenApi.record(currentAction, null);
                    });
                } catch (Exception e) {
                    logger.error("记录审计日志出错", e);
                }

            }

        }));
    }

    @Override
    public int getOrder() {
        return AUDIT_LOG_FILTER_ORDER;
    }

}
