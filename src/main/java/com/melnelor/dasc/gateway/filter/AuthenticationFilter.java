/*
 * Gateway-wide filter that turns an OpenID Connect login into a gateway access-token cookie and
 * checks that cookie on every later request. A request with the configured code parameter is
 * exchanged at the token endpoint for an id_token, which is re-issued as a signed access token.
 * The token's SHA signature and the id_token's JWT id are then recorded in two caches that link
 * them both ways. Later requests pass only if the signature is still cached and the token
 * verifies. Logout paths remove those entries, either from the caller's own token or from a logout
 * message posted to the logout path, and all cache access goes through the injected self proxy so
 * the caching annotations apply.
 */
package com.melnelor.dasc.gateway.filter;

import static com.melnelor.dasc.gateway.constant.GatewayFilterOrder.AUTHENTICATION_FILTER_ORDER;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.melnelor.bdf.base.common.exception.BusinessException;
import com.melnelor.bdf.base.common.result.Result;
import com.melnelor.bdf.util.base.DateUtil;
import com.melnelor.bdf.util.base.EncryptUtil;
import com.melnelor.bdf.util.base.StringUtil;
import com.melnelor.bdf.util.base.WebUtil;
import com.melnelor.bdf.util.webflux.WebFluxUtil;
import com.melnelor.dasc.gateway.config.GlobalConfig;
import com.melnelor.dasc.gateway.constant.GatewayConstant;
import com.melnelor.dasc.helper.authentication.cas.httpcomponent.HttpClientUtil;
import com.melnelor.dasc.helper.jwt.CompactJwtException;
import com.melnelor.dasc.helper.jwt.JoseJwtHelper;
import com.melnelor.dasc.helper.jwt.SecretKeyNotFoundException;
import com.melnelor.dcc.security.auth.api.CurrentAction;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseCookie;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.util.JavaScriptUtils;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Mono;

@Component
public class AuthenticationFilter implements GlobalFilter, Ordered, InitializingBean {

    //异步请求转换地址
    private static final String TO_AUTHENTICATION_URI = "/to_auth";
    //退出请求标记
    private static final String LOGOUT_REQUEST_KEY = "logoutRequest";
    //从logout message中解析tgtId的标记
    private static final String TGT_ID_XML_TAG_START = "<samlp:SessionTGT>";
    private static final String TGT_ID_XML_TAG_END = "</samlp:SessionTGT>";
    /**
     * Cache names.
     */
    private static final String CACHE_NAME_TGT_ID = "dts2ti";
    /**
     * The two caches mirror each other: dts2ti maps an access-token signature to its tgtId and
     * ti2dts maps a tgtId back to the signature, so a session can be found from either side.
     */
    private static final String CACHE_NAME_DASCTK_SIGN = "ti2dts";

    private static final Logger logger = LoggerFactory.getLogger(AuthenticationFilter.class);

    @Resource
    private GlobalConfig globalConfig;

    /**
     * Own bean injected so that calls to the cache methods below pass through the Spring proxy;
     * calling them on this would skip the caching annotations and only return the arguments.
     */
    @Autowired
    private AuthenticationFilter self;

    /**
     * Issues and verifies the gateway's own access token, the value written to the DASC_TOKEN
     * cookie.
     */
    private JoseJwtHelper accessTokenHelper;

    /**
     * Only parses and verifies the id_token from the token endpoint; its subject, expiry and JWT
     * id feed the access token and the caches.
     */
    private JoseJwtHelper authnTokenHelper;

    @Override
    public int getOrder() {
        //优先于授权过滤器
        return AUTHENTICATION_FILTER_ORDER;
    }

    /**
     * Runs after injection, so globalConfig is set before either helper is built, and filter
     * depends on both helpers already existing.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        accessTokenHelper = new JoseJwtHelper(
                globalConfig.getAccessTokenIssuer(),
                globalConfig.getAccessTokenAudience(),
                globalConfig.getAccessTokenExpirationSeconds(),
                globalConfig.getAccessTokenKeyStore());
        authnTokenHelper = new JoseJwtHelper(
                globalConfig.getAuthnTokenIssuer(),
                globalConfig.getAuthnTokenAudience(),
                //这里，认证令牌的有效期和访问令牌的有效期设置为一致
                globalConfig.getAccessTokenExpirationSeconds(),
                globalConfig.getAuthnTokenKeyStore());
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        ServerHttpRequest request = exchange.getRequest();
        ServerHttpResponse response = exchange.getResponse();
        URI uri = request.getURI();

        // The index picks which configured set of application, SSO and authorize URLs applies to
        // this request; the same index is reused for the authorize redirect at the end.
        int realUrlIndex = globalConfig.getRealUrlIndex(uri);
        String realAppUrl = globalConfig.getRealAppUrl(realUrlIndex, uri);
        String realSsoUrl = globalConfig.getRealSsoUrl(realUrlIndex);
        String path = uri.getPath();

        // Logout is handled before any code or token check, so a logout request is answered here
        // and never forwarded down the chain.
        if (path.endsWith("/logout")) {
            return processLogout(path, uri, realAppUrl, realSsoUrl, request, response);
        }

        logger.trace("start authenticating : \n\torigin url : {}\n\treal url : {}\n\tsso url : {}",
                uri, realAppUrl, realSsoUrl);

        // A non-blank code query parameter starts the token exchange; that request is always
        // answered here with a redirect or an error and never forwarded.
        String code = request.getQueryParams().getFirst(globalConfig.getCodeParamName());
        if (StringUtil.isNotBlank(code)) {
            logger.debug("found parameter code=[{}] in request, to retrieve id_token from sso", code);
            try {
                // The full request URI, code parameter included, is sent as redirect_uri to the
                // token endpoint.
                String idToken = retrieveIdToken(globalConfig.getInternalOidcTokenUrl(), code, uri.toString());
                JwtClaims authnClaims = authnTokenHelper.tokenToClaims(idToken);
                JwtClaims accessClaims = accessTokenHelper.createClaims(authnClaims.getSubject());
                // Example: with a configured expiration of 0 the access token takes the id_token's
                // exp, while with a positive value it keeps the expiry that createClaims set.
                if (globalConfig.getAccessTokenExpirationSeconds() <= 0) {
                    //访问令牌的有效期不大于0时，访问令牌的有效期就是认证令牌的有效期
                    accessClaims.setExpirationTime(authnClaims.getExpirationTime());
                }

                String accessToken = accessTokenHelper.createJwt(accessClaims);
                // The cookie has path / and no max age, so the browser keeps it for the session
                // and sends it to every path on the gateway host.
                response.addCookie(ResponseCookie.from(
                        GatewayConstant.DASC_TOKEN, accessToken)
                        .path("/")
                        .build());
                logger.debug("create access token and write to cookie {}", GatewayConstant.DASC_TOKEN);

                // The id_token's JWT id serves as the tgtId that later logout messages name.
                String tgtId = (String) authnClaims.getClaimValue(GatewayConstant.JWT_ID);
                // Seconds the id_token has left: exp 5000 with now at 1,400,000 ms gives 5000 -
                // 1400 = 3600, and this value is passed to both caches.
                long expire = authnClaims.getExpirationTime().getValue() - DateUtil.now().getTime() / 1000;
                String dascTkSign = EncryptUtil.sha(accessToken);
                //同一认证会话（TGT）再次登录时，先移除其原有的访问令牌签名
                removeDascTkSignAndTgtId(null, tgtId, uri, realAppUrl, realSsoUrl);
                // Old entries for this tgtId are evicted just before, because getDascTkSign only
                // stores on a cache miss; without that eviction a repeat login would keep the
                // previous signature for the tgtId. Both directions are then stored with the same
                // lifetime.
                self.getDascTkSign(tgtId, dascTkSign, expire);
                self.getTgtId(dascTkSign, tgtId, expire);

                response.setStatusCode(HttpStatus.SEE_OTHER);
                response.getHeaders().set("Location", realAppUrl.replaceFirst(globalConfig.getCodeParamName() + "=" + code, ""));

                return Mono.empty();
            } catch (SecretKeyNotFoundException | CompactJwtException e) {
                logger.error("创建访问令牌失败", e);
                // Failures are reported in the response body with status 200, not with an HTTP
                // error status.
                return WebFluxUtil.writeErrorToResponse(response, HttpStatus.OK, "创建访问令牌失败");
            } catch (InvalidJwtException | MalformedClaimException e) {
                logger.error("认证失败：解析id_token出错", e);
                return WebFluxUtil.writeErrorToResponse(response, HttpStatus.OK, "解析认证令牌失败");
            } catch (Exception e) {
                // Anything else lands here, including the BusinessException from retrieveIdToken
                // on a non-200 reply or a missing id_token.
                logger.error("认证失败：获取id_token出错，请确认认证服务器是否正常或是否重复使用code获取id_token", e);
                return WebFluxUtil.writeErrorToResponse(response, HttpStatus.OK, "认证失败：获取id_token出错");
            }
        }

        // message and exception record why a token was rejected; after the branches they decide
        // between the ajax 401 reply and the login redirect.
        String accessToken = WebFluxUtil.getTokenString(request, GatewayConstant.DASC_TOKEN);
        String message = null;
        Exception exception = null;
        //未发现Code，则认为是已登录用户

        if (!StringUtil.isBlank(accessToken)) {
            logger.trace("found access token from request");
            try {
                String dascTkSign = EncryptUtil.sha(accessToken);
                // Lookup only: with a null value the cacheable method returns the cached tgtId or
                // null and stores nothing. A token that still verifies but whose signature is no
                // longer cached, for example after logout, is treated as expired.
                if (StringUtil.isBlank(self.getTgtId(dascTkSign, null, 0L))) {
                    throw new InvalidJwtException("The JWT is no longer valid", Collections.EMPTY_LIST, null);
                }
                JwtClaims accessClaims = accessTokenHelper.tokenToClaims(accessToken);
                String loginName = accessClaims.getSubject();
                //填充至授权验证环节使用
                if (!globalConfig.isStaticUri(path)) {
                    // The login name reaches the authorization filter through the shared
                    // CurrentAction attribute; static paths skip this step.
                    CurrentAction currentAction = exchange.getAttribute(GatewayConstant.ATTRIBUTE_NAME_CURRENT_ACTION);
                    currentAction.setCurrentUserLoginName(loginName);
                }

                //异步请求直接返回成功
                if (path.endsWith(TO_AUTHENTICATION_URI)) {
                    //不过异步请求需直接返回成功
                    response.getHeaders().set("X-Frame-Options", "SAMEORIGIN");
                    // Reply for paths ending in /to_auth, with framing limited to the same origin.
                    // Opened as the top window, the page navigates to the same path without
                    // /to_auth; inside a frame it posts DASC_CLOSE_IFRAME:<loginName> to the
                    // parent. Both inserted values are JavaScript-escaped.
                    String result = "<!doctype html><html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"><script>if (self == top) {window.location.href=\"" + JavaScriptUtils.javaScriptEscape(path.replace(TO_AUTHENTICATION_URI, "")) + "\";}</script></head><body>go to authenticate<script type=\"text/javascript\">window.onload=function(){console.log(\"in iframe, post message to parent\");window.parent.postMessage(\"DASC_CLOSE_IFRAME:" + JavaScriptUtils.javaScriptEscape(loginName) + "\",\"*\");};</script></body></html>";
                    return WebFluxUtil.writeHtmlToResponse(response, HttpStatus.OK, result);
                } else {
                    // The login name is stored on the exchange for later filters before the
                    // request continues down the chain.
                    exchange.getAttributes().put(GatewayConstant.ATTRIBUTE_NAME_USER_IDENTITY_OF_PRINCIPAL, loginName);
                    return chain.filter(exchange);
                }
            } catch (InvalidJwtException e) {
                // Only a rejected JWT clears the cookie (empty value, max age 0); the other
                // failures below keep it.
                response.addCookie(ResponseCookie.from(GatewayConstant.DASC_TOKEN, "")
                        .path("/")
                        .maxAge(0)
                        .build());
                // Any message containing this phrase, including the one thrown above for an
                // uncached signature, counts as expiry and leaves exception null so nothing is
                // logged; other verification failures count as a signature failure.
                if (e.getMessage().contains("The JWT is no longer valid")) {
                    message = "访问令牌已过期";
                } else {
                    message = "访问令牌签名验证失败";
                    exception = e;
                }
            } catch (MalformedClaimException e) {
                message = "访问令牌无法解析";
                exception = e;
            } catch (SecretKeyNotFoundException e) {
                message = "访问令牌解析失败";
                exception = e;
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                message = "生成令牌签名失败";
                exception = e;
            }
        } else {
            logger.trace("not found access token from request");
            //未携带有效令牌,判断是否在跳过AUTH认证列表中
            if (globalConfig.isBypassUri(path)) {
                try {
                    // A bypass path without a token still proceeds, with an anonymous access token
                    // added as a DASC_TOKEN header on a mutated request rather than as a cookie.
                    accessToken = accessTokenHelper.createJwt(GatewayConstant.ANONYMOUS_USER_LOGIN_NAME);
                    logger.trace("generate anonymous token for bypass request [{}]", path);
                    ServerWebExchange bypassExchange = exchange.mutate().request(request.mutate().header(GatewayConstant.DASC_TOKEN, accessToken).build()).build();
                    exchange.getAttributes().put(GatewayConstant.ATTRIBUTE_NAME_USER_IDENTITY_OF_PRINCIPAL, GatewayConstant.ANONYMOUS_USER_LOGIN_NAME);
                    return chain.filter(bypassExchange);
                } catch (SecretKeyNotFoundException | CompactJwtException e) {
                    logger.error("创建匿名访问令牌失败", e);
                    return WebFluxUtil.writeErrorToResponse(response, HttpStatus.OK, "创建匿名访问令牌失败：" + e.getMessage());
                }
            } else {
                // A non-bypass request without a token falls through to the ajax 401 reply or the
                // login redirect below.
                message = "请求未携带访问令牌";
            }
        }

        if (message != null) {
            // Only the message text is logged; the stored exception's stack trace is not written.
            if (exception != null) {
                logger.error(message);
            }
            // Ajax callers get 401 with a success Result built from path plus /to_auth and the
            // message instead of a redirect; for /app/list the value is /app/list/to_auth.
            if (WebFluxUtil.isAjax(request)) {
                return WebFluxUtil.writeHtmlToResponse(response, HttpStatus.UNAUTHORIZED,
                        Result.success(path + TO_AUTHENTICATION_URI, message));
            }
        }

        // 请求登录
        String authorizeUrl = globalConfig.getRealOidcAuthorizeUrl(realUrlIndex);
        MultiValueMap<String, String> authParams = new LinkedMultiValueMap<>();
        // Values are encoded by WebUtil up front because UriComponentsBuilder.build() leaves query
        // values as given. redirect_uri is realAppUrl, which is where the code parameter handled
        // above comes back.
        authParams.add(GatewayConstant.SCOPE, WebUtil.encodeParams(GatewayConstant.SCOPE_OPENID));
        authParams.add(GatewayConstant.RESPONSE_TYPE, WebUtil.encodeParams(GatewayConstant.RESPONSE_TYPE_CODE));
        authParams.add(GatewayConstant.CLIENT_ID, WebUtil.encodeParams(globalConfig.getClientId()));
        authParams.add(GatewayConstant.REDIRECT_URI, WebUtil.encodeParams(realAppUrl));
        UriComponents uriComponents = UriComponentsBuilder
                .fromHttpUrl(authorizeUrl)
                .queryParams(authParams)
                .build();
        String location = uriComponents.toUriString();
        // 303 makes the browser follow with a GET to the authorize URL.
        response.setStatusCode(HttpStatus.SEE_OTHER);
        response.getHeaders().set("Location", location);
        logger.trace("request is not ajax, redirect to [{}]", location);

        return Mono.empty();
    }

    /**
     * Exchanges an authorization code for an id_token with a synchronous Apache HttpClient POST:
     * grant type, client id, secret and redirect_uri go in the query string, and the code goes in
     * a UTF-8 form body. Throws BusinessException with status and body on a non-200 reply, or with
     * the body when the JSON has no id_token.
     */
    private String retrieveIdToken(String oidcTokenUrl, String code, String serviceUrl) throws Exception {
        logger.debug("retrieving id_token from [{}] by code [{}] and redirectUri [{}]", oidcTokenUrl, code, serviceUrl);
        MultiValueMap<String, String> authParams = new LinkedMultiValueMap<>();
        authParams.add(GatewayConstant.GRANT_TYPE, WebUtil.encodeParams(GatewayConstant.GRANT_TYPE_AUTHORIZATION_CODE));
        authParams.add(GatewayConstant.CLIENT_ID, WebUtil.encodeParams(globalConfig.getClientId()));
        authParams.add(GatewayConstant.CLIENT_SECRET, WebUtil.encodeParams(globalConfig.getClientSecret()));
        authParams.add(GatewayConstant.REDIRECT_URI, WebUtil.encodeParams(serviceUrl));
        UriComponents uriComponents = UriComponentsBuilder
                .fromHttpUrl(oidcTokenUrl)
                .queryParams(authParams)
                .build();
        HttpPost httpPost = new HttpPost(uriComponents.toUriString());
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("code", code));
        httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        CloseableHttpClient httpClient = HttpClientUtil.getClient(httpPost);
        CloseableHttpResponse response = httpClient.execute(httpPost);
        int status = response.getStatusLine().getStatusCode();
        String result = HttpClientUtil.getResult(response);
        if (status != 200) {
            throw new BusinessException("请求失败：{0} {1}", new Object[]{status, result});
        } else {
            JSONObject tokenResult = JSON.parseObject(result);
            String idToken = tokenResult.getString(GatewayConstant.ID_TOKEN);
            if (idToken == null) {
                throw new BusinessException("返回结果无法解析出id_token：{0}", new Object[]{result});
            }
            return idToken;
        }
    }

    /**
     * Same token-endpoint exchange as retrieveIdToken, except that the query values are added
     * without prior encoding and the code goes under the configured code parameter name; it also
     * returns the id_token.
     */
    private String logout(String oidcTokenUrl, String code, String serviceUrl) throws Exception {
        logger.debug("retrieving id_token by code [{}] and redirectUri [{}]", code, serviceUrl);
        MultiValueMap<String, String> authParams = new LinkedMultiValueMap<>();
        authParams.add(GatewayConstant.GRANT_TYPE, GatewayConstant.GRANT_TYPE_AUTHORIZATION_CODE);
        authParams.add(GatewayConstant.CLIENT_ID, globalConfig.getClientId());
        authParams.add(GatewayConstant.CLIENT_SECRET, globalConfig.getClientSecret());
        authParams.add(GatewayConstant.REDIRECT_URI, serviceUrl);
        UriComponents uriComponents = UriComponentsBuilder
                .fromHttpUrl(oidcTokenUrl)
                .queryParams(authParams)
                .build();
        HttpPost httpPost = new HttpPost(uriComponents.toUriString());
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair(globalConfig.getCodeParamName(), code));
        httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        CloseableHttpClient httpClient = HttpClientUtil.getClient(httpPost);
        CloseableHttpResponse response = httpClient.execute(httpPost);
        int status = response.getStatusLine().getStatusCode();
        String result = HttpClientUtil.getResult(response);
        if (status != 200) {
            throw new BusinessException("请求失败：{0} {1}", new Object[]{status, result});
        } else {
            JSONObject tokenResult = JSON.parseObject(result);
            String idToken = tokenResult.getString(GatewayConstant.ID_TOKEN);
            if (idToken == null) {
                throw new BusinessException("返回结果无法解析出id_token：{0}", new Object[]{result});
            }
            return idToken;
        }
    }

    /**
     * Two kinds of logout share this path: a request carrying the access token ends its own
     * session and is redirected to the SSO logout, while a request without one is read as a posted
     * logout message naming a tgtId.
     */
    private Mono<Void> processLogout(String path, URI uri, String realAppUrl, String realSsoUrl, ServerHttpRequest request, ServerHttpResponse response) {
        String dascTk = WebFluxUtil.getTokenString(request, GatewayConstant.DASC_TOKEN);
        if (StringUtil.isNotBlank(dascTk)) {
            try {
                String dascTkSign = EncryptUtil.sha(dascTk);
                // Evicts both cache entries by signature, after which this token fails the cache
                // check in filter even while it still verifies.
                removeDascTkSignAndTgtId(dascTkSign, null, uri, realAppUrl, realSsoUrl);
            } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
                logger.error("生成令牌签名失败", e);
                return WebFluxUtil.writeErrorToResponse(response, HttpStatus.INTERNAL_SERVER_ERROR, "处理退出请求失败：生成令牌签名失败");
            }
            response.addCookie(ResponseCookie.from(GatewayConstant.DASC_TOKEN, "")
                    .path("/")
                    .maxAge(0)
                    .build());
            response.setStatusCode(HttpStatus.PERMANENT_REDIRECT);
            response.getHeaders().set("Location", realSsoUrl + "/logout?service=" + WebUtil.encodeParams(realAppUrl.replaceAll("(/shirocas)?" + "/logout", "")));
        } else {
            //接收logout请求
            StringBuilder sb = new StringBuilder();
            // Body chunks are decoded one at a time and released right after decoding. The tgtId
            // lookup runs only once the whole body has been collected, and this Mono is what the
            // caller waits on.
            return request.getBody().doOnNext(dataBuffer -> {
                CharBuffer charBuffer = StandardCharsets.UTF_8.decode(dataBuffer.asByteBuffer());
                DataBufferUtils.release(dataBuffer);
                sb.append(charBuffer);
            }).then(Mono.fromRunnable(() -> {
                String body = sb.toString();
                if (StringUtil.isNotBlank(body)) {
                    // The body is URL-decoded before the marker and the tags are searched for.
                    String message = URLDecoder.decode(body);
                    if (message.contains(LOGOUT_REQUEST_KEY)) {
                        String logoutMessage = message.replace(LOGOUT_REQUEST_KEY, "");
                        // tgtId is the text between the last start tag and the first end tag: for
                        // <samlp:SessionTGT>TGT-1</samlp:SessionTGT> the substring is
                        // <samlp:SessionTGT>TGT-1, and removing the tag leaves TGT-1.
                        String tgtId = logoutMessage.substring(logoutMessage.lastIndexOf(TGT_ID_XML_TAG_START), logoutMessage.indexOf(TGT_ID_XML_TAG_END)).replace(TGT_ID_XML_TAG_START, "");
                        if (StringUtil.isNotBlank(tgtId)) {
                            removeDascTkSignAndTgtId(null, tgtId, uri, realAppUrl, realSsoUrl);
                        } else {
                            logger.warn("process logout failed, logout message didn't contain tgtId!");
                        }
                    } else {
                        logger.warn("process logout failed, request message didn't contain logout message!");
                    }
                } else {
                    logger.warn("process logout failed, request message is empty!");
                }
            }));
        }
        // Reached by the token branch once the cookie and redirect headers are set; the
        // body-reading branch has already returned its own Mono.
        return Mono.empty();
    }

    /**
     * Either key is enough: a missing one is looked up in the other cache, and entries are evicted
     * only when both ends are found. For a first login with a new tgtId nothing is cached yet, so
     * nothing is evicted.
     */
    public void removeDascTkSignAndTgtId(String dascTkSign, String tgtId, URI uri, String realAppUrl, String realSsoUrl) {
        if (StringUtil.isBlank(dascTkSign) && StringUtil.isBlank(tgtId)) {
            return;
        }
        if (StringUtil.isBlank(dascTkSign)) {
            // Lookup only: the null value means a cache miss stores nothing.
            dascTkSign = self.getDascTkSign(tgtId, null, 0L);
        }
        if (StringUtil.isBlank(tgtId)) {
            tgtId = self.getTgtId(dascTkSign, null, 0L);
        }
        if (StringUtil.isNotBlank(dascTkSign) && StringUtil.isNotBlank(tgtId)) {
            self.removeTgtId(dascTkSign);
            self.removeDascTkSign(tgtId);
            logger.trace("log out : \n\torigin url : {}\n\treal url : {}\n\tsso url : {}", uri, realAppUrl, realSsoUrl);
        }
    }

    /**
     * Store TGT.
     *
     * @param dascTkSign dascTkSign
     * @param tgtId      tgtId
     * @param expire     expire
     * @return the tgt id
     */
    @Cacheable(cacheNames = CACHE_NAME_TGT_ID + "#expire", key = "#dascTkSign", cacheResolver = "spelSupportNamedCacheResolver", unless = "#result == null")
    public String getTgtId(final String dascTkSign, final String tgtId, final Long expire) {
        // The body just returns its argument, so on a miss the given tgtId is cached under
        // dascTkSign (a null result is not cached). On a hit the cached value comes back and the
        // argument is ignored, which is why calls with a null tgtId only read. The #expire part of
        // the cache name is handed to the named cache resolver, and all of this applies only when
        // the method is called through self.
        return tgtId;
    }

    /**
     * Remove TGT.
     *
     * @param dascTkSign dascTkSign
     */
    @CacheEvict(cacheNames = CACHE_NAME_TGT_ID, key = "#dascTkSign", cacheResolver = "spelSupportNamedCacheResolver")
    public void removeTgtId(final String dascTkSign) {

    }

    /**
     * Store DASCTK sign.
     *
     * @param tgtId      tgtId
     * @param dascTkSign dascTkSign
     * @param expire     expire
     * @return the DASCTK sign
     */
    @Cacheable(cacheNames = CACHE_NAME_DASCTK_SIGN + "#expire", key = "#tgtId", cacheResolver = "spelSupportNamedCacheResolver", unless = "#result == null")
    public String getDascTkSign(final String tgtId, final String dascTkSign, final Long expire) {
        // Mirror of getTgtId keyed by tgtId: a miss stores the given signature unless it is null,
        // a hit returns the cached signature, and a null argument makes the call a pure lookup.
        return dascTkSign;
    }

    /**
     * Remove DASCTK sign.
     *
     * @param tgtId tgtId
     */
    @CacheEvict(cacheNames = CACHE_NAME_DASCTK_SIGN, key = "#tgtId", cacheResolver = "spelSupportNamedCacheResolver")
    public void removeDascTkSign(final String tgtId) {

    }
}
