/*
 * Exception with no @ResponseStatus and no handler in the global controller.
 */
package com.qualadex.onesait.bpo.exceptions;

public class ServiceBPONotFoundException extends MessageException {

	private static final long serialVersionUID = 1L;

	public ServiceBPONotFoundException(String message, Object... args) {
		super(message, args);
	}
}
