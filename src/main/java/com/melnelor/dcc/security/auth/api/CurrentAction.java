/*
 * Mutable bean for one request: who made it, the application and resource it reached, its request
 * details, both ends of the connection, and how it finished. The plain getters and setters let it
 * be filled step by step and serialized. One such use is as the JSON body that AuditOpenApi.record
 * posts.
 */
package com.melnelor.dcc.security.auth.api;

import java.io.Serializable;
import java.util.Date;

/**
 * 当前操作：一次访问的用户、应用、资源与结果，用于授权与审计日志.
 */
public class CurrentAction implements Serializable {

    private String currentUserLoginName;
    private String appIdentity;
    private String resourceIdentity;
    private String resourceName;
    /**
     * Boxed Boolean, so null, true and false are three distinct states; unboxing null throws
     * NullPointerException.
     */
    private Boolean needLog;
    private String uri;
    private String url;
    private String params;
    private String method;
    private String remoteIp;
    /**
     * Primitive ports and the success flag default to 0 and false, so an unset value cannot be
     * told apart from a real 0 or a failure.
     */
    private int remotePort;
    private String serverName;
    private int serverPort;
    private boolean success;
    /**
     * The getter and setter hand over the same mutable Date instance, so changing it after set
     * changes this action's value too.
     */
    private Date finishTime;
    private String result;

    public String getCurrentUserLoginName() {
        return currentUserLoginName;
    }

    public void setCurrentUserLoginName(String currentUserLoginName) {
        this.currentUserLoginName = currentUserLoginName;
    }

    public String getAppIdentity() {
        return appIdentity;
    }

    public void setAppIdentity(String appIdentity) {
        this.appIdentity = appIdentity;
    }

    public String getResourceIdentity() {
        return resourceIdentity;
    }

    public void setResourceIdentity(String resourceIdentity) {
        this.resourceIdentity = resourceIdentity;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public Boolean getNeedLog() {
        return needLog;
    }

    public void setNeedLog(Boolean needLog) {
        this.needLog = needLog;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    /**
     * The is prefix on a boolean makes bean tools expose a property named success.
     */
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Date getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(Date finishTime) {
        this.finishTime = finishTime;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    @Override
    public String toString() {
        // Lists every field in declaration order; null fields print as null.
        return "CurrentAction{currentUserLoginName=" + currentUserLoginName
                + ", appIdentity=" + appIdentity
                + ", resourceIdentity=" + resourceIdentity
                + ", resourceName=" + resourceName
                + ", needLog=" + needLog
                + ", uri=" + uri
                + ", url=" + url
                + ", params=" + params
                + ", method=" + method
                + ", remoteIp=" + remoteIp
                + ", remotePort=" + remotePort
                + ", serverName=" + serverName
                + ", serverPort=" + serverPort
                + ", success=" + success
                + ", finishTime=" + finishTime
                + ", result=" + result + "}";
    }
}
