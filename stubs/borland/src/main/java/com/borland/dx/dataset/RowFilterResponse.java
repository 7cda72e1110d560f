// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

/** The answer of a row filter: add() shows the row (the default), ignore() hides it. */
public class RowFilterResponse {
	boolean accepted = true;

	public void add() {
		accepted = true;
	}

	public void ignore() {
		accepted = false;
	}
}
