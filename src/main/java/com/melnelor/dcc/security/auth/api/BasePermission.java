/*
 * Exposes the identity of the resource that a granted permission refers to.
 */
package com.melnelor.dcc.security.auth.api;

/**
 * 授予用户的资源权限.
 */
public interface BasePermission {

    String getResourceIdentity();
}
