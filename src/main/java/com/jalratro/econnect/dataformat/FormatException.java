/*
 * A checked exception with only a message, so callers must catch or declare it.
 */
package com.jalratro.econnect.dataformat;

/** Data that does not have the expected layout, for example a malformed transfer string. */
public class FormatException extends Exception {
	private static final long serialVersionUID = 1L;

	public FormatException(String message) {
		super(message);
	}
}
