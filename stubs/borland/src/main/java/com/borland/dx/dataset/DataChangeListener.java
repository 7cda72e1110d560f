// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

import java.util.EventListener;

/**
 * Told when rows change (dataChanged), and asked to hand over pending input before a row is
 * posted (postRow, which may throw to stop the post).
 */
public interface DataChangeListener extends EventListener {
	void dataChanged(DataChangeEvent event);

	void postRow(DataChangeEvent event) throws Exception;
}
