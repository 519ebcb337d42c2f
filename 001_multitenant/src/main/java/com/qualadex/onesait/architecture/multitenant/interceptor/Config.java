/*
 * Stores the Spring context in a static field, so every instance returns the context passed to the
 * latest constructor call, or null before any call.
 */
package com.qualadex.onesait.architecture.multitenant.interceptor;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class Config {
	private static ApplicationContext applicationContext = null;

	public Config(ApplicationContext context) {
		super();
		applicationContext = context;
	}

	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}
}
