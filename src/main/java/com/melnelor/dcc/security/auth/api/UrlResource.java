/*
 * Read-only view of a URL resource: its url, name, identity and a nullable needLog flag.
 */
package com.melnelor.dcc.security.auth.api;

/**
 * URL 访问资源.
 */
public interface UrlResource {

    String getUrl();

    String getName();

    String getIdentity();

    Boolean getNeedLog();
}
