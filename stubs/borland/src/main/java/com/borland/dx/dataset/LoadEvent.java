// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

import java.util.EventObject;

public class LoadEvent extends EventObject {
	public LoadEvent(StorageDataSet source) {
		super(source);
	}

	public StorageDataSet getDataSet() {
		return (StorageDataSet) getSource();
	}
}
