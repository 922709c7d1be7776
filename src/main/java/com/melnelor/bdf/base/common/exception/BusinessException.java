/*
 * Unchecked exception whose message is filled through MessageFormat from args; with null or no
 * args the message is kept exactly as written, braces and quotes included.
 */
package com.melnelor.bdf.base.common.exception;

import java.text.MessageFormat;

/**
 * 业务异常，消息按 {@link MessageFormat} 填充参数.
 */
public class BusinessException extends RuntimeException {

    public BusinessException(String message, Object... args) {
        super(args == null || args.length == 0 ? message : MessageFormat.format(message, args));
    }
}
