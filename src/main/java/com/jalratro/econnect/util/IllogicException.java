/*
 * A checked exception that adds nothing to Exception but its type, letting callers tell rule
 * violations apart from other failures.
 */
package com.jalratro.econnect.util;

/** A request that breaks a business rule; its message is meant for the user. */
public class IllogicException extends Exception {
	private static final long serialVersionUID = 1L;

	public IllogicException() {
	}

	public IllogicException(String message) {
		super(message);
	}
}
