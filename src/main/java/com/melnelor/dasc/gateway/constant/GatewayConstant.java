/*
 * Holds the shared string keys and messages used across the gateway: HTTP header names and the
 * bearer prefix, exchange attribute names, JWT claim names, user-facing error texts in Chinese,
 * request timing keys and OAuth 2.0/OpenID Connect parameter names. Every member is a public
 * static final constant, so other classes read them directly and the class keeps no state.
 */
package com.melnelor.dasc.gateway.constant;

/**
 * @Description: 网关公共常量
 */
public class GatewayConstant {
    public static final String AUTHORIZATION_KEY = "Authorization";
    /**
     * Includes the trailing space, so removing the prefix leaves just the token; for example,
     * "Bearer abc" with its first 7 characters dropped gives "abc".
     */
    public static final String AUTHORIZATION_PREFIX = "Bearer ";
    public static final String JWT_PAYLOAD_KEY = "payload";
    public static final String ANONYMOUS_USER_LOGIN_NAME = "anonymous";
    /**
     * Keys for ServerWebExchange attributes; AuditLogFilter reads the CurrentAction stored under
     * ATTRIBUTE_NAME_CURRENT_ACTION.
     */
    public static final String ATTRIBUTE_NAME_USER_IDENTITY_OF_PRINCIPAL = "userIdentity";
    public static final String ATTRIBUTE_NAME_CURRENT_ACTION = "currentAction";
    /**
     * JWT 标准声明 claim key
     */
    public static final String JWT_CLAIMS = "jwtClaims";
    /**
     * The short claim names as they appear inside a JWT payload, matching the standard registered
     * claims.
     */
    public static final String EXPIRATION_TIME = "exp";
    public static final String NOT_BEFORE = "nbf";
    public static final String ISSUED_AT = "iat";
    public static final String ISSUER = "iss";
    public static final String AUDIENCE = "aud";
    public static final String SUBJECT = "sub";
    /**
     * jwt id
     */
    public static final String JWT_ID = "jti";
    /**
     * 运行异常
     */
    public static final String SYSTEM_ERROR = "系统异常";
    /**
     * Message texts placed in error results; CustomErrorWebExceptionHandler uses the
     * gateway-error, service-not-found and timeout texts below.
     */
    public static final String SYSTEM_BUSY = "系统繁忙,请稍候再试";
    /**
     * 网关找不到服务
     */
    public static final String GATEWAY_NOT_FOUND_SERVICE = "服务未找到";
    /**
     * 网关异常
     */
    public static final String GATEWAY_ERROR = "网关异常";
    /**
     * 网关超时
     */
    public static final String GATEWAY_CONNECT_TIME_OUT = "网关超时";
    /**
     * 请求参数校验不通过
     */
    public static final String ARGUMENT_NOT_VALID = "请求参数校验不通过";
    /**
     * 请求开始时间
     */
    public static final String START_TIME = "startTime";
    /**
     * 请求结束时间
     */
    public static final String END_TIME = "endTime";
    /**
     * DASC token name
     */
    public static final String DASC_TOKEN = "DASCTK";

    /**
     * DASC multi-networks url index in http header
     */
    public static final String DASC_MULTI_NETWORKS_URL_INDEX = "DASC-MULTI-NETWORKS-URL-INDEX";

    /**
     * authentication/authorization success user name in http header.
     */
    public static final String DASC_AUTH_USER = "DASC-AUTH-USER";

    /**
     * Path suffixes for the authorize and token endpoints, followed by the parameter names and
     * fixed values of the OAuth 2.0 authorization code flow with the OpenID Connect scope.
     */
    public static final String AUTHORIZE_ENDPOINT_URL_SUFFIX = "/authorize";
    public static final String TOKEN_ENDPOINT_URL_SUFFIX = "/token";
    public static final String SCOPE = "scope";
    public static final String SCOPE_OPENID = "openid";
    public static final String ID_TOKEN = "id_token";
    public static final String GRANT_TYPE = "grant_type";
    public static final String GRANT_TYPE_AUTHORIZATION_CODE = "authorization_code";
    public static final String RESPONSE_TYPE = "response_type";
    public static final String RESPONSE_MODE = "response_mode";
    public static final String RESPONSE_TYPE_CODE = "code";
    public static final String REDIRECT_URI = "redirect_uri";
    public static final String CLIENT_ID = "client_id";
    public static final String CLIENT_SECRET = "client_secret";
    public static final String STATE = "state";
}
