/*
 * Holds the gateway's configured settings and maps a request's host to one of two address lists
 * that are paired by position. afterPropertiesSet checks that dasc.app.urls and dasc.sso.urls are
 * non-empty and equal in length, and parses the app URLs into appUris. getRealUrlIndex searches
 * appUris by host to pick the index used for either list. Rewriting methods swap an incoming URI's
 * scheme, host and port for those at that index, and OIDC endpoint URLs are built by joining the
 * SSO address, the oidc path and a suffix. It also matches paths against Ant-style bypass and
 * static patterns and keeps extended routes keyed by id.
 */
package com.melnelor.dasc.gateway.config;

import com.melnelor.bdf.base.common.exception.BusinessException;
import com.melnelor.dasc.gateway.constant.GatewayConstant;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.StringUtils;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * <pre>
 * 获取配置的统一配置信息、真实应用地址转换等
 * </pre>
 *
 */
@EnableConfigurationProperties(ExtendedGatewayProperties.class)
@Component
public class GlobalConfig implements InitializingBean {

	/** 认证中心授码回调code参数 */
	@Value("${dasc.dsg.oidc.codeParamName:code}")
	private String codeParamName;

	/** 忽略的地址 */
	@Value("${dasc.gateway.secure.ignore-urls:}")
	private List<String> ignoreUrls;
	
	/**
	 * Route id to definition, filled by setExtraGatewayProperties; a later route with the same id
	 * replaces an earlier one.
	 */
	private Map<String, ExtendedRouteDefinition> extendedRoutes = new HashMap<>();
	
	/** 
	 * IP 或 域名 端口号 
	 * 格式：scheme://domain:port/context-path 例如：https://domain:14443
	 */
	@Value("${dasc.app.urls}")
	private List<String> appUrls;
	
	/** appUrls解析后的uri,与appUrls一一对应 */
	private List<URI> appUris;
	
	/** 
	 * IP 或 域名 端口号 
	 * 格式：scheme://domain:port/context-path 例如：https://domain:14443
	 */
	@Value("${dasc.sso.urls}")
	private List<String> ssoUrls;
	
	/** IP 或 域名 端口号 */
	@Value("${dasc.sso.internalUrl}")
	private String ssoInternalUrl;
	
	@Value("${dasc.dsg.oidc.path}")
	private String oidcPath;
	
	@Value("${dasc.dsg.oidc.clientId}")
	private String clientId;
	
	@Value("${dasc.dsg.oidc.clientSecret}")
	private String clientSecret;
	
	@Value("${dasc.dsg.authnToken.issuer}")
	private String authnTokenIssuer;
	
	@Value("${dasc.dsg.authnToken.audience}")
	private String authnTokenAudience;

	@Value("${dasc.dsg.authnToken.base64KeyStore}")
	private String authnTokenKeyStore;
	
	@Value("${dasc.dsg.accessToken.issuer}")
	private String accessTokenIssuer;
	
	@Value("${dasc.dsg.accessToken.audience:}")
	private String accessTokenAudience;
	
	@Value("${dasc.dsg.accessToken.expirationSeconds:0}")
	private long accessTokenExpirationSeconds;
	
	@Value("${dasc.dsg.accessToken.base64KeyStore}")
	private String accessTokenKeyStore;

	/** 需要跳过的uri */
	@Value("${dasc.dsg.bypassUrls:}")
	private List<String> bypassUrls;
	
	/** 静态资源 */
	@Value("${dasc.dsg.staticUrls:/**/*.js, /**/*.html, /**/*.css, /**/*.jpg, /**/*.png, /**/*.tif, /**/*.properties, /**/*.map, /**/*.woff, /**/*.woff2}")
	private List<String> staticUrls;

	/** 严格检查资源访问权 */
	@Value("${dasc.dsg.accessControl.strict:false}")
	private boolean strictAccessControl = false;
	
	/**
	 * True when uri matches any dasc.dsg.bypassUrls pattern; an unset property matches nothing.
	 */
	public boolean isBypassUri(String uri) {
		return matchUri(bypassUrls, uri);
	}
	
	public boolean isStaticUri(String uri) {
		return matchUri(staticUrls, uri);
	}

	/**
	 * Returns false for a null or blank uri or null patterns; otherwise it stops at the first
	 * matching pattern. A new AntPathMatcher is created on each call.
	 */
	private boolean matchUri(Collection<String> patterns, String uri) {
		boolean match = false;

		AntPathMatcher matcher = new AntPathMatcher();

		if (StringUtils.hasText(uri) && patterns != null) {
			for (String pattern : patterns) {
				if (matcher.match(pattern, uri)) {
					match = true;
					break;
				}
			}
		}

		return match;
	}
	
	/**
	 * Returns the app URL paired with the request host; a host that is not configured gets the
	 * first entry.
	 */
	public String getRealAppUrl(URI appUri) {
		// 真实地址
		return appUrls.get(getRealUrlIndex(appUri));
	}
	
	/**
	 * The index comes from the app hosts, not the SSO hosts, so ssoUrls must be listed in the same
	 * order as appUrls.
	 */
	public String getRealSsoUrl(URI appUri) {
		// 真实地址
		return ssoUrls.get(getRealUrlIndex(appUri));
	}
	
	public String getRealAppUrl(int index, String sourceUrl) {
		// 真实地址
		try {
			// A source URL that cannot be parsed is returned unchanged.
			return getRealAppUrl(index, new URI(sourceUrl));
		} catch (URISyntaxException e) {
			return sourceUrl;
		}
	}
	
	/**
	 * index must lie within appUris, or get throws IndexOutOfBoundsException.
	 */
	public String getRealAppUrl(int index, URI sourceUri) {
		// 真实地址
		return getRealUrl(appUris, index, sourceUri).toString();
	}
	
	public String getRealSsoUrl(int index) {
		// 真实地址
		return ssoUrls.get(index);
	}
	
	public String getRealOidcUrl(int index) {
		// 真实地址
		return getRealSsoUrl(index) + getOidcPath();
	}

	/**
	 * Uses the single internal SSO address instead of the per-index ssoUrls, followed by the oidc
	 * path and the token endpoint suffix.
	 */
	public String getInternalOidcTokenUrl() {
		// 真实地址
		return getSsoInternalUrl() + getOidcPath() + GatewayConstant.TOKEN_ENDPOINT_URL_SUFFIX;
	}

	public String getRealOidcAuthorizeUrl(int index) {
		// 真实地址
		return getRealOidcUrl(index) + GatewayConstant.AUTHORIZE_ENDPOINT_URL_SUFFIX;
	}
	
	private URI getRealUrl(List<URI> configUris, int index, URI sourceUri) {
		URI uri = configUris.get(index);
		try {
			// 保留原地址已编码的路径、参数与片段，以免解码后的 &、=、+ 改变参数
			return new URI(UriComponentsBuilder.fromUri(sourceUri).scheme(uri.getScheme()).host(uri.getHost()).port(uri.getPort()).build(true).toUriString());
		} catch (URISyntaxException e) {
			return sourceUri;
		}
	}
	
	public int getRealUrlIndex(URI appUri) {
		// 按host查找配置地址的下标，找不到时取第一个
		String host = appUri.getHost();
		for (int i = 0; i < appUris.size(); i ++) {
			if (host.equals(appUris.get(i).getHost())) {
				return i;
			}
		}
		return 0;
	}

	public List<String> getIgnoreUrls() {
		return ignoreUrls;
	}

	public void setIgnoreUrls(List<String> ignoreUrls) {
		this.ignoreUrls = ignoreUrls;
	}

	public List<String> getAppUrls() {
		return appUrls;
	}

	public void setAppUrls(List<String> appUrls) {
		this.appUrls = appUrls;
	}

	public List<String> getSsoUrls() {
		return ssoUrls;
	}

	public void setSsoUrls(List<String> ssoUrls) {
		this.ssoUrls = ssoUrls;
	}

	public String getSsoInternalUrl() {
		return ssoInternalUrl;
	}

	public void setSsoInternalUrl(String ssoInternalUrl) {
		this.ssoInternalUrl = ssoInternalUrl;
	}

	public String getOidcPath() {
		return oidcPath;
	}

	public void setOidcPath(String oidcPath) {
		this.oidcPath = oidcPath;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}
	
	public String getAuthnTokenIssuer() {
		return authnTokenIssuer;
	}

	public void setAuthnTokenIssuer(String authnTokenIssuer) {
		this.authnTokenIssuer = authnTokenIssuer;
	}

	public String getAuthnTokenAudience() {
		return authnTokenAudience;
	}

	public void setAuthnTokenAudience(String authnTokenAudience) {
		this.authnTokenAudience = authnTokenAudience;
	}

	public String getAuthnTokenKeyStore() {
		return authnTokenKeyStore;
	}

	public void setAuthnTokenKeyStore(String authnTokenKeyStore) {
		this.authnTokenKeyStore = authnTokenKeyStore;
	}

	public String getAccessTokenIssuer() {
		return accessTokenIssuer;
	}

	public void setAccessTokenIssuer(String accessTokenIssuer) {
		this.accessTokenIssuer = accessTokenIssuer;
	}

	public String getAccessTokenAudience() {
		return accessTokenAudience;
	}

	public void setAccessTokenAudience(String accessTokenAudience) {
		this.accessTokenAudience = accessTokenAudience;
	}

	public long getAccessTokenExpirationSeconds() {
		return accessTokenExpirationSeconds;
	}

	public void setAccessTokenExpirationSeconds(long accessTokenExpirationSeconds) {
		this.accessTokenExpirationSeconds = accessTokenExpirationSeconds;
	}

	public String getAccessTokenKeyStore() {
		return accessTokenKeyStore;
	}

	public void setAccessTokenKeyStore(String accessTokenKeyStore) {
		this.accessTokenKeyStore = accessTokenKeyStore;
	}

	public List<String> getBypassUrls() {
		return bypassUrls;
	}

	public void setBypassUrls(List<String> bypassUrls) {
		this.bypassUrls = bypassUrls;
	}

	public List<String> getStaticUrls() {
		return staticUrls;
	}

	public void setStaticUrls(List<String> staticUrls) {
		this.staticUrls = staticUrls;
	}

	public boolean isStrictAccessControl() {
		return strictAccessControl;
	}

	public void setStrictAccessControl(boolean strictAccessControl) {
		this.strictAccessControl = strictAccessControl;
	}

	public String getCodeParamName() {
		return codeParamName;
	}

	public void setCodeParamName(String codeParamName) {
		this.codeParamName = codeParamName;
	}

	/**
	 * Runs once after injection and before any lookup. The size checks ensure that every index
	 * from getRealUrlIndex is valid in both appUrls and ssoUrls.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		if (appUrls.size() == 0) {
			throw new BusinessException("当前应用地址dasc.app.urls为空，至少需要一个地址");
		}
		if (ssoUrls.size() == 0) {
			throw new BusinessException("认证中心地址dasc.sso.urls为空，至少需要一个地址");
		}
		if (appUrls.size() != ssoUrls.size()) {
			throw new BusinessException("当前应用地址dasc.app.urls与认证中心地址dasc.sso.urls配置的地址数量不一致");
		}
		// appUris keeps the order of appUrls, so an index names the same entry in both lists.
		appUris = new ArrayList<>(appUrls.size());
		for (String url : appUrls) {
			try {
				appUris.add(new URI(url));
			} catch (URISyntaxException e) {
				throw new BusinessException("dasc.app.urls配置中存在非法的url : {0}", new Object[]{url});
			}
		}
		// SSO URLs are only checked for syntax; the parsed values are not kept.
		for (String url : ssoUrls) {
			try {
				new URI(url);
			} catch (URISyntaxException e) {
				throw new BusinessException("dasc.sso.urls配置中存在非法的url : {0}", new Object[]{url});
			}
		}
	}

	/**
	 * Spring calls this with the bound spring.cloud.gateway properties, and each route is stored
	 * under its id.
	 */
	@Autowired
	public void setExtraGatewayProperties(ExtendedGatewayProperties extendedGatewayProperties) {

		extendedGatewayProperties.getRoutes().stream().forEach(route -> {
			extendedRoutes.put(route.getId(), route);
		});
	}
	
	public Map<String, ExtendedRouteDefinition> getExtendedRoutes() {
		return extendedRoutes;
	}
	
	/**
	 * Returns null for an id that is not configured.
	 */
	public ExtendedRouteDefinition getRoute(String id) {
		return getExtendedRoutes().get(id);
	}
}
