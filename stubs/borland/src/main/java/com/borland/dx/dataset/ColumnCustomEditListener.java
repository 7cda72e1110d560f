// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

import java.util.EventListener;

/** Edits a column value in a dialog of its own; returns the new value, or null when cancelled. */
public interface ColumnCustomEditListener extends EventListener {
	Variant customEdit(DataSet dataSet, Column column);
}
