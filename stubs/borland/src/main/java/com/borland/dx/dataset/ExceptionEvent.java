// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

import java.util.EventObject;

/** An exception raised while working on a data set, with the component it concerns (or null). */
public class ExceptionEvent extends EventObject {
	private final Object component;
	private final Throwable exception;

	public ExceptionEvent(DataSet source, Object component, Throwable exception) {
		super(source == null ? (Object) ExceptionEvent.class : source);
		this.component = component;
		this.exception = exception;
	}

	public DataSet getDataSet() {
		return getSource() instanceof DataSet ? (DataSet) getSource() : null;
	}

	public Object getComponent() {
		return component;
	}

	public Throwable getException() {
		return exception;
	}
}
