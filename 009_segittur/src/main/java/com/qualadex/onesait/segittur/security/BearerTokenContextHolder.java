package com.qualadex.onesait.segittur.security;

import org.springframework.http.HttpHeaders;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Gives the bearer token of the request being served, without its "Bearer " prefix; null outside
 * a request or when the request carries none.
 */
public final class BearerTokenContextHolder {

	private static final String BEARER_PREFIX = "Bearer ";

	private BearerTokenContextHolder() {
	}

	public static String getToken() {
		if (!(RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes)) {
			return null;
		}
		String header = attributes.getRequest().getHeader(HttpHeaders.AUTHORIZATION);
		if (header == null || !header.regionMatches(true, 0, BEARER_PREFIX, 0, BEARER_PREFIX.length())) {
			return null;
		}
		return header.substring(BEARER_PREFIX.length()).trim();
	}
}
