/*
 * Describes a URL resource whose path template is turned into a regular expression by the
 * four-argument constructor, so request paths can then be tested against it with matches. The
 * remaining fields are plain properties that toString prints through their getters.
 */
package com.melnelor.dasc.gateway.resource;

import com.melnelor.dasc.gateway.util.RegExPatternMatcher;
import com.melnelor.dcc.security.auth.api.UrlResourceDTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.PathMatcher;

/**
 * 基于正则表达式URL的访问资源.
 *
 *
 */
public class RegexUrlResource extends UrlResourceDTO {

    protected static final Logger logger = LoggerFactory.getLogger(RegexUrlResource.class);

    private String identity;
    private String url;
    private String name;

    private Boolean needLog;
    private String regexUrl;

    public RegexUrlResource() {
    }

    public RegexUrlResource(String url, String name, String identity, boolean needLog) {
        super(url, name, identity, needLog);
        // Each {name} placeholder becomes the pattern [\w-]+, so /users/{id}/roles becomes
        // /users/[\w-]+/roles. Each slot is filled by one or more word characters or hyphens,
        // never a slash.
        setRegexUrl(url.replaceAll("\\{\\w+\\}", "[\\\\w-]+"));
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

    public String getRegexUrl() {
        return regexUrl;
    }

    /**
     * This setter is private, so regexUrl is set only by the four-argument constructor; instances
     * made with the no-argument constructor keep it null.
     */
    private void setRegexUrl(String regexUrl) {
        this.regexUrl = regexUrl;
    }

    public boolean matches(String url) {
        // A new RegExPatternMatcher is created on each call and given regexUrl as the pattern and
        // the argument as the path.
        PathMatcher patternMatcher = new RegExPatternMatcher();
        return patternMatcher.match(getRegexUrl(), url);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer().append(this.getClass().getSimpleName()).append("{ ")
                .append("url : ").append(this.getUrl()).append(", ")
                .append("identity : ").append(this.getIdentity()).append(", ")
                .append("name : ").append(this.getName()).append(", ")
                .append("needLog : ").append(this.getNeedLog()).append(", ")
                .append("regexUrl : ").append(this.getRegexUrl()).append(" }");
        return sb.toString();
    }

}
