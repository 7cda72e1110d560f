// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

import java.util.ArrayList;
import java.util.List;

/**
 * A failure of a data set operation (a refused edit, a missing column, a duplicate key). The
 * exception listeners registered here (the dbSwing controls register one that shows the message)
 * are reached through getExceptionListeners(), which is null while there are none.
 */
public class DataSetException extends RuntimeException {
	private static final List<ExceptionListener> listeners = new ArrayList<>();
	private static final Dispatcher dispatcher = new Dispatcher();

	public DataSetException(String message) {
		super(message);
	}

	public DataSetException(String message, Throwable cause) {
		super(message, cause);
	}

	public static synchronized void addExceptionListener(ExceptionListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public static synchronized void removeExceptionListener(ExceptionListener listener) {
		listeners.remove(listener);
	}

	public static synchronized Dispatcher getExceptionListeners() {
		return listeners.isEmpty() ? null : dispatcher;
	}

	/** Hands an exception event to every registered exception listener. */
	public static final class Dispatcher {
		public void dispatch(ExceptionEvent event) {
			List<ExceptionListener> copy;
			synchronized (DataSetException.class) {
				copy = new ArrayList<>(listeners);
			}
			for (ExceptionListener l : copy)
				l.exceptionOccurred(event);
		}
	}

	/**
	 * The exception to throw for one raised by a listener: a DataSetException (or subclass) as it
	 * is, anything else wrapped in a DataSetException with the same message. Errors pass through.
	 */
	static RuntimeException rethrow(Throwable t) {
		if (t instanceof Error)
			throw (Error) t;
		if (t instanceof DataSetException)
			return (DataSetException) t;
		return new DataSetException(t.getMessage() != null ? t.getMessage() : t.toString(), t);
	}
}
