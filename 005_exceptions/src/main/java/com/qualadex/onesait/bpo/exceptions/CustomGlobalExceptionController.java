/*
 * Maps the four status-annotated exceptions of this package to HTTP responses. Each handler passes
 * the caught exception and its status to setErrors, which fills a CustomErrorResponse. The handler
 * then wraps that body in a ResponseEntity with the same status constant, so the body's status
 * field always matches the response code.
 */
package com.qualadex.onesait.bpo.exceptions;

import java.time.LocalDateTime;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

@ControllerAdvice
public class CustomGlobalExceptionController extends ResponseEntityExceptionHandler {

	@ExceptionHandler(value = BadRequestException.class)
	public ResponseEntity<CustomErrorResponse> badRequestException(Exception ex, WebRequest request) {
		CustomErrorResponse errors = setErrors(ex, HttpStatus.BAD_REQUEST);
		return new ResponseEntity<>(errors, HttpStatus.BAD_REQUEST);
	}

	@ExceptionHandler(value = UnauthorizedRequestException.class)
	public ResponseEntity<CustomErrorResponse> unauthorizedRequestException(Exception ex, WebRequest request) {
		CustomErrorResponse errors = setErrors(ex, HttpStatus.UNAUTHORIZED);
		return new ResponseEntity<>(errors, HttpStatus.UNAUTHORIZED);
	}
	
	@ExceptionHandler(value = ForbiddenRequestException.class)
	public ResponseEntity<CustomErrorResponse> forbiddenRequestException(Exception ex, WebRequest request) {
		CustomErrorResponse errors = setErrors(ex, HttpStatus.FORBIDDEN);
		return new ResponseEntity<>(errors, HttpStatus.FORBIDDEN);
	}
	
	@ExceptionHandler(value = ResourceNotFoundRequestException.class)
	public ResponseEntity<CustomErrorResponse> resourceNotFoundRequestException(Exception ex, WebRequest request) {
		CustomErrorResponse errors = setErrors(ex, HttpStatus.NOT_FOUND);
		return new ResponseEntity<>(errors, HttpStatus.NOT_FOUND);
	}
	
	/**
	 * The timestamp is taken when the exception is handled, not when it was thrown. The error
	 * field is the exception's message, and status is the numeric code, so NOT_FOUND gives 404.
	 */
	private CustomErrorResponse setErrors(Exception ex, HttpStatus status) {
		CustomErrorResponse errors = new CustomErrorResponse();
		errors.setTimestamp(LocalDateTime.now());
		errors.setError(ex.getMessage());
		errors.setStatus(status.value());
		return errors;
	}
}
