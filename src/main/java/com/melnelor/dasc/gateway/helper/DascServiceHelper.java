/*
 * Wraps calls to the remote authentication and account APIs, each run through
 * SyncToAsyncHelper.call, and turns their results into gateway types. Managed resources become
 * RegexUrlResource objects and permissions become GuidPermission objects. Three lookups are cached
 * through Spring's cache abstraction, keyed by their single argument. User info is fetched fresh
 * on every call.
 */
package com.melnelor.dasc.gateway.helper;

import com.melnelor.dasc.api.open.account.AccountOpenApi;
import com.melnelor.dasc.api.open.authentication.AuthenticationOpenApi;
import com.melnelor.dasc.gateway.permission.GuidPermission;
import com.melnelor.dasc.gateway.permission.Permission;
import com.melnelor.dasc.gateway.resource.RegexUrlResource;
import com.melnelor.dasc.openfeign.client.SyncToAsyncHelper;
import com.melnelor.dcc.security.api.account.SimpleUserDTO;
import com.melnelor.dcc.security.auth.api.BasePermission;
import com.melnelor.dcc.security.auth.api.BasePermissionDTO;
import com.melnelor.dcc.security.auth.api.MicroServiceBase;
import com.melnelor.dcc.security.auth.api.UrlResourceDTO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

@Component
public class DascServiceHelper {
	protected final static Logger log = LoggerFactory.getLogger(DascServiceHelper.class);
	
	@Autowired
	private AuthenticationOpenApi authenticationOpenApi;
	@Autowired
	private AccountOpenApi accountOpenApi;
	@Autowired
	SyncToAsyncHelper helper;

    /**
     * Results are cached per app identity; on a cache hit the body does not run, so remote changes
     * are not seen while an entry is cached.
     */
    @Cacheable(cacheNames = "!G!app-funcs", key = "#appIdentity")
	public List<RegexUrlResource> getManagedResources(String appIdentity) {
		log.debug("getting managed resources for app {} ...", appIdentity);
		Set<UrlResourceDTO> resources = helper.call(() -> authenticationOpenApi.getManagedResources(appIdentity));
		// The remote result must be non-null, since its size is read before conversion.
		log.debug("{} managed resources of app {} got", resources.size(), appIdentity);
		List<RegexUrlResource> managedResources = new ArrayList<RegexUrlResource>();
		for (UrlResourceDTO resource : resources) {
			RegexUrlResource managedResource = new RegexUrlResource(resource.getUrl(), resource.getName(),
					resource.getIdentity(), resource.getNeedLog());
            managedResources.add(managedResource);
		}
		return managedResources;
	}

    /**
     * Not cached, so each AuthorizationHelper.isExpired check makes a remote call.
     */
    public SimpleUserDTO getUserInfo(String loginName) {
    	return helper.call(() -> accountOpenApi.getSimpleUserByLoginName(loginName));
    }
	
	/**
	 * Cached per login name; each remote permission is reduced to a GuidPermission on its resource
	 * identity, and nothing else from it is kept.
	 */
	@Cacheable(cacheNames = "!G!daz", key = "#loginname")
	public Set<Permission> getUserPermissions(String loginname) {
		Set<BasePermissionDTO> userPerms = helper.call(() -> authenticationOpenApi.getPermissions(loginname));
		Set<Permission> perms = new HashSet<Permission>();
		for (BasePermission permission : userPerms) {
			perms.add(new GuidPermission(permission.getResourceIdentity()));
		}
		return perms;
	}
	
	/**
	 * Cached per service name, which CurrentActionFilter takes from the route id; a null result
	 * there is treated as an unknown service.
	 */
	@Cacheable(cacheNames = "!G!msb", key = "#serviceName")
	public MicroServiceBase getMicroService(String serviceName) {
		return helper.call(() -> authenticationOpenApi.getServiceBase(serviceName));
	}
}
