// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

import java.util.EventListener;

/** Told after the current row of a data set has changed. */
public interface NavigationListener extends EventListener {
	void navigated(NavigationEvent event);
}
