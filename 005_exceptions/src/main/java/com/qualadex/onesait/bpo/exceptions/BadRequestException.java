/*
 * Exception that the global controller answers with status 400 and a timestamped error body
 * holding its message.
 */
package com.qualadex.onesait.bpo.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.BAD_REQUEST)
public class BadRequestException extends MessageException {

	private static final long serialVersionUID = 1L;

	public BadRequestException(String message, Object... args) {
		super(message, args);
	}
}
