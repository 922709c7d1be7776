/*
 * Replaces the default reactive error page with a JSON Result body for every failed request.
 * getRoutingFunction sends all error requests to renderErrorResponse, which fetches the stored
 * error and passes it to handle(Throwable). That method picks the most specific overload through
 * instanceof checks, and each overload logs the error and builds a Result from a status word and a
 * message. The HTTP status is always 200, so callers can tell a failure only from the Result
 * content.
 */
package com.melnelor.dasc.gateway.exception;

import com.melnelor.bdf.base.common.exception.BusinessException;
import com.melnelor.bdf.base.common.result.Result;
import com.melnelor.dasc.gateway.constant.GatewayConstant;

import io.netty.channel.ConnectTimeoutException;

import java.net.ConnectException;

import org.apache.dubbo.rpc.RpcException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.web.ErrorProperties;
import org.springframework.boot.autoconfigure.web.WebProperties;
import org.springframework.boot.autoconfigure.web.reactive.error.DefaultErrorWebExceptionHandler;
import org.springframework.boot.web.reactive.error.ErrorAttributes;
import org.springframework.cloud.gateway.support.NotFoundException;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;

/**
 * @Description: 异常处理
 */
public class CustomErrorWebExceptionHandler extends DefaultErrorWebExceptionHandler {

    private static final Logger logger = LoggerFactory.getLogger(CustomErrorWebExceptionHandler.class);

    /**
     * Create a new {@code CustomErrorWebExceptionHandler} instance.
     *
     * @param errorAttributes    the error attributes
     * @param resourceProperties the resources configuration properties
     * @param errorProperties    the error configuration properties
     * @param applicationContext the current application context
     */
    public CustomErrorWebExceptionHandler(ErrorAttributes errorAttributes, WebProperties resourceProperties, ErrorProperties errorProperties, ApplicationContext applicationContext) {
        // The parent constructor takes only the Resources section of WebProperties, not the whole
        // object.
        super(errorAttributes, resourceProperties.getResources(), errorProperties, applicationContext);
    }

    @Override
    protected RouterFunction<ServerResponse> getRoutingFunction(ErrorAttributes errorAttributes) {
        // Matching every request skips content negotiation, so errors are always rendered as JSON.
        return RouterFunctions.route(RequestPredicates.all(), this::renderErrorResponse);
    }


    /**
     * 提供给前端返回
     */
    protected Mono<ServerResponse> renderErrorResponse(ServerRequest request) {
        // The status is fixed at 200; the @ResponseStatus annotations on the handlers have no
        // effect on this path because the handlers are called directly rather than through
        // Spring's exception resolution.
        HttpStatus errorStatus = HttpStatus.OK;
        Throwable throwable = getError(request);
        return ServerResponse
                .status(errorStatus)
                .contentType(MediaType.APPLICATION_JSON)
                .body(BodyInserters.fromValue(handle(throwable)));
    }

    @ExceptionHandler(BusinessException.class)
    public Result handle(BusinessException e) {
        logger.debug("业务异常", e);
        return new Result("error", e);
    }

    @ExceptionHandler(RpcException.class)
    public Result handle(RpcException e) {
        logger.error("RPC调用失败", e);
        String rpcProviderName = "";
        if (e.isForbidden()) {
            rpcProviderName = e.getMessage();
            // Cuts the provider name out of the message: for "... access service com.x.Api from
            // registry ...", the start index skips the 14-character phrase and the space after it,
            // and the end index drops the space before "from registry", which gives "com.x.Api".
            rpcProviderName = rpcProviderName.substring(rpcProviderName.indexOf("access service") + 15, rpcProviderName.indexOf("from registry") - 1);
        }
        // For RPC failures that are not forbidden, the suffix stays empty and the message ends
        // with the fixed text.
        return new Result("fail", null, "系统RPC调用失败，请联系管理员" + rpcProviderName);
    }

    @ExceptionHandler(Exception.class)
    public Result handle(Exception e) {
        logger.error("非业务异常", e);
        return new Result("fail", null, "系统内部异常，请联系管理员");
    }

    @ExceptionHandler(ResponseStatusException.class)
    public Result handle(ResponseStatusException ex) {
        // Logs only the message, without the stack trace that the RPC and general handlers record.
        logger.error("response status exception:{}", ex.getMessage());
        return new Result("fail", null, GatewayConstant.GATEWAY_ERROR);
    }


    @ExceptionHandler(ConnectException.class)
    public Result handle(ConnectException ex) {
        logger.error("连接异常 : {}", ex.getMessage());
        return new Result("error", null, "连接异常，请检查应用是否能够正常访问");
    }

    @ExceptionHandler(ConnectTimeoutException.class)
    public Result handle(ConnectTimeoutException ex) {
        logger.error("连接超时 : {}", ex.getMessage());
        return new Result("fail", null, GatewayConstant.GATEWAY_CONNECT_TIME_OUT);
    }

    @ExceptionHandler(NotFoundException.class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    public Result handle(NotFoundException ex) {
        logger.error("not found exception:{}", ex.getMessage());
        return new Result("fail", null, GatewayConstant.GATEWAY_NOT_FOUND_SERVICE);
    }

    @ExceptionHandler(Throwable.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public Result handle(Throwable throwable) {
        Result result;
        // Order matters here: NotFoundException is a ResponseStatusException, and
        // ConnectTimeoutException is a ConnectException. Each subtype has to be tested before its
        // parent, or it would get the broader handler's message.
        if (throwable instanceof NotFoundException) {
            result = handle((NotFoundException) throwable);
        } else if (throwable instanceof ResponseStatusException) {
            result = handle((ResponseStatusException) throwable);
        } else if (throwable instanceof ConnectTimeoutException) {
            result = handle((ConnectTimeoutException) throwable);
        } else if (throwable instanceof ConnectException) {
            result = handle((ConnectException) throwable);
        } else if (throwable instanceof RpcException) {
            result = handle((RpcException) throwable);
        } else if (throwable instanceof BusinessException) {
            result = handle((BusinessException) throwable);
        } else if (throwable instanceof Exception) {
            result = handle((Exception) throwable);
        } else {
            result = new Result("fail", null, GatewayConstant.GATEWAY_ERROR);
        }
        return result;
    }


}
