/*
 * Serializable bean implementing UrlResource, with an empty constructor for JSON mapping and an
 * all-field constructor; without an equals override, a Set keeps resources that have equal fields.
 */
package com.melnelor.dcc.security.auth.api;

import java.io.Serializable;

public class UrlResourceDTO implements UrlResource, Serializable {

    private String url;
    private String name;
    private String identity;
    private Boolean needLog;

    public UrlResourceDTO() {
    }

    /**
     * 通过setter填充，子类覆盖setter时以子类字段为准.
     */
    public UrlResourceDTO(String url, String name, String identity, Boolean needLog) {
        // These setters run inside this constructor, so a subclass override executes before the
        // subclass's own field initializers.
        setUrl(url);
        setName(name);
        setIdentity(identity);
        setNeedLog(needLog);
    }

    @Override
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    @Override
    public Boolean getNeedLog() {
        return needLog;
    }

    public void setNeedLog(Boolean needLog) {
        this.needLog = needLog;
    }
}
