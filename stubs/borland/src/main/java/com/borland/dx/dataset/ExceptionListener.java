// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

import java.util.EventListener;

/** Handles an exception that a data-aware component or frame could not handle itself. */
public interface ExceptionListener extends EventListener {
	void exceptionOccurred(ExceptionEvent event);
}
