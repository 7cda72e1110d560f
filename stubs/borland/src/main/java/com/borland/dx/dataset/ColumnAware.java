// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

/** A component bound to one column of a data set. */
public interface ColumnAware extends DataSetAware {
	String getColumnName();

	void setColumnName(String columnName);
}
