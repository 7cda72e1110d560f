// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

public class DataChangeAdapter implements DataChangeListener {
	public void dataChanged(DataChangeEvent event) {
	}

	public void postRow(DataChangeEvent event) throws Exception {
	}
}
