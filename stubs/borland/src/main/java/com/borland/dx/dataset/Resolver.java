// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

/**
 * Saves the pending changes of a StorageDataSet, on StorageDataSet.saveChanges(). When they are
 * saved, now or later, the implementation calls dataSet.resetPendingStatus(true) (which tells the
 * store listeners) and ProviderHelp.endResolution(dataSet); after a failure
 * resetPendingStatus(false) and endResolution, leaving the changes pending.
 */
public abstract class Resolver {
	public abstract void resolveData(DataSet dataSet);
}
