// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.text;

/** Typed text that a formatter cannot turn into a value. */
public class InvalidFormatException extends Exception {
	public InvalidFormatException(String message) {
		super(message);
	}
}
