package com.qualadex.onesait.segittur.exception;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Builder;
import lombok.Getter;

/**
 * Unchecked error carrying the HTTP status to answer with. As a response body it shows only
 * message and status.
 */
@Getter
@JsonIgnoreProperties({ "cause", "stackTrace", "suppressed", "localizedMessage" })
public class RestException extends RuntimeException {

	private final int status;

	@Builder
	public RestException(String message, int status) {
		super(message);
		this.status = status;
	}
}
