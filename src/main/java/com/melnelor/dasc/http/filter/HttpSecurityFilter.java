/*
 * Global gateway filter that screens each request and then sets security headers on the response
 * before passing the exchange down the chain. A request gets an error response if the response is
 * already committed, if its method is not allowed, or, when CSRF protection is on, if its Referer
 * matches no allowed URL. Otherwise Content-Security-Policy, X-Content-Type-Options,
 * X-Frame-Options, X-XSS-Protection and, for HTTPS requests, Strict-Transport-Security are set
 * according to their flags. All settings come from setters, many of which log the value they
 * store, and filter reads them on every request.
 */
package com.melnelor.dasc.http.filter;

import com.melnelor.bdf.util.base.CollectionUtil;
import com.melnelor.bdf.util.base.StringUtil;
import com.melnelor.bdf.util.webflux.WebFluxUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class HttpSecurityFilter implements GlobalFilter, Ordered {
    /**
     * The Constant logger.
     */
    protected static final Logger log = LoggerFactory.getLogger(HttpSecurityFilter.class);

    /**
     * Compared case-insensitively with the request URI scheme to decide whether HSTS is sent.
     */
    private static final String SCHEME_HTTPS = "HTTPS";


    /**
     * 服务器端用于记录用户每个访问站点的来源（referer）的HTTP头名称
     */
    private static final String REFERER_HEADER_NAME = "Referer";
    /**
     * 用于设置内容安全策略（Content-Security-Policy）的响应HTTP头名称.
     */
    private static final String CONTENT_SECURITY_POLICY_HEADER_NAME = "Content-Security-Policy";

    /**
     * 用于设置框架选项（X-Frame-Options）的响应HTTP头名称.
     */
    private static final String FRAME_OPTIONS_HEADER_NAME = "X-Frame-Options";
    /**
     * 跨站请求伪造（CSRF）保护令牌的HTTP头名称.
     */
    private static final String CSRF_TOKEN_HEADER_NAME = "Csrf-Token";
    /**
     * 用于设置无内容类型嗅探（X-Content-Type-Options）的响应HTTP头名称.
     */
    private static final String CONTENT_TYPE_OPTIONS_HEADER_NAME = "X-Content-Type-Options";
    private static final String CONTENT_TYPE_OPTIONS_HEADER_VALUE = "nosniff";
    /**
     * 用于设置跨站脚本攻击（X-XSS-Protection）的响应HTTP头名称.
     */
    private static final String XSS_PROTECTION_HEADER_NAME = "X-XSS-Protection";
    /**
     * Fixed value written to X-XSS-Protection whenever xssProtectionEnabled is true.
     */
    private final String XSS_PROTECTION_HEADER_VALUE = "1;mode=block;";
    /**
     * 用于设置HTTP严格传输安全（HSTS，HTTP Strict Transport Security）的响应HTTP头名称.
     */
    private static final String STRICT_TRANSPORT_SECURITY_HEADER_NAME = "Strict-Transport-Security";

    /**
     * 过滤器的执行顺序,默认最优先.
     */
    private int order = Integer.MIN_VALUE;

    /**
     * 跨站cookie的名称,多名称以逗号分隔.
     */
    private String crossSiteCookieNames;
    /**
     * 是否启用浏览器策略.
     */
    private boolean browserStrategyEnabled;
    /**
     * 跨站cookie的名称列表.
     */
    private List<String> crossSiteCookieNameList = Collections.emptyList();
    /**
     * 是否向响应添加内容安全策略（Content-Security-Policy）标头,默认添加.
     */
    private boolean contentSecurityPolicyEnabled = true;
    /**
     * 指定内容安全策略（Content-Security-Policy）响应标头的值.
     */
    private String contentSecurityPolicyHeaderValue;

    /**
     * 是否向响应添加框架选项（X-Frame-Options）标头,默认添加.
     */
    private boolean frameOptionsEnabled = true;

    /**
     * 指定框架选项（X-Frame-Options）响应标头的值.
     */
    private String frameOptionsHeaderValue = "SAMEORIGIN";

    private List<String> frameOptionsUrls = null;

    /**
     * 是否启用跨站请求伪造（CSRF）保护,默认启用.
     */
    private boolean csrfProtectionEnabled = true;

    /**
     * 指定允许的来源URL.
     */
    private String allowedRefererHeaderValue;
    /**
     * Lower-cased Referer prefixes built by setAllowedRefererHeaderValue; when null or empty,
     * every Referer is accepted.
     */
    private List<String> allowedRefererUrls = null;

    /**
     * 是否启用CSRF令牌保护.
     */
    private boolean csrfProtectionTokenEnabled = false;

    /**
     * 是否向响应添加无内容类型嗅探（X-Content-Type-Options）标头,默认添加.
     */
    private boolean contentTypeOptionsEnabled = true;
    /**
     * 是否向响应添加跨站脚本攻击（X-XSS-Protection）标头,默认开启.
     */
    private boolean xssProtectionEnabled = true;
    /**
     * 是否启用HTTP严格传输安全（HSTS）标头.
     */
    private boolean strictTransportSecurityEnabled = true;
    /**
     * 指定HTTP严格传输安全（HSTS）响应标头的有效时间.
     */
    private int strictTransportSecurityMaxAgeSeconds = 0;
    /**
     * HTTP严格传输安全（HSTS）是否包含子域名.
     */
    private boolean strictTransportSecurityIncludeSubDomains = false;
    private String strictTransportSecurityHeaderValue;

    /**
     * 是否启用cookie的HttpOnly标记.
     */
    private boolean cookieHttpOnlyEnabled = true;
    /**
     * 允许的请求方法.
     */
    private String allowedMethods = "*";

    public static void setXssProtectionEscapeChars(String xssProtectionEscapeChars) {
    }

    /**
     * 检验来源地址是否合法.
     *
     * @param referer 来源地址
     * @return 是否合法
     */
    private boolean isRefererAllowed(String referer) {
        // A missing Referer header passes, and so does any Referer when no allowed URLs are
        // configured.
        if (referer == null || CollectionUtil.isEmpty(allowedRefererUrls)) {
            return true;
        }
        // Allowed URLs are stored lower-cased, so the referer is lower-cased too, which makes the
        // comparison case-insensitive.
        referer = referer.toLowerCase();
        boolean allowed = false;
        // Entries are tried in configured order and the first match admits the request; if none
        // matches, the result is false.
        for (String allowedUrl : this.allowedRefererUrls) {
            if (allowedUrl.startsWith("http")) {
                if (!startsWithAllowedUrl(referer, allowedUrl)) {
                    continue;
                }
            } else {
                int schemeEnd = referer.indexOf("://");
                String trimmedReferer = schemeEnd < 0 ? referer : referer.substring(schemeEnd + 3);
                if (!startsWithAllowedUrl(trimmedReferer, allowedUrl)) {
                    continue;
                }
            }
            allowed = true;
            break;
        }
        return allowed;
    }

    /**
     * 来源地址是否以允许的地址开头；允许的地址只到主机（端口）为止时，来源的主机（端口）也须在该处结束.
     *
     * @param referer    来源地址
     * @param allowedUrl 允许的地址
     * @return 是否匹配
     */
    private static boolean startsWithAllowedUrl(String referer, String allowedUrl) {
        if (!referer.startsWith(allowedUrl)) {
            return false;
        }
        boolean hostOnly = allowedUrl.indexOf('/', allowedUrl.indexOf("//") + 2) < 0;
        // For a host-only entry, the referer must end right after the match or continue with /, ?,
        // # or :. So example.com admits example.com:8443/page but not example.community, while
        // entries with a path act as plain prefixes.
        return !hostOnly || referer.length() == allowedUrl.length() || "/?#:".indexOf(referer.charAt(allowedUrl.length())) >= 0;
    }

    /**
     * Runs the checks in a fixed order, method before Referer, and on the first failure returns
     * the error response without calling the chain.
     */
    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {

        ServerHttpRequest request = exchange.getRequest();
        ServerHttpResponse response = exchange.getResponse();

        log.trace("begin to process http security for request : {}", request.getURI());

        // Once the response is committed its headers can no longer be changed, so the request is
        // refused with 500 instead of being passed on.
        if (response.isCommitted()) {
            return WebFluxUtil.writeErrorToResponse(exchange.getResponse(),
                    HttpStatus.INTERNAL_SERVER_ERROR, "响应已被提交，无法继续写入");
        }

        // 判断是否为合法的请求方法.
        if (!allowedMethods.equals("*")
                && (allowedMethods.indexOf(request.getMethod().toString().toUpperCase()) < 0)) {
            // Reached when allowedMethods is not * and the upper-cased method name does not occur
            // as a substring of it, for example DELETE against GET,POST.
            return WebFluxUtil.writeErrorToResponse(exchange.getResponse(), HttpStatus.METHOD_NOT_ALLOWED,
                    "不允许的请求方法[" + request.getMethod() + "]");
        }
        // 处理跨站请求伪造（CSRF）.
        if (csrfProtectionEnabled) {
            // Only the first Referer header is checked; a request with no Referer is let through
            // by isRefererAllowed.
            String referer = request.getHeaders().getFirst(REFERER_HEADER_NAME);
            if (!isRefererAllowed(referer)) {
                return WebFluxUtil.writeErrorToResponse(exchange.getResponse(), HttpStatus.FORBIDDEN,
                        "来自[" + referer + "]的访问请求不被允许");
            }
        }

        // The headers below are written with set, which replaces any value already present under
        // the same name.
        HttpHeaders headers = response.getHeaders();
        // 添加各个HTTP安全标头.
        if (contentSecurityPolicyEnabled && StringUtil.isNotBlank(contentSecurityPolicyHeaderValue)) {
            // Content-Security-Policy has no default value, so it is sent only once a non-blank
            // value is configured.
            headers.set(CONTENT_SECURITY_POLICY_HEADER_NAME, contentSecurityPolicyHeaderValue);
        }

        if (contentTypeOptionsEnabled) {
            // The value is always nosniff; only the flag can be configured.
            headers.set(CONTENT_TYPE_OPTIONS_HEADER_NAME, CONTENT_TYPE_OPTIONS_HEADER_VALUE);
        }
        if (frameOptionsEnabled) {
            // Sent with frameOptionsHeaderValue, which is SAMEORIGIN unless
            // setFrameOptionsHeaderValue stored a lower-cased replacement.
            headers.set(FRAME_OPTIONS_HEADER_NAME, frameOptionsHeaderValue);
        }
        if (xssProtectionEnabled) {
            headers.set(XSS_PROTECTION_HEADER_NAME, XSS_PROTECTION_HEADER_VALUE);
        }
        // HSTS 标头只在 HTTPS 连接上有效.
        if (strictTransportSecurityEnabled && SCHEME_HTTPS.equalsIgnoreCase(request.getURI().getScheme())) {
            // With a max age of 31536000 and subdomains on, this yields max-age=31536000;
            // includeSubDomains, and with the defaults it yields max-age=0.
            String value = "max-age=" + strictTransportSecurityMaxAgeSeconds
                    + (strictTransportSecurityIncludeSubDomains ? "; includeSubDomains" : "");
            headers.set(STRICT_TRANSPORT_SECURITY_HEADER_NAME, value);
        }

        log.trace("response header has been set, begin to process parameters");

        // Headers are set before delegating, so they are in place before a downstream handler
        // writes and commits the response.
        return chain.filter(exchange)
                .then(Mono.fromRunnable(() -> {
                }));
    }

    /**
     * get isContentSecurityPolicyEnabled.
     *
     * @return the isContentSecurityPolicyEnabled
     */
    public boolean isContentSecurityPolicyEnabled() {
        return contentSecurityPolicyEnabled;
    }

    /**
     * set setContentSecurityPolicyEnabled.
     *
     * @param contentSecurityPolicyEnabled the contentSecurityPolicyEnabled to set
     */
    public void setContentSecurityPolicyEnabled(boolean contentSecurityPolicyEnabled) {
        this.contentSecurityPolicyEnabled = contentSecurityPolicyEnabled;
        log.info("contentSecurityPolicyEnabled=[{}]", contentSecurityPolicyEnabled);
    }

    /**
     * get getContentSecurityPolicyHeaderValue.
     *
     * @return the getContentSecurityPolicyHeaderValue
     */
    public String getContentSecurityPolicyHeaderValue() {
        return contentSecurityPolicyHeaderValue;
    }

    /**
     * set setContentSecurityPolicyHeaderValue.
     *
     * @param contentSecurityPolicyHeaderValue the contentSecurityPolicyHeaderValue to set
     */
    public void setContentSecurityPolicyHeaderValue(String contentSecurityPolicyHeaderValue) {
        this.contentSecurityPolicyHeaderValue = contentSecurityPolicyHeaderValue;
        log.info("contentSecurityPolicyHeaderValue=[{}]", contentSecurityPolicyHeaderValue);
    }

    /**
     * get isStrictTransportSecurityEnabled.
     *
     * @return the isStrictTransportSecurityEnabled
     */
    public boolean isStrictTransportSecurityEnabled() {
        return strictTransportSecurityEnabled;
    }

    /**
     * set setStrictTransportSecurityEnabled.
     *
     * @param strictTransportSecurityEnabled the strictTransportSecurityEnabled to set
     */
    public void setStrictTransportSecurityEnabled(boolean strictTransportSecurityEnabled) {
        this.strictTransportSecurityEnabled = strictTransportSecurityEnabled;
        log.info("strictTransportSecurityEnabled=[{}]", strictTransportSecurityEnabled);
    }

    /**
     * get getStrictTransportSecurityMaxAgeSeconds.
     *
     * @return the getStrictTransportSecurityMaxAgeSeconds
     */
    public int getStrictTransportSecurityMaxAgeSeconds() {
        return strictTransportSecurityMaxAgeSeconds;
    }

    /**
     * set setStrictTransportSecurityMaxAgeSeconds.
     *
     * @param strictTransportSecurityMaxAgeSeconds the strictTransportSecurityMaxAgeSeconds to set
     */
    public void setStrictTransportSecurityMaxAgeSeconds(int strictTransportSecurityMaxAgeSeconds) {
        // Negative ages are stored as 0, so -60 gives max-age=0; the log line shows the argument
        // as it was passed.
        if (strictTransportSecurityMaxAgeSeconds < 0) {
            this.strictTransportSecurityMaxAgeSeconds = 0;
        } else {
            this.strictTransportSecurityMaxAgeSeconds = strictTransportSecurityMaxAgeSeconds;
        }
        log.info("strictTransportSecurityMaxAgeSeconds=[{}]", strictTransportSecurityMaxAgeSeconds);
    }

    /**
     * get isStrictTransportSecurityIncludeSubDomains.
     *
     * @return the isStrictTransportSecurityIncludeSubDomains
     */
    public boolean isStrictTransportSecurityIncludeSubDomains() {
        return strictTransportSecurityIncludeSubDomains;
    }

    /**
     * set setStrictTransportSecurityIncludeSubDomains.
     *
     * @param strictTransportSecurityIncludeSubDomains the strictTransportSecurityIncludeSubDomains to set
     */
    public void setStrictTransportSecurityIncludeSubDomains(boolean strictTransportSecurityIncludeSubDomains) {
        this.strictTransportSecurityIncludeSubDomains = strictTransportSecurityIncludeSubDomains;
        log.info("strictTransportSecurityIncludeSubDomains=[{}]", strictTransportSecurityIncludeSubDomains);
    }

    /**
     * get isFrameOptionsEnabled.
     *
     * @return isFrameOptionsEnabled
     */
    public boolean isFrameOptionsEnabled() {
        return frameOptionsEnabled;
    }

    /**
     * set setFrameOptionsEnabled.
     *
     * @param frameOptionsEnabled frameOptionsEnabled
     */
    public void setFrameOptionsEnabled(boolean frameOptionsEnabled) {
        this.frameOptionsEnabled = frameOptionsEnabled;
        log.info("frameOptionsEnabled=[{}]", frameOptionsEnabled);
    }

    /**
     * setCsrfProtectionEnabled.
     *
     * @param csrfProtectionEnabled csrfProtectionEnabled
     */
    public void setCsrfProtectionEnabled(boolean csrfProtectionEnabled) {
        // When false, filter skips the Referer check entirely.
        this.csrfProtectionEnabled = csrfProtectionEnabled;
    }

    /**
     * set crossSiteCookieNames.
     *
     * @param crossSiteCookieNames crossSiteCookieNames
     */
    public void setCrossSiteCookieNames(String crossSiteCookieNames) {
        // Blank input keeps the previous list. The whole string is trimmed but its items are not,
        // so a, b yields the items a and space-prefixed b.
        if (StringUtil.isNoneBlank(crossSiteCookieNames)) {
            this.crossSiteCookieNames = crossSiteCookieNames.trim();
            crossSiteCookieNameList = Arrays.asList(this.crossSiteCookieNames.split(","));
            log.info("crossSiteCookieNames=[{}]", this.crossSiteCookieNames);
        }
    }

    /**
     * set allowedRefererHeaderValue.
     *
     * @param allowedRefererHeaderValue allowedRefererHeaderValue
     */
    public void setAllowedRefererHeaderValue(String allowedRefererHeaderValue) {
        // Blank input or a lone * leaves allowedRefererUrls unchanged, and by default that means
        // all referers are accepted.
        if (StringUtil.isNotBlank(allowedRefererHeaderValue) && !allowedRefererHeaderValue.trim().equals("*")) {
            this.allowedRefererHeaderValue = allowedRefererHeaderValue.trim().replaceAll("\\s+", " ").toLowerCase();
            allowedRefererUrls = Arrays.asList(this.allowedRefererHeaderValue.split(" "));
            log.info("allowedRefererHeaderValue=[{}]", this.allowedRefererHeaderValue);
        }
    }

    /**
     * get Url before ContextPath.
     *
     * @param url url
     * @return scheme, host and port of the url
     */
    public String getUrlBeforeContextPath(String url) {
        if (url == null) {
            return null;
        }
        String scheme = "";
        String host = null;
        String port = "";
        String[] parts = url.split(":");
        if (parts.length > 2) {
            scheme = parts[0];
            host = parts[1];
            port = parts[2];
        } else if (parts.length == 2) {
            if (parts[0].startsWith("http")) {
                scheme = parts[0];
                host = parts[1];
            } else {
                host = parts[0];
                port = parts[1];
            }
        } else if (parts.length == 1) {
            host = parts[0];
        } else {
            // Reached only when split returns no parts, as for a url made only of colons.
            host = url;
        }

        if (scheme.length() > 0 && !scheme.startsWith("http")) {
            scheme = "";
        }

        if (host != null) {
            // The // left over from the scheme split is removed, then everything from the first
            // slash on (the context path) is cut. A host that starts with a slash becomes null.
            if (host.startsWith("//")) {
                host = host.substring(2, host.length());
            }
            int index = host.indexOf('/');
            if (index == 0) {
                host = null;
            } else if (index > 0) {
                host = host.substring(0, host.indexOf('/'));
                if (host.length() == 0) {
                    host = null;
                }
            }
        }

        if (StringUtils.isNotEmpty(port)) {
            int index = port.indexOf('/');
            // A port such as 8080/ctx is cut to 8080 and discarded if it is not all digits; a port
            // with no slash is kept as it is.
            if (index > 0) {
                port = port.substring(0, port.indexOf('/'));
                if (!StringUtils.isNumeric(port)) {
                    port = "";
                }
            }
        }

        return scheme + (scheme.length() > 0 ? "://" : "") + host + (port.length() > 0 ? ":" : "") + port;
    }

    /**
     * set frameOptionsHeaderValue.
     *
     * @param frameOptionsHeaderValue frameOptionsHeaderValue
     */
    public void setFrameOptionsHeaderValue(String frameOptionsHeaderValue) {
        // Takes effect only if frameOptionsEnabled is already true when this is called, so that
        // flag must be set first. The value is normalised to lower case, so DENY becomes deny.
        if (isFrameOptionsEnabled() && frameOptionsHeaderValue != null) {
            this.frameOptionsHeaderValue = frameOptionsHeaderValue.trim().replaceAll("\\s+", " ").toLowerCase();
            log.info("frameOptionsHeaderValue=[{}]", this.frameOptionsHeaderValue);
        }
    }

    /**
     * get contentTypeOptionsEnabled.
     *
     * @return contentTypeOptionsEnabled
     */
    public boolean isContentTypeOptionsEnabled() {
        return contentTypeOptionsEnabled;
    }

    /**
     * set contentTypeOptionsEnabled.
     *
     * @param contentTypeOptionsEnabled contentTypeOptionsEnabled
     */
    public void setContentTypeOptionsEnabled(boolean contentTypeOptionsEnabled) {
        this.contentTypeOptionsEnabled = contentTypeOptionsEnabled;
        log.info("contentTypeOptionsEnabled=[{}]", this.contentTypeOptionsEnabled);
    }

    /**
     * get xssProtectionEnabled.
     *
     * @return xssProtectionEnabled
     */
    public boolean isXssProtectionEnabled() {
        return xssProtectionEnabled;
    }

    /**
     * set xssProtectionEnabled.
     *
     * @param xssProtectionEnabled xssProtectionEnabled
     */
    public void setXssProtectionEnabled(boolean xssProtectionEnabled) {
        this.xssProtectionEnabled = xssProtectionEnabled;
        log.info("xssProtectionEnabled=[{}]", this.xssProtectionEnabled);
    }

    /**
     * get cookieHttpOnlyEnabled.
     *
     * @return cookieHttpOnlyEnabled
     */
    public boolean isCookieHttpOnlyEnabled() {
        return cookieHttpOnlyEnabled;
    }

    /**
     * set cookieHttpOnlyEnabled.
     *
     * @param cookieHttpOnlyEnabled cookieHttpOnlyEnabled
     */
    public void setCookieHttpOnlyEnabled(boolean cookieHttpOnlyEnabled) {
        this.cookieHttpOnlyEnabled = cookieHttpOnlyEnabled;
        log.info("cookieHttpOnlyEnabled=[{}]", this.cookieHttpOnlyEnabled);
    }


    /**
     * set allowedMethods.
     *
     * @param allowedMethods the allowedMethods
     */
    public void setAllowedMethods(String allowedMethods) {
        if (StringUtils.isNotBlank(allowedMethods)) {
            // Upper-cased so that filter can match the upper-cased request method; blank input
            // keeps the current value, which is * by default.
            this.allowedMethods = allowedMethods.toUpperCase();
        }
        log.info("allowedMethods=[{}]", this.allowedMethods);
    }

    /**
     * get isBrowserStrategyEnabled.
     *
     * @return isBrowserStrategyEnabled
     */
    public boolean isBrowserStrategyEnabled() {
        return browserStrategyEnabled;
    }

    /**
     * set setBrowserStrategyEnabled.
     *
     * @param browserStrategyEnabled browserStrategyEnabled
     */
    public void setBrowserStrategyEnabled(boolean browserStrategyEnabled) {
        this.browserStrategyEnabled = browserStrategyEnabled;
    }

    /**
     * Spring runs filters with lower order values first, so the default Integer.MIN_VALUE puts
     * this filter ahead of any filter with a higher value.
     */
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
