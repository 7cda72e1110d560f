// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

/** Help for the code that saves a data set's changes. */
public final class ProviderHelp {
	private ProviderHelp() {
	}

	/**
	 * Ends the saving of a data set's changes (whether it succeeded or not): the data set's
	 * listeners are told that its rows and their status may have changed, so bound controls and
	 * status displays show the result.
	 */
	public static void endResolution(StorageDataSet dataSet) {
		dataSet.fireDataChanged(DataChangeEvent.DATA_CHANGED, -1);
		dataSet.fireNavigated();
	}
}
