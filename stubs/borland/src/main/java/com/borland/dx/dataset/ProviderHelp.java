// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

/** Help for the code that saves a data set's changes. */
public final class ProviderHelp {
	private ProviderHelp() {
	}

	/**
	 * Ends the saving of a data set's changes (whether it succeeded or not): the bound controls
	 * are told that its rows and their status may have changed, so they show the result, and the
	 * navigation listeners, so status displays do. The screens' data change listeners are not told
	 * (as with empty() and reset()): they take a data change for an edit, and a saved data set
	 * would count as changed again after its store listener cleared that.
	 */
	public static void endResolution(StorageDataSet dataSet) {
		dataSet.fireDataChanged(DataChangeEvent.DATA_CHANGED, -1, true);
		dataSet.fireNavigated();
	}
}
