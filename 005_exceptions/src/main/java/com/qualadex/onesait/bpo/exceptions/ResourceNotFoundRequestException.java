/*
 * Exception that the global controller answers with status 404 and a timestamped error body
 * holding its message text.
 */
package com.qualadex.onesait.bpo.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.NOT_FOUND)
public class ResourceNotFoundRequestException extends MessageException {

	private static final long serialVersionUID = 1L;

	public ResourceNotFoundRequestException(String message, Object... args) {
		super(message, args);
	}
}
