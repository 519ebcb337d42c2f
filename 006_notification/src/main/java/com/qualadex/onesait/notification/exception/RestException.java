package com.qualadex.onesait.notification.exception;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Builder;
import lombok.Getter;

/**
 * An error answered with its HTTP status; it is itself the response body ({"message", "status"}).
 */
@Getter
@JsonIgnoreProperties({ "stackTrace", "cause", "suppressed", "localizedMessage" })
public class RestException extends RuntimeException {

	private final int status;

	@Builder
	public RestException(String message, int status) {
		super(message);
		this.status = status;
	}
}
