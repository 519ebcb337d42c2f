/*
 * Reads the Authorization header of the servlet request that RequestContextHolder binds to the
 * thread, and strips the "Bearer " prefix.
 */
package com.qualadex.onesait.notification.security;

import org.springframework.http.HttpHeaders;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Gives the bearer token of the HTTP request the current thread serves, or null.
 */
public final class BearerTokenContextHolder {

	private static final String BEARER = "Bearer ";

	private BearerTokenContextHolder() {
	}

	public static String getToken() {
		// With no servlet request bound, as on a thread outside request handling, the pattern
		// fails and null is returned.
		if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes) {
			String header = attributes.getRequest().getHeader(HttpHeaders.AUTHORIZATION);
			// The prefix check is case-sensitive, so "bearer x" or a Basic header gives null.
			if (header != null && header.startsWith(BEARER)) {
				return header.substring(BEARER.length());
			}
		}
		return null;
	}
}
