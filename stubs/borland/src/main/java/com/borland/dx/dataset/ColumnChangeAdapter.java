// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

public class ColumnChangeAdapter implements ColumnChangeListener {
	public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
	}

	public void changed(DataSet dataSet, Column column, Variant value) {
	}
}
