// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

/** A component bound to a data set. */
public interface DataSetAware {
	DataSet getDataSet();

	void setDataSet(DataSet dataSet);
}
