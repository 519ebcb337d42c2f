/*
 * Enables Spring MVC explicitly, adds Spring Data web support for paging and sorting parameters,
 * and defines a default view resolver.
 */
package com.qualadex.onesait.architecture.multitenant.configuration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.web.config.EnableSpringDataWebSupport;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.view.InternalResourceViewResolver;

@Configuration
@EnableWebMvc
@EnableSpringDataWebSupport
public class WebConfig {
	@Bean
	public InternalResourceViewResolver defaultViewResolver() {
	    // With no prefix or suffix set, view names are used as resource paths.
	    return new InternalResourceViewResolver();
	}
}
