/*
 * CustomErrorWebExceptionHandler.handle turns a throwable into a result whose message depends on
 * the exception type. The handler is built from default error attributes and properties and an
 * empty static context, so no server is needed.
 */
package com.melnelor.dasc.gateway.exception;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnelor.bdf.base.common.exception.BusinessException;

import io.netty.channel.ConnectTimeoutException;

import java.net.ConnectException;

import org.apache.dubbo.rpc.RpcException;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.web.ErrorProperties;
import org.springframework.boot.autoconfigure.web.WebProperties;
import org.springframework.boot.web.reactive.error.DefaultErrorAttributes;
import org.springframework.cloud.gateway.support.NotFoundException;
import org.springframework.context.support.StaticApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

class CustomErrorWebExceptionHandlerTest {

    final CustomErrorWebExceptionHandler handler = new CustomErrorWebExceptionHandler(new DefaultErrorAttributes(),
            new WebProperties(), new ErrorProperties(), new StaticApplicationContext());

    String message(Throwable throwable) {
        return handler.handle(throwable).getMessage();
    }

    @Test
    void messageFollowsExceptionType() {
        assertThat(message(new NotFoundException("no service"))).isEqualTo("服务未找到");
        // A ResponseStatusException, even for 400, gets the generic gateway message.
        assertThat(message(new ResponseStatusException(HttpStatus.BAD_REQUEST))).isEqualTo("网关异常");
        assertThat(message(new ConnectTimeoutException("slow"))).isEqualTo("网关超时");
        assertThat(message(new ConnectException("refused"))).isEqualTo("连接异常，请检查应用是否能够正常访问");
        // A BusinessException's {0} placeholder is filled with its argument.
        assertThat(message(new BusinessException("参数{0}有误", "x"))).isEqualTo("参数x有误");
        // A forbidden RpcException gets the RPC-failure message with the service name taken from
        // its text, here demo.UserService, appended.
        assertThat(message(new RpcException(RpcException.FORBIDDEN_EXCEPTION,
                "Forbid consumer 1 access service demo.UserService from registry local"))).isEqualTo("系统RPC调用失败，请联系管理员demo.UserService");
        // Any other Exception gets the internal-error message, while an Error, which is not an
        // Exception, falls back to the gateway message.
        assertThat(message(new IllegalStateException("boom"))).isEqualTo("系统内部异常，请联系管理员");
        assertThat(message(new Error("fatal"))).isEqualTo("网关异常");
    }
}
