// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

import java.util.EventListener;

/** Told after a data set's pending changes were saved. */
public interface StoreListener extends EventListener {
	void dataStored(StoreEvent event);
}
