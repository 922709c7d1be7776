/*
 * Returns a new Date holding the current time on every call.
 */
package com.melnelor.bdf.util.base;

import java.util.Date;

public class DateUtil {

    public static Date now() {
        return new Date();
    }
}
