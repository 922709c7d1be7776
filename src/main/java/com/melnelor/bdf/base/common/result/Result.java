/*
 * Immutable response envelope of status, data and message; success fixes the status to "success",
 * and the exception constructor keeps only the exception's message.
 */
package com.melnelor.bdf.base.common.result;

/**
 * 统一返回结果.
 */
public class Result {

    private final String status;
    private final Object data;
    private final String message;

    public Result(String status, Throwable exception) {
        // Throws NullPointerException when exception is null, since getMessage is called on it;
        // data is always null through this constructor.
        this(status, null, exception.getMessage());
    }

    public Result(String status, Object data, String message) {
        this.status = status;
        this.data = data;
        this.message = message;
    }

    public static Result success(Object data, String message) {
        return new Result("success", data, message);
    }

    public String getStatus() {
        return status;
    }

    public Object getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
