// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

import java.util.EventListener;

/** Told before a column value is set (validate may throw to refuse it, or change it) and after. */
public interface ColumnChangeListener extends EventListener {
	void validate(DataSet dataSet, Column column, Variant value) throws Exception;

	void changed(DataSet dataSet, Column column, Variant value);
}
