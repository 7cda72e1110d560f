// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

import java.util.EventObject;

public class NavigationEvent extends EventObject {
	public NavigationEvent(DataSet source) {
		super(source);
	}

	public DataSet getDataSet() {
		return (DataSet) getSource();
	}
}
