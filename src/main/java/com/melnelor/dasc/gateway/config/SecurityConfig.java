/*
 * Builds the WebFlux security filter chain from the injected ServerHttpSecurity with CSRF
 * protection turned off.
 */
package com.melnelor.dasc.gateway.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.reactive.EnableWebFluxSecurity;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.web.server.SecurityWebFilterChain;

@Configuration
@EnableWebFluxSecurity
public class SecurityConfig {

	@Autowired
	GlobalConfig ignoreUrlsConfig;

	@Bean
	public SecurityWebFilterChain springSecurityFilterChain(ServerHttpSecurity http) {
		// Without this, the WebFlux CSRF filter would reject POST and other state-changing
		// requests that carry no CSRF token.
		http.csrf().disable();

		return http.build();
	}
}
