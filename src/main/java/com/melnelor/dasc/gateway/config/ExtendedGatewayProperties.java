/*
 * Binds the spring.cloud.gateway.routes list into ExtendedRouteDefinition objects and validates it
 * at startup: the list must not be null, and @Valid checks each route's own constraints.
 * GlobalConfig indexes these routes by id.
 */
package com.melnelor.dasc.gateway.config;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.core.style.ToStringCreator;
import org.springframework.validation.annotation.Validated;

@ConfigurationProperties("spring.cloud.gateway")
@Validated
public class ExtendedGatewayProperties {

	/**
	 * List of Routes
	 */
	@NotNull
	@Valid
	private List<ExtendedRouteDefinition> routes = new ArrayList<>();

	public List<ExtendedRouteDefinition> getRoutes() {
		return routes;
	}

	public void setRoutes(List<ExtendedRouteDefinition> routes) {
		this.routes = routes;
	}

	@Override
	public String toString() {
		return new ToStringCreator(this).append("routes", routes).toString();
	}
}
