/*
 * Fixed order values for the gateway's global filters; lower numbers run earlier, so the -3 and -2
 * filters run before authentication (1), authorization (2) and multi-network support (3).
 */
package com.melnelor.dasc.gateway.constant;

/**
 * @Description: 网关过滤器顺序
 */
public class GatewayFilterOrder {
    public static final int AUDIT_LOG_FILTER_ORDER = -2;
    public static final int CURRENT_ACTION_FILTER_ORDER = -3;
    public static final int AUTHENTICATION_FILTER_ORDER = 1;
    public static final int AUTHORIZATION_FILTER_ORDER = 2;
    public static final int MULTI_NETWORKS_SUPPORT_FILTER_ORDER = 3;
    public static final int POST_LOGIN_FILTER_ORDER = 102;
}
