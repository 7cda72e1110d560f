/*
 * An unchecked exception carrying a message and optionally a cause, so methods that throw it need
 * not declare it.
 */
package com.jalratro.econnect.dataformat;

/** A record, record set or resolve operation that cannot be carried out. */
public class DataException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DataException(String message) {
		super(message);
	}

	public DataException(String message, Throwable cause) {
		super(message, cause);
	}
}
