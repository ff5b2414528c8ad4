package com.obvimex.errors;

/**
 * Error handed to listeners and thrown by network calls. It is a Throwable but not an Exception,
 * so callers catch it beside Exception.
 */
public class VesselError extends Throwable {

	/**
	 * Carries only a message, with no cause.
	 */
	public VesselError(String message) {
		super(message);
	}
}
