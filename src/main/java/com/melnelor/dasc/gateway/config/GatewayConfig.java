/*
 * Spring configuration that enables annotation-driven caching and registers three beans: the cache
 * resolver that reads expiry from cache names, a JSON error handler built from Boot's error
 * settings, and an HttpMessageConverters instance for Feign. The error handler is ordered -2,
 * which puts it ahead of Boot's default error handler at -1. It is constructed by hand, so its
 * view resolvers and its message readers and writers are wired here from the same WebFlux codec
 * and view setup.
 */
package com.melnelor.dasc.gateway.config;

import com.melnelor.dasc.gateway.exception.CustomErrorWebExceptionHandler;

import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.autoconfigure.web.WebProperties;
import org.springframework.boot.web.reactive.error.ErrorAttributes;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.http.codec.ServerCodecConfigurer;
import org.springframework.web.reactive.result.view.ViewResolver;

/**
 * 缓存、异常处理与 Feign 消息转换器.
 */
@Configuration
@EnableCaching
public class GatewayConfig {

    /**
     * One shared instance holds every Caffeine store; caching annotations reach it by naming this
     * bean as their cache resolver.
     */
    @Bean
    public SpelSupportNamedCacheResolver spelSupportNamedCacheResolver() {
        return new SpelSupportNamedCacheResolver();
    }

    /**
     * 以 JSON 返回异常，先于 Spring Boot 默认的异常处理.
     */
    @Bean
    @Order(-2)
    public CustomErrorWebExceptionHandler customErrorWebExceptionHandler(ErrorAttributes errorAttributes,
            WebProperties webProperties, ServerProperties serverProperties, ApplicationContext applicationContext,
            ServerCodecConfigurer serverCodecConfigurer, ObjectProvider<ViewResolver> viewResolvers) {
        // Only the error section of the server properties is passed; it carries settings such as
        // whether stack traces and messages are included.
        CustomErrorWebExceptionHandler handler = new CustomErrorWebExceptionHandler(errorAttributes, webProperties,
                serverProperties.getError(), applicationContext);
        handler.setViewResolvers(viewResolvers.orderedStream().collect(Collectors.toList()));
        // The handler's afterPropertiesSet rejects an empty writer list, so the writers must be
        // set before the bean finishes initializing.
        handler.setMessageWriters(serverCodecConfigurer.getWriters());
        handler.setMessageReaders(serverCodecConfigurer.getReaders());
        return handler;
    }

    /**
     * WebFlux 应用中没有 HttpMessageConverters，Feign 的编解码需要它.
     */
    @Bean
    public HttpMessageConverters messageConverters() {
        // The no-argument constructor fills the instance with Spring's default converters.
        return new HttpMessageConverters();
    }
}
