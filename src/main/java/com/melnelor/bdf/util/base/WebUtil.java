/*
 * Encodes one parameter value in the form-urlencoded style with UTF-8, so a space becomes + rather
 * than %20.
 */
package com.melnelor.bdf.util.base;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class WebUtil {

    /**
     * 按 UTF-8 编码URL参数值.
     */
    public static String encodeParams(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
