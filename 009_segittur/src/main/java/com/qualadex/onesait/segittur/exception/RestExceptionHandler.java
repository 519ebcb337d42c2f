/*
 * Turns exceptions escaping any controller into JSON error responses. A RestException is sent back
 * as the body with its own status. Any other exception is logged with its stack trace and wrapped
 * in a new RestException with status 500 and the original message. Standard Spring MVC exceptions
 * still go to the inherited handlers, because Spring picks the handler whose declared type is
 * nearest.
 */
package com.qualadex.onesait.segittur.exception;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

@RestControllerAdvice
public class RestExceptionHandler extends ResponseEntityExceptionHandler {

	private static final Logger log = LoggerFactory.getLogger(RestExceptionHandler.class);

	@ExceptionHandler(value = { Exception.class })
	protected ResponseEntity<Object> handleConflict(Exception ex, WebRequest request) {
		log.error("Handling exception", ex);
		return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
				.body(RestException.builder().message(ex.getMessage()).status(HttpStatus.INTERNAL_SERVER_ERROR.value())
						.build());
	}

	/**
	 * Spring picks this handler over the Exception one because RestException is the nearer match,
	 * so the status it carries is kept.
	 */
	@ExceptionHandler(value = { RestException.class })
	protected ResponseEntity<Object> handleConflict(RestException ex, WebRequest request) {
		log.error("Handling exception {}", ex.getMessage());
		return ResponseEntity.status(ex.getStatus()).body(ex);
	}

}
