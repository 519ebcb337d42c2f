/*
 * Exception that the global controller answers with status 403 and a timestamped error body
 * holding its message.
 */
package com.qualadex.onesait.bpo.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.FORBIDDEN)
public class ForbiddenRequestException extends MessageException {

	private static final long serialVersionUID = 1L;

	public ForbiddenRequestException(String message, Object... args) {
		super(message, args);
	}
}
