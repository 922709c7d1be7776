/*
 * Feign client for three blocking GET lookups at dasc.api.url: the URL resources managed by an
 * application, the permissions granted to a login name, and the base record of a micro-service by
 * name. Each reply is mapped from JSON to the DTO types. Its contextId separates it from the other
 * clients that share the name dasc-api and the same URL.
 */
package com.melnelor.dasc.api.open.authentication;

import com.melnelor.dcc.security.auth.api.BasePermissionDTO;
import com.melnelor.dcc.security.auth.api.MicroServiceBase;
import com.melnelor.dcc.security.auth.api.UrlResourceDTO;

import java.util.Set;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * DASC 开放接口：应用资源、用户权限与微服务.
 */
@FeignClient(name = "dasc-api", contextId = "authenticationOpenApi", url = "${dasc.api.url}")
public interface AuthenticationOpenApi {

    @GetMapping("/open/authentication/managed-resources")
    Set<UrlResourceDTO> getManagedResources(@RequestParam("appIdentity") String appIdentity);

    @GetMapping("/open/authentication/permissions")
    Set<BasePermissionDTO> getPermissions(@RequestParam("loginName") String loginName);

    @GetMapping("/open/authentication/service-base")
    MicroServiceBase getServiceBase(@RequestParam("serviceName") String serviceName);
}
