/*
 * Derives a user-facing message from an exception by walking down its cause chain; the second
 * format also stores that message in a holder for callers that report errors through one.
 */
package com.jalratro.econnect.util;

import com.jalratro.econnect.dataformat.VariantHolder;

import java.lang.reflect.InvocationTargetException;

/** Turns exceptions into the message text shown to users and returned by waiters. */
public class ExceptionFormat {
	private ExceptionFormat() {
	}

	/** The message of the exception (of its cause when it has none, else its class name). */
	public static String format(Throwable e) {
		Throwable t = e;
		// An InvocationTargetException is unwrapped even when it has a message, and any
		// message-less exception too, until no cause is left; e.g. an InvocationTargetException
		// wrapping an SQLException gives the SQLException's message.
		while ((t instanceof InvocationTargetException || t.getMessage() == null) && t.getCause() != null) {
			t = t.getCause();
		}
		String m = t.getMessage();
		return m == null || m.trim().length() == 0 ? t.getClass().getName() : m;
	}

	/** Puts the message of the exception into the holder (when there is one) and returns it. */
	public static String format(Throwable e, VariantHolder<String> message) {
		String m = format(e);
		if (message != null) {
			message.value = m;
		}
		return m;
	}
}
