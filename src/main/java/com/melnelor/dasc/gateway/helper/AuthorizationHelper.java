/*
 * Decides whether the user in a CurrentAction may reach the resource matched for the request.
 * getResourceInCurrentAction builds a "prefix uri" string, finds the first managed resource of the
 * app that matches it, and copies that resource's details into the action. isAuthorized then
 * checks the user's permissions, loaded through DascServiceHelper, against a GuidPermission built
 * from the resource identity. On denial it marks the action failed. A flag can turn the permission
 * check off entirely.
 */
package com.melnelor.dasc.gateway.helper;

import com.melnelor.dasc.gateway.config.GlobalConfig;
import com.melnelor.dasc.gateway.permission.GuidPermission;
import com.melnelor.dasc.gateway.permission.Permission;
import com.melnelor.dasc.gateway.resource.RegexUrlResource;
import com.melnelor.dcc.security.api.account.SimpleUserDTO;
import com.melnelor.dcc.security.auth.api.CurrentAction;
import com.melnelor.dcc.security.auth.api.UrlResource;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AuthorizationHelper {
	@Autowired
	DascServiceHelper dascServiceHelper;
	@Autowired
	GlobalConfig globalConfig;

	/**
	 * When true, isAuthorized grants every request without consulting permissions; defaults to
	 * false.
	 */
	private Boolean forbidPermissionCheckAfterAuthentication = false;
	
	public boolean isExpired(CurrentAction currentAction) {
		SimpleUserDTO currentUser = dascServiceHelper.getUserInfo(currentAction.getCurrentUserLoginName());
		// A state value of 6 counts as expired; a null state or any other value does not.
		if (currentUser.getState() != null && currentUser.getState() == 6) { 
			return true;
		}
		return false;
	}

	public boolean isAuthorized(CurrentAction currentAction, UrlResource urlResource) {
		if (getForbidPermissionCheckAfterAuthentication()) {
			return true;
		}
		
		GuidPermission perm = null;
		// No matched resource leaves perm null; isPermitted then decides by the
		// strict-access-control setting.
		if (urlResource != null) {
			perm = new GuidPermission(urlResource.getIdentity());
		}
		boolean isPermitted = isPermitted(perm, currentAction);
		if (!isPermitted) {
			// A denial records failure, the finish time and a message containing the action's uri,
			// which by now may be the matched resource's url.
			currentAction.setSuccess(false);
			currentAction.setFinishTime(new Date());
			currentAction.setResult(String.format("当前登陆用户没有权限访问资源【%s】", currentAction.getUri()));
        }
		return isPermitted;
	}
	
	protected boolean isPermitted(Permission permission, CurrentAction currentAction) {
		if (permission == null) {
			// A null permission passes only in non-strict mode; in strict mode it falls through to
			// the user-permission loop.
			if (!globalConfig.isStrictAccessControl()) {
				return true;
			}
		}
		
		Collection<Permission> perms = dascServiceHelper.getUserPermissions(currentAction.getCurrentUserLoginName());
		// A null or empty permission set denies access; otherwise the first permission that
		// implies the requested one grants it.
		if (perms != null && !perms.isEmpty()) {
			for (Permission perm : perms) {
				if (perm.implies(permission)) {
					return true;
				}
			}
		}
		return false;
	}

	public UrlResource getResourceInCurrentAction(String descPrefix, CurrentAction currentAction, boolean needAuthenticate) {
		RegexUrlResource mappedRes = null;
		
		if (needAuthenticate) {
			// When authentication is required and no login name is present, null is returned
			// before any resource lookup.
			if (!isAuthenticatedFromCurrentAction(currentAction)) {
				return mappedRes;
			}
		}
		
		// The prefix and uri are joined with one space, so prefix "GET" and uri "/user/list" give
		// "GET /user/list".
		String methodUri = descPrefix + " " + currentAction.getUri();
		List<RegexUrlResource> managedResources = dascServiceHelper.getManagedResources(currentAction.getAppIdentity());
		for (RegexUrlResource resource : managedResources) {
			// The first matching resource in list order wins; later matches are ignored.
			if (resource.matches(methodUri)) {
				mappedRes = resource;
				break;
			}
		}
		if (mappedRes != null) {
			currentAction.setResourceIdentity(mappedRes.getIdentity());
			currentAction.setResourceName(mappedRes.getName());
			// The action's uri is overwritten with the resource url, so later readers see the
			// resource pattern rather than the request path.
			currentAction.setUri(mappedRes.getUrl());
			currentAction.setNeedLog(mappedRes.getNeedLog());
		}
		return mappedRes;
	}
	
	boolean isAuthenticatedFromCurrentAction(CurrentAction currentAction) {
		// A null action or a blank login name counts as unauthenticated.
		return currentAction != null && !StringUtils.isBlank(currentAction.getCurrentUserLoginName());
	}
	
	public Boolean getForbidPermissionCheckAfterAuthentication() {
		return forbidPermissionCheckAfterAuthentication;
	}

	public void setForbidPermissionCheckAfterAuthentication(Boolean forbidPermissionCheckAfterAuthentication) {
		this.forbidPermissionCheckAfterAuthentication = forbidPermissionCheckAfterAuthentication;
	}
}
