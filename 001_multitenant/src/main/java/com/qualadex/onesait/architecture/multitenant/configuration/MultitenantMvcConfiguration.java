/*
 * Adds a MultiTenantInterceptor to Spring MVC so it runs around handler calls, and hands it the
 * application context injected into this configuration.
 */
package com.qualadex.onesait.architecture.multitenant.configuration;

import com.qualadex.onesait.architecture.multitenant.interceptor.MultiTenantInterceptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class MultitenantMvcConfiguration implements WebMvcConfigurer {

	@Autowired
	private ApplicationContext	app;

	@Override
	public void addInterceptors(final InterceptorRegistry registry) {
		// No path patterns are added, so the interceptor covers every mapped request.
		registry.addInterceptor(new MultiTenantInterceptor(app));
	}
}
