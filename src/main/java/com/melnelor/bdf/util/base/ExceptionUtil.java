/*
 * Renders a throwable's full stack trace into a String, exactly as printStackTrace writes it.
 */
package com.melnelor.bdf.util.base;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {

    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
