// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

/**
 * Fills a StorageDataSet with rows, on StorageDataSet.refresh(). An implementation loads the rows
 * with dataSet.empty(), dataSet.loadRow(...) for each row and dataSet.endLoading() (which tells
 * the load listeners), now or later on the event thread.
 */
public abstract class Provider {
	public abstract void provideData(StorageDataSet dataSet, boolean toOpen);
}
