/*
 * Turns exceptions thrown by REST controllers into JSON error responses; Spring picks the handler
 * whose declared type is closest to the thrown exception, so the Exception handler only takes what
 * the other two and the inherited Spring MVC handlers do not.
 */
package com.qualadex.onesait.notification.exception;

import com.windowsazure.messaging.NotificationHubsException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

@RestControllerAdvice
@Slf4j
public class RestExceptionHandler extends ResponseEntityExceptionHandler {

	@ExceptionHandler({ Exception.class })
	protected ResponseEntity<Object> handleConflict(final Exception ex, final WebRequest request) {
		// Only this catch-all logs the full stack trace; it wraps the message in a new
		// RestException with status 500.
		log.error("Handling exception", ex);
		return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(RestException.builder()
				.message(ex.getMessage()).status(HttpStatus.INTERNAL_SERVER_ERROR.value()).build());
	}

	@ExceptionHandler({ RestException.class })
	protected ResponseEntity<Object> handleConflict(final RestException ex, final WebRequest request) {
		log.error("Handling exception {}", ex.getMessage());
		// The exception carries its own status and is serialized as the response body.
		return ResponseEntity.status(ex.getStatus()).body(ex);
	}

	@ExceptionHandler({ NotificationHubsException.class })
	protected ResponseEntity<Object> handleConflict(final NotificationHubsException ex, final WebRequest request) {
		log.error("Handling exception {}", ex.getMessage());
		return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(ex);
	}

}
