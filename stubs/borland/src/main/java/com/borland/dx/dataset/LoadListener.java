// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

import java.util.EventListener;

/** Told after rows were loaded into a data set. */
public interface LoadListener extends EventListener {
	void dataLoaded(LoadEvent event);
}
