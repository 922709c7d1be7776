/*
 * PathMatcher that supports only whole-string regular expression matching; every other operation
 * throws UnsupportedOperationException, so it serves only callers that use match alone.
 */
package com.melnelor.dasc.gateway.util;

import java.util.Comparator;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.util.PathMatcher;

/**
 * 以正则表达式整串匹配路径的 {@link PathMatcher}.
 */
public class RegExPatternMatcher implements PathMatcher {

    @Override
    public boolean match(String pattern, String path) {
        // The pattern is compiled on every call and must cover the whole path: "/api/.*" matches
        // "/api/x", but "/api" does not; an invalid pattern throws PatternSyntaxException.
        return Pattern.matches(pattern, path);
    }

    @Override
    public boolean isPattern(String path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean matchStart(String pattern, String path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String extractPathWithinPattern(String pattern, String path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, String> extractUriTemplateVariables(String pattern, String path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Comparator<String> getPatternComparator(String path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String combine(String pattern1, String pattern2) {
        throw new UnsupportedOperationException();
    }
}
